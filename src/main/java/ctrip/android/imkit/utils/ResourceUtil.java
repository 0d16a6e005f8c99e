/*
 * Static helpers that look up string and color resources through the application context from
 * BaseContextUtil, so callers need no Context of their own.
 */
package ctrip.android.imkit.utils;

import androidx.annotation.ColorRes;
import androidx.annotation.StringRes;

import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.kit.utils.StringResUtil;

public class ResourceUtil {
    public static String getStringFromRes(@StringRes int resId) {
        return StringResUtil.getString(BaseContextUtil.getApplicationContext(), resId);
    }

    public static int getColor(@ColorRes int resId) {
        return BaseContextUtil.getApplicationContext().getResources().getColor(resId);
    }
}
