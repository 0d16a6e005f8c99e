/*
 * Maps an IM business type to URL query parameters for self-service order cards.
 * parseOrderBizTypes reads a JSON array from shared preferences and assigns it to cachedBizs.
 * getOrderUrlSuffix reads that list and builds a suffix of the form "&BizTypes=...&OrderTypes=..."
 * for the first matching entry. Until a parse succeeds, every lookup returns an empty string.
 */
package ctrip.android.imkit.mbconfig;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import ctrip.android.imkit.manager.SelfCardManager;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.SharedPreferencesUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 自助卡订单bizType，orderType等映射表
 */
public class OrderBizTypesConfig {

    /**
     * Volatile, so a list assigned by the synchronized parser is visible to readers on other
     * threads without locking. It is null before parsing and after empty stored data.
     */
    private static volatile List<Model> cachedBizs;

    public static class Model {
        public int imBizType;
        public OrderBizType orderBizTypes;
    }

    public static class OrderBizType {
        public String bizTypes;
        public String orderTypes;
    }

    /**
     * 根据imBizType, 查询到对应的订单bizType，orderType等信息
     *
     * @param bizType  imBizType
     * @return url后缀
     */
    public static String getOrderUrlSuffix(int bizType) {

        // Copied to a local so that a concurrent reparse cannot swap the list while the loop below
        // is running.
        List<Model> bizs = cachedBizs;
        if (Utils.emptyList(bizs)) {
            return "";
        }

        // An entry that matches imBizType but has a null orderBizTypes is passed over, so a later
        // entry with the same type can still match.
        for (Model model : bizs) {
            if (model == null || model.imBizType != bizType) continue;

            if (model.orderBizTypes != null) { //存在对应的订单类型
                OrderBizType orderBizType = model.orderBizTypes;
                String bizTypes = TextUtils.isEmpty(orderBizType.bizTypes) ? "" : orderBizType.bizTypes;
                String orderTypes = TextUtils.isEmpty(orderBizType.orderTypes) ? "" : orderBizType.orderTypes;
                StringBuilder sb = new StringBuilder();
                // Each parameter is appended only when its value is non-empty. For example,
                // bizTypes "A" with empty orderTypes gives "&BizTypes=" followed by
                // encodeParam("A"), and two empty values give "".
                sb.append(TextUtils.isEmpty(bizTypes) ? "" : "&BizTypes=" + SelfCardManager.encodeParam(bizTypes))
                        .append(TextUtils.isEmpty(orderTypes) ? "" : "&OrderTypes=" + SelfCardManager.encodeParam(orderTypes));
                return sb.toString();
            }
        }
        return "";
    }

    public synchronized static void parseOrderBizTypes() {
        String JsonData = (String) SharedPreferencesUtil.get(BaseContextUtil.getApplicationContext(), "key_save_im_orderBizTypes", "");
        if (TextUtils.isEmpty(JsonData)) {
            // Clearing the cache makes every later lookup return an empty suffix.
            cachedBizs = null;
            return;
        }

        try {
            // If parsing throws, cachedBizs keeps its previous list and the raw JSON is reported
            // in a dev trace.
            cachedBizs = JSON.parseArray(JsonData, Model.class);
        } catch (Exception e) {
            e.printStackTrace();
            Map map = new HashMap<>();
            map.put("source", "parseOrderBizTypes");
            map.put("JsonData", JsonData);
            IMActionLogUtil.logDevTrace("dev_im_config_parse_error", map);
        }
    }
}
