/*
 * Holds IM+ conversation helpers as static methods. They sort bizType codes into IM+ groups,
 * choosing the chat jump style and whether the push limit is lifted. They also build
 * location-enriched profile JSON and robot coordinates, and read experiment flags, order IDs, the
 * action switch and translate/self-help configs from shared preferences. A tapped quick-input
 * action is sent by its type to a page jump, a fire-and-forget HTTP request, an AI question event,
 * or a custom card added through the presenter. The two location methods share the static
 * last-coordinate and last-city caches.
 */
package ctrip.android.imkit.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.Gravity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import ctrip.android.imbridge.CTIMHelperHolder;
import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.contract.ChatDetailContact;
import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.mbconfig.SpecialJumpConfig;
import ctrip.android.imkit.viewmodel.IMSelfOrderHelpModel;
import ctrip.android.imkit.viewmodel.events.AIChatQuestionEvent;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.communication.http.IMHttpResponse;
import ctrip.android.imlib.sdk.implus.AIMsgModel;
import ctrip.android.imlib.sdk.implus.ai.AIQuickInput;
import ctrip.android.imlib.sdk.implus.ai.AIQuickInputAPI;
import ctrip.android.imlib.sdk.implus.ai.RobotMessageAPI;
import ctrip.android.imlib.sdk.implus.ai.RobotParam;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.utils.APPUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.SharedPreferencesUtil;
import ctrip.android.kit.utils.IMDialogHelper;
import ctrip.android.kit.utils.LocaleUtil;
import ctrip.android.location.CTCoordinate2D;
import ctrip.android.location.CTCtripCity;
import ctrip.android.location.CTLocationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * IM+ 辅助类，主要是一些转换跟解析之类的逻辑
 */
public class IMPlusUtil {

    /**
     * Last non-null cached coordinate, refreshed by both location methods; when the location cache
     * returns null the older reading is kept, so the profile and robot coordinate still carry a
     * position.
     */
    private static CTCoordinate2D lastCoo;
    /**
     * First city entity of the last non-null cached city, kept in the same way as the coordinate.
     */
    private static CTCtripCity.CityEntity lastCity;
    /**
     * Starts as true and changes only when setNeedTransAction finds a stored config containing
     * switchOn.
     */
    private static boolean needTransAction = true;// 用于判断是否需要透传Action的缓存字段

    public static boolean isBaseIMPlus(int bizType) {
        return isIMPlusNew(bizType) || isIMPlusOld(bizType);
    }

    public static boolean isIMPlusNew(int bizType) {
        // && binds tighter than ||, so this reads as (1300..1800 inclusive) or 1110: 1300 and 1110
        // are true, 1801 is false.
        return bizType >= 1300 && bizType <= 1800 || bizType == 1110;
    }

    private static boolean isIMPlusOld(int bizType) {
        return false;
    }

    public static boolean isIMPlusHotel(int bizType) {
        return bizType == 1003;
    }

    public static boolean isIMPlusTour(int bizType) {
        return bizType == 1105 || bizType == 1115;
    }

    /**
     * 判断是否需要接接除条数限制
     */
    public static boolean isIMPlusNeedUnlimitPush(int bizType) {
        // Defaults to unlimited. IM+ types lose it when they are in the pre-sale, applying or EBK
        // tour sets or equal 1115. Any other bizType gets it only when it is 1003 or 1105, e.g.
        // 1003 gives true and 1200 gives false.
        boolean isUnlimit = true;
        if (IMPlusUtil.isBaseIMPlus(bizType)) {
            // IM+的业务，售前与详情页不改变进入时候的接单状态
            if (Constants.CONVERSATION_BIZ_TYPE_PRE_SALE.contains(bizType)
                    || Constants.CONVERSATION_BIZ_TYPE_APPLYING.contains(bizType)
                    || bizType == 1115
                    || Constants.CONVERSATION_BIZ_TYPE_EBK_TOUR.contains(bizType)) {
                isUnlimit = false;
            }
        } else {
            // 非IM+的业务，只有1003与1105需要
            isUnlimit = bizType == 1003 || bizType == 1105;
        }
        return isUnlimit;
    }

    /**
     * 根据Biztype获取跳转的类型
     */
    public static ChatActivity.Options generateJumpType(int bizType, ChatActivity.Options options,
                                                        int imPlusJumpType) {
        // A null options is returned as null with nothing set.
        if (options == null) {
            return null;
        }
        //始终使用服务器传递的值  如服务器没有 则 使用客户端默认逻辑
        options.imPlusJumpType = imPlusJumpType;

        // The server value written above is always overwritten. A special config with jumpType > 0
        // wins; otherwise the local default applies, which returns the server value unchanged only
        // when no local rule matches the bizType.
        SpecialJumpConfig.SpecialJumpModel specialJumpModel = SpecialJumpConfig.checkJumpUrl(bizType);
        if (specialJumpModel != null && specialJumpModel.jumpType > 0) {
            options.imPlusJumpType = specialJumpModel.jumpType;
        } else {
            options.imPlusJumpType = getLocalDefaultJumpType(bizType, imPlusJumpType);
        }
        return options;
    }

    /**
     * Rules are tried in order and the first match wins, so a bizType found in several sets takes
     * the earlier code. For example, 1302 outside the earlier sets gives 6. An IM+ type matched by
     * no set gives Integer.MAX_VALUE, and a non-IM+ type matched by none keeps the passed-in
     * value.
     */
    private static int getLocalDefaultJumpType(int bizType, int imPlusJumpType) {
        if (Constants.CONVERSATION_BIZ_TYPE_FLIGHT.contains(bizType)) {
            // 机票直接原有界面
            imPlusJumpType = 1;
        } else if (Constants.CONVERSATION_BIZ_TYPE_HOTEL_AI.contains(bizType) ||
                Constants.CONVERSATION_BIZ_TYPE_HOTEL_PAGE_AI.contains(bizType)) {
            // 国内酒店需要新样式
            imPlusJumpType = 2;
        } else if (Constants.CONVERSATION_BIZ_TYPE_COMMON_AI.contains(bizType)) {
            // 机酒售前 AI
            imPlusJumpType = 3;
        } else if (Constants.CONVERSATION_BIZ_TYPE_PRE_SALE.contains(bizType)
                || bizType == 1115) {
            // 售前 eILong AI 需要新样式
            imPlusJumpType = 4;
        } else if (Constants.CONVERSATION_BIZ_TYPE_APPLYING.contains(bizType)) {
            // 申请中 新样式
            imPlusJumpType = 5;
        } else if (1302 == bizType) {
            //火车票
            imPlusJumpType = 6;
        } else if (1105 == bizType) {
            //跟团游
            imPlusJumpType = 7;
        } else if (Constants.CONVERSATION_BIZ_TYPE_EBK_TOUR.contains(bizType)) {
            //跟团游
            imPlusJumpType = 8;
        } else if (Constants.CONVERSATION_BIZ_TYPE_DOMESTI_BUS.contains(bizType)) {
            //国内汽车票
            imPlusJumpType = 9;
        } else if (IMPlusUtil.isBaseIMPlus(bizType)) {
            // 兜底统一是新样式
            imPlusJumpType = Integer.MAX_VALUE;
        }
        return imPlusJumpType;
    }

    /**
     * 是否需要进行StartChat
     */
    public static boolean needCallStartChat(int bizType) {
        // Zero, negative codes and 5 skip StartChat; every other positive code needs it.
        return bizType > 0 && bizType != 5;
    }

    /*****************************
     * IM+定位相关
     ********************************/

    /**
     * 把位置信息填充到Profile里
     *
     * @param originProfile
     * @return 如果获取不了定位信息就返回输入的Profile，如果可以就在后面增加
     */
    public static String addCoordinateToProfile(String originProfile, String token, String
            locationString, String referList) {
        // Refreshes the shared caches first, so the fields below use the newest reading, or the
        // last one seen if the location cache is empty now.
        CTCoordinate2D coordinate2D = CTLocationUtil.getCachedCoordinate();
        if (coordinate2D != null) {
            lastCoo = coordinate2D;
        }

        CTCtripCity city = CTLocationUtil.getCachedCtripCity();
        if (city != null && !Utils.emptyList(city.CityEntities)
                && city.CityEntities.get(0) != null) {
            lastCity = city.CityEntities.get(0);
        }

        // An empty profile starts from a new object; otherwise the given JSON is parsed and
        // extended, keeping its own keys.
        JSONObject profileObject = new JSONObject();
        if (!TextUtils.isEmpty(originProfile)) {
            profileObject = JSONObject.parseObject(originProfile);
        }

        // If parsing yields null, the original string is returned unchanged.
        if (profileObject != null) {
            profileObject.put("longitude",
                    lastCoo != null ? String.valueOf(lastCoo.longitude) : null);
            profileObject.put("latitude",
                    lastCoo != null ? String.valueOf(lastCoo.latitude) : null);
            profileObject.put("coordinate",
                    lastCoo != null ? String.valueOf(lastCoo.coordinateType.getValue()) : null);

            profileObject.put("cityId", lastCity != null ? lastCity.CityID : null);
            profileObject.put("cityName", lastCity != null ? lastCity.CityName : null);
            // The app version comes from the app info helper. thirdPartytoken and pageFrom are
            // written as given, even when null.
            profileObject.put("appVersion", CTIMHelperHolder.getAppInfoHelper().getVersionName(BaseContextUtil.getApplicationContext()));
            profileObject.put("thirdPartytoken", token);

            profileObject.put("pageFrom", locationString);

            // The IBU app also stores the location string as PageId and adds the current locale.
            if (APPUtil.isIBUAPP()) {
                profileObject.put("PageId", locationString);
                profileObject.put("Locale", LocaleUtil.getLocale());
            }

            // Channel is only added for a non-empty refer list, so an empty one leaves any Channel
            // already in the profile untouched.
            if (!TextUtils.isEmpty(referList)) {
                profileObject.put("Channel", referList);
            }

            // The result is the re-serialised object, not the input text with keys appended.
            originProfile = profileObject.toString();
        }

        return originProfile;
    }

    /**
     * 获取定位信息，有效时返回定位信息，否则返回null
     */
    public static RobotParam.Coordinate getCooForRobotParam() {
        // Returns null only when neither a city nor a coordinate has ever been cached; if only one
        // is known, the other's fields stay null.
        RobotParam.Coordinate coordinate = null;

        CTCoordinate2D coordinate2D = CTLocationUtil.getCachedCoordinate();
        if (coordinate2D != null) {
            lastCoo = coordinate2D;
        }

        CTCtripCity city = CTLocationUtil.getCachedCtripCity();
        if (city != null && !Utils.emptyList(city.CityEntities)
                && city.CityEntities.get(0) != null) {
            lastCity = city.CityEntities.get(0);
        }

        if (lastCity != null || lastCoo != null) {
            coordinate = new RobotParam.Coordinate();
            coordinate.cityId = lastCity != null ? lastCity.CityID : null;
            coordinate.cityName = lastCity != null ? lastCity.CityName : null;
            coordinate.longitude =
                    lastCoo != null ? String.valueOf(lastCoo.longitude) : null;
            coordinate.latitude =
                    lastCoo != null ? String.valueOf(lastCoo.latitude) : null;
            coordinate.coordinateType =
                    lastCoo != null ? String.valueOf(lastCoo.coordinateType.getValue())
                            : null;
        }
        return coordinate;
    }

    public static String getChatFAQTest() {
        // "A" is returned when the key is unset.
        SharedPreferences sharedPreferences =
                BaseContextUtil.getApplicationContext().getSharedPreferences("IMExpTestResult", Context.MODE_PRIVATE);
        return sharedPreferences.getString("IMChatFAQTest", "A");
    }

    /**
     * An empty stored value also maps to "A", and others are upper-cased, so "b" becomes "B".
     */
    public static String getChatRatingTest() {

        SharedPreferences sharedPreferences =
                BaseContextUtil.getApplicationContext().getSharedPreferences("IMExpTestResult", Context.MODE_PRIVATE);
        String rating = sharedPreferences.getString("IMChatRatingNew", "A");
        return TextUtils.isEmpty(rating) ? "A" : rating.toUpperCase();
    }

    public static boolean isIMNewList() {
        return CTIMHelperHolder.getAppInfoHelper().useNewIMList();
    }

    /**
     * 存储当前订单ID
     *
     * @param bizType
     * @param orderID
     */
    public static void saveCurrentOrderID(String bizType, long orderID) {
        // Stores under bizType + "_OrderID", e.g. "1302_OrderID" → "12345". An empty bizType or a
        // non-positive ID is ignored and leaves the earlier value.
        if (!TextUtils.isEmpty(bizType) && orderID > 0) {
            SharedPreferencesUtil.putCPString(bizType + "_OrderID", orderID + "");
        }
    }

    /**
     * 验证是否是上次的订单ID
     *
     * @param bizType
     * @param orderID
     */
    public static boolean checkSameOrderID(String bizType, long orderID) {
        if (!TextUtils.isEmpty(bizType) && orderID > 0) {
            // "-1" marks a missing entry and never matches. The comparison is on strings, so order
            // 12345 matches a stored "12345".
            String cacheOrderId = SharedPreferencesUtil.getCPString(bizType + "_OrderID", "-1");
            if (!TextUtils.isEmpty(cacheOrderId)
                    && !"-1".equalsIgnoreCase(cacheOrderId)) {
                return cacheOrderId.equalsIgnoreCase(orderID + "");
            }
        }
        return false;
    }

    public static boolean isNeedTransAction() {
        return needTransAction;
    }

    /**
     * Synchronised so that concurrent callers update the flag one at a time. An empty config, a
     * missing switchOn key or a parse error (only logged) leaves the previous value.
     */
    public static synchronized void setNeedTransAction() {
        String timeStampConfig = (String) SharedPreferencesUtil.get(BaseContextUtil.getApplicationContext(),
                "key_save_im_plus_trans_switch", "");
        if (!TextUtils.isEmpty(timeStampConfig)) {
            try {
                JSONObject temp = JSONObject.parseObject(timeStampConfig);
                if (temp != null && temp.containsKey("switchOn")) {
                    needTransAction = temp.getBooleanValue("switchOn");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 处理快捷问答点击事件
     *
     * @param context
     * @param action    QuickAction
     * @param cmd       cmd
     * @param robotCode robotcode
     * @param orderID   orderID
     */
    public static void processQuickInputTip(Context context, ChatDetailContact.IPresenter presenter, AIQuickInput.QuickAction action, String cmd, long orderID, String robotCode) {
        // action must be non-null, since its type is read before any check. Types 0–4 go to jump,
        // service, AI, nothing, and EBK card; any other type does nothing.
        if (action.type == 0) {
            // JUMP
            jumpPage(context, action);
        } else if (action.type == 1) {
            // SERVICE
            actionService(action, cmd, orderID, robotCode);
        } else if (action.type == 2) {
            // AI
            sendAIMsg(action);
        } else if (action.type == 3) {
            // ALERT：暂不处理
        } else if (action.type == 4) {
            // 企业号渲染 营销预约设置卡片
            sendEBKSetCard(presenter, action);
        }
    }

    /**
     * Opens the app link of the jump info through ChatH5Util; does nothing without jump info or
     * when the link is empty.
     */
    private static void jumpPage(Context context, AIQuickInput.QuickAction action) {
        if (action.jumpInfo == null || TextUtils.isEmpty(action.jumpInfo.app)) {
            return;
        }
        ChatH5Util.openUrl(context, action.jumpInfo.app);
    }

    /**
     * Builds a question from the relation GUID and title, maps the GUID to an AI command, and
     * posts it on the event bus with the QUICK_FAQ source so that the chat screen can send it.
     * Nothing happens without aiInfo.
     */
    private static void sendAIMsg(AIQuickInput.QuickAction action) {
        if (action.aiInfo != null) {
            AIMsgModel aiMsgModel = new AIMsgModel();
            aiMsgModel.questionKey = action.aiInfo.relationGuid;
            aiMsgModel.questionValue = action.title;
            aiMsgModel.aiCmd = RobotMessageAPI.AICMD.getCmdFromKey(aiMsgModel.questionKey);
            aiMsgModel.msgScene = AIMsgModel.MsgScene.MENU.getScene();
            EventBusManager.post(new AIChatQuestionEvent(aiMsgModel, AIChatQuestionEvent.QSource.QUICK_FAQ));
        }
    }

    private static void actionService(final AIQuickInput.QuickAction action, String cmd, long
            orderID, String robotCode) {
        if (action == null || action.serviceInfo == null || TextUtils.isEmpty(action.serviceInfo.url)) {
            return;
        }

        String url = action.serviceInfo.url;

        // The request carries the action's own URL and params. Its callback only forwards to
        // onResponse, which takes no action, so the request's effect is all on the server side.
        AIQuickInputAPI.AIQuickInputServiceRequest serviceRequest =
                new AIQuickInputAPI.AIQuickInputServiceRequest(url, action.serviceInfo.params);
        IMHttpClientManager.instance()
                .sendRequest(serviceRequest, IMHttpResponse.class, new IMResultCallBack() {
                    @Override
                    public void onResult(ErrorCode errorCode, Object o, Exception e) {
                        onResponse(errorCode, (IMHttpResponse) o, e);
                    }

                    public void onResponse(ErrorCode errorCode, IMHttpResponse response,
                                           Exception e) {
                        // 暂不处理响应
                    }
                });
    }

    private static void popAlert(Context context, AIQuickInput.QuickAction action) {
        if (action == null || action.alertInfo == null || TextUtils.isEmpty(action.alertInfo.content)) {
            return;
        }
        IMDialogHelper.showNotify(context,
                action.alertInfo.content, null,
                Gravity.START);
    }

    /**
     * Converts subscribeInfo through its toString into an org.json object and adds it to the
     * presenter as a local custom message. A conversion error is logged and no card is added.
     */
    private static void sendEBKSetCard(ChatDetailContact.IPresenter presenter, AIQuickInput.QuickAction action) {
        if (presenter == null || action == null || action.subscribeInfo == null) {
            return;
        }

        try {
            org.json.JSONObject temp = new org.json.JSONObject(action.subscribeInfo.toString());
            presenter.addUICustomMessage("营销设置卡片", "CBZ120",
                    false, "imbot123456", "android_fake_ebk_switch_setting_card", temp, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取历史消息翻译支持的业务类型
     */
    public static HashMap<String, ArrayList<String>> getTranslateBizType() {
        // Reads the list under "biztypes" from the stored translate config.
        return parseTranslateConfig("biztypes");
    }

    /**
     * Expects {keyName: [{biztype, black_channel: [...]}]} and maps each biztype to its
     * blacklisted channels. Entries with an empty biztype are skipped, and a repeated biztype
     * keeps the later list. A missing or malformed config gives an empty map, and an element that
     * is not an object stops the loop, leaving only the entries parsed before it.
     */
    private static HashMap<String, ArrayList<String>> parseTranslateConfig(String keyName) {
        String timeStampConfig = (String) SharedPreferencesUtil.get(BaseContextUtil.getApplicationContext(),
                "key_save_im_translate_biztype", "");
        HashMap<String, ArrayList<String>> bizTypeMap = new HashMap<>();
        try {
            org.json.JSONObject obj = new org.json.JSONObject(timeStampConfig);
            JSONArray jsonArray = obj.optJSONArray(keyName);
            if (jsonArray == null) {
                return bizTypeMap;
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                org.json.JSONObject temp = jsonArray.getJSONObject(i);
                if (temp == null) {
                    continue;
                }

                String bizType = temp.optString("biztype");
                if (TextUtils.isEmpty(bizType)) {
                    continue;
                }

                ArrayList<String> blackChannelList = new ArrayList<>();
                JSONArray tempArray = temp.optJSONArray("black_channel");
                if (tempArray != null) {
                    for (int j = 0; j < tempArray.length(); j++) {
                        blackChannelList.add(tempArray.optString(j));
                    }
                }
                bizTypeMap.put(bizType, blackChannelList);
            }
        } catch (Exception e) {
        }

        return bizTypeMap;
    }

    /**
     * 获取单条消息翻译支持的业务类型
     */
    public static HashMap<String, ArrayList<String>> getSingleTranslateBizType() {
        // Same parsing as getTranslateBizType, but for the "singleBiztypes" list.
        return parseTranslateConfig("singleBiztypes");
    }

    /*<----------------------------自助服务相关--------------------------------------------------->*/

    /**
     * 获取自助服务Model并转换成相应格式
     *
     * @return return
     */
    public static List<IMSelfOrderHelpModel> getSelfOrderHelpModes() {
        // Returns null, not an empty list, when nothing is stored or the JSON array cannot be
        // parsed, so callers must check for null.
        String data = SharedPreferencesUtil.getCPString("key_save_self_help_order", null);
        List<IMSelfOrderHelpModel> models = null;
        if (!TextUtils.isEmpty(data)) {
            try {
                models = JSON.parseArray(data, IMSelfOrderHelpModel.class);
            } catch (Exception e) {
            }
        }
        return models;
    }
}
