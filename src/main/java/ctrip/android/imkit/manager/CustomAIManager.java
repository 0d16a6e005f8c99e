/*
 * Starts a customer-service chat session and opens the matching screen. Three public entry points
 * read business parameters from a JSON object or a string map, decoding some values from Base64,
 * and build a StartChatOption in startChatForBU; startChatForCov builds one from a
 * conversation-list item, and startChatForAgent takes one ready-made. startChatService shows a
 * loading screen and calls startChat, which records the newest stored message id and sends the
 * start-chat HTTP request. Its callback reads the response status and either opens ChatActivity,
 * opens the exclusive-agent picker, or reports failure. After each result it clears the loading
 * screen with a short delay.
 */
package ctrip.android.imkit.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import ctrip.android.http.BaseHTTPRequest;
import ctrip.android.http.SOAHTTPHelperV2;
import ctrip.android.imkit.BaseActivity;
import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.LoadingDialogActivity;
import ctrip.android.imkit.R;
import ctrip.android.kit.utils.IMChannelUtil;
import ctrip.android.imkit.ai.ExclusiveAgentSelectActivity;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.utils.Constants;
import ctrip.android.imkit.utils.IMPlusUtil;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.utils.ThreadUtils;
import ctrip.android.imkit.viewmodel.ChatListModel;
import ctrip.android.imkit.widget.LoadingDialogFragment;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.constant.EnvType;
import ctrip.android.imlib.sdk.conversation.IMConversationService;
import ctrip.android.imlib.sdk.db.store.CTChatConversationDbStore;
import ctrip.android.imlib.sdk.db.store.CTChatMessageDbStore;
import ctrip.android.imlib.sdk.implus.ai.CustomChatAPI;
import ctrip.android.imlib.sdk.model.IMConversation;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.ubt.CtripActionLogUtil;
import ctrip.android.imlib.sdk.utils.Base64Util;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 定制的AI聊天逻辑管理类
 */
@SuppressWarnings("ALL")
public class CustomAIManager {

    private static LoadingDialogFragment mDialogFragment;

    /**
     * 自定义的开始会话的枚举
     */
    public enum CustomAIType {
        Agent,
        XiaoI,
        ZiZhu,
        AI,
    }

    /**
     * Mutable holder for every start-chat parameter, shared and changed along the whole start
     * path. For status 301 it is serialized with fastjson and parsed back as
     * IMPlusManager.InternalOption, so fields with matching names carry over to that copy.
     */
    public static class StartChatOption implements Serializable {
        /**
         * Defaults to true; only startChatForCov sets it to false, and
         * parseChatOptionsFromStartChat copies it into ChatActivity.Options.fromBU.
         */
        public boolean fromBU = true;
        /**
         * Numeric business type sent in the request; a status 201 response may overwrite it with
         * replaceBiztype before the chat screen opens.
         */
        public int bizType;
        /**
         * Read only when building the request; none of the start paths here set it.
         */
        public String exclusiveAgentUid;
        public String bu;
        public String groupTitle;
        public String groupId;
        public String threadId;
        public String sceneCode;
        public String preSale;
        public String pageCode;
        /**
         * Set only by startChatForCov and passed on as ChatActivity.Options.imPlusJumpType.
         */
        public int jumpType;
        // AI参数
        public JSONObject aiParam;
        public JSONObject preCardInfo;
        public String aiQuestionValue;
        public String aiQuestionKey;
        /**
         * True when the ext question came with text but an empty key.
         */
        public boolean specialAIQ;
        public JSONObject orderInfo;
        public String originToken;
        public String imgInfoStr;
        /**
         * Overwritten by startChat before each request with the id of the newest stored message,
         * or "" when the store has none.
         */
        public String lastMsgID;

    }

    /**
     * Entry point for a JSON parameter object. Keys that are missing stay null here, whereas the
     * map entry points default them to "". ext is re-serialized from a nested object rather than
     * Base64-decoded, and bu and imgInfoStr are passed as null. With null params the callback gets
     * FAILED and no loading screen is shown.
     */
    public static void startChatFromBusinessJob(Context context, JSONObject params,
                                                IMResultCallBack callBack) {

        if (params == null) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, null);
            }
            return;
        }
        LogUtil.d("startCustomerService", params.toString());
        String pageCode = params.getString("pageId");
        String groupId = params.getString("groupId");
        String bizType = params.getString("bizType");

        String preSale = params.getString("isPreSale");

        String sceneCode = params.getString("sceneCode");
        String originToken = params.getString("thirdPartytoken");
        String encodeToManualReson = params.getString("toManualReason");

        // An absent ext is passed on as an empty string, and startChatForBU then falls back to an
        // empty JSON object.
        JSONObject jsonObject = params.getJSONObject("ext");
        String extStr = "";
        if (jsonObject != null) {
            extStr = jsonObject.toString();
        }
        startChatForBU(context, groupId, preSale, sceneCode, bizType, pageCode, extStr, originToken, encodeToManualReson, null,
                null, callBack);
    }

    /**
     * Entry point for a string map such as URL query parameters. Missing keys become "", except
     * isPreSale, which defaults to "0". toManualReason and ext arrive Base64-encoded and are
     * decoded through Base64Util.getDecodeStr.
     */
    public static void startChatFromBus(Context context, Map<String, String> params,
                                        IMResultCallBack<CustomChatAPI.StartChatResponse> callBack) {

        if (params == null) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, null);
            }
            return;
        }
        LogUtil.d("startCustomerService", params.toString());
        String pageCode = params.containsKey("pageId") ? params.get("pageId") : "";
        String groupId = params.containsKey("groupId") ? params.get("groupId") : "";
        String bizType = params.containsKey("bizType") ? params.get("bizType") : "";
        String preSale = params.containsKey("isPreSale") ? params.get("isPreSale") : "0";
        String sceneCode = params.containsKey("sceneCode") ? params.get("sceneCode") : "";
        String originToken = params.containsKey("thirdPartytoken") ? params.get("thirdPartytoken") : "";

        //Base64的转化
        String encodeToManualReson = Base64Util.getDecodeStr(params, "toManualReason");

        String extStr = Base64Util.getDecodeStr(params, "ext");

        startChatForBU(context, groupId, preSale, sceneCode, bizType, pageCode, extStr, originToken, encodeToManualReson, null,
                null, callBack);
    }

    /**
     * Same as startChatFromBus, except that "channel" is passed as the bu override and the Base64
     * "imgInfo" value is decoded. ext is not read at all, so no question, aiParam, card or order
     * info can come from these parameters.
     */
    public static void startChatFromFeedBack(Context context, Map<String, String> params,
                                             IMResultCallBack<CustomChatAPI.StartChatResponse> callBack) {

        if (params == null) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, null);
            }
            return;
        }
        LogUtil.d("startCustomerService", params.toString());
        String pageCode = params.containsKey("pageId") ? params.get("pageId") : "";
        String groupId = params.containsKey("groupId") ? params.get("groupId") : "";
        String bizType = params.containsKey("bizType") ? params.get("bizType") : "";
        String preSale = params.containsKey("isPreSale") ? params.get("isPreSale") : "0";
        String sceneCode = params.containsKey("sceneCode") ? params.get("sceneCode") : "";
        String channel = params.containsKey("channel") ? params.get("channel") : "";
        String originToken = params.containsKey("thirdPartytoken") ? params.get("thirdPartytoken") : "";

        //Base64的转化
        String encodeToManualReson = Base64Util.getDecodeStr(params, "toManualReason");
        String imgInfoStr = Base64Util.getDecodeStr(params, "imgInfo");
        startChatForBU(context, groupId, preSale, sceneCode, bizType, pageCode, null, originToken, encodeToManualReson, channel,
                imgInfoStr, callBack);
    }


    /**
     * Shows the loading screen, logs the entrance, then fills a new StartChatOption from the raw
     * strings and hands it to startChatService. Steps that merge into aiParam and orderInfo change
     * those JSON objects in place, so their order decides what each one holds.
     */
    private static void startChatForBU(Context context,
                                       String groupId,
                                       String preSale,
                                       String sceneCode,
                                       String bizType,
                                       String pageCode,
                                       String extStr,
                                       String originToken,
                                       String encodeToManualReson,
                                       String bu,
                                       String imgInfoStr,
                                       IMResultCallBack<CustomChatAPI.StartChatResponse> callBack) {
        refreshLoading(context, true);
        logChatEntrance(bizType, pageCode, extStr, originToken, encodeToManualReson);

        CustomAIManager.StartChatOption chatOption = new CustomAIManager.StartChatOption();

        // Falls back to the first flight business type when bizType is empty or not a number. For
        // example, "12" gives 12, while "abc" prints a stack trace and keeps the flight default.
        int businessType = Constants.CONVERSATION_BIZ_TYPE_FLIGHT.get(0);
        try {
            if (!TextUtils.isEmpty(bizType)) {
                businessType = Integer.valueOf(bizType);
            }

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        chatOption.bizType = businessType;

        // A null parse result is replaced with an empty object, so every later ext.getJSONObject
        // call has a receiver.
        JSONObject ext = JSONObject.parseObject(extStr);
        if (ext == null) {
            ext = new JSONObject();
        }

        JSONObject questionKeyValue = ext.getJSONObject("question");

        // Question handling works as follows. {"question":"hi","key":"k1"} gives value "hi", key
        // "k1" and specialAIQ false. {"question":"hi","key":""} gives key "" and specialAIQ true.
        // An empty question text resets the key to "FAQ" whatever key was supplied.
        String questionKey = "FAQ";
        if (questionKeyValue != null) {
            String question = questionKeyValue.getString("question");
            questionKey = questionKeyValue.getString("key");
            if (!TextUtils.isEmpty(question)) {
                chatOption.aiQuestionValue = question;
                chatOption.aiQuestionKey = questionKey;
                chatOption.specialAIQ = TextUtils.isEmpty(questionKey);
            } else {
                questionKey = "FAQ";
            }
        }

        JSONObject aiParamJson = ext.getJSONObject("aiParam");
        if (aiParamJson == null) {
            aiParamJson = new JSONObject();
        }
        // The chosen key always overwrites any "key" already present in the supplied aiParam.
        aiParamJson.put("key", questionKey);
        String profile = aiParamJson.getString("profile");
        profile = IMPlusUtil.addCoordinateToProfile(profile, originToken, pageCode, chatOption.bu);
        aiParamJson.put("profile", profile);
        chatOption.aiParam = aiParamJson;
        chatOption.preCardInfo = ext.getJSONObject("cardInfo");

        JSONObject orderInfoJson = ext.getJSONObject("orderInfo");
        // Edits chatOption.aiParam in place: the toManualReason and every order field are merged
        // into its profile string. This runs before "biz" is added to orderInfo below, so the
        // profile gets the order's bu but not the "biz" copy.
        appendOrderToProfile(chatOption.aiParam, orderInfoJson, encodeToManualReson);
        if (orderInfoJson != null) {
            String orderBu = orderInfoJson.getString("bu");
            String groupTitle = orderInfoJson.getString("supplierName");
            // The order's bu is duplicated under "biz" in the orderInfo that is sent. supplierName
            // becomes the group title, and the order bu becomes chatOption.bu unless an explicit
            // bu replaces it below.
            orderInfoJson.put("biz", orderBu);
            chatOption.groupTitle = groupTitle;
            chatOption.bu = orderBu;
        }
        // A non-empty third-party token is stored at orderInfo.ext.token, creating orderInfo and
        // its ext when absent. As a result, the request carries an orderInfo even when the caller
        // sent no order.
        if (!TextUtils.isEmpty(originToken)) {
            if (orderInfoJson == null) {
                orderInfoJson = new JSONObject();
            }
            JSONObject ext1 = orderInfoJson.getJSONObject("ext");
            if (ext1 == null) {
                ext1 = new JSONObject();
            }
            ext1.put("token", originToken);
            orderInfoJson.put("ext", ext1);
            chatOption.originToken = originToken;
        }
        chatOption.orderInfo = orderInfoJson;
        chatOption.groupId = groupId;
        chatOption.preSale = preSale;
        chatOption.sceneCode = sceneCode;
        chatOption.pageCode = pageCode;
        chatOption.imgInfoStr = imgInfoStr;
        // An explicit bu, such as the feedback channel, takes priority over the bu taken from the
        // order.
        if (!TextUtils.isEmpty(bu)) {
            chatOption.bu = bu;
        }

        // The start toast appears only in non-production environments and only for Activity
        // contexts, and it is posted to the UI thread.
        if ((IMSDK.getSDKOptions().envType) != EnvType.PRD && (context instanceof Activity)) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "StartChat Start", Toast.LENGTH_SHORT).show();
                }
            });
        }
        startChatService(context, chatOption, callBack);
    }


    /**
     * A null option is replaced with defaults: bizType 0, fromBU true and all other fields null.
     * This path goes through the same status handling as the business entry points.
     */
    public static void startChatForAgent(Context context, StartChatOption startChatOption,
                                         IMResultCallBack callBack) {
        if (startChatOption == null) {
            startChatOption = new StartChatOption();
        }
        refreshLoading(context, true);
        startChatService(context, startChatOption, callBack);
    }

    /**
     * Builds the option for reopening a chat from the conversation list. It makes a fresh aiParam
     * with key "FAQ", a profile from addCoordinateToProfile tagged with the message-list page, the
     * partner id as groupId and fromBU false. chatListModel must be non-null.
     */
    public static void startChatForCov(Context context, ChatListModel chatListModel, int jumpType,
                                       IMResultCallBack callBack) {

        refreshLoading(context, true);


        JSONObject aiParamJson = new JSONObject();
        String questionKey = "FAQ";
        aiParamJson.put("key", questionKey);
        String profile = aiParamJson.getString("profile");
        profile = IMPlusUtil.addCoordinateToProfile(profile, null, IMChannelUtil.getMessageListTag(), null);
        aiParamJson.put("profile", profile);
        CustomAIManager.StartChatOption chatOption = new CustomAIManager.StartChatOption();
        chatOption.bizType = chatListModel.getConversationBizType();
        chatOption.aiParam = aiParamJson;
        chatOption.groupId = chatListModel.getPartnerId();
        chatOption.pageCode = IMChannelUtil.getMessageListTag();
        chatOption.jumpType = jumpType;
        chatOption.fromBU = false;

        startChatService(context, chatOption, callBack);
    }

    /**
     * Calls startChat directly, so no loading screen is shown and the status is not interpreted.
     * The callback receives SUCCESS with the raw response even when its status code is non-zero.
     */
    public static void startChatForRestartChat(Context context, StartChatOption option,
                                               IMResultCallBack callBack) {
        startChat(context, option, callBack);
    }

    /**
     * 本地的配置的会话启动服务
     */
    private static void startChatService(final Context context,
                                         final StartChatOption option,
                                         final IMResultCallBack<CustomChatAPI.StartChatResponse> callBack) {


        // Wraps the caller's callback so the response status decides the outcome, the navigation
        // and the toast before the caller is told.
        startChat(context, option, new IMResultCallBack() {
            @Override
            public void onResult(ErrorCode errorCode, Object response, Exception e) {
                handleResult(errorCode, (CustomChatAPI.StartChatResponse) response, e);
            }

            public void handleResult(ErrorCode errorCode, CustomChatAPI.StartChatResponse response, Exception e) {
                // Transport SUCCESS is downgraded to FAILED until a status branch confirms a
                // usable group. status stays -1 when there is no response or no status block.
                ErrorCode result = errorCode;
                int status = -1;
                if (errorCode == ErrorCode.SUCCESS) {
                    result = ErrorCode.FAILED;
                    if (response == null || response.status == null) {
                        //error
                        result = ErrorCode.FAILED;
                    } else {
                        status = response.status.code;
                        // Status 0 opens the chat only when the group id is non-empty; otherwise
                        // the result stays FAILED.
                        if (status == 0) {
                            if (response.group != null && !TextUtils.isEmpty(response.group.id)) {
                                startChatDetail(context, option, response);
                                result = ErrorCode.SUCCESS;
                            }
                        } else {
                            // Status 301 opens the exclusive-agent picker with a JSON copy of the
                            // option and counts as success without opening a chat.
                            if (status == 301) {
                                ExclusiveAgentSelectActivity.startPage(context, JSON.parseObject(JSON.toJSONString(option), IMPlusManager.InternalOption.class));
                                result = ErrorCode.SUCCESS;
                            } else if (status == 201) {
                                if (response.group != null && !TextUtils.isEmpty(response.group.id) && !TextUtils.isEmpty(response.replaceBiztype)) {
                                    try {
                                        option.bizType = Integer.valueOf(response.replaceBiztype);
                                    } catch (NumberFormatException e1) {
                                        e1.printStackTrace();
                                    }

                                    ThreadUtils.runOnNetwork(new Runnable() {
                                        @Override
                                        public void run() {

                                            IMConversationService cs = IMSDK.getService(IMConversationService.class);
                                            IMConversation conversation = cs.converstaionInfo(response.group.id, false);
                                            if (conversation != null) {
                                                conversation.setBizType(option.bizType);
                                                CTChatConversationDbStore.instance().updateConversationBizType(conversation);
                                            }
                                        }
                                    });

                                    startChatDetail(context, option, response);
                                    result = ErrorCode.SUCCESS;
                                }
                            }
                        }
                    }
                }
                // Callers receive the downgraded result together with the raw response. Any other
                // status, for example 500, therefore reaches them as FAILED with that response.
                if (callBack != null) {
                    callBack.onResult(result, response, e);
                }
                if ((context instanceof Activity)) {
                    if ((IMSDK.getSDKOptions().envType) != EnvType.PRD) {
                        ChatCommonUtil.showToast("StartChat Finish : ");
                    }
                    // The failure toast needs an Activity context and is skipped for status 302.
                    // Status 302 still reports FAILED, but silently; status 500 shows the toast.
                    if (status != 302 && result != ErrorCode.SUCCESS) {
                        Toast.makeText(context, R.string.imkit_implus_loading_failed, Toast.LENGTH_SHORT).show();
                    }
                }

                // The loading screen is cleared on the UI thread 200 ms later, whatever the
                // outcome.
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshLoading(context, false);
                    }
                }, 200);

            }
        });
    }


    /**
     * Maps a start-chat response plus the request option onto ChatActivity.Options. It returns
     * null when the response or its group is missing, and treats a null option as defaults.
     */
    public static ChatActivity.Options parseChatOptionsFromStartChat(String groupId, int bizType, StartChatOption option,
                                                                     CustomChatAPI.StartChatResponse response) {

        if (response == null || response.group == null) {
            return null;
        }

        if (option == null) {
            option = new StartChatOption();
        }

        String shopUrl = null;
        String imToken = null;
        int aiUserLevel = 1;

        // imToken, shopUrl and userLevel come from the JSON in group.configMode.ext. A missing
        // configMode, unparsable JSON or a non-numeric userLevel lands in the catch block and
        // keeps the defaults: null, null and level 1.
        try {
            JSONObject jsonObject = JSONObject.parseObject(response.group.configMode.ext);
            if (jsonObject != null) {
                imToken = jsonObject.getString("imToken");
                shopUrl = jsonObject.getString("shopUrl");

                String userLevel = jsonObject.getString("userLevel");
                if (!TextUtils.isEmpty(userLevel)) {
                    aiUserLevel = Integer.valueOf(userLevel);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ChatActivity.Options options = new ChatActivity.Options();
        options.fromBU = option.fromBU;
        String preSale = "";
        // preSale comes from the response, not from the option: "1" only when bu.scene is "PS",
        // otherwise "".
        if (response.bu != null) {
            if (TextUtils.equals(response.bu.scene, "PS")) {
                preSale = "1";
            }
        }
        options.preSale = preSale;
        options.preCardInfo = option.preCardInfo;
        options.sceneCode = option.sceneCode;
        options.bizType = bizType;
        options.chatId = groupId;
        options.chatTitle = response.group.name;
        options.threadId = response.threadId;
        options.bu = response.bu != null ? response.bu.channel : "";
        options.fromPageCode = option.pageCode;
        options.members = response.members;
        options.respBU = response.bu;
        // When a part is missing, defaults are used: current mode 2, chat and agent modes 1, and
        // an empty session id.
        options.currentMode = response.session != null ? response.session.status : 2;
        options.configChatMode = response.group.configMode != null ? response.group.configMode.chatMode : 1;
        options.configAgentMode = response.group.configMode != null ? response.group.configMode.agentMode : 1;
        options.aiSessionId = response.session != null ? response.session.sid : "";
        options.aiOrderStr = response.item != null ? response.item.toString() : "";
        options.aiParamStr = option.aiParam != null ? option.aiParam.toString() : "";
        options.aiQAValue = option.aiQuestionValue;
        options.aiQAKey = option.aiQuestionKey;
        options.aiQASpecial = option.specialAIQ;
        options.aiImgInfoStr = option.imgInfoStr;
        options.aiUserLevel = aiUserLevel;
        options.thirdPartyToken = imToken;
        options.shopUrl = shopUrl;
        options.originToken = option.originToken;
        options.lastMsgIdInDB = response.lastMsgIdInDB;

        options.imPlusJumpType = option.jumpType;
        // The transfer-to-agent button is shown only when switchHumanEntry is exactly 1.
        options.needShowAgentTransmitButton = response.switchHumanEntry == 1;
        return options;
    }


    /**
     * Requires data.group to be non-null; both callers check that a group id exists first.
     */
    private static void startChatDetail(Context context, StartChatOption startChatOption, CustomChatAPI.StartChatResponse data) {
        ChatActivity.Options options = parseChatOptionsFromStartChat(data.group.id, startChatOption.bizType, startChatOption, data);
        ChatActivity.startCustomAIFromManager(context, data.group.id, startChatOption.bizType, options);
    }


    /**
     * IM的底层启动会话方法
     */
    private static void startChat(final Context context,
                                  final StartChatOption startChatOption,
                                  final IMResultCallBack callBack) {
        // Reads the newest stored message synchronously on the calling thread before sending, so
        // the response can carry that id as lastMsgIdInDB.
        IMMessage message = CTChatMessageDbStore.instance().latestMsgInDB();
        startChatOption.lastMsgID = message != null ? message.getMessageId() : "";
        IMHttpClientManager.instance().sendRequest(new CustomChatAPI.StartChatRequest(
                startChatOption.bizType,
                startChatOption.groupId,
                startChatOption.groupTitle,
                startChatOption.bu,
                startChatOption.preSale,
                startChatOption.sceneCode,
                startChatOption.exclusiveAgentUid,
                startChatOption.threadId,
                startChatOption.pageCode,
                startChatOption.aiParam,
                startChatOption.orderInfo
        ), CustomChatAPI.StartChatResponse.class, new SOAHTTPHelperV2.HttpCallback<CustomChatAPI.StartChatResponse>() {

                    @Override
                    public void onSuccess(final CustomChatAPI.StartChatResponse data) {
                        onStartChatResult(data);
                    }

                    @Override
                    public void onFailed(final BaseHTTPRequest httpRequest, final Exception error) {
                        // A transport failure reaches the callback as FAILED with a null response
                        // and the error.
                        if (callBack != null) {
                            callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, error);
                        }
                    }

                    // The status is not inspected here. lastMsgIdInDB is attached only when a
                    // callback exists, and a session id, when present, is logged with the page
                    // code.
                    public void onStartChatResult(final CustomChatAPI.StartChatResponse data) {

                        if (callBack != null) {
                            if (data != null) {
                                data.lastMsgIdInDB = startChatOption.lastMsgID;
                            }
                            callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, data, null);
                        }
                        if (data != null && data.session != null) {
                            logSession(data.session.sid, startChatOption.pageCode);
                        }
                    }
                }
        );
    }


    /**
     * 给aiParam设置profile，拼接orderInfo中的属性
     */
    private static String appendOrderToProfile(JSONObject aiParamJson,
                                               JSONObject orderInfo,
                                               String toManualReason) {

        // Merges the toManualReason and the orderInfo fields into aiParam's profile string in
        // place. For example, profile {"a":1}, reason "x" and order {"bu":"F","":"z"} give
        // {"a":1,"clientToManualReason":"x","bu":"F"}: the empty key is skipped, and order keys
        // overwrite profile keys with the same name. With no reason and a null or empty order, the
        // profile is left as it was.
        if (aiParamJson == null) {
            aiParamJson = new JSONObject();
        }

        String profile = aiParamJson.getString("profile");
        JSONObject profileJSON = null;
        if (!TextUtils.isEmpty(profile)) {
            profileJSON = JSONObject.parseObject(profile);
        }
        if (profileJSON == null) {
            profileJSON = new JSONObject();
        }

        if (!TextUtils.isEmpty(toManualReason)) {
            profileJSON.put("clientToManualReason", toManualReason);
            aiParamJson.put("profile", profileJSON.toString());
        }

        if (orderInfo == null) {
            profile = aiParamJson.toString();
        } else {

            Set keys = orderInfo.keySet();
            if (keys != null && keys.size() > 0) {

                for (String key : (Set<String>) keys) {
                    if (!TextUtils.isEmpty(key)) {
                        Object v = orderInfo.get(key);
                        profileJSON.put(key, v);
                    }
                }

                aiParamJson.put("profile", profileJSON.toString());
            }
            profile = aiParamJson.toString();
        }

        return profile;
    }


    /**
     * 记录会话入口日志
     */
    private static void logChatEntrance(
            String bizType,
            String pageCode,
            String extStr,
            String originToken,
            String encodeToManualReson) {

        // Logs the raw entrance values as a trace event; any of them may be null.
        Map<String, String> params = new HashMap();
        params.put("bizType", bizType);
        params.put("pageId", pageCode);
        params.put("ext", extStr);
        params.put("thirdPartytoken", originToken);
        params.put("toManualReason", encodeToManualReson);
        CtripActionLogUtil.logTrace("o_chatEntrance_request", params);
    }

    /**
     * 记录启动会话的URL
     */
    public static void logChatBusEntrance(final String url) {
        // Posts the trace to the network thread so the caller does not block on logging.
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap();
                params.put("url", url);
                CtripActionLogUtil.logTrace("o_im_startchat_url", params);
            }
        });
    }

    /**
     * 记录会话的ID和页面的Code
     */
    public static void logSession(final String sid, final String pageCode) {

        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap();
                params.put("sessionid", sid);
                params.put("PageCode", pageCode);
                CtripActionLogUtil.logTrace("o_implus_robotsession", params);
            }
        });
    }

    /**
     * 显示或关闭加载页
     */
    private static void refreshLoading(Context context, boolean isShow) {
        // When showing, an Activity context starts the loading activity with the splash
        // transition, and any other context falls back to the application context. Hiding goes
        // through BaseActivity.clearLoading. Exceptions are only printed, so a loading-screen
        // problem never stops the chat from starting.
        try {
            if (isShow) {
                Intent intent = null;
                if (context != null && context instanceof Activity) {
                    intent = new Intent(context, LoadingDialogActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(ctrip.business.R.anim.common_anim_splash_in,
                            ctrip.business.R.anim.common_anim_splash_out);
                } else {
                    Context appOrBundleContext = BaseContextUtil.getApplicationContext();
                    intent = new Intent(appOrBundleContext, LoadingDialogActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appOrBundleContext.startActivity(intent);
                }
            } else {
                BaseActivity.clearLoading();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
