/*
 * Delegates both checks to AppInfoUtil. A named activity counts as on top only when the top
 * activity name is non-empty and matches it ignoring case.
 */
package ctrip.android.imkit.utils;

import android.content.Context;
import android.text.TextUtils;

import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.business.util.AppInfoUtil;

public class PackageManagerUtil {
    /**
     * The context argument is not used here.
     */
    public static boolean isRunningForeground(Context context) {
        return AppInfoUtil.isAppOnForeground();
    }

    public static boolean isTopActivity(Context context, String activityName) {
        String topActivityName = AppInfoUtil.getTopActivityName(context);
        return !TextUtils.isEmpty(topActivityName) && StringUtil.equalsIgnoreCase(topActivityName, activityName);
    }
}
