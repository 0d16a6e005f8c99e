/*
 * Resolves, for each IM business type, the quick-input config whose soaUrl is used. Entries parsed
 * from shared preferences are preferred, and a built-in default is the fallback. parseIWant loads
 * the stored JSON array into cachedConfigs. getActionModel scans that list and calls getDefault
 * when no usable entry exists.
 */
package ctrip.android.imkit.mbconfig;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuickInputBizTypeConfig {

    public static class QuickConfig {
        public int bizType;
        public String soaUrl;
    }

    private static List<QuickConfig> cachedConfigs;

    /**
     * Returns the first entry with a matching bizType and a non-empty soaUrl. Entries with a blank
     * soaUrl are skipped, so the built-in default can still apply. Returns null when neither the
     * cache nor the default covers the type.
     */
    public static QuickConfig getActionModel(int bizType) {
        if (cachedConfigs == null) {
            return getDefault(bizType);
        }

        for (QuickConfig quickConfig : cachedConfigs) {
            if (quickConfig == null) continue;
            if (quickConfig.bizType == bizType) {
                if (!TextUtils.isEmpty(quickConfig.soaUrl)) {
                    return quickConfig;
                }
            }
        }
        return getDefault(bizType);
    }

    /**
     * Only business type 1356 has a built-in URL; every other type yields null.
     */
    private static QuickConfig getDefault(int bizType) {
        QuickConfig quickConfig = new QuickConfig();
        quickConfig.bizType = bizType;
        switch (bizType) {
            case 1356:
                quickConfig.soaUrl = "/12465/h5-json/IMIWant";
                break;
            default:
                quickConfig = null;
                break;
        }
        return quickConfig;
    }

    public synchronized static void parseIWant() {
        String JsonData = (String) SharedPreferencesUtil.get(BaseContextUtil.getApplicationContext(), "im_plus_i_wang_config", "");
        // Empty stored data leaves the current cache as it is.
        if (TextUtils.isEmpty(JsonData)) return;
        if (cachedConfigs == null) cachedConfigs = new ArrayList<>();
        try {
            // If parsing throws, cachedConfigs keeps what it held before this call, or an empty
            // list on the first run, so lookups fall back to defaults.
            cachedConfigs = JSON.parseArray(JsonData, QuickConfig.class);
        } catch (Exception e) {
            e.printStackTrace();
            Map map = new HashMap<>();
            map.put("source", "parseIWant");
            map.put("JsonData", JsonData);
            IMActionLogUtil.logDevTrace("dev_im_config_parse_error", map);
        }
    }
}
