/*
 * Decides whether an in-app push for a business type is held back, using whitelist and blacklist
 * settings stored as JSON strings in shared preferences. The three parse methods each read one
 * preference key and refill the shared static collections: whiteBizMap, whitePageList,
 * blackBizList, blackPageList and openBlackConfigPush. isNoPush reads those collections, so it
 * only reflects a configuration after the matching parse method has run. It returns true outside
 * the main app process or while isInIMPage is set, and otherwise picks either the blacklist check
 * or the whitelist check. Both checks compare the current page name taken from UBTMobileAgent
 * against the configured pages.
 */
package ctrip.android.imkit.viewmodel;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ctrip.ubt.mobile.UBTMobileAgent;

import ctrip.android.imkit.utils.IMPlusUtil;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imlib.sdk.config.IMSDKConfig;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * 渠道推送显示Config
 */
public class ShowPushConfig {
    /**
     * Set from the "openPush" field by parseBlackBizAndPage. Any value other than 1 sends every
     * isNoPush call to the whitelist check. An empty preference returns before this is assigned,
     * so the previous value stays.
     */
    public static int              openBlackConfigPush = 0;// 为1才会采用下面的黑名单逻辑
    /**
     * Keyed by the bizType string and filled by parseWhiteBiz through addPushBizModel. A later
     * entry with the same bizType replaces the earlier one, even when it comes from another
     * category.
     */
    public static Map<String, WhiteBizModel> whiteBizMap;
    /**
     * Filled in configuration order by parseWhitePage. Each entry has a category and a non-empty
     * pageCode or pageID. Duplicates are kept.
     */
    public static List<WhitePageModel> whitePageList;
    /**
     * Holds Integer values, so isNoPush's contains(intBizType) autoboxes the int. A null or empty
     * list excludes no business type from the blacklist check.
     */
    public static List<Integer> blackBizList;  // 下发的业务条线黑名单
    /**
     * A push on the blacklist check is held back only when the current UBT page name equals one of
     * these strings.
     */
    public static List<String> blackPageList;  // 下发的页面黑名单

    /**
     * While true, isNoPush returns true before any configuration is consulted.
     */
    public static boolean isInIMPage = false;// 当前是否在IM中的相关页面

    // 业务线未拉到配置时候的兜底数据
    private static final List<String> hotelBizType = Arrays.asList("1003");      // 酒店
    private static final List<String> bnbBizType = Arrays.asList("5");           // 民宿
    /**
     * These lists are matched by exact string against bizType, so "03" would not match "3". A
     * match gives a fixed category that does not need whiteBizMap.
     */
    private static final List<String> vacationBizType = Arrays.asList("2", "3", "4", "100", "101", "102", "103", "104", "105", "107", "109",
                                                                "1100", "1102", "1105", "1107", "1108", "1109", "1111", "1112"); // 度假业务线

    /**
     * Drops models whose bizType or category is empty, and creates the map on the first accepted
     * model.
     */
    private static void addPushBizModel(WhiteBizModel model){
        if(model != null && !TextUtils.isEmpty(model.bizType) && !TextUtils.isEmpty(model.category)){
            if(whiteBizMap == null){
                whiteBizMap = new HashMap();
            }
            whiteBizMap.put(model.bizType, model);
        }
    }

    /**
     * 解析下发的黑名单配置内容
     */
    public static void parseBlackBizAndPage() {
        // Expected format: {"openPush":1,"bizTypes":[...],"pages":[...]}. For example,
        // {"openPush":1,"bizTypes":[1003],"pages":["p1"]} yields blackBizList [1003] and
        // blackPageList ["p1"].
        String blackPageStr = (String) SharedPreferencesUtil.get(BaseContextUtil.getApplicationContext(),
                "im_push_black_pages", "");
        // The old entries are cleared before parsing. A new config without "bizTypes" or "pages"
        // therefore leaves that list empty rather than stale.
        if (blackBizList != null) {
            blackBizList.clear();
        }
        if (blackPageList != null) {
            blackPageList.clear();
        }

        if (TextUtils.isEmpty(blackPageStr)) {
            LogUtil.d("parseBlackBizAndPage", "blackPageStr is null");
            return;
        } else {
            JSONObject jsonObject = JSONObject.parseObject(blackPageStr);
            if (jsonObject != null) {
                // getIntValue gives 0 when "openPush" is absent, which turns the blacklist check
                // off.
                openBlackConfigPush = jsonObject.getIntValue("openPush");
                if (openBlackConfigPush == 1) {
                    // 1. 设置需要拦截的黑名单业务条线类型
                    JSONArray queryblackBizArray = jsonObject.getJSONArray("bizTypes");
                    if (queryblackBizArray != null && queryblackBizArray.size() > 0) {
                        // The array is serialised and parsed again with an element type so that
                        // each element is converted to Integer. A non-empty array replaces the
                        // list object.
                        blackBizList = JSON.parseArray(queryblackBizArray.toString(), Integer.class);
                    }
                    // 2. 设置需要拦截的黑名单页面类型
                    JSONArray blackPageArray = jsonObject.getJSONArray("pages");
                    if (blackPageArray != null && blackPageArray.size() > 0) {
                        // The same re-parse turns the page entries into Strings.
                        blackPageList = JSON.parseArray(blackPageArray.toString(), String.class);
                    }
                }
            }
        }
    }

    /**
     * 解析下发的白名单（配置业务条线）
     */
    public static void parseWhiteBiz(){
        // Expected format: an array of {"category":..., "biztypeList":[{"biztype":...,
        // "description":...}]}.
        String pushBizStr = (String) SharedPreferencesUtil.get(BaseContextUtil
                .getApplicationContext(), "im_push_biztype", "");
        LogUtil.d("parseWhiteBiz","pushBizStr is: " + pushBizStr);
        // Clearing happens before the empty check, so an empty preference leaves the map empty.
        if(whiteBizMap != null){
            whiteBizMap.clear();
        }
        if(TextUtils.isEmpty(pushBizStr)){
            LogUtil.d("parseWhiteBiz", "pushBizStr is null");
        }else{
            try {
                // The constructor parses the whole text at once. Malformed text throws before any
                // entry is added, and the catch below leaves the map cleared.
                org.json.JSONArray rootArr = new org.json.JSONArray(pushBizStr);
                if(rootArr != null && rootArr.length() > 0){
                    for (int i = 0; i < rootArr.length(); i++){
                        org.json.JSONObject category = rootArr.optJSONObject(i);
                        // Array items that are not objects, or that have no "category" key, are
                        // skipped.
                        if(category == null || !category.has("category")){
                            continue;
                        }
                        String categoryStr = category.optString("category");
                        org.json.JSONArray bizArr = category.optJSONArray("biztypeList");
                        if(bizArr != null && bizArr.length() > 0){
                            for (int j = 0; j < bizArr.length(); j++){
                                org.json.JSONObject rootObject = bizArr.optJSONObject(j);
                                if(rootObject == null || !rootObject.has("biztype")) {
                                    continue;
                                }
                                WhiteBizModel model = new WhiteBizModel();
                                model.category = categoryStr;
                                // optString turns a numeric biztype such as 1003 into "1003". This
                                // lets both numeric and string values match the string keys used
                                // by noPushWithWhiteList.
                                model.bizType = rootObject.optString("biztype");
                                model.description = rootObject.optString("description");
                                addPushBizModel(model);
                            }
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            LogUtil.d("parseWhiteBiz", "whiteBizMap size is " + (whiteBizMap == null ? 0 : whiteBizMap.size()));
        }
    }

    /**
     * Requires a category and at least one page identifier. optString gives "" for a missing key,
     * so an entry with only "pageid" keeps an empty pageCode.
     */
    private static void addPushPageModel(WhitePageModel model){
        if(model != null && !TextUtils.isEmpty(model.category)
                && (!TextUtils.isEmpty(model.pageCode) || !TextUtils.isEmpty(model.pageID))){
            if(whitePageList == null){
                whitePageList = new ArrayList();
            }
            whitePageList.add(model);
        }
    }

    /**
     * 解析下发的白名单（配置页面）
     */
    public static void parseWhitePage(){
        // Expected format: an array of {"category":..., "pageList":[{"pagecode":...,
        // "pageid":...}]}.
        String pageListStr = (String) SharedPreferencesUtil.get(BaseContextUtil
                .getApplicationContext(), "im_push_page", "");
        if(TextUtils.isEmpty(pageListStr)){
            LogUtil.d("parseWhitePage", "pageListStr is null");
        }else{
            LogUtil.d("parseWhitePage", "pageListStr is: " + pageListStr);
            // The list is cleared only when the preference is non-empty, so an empty preference
            // keeps the previous whitelist pages.
            if(whitePageList != null){
                whitePageList.clear();
            }
            try {
                org.json.JSONArray rootArr = new org.json.JSONArray(pageListStr);
                if(rootArr != null && rootArr.length() > 0){
                    for (int i = 0; i < rootArr.length(); i++){
                        org.json.JSONObject category = rootArr.optJSONObject(i);
                        if(category == null || !category.has("category")){
                            continue;
                        }
                        String categoryStr = category.optString("category");
                        org.json.JSONArray pageArr = category.optJSONArray("pageList");
                        if(pageArr != null && pageArr.length() > 0){
                            for (int j = 0; j < pageArr.length(); j++){
                                org.json.JSONObject rootObject = pageArr.optJSONObject(j);
                                // An entry is kept when it has either "pagecode" or "pageid".
                                if(rootObject == null || (!rootObject.has("pagecode") && !rootObject.has("pageid"))) {
                                    continue;
                                }
                                WhitePageModel model = new WhitePageModel();
                                model.category = categoryStr;
                                model.pageCode = rootObject.optString("pagecode");
                                model.pageID = rootObject.optString("pageid");
                                addPushPageModel(model);
                            }
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            LogUtil.d("parseWhitePage", "whitePageList size is " + (whitePageList == null ? 0 : whitePageList.size()));
        }
    }

    /**
     * 检验是否不展示系统推送逻辑
     *  如下规则：
     *  1. 若当前不是主应用进程，直接过滤。
     *  2. 若当前在IM相关页面中，直接过滤。
     *  3. 下发配置的白名单页面进行判断，名单中有则进行推送，否则进行过滤；或者下发了黑名单则按黑名单模式流转
     *
     * @param bizType
     * @return
     */
    public static boolean isNoPush(String bizType){
        LogUtil.d("isNoPush","bizType = " + bizType);

        // Pushes are held back in every process except the main app process.
        if(!IMSDKConfig.isMainApp()) {
            return true;
        }

        // 如果当前在IM相关页面中，不下发系统消息
        if (isInIMPage) {
            return true;
        }

        boolean noPush;
        // Stays 0 when bizType is null or not numeric, because parseInt throws and the exception
        // is caught. The blacklist check is used only when openBlackConfigPush is 1, the type is
        // not in blackBizList, and IMPlusUtil.isIMPlusNeedUnlimitPush accepts it. Otherwise the
        // original string goes to the whitelist check. For example, with openPush 1 and
        // blackBizList [1003], bizType "1003" takes the whitelist check.
        int intBizType = 0;
        try {
            intBizType = Integer.parseInt(bizType);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 开启了黑名单配置时，只对特殊业务线按业务黑名单逻辑处理
        if (openBlackConfigPush == 1 && (blackBizList == null || !blackBizList.contains(intBizType))
                && IMPlusUtil.isIMPlusNeedUnlimitPush(intBizType)) {
            // 只要命中blackpageList，就不推送
            noPush = noPushWithBlackList(intBizType);
        } else {
            // 否则按白名单逻辑处理
            noPush = noPushWithWhiteList(bizType);
        }
        return noPush;
    }

    /**
     * 用序种业务线根据黑名单过滤推送
     *
     * @param intBizType
     * @return
     */
    private static boolean noPushWithBlackList(int intBizType) {
        boolean noPush;// 只要命中blackpageList，就不推送
        // With no page blacklist, the push is always shown on this check.
        if (blackPageList == null) {
            noPush = false;
        } else {
            // The "page" value is cast to String. A missing map or missing key lets the push
            // through here, unlike the whitelist check, which holds it back.
            Map ubtMap = UBTMobileAgent.getInstance().getCurrentPage();
            if (ubtMap != null && ubtMap.containsKey("page")) {
                String curPage = (String) ubtMap.get("page");
                LogUtil.d("noPushWithBlackList", "currentPage = " + curPage);
                // A null or empty page name never counts as a blacklist hit.
                noPush = !TextUtils.isEmpty(curPage) && blackPageList.contains(curPage);
            } else {
                noPush = false;
                LogUtil.d("noPushWithBlackList", "noPush = " + noPush + " & UbtMap is null");
            }

        }
        return noPush;
    }

    /**
     * 根据配置的白名单判断是否push
     * 首页（home，myctrip_home）：都会推送；
     * 酒店、度假、民宿业务线：使用内置的category；
     * 其他业务线：需在业务白名单中并配置了category；
     * 当前页面需命中该category下的白名单页面才会推送。
     *
     * @param bizType
     * @return
     */
    private static boolean noPushWithWhiteList(String bizType) {
        boolean noPush;
        // Without a bizType, no category can be resolved, so the push is held back.
        if (TextUtils.isEmpty(bizType)) {
            noPush = true;
            LogUtil.d("isNoPush", "noPush = " + noPush + " & bizType is null");
        } else {
            Map ubtMap = UBTMobileAgent.getInstance().getCurrentPage();
            if (ubtMap != null && ubtMap.containsKey("page")) {
                String curPage = (String) ubtMap.get("page");
                LogUtil.d("isNoPush", "currentPage = " + curPage);

                // On "home" and "myctrip_home" the push is shown whatever the bizType and
                // whitelist contents are.
                if ("home".equals(curPage)) {// 首页
                    return false;
                } else if ("myctrip_home".equals(curPage)) {// 行程頁
                    return false;
                } else {
                    // 获取当前page的category
                    String category = "";
                    // 若获取不到的
                    if (hotelBizType.contains(bizType)) {// 酒店
                        category = "im_inner_push_hotel";
                    } else if (vacationBizType.contains(bizType)) {// 度假
                        // Built-in types skip the whiteBizMap and page-list size checks below. For
                        // example, bizType "3" on page "p1" resolves to the vacation category. It
                        // is pushed only if whitePageList has an entry with that category whose
                        // pageCode or pageID is "p1".
                        category = "im_inner_push_vacation";
                    } else if (bnbBizType.contains(bizType)) {
                        // 民宿
                        category = "im_inner_push_bnb";
                    }

                    // 如果category为空，那么需要进一步identify业务线
                    if (TextUtils.isEmpty(category)) {
                        // 当biztype不在白名单中时，不做pop的push展示
                        if (!(whiteBizMap != null && whiteBizMap.containsKey(bizType))) {
                            // A type with no built-in category must appear in whiteBizMap, or the
                            // push is held back.
                            LogUtil.d("isNoPush", "current BizType not in whiteBizMap");
                            return true;
                        }

                        WhiteBizModel model = whiteBizMap.get(bizType);
                        // 如果业务线 category 为空，不推送
                        if (!(model != null && !TextUtils.isEmpty(model.category))) {
                            LogUtil.d("isNoPush", "current BizModel or category is null");
                            return true;
                        }

                        // With no whitelist pages, no page can match, so the check returns early.
                        if (whitePageList == null || whitePageList.size() <= 0) {
                            LogUtil.d("isNoPush", "current PushPageList null");
                            return true;
                        }
                        // The configured category replaces the empty one and is used in the page
                        // match below.
                        category = model.category;
                    }

                    // 此处进行，category里面的是否有当前page的判断逻辑
                    LogUtil.d("isNoPush", "current category is " + category);
                    // This null check matters for built-in categories, which never pass through
                    // the size check above.
                    if (whitePageList != null) {
                        for (WhitePageModel ele : whitePageList) {
                            // The first entry whose category matches and whose pageCode or pageID
                            // equals the current page allows the push.
                            if (ele != null && !TextUtils.isEmpty(ele.category) &&
                                    TextUtils.equals(category, ele.category) &&
                                    (TextUtils.equals(curPage, ele.pageCode) || TextUtils.equals(curPage, ele.pageID))
                            ) {
                                LogUtil.d("isNoPush", "Got and Push, category is " + category);
                                return false;
                            }
                        }
                    }

                    LogUtil.d("isNoPush", "finally return " + true);
                    // A category with no matching page holds the push back.
                    return true;
                }
            } else {// 异常->拦截
                // Without page information from UBTMobileAgent, the whitelist check holds the push
                // back.
                noPush = true;
                LogUtil.d("isNoPush", "noPush = " + noPush + " & UbtMap is null");
            }
        }
        return noPush;
    }

    /**
     * One biztype entry from parseWhiteBiz, carrying the category of the group it was listed
     * under.
     */
    public static class WhiteBizModel{
        public String category; // 页面类别码
        public String bizType; // 业务线类型
        public String description; // 描述
    }

    /**
     * One page entry from parseWhitePage. Either pageCode or pageID may be "" when its key was
     * absent.
     */
    public static class WhitePageModel{
        public String category; // 页面类别码
        public String pageCode; // 页面Code
        public String pageID; // 页面ID
    }

}
