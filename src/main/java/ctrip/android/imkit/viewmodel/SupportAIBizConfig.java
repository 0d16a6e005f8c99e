/*
 * Decides whether a business type supports AI mode. It is supported when it is in either of two
 * Constants sets or in a list parsed from the "im_ai_chat_list" preference. parseSupportAIBiz must
 * run before the configured part of the check has any entries.
 */
package ctrip.android.imkit.viewmodel;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.utils.Constants;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 支持智能模式业务线的config，读取相关的配置并缓存
 */
public class SupportAIBizConfig {
    private static List<String> aiSupportList; // 支持智能模式的业务线

    /**
     * 判断业务线是否支持智能模式
     * @param bizType
     * @return
     */
    public static boolean supportAIMode(int bizType){
        // The list holds strings, so the int is converted first; for example, 1003 is checked as
        // "1003".
        return Constants.CONVERSATION_BIZ_TYPE_FLIGHT.contains(bizType)
                || Constants.CONVERSATION_BIZ_TYPE_HOTEL_AI.contains(bizType)
                || (aiSupportList != null && aiSupportList.contains(String.valueOf(bizType)));
    }

    /**
     * 解析支持智能模式的业务线配置
     */
    public static void parseSupportAIBiz(){
        String aiListStr = (String) SharedPreferencesUtil.get(BaseContextUtil.getApplicationContext(),
                "im_ai_chat_list", "");
        if(!TextUtils.isEmpty(aiListStr)){
            // A non-empty preference always replaces the list. Without a "business" array the list
            // ends up empty, while an empty preference keeps the previous list.
            aiSupportList = new ArrayList<>();
            JSONObject root = JSONObject.parseObject(aiListStr);
            if(root != null){
                JSONArray aiArray = root.getJSONArray("business");
                if (aiArray != null && aiArray.size() > 0) {
                    aiSupportList = new ArrayList<>();
                    for (int i = 0; i < aiArray.size(); i++) {
                        JSONObject rootObj = aiArray.getJSONObject(i);
                        if (rootObj != null) {
                            // Expected item form is {"bizType":...}. getString turns a number into
                            // its string form and returns null when the key is absent.
                            aiSupportList.add(rootObj.getString("bizType"));
                        }
                    }
                }
            }
        }
    }
}
