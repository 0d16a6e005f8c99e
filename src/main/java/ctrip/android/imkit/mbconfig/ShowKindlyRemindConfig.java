/*
 * Keeps the reminder (title, content and jump URL) configured for each business type. parseReinds
 * loads cacheRemindsList from a stored JSON array using fastjson. checkRemind returns the first
 * reminder whose bizType matches, or null when none applies.
 */
package ctrip.android.imkit.mbconfig;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.SharedPreferencesUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShowKindlyRemindConfig {

    public static class KindlyRemind {
        public int bizType;
        public String title;
        public String content;
        public String jumpUrl;
    }

    /**
     * Null until the first parse succeeds. Read by checkRemind without locking.
     */
    private static List<KindlyRemind> cacheRemindsList;

    /**
     * @return not null:需要展示温馨提示
     */
    public static KindlyRemind checkRemind(int bizType) {
        if (cacheRemindsList == null) return null;
        for (KindlyRemind kindlyRemind : cacheRemindsList) {
            if (kindlyRemind == null) continue;
            if (kindlyRemind.bizType == bizType) {
                return kindlyRemind;
            }
        }
        return null;
    }

    public synchronized static void parseReinds() {
        String JsonData = (String) SharedPreferencesUtil.get(BaseContextUtil.getApplicationContext(), "key_save_im_plus_kindly_remind", "");
        // Empty stored data keeps the current reminders.
        if (TextUtils.isEmpty(JsonData)) return;

        // Cleared first, so if the parse below throws, the list stays empty and no reminder is
        // shown.
        if (cacheRemindsList != null) {
            cacheRemindsList.clear();
        }
        try {
            cacheRemindsList = JSON.parseArray(JsonData, KindlyRemind.class);
        } catch (Exception e) {
            e.printStackTrace();
            Map map = new HashMap<>();
            map.put("source", "ShowKindlyRemindConfig");
            map.put("JsonData", JsonData);
            IMActionLogUtil.logDevTrace("dev_im_config_parse_error", map);
        }
    }
}
