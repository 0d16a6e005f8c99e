/*
 * Returns the URL for the customer service consult entry and logs a c_msglist_consult code with
 * the requested type on every call.
 */
package ctrip.android.imkit.mbconfig;

import android.text.TextUtils;

import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;

import java.util.HashMap;
import java.util.Map;

public class ListV3CustomerServiceConfig {

    private static String cachedUrl;
    private static final String defaultUrl = "https://service.example/webapp/voucherimage/ocPreSale";

    public static String getUrl(String type) {
        Map<String, Object> map = new HashMap<>();
        map.put("type", type);
        IMActionLogUtil.logCode("c_msglist_consult", map);

        // A null or empty cachedUrl falls back to defaultUrl.
        return TextUtils.isEmpty(cachedUrl) ? defaultUrl : cachedUrl;
    }
}
