/*
 * Decides whether the invoice entrance applies to a biz type. It uses a model parsed from the JSON
 * that IMConfigManager stores under KEY_SAVE_IM_INVOICE_ENTRANCE. parseInvoice replaces the static
 * cacheModel, and needInvoice only reads it.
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

public class InvoiceEntranceConfig {

    /**
     * Null means no content was stored. A failed parse leaves the previous model in place.
     */
    public static Model cacheModel;

    /**
     * Example: allIMPlusOpen false with bizTypesOpen [1, 5] gives true for 5 and false for 3.
     * allIMPlusOpen true gives true for any bizType, and the list is ignored.
     */
    public static boolean needInvoice(int bizType) {
        if (cacheModel == null) {
            return false;
        }
        if (cacheModel.allIMPlusOpen) {
            return true;
        }
        if (!Utils.emptyList(cacheModel.bizTypesOpen)
                && cacheModel.bizTypesOpen.contains(bizType)) {
            return true;
        }

        return false;
    }

    /**
     * Synchronized so the pre-parse task and the config callback cannot interleave their writes to
     * cacheModel.
     */
    public static synchronized void parseInvoice() {

        String value = (String) SharedPreferencesUtil.get(BaseContextUtil.getApplicationContext(), IMConfigManager.KEY_SAVE_IM_INVOICE_ENTRANCE, "");

        if (TextUtils.isEmpty(value)) {
            cacheModel = null;
        } else {
            try {
                cacheModel = JSON.parseObject(value, Model.class);
            } catch (Exception e) {
                // On malformed JSON, cacheModel keeps its previous value and the raw string is
                // sent in a dev trace.
                e.printStackTrace();
                Map<String, Object> map = new HashMap<>();
                map.put("source", "parseInvoice");
                map.put("JsonData", value);
                IMActionLogUtil.logDevTrace("dev_im_config_parse_error", map);
            }
        }
    }

    /**
     * Fields map onto JSON keys through fastjson. A missing allIMPlusOpen stays false and a
     * missing bizTypesOpen stays null.
     */
    public static class Model {
        public boolean allIMPlusOpen;
        public List<Integer> bizTypesOpen;
    }
}
