/* Stand-in for the host app's ctrip.business.config.CtripConfig (not part of this module): the app build's constants (HTTP service version and source id, and the network environment). */
package ctrip.business.config;

public class CtripConfig {
    public static String VERSION = "818.000";
    public static String SOURCEID = "8890";
    public static String SYSTEMCODE = "32";

    public enum EnvType {
        FAT, UAT, BAOLEI, PRD
    }

    /** The app's network environment (the Env stand-in's, from the system property "ctrip.env"). */
    public static EnvType getEnv() {
        return EnvType.valueOf(ctrip.android.basebusiness.env.Env.getNetworkEnvType().name());
    }
}
