/*
 * Picks the notice shown when the system recalls a message, per business type. parseTips loads a
 * JSON array of RevokeModel entries from the "im_system_recall_tip" preference into a static
 * cache. getRevokeTip scans that cache for an entry whose bizTypes contains the given type, and
 * remembers the tip of any entry listing -1 as a general default. If neither is found, it falls
 * back to a bundled string resource.
 */
package ctrip.android.imkit.mbconfig;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.SharedPreferencesUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.kit.utils.StringResUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SystemRevokeConfig {

    public static class RevokeModel {
        public List<Integer> bizTypes;
        public String recallTip;
        public String recallShark;
    }

    public static List<RevokeModel> cachedRevokeTip;

    /**
     * Resolved once, when the class is loaded.
     */
    public static final String localDefault = StringResUtil.getString2(R.string.key_im_servicechat_callbackbysystem);

    public static String defaultConfig = null;

    /**
     * With entries [-1]→"A" and [5]→"B", type 5 records "A" as the default on the way and returns
     * "B"; type 7 returns "A". The three candidates are passed in priority order: exact match, -1
     * default, bundled string. defaultConfig is only set by these scans and only cleared by
     * parseTips, so a default found earlier stays in effect for later calls.
     */
    public static String getRevokeTip(int bizType) {
        if (Utils.emptyList(cachedRevokeTip)) {
            return localDefault;
        }
        String revokeTip = null;
        for (RevokeModel model : cachedRevokeTip) {
            if (model == null || Utils.emptyList(model.bizTypes)) {
                continue;
            }
            if (model.bizTypes.contains(new Integer(bizType))) {
                revokeTip = model.recallTip;
                break;
            } else if (model.bizTypes.contains(new Integer(-1))) {
                defaultConfig = model.recallTip;
            }
        }
        return StringUtil.getFirstNonNullString(revokeTip, defaultConfig, localDefault);
    }

    public static synchronized void parseTips() {
        String jsonDataStr = (String) SharedPreferencesUtil.get(BaseContextUtil.getApplicationContext(), "im_system_recall_tip", "");
        if (!TextUtils.isEmpty(jsonDataStr)) {

            // Old entries and the remembered default are cleared first, so a failed parse leaves
            // no entries and getRevokeTip returns localDefault.
            if (cachedRevokeTip != null)
                cachedRevokeTip.clear();
            defaultConfig = null;

            try {
                cachedRevokeTip = JSON.parseArray(jsonDataStr, RevokeModel.class);
            } catch (Exception e) {
                e.printStackTrace();
                Map<String, String> dtrace = new HashMap<>();
                dtrace.put("source", "SystemRevokeConfig");
                dtrace.put("JsonData", jsonDataStr);
                IMActionLogUtil.logDevTrace("dev_im_config_parse_error", dtrace);
            }
        }
    }

}
