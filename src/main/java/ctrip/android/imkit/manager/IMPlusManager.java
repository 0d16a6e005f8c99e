/*
 * Opens customer-service chats from several entry points by turning their parameters into an
 * InternalOption, posting a start-chat request and acting on the returned status. The business,
 * bus and feedback entries normalise their inputs and go through startChatForBU, which builds the
 * AI parameters, order info and token before calling startChatService. The agent, transfer and
 * conversation-list entries build or accept an option and call startChatService directly.
 * startChatService wraps startChat, then opens the chat page, the exclusive-agent picker or an
 * error toast depending on the status code, and a loading screen shown before the request is
 * cleared 200 ms after the result is handled.
 */
package ctrip.android.imkit.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;

import ctrip.android.httpv2.CTHTTPCallback;
import ctrip.android.httpv2.CTHTTPError;
import ctrip.android.httpv2.CTHTTPResponse;
import ctrip.android.imkit.BaseActivity;
import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.LoadingDialogActivity;
import ctrip.android.imkit.ai.ExclusiveAgentSelectActivity;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.utils.Constants;
import ctrip.android.imkit.utils.IMPlusUtil;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.viewmodel.ChatListModel;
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
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.Base64Util;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.IMChannelUtil;
import ctrip.business.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 客服Plus对象
 *
 */

public class IMPlusManager {

    /**
     * Mutable set of chat-start settings filled by the entry points, read by startChat to build
     * the request and by parseChatOptionsFromStartChat to build the chat page options; startChat
     * and the 201 branch of startChatService also write back into it.
     */
    public static class InternalOption implements Serializable {
        public String groupId;
        public String groupTitle;
        public int bizType;
        public String bu;
        public String preSale;
        public boolean specialAIQ;
        public String sceneCode;
        public String threadId;
        public String exclusiveAgentUid;
        public String aiQuestionValue;
        public String aiQuestionKey;
        public JSONObject aiParam;
        public String imgInfoStr;
        public JSONObject orderInfo;
        public JSONObject preCardInfo;
        public String pageCode;
        public String originToken;
        public boolean fromBU = true; //是否来自BU，默认是

        public String lastMsgID; //最后的一条消息ID
        /**
         * Copied into the chat options as imPlusJumpType; set only by the transfer and
         * conversation-list entries.
         */
        public int jumpType;
    }

    /**
     * Reads the fields from a JSON object, so missing keys come back as null, and the ext object
     * is passed on re-serialised as a string, or "" when absent. A null params reports FAILED at
     * once without showing loading.
     */
    public static void startChatFromBusinessJob(Context context, JSONObject params, IMResultCallBack businessResultCallBack) {
        if (params == null) {
            if (businessResultCallBack != null) {
                businessResultCallBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, null);
            }
            return;
        }

        LogUtil.d("startCustomerService", params.toString());
        String pageCode = params.getString("pageId");
        String sessionId = params.getString("groupId");
        String bizType = params.getString("bizType");
        String isPreSale = params.getString("isPreSale");
        String sceneCode = params.getString("sceneCode");
        String thirdPartytoken = params.getString("thirdPartytoken");
        String toManualReason = params.getString("toManualReason");
        JSONObject extJson = params.getJSONObject("ext");
        String ext = "";
        if (extJson != null) {
            ext = extJson.toString();
        }
        startChatForBU(context, sessionId, isPreSale, sceneCode, bizType, pageCode, ext, thirdPartytoken, toManualReason, null, null, businessResultCallBack);
    }

    /**
     * Map variant: missing keys default to "", except isPreSale which defaults to "0";
     * toManualReason and ext are read through Base64Util.getDecodeStr rather than taken as they
     * are.
     */
    public static void startChatFromBus(Context context, Map<String, String> params, IMResultCallBack<CustomChatAPI.StartChatResponse> businessResultCallBack) {
        if (params == null) {
            if (businessResultCallBack != null) {
                businessResultCallBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, null);
            }
            return;
        }
        LogUtil.d("startCustomerService", params.toString());
        String pageCode = params.containsKey("pageId") ? params.get("pageId") : "";
        String sessionId = params.containsKey("groupId") ? params.get("groupId") : "";
        String bizType = params.containsKey("bizType") ? params.get("bizType") : "";
        String isPreSale = params.containsKey("isPreSale") ? params.get("isPreSale") : "0";
        String sceneCode = params.containsKey("sceneCode") ? params.get("sceneCode") : "";
        String thirdPartytoken = params.containsKey("thirdPartytoken") ? params.get("thirdPartytoken") : "";
        String toManualReason = Base64Util.getDecodeStr(params, "toManualReason");
        String ext = Base64Util.getDecodeStr(params, "ext");
        startChatForBU(context, sessionId, isPreSale, sceneCode, bizType, pageCode, ext, thirdPartytoken, toManualReason, null, null, businessResultCallBack);
    }

    /**
     * Like startChatFromBus but passes no ext, so startChatForBU gets no question, order info or
     * card info; it forwards channel as the bu override and imgInfo as the image info string.
     */
    public static void startChatFromFeedBack(Context context, Map<String, String> params, IMResultCallBack<CustomChatAPI.StartChatResponse> businessResultCallBack) {
        if (params == null) {
            if (businessResultCallBack != null) {
                businessResultCallBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, null);
            }
            return;
        }
        LogUtil.d("startCustomerService", params.toString());
        String pageCode = params.containsKey("pageId") ? params.get("pageId") : "";
        String sessionId = params.containsKey("groupId") ? params.get("groupId") : "";
        String bizType = params.containsKey("bizType") ? params.get("bizType") : "";
        String isPreSale = params.containsKey("isPreSale") ? params.get("isPreSale") : "0";
        String sceneCode = params.containsKey("sceneCode") ? params.get("sceneCode") : "";
        String channel = params.containsKey("channel") ? params.get("channel") : "";
        String thirdPartytoken = params.containsKey("thirdPartytoken") ? params.get("thirdPartytoken") : "";
        String toManualReason = Base64Util.getDecodeStr(params, "toManualReason");
        String imgInfoStr = Base64Util.getDecodeStr(params, "imgInfo");
        startChatForBU(context, sessionId, isPreSale, sceneCode, bizType, pageCode, null, thirdPartytoken, toManualReason, channel, imgInfoStr, businessResultCallBack);
    }

    /**
     * Shows loading, logs the raw inputs, then builds an InternalOption from the ext JSON. For
     * example, ext
     * {"question":{"question":"q","key":"k"},"orderInfo":{"bu":"X","supplierName":"S"}} with token
     * T gives aiQuestionKey k, aiParam key k, groupTitle S, bu X, and an orderInfo that gains
     * "biz":"X" and "ext":{"token":"T"}.
     */
    private static void startChatForBU(final Context context,
                                       String sessionId,
                                       String isPreSale,
                                       String sceneCode,
                                       String bizType,
                                       String pageCode,
                                       String ext,
                                       String thirdPartytoken,
                                       String toManualReason,
                                       String bu,
                                       String imgInfoStr,
                                       IMResultCallBack<CustomChatAPI.StartChatResponse> businessResultCallBack) {
        refreshLoading(context, true);

        logChatEntrance(bizType, pageCode, ext, thirdPartytoken, toManualReason);

        InternalOption internalOption = new InternalOption();
        // Default used when bizType is empty or not a number: the first flight conversation biz
        // type.
        int groupBizType = Constants.CONVERSATION_BIZ_TYPE_FLIGHT.get(0);
        try {
            if (!TextUtils.isEmpty(bizType)) {
                groupBizType = Integer.valueOf(bizType);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        internalOption.bizType = groupBizType;
        String questionKey = "FAQ";
        JSONObject extJson = JSONObject.parseObject(ext);
        // A null parse result is replaced by an empty object so the lookups below return null
        // instead of throwing.
        if (extJson == null) {
            extJson = new JSONObject();
        }

        JSONObject question = extJson.getJSONObject("question");
        if (question != null) {
            String questionValue = question.getString("question");
            String key = question.getString("key");
            // The question is used only when its text is non-empty; a question without a key sets
            // specialAIQ and sends that empty or null key as the aiParam key in place of "FAQ".
            if (!TextUtils.isEmpty(questionValue)) {
                internalOption.aiQuestionValue = questionValue;
                internalOption.aiQuestionKey = key;
                internalOption.specialAIQ = TextUtils.isEmpty(key);
                questionKey = key;
            }
        }

        JSONObject orderInfoJson = extJson.getJSONObject("orderInfo");
        if (orderInfoJson != null) {
            String businessType = orderInfoJson.getString("bu");
            String supplierName = orderInfoJson.getString("supplierName");
            // Copies the order's bu into a "biz" entry; this same object later becomes
            // internalOption.orderInfo and is merged into the profile.
            orderInfoJson.put("biz", businessType);
            internalOption.groupTitle = supplierName;
            internalOption.bu = businessType;
        }

        JSONObject aiParam = extJson.getJSONObject("aiParam");
        if (aiParam == null) {
            aiParam = new JSONObject();
        }

        // The key is always overwritten, so any key in the caller's aiParam is replaced by the
        // question key or "FAQ".
        aiParam.put("key", questionKey);

        String profileStr = aiParam.getString("profile");
        // Coordinates are added with the bu taken from the order info; the channel override
        // further down is applied later and does not reach the profile.
        profileStr = IMPlusUtil.addCoordinateToProfile(profileStr, thirdPartytoken, pageCode, internalOption.bu);

        aiParam.put("profile", profileStr);
        internalOption.aiParam = aiParam;

        JSONObject preCardInfo = extJson.getJSONObject("cardInfo");
        internalOption.preCardInfo = preCardInfo;

        //将需要展示的item信息塞入aiParam的profile中
        appendOrderToProfile(internalOption.aiParam, orderInfoJson, toManualReason);

        // With a third-party token, an order info object is created if needed and the token
        // written to its ext.token, so the request carries the token even without order info; the
        // token is also kept as originToken for the chat options. The profile was already
        // serialised by appendOrderToProfile, so it does not carry the token.
        if (!TextUtils.isEmpty(thirdPartytoken)) {
            JSONObject orderInfo = orderInfoJson;
            if (orderInfo == null) {
                orderInfo = new JSONObject();
            }
            JSONObject orderInfoExt = orderInfo.getJSONObject("ext");
            if (orderInfoExt == null) {
                orderInfoExt = new JSONObject();
            }
            orderInfoExt.put("token", thirdPartytoken);
            orderInfo.put("ext", orderInfoExt);
            internalOption.originToken = thirdPartytoken;
            orderInfoJson = orderInfo;
        }
        internalOption.orderInfo = orderInfoJson;

        internalOption.groupId = sessionId;
        internalOption.preSale = isPreSale;
        internalOption.sceneCode = sceneCode;

        internalOption.pageCode = pageCode;

        internalOption.imgInfoStr = imgInfoStr;

        // A non-empty bu argument, passed only by the feedback entry, replaces the bu taken from
        // the order info.
        if (!TextUtils.isEmpty(bu)) {
            internalOption.bu = bu;
        }

        // Outside production a toast marks the start, and only when the context is an Activity.
        if (IMSDK.getSDKOptions().envType != EnvType.PRD && context instanceof Activity) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "StartChat Start", Toast.LENGTH_SHORT).show();
                }
            });
        }
        startChatService(context, internalOption, businessResultCallBack);
    }

    /**
     * Reuses a prepared option as it is, or a default one when null, adding only the loading
     * screen around startChatService.
     */
    public static void startChatForAgent(Context context,
                                         InternalOption option,
                                         IMResultCallBack businessResultCallBack) {
        if (option == null) {
            option = new InternalOption();
        }

        refreshLoading(context, true);
        startChatService(context, option, businessResultCallBack);
    }

    /**
     * Builds an option from a conversation list item with the "FAQ" key, a profile carrying
     * coordinates under the message-list tag, and fromBU false; the page code is always the
     * message-list tag.
     */
    public static void startChatForTransfer(Context context,
                                            ChatListModel conversationItem,
                                            int jumpType,
                                            IMResultCallBack businessResultCallBack) {
        refreshLoading(context, true);

        JSONObject aiParam = new JSONObject();
        aiParam.put("key", "FAQ");
        String profileStr = aiParam.getString("profile");
        profileStr = IMPlusUtil.addCoordinateToProfile(profileStr, null, IMChannelUtil.getMessageListTag(), null);
        aiParam.put("profile", profileStr);

        InternalOption internalOption = new InternalOption();
        internalOption.bizType = conversationItem.getConversationBizType();
        internalOption.aiParam = aiParam;
        internalOption.groupId = conversationItem.getPartnerId();
        internalOption.pageCode = IMChannelUtil.getMessageListTag();
        internalOption.jumpType = jumpType;
        internalOption.fromBU = false;
        startChatService(context, internalOption, businessResultCallBack);
    }

    /**
     * Same as startChatForTransfer except that a non-empty pageCode replaces the message-list tag
     * as the page code; the profile still uses the tag.
     */
    public static void startChatForCov(Context context,
                                       ChatListModel conversationItem,
                                       int jumpType,
                                       String pageCode,
                                       IMResultCallBack businessResultCallBack) {
        LogUtil.d("IMPlusManager startChatForCov", "in");
        refreshLoading(context, true);

        JSONObject aiParam = new JSONObject();
        aiParam.put("key", "FAQ");
        String profileStr = aiParam.getString("profile");
        profileStr = IMPlusUtil.addCoordinateToProfile(profileStr, null, IMChannelUtil.getMessageListTag(), null);
        aiParam.put("profile", profileStr);

        InternalOption internalOption = new InternalOption();
        internalOption.bizType = conversationItem.getConversationBizType();
        internalOption.aiParam = aiParam;
        internalOption.groupId = conversationItem.getPartnerId();
        internalOption.pageCode = TextUtils.isEmpty(pageCode) ? IMChannelUtil.getMessageListTag() : pageCode;
        internalOption.jumpType = jumpType;
        internalOption.fromBU = false;
        startChatService(context, internalOption, businessResultCallBack);
    }

    /**
     * Calls startChat directly, so no loading is shown and the callback receives the raw SUCCESS
     * or FAILED with the response, without the status handling or navigation done by
     * startChatService.
     */
    public static void startChatForRestartChat(final Context context,
                                               InternalOption option,
                                               final IMResultCallBack businessResultCallBack) {
        startChat(context, option, businessResultCallBack);
    }

    /**
     * Turns the raw result into navigation and a final error code. SUCCESS from startChat only
     * means a response arrived, so the result starts as FAILED and becomes SUCCESS only when a
     * status branch acts. For example status 0 with a group id opens the chat, while status 0
     * without a group id ends FAILED and shows the common error toast.
     */
    private static void startChatService(final Context context, final InternalOption option, final IMResultCallBack<CustomChatAPI.StartChatResponse> businessResultCallBack) {
        startChat(context, option, new IMResultCallBack() {
            @Override
            public void onResult(ErrorCode errorCode, Object bean, Exception exception) {
                LogUtil.d("IMPlusManager startChatService", "onResult");
                final CustomChatAPI.StartChatResponse startChatResponse = (CustomChatAPI.StartChatResponse) bean;
                // Stays -1 when no response or status came back, as on a network failure, so none
                // of the code-specific checks below match.
                int httpCode = -1;
                if (startChatResponse != null && startChatResponse.status != null) {
                    httpCode = startChatResponse.status.code;
                }
                ErrorCode finalError = errorCode;
                if (errorCode == ErrorCode.SUCCESS) {
                    LogUtil.d("IMPlusManager startChatService", "onResult success");
                    finalError = ErrorCode.FAILED;

                    if (startChatResponse != null && startChatResponse.status != null) {
                        httpCode = startChatResponse.status.code;
                        if (httpCode == 0) {
                            if (startChatResponse.group != null && !TextUtils.isEmpty(startChatResponse.group.id)) {
                                startChatDetail(context, option, startChatResponse);
                                finalError = ErrorCode.SUCCESS;
                            }
                        } else if (httpCode == 301) {
                            ExclusiveAgentSelectActivity.startPage(context, option);
                            finalError = ErrorCode.SUCCESS;
                        } else if (httpCode == 201) {
                            if (startChatResponse.group != null && !TextUtils.isEmpty(startChatResponse.group.id)) {
                                if (!TextUtils.isEmpty(startChatResponse.replaceBiztype)) {
                                    try {
                                        // A non-numeric replaceBiztype leaves the previous biz
                                        // type, which is then still written to the stored
                                        // conversation.
                                        option.bizType = Integer.valueOf(startChatResponse.replaceBiztype);
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                    ThreadUtils.runOnNetwork(new Runnable() {
                                        @Override
                                        public void run() {
                                            IMConversation conversation = IMSDK.getService(IMConversationService.class).converstaionInfo(startChatResponse.group.id, false);
                                            if (conversation != null) {
                                                conversation.setBizType(option.bizType);
                                                CTChatConversationDbStore.instance().updateConversationBizType(conversation);
                                            }
                                        }
                                    });
                                    startChatDetail(context, option, startChatResponse);
                                    finalError = ErrorCode.SUCCESS;
                                }
                            }
                        }
                    }
                }
                // 10001 with a message shows the server's message and counts as handled; status is
                // non-null here because httpCode only leaves -1 when a status exists.
                if (httpCode == 10001) {
                    String msg = startChatResponse.status.msg;
                    if (!TextUtils.isEmpty(msg)) {
                        ChatCommonUtil.showToast(msg);
                        finalError = IMResultCallBack.ErrorCode.SUCCESS;
                    }
                }
                if (businessResultCallBack != null) {
                    businessResultCallBack.onResult(finalError, startChatResponse, exception);
                }
                if (IMSDK.getSDKOptions().envType != EnvType.PRD) {
                    ChatCommonUtil.showToast("StartChat Finish : " + httpCode);
                }
                // A 302 status never shows the common error toast, even when the result is FAILED.
                if (httpCode != 302) {
                    if (finalError != ErrorCode.SUCCESS) {
                        LogUtil.d("IMPlusManager startChatService", "onResult commonError");
                        ChatCommonUtil.showCommonErrorToast();
                    }
                }

                // Loading is cleared in every outcome, 200 ms later, after any chat or picker page
                // has been started.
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
     * Returns null when the response or its group is missing; otherwise maps the response and
     * option into chat page options, with the group config ext JSON supplying imToken, shopUrl,
     * callConfigV2, userLevel and unUsedBiztype.
     */
    public static ChatActivity.Options parseChatOptionsFromStartChat(String groupId, int groupBizType, InternalOption internalOption, CustomChatAPI.StartChatResponse startChatResponse) {
        ChatActivity.Options result = null;

        if (startChatResponse != null && startChatResponse.group != null) {
            if (internalOption == null) {
                internalOption = new InternalOption();
            }

            String thirdPartyToken = null, shopJumpUrl = null, callAgentParams = null;
            int aiUserLevel = 1;
            boolean bizTypeUnUsed = false;

            // Any exception here, such as a null configMode or a non-numeric userLevel, keeps the
            // values read so far and the defaults for the rest, for example aiUserLevel 1.
            try {
                String ext = startChatResponse.group.configMode.ext;
                JSONObject extJson = JSONObject.parseObject(ext);
                if (extJson != null) {
                    thirdPartyToken = extJson.getString("imToken");
                    shopJumpUrl = extJson.getString("shopUrl");
                    callAgentParams = extJson.getString("callConfigV2");
                    String userLevel = extJson.getString("userLevel");
                    if (!TextUtils.isEmpty(userLevel)) {
                        aiUserLevel = Integer.valueOf(userLevel);
                    }
                    bizTypeUnUsed = extJson.getBooleanValue("unUsedBiztype");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            ChatActivity.Options options = new ChatActivity.Options();
            options.fromBU = internalOption.fromBU;
            if (startChatResponse.session != null) {
                options.sessionMode = startChatResponse.session.getMod;
            }
            // preSale is "1" only when bu.scene equals "PS"; otherwise, or with no bu, it is "".
            boolean bPreSale = startChatResponse.bu != null ? TextUtils.equals(startChatResponse.bu.scene, "PS") : false;
            options.preSale = startChatResponse.bu != null ? (bPreSale ? "1" : "") : "";
            options.preCardInfo = internalOption.preCardInfo;
            options.sceneCode = internalOption.sceneCode;
            options.bizType = groupBizType;
            options.chatId = groupId;
            options.chatTitle = startChatResponse.group.name;
            options.threadId = startChatResponse.threadId;
            options.bu = startChatResponse.bu != null ? startChatResponse.bu.channel : "";
            options.fromPageCode = internalOption.pageCode;
            options.members = startChatResponse.members;
            options.respBU = startChatResponse.bu;
            // Defaults when the response lacks these parts: current mode 2, config chat and agent
            // modes 1, empty session id and order string.
            options.currentMode = startChatResponse.session != null ? startChatResponse.session.status : 2;
            options.configChatMode = startChatResponse.group.configMode != null ? startChatResponse.group.configMode.chatMode : 1;
            options.configAgentMode = startChatResponse.group.configMode != null ? startChatResponse.group.configMode.agentMode : 1;
            options.aiSessionId = startChatResponse.session != null ? startChatResponse.session.sid : "";
            options.aiOrderStr = startChatResponse.item != null ? startChatResponse.item.toString() : "";
            options.aiParamStr = internalOption.aiParam != null ? internalOption.aiParam.toString() : "";
            options.aiQAValue = internalOption.aiQuestionValue;
            options.aiQAKey = internalOption.aiQuestionKey;
            options.aiQASpecial = internalOption.specialAIQ;
            options.aiImgInfoStr = internalOption.imgInfoStr;
            options.aiUserLevel = aiUserLevel;
            options.thirdPartyToken = thirdPartyToken;
            options.shopUrl = shopJumpUrl;
            options.originToken = internalOption.originToken;
            options.callAgentParams = callAgentParams;

            options.lastMsgIdInDB = startChatResponse.lastMsgIdInDB;
            options.imPlusJumpType = internalOption.jumpType;

            // Only a switchHumanEntry of exactly 1 enables the agent transmit button.
            boolean isShowTransmitButton = (startChatResponse.switchHumanEntry == 1);
            options.needShowAgentTransmitButton = isShowTransmitButton;

            options.bizTypeUnused = bizTypeUnUsed;
            result = options;
        }
        return result;
    }

    /**
     * Takes the group id from the response and the biz type from the option, which the 201 branch
     * may already have replaced; callers check the group and its id first.
     */
    private static void startChatDetail(Context context, InternalOption option, CustomChatAPI.StartChatResponse startChatResponse) {
        String groupId = startChatResponse.group.id;
        int groupBizType = option.bizType;
        ChatActivity.Options options = parseChatOptionsFromStartChat(groupId, groupBizType, option, startChatResponse);
        ChatActivity.startCustomAIFromManager(context, groupId, groupBizType, options);
    }


    /**
     * 发起会话，获取会话信息
     *
     * @param option
     */
    private static void startChat(final Context context, final InternalOption option, final IMResultCallBack callback) {
        // The latest stored message id is read before the request and written into the option,
        // then into the response as lastMsgIdInDB; it stays "" when the database holds no message.
        IMMessage ctChatMessage = CTChatMessageDbStore.instance().latestMsgInDB();
        String lastMsgID = "";
        if (null != ctChatMessage) {
            lastMsgID = ctChatMessage.getMessageId();
        }
        option.lastMsgID = lastMsgID;
        // Built from the option fields as they stand; lastMsgID, jumpType, fromBU and the question
        // fields are not sent.
        CustomChatAPI.StartChatRequest request = new CustomChatAPI.StartChatRequest(option.bizType, option.groupId, option.groupTitle, option.bu, option.preSale,
                option.sceneCode, option.exclusiveAgentUid, option.threadId, option.pageCode, option.aiParam, option.orderInfo);
        IMHttpClientManager.instance().sendRequest(request, CustomChatAPI.StartChatResponse.class, new CTHTTPCallback<CustomChatAPI.StartChatResponse>() {

            @Override
            public void onResponse(CTHTTPResponse<CustomChatAPI.StartChatResponse> response) {
                LogUtil.d("IMPlusManager startChat", "onResponse");
                CustomChatAPI.StartChatResponse responseBody = null;
                if (response != null) {
                    responseBody = response.responseBean;
                }
                if (callback != null) {
                    if (responseBody != null) {
                        responseBody.lastMsgIdInDB = option.lastMsgID;
                    }
                    // Reported as SUCCESS whenever onResponse fires, even with a null body, so
                    // callers must check the body and its status.
                    callback.onResult(IMResultCallBack.ErrorCode.SUCCESS, responseBody, null);
                }
                // The robot session is logged only when the response has a session.
                if (responseBody != null && responseBody.session != null) {
                    IMPlusManager.logSession(responseBody.session.sid, option.pageCode);
                }
            }

            @Override
            public void onError(CTHTTPError error) {
                LogUtil.d("IMPlusManager startChat", "onError: " + error);
                if (callback != null) {
                    Exception exception = null;
                    if (error != null) {
                        exception = error.exception;
                    }
                    // Failure passes no body, so startChatService ends with httpCode -1.
                    callback.onResult(IMResultCallBack.ErrorCode.FAILED, null, exception);
                }
            }
        });
    }


    /**
     * Merges into the profile JSON string of aiParam: a non-empty reason goes in as
     * clientToManualReason, then each non-empty order info key overwrites the same key in the
     * profile. For example profile {"a":1}, reason R and order {"bu":"X"} give a profile holding a
     * 1, clientToManualReason R and bu X. aiParam is changed in place; with no reason and no order
     * info it is left untouched.
     */
    private static String appendOrderToProfile(JSONObject aiParam, JSONObject orderInfoJson, String reason) {
        if (aiParam == null) {
            aiParam = new JSONObject();
        }
        String profile = aiParam.getString("profile");
        JSONObject profileObject = null;
        if (!TextUtils.isEmpty(profile)) {
            profileObject = JSONObject.parseObject(profile);
        }

        if (profileObject == null) {
            profileObject = new JSONObject();
        }
        if (!TextUtils.isEmpty(reason)) {
            profileObject.put("clientToManualReason", reason);
            aiParam.put("profile", profileObject.toString());
        }
        if (orderInfoJson == null) {
            return aiParam.toString();
        }
        Set<String> keys = orderInfoJson.keySet();
        if (keys == null || keys.size() <= 0) {
            return aiParam.toString();
        }
        for (String key : keys) {
            if (TextUtils.isEmpty(key)) {
                continue;
            }
            profileObject.put(key, orderInfoJson.get(key));
        }
        aiParam.put("profile", profileObject.toString());
        return aiParam.toString();
    }

    /**
     * Dev trace of the raw entry inputs; null values go into the map as they are.
     */
    private static void logChatEntrance(String bizType, String pageCode, String ext, String thirdPartytoken, String toManualReason) {
        Map<String, String> params = new HashMap<>();
        params.put("bizType", bizType);
        params.put("pageId", pageCode);
        params.put("ext", ext);
        params.put("thirdPartytoken", thirdPartytoken);
        params.put("toManualReason", toManualReason);
        IMActionLogUtil.logDevTrace("dev_chatEntrance_request", params);
    }

    /**
     * Trace of a start-chat URL, sent from the network thread.
     */
    public static void logChatBusEntrance(final String url) {
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("url", url);
                IMActionLogUtil.logDevTrace("dev_im_startchat_url", params);
            }
        });
    }

    /**
     * Records the robot session id with its page code on the network thread.
     */
    public static void logSession(final String sessionId, final String pageCode) {
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<>();
                params.put("sessionid", sessionId);
                params.put("PageCode", pageCode);
                IMActionLogUtil.logTrace("o_implus_robotsession", params);
            }
        });
    }

    /**
     * Does nothing when IMLoadingManager.canShowLoading() is false. Showing starts
     * LoadingDialogActivity with NEW_TASK, from the Activity with its transition animation or from
     * the application context otherwise; hiding goes through BaseActivity.clearLoading. Exceptions
     * are printed and swallowed, so the start-chat flow continues either way.
     */
    private static void refreshLoading(Context currentContext, boolean show) {
        if (IMLoadingManager.canShowLoading()) {
            try {
                if (show) {
                    if(currentContext != null && currentContext instanceof Activity) {
                        Intent intent = new Intent(currentContext, LoadingDialogActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        currentContext.startActivity(intent);
                        ((Activity)currentContext).overridePendingTransition(R.anim.common_anim_splash_in, R.anim.common_anim_splash_out);
                    } else {
                        Context context = BaseContextUtil.getApplicationContext();
                        Intent intent = new Intent(context, LoadingDialogActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                } else {
                    BaseActivity.clearLoading();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
