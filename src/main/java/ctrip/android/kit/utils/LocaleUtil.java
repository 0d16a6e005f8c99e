/*
 * Answers locale questions for the IM kit: the default and request locale are fixed at "zh-CN",
 * getPlaceholder returns null in every case, and only getLocaleName2 depends on the app.
 */
package ctrip.android.kit.utils;

import com.ctrip.ibu.localization.site.IBULocaleManager;

import ctrip.android.imlib.sdk.utils.APPUtil;

/**
 * 语言适配
 */
public class LocaleUtil {

    public static String getPlaceholder() {
        if (APPUtil.isIBUAPP()) {
        }
        return null;
    }

    public static String getDefaultLocale() {
        return "zh-CN";
    }

    /**
     * The locale tag that requests carry: the default one.
     */
    public static String getLocale() {
        return getDefaultLocale();
    }

    public static String getLocaleName2() {
        return APPUtil.isIBUAPP() ? IBULocaleManager.getInstance().getCurrentLocale().getLocaleName() : "中文";
    }
}
