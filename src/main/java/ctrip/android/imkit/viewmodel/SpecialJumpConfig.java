/*
 * Holds per-business-type jump settings for opening an IM conversation in a special way.
 * parseSpecialJump reads a JSON array from the "special_jump_config" preference and passes each
 * item that has a bizType to addModel. The map is keyed by the decimal form of bizType.
 * checkJumpUrl returns the stored model for a type, or null when the map was never built or the
 * type has no entry.
 */
package ctrip.android.imkit.viewmodel;

import android.text.TextUtils;

import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.SharedPreferencesUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 需要配置实现某些业务需要特殊的跳转到IM会话的定义
 */
public class SpecialJumpConfig {
    public static Map<String, SpecialJumpModel> specialJumpMap; // 配置文件

    public static class SpecialJumpModel{
        public int bizType; // 业务线ID
        public String buName; // 配置的业务线名称
        public String rootPath; // 跳转的url定义
        public int jumpType; // 定义跳转的方式

        /**
         * Used by checkJumpUrl to log the url and jump type of a found model.
         */
        @Override
        public String toString() {
            String jumpString = "";
            jumpString += "url = " + rootPath + ", " + "jumpType = " + jumpType;
            return jumpString;
        }
    }

    /**
     * 增加一个bizType的配置
     * @param model
     */
    public static void addModel(SpecialJumpModel model){
        if(model != null){
            if(specialJumpMap == null){
                specialJumpMap = new HashMap();
            }
            // The key is the decimal string of bizType. Later items with the same bizType replace
            // earlier ones.
            specialJumpMap.put(model.bizType + "", model);
        }
    }

    /**
     * 检测指定的bizType是否有特殊的跳转模式
     * @param bizType
     * @return
     */
    public static SpecialJumpModel checkJumpUrl(int bizType){
        LogUtil.d("ChatListFragment", "checkDynamicJumpUrl with bizType = " + bizType);
        SpecialJumpModel model = null;
        // The map stays null until the first addModel call, so before parsing every lookup returns
        // null.
        if(specialJumpMap == null){
            LogUtil.d("ChatListFragment", "checkDynamicJumpUrl with bizType = " + bizType + " & empty Map!");
            return model;
        }

        if(specialJumpMap.containsKey(bizType + "")){
            model = specialJumpMap.get(bizType + "");
        }
        // An absent entry is logged with an empty model string.
        LogUtil.d("ChatListFragment", "checkDynamicJumpUrl with bizType = " + bizType + " & model---> " + (model != null ? model.toString() : ""));
        return model;
    }

    /**
     * 获取特殊跳转的配置
     */
    public static void parseSpecialJump(){
        String tagStr = (String) SharedPreferencesUtil.get(BaseContextUtil.getApplicationContext(),
                "special_jump_config", "");
        // The map is cleared only for a non-empty preference, so an empty one keeps the previous
        // entries.
        if(!TextUtils.isEmpty(tagStr)){
            if(specialJumpMap != null){
                specialJumpMap.clear();
            }
            try {
                // Malformed text throws before any entry is added, and the catch below leaves the
                // map cleared.
                JSONArray rootArr = new JSONArray(tagStr);
                if(rootArr != null && rootArr.length() > 0){
                    for (int i = 0; i < rootArr.length(); i++){
                        JSONObject rootObject = rootArr.optJSONObject(i);
                        // Only "bizType" is required. A missing "rootPath" becomes "" and a
                        // missing "jumpType" becomes 0.
                        if(rootObject == null || !rootObject.has("bizType")){
                            continue;
                        }
                        SpecialJumpModel model = new SpecialJumpModel();
                        // buName is filled from the "buType" key.
                        model.buName = rootObject.optString("buType");
                        model.bizType = rootObject.optInt("bizType");
                        model.rootPath = rootObject.optString("rootPath");
                        model.jumpType = rootObject.optInt("jumpType");
                        addModel(model);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
