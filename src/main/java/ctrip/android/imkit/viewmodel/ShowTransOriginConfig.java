/*
 * Maps a translation source code to a display name, using a list cached from the
 * "key_save_im_plus_trans_source" preference and two built-in fallbacks. parseTags fills the
 * cache. getTransSorceName scans the cache case-insensitively and falls back to
 * getDefaultSourceName when the code or the cache is empty, or when nothing matches.
 */
package ctrip.android.imkit.viewmodel;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.SharedPreferencesUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;

import java.util.List;

/**
 * 翻译来源的config，读取相关的配置并缓存
 */
public class ShowTransOriginConfig {
    private static List<TransOrigin> cacheTransSourceList; // 翻译的模型

    public static class TransOrigin{
        public String sourceName;
        public String sourceCode;
    }

    /**
     * 获取翻译来源名称
     * @param sourceCode
     * @return
     */
    public static String getTransSorceName(String sourceCode){
        if(TextUtils.isEmpty(sourceCode) || cacheTransSourceList == null || cacheTransSourceList.size() == 0){
            return getDefaultSourceName(sourceCode);
        }
        for (TransOrigin ele : cacheTransSourceList){
            if(ele == null){
                continue;
            }
            // The first matching entry wins, and its sourceName is returned even when that name is
            // null.
            if(StringUtil.equalsIgnoreCase(ele.sourceCode, sourceCode)){
                return ele.sourceName;
            }
        }
        return getDefaultSourceName(sourceCode);
    }

    private static String getDefaultSourceName(String sourceCode){
        if("DJ".equalsIgnoreCase(sourceCode)){
            return "来自示例翻译";
        }else if("Baidu".equalsIgnoreCase(sourceCode)){
            return "来自百度翻译";
        }
        // Any other code, including null, yields null.
        return null;
    }

    /**
     * 解析tag
     */
    public static void parseTags(){
        String tagStr = (String) SharedPreferencesUtil.get(BaseContextUtil.getApplicationContext(),
                "key_save_im_plus_trans_source", "");
        // Expects a JSON array of {"sourceName":..., "sourceCode":...}. An empty preference leaves
        // the earlier cache untouched.
        if(!TextUtils.isEmpty(tagStr)){
            if(cacheTransSourceList != null){
                cacheTransSourceList.clear();
            }
            cacheTransSourceList = JSON.parseArray(tagStr, TransOrigin.class);
        }
    }
}
