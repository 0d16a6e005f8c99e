/*
 * Sends chat and group-chat messages to the server one at a time over an HTTP POST and reports
 * each result, and sends typing-status messages over the XMPP service. sendMessage stores the
 * caller's callback under the message's local id and enqueues the message. sendChatMessageQueue
 * starts the next send only while the static isSendingChatMessage flag is false. Each HTTP
 * response or network failure updates the local database record, fires and removes the callback,
 * clears the flag and pulls the next queued message. It also logs monitor and trace entries.
 */
package ctrip.android.imlib.manager;

import android.content.Context;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import ctrip.android.imlib.CTChatClient;
import ctrip.android.imlib.CTChatGlobalDefs;
import ctrip.android.imlib.callback.CTChatResultCallBack;
import ctrip.android.imlib.callback.CTChatSendMessageCallBack;
import ctrip.android.imlib.callback.CtripHTTPCallback;
import ctrip.android.imlib.chatenum.ConversationType;
import ctrip.android.imlib.chatenum.MessageSendStatus;
import ctrip.android.imlib.chatenum.MessageStatus;
import ctrip.android.imlib.framework.chatdb.store.CTChatMessageDbStore;
import ctrip.android.imlib.network.CtripHttpClient;
import ctrip.android.imlib.network.request.ChatRestConfig;
import ctrip.android.imlib.service.CTChatMessage;
import ctrip.android.imlib.service.ConnectManager;
import ctrip.android.imlib.service.aidl.IXmppFacade;
import ctrip.android.imlib.utils.CTChatLogWriteUtil;
import ctrip.android.imlib.utils.CTChatMessageUtil;
import ctrip.android.imlib.utils.CtripActionLogUtil;
import ctrip.android.imlib.utils.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import lombok.SneakyThrows;

import ctrip.android.imlib.sdk.communication.xmpp.MonitorManager;
import org.json.JSONException;
import org.json.JSONObject;

public class CTChatMessageManager {

    /**
     * Lazily created singleton; the Context passed to getInstance only matters on the first call.
     */
    private static CTChatMessageManager chatMessageServer;
    /* 消息发送队列-顺序发送单人、群聊消息 */
    private ConcurrentLinkedQueue<CTChatMessage> chatQueue = new ConcurrentLinkedQueue<>();
    /**
     * Callbacks keyed by the message's local id. A second sendMessage with the same local id
     * replaces the earlier callback, and the entry is removed once a result has been delivered.
     */
    private ConcurrentHashMap<String, CTChatSendMessageCallBack> chatCallBacks = new ConcurrentHashMap<>();
    /**
     * Static, so it is shared process-wide. It is true from the poll of a message until that
     * message's onResponse or onFailure runs.
     */
    private static boolean isSendingChatMessage = false;  //是否正在发送消息

    private List<String> requestTagList;     //发送消息请求id列表

    private CTChatMessageManager(Context context) {
        isSendingChatMessage = false;
    }

    /**
     * Synchronized, so concurrent first calls cannot create two managers.
     */
    public static synchronized CTChatMessageManager getInstance(Context context) {
        if (chatMessageServer == null) chatMessageServer = new CTChatMessageManager(context);
        return chatMessageServer;
    }


    /**
     * The callback is stored before the message is queued, so sendHttpMessage can find it by local
     * id when the message is polled.
     */
    public void sendMessage(CTChatMessage chatMessage, CTChatSendMessageCallBack sendMessageCallBack) {
        //添加回调
        this.chatCallBacks.put(chatMessage.getLocalId(), sendMessageCallBack);

        // Duplicate detection relies on CTChatMessage.equals; a message that is already waiting is
        // not queued twice, but its callback is still replaced.
        if (!chatQueue.contains(chatMessage)) {
            chatQueue.add(chatMessage);
        }
        // A call takes one message from the head only when no send is in flight, and every
        // response or failure takes the next one, so messages go out one at a time.
        sendChatMessageQueue();
    }


    private void sendChatMessageQueue() {
        // Does nothing while a send is in flight; the completion handlers call this method again
        // after clearing the flag.
        if (!isSendingChatMessage && !chatQueue.isEmpty()) {
            CTChatMessage chatMessage = chatQueue.poll(); // 获取并移除此队列的头
            if (chatMessage != null) {
                isSendingChatMessage = true;
                sendHttpMessage(chatMessage);
            }
        }
    }

    // 请求相关参数拼装
    private HashMap<String, Object> httpRequestWithMessage(CTChatMessage message) {
        // Builds the POST body fields from the message; the map is turned into JSON by
        // CtripHttpClient.mapToJsonObject.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("head", CtripHttpClient.buildRequestHead(null));
        params.put("localId", message.getLocalId());
        params.put("localTimeStamp", message.getSentTime());
        params.put("partnerJid", message.getPartnerJId());
        params.put("msgType", CTChatMessageUtil.getChatMessageBTypeByCTChatMessage(message));
        params.put("messageBody", CTChatMessageUtil.getChatMessageBodyByCTChatMessage(message, true));
        // Conversation types other than chat and group_chat send an empty type string.
        String messageType = "";
        if (message.getConversationType() == ConversationType.chat) {
            messageType = "chat";
        } else if (message.getConversationType() == ConversationType.group_chat) {
            messageType = "groupchat";
        }
        params.put("type", messageType);
        params.put("biztype", message.getBizType());
        params.put("subject", "");
        params.put("resource", MonitorManager.CLIENT_RESOURCE);
        params.put("threadId", message.getThreadId());

        return params;
    }

    // UBT日志报表初始化参数
    private Map<String, String> initUBTActionParams(CTChatMessage message) {
        // 部分值为整型,故使用原始类型
        Map map = new HashMap<>();
        // Raw map because some values, such as bizType, may not be strings. The same map is later
        // filled with msgId, isRetry, exception or error before each monitor log.
        map.put("msgId", message.getLocalId());
        map.put("sendType", "http");
        map.put("bizType", message.getBizType());
        map.put("msgFrom", message.getSenderJId());
        map.put("msgTo", message.getPartnerJId());
        map.put("type", CTChatMessageUtil.getChatMessageBTypeByCTChatMessage(message));
        return map;
    }

    // 通过HTTP发送消息
    private void sendHttpMessage(final CTChatMessage message) {
        // Start time shared by every duration logged for this send, on both the response path and
        // the failure path.
        final long startTime = CTChatLogWriteUtil.getCurTime();
        String sendMessageUrl = ChatRestConfig.getSendHttpMessageUrl();
        // 请求相关参数
        HashMap<String, Object> params = httpRequestWithMessage(message);
        JSONObject json = CtripHttpClient.mapToJsonObject(params);
        // The callback is read once here and captured by the HTTP handler, so a later replacement
        // in chatCallBacks does not reach this send.
        final CTChatSendMessageCallBack callback = null != chatCallBacks && chatCallBacks.containsKey(message.getLocalId()) ? chatCallBacks.get(message.getLocalId()) : null;
        // UBT上报初始化参数
        final Map<String, String> ubtParams = initUBTActionParams(message);
        // The returned tag is kept in requestTagList after the call is issued.
        String httpTag = CtripHttpClient.asyncPostJson(sendMessageUrl, json.toString(), new CtripHTTPCallback() {
            // Lombok's SneakyThrows lets the IOException from body.bytes() escape without a throws
            // clause. Only JSONException is caught, but the finally block still runs in either
            // case.
            @SneakyThrows
            @Override
            public void onResponse(Response response) {
                final long httpEndTime = CTChatLogWriteUtil.getCurTime();
                LogUtils.d("sendHttpMessage response");
                CTChatLogWriteUtil.logApiPerformance("sendHttpMessage", startTime, 1);
                // Defaults describe a failed send; they stay in effect if parsing throws before
                // the success branch.
                boolean isSucc = false;
                MessageStatus sendStatus = MessageStatus.ERROR;
                String exception = "";
                int resultCode = 0;
                String msgId = null;
                String msgCreateTime = "" + message.getSentTime();
                try {
                    ResponseBody body = response.body();
                    byte[] contentByte = body.bytes();
                    String content = new String(contentByte, "utf-8");

                    LogUtils.d("sendMessage:" + content);
                    // response json
                    JSONObject jsonResponse = new JSONObject(content);
                    JSONObject responseStatus = jsonResponse.optJSONObject("status");
                    // A response without a status object counts as success, with resultCode left
                    // at 0.
                    if (responseStatus == null) {
                        isSucc = true;
                    } else {
                        exception = responseStatus.optString("msg", "send message error");
                        resultCode = responseStatus.optInt("code", 0);
                        // 单聊code==2或code==0(通杀),群聊code==3或code==0(通杀)
                        if (message.getConversationType() == ConversationType.chat && (resultCode == 2 || resultCode == 0)) {
                            isSucc = true;
                        } else if (message.getConversationType() == ConversationType.group_chat && (resultCode == 3 || resultCode == 0)) {
                            isSucc = true;
                        } else {
                            isSucc = false;
                        }

                    }

                    // sendStatus is set to SENT before msgId and msgCreateTime are read. If
                    // getString throws for a missing key, msgId stays null and the record is still
                    // written as SENT.
                    if (isSucc) {
                        sendStatus = MessageStatus.SENT;
                        msgId = jsonResponse.getString("msgId");
                        msgCreateTime = jsonResponse.getString("msgCreateTime");
                    }
                    // This monitor event is logged for every response that parses, whatever isSucc
                    // is.
                    ubtParams.put("msgId", msgId);
                    CtripActionLogUtil.logMonitor("o_imtcp_send_success", 0.0, ubtParams);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                } finally {

                    //更新本地消息扩展字段状态和消息ID(通用逻辑,无论返回结果,都更新本地消息状态)
                    List<String> recordParams = new ArrayList<>();
                    // List order is msgId, creation time, status value; on failure msgId is null
                    // and the time falls back to the message's local sent time.
                    recordParams.add(msgId);
                    recordParams.add(msgCreateTime);
                    recordParams.add(sendStatus.getValue() + "");
                    //更新为数据库为最终状态
                    CTChatMessageDbStore.instance().updateRecordForConversationId(message.getPartnerJId(), message.getLocalId(), recordParams);

                    // 回调callback
                    if (null != callback) {
                        if (sendStatus == MessageStatus.SENT) {
                            message.setMessageId(msgId);
                            message.setSendStatus(MessageSendStatus.SENT);
                            callback.onSent(message, MessageSendStatus.SENT, "send message success");
                        } else {
                            message.setSendStatus(MessageSendStatus.ERROR);
                            callback.onSent(message, MessageSendStatus.ERROR, "--request response data error");
                        }
                        // Removed only when a callback existed. With no callback there is nothing
                        // in the map for this local id to remove.
                        chatCallBacks.remove(message.getLocalId());
                    }

                    //关闭连接
                    if (null != response && null != response.body()) {
                        response.body().close();
                    }

                    // The flag is cleared and the next message started before the UBT and trace
                    // logging below, so logging does not delay the queue.
                    isSendingChatMessage = false;
                    sendChatMessageQueue();
                    // 发送结果UBT上报
                    if (isSucc) {
                        // isRetry is "1" only for code 2, which only counts as success for single
                        // chats. A success without a status object gives "0".
                        ubtParams.put("isRetry", resultCode == 2 ? "1" : "0");
                        // Duration is the millisecond difference divided by 1000; for example,
                        // 1500 becomes 1.5.
                        CtripActionLogUtil.logMonitor("o_im_http_send_success", (double) (httpEndTime - startTime) / 1000, ubtParams);
                    } else {
                        ubtParams.put("exception", exception);
                        CtripActionLogUtil.logMonitor("o_im_http_send_fail", (double) (httpEndTime - startTime) / 1000, ubtParams);
                    }

                    //埋点收集
                    final long endTime = CTChatLogWriteUtil.getCurTime();

                    if(sendStatus==MessageStatus.SENT){
                        writeLogIM(message,msgId,startTime,endTime-startTime,"success");
                    }else{
                        writeLogIM(message,msgId,startTime,endTime-startTime,"failed");
                    }

                }
            }

            @Override
            public void onFailure(Request request, IOException e) {
                LogUtils.d("sendHttpMessage onFailure");
                // An empty string stands in when there is no exception text.
                String error = ((e == null || e.toString() == null) ? "" : e.toString());
                ubtParams.put("error", error);
                // http失败的情况,如果是超时状态,说明前面tcp已经超时了
                if (message.getSendStatus() == MessageSendStatus.TIMEOUT) {
                    CtripActionLogUtil.logMonitor("o_imtcp_send_fail", 0.0, ubtParams);
                }
                CtripActionLogUtil.logMonitor("o_im_http_send_fail", (double) (System.currentTimeMillis() - startTime) / 1000, ubtParams);
                CTChatLogWriteUtil.logApiPerformance("sendHttpMessage", startTime, 0);
                //更新本地消息扩展值
                CTChatMessageDbStore.instance().updateLocalMesssageExtendStatusForConversationAndMsgId(message.getPartnerJId(), message.getLocalId(), MessageStatus.ERROR.getValue());
                if (null != callback) {
                    message.setSendStatus(MessageSendStatus.ERROR);
                    callback.onSent(message, MessageSendStatus.ERROR, "net error");
                    chatCallBacks.remove(message.getLocalId());
                }

                // Clearing the flag here keeps the queue moving after a network error.
                isSendingChatMessage = false;
                sendChatMessageQueue();

                // 收集网络失败的埋点
                final long endTime = CTChatLogWriteUtil.getCurTime();
                // Passes the local id as msgId because no server id exists after a network
                // failure.
                writeLogIM(message,message.getLocalId(),startTime,endTime-startTime,"failed");
            }
        });

        // Created on first use, and each send adds one tag.
        if (requestTagList == null) {
            requestTagList = new ArrayList<String>();
        }
        requestTagList.add(httpTag);
    }

    /**
     *收集各种消息发送成功的耗时
     */
    private void writeLogIM(CTChatMessage message,String msgId,long beginTime,long totalTime,String status){
        // Any exception while building or logging the trace is swallowed, so logging can never
        // break the send flow.
        try{
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("userinfo", CTChatLogWriteUtil.logUserInfo());
            jsonObject.put("msgId",msgId);
            jsonObject.put("msgType", CTChatMessageUtil.getCTChatMessageTypeLog(message));
            jsonObject.put("beginTime",beginTime);
            jsonObject.put("totalTime",totalTime);
            jsonObject.put("status",status);
            CtripActionLogUtil.logTrace("im_native_sendmassegetime", jsonObject.toString());
        }catch (Exception expt){}
    }



    /**
     * 发送输入状态消息
     *
     * @param partnerId
     * @param inputStatus
     */
    public void sendTypingMessageToUserId(final String partnerId, @CTChatGlobalDefs.CTChatInputStatus final int inputStatus) {
        try {
            // The facade is fetched before the connection check and is also the instance used in
            // the reconnect callback.
            final IXmppFacade xmppFacade = ConnectManager.getInstance().getXmppServiceManager(true);
            // 是否连接 如果没有连接 连接上再发
            if (ConnectManager.getInstance().isServiceConnected()) {
                xmppFacade.sendTypingMessageToUserId(partnerId,inputStatus);
            } else {
                // The typing message is attempted in the callback whatever errorCode reports.
                // Failures are only printed.
                CTChatClient.mayBeInitConnnect(new CTChatResultCallBack() {
                    @Override
                    public void onResult(ErrorCode errorCode, Object responseObject, Exception exception) {
                        try {
                            xmppFacade.sendTypingMessageToUserId(partnerId,inputStatus);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                });
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

}
