/*
 * Turns a color resource id into a packed color int through the application context's Resources;
 * getColor only delegates to getColor2.
 */
package ctrip.android.kit.utils;

import androidx.annotation.ColorRes;

import ctrip.android.imlib.sdk.utils.BaseContextUtil;

/**
 * 颜色
 */
public class ColorUtil {

    public static int getColor2(@ColorRes int id) {
        return BaseContextUtil.getApplicationContext().getResources().getColor(id);
    }

    public static int getColor(@ColorRes int id) {
        return getColor2(id);
    }

}
