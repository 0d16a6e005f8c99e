/*
 * Reads the dialog settings from shared preferences and parses them with fastjson on every getter
 * call, so each call reflects the latest saved value and nothing is kept here. A missing, empty or
 * unparsable value makes title and tags null and the length limit 200.
 */
package ctrip.android.imkit.mbconfig;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.SharedPreferencesUtil;

import java.util.List;

/**
 * Title, length limit and tags of the "answer not helpful" dialog, from the cached config
 * "im_plus_ai_suggest_tags": {"title": "...", "maxLength": 200, "tags": ["..."]}.
 */
public class AISuggestTagConfig {

    public static final String KEY_SAVE_AI_SUGGEST_TAGS = "im_plus_ai_suggest_tags";
    private static final int DEFAULT_MAX_LENGTH = 200;

    public static class Model {
        public String title;
        public int maxLength;
        public List<String> tags;
    }

    private static Model read() {
        String jsonData = (String) SharedPreferencesUtil.get(BaseContextUtil.getApplicationContext(), KEY_SAVE_AI_SUGGEST_TAGS, "");
        if (TextUtils.isEmpty(jsonData)) {
            return null;
        }
        try {
            return JSON.parseObject(jsonData, Model.class);
        } catch (Exception e) {
            // Parse errors end here, after the stack trace is printed, with null for the caller.
            e.printStackTrace();
            return null;
        }
    }

    public static String getTitle() {
        Model model = read();
        return model == null ? null : model.title;
    }

    public static int getMaxLength() {
        Model model = read();
        // Any non-positive maxLength also falls back: 0 or -5 give 200, while 150 gives 150.
        return model == null || model.maxLength <= 0 ? DEFAULT_MAX_LENGTH : model.maxLength;
    }

    public static List<String> getTags() {
        Model model = read();
        return model == null ? null : model.tags;
    }
}
