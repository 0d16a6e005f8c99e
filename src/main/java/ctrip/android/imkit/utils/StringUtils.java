/*
 * Wraps TextUtils.isEmpty, so a null or zero-length string counts as empty.
 */
package ctrip.android.imkit.utils;

import android.text.TextUtils;

/**
 * String util
 */
public class StringUtils {

    public static boolean isEmpty(String input) {
        return TextUtils.isEmpty(input);
    }
}
