/* Stand-in for the host app's ctrip.foundation.sp.SharedPreferenceUtil (not part of this module): the host's shared preferences, kept in the app's "ctrip_common" preferences file. */
package ctrip.foundation.sp;

import android.content.Context;
import android.content.SharedPreferences;

import ctrip.foundation.FoundationContextHolder;

public class SharedPreferenceUtil {

    private static final String FILE_NAME = "ctrip_common";

    private static SharedPreferences prefs() {
        Context context = FoundationContextHolder.getContext();
        return context == null ? null : context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void putLong(String key, long value) {
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putLong(key, value).apply();
        }
    }
}
