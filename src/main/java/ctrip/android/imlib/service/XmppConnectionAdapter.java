/*
 * Bridges one Smack XMPP TCP connection to remote clients through an AIDL stub. Outgoing chat and
 * typing messages are built as Message stanzas and handed to MonitorManager for sending. Incoming
 * Message stanzas pass the filter and a synchronous listener, which routes them by IM type to
 * delivery-receipt, typing or new-message callbacks. Each outgoing chat message waits in a static
 * map, keyed by its local id, until a "send_result" stanza resolves it, while connection events
 * are turned into integer codes and broadcast to every registered connection listener. loginSync
 * creates the connection through initXMPPConnection on first use, so the other
 * connection-dependent calls rely on it having run.
 */
package ctrip.android.imlib.service;

import android.annotation.SuppressLint;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import ctrip.android.imlib.ApplicationState;
import ctrip.android.imlib.CTChatSDKConfig;
import ctrip.android.imlib.ChatConfig;
import ctrip.android.imlib.ChatService;
import ctrip.android.imlib.chatenum.ConversationType;
import ctrip.android.imlib.chatenum.MessageDirection;
import ctrip.android.imlib.chatenum.MessagePlayStatus;
import ctrip.android.imlib.chatenum.MessageReceivedStatus;
import ctrip.android.imlib.chatenum.MessageSendStatus;
import ctrip.android.imlib.model.CTChatMessageContent;
import ctrip.android.imlib.service.aidl.IChatInputStatus;
import ctrip.android.imlib.service.aidl.IConnectionListener;
import ctrip.android.imlib.service.aidl.IDeliveryReceipt;
import ctrip.android.imlib.service.aidl.IXmppConnection;
import ctrip.android.imlib.utils.AccountUtil;
import ctrip.android.imlib.utils.CTChatLogWriteUtil;
import ctrip.android.imlib.utils.CTChatMessageUtil;
import ctrip.android.imlib.utils.ChatSDKSettings;
import ctrip.android.imlib.utils.CommonUtil;
import ctrip.android.imlib.utils.CtripActionLogUtil;
import ctrip.android.imlib.utils.LogUtils;
import ctrip.android.imlib.sdk.utils.XmppUtil;
import ctrip.foundation.util.LogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.FlexibleStanzaTypeFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.id.StanzaIdUtil;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.debugger.android.Logger;
import ctrip.android.imlib.sdk.communication.xmpp.MonitorListener;
import ctrip.android.imlib.sdk.communication.xmpp.MonitorManager;
import ctrip.android.imlib.sdk.communication.xmpp.UBTLogListener;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

/**
 * Binder-side implementation of IXmppConnection; the delivery-receipt and input-status listeners
 * each hold one remote object at a time, while connection listeners may be many.
 */
@SuppressLint("DefaultLocale")
public class XmppConnectionAdapter extends IXmppConnection.Stub {
    private static final String TAG = "XMPPConnectionAdapter";
    /**
     * Stays null until initXMPPConnection builds it; loginSync builds it only when null, so it is
     * created once per adapter and reused across logins.
     */
    private XMPPTCPConnection mXMPPConnection;
    private ChatService mService;

    /**
     * Remote connection listeners, fed by notifyConnectionStatus; RemoteCallbackList lets the
     * binder framework drop entries whose process has died.
     */
    private RemoteCallbackList<IConnectionListener> mRemoteConnListeners;
    /**
     * Single slot: setting replaces any earlier listener, and sendNotifyMessage returns at once
     * while it is null, leaving send results unprocessed.
     */
    private IDeliveryReceipt mRemoteDeliReceiListener;
    private IChatInputStatus mRemoteInputStatusListener;
    /**
     * Outgoing messages in flight, keyed by local id, which sendMessage also uses as the stanza
     * id; static, so shared by every adapter instance in the process.
     */
    private static ConcurrentHashMap<String, CTChatMessage> sendMessageMap = new ConcurrentHashMap<String, CTChatMessage>();

    /**
     * Makes the network, screen and foreground hooks register once per process; the hooks
     * reference the adapter that registered them, not any later one.
     */
    private static boolean isTcpConfiged = false;
    /**
     * Set by disconnect and cleared by loginSync; while true, screen, network and foreground
     * events do not verify or reconnect the connection.
     */
    private static boolean isNomalDisConnect = false;

    /**
     * Only stores the service and creates the listener list; no connection exists until loginSync
     * runs.
     */
    public XmppConnectionAdapter(ChatService service) {
        try {
            mRemoteConnListeners = new RemoteCallbackList<IConnectionListener>();
            mService = service;
        } catch (Exception e) {
        }
    }

    /**
     * FlexibleStanzaTypeFilter passes only Message stanzas to acceptSpecific, so presence and IQ
     * stanzas never reach imStanzaListener.
     */
    private final StanzaFilter packetFilter = new FlexibleStanzaTypeFilter<Message>() {
        @Override
        protected boolean acceptSpecific(Message packet) {
            return acceptMessage(packet);
        }

        // Accepts every Message, so all routing happens in imStanzaListener by IM type.
        protected boolean acceptMessage(Message message) {
            return true;
        }
    };

    @Override
    public void sendMessage(CTChatMessage ctchatMessage) throws RemoteException {
        try {
            // Turns automatic reconnection back on, since disconnect switches it off.
            MonitorManager.isNeedReConnect = true;
            LogUtils.d(TAG, "sendMessage" + ctchatMessage.getLocalId());
            org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
            message.setFrom(JidCreate.from(AccountUtil.buildJid(ctchatMessage.getSenderJId()) + "/" + MonitorManager.CLIENT_RESOURCE));
            if (ctchatMessage.getConversationType() == ConversationType.group_chat) {
                message.setTo(JidCreate.from(AccountUtil.getGroupId(ctchatMessage.getPartnerJId()) + "/" + MonitorManager.CLIENT_RESOURCE));
            } else {
                message.setTo(JidCreate.from(AccountUtil.buildJid(ctchatMessage.getPartnerJId()) + "/" + MonitorManager.CLIENT_RESOURCE));
            }
            // Using the local id as the stanza id lets sendNotifyMessage and the send-failure
            // callback find this message in sendMessageMap later.
            message.setStanzaId(ctchatMessage.getLocalId());
            message.setBody(getSendMessageBody(ctchatMessage));
            XmppUtil.setImType(message, "send");
            // Stored before sending because the reply is handled on the listener thread and may
            // arrive before this method returns.
            sendMessageMap.put(ctchatMessage.getLocalId(), ctchatMessage);

            MonitorManager.getInstanceFor(mXMPPConnection).sendMessage(message);

        } catch (Exception e) {
            LogUtils.e("sendMessage error; message = " + e.getMessage());
            CTChatLogWriteUtil.logExceptionMessage(e, "sendMessageMethod");
            // RemoteException carries only the message text, so the stack trace is kept solely in
            // the log written above.
            throw new RemoteException(e.getMessage());
        }

    }

    @Override
    public void sendTypingMessageToUserId(String to, int state) throws RemoteException {
        try {
            MonitorManager.isNeedReConnect = true;
            org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
            message.setFrom(JidCreate.from(AccountUtil.buildJid(CommonUtil.getUserId().toLowerCase()) + "/" + MonitorManager.CLIENT_RESOURCE));
            message.setTo(JidCreate.from(AccountUtil.buildJid(to.toLowerCase()) + "/" + MonitorManager.CLIENT_RESOURCE));
            message.setStanzaId(StanzaIdUtil.newStanzaId());
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("status", state);
            message.setBody(jsonobject.toString());
            XmppUtil.setImType(message, "input_state");
            MonitorManager.getInstanceFor(mXMPPConnection).sendInputStateMessage(message);
            Map<String, String> logMap = new HashMap<String, String>();
            logMap.put("jid", to);
            logMap.put("status", state + "");
            CtripActionLogUtil.logMonitor("o_imtcp_send_inputstate", 0.0, logMap);
        } catch (Exception e) {
            LogUtils.e("sendTypingMessageToUserId error; message = " + e.getMessage());
            CTChatLogWriteUtil.logExceptionMessage(e, "sendTypingMessageToUserId");
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Builds the JSON body; e.g. a group message with local id "abc" and no thread gives chattype
     * "groupchat", localid "abc" and threadid "". An empty local id is replaced by a random one
     * only here, not in the stanza id, and on JSONException the fields put so far are returned.
     */
    private String getSendMessageBody(CTChatMessage ctchatMessage) {
        JSONObject json = new JSONObject();
        try {
            String chatType = "chat";
            if (ctchatMessage.getConversationType() == ConversationType.group_chat) {
                chatType = "groupchat";
            }
            String localid = ctchatMessage.getLocalId();
            if (TextUtils.isEmpty(localid)) {
                localid = StanzaIdUtil.newStanzaId();
            }
            json.put("chattype", chatType);
            json.put("biztype", ctchatMessage.getBizType());
            json.put("localid", localid);
            json.put("msg", CTChatMessageUtil.getChatMessageBodyByCTChatMessage(ctchatMessage, true));
            json.put("msgtype", CTChatMessageUtil.getChatMessageBTypeByCTChatMessage(ctchatMessage));
            json.put("autoextend", 0);
            String threadid = ctchatMessage.getThreadId();
            if (TextUtils.isEmpty(threadid)) {
                threadid = "";
            }
            json.put("threadid", threadid);
        } catch (JSONException e) {
            LogUtils.e("encodeImageText error; message = " + e.getMessage());
            CTChatLogWriteUtil.logExceptionMessage(e, "encodeImageText");
        }
        return json.toString();

    }

    /**
     * Returns true when already connected or when connect succeeds, and false on any exception,
     * which is printed rather than rethrown.
     */
    private boolean connect() {
        LogUtils.d("enter connect method; connected = " + mXMPPConnection.isConnected());
        if (!mXMPPConnection.isConnected()) {
            try {
                mXMPPConnection.connect();
            } catch (XMPPException e) {
                e.printStackTrace();
                LogUtils.d(TAG, "Error while connecting");
                return false;
            } catch (Exception e1) {
                e1.printStackTrace();
                LogUtils.d(TAG, "Error while connecting to server");
                return false;
            }
        }

        return true;
    }

    /**
     * When already authenticated it only resends an available presence; otherwise it needs a live
     * connection and logs in with the client resource, returning false on any exception.
     */
    private boolean auth(String username, String password) {
        LogUtils.d("enter auth method; isAuthenticated() = " + mXMPPConnection.isAuthenticated() + "; isConnected = " + mXMPPConnection.isConnected());
        try {
            if (mXMPPConnection.isAuthenticated()) {
                mXMPPConnection.sendStanza(new Presence(org.jivesoftware.smack.packet.Presence.Type.available));
            } else {
                if (!mXMPPConnection.isConnected())
                    return false;
                mXMPPConnection.login(username, password, Resourcepart.from(MonitorManager.CLIENT_RESOURCE));
            }

        } catch (XMPPException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e2) {
            e2.printStackTrace();
            return false;
        }

        return true;
    }



    /**
     * Builds "platform-appid-version_xmppversion" and stores it in the static
     * MonitorManager.CLIENT_RESOURCE that every JID built in this class appends, so it must run
     * before any message is sent.
     */
    private static String xmppResource() {
        String clientResource = CTChatSDKConfig.getChatAppPlatform() + "-" + CTChatSDKConfig.getChatAppID() + "-" + CTChatSDKConfig.getChatAppVersion();
        MonitorManager.CLIENT_RESOURCE = clientResource + "_" + CTChatSDKConfig.currentXmppVersion();
        return MonitorManager.CLIENT_RESOURCE;
    }

    /**
     * Steps run in order: resource, stream-management defaults, configuration, connection,
     * listeners, ping and timeout settings, log bridge, then the one-time system hooks. Any
     * exception ends the sequence early and is only logged, so a connection created before the
     * failure stays assigned, and a trace marks "success" or "fail".
     */
    void initXMPPConnection(String username, String password) {
        Map<String, String> traceMap = new HashMap<String, String>();
        try {
            LogUtils.d(TAG, "XmppConnectionAdapter Construct");
            String clientResource = XmppConnectionAdapter.xmppResource();
            // These static defaults apply to connections created afterwards, so they must be set
            // before new XMPPTCPConnection below.
            XMPPTCPConnection.setUseStreamManagementDefault(false);
            XMPPTCPConnection.setUseStreamManagementResumptionDefault(false);
            MonitorManager.isNeedReConnect = true;
            Logger.getLogger().setFilePath(mService.getFilesDir().getAbsolutePath() + "/IMLog");
            // SecurityMode.required makes the connection refuse to proceed without TLS.
            XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                    .setUsernameAndPassword(username, password)
                    .setXmppDomain(ChatConfig.getServiceDomain())
                    .setHost(ChatConfig.getHOST())
                    .setResource(clientResource)
                    .setPort(ChatConfig.PORT)
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                    .setDebuggerEnabled(ChatSDKSettings.isDebugMode()).build();

            mXMPPConnection = new XMPPTCPConnection(config);
            mXMPPConnection.addConnectionListener(imConnectionListener);
            // A synchronous listener runs on Smack's reader thread, so incoming stanzas are
            // handled one at a time in arrival order.
            mXMPPConnection.addSyncStanzaListener(imStanzaListener, packetFilter);

            // On a send failure reported by MonitorManager the stored message is marked TIMEOUT
            // and acknowledged, but it stays in the map, so a later send_result can still resolve
            // it.
            MonitorManager.getInstanceFor(mXMPPConnection).registerSendFailedListener(new MonitorListener() {

                @Override
                public void sendMessageFail(Message failMessage) {
                    if (mRemoteDeliReceiListener != null) {
                        CTChatMessage message = sendMessageMap.get(failMessage.getStanzaId());
                        if (message != null) {
                            message.setSendStatus(MessageSendStatus.TIMEOUT);
                            try {
                                mRemoteDeliReceiListener.sendMessageAck(message);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            });

            Logger.getLogger().wirteLog("----XMPP Init:isDeug-" + ChatSDKSettings.isDebugMode() + "Host-" + ChatConfig.getHOST(), null);

            // A failed server ping triggers a reconnect through MonitorManager.
            PingManager.getInstanceFor(mXMPPConnection).registerPingFailedListener(new PingFailedListener() {

                @Override
                public void pingFailed() {
                    MonitorManager.getInstanceFor(mXMPPConnection).reconnect();
                }
            });
            // Pings every 45 seconds, and each request waits at most 10 * 1000 = 10,000 ms for a
            // reply.
            PingManager.getInstanceFor(mXMPPConnection).setDefaultPingInterval(45);
            mXMPPConnection.setReplyTimeout(10 * 1000L);

            // Forwards MonitorManager's trace and monitor events to the app's action-log utility.
            MonitorManager.getInstanceFor(mXMPPConnection).setUBTLogListener(new UBTLogListener() {

                @Override
                public void LogTrace(String pageID, Map map) {
                    CtripActionLogUtil.logTrace(pageID, map);
                }

                @Override
                public void LogMonitor(String key, Double value, Map<String, String> map) {
                    CtripActionLogUtil.logMonitor(key, value, map);
                }
            });

            // Checked and set without synchronization; the static flag makes later adapters skip
            // this block.
            if (!isTcpConfiged) {
                isTcpConfiged = true;
                CTChatSyncManager.setNetWorkChangeListener(new LocalNetWorkListener() {

                    @Override
                    public void onScreenOn() {
                        // A screen-on event only verifies the connection, while a network change
                        // below forces a reconnect; both are skipped after a deliberate
                        // disconnect.
                        if (!isNomalDisConnect && mXMPPConnection != null) {
                            LogUtil.e("XmppConnectionAdapter", "--onScreenOn--");
                            MonitorManager.getInstanceFor(mXMPPConnection).verifyConnection();
                        }
                    }

                    @Override
                    public void onNetWorkChange(String type) {
                        if (!isNomalDisConnect && mXMPPConnection != null) {
                            LogUtil.e("XmppConnectionAdapter", "OnNetWorkChange:" + type);
                            MonitorManager.getInstanceFor(mXMPPConnection).reconnect();
                        }
                    }
                });

                // If ApplicationState is not ready yet, the foreground hook is skipped, and
                // because the flag is already set it is not retried.
                if (ApplicationState.get() != null)
                    ApplicationState.get().addListener(new ApplicationState.Listener() {

                        public void onBecameForeground() {
                            if (!isNomalDisConnect && mXMPPConnection != null) {
                                LogUtil.e("XmppConnectionAdapter", "--onBecameForeground--");
                                MonitorManager.getInstanceFor(mXMPPConnection).verifyConnection();
                            }
                        }

                        public void onBecameBackground() {
                        }
                    });
            }
            traceMap.put("init", "success");
            LogUtil.e("imlib initXMPPConnection ok");

        } catch (Exception e) {
            traceMap.put("init", "fail");
            traceMap.put("error", e.getMessage());
            LogUtil.e("imlib initXMPPConnection error", e);
        }
        CtripActionLogUtil.logTrace("o_im_tcp_init", traceMap);
    }

    @Override
    public boolean loginSync(String username, String password) {
        isNomalDisConnect = false;
        if (mXMPPConnection == null) {
            initXMPPConnection(username, password);
        }
        LogUtils.d("enter loginSync method; isconnected = " + mXMPPConnection.isConnected() + "; authenticated = "
                + mXMPPConnection.isAuthenticated());
        LogUtils.d("enter loginSync method; username = " + username);
        return MonitorManager.getInstanceFor(mXMPPConnection).connectServerSync();
    }

    @Override
    public void checkConnection() {
        if (mXMPPConnection != null) {
            MonitorManager.getInstanceFor(mXMPPConnection).verifyConnection();
        }
    }

    @Override
    public boolean disconnect() {
        MonitorManager.isNeedReConnect = false;
        isNomalDisConnect = true;
        LogUtils.d(TAG, "XmppConnectionAdapter disconnect");
        if (mXMPPConnection != null && mXMPPConnection.isConnected()) {
            mXMPPConnection.disconnect();
        }
        return true;
    }

    @Override
    public boolean isAuthentificated() {
        if (mXMPPConnection != null && mXMPPConnection.isConnected() && mXMPPConnection.isAuthenticated()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isInited() {
        if (mXMPPConnection != null) {
            return true;
        }
        return false;
    }

    @Override
    public void addConnectionListener(IConnectionListener listener) {
        if (listener != null)
            mRemoteConnListeners.register(listener);
    }

    @Override
    public void removeConnectionListener(IConnectionListener listener) {
        if (listener != null)
            mRemoteConnListeners.unregister(listener);
    }

    /**
     * The cast is valid because packetFilter admits only Message stanzas; "send_result" goes to
     * the send acknowledgement path, "input_state" to typing, and everything else is treated as a
     * new incoming message.
     */
    StanzaListener imStanzaListener = new StanzaListener() {

        @Override
        public void processStanza(Stanza packet) {
            LogUtil.e("imlib imStanzaListener receive:");
            if (packet != null) {
                Message message = (org.jivesoftware.smack.packet.Message) packet;
                LogUtil.e("imlib imStanzaListener receive:" + message.getBody());
                if (XmppUtil.isImType(message, "send_result")) {
                    sendNotifyMessage(message);
                } else if (XmppUtil.isImType(message, "input_state")) {
                    receiveTypingMessage(message);
                } else {
                    receiveNotifyMessage(message);
                }
            }

        }
    };

    /**
     * Resolves a server reply for an outgoing message. E.g. chat reply
     * {"chattype":"chat","error":0,"tid":"t1","create_time":"1700"} sets id t1, both times to 1700
     * and SENT; a group reply needs error 0 or 3 and a chat reply 0 or 2, any other code gives
     * ERROR.
     */
    private void sendNotifyMessage(Message message) {
        // Returning here before the map lookup keeps the entry in sendMessageMap while no receipt
        // listener is set.
        if (mRemoteDeliReceiListener == null || message == null) return;
        CTChatMessage chatMessage = null;
        try {
            String stanzaID = message.getStanzaId();
            if (TextUtils.isEmpty(stanzaID)) {
                LogUtils.d("TCP-notifyMessage-" + message.getBody());
            } else {
                chatMessage = getSendedCTChatMessage(stanzaID);
                // Unknown or already resolved ids are ignored, so a repeated result produces only
                // one acknowledgement.
                if (chatMessage == null) return;

                String response = message.getBody();
                JSONObject jsonObject = new JSONObject(response);
                String msgType = jsonObject.optString("chattype", "");
                // A reply without chattype is treated as a failed send.
                if (TextUtils.isEmpty(msgType)) {
                    chatMessage.setSendStatus(MessageSendStatus.ERROR);
                } else {
                    // A missing error field defaults to -1, which falls into the ERROR branches.
                    int errorcode = jsonObject.optInt("error", -1);
                    String tid = jsonObject.optString("tid", "");
                    // A missing create_time defaults to "0" and leaves the times unchanged; a
                    // non-numeric value throws NumberFormatException and is handled below.
                    String create_time = jsonObject.optString("create_time", "0");
                    Long created_time = Long.parseLong(create_time);
                    if (created_time != 0l) {
                        chatMessage.setSentTime(created_time);
                        chatMessage.setReceivedTime(created_time);
                    }
                    if ("groupchat".equalsIgnoreCase(msgType)) {
                        if (errorcode == 0 || errorcode == 3) {
                            chatMessage.setMessageId(tid);
                            chatMessage.setSendStatus(MessageSendStatus.SENT);
                        } else {
                            chatMessage.setSendStatus(MessageSendStatus.ERROR);
                        }
                    } else {
                        if (errorcode == 0 || errorcode == 2) {
                            chatMessage.setMessageId(tid);
                            chatMessage.setSendStatus(MessageSendStatus.SENT);
                        } else {
                            chatMessage.setSendStatus(MessageSendStatus.ERROR);
                        }
                    }
                }

                mRemoteDeliReceiListener.sendMessageAck(chatMessage);
            }
        } catch (JSONException | NumberFormatException e) {
            if (chatMessage != null) {
                chatMessage.setSendStatus(MessageSendStatus.ERROR);
                try {
                    mRemoteDeliReceiListener.sendMessageAck(chatMessage);
                } catch (RemoteException re) {
                    LogUtils.e(TAG, "sendMessageAck RemoteException");
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Takes the partner's bare name and the "status" value, which is 0 when absent, and passes
     * both to the input-status listener; bad JSON or an unset listener only produces a debug log.
     */
    private void receiveTypingMessage(Message message) {
        if (message == null) return;
        try {
            String partnerjid = AccountUtil.parseBareName(message.getFrom().toString());
            String response = message.getBody();
            JSONObject jbj = new JSONObject(response);
            int status = jbj.optInt("status");
            mRemoteInputStatusListener.receiveTypingMessage(status, partnerjid);
            Map<String, String> logMap = new HashMap<String, String>();
            logMap.put("body", message.getBody());
            CtripActionLogUtil.logMonitor("o_imtcp_typing_message", 0.0, logMap);
        } catch (Exception e) {
            String errorMsg = "";
            if (e != null) {
                errorMsg = e.getMessage();
            }
            LogUtils.d("receiveException : " + errorMsg);
        }

    }

    /**
     * Drops error-type stanzas and stanzas whose sender equals the recipient; for group chats the
     * sender is taken from the full from address, not the group's bare name.
     */
    private void receiveNotifyMessage(Message message) {
        if (message == null) {
            return;
        }

        XmppUtil.imAttribute(message, "msgtype");
        if (message.getType() == org.jivesoftware.smack.packet.Message.Type.error) {
            return;
        }

        String fromJId = AccountUtil.parseBareName(message.getFrom().toString());
        String toJId = AccountUtil.parseBareName(message.getTo().toString());
        String senderJId = fromJId;
        if (message.getType() == org.jivesoftware.smack.packet.Message.Type.groupchat) {
            senderJId = AccountUtil.parseGroupChatSender(message.getFrom().toString());
        }
        // Skip messages sent by ourselves
        if (!TextUtils.isEmpty(toJId) && toJId.equalsIgnoreCase(senderJId)) {
            return;
        }

        // The conversion runs outside the try, so its exceptions propagate to the stanza listener,
        // while delivery failures are only logged.
        CTChatMessage msg = toChatMessageFromMessage(message);
        if (msg != null) {
            try {
                mRemoteDeliReceiListener.receviceMessage(msg);
            } catch (Exception e) {
                String errorMsg = "";
                if (e != null) {
                    errorMsg = e.getMessage();
                }
                LogUtils.d("receiveException : " + errorMsg);
            }
        }
    }

    /**
     * Takes the entry out of the map while returning it, so each stored message is returned once;
     * returns null when the id is absent.
     */
    private CTChatMessage getSendedCTChatMessage(String stanzaId) {
        CTChatMessage message = null;
        if (sendMessageMap.containsKey(stanzaId)) {
            message = sendMessageMap.get(stanzaId);
            sendMessageMap.remove(stanzaId);
        }
        return message;
    }

    /**
     * Maps Smack callbacks to codes 1 closed, 2 closed on error, 3 reconnecting, 4 reconnected, 5
     * reconnect failed and 7 connected; code 6 is never sent from here, and authentication emits
     * nothing.
     */
    ConnectionListener imConnectionListener = new ConnectionListener() {

        @Override
        public void reconnectionSuccessful() {
            notifyConnectionStatus(4);
        }

        @Override
        public void reconnectionFailed(Exception exception) {
            notifyConnectionStatus(5);
        }

        @Override
        public void reconnectingIn(int seconds) {
            // The delay in seconds is not forwarded; listeners always receive 0.
            notifyConnectionStatus(3);
        }

        @Override
        public void connectionClosedOnError(Exception exception) {
            notifyConnectionStatus(2);
        }

        @Override
        public void connectionClosed() {
            notifyConnectionStatus(1);
        }

        @Override
        public void authenticated(XMPPConnection conn, boolean resumed) {
        }

        @Override
        public void connected(XMPPConnection conn) {
            notifyConnectionStatus(7);
        }
    };

    /**
     * Sends one event to every registered listener. An exception from one listener is caught so
     * the rest still get the event, and finishBroadcast runs in finally because each
     * beginBroadcast must be paired with it; codes outside 1 to 7 notify nobody.
     */
    private void notifyConnectionStatus(int event) {
        if (mRemoteConnListeners == null)
            return;

        // Begin the broadcast
        try {
            int count = mRemoteConnListeners.beginBroadcast();

            for (int i = 0; i < count; i++) {

                IConnectionListener listener = mRemoteConnListeners.getBroadcastItem(i);
                if (listener != null) {

                    try {

                        switch (event) {

                        case 1:
                            listener.connectionClosed();
                            break;
                        case 2:
                            listener.connectionClosedOnError();
                            break;
                        case 3:
                            listener.reconnectingIn(0);
                            break;
                        case 4:
                            listener.reconnectionSuccessful();
                            break;
                        case 5:
                            listener.reconnectionFailed();
                            break;
                        case 6:
                            listener.connectionFailed("");
                            break;
                        case 7:
                            listener.connectionSuccessful();
                            break;

                        default:
                            break;
                        }

                    } catch (RemoteException re) {
                        LogUtils.e(TAG, "processPacket RemoteException");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {

            try {
                mRemoteConnListeners.finishBroadcast();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void setDeliveryReceiptListener(IDeliveryReceipt listner) {
        mRemoteDeliReceiListener = listner;
    }

    @Override
    public void removeDeliveryReceiptListener(IDeliveryReceipt listner) {
        mRemoteDeliReceiListener = null;
    }

    @Override
    public void setChatInputStatusListener(IChatInputStatus listener) {
        mRemoteInputStatusListener = listener;
    }

    @Override
    public void removeChatInputStatusListener(IChatInputStatus listener) {
        mRemoteInputStatusListener = null;
    }

    /**
     * Builds a received message from stanza attributes. The stanza and IM type pick the first
     * conversation type, then msgtype overrides it, e.g. a chat stanza with msgtype "1002" ends as
     * group_chat and READ with the "tip" attribute as its default extend. A non-numeric createtime
     * or ts throws NumberFormatException to the caller.
     */
    private CTChatMessage toChatMessageFromMessage(Message message) {
        CTChatMessage cMsg = new CTChatMessage();

        String fromjid = AccountUtil.parseBareName(message.getFrom().toString());
        cMsg.setMessageId(message.getStanzaId());
        String localId = XmppUtil.imAttribute(message, "localid");
        // "-1" marks a message that came without a local id.
        cMsg.setLocalId(TextUtils.isEmpty(localId) ? "-1" : localId);
        String sentTime = XmppUtil.imAttribute(message, "createtime");
        if (sentTime == null || TextUtils.isEmpty(sentTime)) {
            sentTime = "0";
        }
        long sendTime = Long.parseLong(sentTime);
        cMsg.setSentTime(sendTime);
        cMsg.setReceivedTime(sendTime);
        // Group and "sys_muc" messages carry the real sender in the from address, so it is parsed
        // out instead of using the bare name.
        if (message.getType() == org.jivesoftware.smack.packet.Message.Type.groupchat || XmppUtil.isImType(message, "sys_muc")) {
            cMsg.setSenderJId(AccountUtil.parseGroupChatSender(message.getFrom().toString()));
            cMsg.setConversationType(ConversationType.group_chat);
        } else if (message.getType() == org.jivesoftware.smack.packet.Message.Type.chat || XmppUtil.isImType(message, "sys_mam")) {
            cMsg.setSenderJId(fromjid);
            cMsg.setConversationType(ConversationType.chat);
        } else if (XmppUtil.isImType(message, "input_state")) {
            cMsg.setSenderJId(fromjid);
            cMsg.setConversationType(ConversationType.message_center);
        } else {
            cMsg.setSenderJId(fromjid);
            cMsg.setConversationType(ConversationType.normal);
        }
        // The partner is always the from bare name, which for group messages is the group rather
        // than the sender.
        cMsg.setPartnerJId(fromjid);
        cMsg.setSendStatus(MessageSendStatus.SENT);
        cMsg.setReceivedStatus(MessageReceivedStatus.UNREAD);
        cMsg.setExtend("");
        cMsg.setMessageDirection(MessageDirection.RECEIVE);
        cMsg.setPlayStatus(MessagePlayStatus.UNPLAY);
        cMsg.setThreadId(XmppUtil.imAttribute(message, "threadid"));
        cMsg.setBizType(XmppUtil.imAttribute(message, "biztype"));
        String msgType = XmppUtil.imAttribute(message, "msgtype");
        CTChatMessageContent body = CTChatMessageUtil.toCTChatMessageBody(message.getBody(), msgType);

        if ("1001".equalsIgnoreCase(msgType) || "1002".equalsIgnoreCase(msgType) || "1003".equalsIgnoreCase(msgType)) {
            body.setDefaultExtend(XmppUtil.imAttribute(message, "tip"));
            cMsg.setReceivedStatus(MessageReceivedStatus.READ);
            cMsg.setConversationType(ConversationType.group_chat);
        }

        if ("1004".equalsIgnoreCase(msgType) || "1005".equalsIgnoreCase(msgType) || "1006".equalsIgnoreCase(msgType) || "1022".equalsIgnoreCase(msgType)) {
            cMsg.setReceivedStatus(MessageReceivedStatus.READ);
            cMsg.setConversationType(ConversationType.group_chat);
        }

        if ("1021".equalsIgnoreCase(msgType)) {
            cMsg.setConversationType(ConversationType.chat);
        }

        cMsg.setContent(body);

        // For msgtype "1023" the received time comes from the "ts" attribute, 0 when absent,
        // replacing the createtime value set earlier.
        if ("1023".equalsIgnoreCase(msgType)) {
            String ts = XmppUtil.imAttribute(message, "ts");
            if (ts == null || TextUtils.isEmpty(ts)) {
                ts = "0";
            }
            long tstime = Long.parseLong(ts);
            cMsg.setReceivedTime(tstime);
        }

        return cMsg;
    }

    @SuppressWarnings("unused")
    private void writeLogIM(CTChatMessage msg, int pushtype) {
        try {
            Map<String, String> monitorMap = new HashMap<String, String>();
            monitorMap.put("msgId", msg.getMessageId());
            monitorMap.put("msgType", CTChatMessageUtil.getCTChatMessageTypeLog(msg) + "");
            // Any conversation type other than chat is logged as "groupchat".
            monitorMap.put("receiveType", msg.getConversationType() == ConversationType.chat ? "chat" : "groupchat");
            monitorMap.put("msgState", pushtype + "");
            // Elapsed milliseconds since the received time, logged in seconds: a message received
            // 1500 ms ago yields 1.5.
            long span = System.currentTimeMillis() - msg.getReceivedTime();
            CtripActionLogUtil.logMonitor("o_im_notify", (double) span / 1000, monitorMap);
            JSONObject json = new JSONObject();
            json.put("userinfo", CTChatLogWriteUtil.logUserInfo());
            json.put("msgId", msg.getMessageId());
            json.put("msgType", CTChatMessageUtil.getCTChatMessageTypeLog(msg));
            json.put("receiveTime", CTChatLogWriteUtil.getCurTime());
            json.put("pushType", pushtype);
            CtripActionLogUtil.logTrace("im_native_tcpreceivemassege", json.toString());
        } catch (Exception e) {
        }
    }

}
