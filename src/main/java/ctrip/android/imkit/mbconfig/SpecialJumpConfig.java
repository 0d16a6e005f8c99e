/*
 * Looks up a per-business-type route override loaded from a JSON array in shared preferences.
 * parseSpecialJump fills a static map keyed by bizType, and checkJumpUrl returns the matching
 * model or null. Callers treat null as no override.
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
 * 按业务类型指定跳转路由的配置
 */
public class SpecialJumpConfig {
    public static class SpecialJumpModel {
        public int bizType;
        public String buName;
        /**
         * 指定通用路由
         */
        public String rootPath;
        /**
         * 通用路由跳转方式
         */
        public int jumpType;

        /**
         * Used in the lookup log output of checkJumpUrl.
         */
        @Override
        public String toString() {
            return "url = " + rootPath + ", jumpType = " + jumpType;
        }
    }

    /**
     * Keyed by bizType as a decimal string; for duplicates, the last parsed entry wins.
     */
    public static Map<String, SpecialJumpModel> specialJumpMap = null;

    public static void addModel(SpecialJumpModel model) {
        if (model != null) {
            if (specialJumpMap == null) {
                specialJumpMap = new HashMap<>();
            }
            specialJumpMap.put(model.bizType + "", model);
        }
    }

    /**
     * Elements without "bizType" are skipped; rootPath and jumpType default to "" and 0 when
     * absent. An empty stored string returns before clearing, so the previous map stays; an empty
     * array clears it.
     */
    public synchronized static void parseSpecialJump() {
        String jsonString = (String) SharedPreferencesUtil.get(BaseContextUtil.getApplicationContext(), "special_jump_config", "");

        if (TextUtils.isEmpty(jsonString)) {
            return;
        }
        if (specialJumpMap != null) {
            specialJumpMap.clear();
        }
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            if (jsonArray == null || jsonArray.length() <= 0) {
                return;
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject subObj = jsonArray.optJSONObject(i);
                if(subObj == null || !subObj.has("bizType")){
                    continue;
                }
                SpecialJumpModel model = new SpecialJumpModel();
                // buName is read from the "buType" key.
                model.buName = subObj.optString("buType");
                model.bizType = subObj.optInt("bizType");
                model.rootPath = subObj.optString("rootPath");
                model.jumpType = subObj.optInt("jumpType");
                addModel(model);
            }
        } catch (Exception e) {
            e.printStackTrace();
            /** DEV log for dev_im_config_parse_error */
            Map<String, String> map = new HashMap<>();
            map.put("source", "SpecialJumpConfig");
            map.put("JsonData", jsonString);
            IMActionLogUtil.logDevTrace("dev_im_config_parse_error", map);
        }
    }

    /**
     * Returns null both when the map was never built and when the type has no entry.
     */
    public static SpecialJumpModel checkJumpUrl(int bizType) {
        LogUtil.d("ChatListFragment", "checkDynamicJumpUrl with bizType = " + bizType );
        SpecialJumpModel model = null;
        if(specialJumpMap == null){
            LogUtil.d("ChatListFragment", "checkDynamicJumpUrl with bizType = " + bizType + " & empty Map!");
            return model;
        }else {
            if(specialJumpMap.containsKey(bizType + "")){
                model = specialJumpMap.get(bizType + "");
            }
            LogUtil.d("ChatListFragment", "checkDynamicJumpUrl with bizType = " + bizType + " & model---> " + (model == null ? "" : model.toString()));
            return model;
        }
    }
}
