/*
 * Returns the string stored under the key passed as argument, read from the preferences named
 * prefName opened through nr_2.nr in mode 0; an absent key yields null.
 */
package ms.bz.bd.c.Pgl;

import android.content.Context;

import com.bytedance.sdk.openadsdk.api.plugin.nr_2;

final class q_2 extends pblz.pgla {
    public q_2() {}

    @Override
    public final Object b(long id, String prefName, Object argument) {
        Context context = pblw.b().a();
        String key = (String) argument;
        return nr_2.nr(context, prefName, 0).getString(key, null);
    }
}
