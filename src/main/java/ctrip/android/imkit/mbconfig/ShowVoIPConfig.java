/*
 * Holds a per-business-type switch for showing VoIP, loaded from a JSON array in shared
 * preferences into a static map. parseVoIPConfig needs to run before checkVoIPConfig, which
 * answers false for any type it has no entry for.
 */
package ctrip.android.imkit.mbconfig;

import android.text.TextUtils;

import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.SharedPreferencesUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * VOIP
 */
public class ShowVoIPConfig {

    public static class ShowVoIPModel {
        public int bizType;
        public String buType;
        public boolean showVoIP;
    }

    /**
     * Keyed by bizType as a decimal string, so 12 becomes "12"; a later entry with the same
     * bizType replaces the earlier one.
     */
    public static Map<String, ShowVoIPModel> showVoIPMap = null;

    public static void addModel(ShowVoIPModel model) {
        if (model != null) {
            if (showVoIPMap == null) {
                showVoIPMap = new HashMap<>();
            }
            showVoIPMap.put(model.bizType + "", model);
        }
    }

    /**
     * An array element is kept only if it has both "bizType" and "showVoIP" keys. An empty stored
     * string returns before clearing, so the old map stays; an empty array returns after clearing
     * it.
     */
    public synchronized static void parseVoIPConfig() {
        String jsonString = (String) SharedPreferencesUtil.get(BaseContextUtil.getApplicationContext(), "show_voip_config", "");

        if (TextUtils.isEmpty(jsonString)) {
            return;
        }
        if (showVoIPMap != null) {
            showVoIPMap.clear();
        }
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            if (jsonArray == null || jsonArray.length() <= 0) {
                return;
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject subObj = jsonArray.optJSONObject(i);
                if(subObj == null || !subObj.has("bizType") || !subObj.has("showVoIP")){
                    continue;
                }
                ShowVoIPModel model = new ShowVoIPModel();
                model.buType = subObj.optString("buType");
                // optInt gives 0 for a value it cannot read as a number, so such an entry is
                // stored under "0".
                model.bizType = subObj.optInt("bizType");
                model.showVoIP = subObj.optBoolean("showVoIP");
                addModel(model);
            }
        } catch (Exception e) {
            e.printStackTrace();
            /** DEV log for dev_im_config_parse_error */
            Map<String, String> map = new HashMap<>();
            map.put("source", "ShowVoIPConfig");
            map.put("JsonData", jsonString);
            IMActionLogUtil.logDevTrace("dev_im_config_parse_error", map);
        }
    }

    /**
     * Returns false when the map was never built, when the type is absent, or when its model is
     * null. Only bizType decides the result.
     */
    public static boolean checkVoIPConfig(int bizType, String buType) {
        LogUtil.d("ChatFragment", "checkVoIPConfig with bizType = " + bizType);
        boolean showVoIP = false;
        if(showVoIPMap == null){
            LogUtil.d("ChatFragment", "checkVoIPConfig with bizType = " + bizType + " & empty Map!");
            return showVoIP;
        }
        if(showVoIPMap.containsKey(bizType + "")){
            ShowVoIPModel model = showVoIPMap.get(bizType + "");
            if(model != null){
                showVoIP = model.showVoIP;
            }
        }
        LogUtil.d("ChatFragment", "checkVoIPConfig with bizType = " + bizType + " & showVoIP = " + showVoIP);
        return showVoIP;
    }
}
