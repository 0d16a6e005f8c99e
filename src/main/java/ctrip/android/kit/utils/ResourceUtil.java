package ctrip.android.kit.utils;

import androidx.annotation.StringRes;

/**
 * Resource look-ups through the application context, for callers without a Context of their own.
 */
public class ResourceUtil {

    public static String getString(@StringRes int resId) {
        return StringResUtil.getString(resId);
    }
}
