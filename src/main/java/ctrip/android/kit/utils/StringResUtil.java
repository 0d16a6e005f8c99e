package ctrip.android.kit.utils;

import android.content.Context;

import androidx.annotation.StringRes;

import ctrip.android.imlib.sdk.utils.BaseContextUtil;

/**
 * 字符串资源工具
 */
public class StringResUtil {

    /**
     * A null context falls back to the application context.
     */
    public static String getString3(Context pContext, @StringRes int pStringResId) {
        if (pContext == null) {
            pContext = BaseContextUtil.getApplicationContext();
        }
        return pContext.getString(pStringResId);
    }


    /**
     * 使用应用Context获取字符串资源
     */
    public static String getString2(@StringRes int pStringResId) {
        // Always resolves through the application context, not an activity's, so strings follow
        // app-level configuration.
        return getString3(BaseContextUtil.getApplicationContext(), pStringResId);
    }

    public static String getString(@StringRes int pStringResId) {
        return getString2(pStringResId);
    }

    public static String getString(Context pContext, @StringRes int pStringResId) {
        return getString3(pContext, pStringResId);
    }

    public static String getStringWithContext(Context pContext, @StringRes int pStringResId) {
        return getString3(pContext, pStringResId);
    }

}
