/*
 * Opens a url through the bridge's url helper, first appending an extra query parameter to some
 * detail-page urls. The shorter overloads fill in a null title, hiddenBar false and flag true.
 */
package ctrip.android.imkit.dependent;

import android.content.Context;
import android.text.TextUtils;

import ctrip.android.imbridge.CTIMHelperHolder;
import ctrip.android.imbridge.helper.CTIMUrlHelper;

public class ChatH5Util {
    public static boolean openUrl(Context context, String url) {
        return openUrl(context, url, null, false, true);
    }

    public static boolean openUrl(Context context, String url, String title) {
        return openUrl(context, url, title, false, true);
    }

    public static boolean openUrl(Context context, String url, String title, boolean hiddenBar) {
        return openUrl(context, url, title, hiddenBar, true);
    }

    public static boolean openUrl(Context context, String url, String title, boolean hiddenBar, boolean flag) {
        // A null or empty url returns false before any helper lookup.
        if (TextUtils.isEmpty(url)){
            return false;
        }
        // Detail-page urls, matched case-insensitively on either scheme, get the ctm parameter appended
        // as a query parameter before opening.
        if (url.toLowerCase().startsWith("https://m.travel.example/webapp/hhtravel/detail")
                || url.toLowerCase().startsWith("http://m.travel.example/webapp/hhtravel/detail")) {
            // The separator depends on an existing query: "…/detail" becomes "…/detail?ctm=…",
            // while "…/detail?id=1" becomes "…/detail?id=1&ctm=…"; the original casing of url is
            // kept.
            url = url + (url.contains("?") ? "&" : "?") + "ctm=hh_im_kf_prodetail";
        }
        CTIMUrlHelper urlHelper = CTIMHelperHolder.getUrlHelper();
        if (null == urlHelper) {
            return false;
        }
        // The helper receives flag before hiddenBar, the reverse of this method's own parameter
        // order.
        return urlHelper.openUrl(context, url, title, flag, hiddenBar);
    }
}
