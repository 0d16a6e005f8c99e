/* Stand-in for the host app's ctrip.business.util.DeviceInfoUtil (not part of this module): device identifiers. */
package ctrip.business.util;

import android.content.Context;
import android.provider.Settings;

import ctrip.foundation.FoundationContextHolder;

public class DeviceInfoUtil {

    public static String getAndroidID() {
        Context context = FoundationContextHolder.getContext();
        if (context == null) {
            return "";
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
