/*
 * Sends chat messages of several kinds and keeps their local database rows and send callbacks in
 * step with the result. Plain sends go through sendMessageWithTcpPipe. It uses the XMPP connection
 * when one is up, connects first when it is not, and falls back to the HTTP pipe when the connect
 * or the send fails. The HTTP pipe registers the caller's callback in chatCallBacks under the
 * local id and queues the message in chatQueue. It posts one message per call, and each response,
 * good or bad, polls the next one. Card, image, audio, speech, file and video messages first
 * upload their local file through CosManager, write the remote URL into the content, send through
 * the TCP pipe and insert the message again. File and video uploads are tracked by local id in two
 * static collections, so a repeated send hands its callback to the upload already running.
 * doOnStart must run before any HTTP send or reset, because it creates the queue and the callback
 * map.
 */
package ctrip.android.imlib.sdk.msg;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.callback.IMSendMessageCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.communication.xmpp.IMXMPPManager;
import ctrip.android.imlib.sdk.communication.xmpp.MonitorManager;
import ctrip.android.imlib.sdk.config.IMUrlConfig;
import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.constant.MessageSendStatus;
import ctrip.android.imlib.sdk.constant.MessageStatus;
import ctrip.android.imlib.sdk.cos.CosManager;
import ctrip.android.imlib.sdk.db.store.CTChatMessageDbStore;
import ctrip.android.imlib.sdk.db.util.CTChatLogger;
import ctrip.android.imlib.sdk.event.IMFileUploadEvent;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.manager.IMConnectManager;
import ctrip.android.imlib.sdk.manager.IMManager;
import ctrip.android.imlib.sdk.model.IMAudioMessage;
import ctrip.android.imlib.sdk.model.IMCardMessage;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.model.IMFileMessage;
import ctrip.android.imlib.sdk.model.IMImageMessage;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMVideoMessage;
import ctrip.android.imlib.sdk.socket.IMConnectionService;
import ctrip.android.imlib.sdk.support.CtripFileUploader;
import ctrip.android.imlib.sdk.support.CtripFileUploader.UploadFileListCallBack;
import ctrip.android.imlib.sdk.support.CtripFileUploader.UploadResultInfo;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.FileUtil;
import ctrip.android.imlib.sdk.utils.ImageUtil;
import ctrip.android.imlib.sdk.utils.MessageUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

/**
 * 消息发送管理类
 */
public class IMSendMessageManager extends IMManager {

    /**
     * Eagerly built singleton that instance() returns; the queue, callback map and failure counter
     * below belong to it.
     */
    private static IMSendMessageManager inst = new IMSendMessageManager();
    /**
     * Picked once when the class loads: nextInt(6) gives 0 to 5, so the timeout is 5 to 10
     * seconds; for example a draw of 2 gives (2 + 5) * 1000 = 7000 ms for every HTTP send in this
     * process.
     */
    private static final int HTTP_SEND_MSG_TIMEOUT_MS = (new Random().nextInt(6) + 5) * 1000;  //发送消息超时时间
    /**
     * Also picked once at class load: nextInt(3) gives 0 to 2, so this shorter timeout is 3 to 5
     * seconds, e.g. a draw of 1 gives 4000 ms.
     */
    private static final int HTTP_SEND_MSG_TIMEOUT_SHORT_MS = (new Random().nextInt(3) + 3) * 1000; //发送消息超时时间
    /**
     * Threshold between 1 and 3 inclusive; getSendMsgTimeout compares sendFailCount against it on
     * every HTTP send.
     */
    private static final int HTTP_FAIL_TIME_SWITCH = new Random().nextInt(3) + 1; //连续失败次数达到x时缩短超时时间

    private CTChatLogger logger = CTChatLogger.getLogger(IMSendMessageManager.class);
    /**
     * Collects the tag returned by each asyncPostRequest call in sendHttpMessage; the list is
     * created lazily on the first HTTP send.
     */
    private List<String> requestTagList;
    /**
     * FIFO of messages waiting for the HTTP pipe; created in doOnStart and emptied by reset, and
     * each sendChatMessageQueue call takes at most one message from it.
     */
    private ConcurrentLinkedQueue<IMMessage> chatQueue;
    /**
     * Send callbacks keyed by message local id; an entry is removed once its callback has been
     * told the HTTP result.
     */
    private ConcurrentHashMap<String, IMSendMessageCallBack> chatCallBacks;
    /**
     * Count of consecutive HTTP send failures; it is set to 0 on start, on reset and on any
     * response that arrives with a body, and raised by one on each failed request.
     */
    private int sendFailCount = 0;
    /**
     * Static and shared by all callers: local ids of file and video messages whose upload is still
     * running. Created lazily in updateUploadStatus.
     */
    public static List<String> fileUploadingList = null;
    /**
     * Static map from local id to the uploader running for that message, so a second send of the
     * same message can reuse the upload; created lazily in updateUploadStatus.
     */
    public static Map<String, CtripFileUploader> fileUploadingInstance = null;

    public static IMSendMessageManager instance() {
        return inst;
    }

    // when the service started
    @Override
    public void doOnStart() {
        // Fresh collections replace any old ones, so messages still queued from an earlier start
        // are dropped rather than resent.
        sendFailCount = 0;
        chatQueue = new ConcurrentLinkedQueue<>();
        chatCallBacks = new ConcurrentHashMap<>();
    }

    @Override
    public void reset() {
        // Empties the existing collections instead of replacing them; it relies on doOnStart
        // having created chatQueue and chatCallBacks first.
        sendFailCount = 0;
        chatQueue.clear();
        chatCallBacks.clear();
    }

    /**
     * Send a message.
     *
     * @param message  message obj
     * @param callBack message send status feedback
     */
    public void sendMessageWithTcpPipe(final IMMessage message, final IMSendMessageCallBack callBack) {
        // The caller's callBack is not handed to the XMPP manager on the TCP path; it only matters
        // if the message falls back to sendMessageWithHttpPipe.
        logger.d("sendMessageWithTcpPipe in...");
        try {
            final IMXMPPManager xmppManager = IMConnectManager.instance().getXmppManager(true);
            boolean isConnected = IMConnectManager.instance().isConnected();
            // When already connected the message goes straight to the XMPP manager; any exception
            // from that call is caught below and turns into an HTTP send.
            if (isConnected) {
                xmppManager.sendMessage(message);
            } else {
                // When not connected, connect(false, ...) is attempted first. On SUCCESS the
                // message is sent over XMPP; any other error code, or an exception while sending,
                // routes it to the HTTP pipe. The override uses the captured final message, not
                // the field that MessageResultCallBack stores.
                IMSDK.getService(IMConnectionService.class).connect(false, new MessageResultCallBack(message) {
                    @Override
                    public void onResult(ErrorCode errCode, Object resultObject, Exception exception) {
                        try {
                            if (errCode == ErrorCode.SUCCESS) {
                                xmppManager.sendMessage(message);
                            } else {
                                sendMessageWithHttpPipe(message, callBack);
                            }
                        } catch (Exception ex) {
                            sendMessageWithHttpPipe(message, callBack);
                        }
                    }
                });
            }
        } catch (Exception e) {
            //Tcp出现异常时改用Http发送
            sendMessageWithHttpPipe(message, callBack);
        }
    }

    /**
     * send message with HTTP pip
     *
     * @param message  message obj
     * @param callBack message send status feedback
     */
    public void sendMessageWithHttpPipe(IMMessage message, IMSendMessageCallBack callBack) {
        // A null callBack removes whatever callback was stored for this local id, so a later HTTP
        // result for the message cannot fire a stale callback left by an earlier send.
        logger.d("sendMessageWithHttpPipe in...");
        if (callBack != null) {
            chatCallBacks.put(message.getLocalId(), callBack);
        } else {
            chatCallBacks.remove(message.getLocalId());
        }
        // The queue check stops the same message from being queued twice, and the in-queue time is
        // stamped only on first queueing. The cost time logged in sendHttpMessage is therefore
        // measured from that first moment.
        if (!chatQueue.contains(message)) {
            message.setHttpInQueueTime(System.currentTimeMillis());
            chatQueue.add(message);
        }
        // Only the head of the queue is sent, which may be an older message than the one just
        // added; the rest go out one by one as each HTTP response comes back.
        sendChatMessageQueue();
    }

    private void sendChatMessageQueue() {
        // poll can still return null if another thread took the last message between isEmpty and
        // poll, so the null check guards that race.
        if (!chatQueue.isEmpty()) {
            IMMessage chatMessage = chatQueue.poll();
            if (chatMessage != null) {
                sendHttpMessage(chatMessage);
            }
        }
    }

    /**
     * Builds the POST body for the HTTP send endpoint from the message's ids, timestamp, partner
     * and XMPP-form body, plus the conversation type, resource, thread id, message type and biz
     * type.
     */
    private HashMap<String, Object> httpRequestWithMessage(IMMessage message) {
        HashMap<String, Object> request = new HashMap<>();
        request.put("localId", message.getLocalId());
        request.put("localTimeStamp", message.getSentTime());
        request.put("partnerJid", message.getPartnerJId());
        request.put("messageBody", MessageUtil.getXmppMessageBody(message, true));

        // Conversation types other than CHAT and GROUP_CHAT are sent with an empty type string.
        String type = "";
        if (message.getConversationType() == ConversationType.CHAT) {
            type = "chat";
        } else if (message.getConversationType() == ConversationType.GROUP_CHAT) {
            type = "groupchat";
        }
        request.put("type", type);

        request.put("subject", "");
        request.put("resource", MonitorManager.CLIENT_RESOURCE);

        request.put("threadId", message.getThreadId());

        // Both values are parsed from strings. If the message type is not numeric, the exception
        // skips biztype as well; if only biztype fails, msgType stays in the request.
        try {
            request.put("msgType", Integer.valueOf(MessageUtil.getXmppMessageType(message)));
            request.put("biztype", Integer.valueOf(message.getBizType()));
        } catch (NumberFormatException ignored) {
        }

        return request;
    }

    /**
     * Starts the tracking parameters for one HTTP send with sendType fixed to "http". The response
     * handler later adds chatType, msgId, err_code, err_msg or error to the same map.
     */
    private Map<String, String> initUBTActionParams(IMMessage message) {
        Map<String, String> ubtParams = new HashMap<>();
        ubtParams.put("localId", message.getLocalId());
        ubtParams.put("sendType", "http");
        ubtParams.put("bizType", message.getBizType());
        ubtParams.put("msgFrom", message.getSenderJId());
        ubtParams.put("msgTo", message.getPartnerJId());
        ubtParams.put("type", MessageUtil.getXmppMessageType(message));
        return ubtParams;
    }

    // use the shorter timeout after repeated send failures
    private int getSendMsgTimeout() {
        // Example: with HTTP_FAIL_TIME_SWITCH = 2, the first two sends after a failure-free run
        // use the long timeout, and after two consecutive failures the next send uses the short
        // one. One successful response resets the count and restores the long timeout.
        return sendFailCount >= HTTP_FAIL_TIME_SWITCH ? HTTP_SEND_MSG_TIMEOUT_SHORT_MS : HTTP_SEND_MSG_TIMEOUT_MS;
    }

    /**
     * Posts one message over HTTP and, in the response handler, updates its database row, fires
     * and drops its callback, logs timing metrics and moves on to the next queued message.
     */
    private void sendHttpMessage(IMMessage message) {
        logger.d("sendHttpMessage in...");
        final long startTime = System.currentTimeMillis();
        String httpUrl = IMUrlConfig.getSendHttpMessageUrl();
        HashMap<String, Object> request = httpRequestWithMessage(message);
        final IMMessage msg = message;

        // The callback is looked up once, when the request is made. A callback registered for this
        // local id after this point is not used for this response.
        IMSendMessageCallBack tmpCallBack = null;
        if (chatCallBacks != null && chatCallBacks.containsKey(message.getLocalId())) {
            tmpCallBack = chatCallBacks.get(message.getLocalId());
        }

        final IMSendMessageCallBack callBack = tmpCallBack;
        final Map<String, String> ubtParams = initUBTActionParams(message);

        // The request runs asynchronously with the timeout chosen by getSendMsgTimeout; all result
        // handling happens in this callback.
        final String tag = IMHttpClientManager.instance().asyncPostRequest(httpUrl, request, new IMResultCallBack<JSONObject>() {
            @Override
            public void onResult(ErrorCode errCode, JSONObject object, Exception exception) {
                long endTime = System.currentTimeMillis();
                // the cost during TCP disconnect time will be removed, so that we can have an exactly cost time
                long costTime = endTime - (startTime - msg.getHttpInQueueTime()) - msg.getTcpSendTimeTime();
                // A zero TCP send time means none was recorded, so the cost is simply the time
                // since the message entered the queue; with the numbers above, 5000 - 1000 = 4000
                // ms.
                if (msg.getTcpSendTimeTime() == 0) {
                    costTime = endTime - msg.getHttpInQueueTime();
                }
                // Time spent on this HTTP request alone, from post to response; with the numbers
                // above it is 2000 ms.
                long httpCostTime = endTime - startTime;
                // A SUCCESS code with a body counts as a delivered request. The failure counter is
                // reset even if the server's status later marks the message as not sent.
                if (errCode == ErrorCode.SUCCESS && object != null) { // send success
                    logger.d("sendHttpMessage response");
                    sendFailCount = 0;
                    boolean isSuccess = false;
                    MessageStatus status = MessageStatus.ERROR;
                    String error = "";
                    int code = 0;
                    String id = msg.getLocalId();
                    String timeTamp = "" + msg.getSentTime();
                    String messageId = "";
                    JSONObject statusObj = object.optJSONObject("status");
                    // A response with no status object is taken as sent.
                    if (statusObj == null) {
                        isSuccess = true;
                    } else {
                        error = statusObj.optString("msg", "send message error");
                        code = statusObj.optInt("code", 0);
                        // Code 0 is accepted for both conversation types, code 2 only for CHAT and
                        // code 3 only for GROUP_CHAT. For example, a CHAT message answered with
                        // code 3 stays ERROR, and any other conversation type with a status object
                        // never counts as sent.
                        if (msg.getConversationType() == ConversationType.CHAT && (code == 2 || code == 0)) {
                            ubtParams.put("chatType", "chat");
                            isSuccess = true;
                        } else if (msg.getConversationType() == ConversationType.GROUP_CHAT && (code == 3 || code == 0)) {
                            ubtParams.put("chatType", "groupchat");
                            isSuccess = true;
                        }
                    }
                    if (isSuccess) {
                        status = MessageStatus.SENT;
                    }

                    // The server id and create time are read whatever the status; optString yields
                    // an empty string when a field is absent.
                    messageId = object.optString("msgId");
                    String serverSendTime = object.optString("msgCreateTime");

                    ubtParams.put("msgId", messageId);
                    ubtParams.put("localId", msg.getLocalId());

                    // The new server id, the server send time and the numeric status are passed to
                    // the store as a positional list in this order, keyed by partner and local id.
                    List<String> values = new ArrayList<>();
                    values.add(messageId);
                    values.add(serverSendTime);
                    values.add(status.getValue() + "");
                    CTChatMessageDbStore.instance().updateRecordForConversationId(msg.getPartnerJId(), id, values);

                    // The message object is updated and the callback is told SENT or ERROR before
                    // its entry is removed. With no callback, no entry exists, because a null
                    // callback removed it at queue time.
                    if (callBack != null) {
                        if (status == MessageStatus.SENT) {
                            msg.setMessageId(messageId);
                            msg.setSendStatus(MessageSendStatus.SENT);
                            callBack.onSent(msg, MessageSendStatus.SENT, "send message success");
                        } else {
                            msg.setSendStatus(MessageSendStatus.ERROR);
                            callBack.onSent(msg, MessageSendStatus.ERROR, "--request response data error");
                        }
                        chatCallBacks.remove(msg.getLocalId());
                    }

                    // Sends the next queued message now that this one has its answer, which keeps
                    // the HTTP pipe to one message in flight per response.
                    sendChatMessageQueue();
                    // Each successful HTTP response also asks the XMPP manager to check its
                    // connection, tagged as coming from the HTTP send path.
                    IMXMPPManager.instance().checkConnection("http_send");
                    ubtParams.put("err_code", code + "");
                    ubtParams.put("err_msg", error);
                    // A nonzero code is logged as an exception metric even when it was accepted,
                    // such as code 2 on a chat. All timings are logged in seconds, e.g. 2500 ms
                    // becomes 2.5.
                    if (code != 0) {
                        IMActionLogUtil.logMetrics("o_imtcp_send_exception", costTime / 1000.0, ubtParams);
                    }
                    IMActionLogUtil.logMonitor("o_imtcp_send_success", costTime / 1000.0, ubtParams);
                    IMActionLogUtil.logMetrics("o_im_http_send_success_tcpretry", httpCostTime / 1000.0, ubtParams);
                } else {// send failure
                    logger.d("sendHttpMessage onFailure");
                    // Raising the counter here is what later switches getSendMsgTimeout to the
                    // short timeout.
                    sendFailCount += 1;
                    String id = msg.getLocalId();
                    // The stored row is marked ERROR by partner and local id, so it reflects the
                    // failure even when no callback was registered.
                    CTChatMessageDbStore.instance().updateLocalMesssageExtendStatusForConversationAndLocalID(msg.getPartnerJId(),
                            id, MessageStatus.ERROR.getValue());
                    if (callBack != null) {
                        msg.setSendStatus(MessageSendStatus.ERROR);
                        callBack.onSent(msg, MessageSendStatus.ERROR, "net error");
                        chatCallBacks.remove(msg.getLocalId());
                    }

                    // The queue keeps draining after a failure, so one bad request does not stall
                    // the messages behind it.
                    sendChatMessageQueue();
                    // The exception text goes into the tracking parameters, or an empty string
                    // when the failure came without an exception.
                    ubtParams.put("error", exception == null ? "" : exception.toString());
                    IMActionLogUtil.logMonitor("o_imtcp_send_fail", costTime / 1000.0, ubtParams);
                    IMActionLogUtil.logMetrics("o_im_http_send_fail_tcpretry", httpCostTime / 1000.0, ubtParams);
                }
            }
        }, getSendMsgTimeout());

        if (requestTagList == null) {
            requestTagList = new ArrayList<>();
        }
        requestTagList.add(tag);
    }


    /**
     * send a type message
     *
     * @param targetId      Partner id
     * @param inputStatus   the input status
     * @param conversationType message type
     */
    public void sendTypingMessageToUserId(final String targetId, final int inputStatus, final ConversationType conversationType) {
        // Sends a typing status over XMPP only; there is no HTTP fallback, and every error is just
        // printed.
        logger.d("sendTypingStatus in... & targetId = " + targetId + ", inputStatus = " + inputStatus);
        try {
            final IMXMPPManager xmppManager = IMConnectManager.instance().getXmppManager(true);
            boolean isConnected = IMConnectManager.instance().isConnected();
            if (isConnected) {
                xmppManager.sendTypingMessageToUserId(targetId, inputStatus, conversationType);
            } else {
                IMSDK.getService(IMConnectionService.class).connect(false, new IMResultCallBack() {
                    @Override
                    public void onResult(ErrorCode errCode, Object resultObject, Exception exception) {
                        try {
                            // The typing message is attempted after connect returns whatever the
                            // error code, and a failure is only printed.
                            xmppManager.sendTypingMessageToUserId(targetId, inputStatus, conversationType);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Revoke a sent message.
     *
     * @param message      messageContent
     * @param resultCallBack result callback
     */
    public void revokeMessage(final IMMessage message, final IMResultCallBack<IMMessage> resultCallBack) {

        // A null message, or a message id of "-1", is rejected without a request. The callback
        // then gets EXCEPTION together with the message, which may be null.
        if (message == null || "-1".equals(message.getMessageId())) {
            if (resultCallBack != null) {
                resultCallBack.onResult(IMResultCallBack.ErrorCode.EXCEPTION, message, new Exception("message param error"));
            }
            return;
        }
        String httpUrl = IMUrlConfig.getRevokeMessageURL();
        HashMap<String, Object> request = new HashMap<>();
        request.put("messageId", message.getMessageId());
        request.put("partnerId", message.getPartnerJId());
        // Any conversation type other than GROUP_CHAT is sent as "chat".
        request.put("chatType", (message.getConversationType() == ConversationType.GROUP_CHAT) ? "groupchat" : "chat");

        IMHttpClientManager.instance().asyncPostRequest(httpUrl, request, new IMResultCallBack<JSONObject>() {
            @Override
            public void onResult(ErrorCode errCode, JSONObject object, Exception exception) {
                // Only a SUCCESS result marks the stored row MINEREVOKE, looked up by server
                // message id rather than local id, and sets SELF_REVOKE on the object. The
                // callback always gets the original error code and exception, and the request uses
                // a fixed 15000 ms timeout.
                if (errCode == ErrorCode.SUCCESS) {
                    CTChatMessageDbStore.instance().updateLocalMesssageExtendStatusForConversationAndMsgId(message.getPartnerJId(), message.getMessageId(), MessageStatus.MINEREVOKE.getValue());
                    message.setSendStatus(MessageSendStatus.SELF_REVOKE);
                }
                if (resultCallBack != null) {
                    resultCallBack.onResult(errCode, message, exception);
                }
            }
        }, 15000);
    }


    /**
     * Send a card message.
     *
     * @param message  message obj
     * @param callBack message send status feedback
     */
    public void sendCardMessage(final IMMessage message, final IMSendMessageCallBack callBack) {
        // A card with no picture is sent as it is. A picture path is first uploaded, and the card
        // is sent once its image URL points at the uploaded file.
        logger.d("sendCardMessage in...");
        if (message == null) {
            logger.e("sendCardMessage exception with null message");
            if (callBack != null) {
                callBack.onSent(message, MessageSendStatus.ERROR, "illegal message : message can't be null.");
            }
            return;
        }
        // The cast assumes the content is an IMCardMessage; other content types throw
        // ClassCastException here.
        final IMCardMessage messageContent = (IMCardMessage) message.getContent();
        if (messageContent == null) {
            logger.e("sendCardMessage exception with null message content");
            if (callBack != null) {
                callBack.onSent(message, MessageSendStatus.ERROR, "illegal message content  : message content can't be null.");
            }
            return;
        }
        String pictureBase64 = messageContent.getImageBase64();
        if (TextUtils.isEmpty(pictureBase64)) {
            sendMessageWithTcpPipe(message, callBack);
        } else {
            if (pictureBase64.startsWith("file://")) {
                pictureBase64 = pictureBase64.substring("file://".length());
            }
            final String imgPath = pictureBase64;
            uploadAndSendCarMessage(message, imgPath, callBack);
        }
    }

    /**
     * Uploads the card picture as a one-element list, so listSize is always 1. The complete
     * callback must return exactly one result or the send is treated as failed.
     */
    private void uploadAndSendCarMessage(final IMMessage message, final String imgPath, final IMSendMessageCallBack callBack) {
        logger.d("uploadAndSendCarMessage in...");
        List<String> imagePathList = new ArrayList<>();
        imagePathList.add(imgPath);
        final int listSize = imagePathList.size();
        CosManager.instance().uploadImageFileList(imagePathList, new UploadFileListCallBack() {
            @Override
            public void process(UploadResultInfo uploadResultInfo) {
                logger.d("uploadAndSendCarMessage & uploadImage process--uploadResult-" + uploadResultInfo.uploadResult);
            }

            @Override
            public void complete(ArrayList<UploadResultInfo> infoList) {
                logger.d("uploadAndSendCarMessage & uploadImage  complete--infoList-" + (infoList == null ? "null" : infoList.size()));
                // A null result list or a count other than one marks the message ERROR, reports it
                // through callBack and updates the stored row.
                if (infoList == null || listSize != infoList.size()) {
                    logger.d("uploadPicture onFailure: image upload return null list");
                    message.setSendStatus(MessageSendStatus.ERROR);
                    callBack.onSent(message, MessageSendStatus.ERROR, "uploadPicture onFailure: image upload return null list");
                    doSendMessageFailed(message);
                    return;
                }
                try {
                    UploadResultInfo result = infoList.get(0);
                    if (result.uploadResult) {
                        ImageUtil.getImageOpts(imgPath);
                        ImageUtil.getThumbnailSizeForServer(imgPath);
                        String servicePath = result.remoteFilePath;
                        logger.d("uploadPicture complete and servicePath---" + servicePath);
                        IMCardMessage messageContent = (IMCardMessage) message.getContent();
                        // The uploaded file's remote path becomes both the card's image URL and
                        // its click URL.
                        messageContent.setImageUrl(servicePath);
                        messageContent.setClickUrl(servicePath);
                        message.setContent(messageContent);
                        // send
                        sendMessageWithTcpPipe(message, callBack);
                        // The message is sent first and then inserted again, so the stored copy
                        // holds the remote URLs rather than the local picture path.
                        CTChatMessageDbStore.instance().insertMessage(message);
                    } else {
                        logger.d("uploadPicture onFailure:--uploadResultInfo.uploadResult: false");
                        message.setSendStatus(MessageSendStatus.ERROR);
                        callBack.onSent(message, MessageSendStatus.ERROR, "uploadPicture onFailure:--uploadResultInfo.uploadResult: false");
                        doSendMessageFailed(message);
                    }
                } catch (Exception e) {
                    logger.d("uploadPicture onFailure:--parse image upload exception:");
                    message.setSendStatus(MessageSendStatus.ERROR);
                    callBack.onSent(message, MessageSendStatus.ERROR, "uploadPicture onFailure:--parse image upload exception:");
                    doSendMessageFailed(message);
                }
            }
        });
    }

    /**
     * Send a image message.
     *
     * @param message  message obj
     * @param callBack message send status feedback
     */
    public void sendImageMessage(final IMMessage message, final IMSendMessageCallBack callBack) {
        logger.d("sendImageMessage in...");
        if (message == null) {
            logger.e("sendImageMessage exception with null message");
            if (callBack != null) {
                callBack.onSent(message, MessageSendStatus.ERROR, "illegal message : message can't be null.");
            }
            return;
        }
        IMImageMessage messageContent = (IMImageMessage) message.getContent();
        if (messageContent == null) {
            logger.e("sendCardMessage exception with null message content");
            if (callBack != null) {
                callBack.onSent(message, MessageSendStatus.ERROR, "illegal message content  : message content can't be null.");
            }
            return;
        }
        String onlineImage = messageContent.getImageUrl();
        String onlineThumb = messageContent.getThumbUrl();

        // if valid online image & thumbImage, just send message
        boolean validOnlineImage = !TextUtils.isEmpty(onlineImage) && StringUtil.isUrl(onlineImage) && !TextUtils.isEmpty(onlineThumb) && StringUtil.isUrl(onlineThumb);
        // Both the image URL and the thumbnail URL must be non-empty and pass StringUtil.isUrl; if
        // either fails, the branches below decide whether to upload.
        if (validOnlineImage) {
            logger.d("valid online image , just send message directly");
            sendMessageWithTcpPipe(message, callBack);
            return;
        }

        logger.d("invalid online image , check whether need upload image");
        String onlineImageUrl = messageContent.getImageUrl();
        String onlineThumbUrl = messageContent.getThumbUrl();
        String localImagePath = messageContent.getImagePath();

        if (!TextUtils.isEmpty(onlineImageUrl)) { // has online imageUrl, check whether the url valid
            logger.d("imageMessageContent's online imageUrl is not null");
            if (onlineImageUrl.startsWith("file://")) {
                logger.d("start upload image");
                // SENDING is reported before the upload starts, so the caller sees the message in
                // progress while the file is transferred.
                callBack.onSent(message, MessageSendStatus.SENDING, "sending...");
                // upload image to service
                onlineImageUrl = onlineImageUrl.substring("file://".length());
                if (onlineThumbUrl != null && onlineThumbUrl.startsWith("file://")) {
                    onlineThumbUrl = onlineThumbUrl.substring("file://".length());
                }
                uploadAndSendImageMessage(message, onlineImageUrl, onlineThumbUrl, callBack);
            } else {
                try {
                    logger.d("send message directly");
                    callBack.onSent(message, MessageSendStatus.SENDING, "sending...");
                    // The direct send happens only when the local id is non-empty and not "-1".
                    if (!TextUtils.isEmpty(message.getLocalId()) && !"-1".equals(message.getLocalId())) {
                        sendMessageWithTcpPipe(message, callBack);
                    }
                } catch (Exception e) {
                    logger.e("throw exception; message = " + e.getMessage());
                    message.setSendStatus(MessageSendStatus.ERROR);
                    callBack.onSent(message, MessageSendStatus.ERROR, "sendMessage onFailure:--exception:" + e.getMessage());
                    doSendMessageFailed(message);
                }
            }
        } else { // no online imageUrl , use local image path
            // With neither an online URL nor a local path there is nothing to upload, so the
            // message fails with ERROR and its stored row is updated.
            if (TextUtils.isEmpty(localImagePath)) {
                logger.d("both online imageUrl and localImagePath is invalid");
                message.setSendStatus(MessageSendStatus.ERROR);
                callBack.onSent(message, MessageSendStatus.ERROR, "图片地址为空");
                doSendMessageFailed(message);
                return;
            }
            logger.d("imageMessageContent's localImagePath is not null");
            // The current millis name a fresh temp folder under ImageUtil.TEMP_FOLDER. Example:
            // imgTmp<millis>/thumbnail_img_<millis>.jpg and
            // imgTmp<millis>/upload_img_<millis>.jpg.
            String uuid = String.valueOf(System.currentTimeMillis());
            // 相对路径 + 文件名
            String createThumbPath = ImageUtil.createThumbnail(localImagePath, ImageUtil.TEMP_FOLDER + File.separator + "imgTmp" + uuid + File.separator + "thumbnail_img_" + uuid + ".jpg");
            // Send compressed pictures，less than maxSize
            String createUploadPath = ImageUtil.createUploadImage(localImagePath, ImageUtil.TEMP_FOLDER + File.separator + "imgTmp" + uuid + File.separator + "upload_img_" + uuid + ".jpg", ImageUtil.DEFAULT_MAX_UPLOAD_SIZE);

            // The thumbnail's width and height are read from the generated thumbnail file and
            // stored on the content below.
            BitmapFactory.Options thumbOpts = ImageUtil.getImageOpts(createThumbPath);
            messageContent.setThumbUrl("file://" + createThumbPath);
            messageContent.setImageUrl("file://" + createUploadPath);
            messageContent.setImagePath(createUploadPath);
            messageContent.setThumbPath(createThumbPath);
            messageContent.setThumbWidth(thumbOpts.outWidth);
            messageContent.setThumbHeight(thumbOpts.outHeight);
            message.setContent(messageContent);
            // The message row is inserted before uploading, so doSendMessageFailed and the later
            // insert after sending have a row for this local id to act on.
            boolean isInsertSuccess = CTChatMessageDbStore.instance().insertMessage(message);
            //insert Message to Database before uploading
            if (isInsertSuccess) {
                logger.d("sending message");
                callBack.onSent(message, MessageSendStatus.SENDING, "sending...");
                uploadAndSendImageMessage(message, createUploadPath, createThumbPath, callBack);
            } else {
                logger.d("insert message to local db failed");
                message.setSendStatus(MessageSendStatus.ERROR);
                callBack.onSent(message, MessageSendStatus.ERROR, "insert local db failed");
                doSendMessageFailed(message);
            }
        }
    }

    /**
     * Uploads only the main image. The thumbnail URL sent to the partner is derived from the
     * remote path and the local thumbnail's size string.
     */
    private void uploadAndSendImageMessage(final IMMessage message, final String imgPath, final String thumbImgPath, final IMSendMessageCallBack callBack) {
        logger.d("uploadAndSendImageMessage in...");
        List<String> imagePathList = new ArrayList<>();
        imagePathList.add(imgPath);
        final int listSize = imagePathList.size();
        CosManager.instance().uploadImageFileList(imagePathList, new UploadFileListCallBack() {
            @Override
            public void process(UploadResultInfo uploadResultInfo) {
                if (uploadResultInfo != null) {
                    logger.d("uploadAndSendImageMessage & uploadImage process--uploadResult-" + uploadResultInfo.uploadResult);
                }
            }

            @Override
            public void complete(ArrayList<UploadResultInfo> infoList) {
                // A missing result list, or one whose size is not 1, is treated as an upload
                // failure.
                if (infoList == null || listSize != infoList.size()) {
                    logger.d("uploadPicture onFailure: image upload return null list");
                    message.setSendStatus(MessageSendStatus.ERROR);
                    callBack.onSent(message, MessageSendStatus.ERROR, "uploadPicture onFailure: image upload return null list");
                    doSendMessageFailed(message);
                    return;
                }
                logger.d("uploadAndSendImageMessage & uploadImage  complete--infoList-" + infoList.size());
                try {
                    UploadResultInfo result = infoList.get(0);
                    if (result.uploadResult) {
                        // Both the thumbnail's dimensions and the size string come from the local
                        // thumbnail file, not from the uploaded image.
                        BitmapFactory.Options thumbOpts = ImageUtil.getImageOpts(thumbImgPath);
                        String sWidth = ImageUtil.getThumbnailSizeForServer(thumbImgPath);
                        String thumbnailUrlBody = null;
                        String servicePath = result.remoteFilePath;
                        logger.d("uploadPicture complete and servicePath---" + servicePath);
                        // The size string is inserted before the last dot. For example, a remote
                        // path "img/a.b.jpg" and a size string "S" give "img/a.bS.jpg"; a path
                        // without a dot leaves the thumbnail URL null.
                        if (!TextUtils.isEmpty(servicePath) && !TextUtils.isEmpty(servicePath) && servicePath
                                .contains(".")) {
                            int position = servicePath.lastIndexOf(".");
                            String headStr = servicePath.substring(0, position);
                            String tailstr = servicePath.substring(position, servicePath.length());
                            thumbnailUrlBody = headStr + sWidth + tailstr;

                            logger.d("uploadPicture  complete and thumbnailUrlBody---" + thumbnailUrlBody);
                        }

                        IMImageMessage messageContent = (IMImageMessage) message.getContent();
                        messageContent.setImageUrl(servicePath);
                        // The thumbnail URL is replaced even when it is null, so a remote path
                        // without an extension clears any earlier local thumbnail URL.
                        messageContent.setThumbUrl(thumbnailUrlBody);
                        message.setContent(messageContent);
                        // send
                        sendMessageWithTcpPipe(message, callBack);
                        // update Message
                        messageContent.setThumbWidth(thumbOpts.outWidth);
                        // The thumbnail dimensions are set on the same content object after the
                        // send call and before the insert, so the stored row carries them.
                        messageContent.setThumbHeight(thumbOpts.outHeight);
                        CTChatMessageDbStore.instance().insertMessage(message);
                    } else {
                        logger.d("uploadPicture onFailure:--uploadResultInfo.uploadResult: false");
                        message.setSendStatus(MessageSendStatus.ERROR);
                        callBack.onSent(message, MessageSendStatus.ERROR, "uploadPicture onFailure:--uploadResultInfo.uploadResult: false");
                        doSendMessageFailed(message);
                    }
                } catch (Exception e) {
                    logger.d("uploadPicture onFailure:--parse image upload exception:");
                    message.setSendStatus(MessageSendStatus.ERROR);
                    callBack.onSent(message, MessageSendStatus.ERROR, "uploadPicture onFailure:--parse image upload exception:");
                    doSendMessageFailed(message);
                }
            }
        });
    }

    /**
     * Only marks the stored row ERROR by partner and local id. Callers set the send status and
     * notify their callback themselves before calling it.
     */
    private void doSendMessageFailed(IMMessage message) {
        logger.d("doSendMessageFailed in ...");
        String id = message.getLocalId();
        CTChatMessageDbStore.instance().updateLocalMesssageExtendStatusForConversationAndLocalID(message.getPartnerJId(), id, MessageStatus.ERROR.getValue());
    }

    /**
     * Send a AudioMessage.
     *
     * @param message  message obj
     * @param callBack message send status feedback
     */
    public void sendAudioMessage(final IMMessage message, final IMSendMessageCallBack callBack) {
        // An audio message needs a positive duration. A valid online URL is sent directly;
        // otherwise the local path is uploaded.
        logger.d("sendAudioMessage in...");
        if (message == null) {
            logger.e("sendAudioMessage exception with null message");
            if (callBack != null) {
                callBack.onSent(message, MessageSendStatus.ERROR, "illegal message : message can't be null.");
            }
            return;
        }
        IMAudioMessage messageContent = (IMAudioMessage) message.getContent();

        if (messageContent == null) {
            logger.e("sendCardMessage exception with null message content");
            if (callBack != null) {
                callBack.onSent(message, MessageSendStatus.ERROR, "illegal message content  : message content can't be null.");
            }
            return;
        } else if (messageContent.getDuration() <= 0) {
            logger.d("音频时间 <= 0");
            callBack.onSent(message, MessageSendStatus.ERROR, "音频时间<=0");
            doSendMessageFailed(message);
            return;
        }

        String onlineAudio = messageContent.getUrl();
        // An online URL that is empty or fails StringUtil.isUrl counts as missing, so the local
        // file path decides whether an upload is possible.
        if (TextUtils.isEmpty(onlineAudio) || !StringUtil.isUrl(onlineAudio)) { // no online Url, need upload audio
            String localAudioPath = messageContent.getPath();
            if (TextUtils.isEmpty(localAudioPath)) { // both online url and local path invalid
                logger.d("both audio online and local url invalid");
                callBack.onSent(message, MessageSendStatus.ERROR, "音频时间<=0");
                doSendMessageFailed(message);
            } else {
                uploadAndSendAudioMessage(message, callBack);
            }
        } else {
            logger.d("valid audio online url and duration, send message directly。");
            sendMessageWithTcpPipe(message, callBack);
        }
    }

    /**
     * Reads the local path from the content again and uploads it as a one-element voice list, so
     * listSize is 1.
     */
    private void uploadAndSendAudioMessage(final IMMessage message, final IMSendMessageCallBack callBack) {
        logger.d("uploadAndSendAudioMessage in...");
        IMAudioMessage messageContent = (IMAudioMessage) message.getContent();
        List<String> audioPathList = new ArrayList<>();
        audioPathList.add(messageContent.getPath());
        final int listSize = audioPathList.size();
        CosManager.instance().uploadVoiceFileList(audioPathList, new UploadFileListCallBack() {
            @Override
            public void process(UploadResultInfo uploadResultInfo) {
                if (uploadResultInfo != null) {
                    logger.d("uploadAndSendAudioMessage & uploadVoice process--uploadResult-" + uploadResultInfo.uploadResult);
                }
            }

            @Override
            public void complete(ArrayList<UploadResultInfo> infoList) {
                if (infoList == null || listSize != infoList.size()) {
                    logger.d("uploadAudio onFailure: audio upload return null list");
                    message.setSendStatus(MessageSendStatus.ERROR);
                    callBack.onSent(message, MessageSendStatus.ERROR, "uploadVoice onFailure");
                    doSendMessageFailed(message);
                    return;
                }
                logger.d("uploadAndSendAudioMessage & uploadVoice complete--infoList-" + infoList.size());
                try {
                    UploadResultInfo result = infoList.get(0);
                    if (result.uploadResult) {
                        String servicePath = result.remoteFilePath;
                        IMAudioMessage messageContent = (IMAudioMessage) message.getContent();
                        // The remote path becomes the audio URL, and its file name, taken by
                        // FileUtil.getFileName, becomes the content's file name.
                        messageContent.setUrl(servicePath);
                        messageContent.setFileName(FileUtil.getFileName(servicePath));
                        logger.d("uploadVoice complete and servicePath---" + servicePath);
                        message.setContent(messageContent);
                        // send
                        sendMessageWithTcpPipe(message, callBack);
                        // update Message
                        CTChatMessageDbStore.instance().insertMessage(message);
                    } else {
                        logger.d("uploadVoice onFailure:--uploadResultInfo.uploadResult: false");
                        message.setSendStatus(MessageSendStatus.ERROR);
                        callBack.onSent(message, MessageSendStatus.ERROR, "uploadVoice onFailure:--uploadResultInfo.uploadResult: false");
                        doSendMessageFailed(message);
                    }
                } catch (Exception e) {
                    logger.d("uploadVoice onFailure:--exception:" + e.getMessage());
                    message.setSendStatus(MessageSendStatus.ERROR);
                    callBack.onSent(message, MessageSendStatus.ERROR, "uploadVoice onFailure:--exception:" + e.getMessage());
                    doSendMessageFailed(message);
                }
            }
        });
    }

    /**
     * Send a speechMessage.
     *
     * @param message  message obj
     * @param callBack message send status feedback
     */
    public void sendSpeechMessage(final IMMessage message, final IMSendMessageCallBack callBack) {
        // The speech content is a JSON string whose "ext" object holds "url" and "duration", for
        // example {"ext":{"url":"/data/a.amr","duration":3}}. The URL may be a local path to
        // upload or a remote URL to send directly.
        logger.d("sendSpeechMessage in...");
        if (message == null) {
            logger.e("sendSpeechMessage exception with null message");
            if (callBack != null) {
                callBack.onSent(message, MessageSendStatus.ERROR, "illegal message : message can't be null.");
            }
            return;
        }
        IMCustomMessage messageContent = (IMCustomMessage) message.getContent();

        if (messageContent == null) {
            logger.e("sendSpeechMessage exception with null message content");
            if (callBack != null) {
                callBack.onSent(message, MessageSendStatus.ERROR, "illegal message content  : message content can't be null.");
            }
            return;
        } else {
            String localFilePath = "";
            int duration = 0;
            // A content string that is not JSON, or has no "ext" object, leaves duration at 0, so
            // the send fails in the check below.
            try {
                JSONObject ext = (new JSONObject(messageContent.getContent())).getJSONObject("ext");
                localFilePath = ext.optString("url");
                duration = ext.optInt("duration", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (duration <= 0) {
                logger.d("音频时间 <= 0");
                callBack.onSent(message, MessageSendStatus.ERROR, "音频时间<=0");
                doSendMessageFailed(message);
                return;
            } else {
                // The original "url" is copied into "ext.localFilePath" before any upload, so the
                // local path is kept after the upload overwrites "url" with the remote one.
                try {
                    JSONObject speechContentObj = new JSONObject(messageContent.getContent());
                    JSONObject ext = speechContentObj.getJSONObject("ext");
                    ext.put("localFilePath", localFilePath);
                    messageContent.setContent(speechContentObj.toString());
                    message.setContent(messageContent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The value read from "url" is used both as the online URL to check and, when it is
            // not a URL, as the local file to upload.
            String onlineAudio = localFilePath;
            if (TextUtils.isEmpty(onlineAudio) || !StringUtil.isUrl(onlineAudio)) { // no online Url, need upload audio
                String localAudioPath = onlineAudio;
                if (TextUtils.isEmpty(localAudioPath)) { // both online url and local path invalid
                    logger.d("both audio online and local url invalid");
                    callBack.onSent(message, MessageSendStatus.ERROR, "音频时间<=0");
                    doSendMessageFailed(message);
                } else {
                    uploadAndSendSpeechMessage(message, localAudioPath, callBack);
                }
            } else {
                logger.d("valid speech audio online url and duration, send message directly。");
                sendMessageWithTcpPipe(message, callBack);
            }
        }
    }

    /**
     * Uploads the local speech file as a one-element voice list and, on success, rewrites
     * "ext.url" and "ext.filename" in the JSON content before sending.
     */
    private void uploadAndSendSpeechMessage(final IMMessage message, String localFilePath, final IMSendMessageCallBack callBack) {
        logger.d("uploadAndSendSpeechMessage in...");
        List<String> audioPathList = new ArrayList<>();
        audioPathList.add(localFilePath);
        final int listSize = audioPathList.size();
        CosManager.instance().uploadVoiceFileList(audioPathList, new UploadFileListCallBack() {
            @Override
            public void process(UploadResultInfo uploadResultInfo) {
                if (uploadResultInfo != null) {
                    logger.d("uploadAndSendSpeechMessage & uploadVoice process--uploadResult-" + uploadResultInfo.uploadResult);
                }
            }

            @Override
            public void complete(ArrayList<UploadResultInfo> infoList) {
                if (infoList == null || listSize != infoList.size()) {
                    logger.d("uploadAudio onFailure: audio upload return null list");
                    message.setSendStatus(MessageSendStatus.ERROR);
                    callBack.onSent(message, MessageSendStatus.ERROR, "uploadVoice onFailure");
                    doSendMessageFailed(message);
                    return;
                }
                logger.d("uploadAndSendSpeechMessage & uploadVoice complete--infoList-" + infoList.size());
                try {
                    UploadResultInfo result = infoList.get(0);
                    if (result.uploadResult) {
                        String servicePath = result.remoteFilePath;
                        IMCustomMessage speechMessage = (IMCustomMessage) message.getContent();
                        // If rewriting the JSON fails, the exception is only printed and the
                        // message is still sent and stored with its old content.
                        try {
                            JSONObject speechContentObj = new JSONObject(speechMessage.getContent());
                            JSONObject ext = speechContentObj.getJSONObject("ext");

                            // "url" now holds the remote path, and "filename" holds that path's
                            // file name as FileUtil.getFileName returns it.
                            ext.put("url", servicePath);
                            ext.put("filename", FileUtil.getFileName(servicePath));
                            speechMessage.setContent(speechContentObj.toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        logger.d("uploadVoice complete and servicePath---" + servicePath);
                        message.setContent(speechMessage);
                        // send
                        sendMessageWithTcpPipe(message, callBack);
                        // update Message
                        CTChatMessageDbStore.instance().insertMessage(message);
                    } else {
                        logger.d("uploadVoice onFailure:--uploadResultInfo.uploadResult: false");
                        message.setSendStatus(MessageSendStatus.ERROR);
                        callBack.onSent(message, MessageSendStatus.ERROR, "uploadVoice onFailure:--uploadResultInfo.uploadResult: false");
                        doSendMessageFailed(message);
                    }
                } catch (Exception e) {
                    logger.d("uploadVoice onFailure:--exception:" + e.getMessage());
                    message.setSendStatus(MessageSendStatus.ERROR);
                    callBack.onSent(message, MessageSendStatus.ERROR, "uploadVoice onFailure:--exception:" + e.getMessage());
                    doSendMessageFailed(message);
                }
            }
        });
    }

    /**
     * Send a fileMessage.
     *
     * @param message  message Object
     * @param callBack message send status feedback
     */
    public void sendFileMessage(final IMMessage message, final IMSendMessageCallBack callBack) {
        // A file message needs a positive size. A valid online URL is sent directly; otherwise its
        // local path is uploaded through uploadAndSendFileMessage.
        logger.d("sendFileMessage in...");
        if (message == null) {
            logger.e("sendFileMessage exception with null message");
            if (callBack != null) {
                callBack.onSent(message, MessageSendStatus.ERROR, "illegal message : message can't be null.");
            }
            return;
        }
        IMFileMessage messageContent = (IMFileMessage) message.getContent();

        if (messageContent == null) {
            logger.e("sendFileMessage exception with null message content");
            if (callBack != null) {
                callBack.onSent(message, MessageSendStatus.ERROR, "illegal message content  : message content can't be null.");
            }
            return;
        } else if (messageContent.getFileSize() <= 0) {
            logger.d("文件size <= 0");
            callBack.onSent(message, MessageSendStatus.ERROR, "文件size <= 0");
            doSendMessageFailed(message);
            return;
        }

        String onlineFile = messageContent.getFileUrl();
        if (TextUtils.isEmpty(onlineFile) || !StringUtil.isUrl(onlineFile)) { // no online Url, need upload file
            String localFilePath = messageContent.getFilePath();
            if (TextUtils.isEmpty(localFilePath)) { // both online url and local path invalid
                logger.d("both audio online and local url invalid");
                callBack.onSent(message, MessageSendStatus.ERROR, "音频时间<=0");
                doSendMessageFailed(message);
            } else {
                uploadAndSendFileMessage(message, callBack);
            }
        } else {
            logger.d("valid file online url and duration, send message directly。");
            sendMessageWithTcpPipe(message, callBack);
        }
    }

    /**
     * All result handling happens in process(), and complete() does nothing. The file is uploaded
     * with uploadOfficeFileList and tracked in the static uploading state, so a second send of the
     * same message joins the running upload.
     */
    private void uploadAndSendFileMessage(final IMMessage message, final IMSendMessageCallBack callBack) {
        logger.d("uploadAndSendFileMessage in...");
        IMFileMessage messageContent = (IMFileMessage) message.getContent();
        List<String> audioPathList = new ArrayList<>();
        audioPathList.add(messageContent.getFilePath());
        UploadFileListCallBack uploadCallBack = new UploadFileListCallBack() {
            @Override
            public void process(UploadResultInfo uploadResultInfo) {
                // The message stops being marked as uploading as soon as process is called,
                // whether the upload succeeded or not; this also posts an IMFileUploadEvent with
                // false.
                updateUploadStatus(message.getLocalId(), false, null);
                if (uploadResultInfo != null && uploadResultInfo.uploadResult) {
                    logger.d("uploadAndSendFileMessage & uploadFile process--uploadResult-" + uploadResultInfo.uploadResult);

                    String servicePath = uploadResultInfo.remoteFilePath;
                    IMFileMessage fileMessage = (IMFileMessage) message.getContent();
                    fileMessage.setFileUrl(servicePath);

                    logger.d("uploadAndSendFileMessage complete and servicePath---" + servicePath);
                    message.setContent(fileMessage);
                    // send
                    sendMessageWithTcpPipe(message, callBack);
                    // update Message
                    CTChatMessageDbStore.instance().insertMessage(message);
                } else {
                    logger.d("uploadAndSendFileMessage onFailure:--uploadResultInfo.uploadResult: false");
                    message.setSendStatus(MessageSendStatus.ERROR);
                    callBack.onSent(message, MessageSendStatus.ERROR, "uploadAndSendFileMessage onFailure:--uploadResultInfo.uploadResult: false");
                    doSendMessageFailed(message);
                }
            }

            @Override
            public void complete(ArrayList<UploadResultInfo> infoList) {
            }
        };

        // If an uploader is already registered for this local id, it gets the new callback and no
        // second upload starts. The latest caller's callBack then receives the result.
        if (isUploading(message.getLocalId())) {
            CtripFileUploader currentInstance = getCurrentInstance(message.getLocalId());
            if (currentInstance != null) {
                logger.d("uploadAndSendFileMessage & updateCallBack");
                currentInstance.updateCallBack(uploadCallBack);
                return;
            }
        }

        // The upload starts first and is then recorded as in progress, with its uploader, under
        // the message's local id.
        CtripFileUploader instance = CosManager.instance().uploadOfficeFileList(audioPathList, uploadCallBack);
        updateUploadStatus(message.getLocalId(), true, instance);
    }

    /**
     * Keeps the static uploading list and map in step and posts an IMFileUploadEvent on the UI
     * thread for every call with a usable id. Ids that are empty or "-1" are ignored entirely.
     */
    public static void updateUploadStatus(String messageId, boolean isUploading, CtripFileUploader instance) {
        if (TextUtils.isEmpty(messageId) || "-1".equals(messageId)) {
            return;
        }
        EventBusManager.postOnUiThread(new IMFileUploadEvent(messageId, isUploading));
        if (fileUploadingList == null) {
            fileUploadingList = new ArrayList<>();
        }
        if (fileUploadingInstance == null) {
            fileUploadingInstance = new HashMap<>();
        }
        if (isUploading) {
            // The list never holds an id twice, while the map entry is simply overwritten with the
            // newest uploader.
            if (!fileUploadingList.contains(messageId)) {
                fileUploadingList.add(messageId);
            }
            fileUploadingInstance.put(messageId, instance);
        } else {
            if (fileUploadingList.contains(messageId)) {
                fileUploadingList.remove(messageId);
            }
            fileUploadingInstance.remove(messageId);
        }
    }

    /**
     * Returns the uploader recorded for a local id, or null when the id is empty, is "-1", or has
     * no entry.
     */
    public static CtripFileUploader getCurrentInstance(String messageId) {
        if (!TextUtils.isEmpty(messageId) && !messageId.equals("-1") && fileUploadingInstance != null) {
            if (fileUploadingInstance.containsKey(messageId)) {
                return fileUploadingInstance.get(messageId);
            }
        }
        return null;
    }

    /**
     * True only for a non-empty id other than "-1" that is currently in the static uploading list.
     */
    public static boolean isUploading(String messageId) {
        return !TextUtils.isEmpty(messageId) && !"-1".equals(messageId) && fileUploadingList != null && fileUploadingList
                .contains(messageId);
    }

    /**
     * Send a videoMessage.
     *
     * @param message  message Object
     * @param callBack message send status feedback
     */

    public void sendVideoMessage(final IMMessage message, final IMSendMessageCallBack callBack) {
        // A video message needs a positive size. A valid online URL is sent directly; otherwise
        // the local path is uploaded with uploadVideoFileList.
        logger.d("sendVideoMessage in...");
        if (message == null) {
            logger.e("sendVideoMessage exception with null message");
            if (callBack != null) {
                callBack.onSent(message, MessageSendStatus.ERROR, "illegal message : message can't be null.");
            }
            return;
        }
        IMVideoMessage messageContent = (IMVideoMessage) message.getContent();

        if (messageContent == null) {
            logger.e("sendVideoMessage exception with null message content");
            if (callBack != null) {
                callBack.onSent(message, MessageSendStatus.ERROR, "illegal message content  : message content can't be null.");
            }
            return;
        } else if (messageContent.getSize() <= 0) {
            logger.d("文件size <= 0");
            callBack.onSent(message, MessageSendStatus.ERROR, "文件size <= 0");
            doSendMessageFailed(message);
            return;
        }

        String onlineFile = messageContent.getUrl();
        if (TextUtils.isEmpty(onlineFile) || !StringUtil.isUrl(onlineFile)) { // no online Url, need upload video
            String localFilePath = messageContent.getPath();
            if (TextUtils.isEmpty(localFilePath)) { // both online url and local path invalid
                logger.d("both audio online and local url invalid");
                callBack.onSent(message, MessageSendStatus.ERROR, "视频时间<=0");
                doSendMessageFailed(message);
            } else {
                uploadAndSendVideoMessage(message, callBack);
            }
        } else {
            logger.d("valid file online url and duration, send message directly。");
            sendMessageWithTcpPipe(message, callBack);
        }
    }

    /**
     * Follows the same pattern as the file upload, but success also needs a non-empty remote path.
     * The uploader's cover URL is stored on the content next to the video URL.
     */
    private void uploadAndSendVideoMessage(final IMMessage message, final IMSendMessageCallBack callBack) {
        logger.d("uploadAndSendVideoMessage in...");
        IMVideoMessage messageContent = (IMVideoMessage) message.getContent();
        List<String> audioPathList = new ArrayList<>();
        audioPathList.add(messageContent.getPath());

        UploadFileListCallBack uploadCallBack = new UploadFileListCallBack() {
            @Override
            public void process(UploadResultInfo uploadResultInfo) {
                updateUploadStatus(message.getLocalId(), false, null);
                // A result that is null, reports failure, or has an empty remote path all take the
                // failure branch and mark the message ERROR.
                if (uploadResultInfo != null && uploadResultInfo.uploadResult && !TextUtils.isEmpty(uploadResultInfo.remoteFilePath)) {
                    logger.d("uploadAndSendVideoMessage & uploadVideo process--uploadResult-" + uploadResultInfo.uploadResult);

                    String videoUrl = uploadResultInfo.remoteFilePath;
                    String videoCover = uploadResultInfo.coverUrl;
                    IMVideoMessage videoMessage = (IMVideoMessage) message.getContent();
                    videoMessage.setUrl(videoUrl);
                    videoMessage.setCover(videoCover);

                    logger.d("uploadAndSendVideoMessage complete and servicePath---" + videoUrl);
                    message.setContent(videoMessage);
                    // send
                    sendMessageWithTcpPipe(message, callBack);
                    // update Message
                    CTChatMessageDbStore.instance().insertMessage(message);
                } else {
                    logger.d("uploadAndSendVideoMessage onFailure:--uploadResultInfo.uploadResult: false");
                    message.setSendStatus(MessageSendStatus.ERROR);
                    callBack.onSent(message, MessageSendStatus.ERROR, "uploadAndSendVideoMessage onFailure:--uploadResultInfo.uploadResult: false");
                    doSendMessageFailed(message);
                }
            }

            @Override
            public void complete(ArrayList<UploadResultInfo> infoList) {
                logger.d("complete");
            }
        };

        // If an uploader is already registered for this local id, it gets the new callback and no
        // second video upload starts.
        if (isUploading(message.getLocalId())) {
            CtripFileUploader currentInstance = getCurrentInstance(message.getLocalId());
            if (currentInstance != null) {
                logger.d("uploadAndSendVideoMessage & updateCallBack");
                currentInstance.updateCallBack(uploadCallBack);
                return;
            }
        }

        // The upload starts first and is then recorded as in progress under the message's local
        // id, so a repeated send can find it through getCurrentInstance.
        CtripFileUploader instance = CosManager.instance().uploadVideoFileList(audioPathList, uploadCallBack);
        updateUploadStatus(message.getLocalId(), true, instance);
    }


    /**
     * Abstract result callback that also carries the message it was created for;
     * sendMessageWithTcpPipe extends it for the connect-then-send step.
     */
    private static abstract class MessageResultCallBack<T> implements IMResultCallBack<T> {
        protected IMMessage message;

        public MessageResultCallBack(IMMessage message) {
            this.message = message;
        }
    }

}
