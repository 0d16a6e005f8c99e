/*
 * Picks a conversation tag name for a business type from tag models cached from the
 * "im_list_cov_tag" preference. checkCovTag returns the tagName of the first model that has a
 * non-empty tagName and lists the type in bizTypes, and otherwise returns null.
 */
package ctrip.android.imkit.viewmodel;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import ctrip.android.imkit.utils.Utils;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.SharedPreferencesUtil;

import java.util.List;

/**
 * 根据业务ID来匹配需要特定tag的会话配置
 */
public class SpecialCovTag {
    public static List<TagModel> cachedTagModels;

    public static class TagModel{
        public List<Integer> bizTypes;
        public String tagName; // 标签名
    }

    /**
     * 根据传过来的bizType判断是否需要特定的tag
     * @param bizType
     * @return
     */
    public static String checkCovTag(int bizType){
        if(Utils.emptyList(cachedTagModels)){
            return null;
        }

        for (TagModel ele : cachedTagModels) {
            if(ele == null || TextUtils.isEmpty(ele.tagName) || Utils.emptyList(ele.bizTypes)){
                continue;
            }
            // List.contains compares with equals, so the boxed value matches any Integer of the
            // same value.
            if(ele.bizTypes.contains(new Integer(bizType))){
                return ele.tagName;
            }
        }
        return null;
    }

    /**
     * 解析tag
     */
    public static void parseTags(){
        String tagStr = (String) SharedPreferencesUtil.get(BaseContextUtil.getApplicationContext(),
                "im_list_cov_tag", "");
        // Expects a JSON array of {"bizTypes":[...], "tagName":...}. An empty preference keeps the
        // previous cache.
        if(!TextUtils.isEmpty(tagStr)){
            if(cachedTagModels != null){
                cachedTagModels.clear();
            }
            cachedTagModels = JSON.parseArray(tagStr, TagModel.class);
        }
    }
}
