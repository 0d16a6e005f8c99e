/*
 * Maps a business type to a corner tag name, using tag definitions parsed from shared preferences
 * into a static list that checkCovTag scans.
 */
package ctrip.android.imkit.mbconfig;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import ctrip.android.imkit.utils.Utils;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.SharedPreferencesUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 特殊卡片 的 角标
 */
public class SpecialCovTag {

    public static class TagModel{
        public String tagName;
        public List<Integer> bizTypes;
    }

    public static List<TagModel> cachedTagModels = null;

    /**
     * Scans in list order and returns the first non-empty tagName whose bizTypes include the
     * value. Example: with [{tagName:A,bizTypes:[3]},{tagName:B,bizTypes:[3,4]}], type 3 gives A
     * and type 4 gives B. Returns null when nothing matches.
     */
    public static String checkCovTag(int bizType){
        if (Utils.emptyList(cachedTagModels)) {
            return null;
        } else {
            for (TagModel model : cachedTagModels) {
                if (model != null && !TextUtils.isEmpty(model.tagName)) {
                    if (!Utils.emptyList(model.bizTypes) && model.bizTypes.contains(new Integer(bizType))) {
                        return model.tagName;
                    }
                }
            }
        }
        return null;
    }

    /**
     * An empty stored string keeps the current list. Otherwise the list is cleared and replaced by
     * the parsed one; if parsing throws, it stays cleared.
     */
    public synchronized static void parseTags(){
        String jsonData = (String) SharedPreferencesUtil.get(BaseContextUtil.getApplicationContext(), "im_list_cov_tag", "");
        if(!TextUtils.isEmpty(jsonData)){
            if(cachedTagModels != null){
                cachedTagModels.clear();
            }
            try {
                cachedTagModels = JSON.parseArray(jsonData, TagModel.class);
            } catch (Exception e) {
                e.printStackTrace();
                /** DEV log for dev_im_config_parse_error */
                Map<String, String> map = new HashMap<>();
                map.put("source", "SpecialCovTag");
                map.put("JsonData", jsonData);
                IMActionLogUtil.logDevTrace("dev_im_config_parse_error", map);
            }
        }
    }
}
