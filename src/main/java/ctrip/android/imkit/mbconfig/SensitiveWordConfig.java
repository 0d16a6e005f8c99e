/*
 * Holds sensitive-word lists per business type, each with a tip to show when a message contains
 * one of its words. parseSensWords rebuilds the shared sensitiveModels list from a stored JSON
 * array. It splits each sensitiveWords string on full-width commas and keeps, through
 * addSensitiveWord, only models that yield words. getInValidateModel scans the list with plain
 * substring matching.
 */
package ctrip.android.imkit.mbconfig;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SensitiveWordConfig {

    public static class Model {
        public int bizType;
        public String tip;
        public List<String> sensitiveWords;
    }

    /**
     * Public and mutable. parseSensWords clears and refills this list in place rather than
     * replacing it.
     */
    public static List<Model> sensitiveModels;

    /**
     * @return null: 消息合法
     */
    public static Model getInValidateModel(int bizType, String message) {
        // Empty messages, and any message checked before the list is loaded, are treated as valid.
        if (TextUtils.isEmpty(message) || Utils.emptyList(sensitiveModels)) {
            return null;
        }
        // Models are checked in list order. If an earlier model for the same bizType has no
        // matching word, later models with that bizType are still checked.
        for (Model model : sensitiveModels) {
            if (model == null) continue;
            if (model.bizType == bizType) {
                // A matching model with no words ends the search as valid. Parsed models never
                // reach this case, because addSensitiveWord drops wordless ones.
                if (Utils.emptyList(model.sensitiveWords)) return null;
                for (String word : model.sensitiveWords) {
                    // The test is a case-sensitive substring match: the word "ab" matches the
                    // message "xaby". Blank entries left between two adjacent commas are ignored.
                    if (!TextUtils.isEmpty(word) && message.contains(word)) {
                        return model;
                    }
                }
            }
        }
        return null;
    }


    public synchronized static void parseSensWords() {
        String JsonData = (String) SharedPreferencesUtil.get(BaseContextUtil.getApplicationContext(), "im_plus_sensitive_word", "");
        if (TextUtils.isEmpty(JsonData)) {
            LogUtil.d("SensitiveWordConfig", "parseSensWords is null");
            return;
        }

        if (sensitiveModels == null) {
            sensitiveModels = new ArrayList<>();
        }

        // Cleared before parsing, so a malformed or empty array leaves no words active.
        sensitiveModels.clear();

        try {
            JSONArray array = JSONArray.parseArray(JsonData);
            if (array == null || array.size() <= 0) return;
            for (int i = 0; i < array.size(); i++) {
                JSONObject object = array.getJSONObject(i);
                if (object == null) continue;
                Model model = new Model();
                // getIntValue yields 0 when bizType is absent.
                model.bizType = object.getIntValue("bizType");
                model.tip = object.getString("tip");
                String wordsStr = object.getString("sensitiveWords");
                // A value written with ASCII commas, such as "a,b", stays a single word, because
                // only the full-width comma splits it.
                if (!TextUtils.isEmpty(wordsStr)) {
                    // 敏感词以全角逗号分隔
                    String[] strs = wordsStr.split("\uff0c");
                    if (strs != null && strs.length > 0) {
                        model.sensitiveWords = Arrays.asList(strs);
                        addSensitiveWord(model);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Map map = new HashMap<>();
            map.put("source", "SensitiveWordConfig");
            map.put("JsonData", JsonData);
            IMActionLogUtil.logDevTrace("dev_im_config_parse_error", map);
        }
    }

    /**
     * Drops null or wordless models and creates the list on first use.
     */
    private static void addSensitiveWord(Model model) {
        if (model == null || Utils.emptyList(model.sensitiveWords)) return;
        if (sensitiveModels == null) {
            sensitiveModels = new ArrayList<>();
        }
        sensitiveModels.add(model);
    }
}
