/* Stand-in for the host app's image loader com.ctrip.android.asyncimageloader (not part of this module): the loader's log switch. */
package com.ctrip.android.asyncimageloader.utils;

public class L {

    private static volatile boolean enabled;

    public static void enableLogging() {
        enabled = true;
    }

    public static void disableLogging() {
        enabled = false;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
