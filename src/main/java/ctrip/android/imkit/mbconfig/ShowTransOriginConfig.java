/*
 * Turns a translation source code into display text, using a code-to-name list cached from shared
 * preferences. parseTags loads the list. getTransSourceName looks a code up, falls back to a fixed
 * default name, and inserts the result into a localized string resource.
 */
package ctrip.android.imkit.mbconfig;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import ctrip.android.imkit.R;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.SharedPreferencesUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.kit.utils.StringResUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 需要显示的翻译来源
 */
public class ShowTransOriginConfig {
    /**
     * Null until parseTags succeeds; entries are matched by sourceCode, ignoring case.
     */
    private static List<TransOrigin> cacheTransSourceList = null;

    public static class TransOrigin {
        public String sourceCode;
        public String sourceName;
    }

    /**
     * An empty code, or an empty or null cache, goes straight to the default. A cache miss, or an
     * entry with an empty sourceName, also ends at the default, so the name placed in the text is
     * never empty. If formatting the resource throws, the bare name is returned.
     */
    public static String getTransSourceName(String transSource) {
        String sourceName = null;
        if (!TextUtils.isEmpty(transSource) && cacheTransSourceList != null && cacheTransSourceList.size() != 0) {
            for (TransOrigin origin : cacheTransSourceList) {
                if (origin != null && StringUtil.equalsIgnoreCase(origin.sourceCode, transSource)) {
                    sourceName = origin.sourceName;
                    break;
                }
            }
        } else {
            sourceName = getDefaultSourceName(transSource);
        }
        if (TextUtils.isEmpty(sourceName)) {
            sourceName = getDefaultSourceName(transSource);
        }

        // 将翻译来源填入提示文案
        try {
            return String.format(StringResUtil.getString2(R.string.key_im_servicechat_translatedbytrip), sourceName);
        } catch (Exception e) {
        }

        return sourceName;
    }

    /**
     * Ignores its argument and always returns the same fixed name.
     */
    private static String getDefaultSourceName(String transSource) {
        return "示例旅行";
    }

    /**
     * An empty stored string leaves the cache untouched. Otherwise the old list is cleared and
     * replaced; if parsing throws, it stays cleared.
     */
    public static synchronized void parseTags() {
        String jsonData = (String) SharedPreferencesUtil.get(BaseContextUtil.getApplicationContext(), "key_save_im_plus_trans_source", "");
        if (!TextUtils.isEmpty(jsonData)) {
            if (cacheTransSourceList != null) {
                cacheTransSourceList.clear();
            }
            try {
                cacheTransSourceList = JSON.parseArray(jsonData, TransOrigin.class);
            } catch (Exception e) {
                e.printStackTrace();
                /** DEV log for dev_im_config_parse_error */
                Map<String, String> map = new HashMap<>();
                map.put("source", "ShowTransOriginConfig");
                map.put("JsonData", jsonData);
                IMActionLogUtil.logDevTrace("dev_im_config_parse_error", map);
            }
        }
    }
}
