/*
 * Writes one string into a preferences file. The file name and the key both come from argument,
 * split on a separator from pgla.a: for example, "file" and "key" joined by that separator give
 * parts ["file", "key"], and param is stored under "key".
 */
package ms.bz.bd.c.Pgl;

import android.content.Context;
import android.content.SharedPreferences;

import com.bytedance.sdk.openadsdk.api.plugin.nr_2;

final class r_2 extends pblz.pgla {
    public r_2() {}

    @Override
    public final Object b(long id, String argument, Object param) {
        Context context = pblw.b().a();
        String value = (String) param;
        String[] parts = argument.split((String) com.volcengine.mobsecBiz.matrix.pgla.a(16777217, 0, 0L, "", new byte[]{26, 41}));
        String prefName = parts[0];
        // argument must contain the separator; without it, parts has a single entry and this index
        // throws.
        String key = parts[1];

        SharedPreferences.Editor editor = nr_2.nr(context, prefName, 0).edit();
        editor.putString(key, value);
        // commit writes synchronously and its success flag is not checked; the method returns
        // null.
        editor.commit();
        return null;
    }
}
