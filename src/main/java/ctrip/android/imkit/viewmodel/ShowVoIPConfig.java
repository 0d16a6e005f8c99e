/*
 * Holds per-business-type switches that decide whether a VoIP entry is shown. parseVoIPConfig
 * reads a JSON array from the "show_voip_config" preference and stores each usable item through
 * addModel. The map is keyed by the decimal form of bizType. checkVoIPConfig looks a type up in
 * that map and answers false when the map was never built or the type is absent.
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
 * 存储后台是否展示voip开关的配置定义
 */
public class ShowVoIPConfig {
    public static Map<String, ShowVoIPModel> showVoIPMap; // 配置文件

    public static class ShowVoIPModel{
        public String buType; // 访问类型
        public int bizType; // 业务线ID
        public boolean showVoIP; // 是否展示
    }

    /**
     * 增加一个bizType的配置
     * @param model
     */
    public static void addModel(ShowVoIPModel model){
        if(model != null){
            if(showVoIPMap == null){
                showVoIPMap = new HashMap();
            }
            // The key is the decimal string of bizType; for example, 1379 becomes "1379". A second
            // model with the same bizType replaces the first.
            showVoIPMap.put(model.bizType + "", model);
        }
    }

    /**
     * 检测指定的bizType是否开启了VoIP入口
     * @param bizType
     * @return
     */
    public static boolean checkVoIPConfig(int bizType, String category){
        LogUtil.d("ChatFragment", "checkVoIPConfig with bizType = " + bizType);
        boolean showVoIP = false;
        // The map stays null until the first addModel call, so before parsing every type gets
        // false.
        if(showVoIPMap == null){
            LogUtil.d("ChatFragment", "checkVoIPConfig with bizType = " + bizType + " & empty Map!");
            return showVoIP;
        }

        ShowVoIPModel model = null;
        if(showVoIPMap.containsKey(bizType + "")){
            model = showVoIPMap.get(bizType + "");
        }
        if(model != null){
            showVoIP = model.showVoIP;
        }
        LogUtil.d("ChatFragment", "checkVoIPConfig with bizType = " + bizType + " & showVoIP = " + showVoIP);
        return showVoIP;
    }

    /**
     * 获取展示VoIP的配置
     */
    public static void parseVoIPConfig(){
        String tagStr = (String) SharedPreferencesUtil.get(BaseContextUtil.getApplicationContext(),
                "show_voip_config", "");
        if(!TextUtils.isEmpty(tagStr)){
            // The map is cleared only when the preference is non-empty, so an empty preference
            // keeps the previous switches.
            if(showVoIPMap != null){
                showVoIPMap.clear();
            }
            try {
                // Malformed text throws before any entry is added, and the catch below leaves the
                // map cleared.
                JSONArray rootArr = new JSONArray(tagStr);
                if(rootArr != null && rootArr.length() > 0){
                    for (int i = 0; i < rootArr.length(); i++){
                        JSONObject rootObject = rootArr.optJSONObject(i);
                        // Items need both "bizType" and "showVoIP". A missing "buType" becomes "".
                        if(rootObject == null || !(rootObject.has("bizType") && rootObject.has("showVoIP"))){
                            continue;
                        }
                        ShowVoIPModel model = new ShowVoIPModel();
                        model.buType = rootObject.optString("buType");
                        // optInt turns a non-numeric bizType into 0. optBoolean accepts either a
                        // JSON boolean or the string "true".
                        model.bizType = rootObject.optInt("bizType");
                        model.showVoIP = rootObject.optBoolean("showVoIP");
                        addModel(model);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
