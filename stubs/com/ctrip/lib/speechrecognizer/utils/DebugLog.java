/* Stand-in for the host app's speech recognizer SDK (not part of this module): its debug log switch. */
package com.ctrip.lib.speechrecognizer.utils;

import android.util.Log;

public class DebugLog {

    public static boolean DEBUG = false;

    public static void log(String msg) {
        if (DEBUG) {
            Log.d("SpeechRecognizer", msg);
        }
    }
}
