/*
 * Decides whether an in-app push for a message's business type should be suppressed, using black
 * and white lists that the three parse methods load from shared preferences into static fields.
 * Each parse method reads one stored JSON string and rebuilds its fields, so they need to run
 * before isNoPush can give list-based answers. Until then the fields are null, and only the two
 * home page names can let a push through. isNoPush first rejects non-main processes and the chat
 * page, then routes to either the black-list check or the white-list check. Both checks compare
 * against the current page name reported by the UBT agent.
 */
package ctrip.android.imkit.mbconfig;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ctrip.ubt.mobile.UBTMobileAgent;

import ctrip.android.imkit.utils.IMPlusUtil;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imlib.sdk.config.IMSDKConfig;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Push Blacklist & whitelist
 */
public class ShowPushConfig {

    /**
     * Set elsewhere; while it is true, isNoPush suppresses every push, whatever the lists hold.
     */
    public static boolean isInIMPage = false;

    /**
     * A value of 1 enables the black-list route in isNoPush; any other value sends every check to
     * the white list. It is loaded from the stored "openPush" field and is left unchanged when the
     * stored string is empty.
     */
    public static int openBlackConfigPush = 0;
    /**
     * Business types excluded from the black-list route: a type listed here falls through to the
     * white-list check instead. Null or empty means no type is excluded.
     */
    public static List<Integer> blackBizList = null;
    /**
     * Page names on which the black-list route suppresses pushes; null or empty lets every page
     * through.
     */
    public static List<String> blackPageList = null;

    /**
     * One white-listed business type and the category it belongs to; noPushWithWhiteList matches
     * the category against page entries.
     */
    public static class WhiteBizModel {
        public String category;
        public String bizType;
        public String description;
    }

    /**
     * White-listed business types keyed by the bizType string; a later entry with the same bizType
     * replaces the earlier one.
     */
    public static Map<String, WhiteBizModel> whiteBizMap = null;

    /**
     * One white-listed page in a category; it matches when either pageCode or pageID equals the
     * current page name.
     */
    public static class WhitePageModel {
        public String category;
        public String pageCode;
        public String pageID;
    }

    /**
     * White-listed pages in parse order; duplicates are kept because entries are only appended.
     */
    public static List<WhitePageModel> whitePageList = null;

    /**
     * Drops models missing bizType or category, so every map value has both. The map is created on
     * the first valid entry.
     */
    private static void addPushBizModel(WhiteBizModel model) {
        if (model != null && !TextUtils.isEmpty(model.bizType) && !TextUtils.isEmpty(model.category)) {
            if (whiteBizMap == null) {
                whiteBizMap = new HashMap<>();
            }
            whiteBizMap.put(model.bizType, model);
        }
    }

    /**
     * Expects an object such as {"openPush":1,"bizTypes":[...],"pages":[...]}. Both lists are
     * cleared first. An empty stored string, an openPush other than 1, or a missing or empty array
     * therefore leaves them empty (or null if never created), with no stale entries. Each array is
     * converted separately, so a bad bizTypes array does not stop the pages from loading.
     */
    public static synchronized void parseBlackBizAndPage() {
        String blackPageStr = (String) SharedPreferencesUtil.get(BaseContextUtil.getApplicationContext(), "im_push_black_pages", "");

        if (null != blackBizList) blackBizList.clear();
        if (null != blackPageList) blackPageList.clear();

        if (TextUtils.isEmpty(blackPageStr)) {
            LogUtil.d("parseBlackBizAndPage", "blackPageStr is null");
            return;
        }
        JSONObject jsonObject = JSONObject.parseObject(blackPageStr);
        if (jsonObject != null) {
            // getIntValue yields 0 when the key is absent, which disables the black-list route.
            openBlackConfigPush = jsonObject.getIntValue("openPush");
            if (openBlackConfigPush == 1) {
                JSONArray bizArray = jsonObject.getJSONArray("bizTypes");
                if (null != bizArray && bizArray.size() > 0) {
                    try {
                        // Replaces the list object rather than filling the cleared one; on a
                        // conversion error the cleared or null list stays.
                        blackBizList = JSON.parseArray(bizArray.toString(), Integer.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                        /** DEV log for dev_im_config_parse_error */
                        Map<String, String> map = new HashMap<>();
                        map.put("source", "parseBlackBizAndPage blackBiz");
                        map.put("JsonData", blackPageStr);
                        IMActionLogUtil.logDevTrace("dev_im_config_parse_error", map);
                    }
                }
                JSONArray pageArray = jsonObject.getJSONArray("pages");
                if (null != pageArray && pageArray.size() > 0) {
                    try {
                        blackPageList = JSON.parseArray(pageArray.toString(), String.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                        /** DEV log for dev_im_config_parse_error */
                        Map<String, String> map = new HashMap<>();
                        map.put("source", "parseBlackBizAndPage blackPage");
                        map.put("JsonData", blackPageStr);
                        IMActionLogUtil.logDevTrace("dev_im_config_parse_error", map);
                    }
                }
            }

        }
    }

    /**
     * Expects an array of category objects, each with "category" and a "biztypeList" of objects
     * carrying "biztype" and optionally "description". Categories without the key or with no types
     * are skipped, as are type objects without "biztype". Example:
     * [{"category":"c1","biztypeList":[{"biztype":"9"}]}] yields one map entry, "9" to category
     * c1.
     */
    public static synchronized void parseWhiteBiz() {
        String pushBizStr = (String) SharedPreferencesUtil.get(BaseContextUtil.getApplicationContext(), "im_push_biztype", "");
        LogUtil.d("parseWhiteBiz", "pushBizStr is: " + pushBizStr);

        // Cleared before the empty check, so an empty stored string leaves an empty map. If an
        // exception is thrown, entries added before it stay in the map.
        if (null != whiteBizMap) whiteBizMap.clear();

        if (TextUtils.isEmpty(pushBizStr)) {
            LogUtil.d("parseWhiteBiz", "pushBizStr is null");
            return;
        }
        try {
            org.json.JSONArray categoryArray = new org.json.JSONArray(pushBizStr);
            if (categoryArray != null && categoryArray.length() > 0) {
                for (int i = 0; i < categoryArray.length(); i++) {
                    org.json.JSONObject categoryObj = categoryArray.optJSONObject(i);
                    if (categoryObj == null || !categoryObj.has("category")) {
                        continue;
                    }
                    String category = categoryObj.optString("category");
                    org.json.JSONArray bizArray = categoryObj.optJSONArray("biztypeList");
                    if (bizArray == null || bizArray.length() <= 0) {
                        continue;
                    }
                    for (int j = 0; j < bizArray.length(); j++) {
                        org.json.JSONObject bizObj = bizArray.optJSONObject(j);
                        if (bizObj == null || !bizObj.has("biztype")) {
                            continue;
                        }
                        WhiteBizModel model = new WhiteBizModel();
                        model.category = category;
                        model.bizType = bizObj.optString("biztype");
                        model.description = bizObj.optString("description");
                        addPushBizModel(model);
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            /** DEV log for dev_im_config_parse_error */
            Map<String, String> map = new HashMap<>();
            map.put("source", "ShowPushConfig parseWhiteBiz");
            map.put("JsonData", pushBizStr);
            IMActionLogUtil.logDevTrace("dev_im_config_parse_error", map);
        }

        LogUtil.d("parseWhiteBiz", "whiteBizMap size is " + (null == whiteBizMap ? 0 : whiteBizMap.size()));
    }

    /**
     * Keeps only models that have a category and at least one of pageCode or pageID non-empty.
     */
    private static void addPushPageModel(WhitePageModel model) {
        if (model != null) {
            if (!TextUtils.isEmpty(model.category) && (!TextUtils.isEmpty(model.pageCode) || !TextUtils.isEmpty(model.pageID))) {
                if (whitePageList == null) {
                    whitePageList = new ArrayList<>();
                }
                whitePageList.add(model);
            }
        }
    }

    /**
     * Same shape as parseWhiteBiz, but with "pageList" entries carrying "pagecode" and/or
     * "pageid". It returns before clearing when the stored string is empty, so the previous list
     * stays in use.
     */
    public static synchronized void parseWhitePage() {
        String pageListStr = (String) SharedPreferencesUtil.get(BaseContextUtil.getApplicationContext(), "im_push_page", "");
        if (TextUtils.isEmpty(pageListStr)) {
            LogUtil.d("parseWhitePage", "pageListStr is null");
            return;
        }
        LogUtil.d("parseWhitePage", "pageListStr is: " + pageListStr);

        if(null != whitePageList) whitePageList.clear();
        try {
            org.json.JSONArray categoryArray = new org.json.JSONArray(pageListStr);
            if (categoryArray != null && categoryArray.length() > 0) {
                for (int i = 0; i < categoryArray.length(); i++) {
                    org.json.JSONObject categoryObj = categoryArray.optJSONObject(i);
                    if (null != categoryObj && categoryObj.has("category")) {
                        String category = categoryObj.optString("category");
                        org.json.JSONArray pageArray = categoryObj.optJSONArray("pageList");
                        if (pageArray != null && pageArray.length() > 0) {
                            for (int j = 0; j < pageArray.length(); j++) {
                                org.json.JSONObject pageObj = pageArray.optJSONObject(j);
                                if (null != pageObj && (pageObj.has("pagecode") || pageObj.has("pageid"))) {
                                    WhitePageModel model = new WhitePageModel();
                                    model.category = category;
                                    // A missing key gives "", so an entry with only "pageid" gets
                                    // an empty pageCode; addPushPageModel still accepts it because
                                    // pageID is set.
                                    model.pageCode = pageObj.optString("pagecode");
                                    model.pageID = pageObj.optString("pageid");
                                    addPushPageModel(model);
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            /** DEV log for dev_im_config_parse_error */
            Map<String, String> map = new HashMap<>();
            map.put("source", "ShowPushConfig parseWhitePage");
            map.put("JsonData", pageListStr);
            IMActionLogUtil.logDevTrace("dev_im_config_parse_error", map);
        }

        LogUtil.d("parseWhitePage", "whitePageList size is " + (null == whitePageList ? 0 : whitePageList.size()));
    }

    /**
     * Returns true to suppress the push. Example: with openBlackConfigPush 1, blackBizList [7] and
     * bizType "7", the type is excluded from the black route and is judged by the white list
     * instead.
     */
    public static boolean isNoPush(String bizType) {
        LogUtil.d("isNoPush", "bizType = " + bizType);
        //非主进程不推送
        if (!IMSDKConfig.isMainApp()) {
            return true;
        }
        //在聊天页不推送
        if (ShowPushConfig.isInIMPage) {
            return true;
        }
        // A non-numeric bizType leaves buType at 0, and the black-list checks use that 0; the
        // white-list check still uses the original string.
        int buType = 0;
        try {
            buType = Integer.parseInt(bizType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //黑名单
        if (openBlackConfigPush == 1
                && (blackBizList == null || !blackBizList.contains(buType))
                && IMPlusUtil.isIMPlusNeedUnlimitPush(buType)) {
            // Reached only when black listing is on, the type is not excluded and IMPlusUtil
            // allows it; the current page is then the only criterion.
            return noPushWithBlackList(buType);
        } else {
            return noPushWithWhiteList(bizType);
        }
    }

    /**
     * 黑名单
     * true 不推送
     * false 推送
     */
    private static boolean noPushWithBlackList(int bizType) {
        // The business type was already screened by isNoPush, so only the page decides. The result
        // is true exactly when the UBT agent reports a non-empty page name that is in
        // blackPageList.
        boolean noPush = false;
        /**
         * 黑业务已经判断
         * 判断黑页面
         */
        if (blackPageList == null) {
            noPush = false;
        } else {
            // access m bt page code
            Map UbtMap = UBTMobileAgent.getInstance().getCurrentPage();

            // Without a page entry from the UBT agent, the push goes through.
            if (null != UbtMap && UbtMap.containsKey("page")){
                String currentPage = (String) UbtMap.get("page");
                LogUtil.d("noPushWithBlackList", "currentPage = " + currentPage);
                noPush = !TextUtils.isEmpty(currentPage) && blackPageList.contains(currentPage);
            } else {
                noPush = false;
                LogUtil.d("noPushWithBlackList", "noPush = " + noPush + " & UbtMap is null");
            }
        }
        return noPush;
    }

    /**
     * 白名单
     * 首页(home:首页，myctrip_home:我的)总是推送
     * 其它页面只推送分类与当前页面在白名单中匹配的消息
     * true 不推送
     * false 推送
     */
    private static boolean noPushWithWhiteList(String bizType) {
        // Checks run in this order: empty bizType, no current page, home page, category lookup,
        // page match. Each early return settles the answer.
        boolean noPush = false;
        if (TextUtils.isEmpty(bizType)) {
            noPush = true;
            LogUtil.d("isNoPush", "noPush = " + noPush + " & bizType is null");
            return noPush;
        }
        // access m bt page code
        Map UbtMap = UBTMobileAgent.getInstance().getCurrentPage();

        String currentPage;
        // A missing page entry suppresses the push here, the opposite of the black-list route.
        if (null != UbtMap && UbtMap.containsKey("page")){
            currentPage = (String) UbtMap.get("page");
            LogUtil.d("isNoPush", "currentPage = " + currentPage);
            if ("home".equals(currentPage) || "myctrip_home".equals(currentPage)) {
                noPush = false;
                return noPush;
            }
        } else {
            noPush = true;
            LogUtil.d("isNoPush", "noPush = " + noPush + " & UbtMap is null");
            return noPush;
        }

        // Business types in the fixed lists below get a built-in category without needing
        // whiteBizMap. For example, "1003" maps to im_inner_push_hotel even when the stored config
        // omits it.
        String currentCategory = "";
        if (hotelBizType.contains(bizType)) {
            currentCategory = "im_inner_push_hotel";
        } else if (vacationBizType.contains(bizType)) {
            currentCategory = "im_inner_push_vacation";
        }else if (bnbBizType.contains(bizType)){
            currentCategory = "im_inner_push_bnb";
        }
        WhiteBizModel model = null;
        // Any other type must be in whiteBizMap with a category; otherwise the push is suppressed.
        if (TextUtils.isEmpty(currentCategory)){
            if (whiteBizMap != null && whiteBizMap.containsKey(bizType)) {
                model = whiteBizMap.get(bizType);
                if (model == null || TextUtils.isEmpty(model.category)) {
                    LogUtil.d("isNoPush", "current BizModel or category is null");
                    return true;
                }
            } else {
                LogUtil.d("isNoPush", "current BizType not in whiteBizMap");
                return true;
            }
        }else{
            model = new WhiteBizModel();
            model.category = currentCategory;
        }

        // With no white pages nothing can match, so every non-home page is suppressed.
        if (whitePageList == null || whitePageList.size() <= 0) {
            LogUtil.d("isNoPush", "current PushPageList null");
            return true;
        }
        LogUtil.d("isNoPush", "current category is " + model.category);

        // The push goes through only if some page entry shares the category and its pageCode or
        // pageID equals the current page. Example: category c1, current page p5 and an entry {c1,
        // pageCode p5} returns false.
        for (WhitePageModel pageModel : whitePageList) {
            if (pageModel != null && !TextUtils.isEmpty(pageModel.category) && TextUtils.equals(model.category, pageModel.category)) {
                if (TextUtils.equals(currentPage, pageModel.pageCode) || TextUtils.equals(currentPage, pageModel.pageID)) {
                    LogUtil.d("isNoPush", "Got and Push, category is " + model.category);
                    return false;
                }
            }
        }

        LogUtil.d("isNoPush", "finally return " + true);
        return true;
    }

    /**
     * 酒店业务类型
     */
    private static final List<String> hotelBizType = Arrays.asList("1003");

    /**
     * 民宿业务类型
     */
    private static final List<String> bnbBizType = Arrays.asList("5");

    /**
     * 度假业务类型
     */
    private static final List<String> vacationBizType = Arrays.asList(
            "2",
            "3",
            "4",
            "100",
            "101",
            "102",
            "103",
            "104",
            "105",
            "107",
            "109",
            "1100",
            "1102",
            "1105",
            "1107",
            "1108",
            "1109",
            "1111",
            "1112"
    );
}
