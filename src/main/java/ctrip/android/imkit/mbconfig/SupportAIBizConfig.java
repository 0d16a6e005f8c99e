/*
 * Decides whether a conversation business type runs in AI mode. Flight and hotel-AI types from
 * Constants always qualify, and other types qualify when they are listed in the "im_ai_chat_list"
 * preference. parseSupportAIBiz reads that JSON and collects the "bizType" string of each object
 * in its "business" array into a static list. It logs a dev trace on parse errors. supportAIMode
 * compares against that list by string, so extra types only match after parsing has run.
 */
package ctrip.android.imkit.mbconfig;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.utils.Constants;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SupportAIBizConfig {

    private static List<String> aiSupportList;

    public static boolean supportAIMode(int bizType) {
        return Constants.CONVERSATION_BIZ_TYPE_FLIGHT.contains(bizType)
                || Constants.CONVERSATION_BIZ_TYPE_HOTEL_AI.contains(bizType)
                || (aiSupportList != null && aiSupportList.contains(String.valueOf(bizType)));
    }

    public static synchronized void parseSupportAIBiz() {
        String jsonDataStr = (String) SharedPreferencesUtil.get(BaseContextUtil.getApplicationContext(), "im_ai_chat_list", "");
        try {
            if (!TextUtils.isEmpty(jsonDataStr)) {
                // A non-empty preference replaces the old list, so types dropped from the config
                // stop matching; an empty preference keeps the previous list.
                aiSupportList = new ArrayList<>();

                JSONObject jsonObject = JSONObject.parseObject(jsonDataStr);
                if (jsonObject != null){
                    JSONArray array = jsonObject.getJSONArray("business");
                    if (array != null && array.size() > 0){
                        aiSupportList = new ArrayList<>();

                        for (int i = 0; i < array.size(); i++) {
                            JSONObject json = array.getJSONObject(i);
                            // Null entries are skipped; an object without bizType adds null, which
                            // never equals a String.valueOf result.
                            if (json == null)continue;
                            aiSupportList.add(json.getString("bizType"));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Map<String, String> dtrace = new HashMap<>();
            dtrace.put("source", "SupportAIBizConfig");
            dtrace.put("JsonData", jsonDataStr);
            IMActionLogUtil.logDevTrace("dev_im_config_parse_error", dtrace);
        }
    }
}
