/*
 * Resolves string resources; every public overload ends in getString3, which falls back to the
 * application context when given a null one, so the forms without a context always read through
 * the application context.
 */
package ctrip.android.kit.utils;

import android.content.Context;

import androidx.annotation.StringRes;

import ctrip.android.imlib.sdk.utils.BaseContextUtil;

/**
 * 字符串资源工具
 */
public class StringResUtil {

    public static String getString3(Context context, @StringRes int stringResId) {
        if (context == null) {
            context = BaseContextUtil.getApplicationContext();
        }
        // Context.getString throws Resources.NotFoundException for an id that has no string
        // resource.
        return context.getString(stringResId);
    }


    /**
     * 使用应用Context获取字符串资源
     */
    public static String getString2(@StringRes int stringResId) {
        return getString3(BaseContextUtil.getApplicationContext(), stringResId);
    }

    public static String getString(@StringRes int stringResId) {
        return getString2(stringResId);
    }

    public static String getString(Context context, @StringRes int stringResId) {
        return getString3(context, stringResId);
    }

    public static String getStringWithContext(Context context, @StringRes int stringResId) {
        return getString3(context, stringResId);
    }

}
