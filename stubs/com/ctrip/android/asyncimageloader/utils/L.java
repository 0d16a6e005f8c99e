/* Stand-in for the host app's image loader com.ctrip.android.asyncimageloader (not part of this module): the loader's log switch; this loader writes no log, so it changes nothing. */
package com.ctrip.android.asyncimageloader.utils;

public class L {

    public static void enableLogging() {
    }
}
