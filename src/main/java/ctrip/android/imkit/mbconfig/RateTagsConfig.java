/*
 * Parses three cached JSON configs into static lists and answers lookups from them by biz type.
 * Each parse method reads its preferences key and replaces its list. An empty or unparsable value
 * leaves the list untouched, and a failure also logs a dev trace. The getters only read the lists
 * and return null until a parse has succeeded. getRateData chooses among BizRateInfo entries with
 * a default fallback, while the other two getters return the first IMKitRatingInfoModel whose biz
 * types include the one asked for.
 */
package ctrip.android.imkit.mbconfig;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import ctrip.android.imkit.viewmodel.IMKitRatingInfoModel;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.SharedPreferencesUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rating tags by biz type, from the three cached rate-tag configs that IMConfigManager saves:
 * "im_plus_rate_tags" (a list of BizRateInfo) and "im_plus_rate_tags_new" / "im_plus_rate_tags_822"
 * (each a list of IMKitRatingInfoModel).
 */
public class RateTagsConfig {

    public static class BizRateInfo {
        public List<Integer> bizTypes;
        public BizRateTagsInfo robot;
        public BizRateTagsInfo agent;

        public static class BizRateTagsInfo {
            // star score ("1" to "5") -> its title and tags
            public Map<String, RateDetailInfo> rateDetails;

            public static class RateDetailInfo {
                public String title;
                public List<RateTag> tags;

                public static class RateTag {
                    public String tagContent;
                }
            }
        }
    }

    /**
     * Each list is null until its parse method succeeds.
     */
    private static List<BizRateInfo> rateInfos;
    private static List<IMKitRatingInfoModel> rateInfosNew;
    private static List<IMKitRatingInfoModel> rateInfos822;

    /**
     * The robot's or the agent's tags by star score for bizType. An entry without bizTypes is the
     * default one, used when useDefault is set and no entry names bizType. Null when none fits.
     */
    public static Map<String, BizRateInfo.BizRateTagsInfo.RateDetailInfo> getRateData(int bizType, boolean isRobot, boolean useDefault) {
        // Read once into a local, so a parse running at the same time cannot swap the list during
        // the loop.
        List<BizRateInfo> infos = rateInfos;
        if (infos == null) {
            return null;
        }
        BizRateInfo found = null;
        for (BizRateInfo info : infos) {
            if (info == null) continue;
            // Only the first default entry is kept, and only when useDefault is set.
            if (info.bizTypes == null || info.bizTypes.isEmpty()) {
                if (useDefault && found == null) {
                    found = info;
                }
            } else if (info.bizTypes.contains(bizType)) {
                found = info;
                break;
            }
        }
        if (found == null) {
            return null;
        }
        // A matched entry that lacks the requested side yields null; the default entry is not
        // tried then.
        BizRateInfo.BizRateTagsInfo tagsInfo = isRobot ? found.robot : found.agent;
        return tagsInfo == null ? null : tagsInfo.rateDetails;
    }

    public static IMKitRatingInfoModel getRateDataNew(int bizType) {
        return findByBizType(rateInfosNew, bizType);
    }

    public static IMKitRatingInfoModel getRateData822(int bizType) {
        return findByBizType(rateInfos822, bizType);
    }

    private static IMKitRatingInfoModel findByBizType(List<IMKitRatingInfoModel> infos, int bizType) {
        if (infos == null) {
            return null;
        }
        for (IMKitRatingInfoModel info : infos) {
            // Entries without a biz type list never match; the first that contains bizType is
            // returned.
            if (info != null && info.getBiztype() != null && info.getBiztype().contains(bizType)) {
                return info;
            }
        }
        return null;
    }

    /**
     * The parse methods share the class lock, so two parses never run at once; the getters take no
     * lock.
     */
    public static synchronized void parseRateTags() {
        String jsonData = read(IMConfigManager.KEY_SAVE_IM_RATE_TAGS);
        // An empty value keeps the list from the last successful parse.
        if (TextUtils.isEmpty(jsonData)) return;
        try {
            // On a parse failure the previous list stays as well, because the assignment never
            // happens.
            rateInfos = JSON.parseArray(jsonData, BizRateInfo.class);
        } catch (Exception e) {
            logError(jsonData, e);
        }
    }

    public static synchronized void parseRateTagsNew() {
        String jsonData = read(IMConfigManager.KEY_SAVE_IM_RATE_TAGS_NEW);
        if (TextUtils.isEmpty(jsonData)) return;
        try {
            rateInfosNew = JSON.parseArray(jsonData, IMKitRatingInfoModel.class);
        } catch (Exception e) {
            logError(jsonData, e);
        }
    }

    public static synchronized void parseRateTags822() {
        String jsonData = read(IMConfigManager.KEY_SAVE_IM_RATE_TAGS_822);
        if (TextUtils.isEmpty(jsonData)) return;
        try {
            rateInfos822 = JSON.parseArray(jsonData, IMKitRatingInfoModel.class);
        } catch (Exception e) {
            logError(jsonData, e);
        }
    }

    private static String read(String key) {
        return (String) SharedPreferencesUtil.get(BaseContextUtil.getApplicationContext(), key, "");
    }

    private static void logError(String jsonData, Exception e) {
        e.printStackTrace();
        Map<String, String> map = new HashMap<>();
        map.put("source", "RateTagsConfig");
        map.put("JsonData", jsonData);
        // Reports the source name and the raw JSON under dev_im_config_parse_error.
        IMActionLogUtil.logDevTrace("dev_im_config_parse_error", map);
    }
}
