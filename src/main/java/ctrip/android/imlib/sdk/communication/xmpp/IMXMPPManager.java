/*
 * Keeps one XMPP TCP connection for the chat SDK and carries chat traffic over it. xmppLogin
 * builds the connection with its monitor, ping helper and listeners on first use, then asks the
 * monitor to connect. Outgoing chat and typing stanzas are built here and handed to the monitor;
 * each chat message waits in a static map, keyed by its local id, until a send_result stanza or a
 * monitor timeout settles its status. Incoming stanzas are sorted by im type into send results,
 * typing states and notices, which become IMMessage objects and are raised as chat, revoke or
 * conversation events. Screen-on, network-change and foreground signals check or reconnect the
 * link unless disconnect() was called, and reset() undoes what initXMPPConnection and doOnStart
 * set up.
 */
package ctrip.android.imlib.sdk.communication.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.RemoteException;
import android.text.TextUtils;

import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.LifecycleCallback;
import ctrip.android.imlib.sdk.config.IMSDKConfig;
import ctrip.android.imlib.sdk.config.IMXmppConfig;
import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.constant.EnvType;
import ctrip.android.imlib.sdk.constant.MessageDirection;
import ctrip.android.imlib.sdk.constant.MessagePlayStatus;
import ctrip.android.imlib.sdk.constant.MessageReceivedStatus;
import ctrip.android.imlib.sdk.constant.MessageSendStatus;
import ctrip.android.imlib.sdk.conversation.IMConversationSyncManager;
import ctrip.android.imlib.sdk.db.store.CTChatMessageDbStore;
import ctrip.android.imlib.sdk.db.util.CTChatLogger;
import ctrip.android.imlib.sdk.event.IMConnectionEvent;
import ctrip.android.imlib.sdk.login.IMLoginService;
import ctrip.android.imlib.sdk.manager.IMChatManager;
import ctrip.android.imlib.sdk.manager.IMConnectManager;
import ctrip.android.imlib.sdk.manager.IMConversationManager;
import ctrip.android.imlib.sdk.manager.IMLoginManager;
import ctrip.android.imlib.sdk.manager.IMManager;
import ctrip.android.imlib.sdk.model.IMConversation;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;
import ctrip.android.imlib.sdk.model.IMRevokeMessageNotification;
import ctrip.android.imlib.sdk.ubt.CTChatLogWriteUtil;
import ctrip.android.imlib.sdk.ubt.CtripActionLogUtil;
import ctrip.android.imlib.sdk.utils.MessageUtil;
import ctrip.android.imlib.sdk.utils.NetworkUtil;
import ctrip.android.imlib.sdk.utils.XmppUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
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
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

public class IMXMPPManager extends IMManager {
    /**
     * Set once in initXMPPConnection so the foreground listener is added only once per process,
     * even after reset() and a new connection; that listener reads the current mXMPPConnection
     * field each time it fires.
     */
    private static boolean isTcpConfiged;
    /**
     * Set true by disconnect() and back to false by xmppLogin; while true, the screen-on,
     * network-change and foreground handlers neither check nor reconnect.
     */
    private static boolean isNormalDisconnect = false;
    private CTChatLogger logger = CTChatLogger.getLogger(IMXMPPManager.class);
    private XMPPTCPConnection mXMPPConnection;
    /**
     * Messages sent and not yet settled, keyed by local id, which is also the stanza id of the
     * sent stanza. getSendedCTChatMessage removes an entry when its send_result arrives, while the
     * monitor timeout only reads it. Being static, the map outlives reset().
     */
    private static ConcurrentHashMap<String, IMMessage> sendMessageMap = new ConcurrentHashMap();
    /**
     * receiveNotifyMessage drops any notice whose biztype is in this list.
     */
    private static final List<String> msgNoNeedToInsert = Arrays.asList(new String[]{"1101", "1321", "1322", "1323", "1324", "116", "1336", "1337", "1344"});
    /**
     * Shared instance returned by instance().
     */
    private static IMXMPPManager inst = new IMXMPPManager();
    private IMXMPPManager.SyncReceiver syncReceiver;
    /**
     * Accepts every Message stanza and no other stanza type; imStanzaListener casts each stanza to
     * Message and relies on this filter for that cast.
     */
    private final StanzaFilter packetFilter = new FlexibleStanzaTypeFilter<Message>() {
        protected boolean acceptSpecific(Message packet) {
            return this.acceptMessage(packet);
        }

        protected boolean acceptMessage(Message message) {
            return true;
        }
    };
    private PingManager pingManager = null;
    private MonitorManager monitorManager = null;
    /**
     * Sorts each incoming Message by im type: send_result goes to ack handling, input_state to
     * typing handling, and every other type to the notice path.
     */
    StanzaListener imStanzaListener = new StanzaListener() {
        public void processStanza(Stanza packet) throws SmackException.NotConnectedException, InterruptedException {
            IMXMPPManager.this.logger.e("imlib imStanzaListener receive:");
            if(null != packet) {
                Message message = (Message)packet;
                IMXMPPManager.this.logger.e("imlib imStanzaListener receive:" + message.getBody());
                if(XmppUtil.isImType(message, "send_result")) {
                    IMXMPPManager.this.sendNotifyMessage(message);
                } else if(XmppUtil.isImType(message, "input_state")) {
                    IMXMPPManager.this.receiveTypingMessage(message);
                } else {
                    IMXMPPManager.this.receiveNotifyMessage(message);
                }
            }

        }
    };
    /**
     * Maps each Smack connection callback to a notifyConnectionStatus code (connected 7, closed 1,
     * closed on error 2, reconnecting 3, reconnected 4, reconnect failed 5) and traces it under
     * o_imtcp_process; authenticated is traced but raises no event.
     */
    ConnectionListener imConnectionListener = new ConnectionListener() {
        public void connected(XMPPConnection xmppConnection) {
            IMXMPPManager.this.notifyConnectionStatus(7);
            Map<String, String> traceData = new HashMap();
            traceData.put("host", xmppConnection.getHost());
            traceData.put("port", xmppConnection.getPort() + "");
            traceData.put("status", "connected");
            CtripActionLogUtil.logTrace("o_imtcp_process", traceData);
        }

        public void authenticated(XMPPConnection xmppConnection, boolean b) {
            Map<String, String> traceData = new HashMap();
            traceData.put("host", xmppConnection.getHost());
            traceData.put("port", xmppConnection.getPort() + "");
            traceData.put("status", "authenticated");
            CtripActionLogUtil.logTrace("o_imtcp_process", traceData);
        }

        public void connectionClosed() {
            IMXMPPManager.this.notifyConnectionStatus(1);
            Map<String, String> traceData = new HashMap();
            traceData.put("status", "connectionClosed");
            CtripActionLogUtil.logTrace("o_imtcp_process", traceData);
        }

        public void connectionClosedOnError(Exception e) {
            IMXMPPManager.this.notifyConnectionStatus(2);
            Map<String, String> traceData = new HashMap();
            traceData.put("status", "connectionClosedOnError");
            traceData.put("error", e.getMessage());
            CtripActionLogUtil.logTrace("o_imtcp_process", traceData);
        }

        public void reconnectionSuccessful() {
            IMXMPPManager.this.notifyConnectionStatus(4);
            Map<String, String> traceData = new HashMap();
            traceData.put("status", "reconnectionSuccessful");
            CtripActionLogUtil.logTrace("o_imtcp_process", traceData);
        }

        public void reconnectingIn(int i) {
            IMXMPPManager.this.notifyConnectionStatus(3);
            Map<String, String> traceData = new HashMap();
            traceData.put("status", "reconnectingIn");
            CtripActionLogUtil.logTrace("o_imtcp_process", traceData);
        }

        public void reconnectionFailed(Exception e) {
            IMXMPPManager.this.notifyConnectionStatus(5);
            Map<String, String> traceData = new HashMap();
            traceData.put("status", "reconnectionFailed");
            traceData.put("error", e.getMessage());
            CtripActionLogUtil.logTrace("o_imtcp_process", traceData);
        }
    };
    /**
     * The monitor reports a send that failed; the pending message gets the monitor's send time and
     * TIMEOUT status and an ack event. Its map entry is not removed, so a send_result that arrives
     * later for the same id can still set SENT or ERROR.
     */
    private MonitorListener monitorListener = new MonitorListener() {
        public void sendMessageFail(Message message) {
            IMMessage sendedMsg = IMXMPPManager.sendMessageMap.get(message.getStanzaId());
            if(sendedMsg != null) {
                sendedMsg.setTcpSendTimeTime(IMXMPPManager.this.monitorManager.getSendTime(message));
                sendedMsg.setSendStatus(MessageSendStatus.TIMEOUT);
                IMChatManager.instance().triggerSendMessageAckEvent(sendedMsg);
            }

        }
    };
    /**
     * The monitor, if one exists, is asked to reconnect; the trace is written in either case.
     */
    private PingFailedListener pingFailedListener = new PingFailedListener() {
        public void pingFailed() {
            if(IMXMPPManager.this.monitorManager != null) {
                IMXMPPManager.this.monitorManager.reconnect();
            }

            Map<String, String> traceData = new HashMap();
            traceData.put("status", "pingFailed");
            CtripActionLogUtil.logTrace("o_imtcp_process", traceData);
        }
    };

    public IMXMPPManager() {
    }

    public static IMXMPPManager instance() {
        return inst;
    }

    /**
     * Makes a new SyncReceiver and registers it on ctx; reset() is what unregisters it.
     */
    public void doOnStart() {
        this.syncReceiver = new IMXMPPManager.SyncReceiver();
        this.registerSyncReceiver(this.ctx);
    }

    /**
     * Tears down in this order: ping and monitor listeners off and helpers dropped, then the
     * connection closed, detached and dropped, then the receiver unregistered. Afterwards
     * isInited() is false and the next xmppLogin builds a fresh connection.
     */
    public void reset() {
        if(this.pingManager != null) {
            this.pingManager.unregisterPingFailedListener(this.pingFailedListener);
            this.pingManager = null;
        }

        if(this.monitorManager != null) {
            this.monitorManager.unregisterSendFailedListener(this.monitorListener);
            this.monitorManager = null;
        }

        if(this.mXMPPConnection != null) {
            // With no network the connection is not closed; it is still detached from both
            // listeners and dropped.
            if(this.mXMPPConnection.isConnected() && NetworkUtil.isNetworkAvailable(this.ctx)) {
                this.mXMPPConnection.disconnect();
            }

            this.mXMPPConnection.removeAsyncStanzaListener(this.imStanzaListener);
            this.mXMPPConnection.removeConnectionListener(this.imConnectionListener);
            this.mXMPPConnection = null;
        }

        this.unRegisterSyncReceiver(this.ctx);
    }

    /**
     * Screen-on and connectivity broadcasts are handled in SyncReceiver.onReceive; syncReceiver
     * must already be set by doOnStart.
     */
    public void registerSyncReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.SCREEN_ON");
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        this.logger.d("sync 注册屏幕解锁、加锁广播接收者...");
        this.logger.d("sync 注册网络连接切换...");
        context.registerReceiver(this.syncReceiver, intentFilter);
    }

    public void unRegisterSyncReceiver(Context context) {
        this.logger.d("sync 注销屏幕解锁、加锁广播接收者...");
        this.logger.d("sync 网络连接切换注销...");
        // The null check makes a second call, or one after a failed start, a no-op instead of an
        // unregister of a missing receiver.
        if(this.syncReceiver != null) {
            context.unregisterReceiver(this.syncReceiver);
            this.syncReceiver = null;
        }

    }

    /**
     * Builds platform-appId-appVersion and appends "_" plus the XMPP version; for parts P, A, V
     * and X the result is "P-A-V_X". It is stored in MonitorManager.CLIENT_RESOURCE, which every
     * outgoing from and to address and the login in auth() reuse.
     */
    private static String xmppResource() {
        String platform = IMSDKConfig.getChatAppPlatform();
        String resource = platform + "-" + IMSDKConfig.getChatAppID() + "-" + IMSDKConfig.getChatAppVersion();
        MonitorManager.CLIENT_RESOURCE = resource + "_" + IMSDKConfig.currentXmppVersion();
        return MonitorManager.CLIENT_RESOURCE;
    }

    /**
     * Builds the connection, attaches the listeners, obtains the monitor and ping helpers for it
     * and sets timeouts. Exceptions are caught and traced as init fail; xmppLogin treats a
     * connection that is still null as failed login.
     */
    private void initXMPPConnection(String username, String password) {
        Map<String, String> traceData = new HashMap();

        try {
            this.logger.d("IMXMPPManager Construct");
            String resource = xmppResource();
            // These are static defaults read when a connection is built, so they are set before
            // the constructor below; stream management and its resumption stay off.
            XMPPTCPConnection.setUseStreamManagementDefault(false);
            XMPPTCPConnection.setUseStreamManagementResumptionDefault(false);
            // Set true here and on each send; disconnect() sets it false.
            MonitorManager.isNeedReConnect = true;
            Logger.getLogger();
            Logger.setFilePath(this.ctx.getFilesDir().getAbsolutePath() + "/IMLog");
            // SecurityMode.required makes Smack refuse to go on unless the stream is secured with
            // TLS. The debugger is on in every environment except PRD.
            XMPPTCPConnectionConfiguration config =
                    XMPPTCPConnectionConfiguration.builder().setUsernameAndPassword(username, password).setXmppDomain(IMXmppConfig.getXmppDomain()).setHost(IMXmppConfig.getXmppHost()).setResource(resource).setPort(IMXmppConfig.getXmppPort()).setSecurityMode(ConnectionConfiguration.SecurityMode.required).setDebuggerEnabled(IMSDK.getSDKOptions().envType != EnvType.PRD).build();

            this.mXMPPConnection = new XMPPTCPConnection(config);
            this.mXMPPConnection.addConnectionListener(this.imConnectionListener);
            this.mXMPPConnection.addAsyncStanzaListener(this.imStanzaListener, this.packetFilter);
            // Both the monitor and the ping helper are obtained per connection, so they must come
            // after the connection exists; reset() drops them with it.
            this.monitorManager = MonitorManager.getInstanceFor(this.mXMPPConnection);
            this.monitorManager.registerSendFailedListener(this.monitorListener);
            Logger.getLogger().wirteLog("----XMPP Init:isDeug-" + IMSDK.getSDKOptions().enableLog + "Host-" + IMXmppConfig.getXmppHost(), null);
            this.pingManager = PingManager.getInstanceFor(this.mXMPPConnection);
            PingManager pingManager = this.pingManager;
            // Replies are awaited for at most 10,000 ms, and a ping is sent every 45 seconds; a
            // failed ping reaches pingFailedListener.
            this.mXMPPConnection.setReplyTimeout(10000L);
            this.pingManager.setPingInterval(45);
            this.pingManager.registerPingFailedListener(this.pingFailedListener);
            // Routes the monitor's traces and metrics to the action log.
            this.monitorManager.setUBTLogListener(new UBTLogListener() {
                public void LogTrace(String key, Map data) {
                    CtripActionLogUtil.logTrace(key, data);
                }

                public void LogMonitor(String key, Double value, Map<String, String> data) {
                    CtripActionLogUtil.logMonitor(key, value, data);
                }
            });
            // Guarded by the static flag, so repeated init does not stack listeners on the
            // lifecycle callback.
            if(!isTcpConfiged) {
                isTcpConfiged = true;
                if (LifecycleCallback.get() != null) {
                    LifecycleCallback.get().addListener(new LifecycleCallback.Listener() {
                        @Override
                        public void onBecameForeground() {
                            // Returning to the foreground checks the link only when a connection
                            // exists and the user has not disconnected.
                            if (!isNormalDisconnect && mXMPPConnection != null) {
                                logger.e("IMXMPPManager", "--onBecameForeground--");
                                checkConnection();
                            }
                        }

                        @Override
                        public void onBecameBackground() {

                        }
                    });
                }
            }

            traceData.put("init", "success");
            this.logger.e("imlib initXMPPConnection ok");
        } catch (Exception e) {
            traceData.put("init", "fail");
            traceData.put("error", e.getMessage());
            this.logger.e("imlib initXMPPConnection error", e);
        }

        // The init trace is written on success and on failure, with the error text in the latter.
        CtripActionLogUtil.logTrace("o_im_tcp_init", traceData);
    }

    /**
     * Returns the result of the monitor's synchronous connect; false when init left no connection
     * or there is no monitor. Clears isNormalDisconnect first so the automatic handlers work
     * again.
     */
    public boolean xmppLogin(String username, String password) {
        isNormalDisconnect = false;
        // A connection that is not up may have been built for another login or before the navigation answered: it is
        // dropped, with its reconnection, so the one built below has this account and the server of now.
        if(this.mXMPPConnection != null && !this.mXMPPConnection.isConnected()) {
            IMReconnectManager.getInstanceFor(this.mXMPPConnection).disableAutomaticReconnection();
            this.reset();
            // reset() unregistered the receiver, so it is registered again before the new
            // connection is built.
            this.doOnStart();
        }
        if(this.mXMPPConnection == null) {
            this.initXMPPConnection(username, password);
            // initXMPPConnection caught its error and left the field null.
            if(this.mXMPPConnection == null) {
                return false;
            }
        }

        this.logger.d("enter loginSync method; isconnected = " + this.mXMPPConnection.isConnected() + "; authenticated = " + this.mXMPPConnection.isAuthenticated());
        this.logger.d("enter loginSync method; username = " + username);
        boolean ret = false;
        if(this.monitorManager != null) {
            ret = this.monitorManager.connectServerSync();
        }

        return ret;
    }

    /**
     * Builds a chat stanza from the sender's JID to the group id or partner JID, each with the
     * client resource; any failure is logged and rethrown as RemoteException.
     */
    public void sendMessage(IMMessage message) throws RemoteException {
        this.logger.d("sendMessage in... & localId = " + message.getLocalId());

        try {
            MonitorManager.isNeedReConnect = true;
            Message sendMessage = new Message();
            sendMessage.setFrom(JidCreate.from(XmppUtil.buildJid(message.getSenderJId()) + "/" + MonitorManager.CLIENT_RESOURCE));
            if(message.getConversationType() == ConversationType.GROUP_CHAT) {
                sendMessage.setTo(JidCreate.from(XmppUtil.getGroupId(message.getPartnerJId()) + "/" + MonitorManager.CLIENT_RESOURCE));
            } else {
                sendMessage.setTo(JidCreate.from(XmppUtil.buildJid(message.getPartnerJId()) + "/" + MonitorManager.CLIENT_RESOURCE));
            }

            // Using the local id as stanza id lets sendNotifyMessage find the pending message from
            // the id on the send_result reply.
            sendMessage.setStanzaId(message.getLocalId());
            sendMessage.setBody(this.getSendMessageBody(message));
            XmppUtil.setImType(sendMessage, "send");
            // Stored before the hand-off to the monitor, so a reply or timeout that comes back at
            // once already finds the entry.
            sendMessageMap.put(message.getLocalId(), message);
            if(this.monitorManager != null) {
                this.monitorManager.sendMessage(sendMessage);
            }

        } catch (Exception e) {
            this.logger.e("sendMessage error; message = " + e.getMessage());
            CTChatLogWriteUtil.logExceptionMessage(e, "sendMessageMethod");
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * The sender is the current account; in single chat the target is lower-cased before the JID
     * is built. The stanza gets a fresh id and is not tracked in sendMessageMap, and its body is
     * {"status": inputStatus}. Failures are rethrown as RemoteException.
     */
    public void sendTypingMessageToUserId(String targetId, int inputStatus, ConversationType conversationType) throws RemoteException {
        this.logger.d("sendTypingMessageToUserId in... & targetId = " + targetId + ", inputStatus = " + inputStatus);

        try {
            MonitorManager.isNeedReConnect = true;
            String senderJid = IMLoginManager.instance().currentAccount();
            Message sendMessage = new Message();
            sendMessage.setFrom(JidCreate.from(XmppUtil.buildJid(senderJid) + "/" + MonitorManager.CLIENT_RESOURCE));
            sendMessage.setTo(JidCreate.from((conversationType == ConversationType.GROUP_CHAT ? XmppUtil.getGroupId(targetId) : XmppUtil.buildJid(targetId.toLowerCase(Locale.getDefault()))) + "/" + MonitorManager.CLIENT_RESOURCE));
            sendMessage.setStanzaId(StanzaIdUtil.newStanzaId());
            JSONObject object = new JSONObject();
            object.put("status", inputStatus);
            sendMessage.setBody(object.toString());
            XmppUtil.setImType(sendMessage, "input_state");
            if(this.monitorManager != null) {
                this.monitorManager.sendInputStateMessage(sendMessage);
            }

            HashMap<String, String> data = new HashMap();
            data.put("jid", targetId);
            data.put("status", inputStatus + "");
            CtripActionLogUtil.logMonitor("o_imtcp_send_inputstate", 0.0D, data);
        } catch (Exception e) {
            this.logger.e("sendTypingMessageToUserId error; message = " + e.getMessage());
            CTChatLogWriteUtil.logExceptionMessage(e, "sendTypingMessageToUserId");
            throw new RemoteException(e.getMessage());
        }
    }

    /**
     * Encodes the outgoing body as JSON with chattype (groupchat or chat), biztype, localid, msg,
     * msgtype, autoextend 0 and threadid. An empty local id is replaced by a new stanza id and an
     * empty thread id by "". On a JSONException the fields added so far are still returned.
     */
    private String getSendMessageBody(IMMessage chatMessage) {
        String chatType = "chat";
        String localId = "";
        String bizType = "";
        String threadId = "";
        JSONObject msgJson = new JSONObject();

        try {
            if(chatMessage.getConversationType() == ConversationType.GROUP_CHAT) {
                chatType = "groupchat";
            } else {
                chatType = "chat";
            }

            localId = chatMessage.getLocalId();
            if(TextUtils.isEmpty(localId)) {
                localId = StanzaIdUtil.newStanzaId();
            }

            bizType = chatMessage.getBizType();
            msgJson.put("chattype", chatType);
            msgJson.put("biztype", bizType);
            msgJson.put("localid", localId);
            msgJson.put("msg", MessageUtil.getXmppMessageBody(chatMessage, true));
            msgJson.put("msgtype", MessageUtil.getXmppMessageType(chatMessage));
            msgJson.put("autoextend", 0);
            threadId = chatMessage.getThreadId();
            if(TextUtils.isEmpty(threadId)) {
                threadId = "";
            }

            msgJson.put("threadid", threadId);
        } catch (JSONException e) {
            this.logger.e("encodeImageText error; message = " + e.getMessage());
            CTChatLogWriteUtil.logExceptionMessage(e, "encodeImageText");
        }

        return msgJson.toString();
    }

    /**
     * Returns true if the connection was already up or connect() succeeded, and false if connect
     * threw anything.
     */
    private boolean connect() {
        this.logger.d("enter connect method; connected = " + this.mXMPPConnection.isConnected());
        boolean ret = true;
        if(!this.mXMPPConnection.isConnected()) {
            try {
                this.mXMPPConnection.connect();
            } catch (XMPPException e) {
                e.printStackTrace();
                ret = false;
                this.logger.d("Error while connecting");
            } catch (Exception e) {
                e.printStackTrace();
                ret = false;
                this.logger.d("Error while connecting to server");
            }
        }

        return ret;
    }

    /**
     * An authenticated connection just sends an available presence. Otherwise, without a live
     * connection it returns false, else it logs in with CLIENT_RESOURCE as the resource; any
     * exception gives false.
     */
    private boolean auth(String username, String password) {
        this.logger.d("enter auth method; isAuthenticated() = " + this.mXMPPConnection.isAuthenticated() + "; isConnected = " + this.mXMPPConnection.isConnected());
        boolean ret = true;

        try {
            if(this.mXMPPConnection.isAuthenticated()) {
                this.mXMPPConnection.sendStanza(new Presence(Presence.Type.available));
            } else {
                if(!this.mXMPPConnection.isConnected()) {
                    return false;
                }

                this.mXMPPConnection.login(username, password, Resourcepart.from(MonitorManager.CLIENT_RESOURCE));
            }
        } catch (XMPPException e) {
            e.printStackTrace();
            ret = false;
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }

    /**
     * checkConnection, noting for the log which step asked for it.
     */
    public void checkConnection(String from) {
        this.logger.d("checkConnection from " + from);
        checkConnection();
    }

    /**
     * Asks the monitor to verify the link when a connection exists; monitorManager is set with the
     * connection in initXMPPConnection and cleared with it in reset(). The trace is written on
     * every call.
     */
    public void checkConnection() {
        this.logger.d("checkConnection");
        if(this.mXMPPConnection != null) {
            this.monitorManager.verifyConnection();
        }

        Map<String, String> traceData = new HashMap();
        traceData.put("status", "checkConnection");
        CtripActionLogUtil.logTrace("o_imtcp_process", traceData);
    }

    /**
     * Turns off reconnection and marks a user disconnect, so the automatic handlers stay quiet
     * until the next xmppLogin. The connection object is kept, so isInited() stays true. Always
     * returns true.
     */
    public boolean disconnect() {
        this.logger.d("disconnect");
        MonitorManager.isNeedReConnect = false;
        isNormalDisconnect = true;
        if(this.mXMPPConnection != null && this.mXMPPConnection.isConnected()) {
            this.mXMPPConnection.disconnect();
        }

        return true;
    }

    /**
     * True only when a connection exists and is both connected and authenticated.
     */
    public boolean isConnected() {
        this.logger.d("isConnected");
        return this.mXMPPConnection != null && this.mXMPPConnection.isConnected() && this.mXMPPConnection.isAuthenticated();
    }

    public boolean isInited() {
        this.logger.d("isInited");
        return this.mXMPPConnection != null;
    }

    /**
     * Settles a pending message from a send_result stanza. An empty stanza id is only logged, and
     * an id with no pending entry is ignored. An empty chattype gives ERROR; otherwise error 0 or
     * 3 gives SENT with tid as server message id, and any other value, including a missing one
     * read as -1, gives ERROR. Example:
     * {"chattype":"chat","error":0,"tid":"T1","create_time":"1700"} yields id T1, SENT, sent and
     * received time 1700.
     */
    private void sendNotifyMessage(Message message) {
        IMMessage sendedMessage = null;
        try {
            if(null != message) {
                String msgStanzaId = message.getStanzaId();
                if(TextUtils.isEmpty(msgStanzaId)) {
                    this.logger.d("TCP-notifyMessage-" + message.getBody());
                    return;
                }

                // The lookup removes the entry, so a second send_result for the same id is
                // ignored.
                sendedMessage = this.getSendedCTChatMessage(msgStanzaId);
                if(sendedMessage != null) {
                    String msgInfo = message.getBody();
                    JSONObject info = new JSONObject(msgInfo);
                    String chatType = info.optString("chattype", "");
                    if(TextUtils.isEmpty(chatType)) {
                        sendedMessage.setSendStatus(MessageSendStatus.ERROR);
                    } else {
                        int errorkey = info.optInt("error", -1);
                        String tid = info.optString("tid", "");
                        // A non-numeric create_time throws NumberFormatException, which marks the
                        // message ERROR below; "0" leaves its times as they were.
                        Long createTime = Long.valueOf(Long.parseLong(info.optString("create_time", "0")));
                        if(createTime.longValue() != 0L) {
                            sendedMessage.setSentTime(createTime.longValue());
                            sendedMessage.setReceivedTime(createTime.longValue());
                        }

                        if(errorkey != 0 && errorkey != 3) {
                            sendedMessage.setSendStatus(MessageSendStatus.ERROR);
                        } else {
                            sendedMessage.setMessageId(tid);
                            sendedMessage.setSendStatus(MessageSendStatus.SENT);
                        }
                    }

                    IMChatManager.instance().triggerSendMessageAckEvent(sendedMessage);
                }
            }

        } catch (JSONException | NumberFormatException e) {
            if (sendedMessage != null) {
                sendedMessage.setSendStatus(MessageSendStatus.ERROR);
                IMChatManager.instance().triggerSendMessageAckEvent(sendedMessage);
            }
        } catch (Exception e) {
            ;
        }
    }

    /**
     * The sender is the group chat sender when the from address has a resource, else its bare
     * name. The status is read from the body and defaults to 0. The IMMessage is null when a
     * message with this stanza id is already stored; the typing event is raised either way. Any
     * exception is logged and the stanza dropped.
     */
    private void receiveTypingMessage(Message message) {
        if(null != message) {
            try {
                String fromAccount = XmppUtil.parseBareName(message.getFrom().toString());
                String toAccount = XmppUtil.parseBareName(message.getTo().toString());
                String senderAccount;
                if(message.getFrom().hasResource()) {
                    senderAccount = XmppUtil.parseGroupChatSender(message.getFrom().toString());
                } else {
                    senderAccount = XmppUtil.parseBareName(message.getFrom().toString());
                }

                IMMessage imMessage = this.toChatMessageFromMessage(senderAccount, toAccount, message);
                JSONObject object = new JSONObject(message.getBody());
                int state = object.optInt("status");
                IMChatManager.instance().triggerTypingMessageReceiveEvent(state, fromAccount, imMessage);
                Map<String, String> data = new HashMap();
                data.put("body", message.getBody());
                CtripActionLogUtil.logMonitor("o_imtcp_typing_message", 0.0D, data);
            } catch (Exception e) {
                this.logger.d("receiveException : " + (e != null?e.getMessage():""));
            }
        }

    }

    /**
     * Traces each notice, then drops error stanzas, those with an empty or listed biztype, and
     * those not addressed to the current account (compared ignoring case). Msgtype 1009 with a
     * body is a revoke notice, and every other notice becomes a received message.
     */
    private void receiveNotifyMessage(Message message) {
        if(null != message) {
            Map<String, String> data = new HashMap();
            data.put("msgId", message.getStanzaId());
            data.put("stepInfo", "receiveNotifyMessage");
            CtripActionLogUtil.logTrace("o_imtcp_receiveNotifyMessage", data);
            String msgType = XmppUtil.imAttribute(message, "msgtype");
            if(message.getType() != Message.Type.error) {
                String bizType = XmppUtil.imAttribute(message, "biztype");
                if(!TextUtils.isEmpty(bizType) && !msgNoNeedToInsert.contains(bizType)) {
                    String toAccount = XmppUtil.parseBareName(message.getTo().toString());
                    String senderAccount;
                    if(message.getFrom().hasResource()) {
                        senderAccount = XmppUtil.parseGroupChatSender(message.getFrom().toString());
                    } else {
                        senderAccount = XmppUtil.parseBareName(message.getFrom().toString());
                    }

                    if(toAccount.equalsIgnoreCase(IMSDK.getService(IMLoginService.class).currentAccount())) {
                        try {
                            // A null msgtype throws here inside the try, so such a stanza is
                            // logged and dropped.
                            if(msgType.equalsIgnoreCase("1009") && !TextUtils.isEmpty(message.getBody())) {
                                JSONObject object = new JSONObject(message.getBody());
                                String messageId = object.optString("messageId");
                                // The revoke events fire only when the target message is stored
                                // and not already removed; otherwise the notice is ignored.
                                IMMessage revocationMessage = CTChatMessageDbStore.instance().messageForId(messageId);
                                if(revocationMessage != null) {
                                    IMRevokeMessageNotification notification = new IMRevokeMessageNotification(message, revocationMessage);
                                    if(!CTChatMessageDbStore.instance().isMessageHasRemoved(messageId)) {
                                        IMChatManager.instance().triggerMessageRevoke(notification);
                                        ArrayList<IMConversation> conversations = new ArrayList<>();
                                        conversations.add(notification.conversation);
                                        IMConversationManager.instance().triggerConversationChangeEvent(conversations);
                                    }
                                }
                            } else {
                                // Null means the message id is already stored, so a duplicate
                                // stanza raises no event.
                                IMMessage receivedMessage = this.toChatMessageFromMessage(senderAccount, toAccount, message);
                                if(receivedMessage != null) {
                                    IMChatManager.instance().triggerMessageReceiveEvent(receivedMessage);
                                }
                            }
                        } catch (Exception e) {
                            this.logger.d("receiveException : " + (e != null?e.getMessage():""));
                        }

                    }
                }
            }
        }
    }

    /**
     * Takes the pending message for this id out of the map and returns it, or null when there is
     * none.
     */
    private IMMessage getSendedCTChatMessage(String msgStanzaId) {
        IMMessage sendedMessage = null;
        if(sendMessageMap.containsKey(msgStanzaId)) {
            sendedMessage = sendMessageMap.get(msgStanzaId);
            sendMessageMap.remove(msgStanzaId);
        }

        return sendedMessage;
    }

    /**
     * Turns a status code into its connection event; any code other than 1 to 7 is ignored.
     */
    private void notifyConnectionStatus(int status) {
        switch(status) {
            case 1:
                IMConnectManager.instance().triggerConnectionEvent(IMConnectionEvent.Event.MSG_SERVER_DISCONNECT);
                break;
            case 2:
                IMConnectManager.instance().triggerConnectionEvent(IMConnectionEvent.Event.MSG_SERVER_ERR);
                break;
            case 3:
                IMConnectManager.instance().triggerConnectionEvent(IMConnectionEvent.Event.RECONNECTING_MSG_SERVER);
                break;
            case 4:
                IMConnectManager.instance().triggerConnectionEvent(IMConnectionEvent.Event.RECONNECTING_MSG_SERVER_SUCCESS);
                break;
            case 5:
                IMConnectManager.instance().triggerConnectionEvent(IMConnectionEvent.Event.RECONNECTING_MSG_SERVER_FAILED);
                break;
            case 6:
                IMConnectManager.instance().triggerConnectionEvent(IMConnectionEvent.Event.CONNECT_MSG_SERVER_FAILED);
                break;
            case 7:
                IMConnectManager.instance().triggerConnectionEvent(IMConnectionEvent.Event.CONNECT_MSG_SERVER_SUCCESS);
        }

    }

    /**
     * Returns null when a message with this stanza id is already stored. Otherwise the local id
     * defaults to "-1", and createtime, default 0, sets both sent and received time. The partner
     * is the bare from address. A createtime or ts that is not a number throws
     * NumberFormatException, which each caller catches.
     */
    private IMMessage toChatMessageFromMessage(String senderAccount, String toAccount, Message xmppMessage) {
        String messageId = xmppMessage.getStanzaId();
        IMMessage message = CTChatMessageDbStore.instance().messageForId(messageId);
        if(message != null) {
            return null;
        } else {
            message = new IMMessage();
            String partnerAccount = XmppUtil.parseBareName(xmppMessage.getFrom().toString());
            message.setMessageId(messageId);
            String localId = XmppUtil.imAttribute(xmppMessage, "localid");
            message.setLocalId(TextUtils.isEmpty(localId)?"-1":localId);
            String time = XmppUtil.imAttribute(xmppMessage, "createtime");
            time = time != null && !TextUtils.isEmpty(time)?time:"0";
            long messageTime = Long.parseLong(time);
            message.setSentTime(messageTime);
            message.setReceivedTime(messageTime);
            // Group chat is tested first, so a sys_muc stanza of chat type is still a group
            // message; input_state and all remaining cases get NORMAL.
            if(xmppMessage.getType() == Message.Type.groupchat || XmppUtil.isImType(xmppMessage, "sys_muc")) {
                message.setSenderJId(senderAccount);
                message.setConversationType(ConversationType.GROUP_CHAT);
            } else if(xmppMessage.getType() == Message.Type.chat || XmppUtil.isImType(xmppMessage, "sys_mam")) {
                message.setSenderJId(senderAccount);
                message.setConversationType(ConversationType.CHAT);
            } else if(XmppUtil.isImType(xmppMessage, "input_state")) {
                message.setSenderJId(senderAccount);
                message.setConversationType(ConversationType.NORMAL);
            } else {
                message.setSenderJId(senderAccount);
                message.setConversationType(ConversationType.NORMAL);
            }

            message.setPartnerJId(partnerAccount);
            message.setSendStatus(MessageSendStatus.SENT);
            message.setExtend("");
            // A stanza whose sender is the account it is addressed to is stored as outgoing, read
            // and played; all others are incoming, unread and not played.
            if(senderAccount.equalsIgnoreCase(toAccount)) {
                message.setMessageDirection(MessageDirection.SEND);
                message.setReceivedStatus(MessageReceivedStatus.READ);
                message.setPlayStatus(MessagePlayStatus.PLAY);
            } else {
                message.setMessageDirection(MessageDirection.RECEIVE);
                message.setReceivedStatus(MessageReceivedStatus.UNREAD);
                message.setPlayStatus(MessagePlayStatus.UNPLAY);
            }

            message.setThreadId(XmppUtil.imAttribute(xmppMessage, "threadid"));
            message.setBizType(XmppUtil.imAttribute(xmppMessage, "biztype"));
            String msgType = XmppUtil.imAttribute(xmppMessage, "msgtype");
            IMMessageContent content = MessageUtil.getIMMessageContent(xmppMessage.getBody(), msgType);
            // The msgtype codes below override the type set from the stanza: 1001 to 1003 also
            // take the tip attribute as default extend, and these and 1004 to 1006 and 1022 are
            // marked read and group chat, while 1021 is forced to single chat.
            if("1001".equalsIgnoreCase(msgType) || "1002".equalsIgnoreCase(msgType) || "1003".equalsIgnoreCase(msgType)) {
                content.setDefaultExtend(XmppUtil.imAttribute(xmppMessage, "tip"));
                message.setReceivedStatus(MessageReceivedStatus.READ);
                message.setConversationType(ConversationType.GROUP_CHAT);
            }

            if("1004".equalsIgnoreCase(msgType) || "1005".equalsIgnoreCase(msgType) || "1006".equalsIgnoreCase(msgType) || "1022".equalsIgnoreCase(msgType)) {
                message.setReceivedStatus(MessageReceivedStatus.READ);
                message.setConversationType(ConversationType.GROUP_CHAT);
            }

            if("1021".equalsIgnoreCase(msgType)) {
                message.setConversationType(ConversationType.CHAT);
            }

            message.setContent(content);
            // For msgtype 1023 the received time comes from the ts attribute, default 0, instead
            // of createtime.
            if("1023".equalsIgnoreCase(msgType)) {
                String ts = XmppUtil.imAttribute(xmppMessage, "ts");
                ts = ts != null && !TextUtils.isEmpty(ts)?ts:"0";
                message.setReceivedTime(Long.parseLong(ts));
            }
        }

        return message;
    }

    /**
     * Trace of one step of connecting or reconnecting.
     */
    public void logXmppConnectionProcess(Map<String, Object> printMap) {
        CtripActionLogUtil.logTrace("o_imtcp_process", printMap);
    }

    /**
     * The metric is seconds since the received time: a message received 2,500 ms ago logs 2.5. Any
     * conversation type other than CHAT is reported as groupchat. Any exception is dropped.
     */
    private void writeLogIM(IMMessage info, int pushType) {
        try {
            Map<String, String> data = new HashMap();
            data.put("msgId", info.getMessageId());
            data.put("msgType", "" + MessageUtil.stringVaueOfMsgType(info));
            data.put("receiveType", info.getConversationType() == ConversationType.CHAT?"chat":"groupchat");
            data.put("msgState", "" + pushType);
            CtripActionLogUtil.logMonitor("o_im_notify", (double)(System.currentTimeMillis() - info.getReceivedTime()) / 1000.0D, data);
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("userinfo", CTChatLogWriteUtil.logUserInfo());
            jsonObj.put("msgId", info.getMessageId());
            jsonObj.put("msgType", MessageUtil.stringVaueOfMsgType(info));
            jsonObj.put("receiveTime", CTChatLogWriteUtil.getCurTime());
            jsonObj.put("pushType", pushType);
            CtripActionLogUtil.logTrace("im_native_tcpreceivemassege", jsonObj.toString());
        } catch (Exception e) {
            ;
        }

    }

    /**
     * On screen-on, checks the link unless the user disconnected, then syncs all conversations
     * with argument 5. On a connectivity change with an available network, asks the monitor to
     * reconnect under the same condition, then syncs with 4; with no network it only logs.
     */
    private class SyncReceiver extends BroadcastReceiver {
        private SyncReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("android.intent.action.SCREEN_ON")) {
                IMXMPPManager.this.logger.d("sync 屏幕解锁广播...");
                if(!IMXMPPManager.isNormalDisconnect && IMXMPPManager.this.mXMPPConnection != null) {
                    IMXMPPManager.this.logger.e("IMXMPPManager", "--onScreenOn--");
                    IMXMPPManager.this.checkConnection();
                }

                IMConversationSyncManager.instance().syncAllConversationsInfoAndMessages(5, null);
            } else if(action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                IMXMPPManager.this.logger.d("sync 网络状态已经改变");
                // "connectivity" is the value of Context.CONNECTIVITY_SERVICE.
                ConnectivityManager connectivityManager = (ConnectivityManager)IMXMPPManager.this.ctx.getSystemService("connectivity");
                NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
                // A null or unavailable network skips both the reconnect and the sync.
                if(activeNetInfo != null && activeNetInfo.isAvailable()) {
                    String name = activeNetInfo.getTypeName();
                    if(!IMXMPPManager.isNormalDisconnect && IMXMPPManager.this.mXMPPConnection != null) {
                        IMXMPPManager.this.logger.e("IMXMPPManager", "OnNetWorkChange:" + name);
                        if(IMXMPPManager.this.monitorManager != null) {
                            IMXMPPManager.this.monitorManager.reconnect();
                        }
                    }

                    IMXMPPManager.this.logger.d("sync 当前网络名称：" + name);
                    IMConversationSyncManager.instance().syncAllConversationsInfoAndMessages(4, null);
                } else {
                    IMXMPPManager.this.logger.d("sync 没有可用网络");
                }
            }

        }
    }
}
