/*
 * Returns the device's supported ABIs, preferring Build.SUPPORTED_ABIS and otherwise falling back
 * to CPU_ABI, plus CPU_ABI2 when it is non-empty.
 */
package ms.bz.bd.c.Pgl;

import android.os.Build;

final class x1 implements h1_2.pblb {
    public x1() {}

    @Override
    public final String[] a() {
        if (Build.SUPPORTED_ABIS.length > 0) {
            return Build.SUPPORTED_ABIS;
        }

        String abi2 = Build.CPU_ABI2;
        if (abi2 == null || abi2.length() == 0) {
            return new String[]{Build.CPU_ABI};
        }

        return new String[]{Build.CPU_ABI, abi2};
    }
}
