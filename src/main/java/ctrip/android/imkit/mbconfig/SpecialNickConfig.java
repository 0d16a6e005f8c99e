/*
 * Supplies per-business-type agent nickname settings, parsed from shared preferences into a static
 * list that checkSpecialNick searches.
 */
package ctrip.android.imkit.mbconfig;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.SharedPreferencesUtil;
import ctrip.android.kit.utils.StringResUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 特殊代理人昵称配置
 */
public class SpecialNickConfig {

    public static class SpecialNickModel {
        public int bizType;
        public String agentPrefix;
        public String fromTag;
        /**
         * Each new instance starts with the localized default agent text unless a value is
         * assigned later.
         */
        public String defaultAgent = StringResUtil.getString2(R.string.key_im_servicechat_tripagent);
    }

    /**
     * Searched linearly by bizType; a later entry with the same bizType is never reached.
     */
    public static List<SpecialNickModel> specialNickMap = null;

    /**
     * Returns the first model in list order whose bizType is equal, or null when the list is empty
     * or nothing matches.
     */
    public static SpecialNickModel checkSpecialNick(int bizType) {
        if(Utils.emptyList(specialNickMap)){
            return null;
        }else{
            for (int i = 0; i < specialNickMap.size(); i ++) {
                SpecialNickModel model = specialNickMap.get(i);
                if(model != null && model.bizType == bizType){
                    return model;
                }
            }
        }
        return null;
    }

    /**
     * An empty stored string keeps the current list. Otherwise the list is cleared and replaced.
     * If parsing throws, it stays an empty, non-null list, so lookups return null.
     */
    public synchronized static void parseSpecialNick() {
        String jsonData = (String) SharedPreferencesUtil.get(BaseContextUtil.getApplicationContext(), "key_save_im_plus_agent_nick", "");
        if(TextUtils.isEmpty(jsonData)){
            return;
        }
        if(specialNickMap == null){
            specialNickMap = new ArrayList<>();
        }
        specialNickMap.clear();
        try {
            specialNickMap = JSON.parseArray(jsonData, SpecialNickModel.class);
        } catch (Exception e) {
            e.printStackTrace();
            /** DEV log for dev_im_config_parse_error */
            Map<String, String> map = new HashMap<>();
            map.put("source", "parseSpecialNick");
            map.put("JsonData", jsonData);
            IMActionLogUtil.logDevTrace("dev_im_config_parse_error", map);
        }
    }
}
