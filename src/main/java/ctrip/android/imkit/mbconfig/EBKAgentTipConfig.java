/*
 * Maps business types to agent tip texts, loaded from a JSON array saved in shared preferences.
 * parseTips fills the static cachedTip list. getAgentTip returns the first entry whose bizTypes
 * contains the requested type. It falls back to a built-in text for two types and to null for all
 * others.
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

public class EBKAgentTipConfig {


    /**
     * Written only by parseTips and read by getAgentTip; null until a non-empty stored value is
     * parsed.
     */
    public static List<TipModel> cachedTip;

    /**
     * Shape of each element of the stored JSON array; the public no-arg constructor lets fastjson
     * build it.
     */
    public static class TipModel {
        public String agentText;
        public List<Integer> bizTypes;

        public TipModel(String text) {
            agentText = text;
        }

        public TipModel() {

        }
    }

    /**
     * The first match in list order wins; null entries and entries with empty bizTypes are
     * skipped. For example, with [{bizTypes:[1356]}, {bizTypes:[1356,7]}] a lookup of 1356 returns
     * the first entry.
     */
    public static TipModel getAgentTip(int bizType) {
        TipModel model = null;
        boolean isEmpty = Utils.emptyList(cachedTip);
        if (!isEmpty) {
            for (TipModel model1 : cachedTip) {
                if (model1 == null) {
                    continue;
                }

                if (Utils.emptyList(model1.bizTypes)) {
                    continue;
                }

                if (model1.bizTypes.contains(new Integer(bizType))) {
                    model = model1;
                    break;
                }

            }
        }
        return model == null ? getDefault(bizType) : model;
    }


    /**
     * Only 1356 and 1399 get a default text; every other type returns null, so callers must handle
     * null.
     */
    private static TipModel getDefault(int bizType) {
        if (bizType == 1356 || bizType == 1399) {
            return new TipModel(StringResUtil.getString2(R.string.imkit_ai_faq_call_agent2));
        } else {
            return null;
        }
    }


    /**
     * An empty stored value returns early and keeps the current cache. On a parse error cachedTip
     * stays as a fresh empty list, so every lookup falls back to getDefault.
     */
    synchronized public static void parseTips() {
        // The stored value must be a JSON array of objects with agentText and bizTypes.
        String key = "key_save_im_plus_agent_text";
        String originJsonData = (String) SharedPreferencesUtil.get(BaseContextUtil.getApplicationContext(), key, "");
        if (TextUtils.isEmpty(originJsonData)) {
            return;
        }
        if (cachedTip != null) {

            cachedTip = new ArrayList<>();
        }
        try {
            // A successful parse replaces the whole cache. On an exception the raw JSON is traced
            // under the parse-error event.
            cachedTip = JSON.parseArray(originJsonData, TipModel.class);
        } catch (Exception e) {
            e.printStackTrace();
            HashMap<String, String> map = new HashMap<>();
            map.put("source", "EBKAgentTipConfig");
            map.put("JsonData", originJsonData);
            IMActionLogUtil.logDevTrace("dev_im_config_parse_error", map);
        }

    }
}
