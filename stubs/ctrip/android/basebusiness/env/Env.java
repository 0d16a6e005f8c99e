/* Stand-in for the host app's ctrip.android.basebusiness.env.Env (not part of this module): the app's network environment, read from the system property "ctrip.env" (FAT, UAT, BAOLEI or PRD; PRD when unset). */
package ctrip.android.basebusiness.env;

import java.util.Locale;

public class Env {

    public enum eNetworkEnvType {
        FAT, UAT, BAOLEI, PRD
    }

    public static eNetworkEnvType getNetworkEnvType() {
        try {
            return eNetworkEnvType.valueOf(System.getProperty("ctrip.env", "PRD").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return eNetworkEnvType.PRD;
        }
    }

    public static boolean isProductEnv() {
        return getNetworkEnvType() == eNetworkEnvType.PRD;
    }

    public static boolean isTestEnv() {
        return !isProductEnv();
    }

    public static boolean isFAT() {
        return getNetworkEnvType() == eNetworkEnvType.FAT;
    }

    public static boolean isUAT() {
        return getNetworkEnvType() == eNetworkEnvType.UAT;
    }

    public static boolean isBaolei() {
        return getNetworkEnvType() == eNetworkEnvType.BAOLEI;
    }
}
