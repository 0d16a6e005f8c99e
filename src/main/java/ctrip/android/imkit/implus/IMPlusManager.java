/*
 * Entry points that start a customer-service chat, talk to the AI bot, close a work sheet and
 * submit a score, each by sending one SOA request and turning the reply into a
 * CTChatResultCallBack result. Starting from a business page waits for the chat SDK to finish
 * init, then picks the AI path or the counsel path by whether the gType appears in a list cached
 * from shared preferences. The AI path falls back to the counsel path when the server says no AI
 * chat is needed, and both paths open ChatActivity on success. The remaining calls pass the raw
 * response, or the failure, straight to the callback and leave all checks to the caller.
 */
package ctrip.android.imkit.implus;

import android.app.Activity;
import android.text.TextUtils;

import ctrip.android.http.BaseHTTPRequest;
import ctrip.android.http.SOAHTTPHelper;
import ctrip.android.imkit.ChatActivity;
import ctrip.android.imlib.CTChatClient;
import ctrip.android.imlib.callback.CTChatResultCallBack;
import ctrip.android.imlib.chatenum.ConversationType;
import ctrip.android.imlib.utils.SharedPreferencesUtil;
import ctrip.base.component.CtripBaseApplication;
import ctrip.business.ubt.CtripActionLogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMPlusManager {

    /**
     * Passed as contactType when a chat starts from a business page.
     */
    public static final int IM_TYPE_FROM_BU = 2;
    public static final int VOIP_TYPE_FROM_IM = 0;
    public static final int VOIP_TYPE_FROM_BU = 1;
    public static final int VOIP_TYPE_FROM_BU_NO_DIALOG = 3;

    /**
     * Created on the first call to instance() and then reused; the cached AI support list lives on
     * it.
     */
    private static IMPlusManager instance = null;

    public static IMPlusManager instance() {
        if (instance == null) {
            instance = new IMPlusManager();
        }
        return instance;
    }

    public void startChatFromBu(
            final int gType,
            final String buType,
            final String partnerId,
            final String orderId,
            final CTChatResultCallBack callback
    ) {
        // Deferred until the chat SDK reports init, so the choice between the AI and counsel paths
        // is made only then.
        CTChatClient.addOnFinishedListener(new CTChatClient.OnInitFinisedListener() {
            @Override
            public void onChatSDKinited() {
                if (supportAIChat(gType)) {
                    // A business page supplies no activity, session id or order type, so those go
                    // in as null and empty strings; the empty session makes the request's groupId
                    // 0.
                    startAIChatForBU(null, StartCounselAPI.ContentType.IM, gType, buType, "", IM_TYPE_FROM_BU, orderId, "", "BU_PAGE", callback);
                } else {
                    startCounsel(null, StartCounselAPI.ContentType.IM, gType, buType, "", IM_TYPE_FROM_BU, orderId, "", "BU_PAGE", callback);
                }
            }
        });
    }

    /**
     * Opens counsel from an existing IM conversation, tagging the log referer as "IM_CONV".
     */
    public void startCounselFromIM(Activity activity, String sessionId, int gType, String buType, CTChatResultCallBack callback) {
        startCounsel(activity, StartCounselAPI.ContentType.IM, gType, buType, sessionId, VOIP_TYPE_FROM_IM, "", "", "IM_CONV", callback);
    }

    private void startCounsel(
            Activity activity,
            StartCounselAPI.ContentType contentType,
            int gType,
            String buType,
            String sessionId,
            int contactType,
            String orderId,
            String orderType,
            String referer,
            CTChatResultCallBack callback
    ) {
        // Shared by both HTTP callbacks; each outcome adds a "code" entry and logs the map under
        // the same trace name.
        Map<String, String> logMap = new HashMap<>();
        logMap.put("referer", referer);
        logMap.put("buType", buType);
        StartCounselAPI.StartCounselRequest request = new StartCounselAPI.StartCounselRequest(
                contentType,
                gType,
                buType,
                sessionId,
                orderId,
                orderType,
                referer);
        // The reply arrives asynchronously through one of the two callbacks below; every path
        // reports to the callback once when the callback is not null.
        SOAHTTPHelper.getInstance().sendRequest(
                request,
                StartCounselAPI.StartCounselResponse.class,
                new SOAHTTPHelper.HttpCallback<StartCounselAPI.StartCounselResponse>() {
                    @Override
                    public void onSuccess(Object o) {
                        handleStartCounselResponse((StartCounselAPI.StartCounselResponse) o);
                    }

                    @Override
                    public void onFailed(BaseHTTPRequest baseHTTPRequest, Exception e) {
                        if (callback != null) {
                            callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
                        }
                        // A transport failure is logged with the local code "502", kept apart from
                        // server codes.
                        logMap.put("code", "502");
                        CtripActionLogUtil.logTrace("o_im_startCounsel", logMap);
                    }

                    private void handleStartCounselResponse(StartCounselAPI.StartCounselResponse response) {
                        if (response != null && response.status != null) {
                            String code = response.status.code;
                            // The server's own code is logged before any check, so rejected codes
                            // are traced too.
                            logMap.put("code", code);
                            CtripActionLogUtil.logTrace("o_im_startCounsel", logMap);
                            // A chat screen opens only for these three codes with a conversation
                            // that has a partner JID, and only when sessionId is empty; every
                            // other path drops to the FAILED result at the end. Example: code
                            // "201" with chatType "groupchat" opens a group chat, while code "200"
                            // with any other chatType reports FAILED.
                            if ("200".equals(code) || "201".equals(code) || "302".equals(code))
                                if (response.conversation != null && !TextUtils.isEmpty(response.conversation.partnerJid) && TextUtils.isEmpty(sessionId)) {
                                    // chatType picks the ConversationType; the partner JID and
                                    // gType come from the server, not from the caller.
                                    if (TextUtils.equals("chat", response.conversation.chatType)) {
                                        ChatActivity.startChatDetail(activity, response.conversation.partnerJid, response.conversation.gType, ConversationType.chat, true, "", "", "", "", "", false);
                                        if (callback != null) {
                                            callback.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, null, null);
                                        }
                                        return;
                                    } else if (TextUtils.equals("groupchat", response.conversation.chatType)) {
                                        ChatActivity.startChatDetail(activity, response.conversation.partnerJid, response.conversation.gType, ConversationType.group_chat, true, "", "", "", "", "", false);
                                        if (callback != null) {
                                            callback.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, null, null);
                                        }
                                        return;
                                    }
                                }
                        } else {
                            // A missing response or status is logged with the local code "501".
                            logMap.put("code", "501");
                            CtripActionLogUtil.logTrace("o_im_startCounsel", logMap);
                        }
                        if (callback != null) {
                            callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
                        }
                    }
                });
    }

    /**
     * AI-first start for a business page. It builds order and routing info from the arguments and
     * asks the server whether an AI chat is needed. Depending on the answer, it either opens the
     * returned group or hands the same arguments to startCounsel.
     */
    private void startAIChatForBU(
            Activity activity,
            StartCounselAPI.ContentType contentType,
            int gType,
            String buType,
            String sessionId,
            int contactType,
            String orderId,
            String orderType,
            String referer,
            CTChatResultCallBack callback
    ) {
        AIChatAPI.OrderInfo orderInfo = new AIChatAPI.OrderInfo();
        orderInfo.id = orderId;
        orderInfo.type = orderType;

        AIChatAPI.AcdInfo acdInfo = new AIChatAPI.AcdInfo();
        acdInfo.buType = buType;
        acdInfo.partnerId = sessionId;

        // sessionId must be empty or a decimal long; otherwise parseLong throws here before any
        // request is sent. "123" becomes 123 and an empty id becomes 0.
        long partnerJid = TextUtils.isEmpty(sessionId) ? 0 : Long.parseLong(sessionId);
        AIChatAPI.StartAIChatRequestType request = new AIChatAPI.StartAIChatRequestType(
                gType,
                buType,
                partnerJid,
                orderInfo,
                acdInfo
        );
        SOAHTTPHelper.getInstance().sendRequest(
                request,
                AIChatAPI.StartAIChatResponseType.class,
                new SOAHTTPHelper.HttpCallback<AIChatAPI.StartAIChatResponseType>() {
                    @Override
                    public void onSuccess(Object o) {
                        handleStartAIChatResponse((AIChatAPI.StartAIChatResponseType) o);
                    }

                    @Override
                    public void onFailed(BaseHTTPRequest baseHTTPRequest, Exception e) {
                        if (callback != null) {
                            callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
                        }
                    }

                    private void handleStartAIChatResponse(AIChatAPI.StartAIChatResponseType response) {
                        if (response == null) {
                            if (callback != null) {
                                callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
                            }
                            return;
                        }
                        // Success needs a status, a groupInfo and status code 0; anything else
                        // reports FAILED.
                        if (response.status != null && response.groupInfo != null && response.status.code == 0) {
                            boolean canChat = response.needAIChat;
                            if (!canChat) {
                                // Falls back to the counsel flow with the original arguments,
                                // which sends a second request and reports through the same
                                // callback.
                                startCounsel(activity, contentType, gType, buType, sessionId, contactType, orderId, orderType, referer, callback);
                            } else {
                                // canChat stays true only when every non-null member is a bot, and
                                // the first non-bot ends the scan. Example: members [bot, null,
                                // agent] gives false, and an empty or null list keeps it true.
                                if (response.members != null && response.members.size() > 0) {
                                    for (int i = 0; i < response.members.size(); i++) {
                                        if (response.members.get(i) != null && !response.members.get(i).isBot) {
                                            canChat = false;
                                            break;
                                        }
                                    }
                                }
                                // Checked after the member scan, so a zero groupId fails even when
                                // members were present.
                                if (response.groupInfo.groupId == 0) {
                                    if (callback != null) {
                                        callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
                                    }
                                    return;
                                }
                                // The group id is turned into text for the chat screen, and
                                // canChat goes in as the last argument.
                                ChatActivity.startChatDetail(activity, "" + response.groupInfo.groupId, response.groupInfo.groupName, response.groupInfo.gType, ConversationType.group_chat, true, "", "", "", "", "", canChat);
                                if (callback != null) {
                                    callback.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, null, null);
                                }
                            }

                        } else {
                            if (callback != null) {
                                callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
                            }
                        }
                    }
                });
    }


    /**
     * AI start from a conversation, with no order data. Unlike startAIChatForBU, it opens no
     * screen and reports SUCCESS with the raw response, so the caller must check status, groupInfo
     * and needAIChat itself. The same parseLong rule applies to partnerJid.
     */
    public void startAIChatForCov(int gType,
                                  String buType,
                                  String partnerJid,
                                  CTChatResultCallBack<AIChatAPI.StartAIChatResponseType> callback) {
        AIChatAPI.OrderInfo orderInfo = new AIChatAPI.OrderInfo();
        orderInfo.id = "";
        orderInfo.type = "";

        AIChatAPI.AcdInfo acdInfo = new AIChatAPI.AcdInfo();
        acdInfo.buType = buType;
        acdInfo.partnerId = partnerJid;
        long partnerJid_ = TextUtils.isEmpty(partnerJid) ? 0 : Long.parseLong(partnerJid);
        AIChatAPI.StartAIChatRequestType request = new AIChatAPI.StartAIChatRequestType(
                gType,
                buType,
                partnerJid_,
                orderInfo,
                acdInfo
        );
        SOAHTTPHelper.getInstance().sendRequest(
                request,
                AIChatAPI.StartAIChatResponseType.class,
                new SOAHTTPHelper.HttpCallback<AIChatAPI.StartAIChatResponseType>() {
                    @Override
                    public void onSuccess(Object o) {
                        handleAIChatResponse((AIChatAPI.StartAIChatResponseType) o);
                    }

                    @Override
                    public void onFailed(BaseHTTPRequest baseHTTPRequest, Exception e) {
                        if (callback != null) {
                            callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
                        }
                    }

                    private void handleAIChatResponse(AIChatAPI.StartAIChatResponseType response) {
                        if (callback != null) {
                            // The response is passed on as given, including a null response or a
                            // non-zero status code.
                            callback.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, response, null);
                        }
                    }
                });
    }

    /**
     * Sends one question to the AI group with msgType fixed at 0, and roomId becomes the request's
     * localId. The result carries the server response, or the exception on failure.
     */
    public void sendAIQuestion(String roomId,
                               long groupId,
                               int gType,
                               String buType,
                               String content,
                               String threadId,
                               CTChatResultCallBack<AIChatAPI.SendAIChatMessageResponseType> callback) {
        AIChatAPI.SendAIChatMessageRequestType request = new AIChatAPI.SendAIChatMessageRequestType(roomId,
                groupId, 0, gType, buType, content, threadId);
        SOAHTTPHelper.getInstance().sendRequest(
                request,
                AIChatAPI.SendAIChatMessageResponseType.class,
                new SOAHTTPHelper.HttpCallback<AIChatAPI.SendAIChatMessageResponseType>() {
                    @Override
                    public void onSuccess(Object o) {
                        handleSendAIChatResponse((AIChatAPI.SendAIChatMessageResponseType) o);
                    }

                    @Override
                    public void onFailed(BaseHTTPRequest baseHTTPRequest, Exception e) {
                        if (callback != null) {
                            // Unlike the start calls, this forwards the failure exception to the
                            // caller.
                            callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, e);
                        }
                    }

                    private void handleSendAIChatResponse(AIChatAPI.SendAIChatMessageResponseType response) {
                        if (callback != null) {
                            callback.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, response, null);
                        }
                    }
                });
    }

    /**
     * Closes the work sheet and reports the raw reply; its Ack is not checked here.
     */
    public void closeWorkingSheet(String agentUid, String customerUid, String gid, CTChatResultCallBack<CloseWorkingSheetAPI.CloseWorkSheetByCustomerResponseType> callback) {
        CloseWorkingSheetAPI.CloseWorkSheetByCustomerRequestType request = new CloseWorkingSheetAPI.CloseWorkSheetByCustomerRequestType(agentUid, customerUid, gid);
        SOAHTTPHelper.getInstance().sendRequest(
                request,
                CloseWorkingSheetAPI.CloseWorkSheetByCustomerResponseType.class,
                new SOAHTTPHelper.HttpCallback<CloseWorkingSheetAPI.CloseWorkSheetByCustomerResponseType>() {
                    @Override
                    public void onSuccess(Object o) {
                        handleCloseWorkSheetResponse((CloseWorkingSheetAPI.CloseWorkSheetByCustomerResponseType) o);
                    }

                    @Override
                    public void onFailed(BaseHTTPRequest baseHTTPRequest, Exception e) {
                        if (callback != null) {
                            callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, e);
                        }
                    }

                    private void handleCloseWorkSheetResponse(CloseWorkingSheetAPI.CloseWorkSheetByCustomerResponseType response) {
                        if (callback != null) {
                            callback.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, response, null);
                        }
                    }
                });
    }

    /**
     * Submits a score for a work sheet; success carries the response object and failure carries
     * the exception.
     */
    public void addScore(long workSheetId,
                         int score,
                         String suggestion,
                         String tags,
                         CTChatResultCallBack<SendScoreAPI.AddScoreResponseType> callback) {
        SendScoreAPI.AddScoreRequestType request = new SendScoreAPI.AddScoreRequestType(workSheetId, score, suggestion, tags);
        SOAHTTPHelper.getInstance().sendRequest(
                request,
                SendScoreAPI.AddScoreResponseType.class,
                new SOAHTTPHelper.HttpCallback<SendScoreAPI.AddScoreResponseType>() {
                    @Override
                    public void onSuccess(Object o) {
                        handleAddScoreResponse((SendScoreAPI.AddScoreResponseType) o);
                    }

                    @Override
                    public void onFailed(BaseHTTPRequest baseHTTPRequest, Exception e) {
                        if (callback != null) {
                            callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, e);
                        }
                    }

                    private void handleAddScoreResponse(SendScoreAPI.AddScoreResponseType response) {
                        if (callback != null) {
                            callback.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, response, null);
                        }
                    }
                });

    }

    /**
     * Stays null until a cached list with at least one entry is parsed; while it is null, each
     * supportAIChat call reads preferences again.
     */
    private List<String> aiSupportList;

    public boolean supportAIChat(int gType) {
        if (aiSupportList == null) {
            // The cached text is expected to be a JSON object holding a "business" array of
            // objects that carry "bizType".
            String cachedText = (String) SharedPreferencesUtil.get(CtripBaseApplication.getInstance(), "im_ai_chat_list", "");
            try {
                JSONObject jsonObject = new JSONObject(cachedText);
                JSONArray jsonArray = jsonObject.optJSONArray("business");
                // An absent or empty array leaves the list null, so every gType check answers
                // false.
                if (jsonArray != null && jsonArray.length() > 0) {
                    aiSupportList = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject job = jsonArray.optJSONObject(i);
                        // Array entries that are not JSON objects are skipped.
                        if (job != null) {
                            String bizType = job.optString("bizType");
                            aiSupportList.add(bizType);
                        }
                    }
                }
            } catch (JSONException e) {
                // Text that is not a JSON object ends up here; the list stays null and the method
                // returns false.
                e.printStackTrace();
            }
        }
        // gType is compared as decimal text, so 12 matches only the exact entry "12", not "012".
        return aiSupportList == null ? false : aiSupportList.contains(gType + "");
    }
}
