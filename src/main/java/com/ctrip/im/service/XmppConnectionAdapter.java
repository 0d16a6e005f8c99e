/*
 * Connects one Smack XMPP connection to remote clients through the IXmppConnection binder
 * interface. Login, group-chat setup and outgoing messages all use that connection. Every incoming
 * Message packet passes a filter into a listener, which stores it in local records, keeps the
 * conversation list current, raises a notification and tells observers. Three RemoteCallbackList
 * fields hold connection listeners, chat message observers and conversation observers, and each
 * list has its own broadcast helper that works between beginBroadcast and finishBroadcast.
 * Connection events, whether from login attempts or from a Smack ConnectionListener installed on
 * first use, are reduced to integer states 1 to 7 and turned back into listener calls. A message
 * reaches chat observers either inside updateOrInsertConversation, when its conversation is new,
 * or at the end of packet processing, and the alreadyBroadcast flag and the early returns skip the
 * second of these when the first has happened.
 */
package com.ctrip.im.service;

import android.annotation.SuppressLint;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import com.ctrip.im.CTChatMessageUtil;
import com.ctrip.im.ChatService;
import com.ctrip.im.callback.CTChatResultCallBack;
import com.ctrip.im.exception.AuthException;
import com.ctrip.im.group.GroupInfo;
import com.ctrip.im.message.MessageFactory;
import com.ctrip.im.message.MessageType;
import com.ctrip.im.model.CTChatThreadInfo;
import com.ctrip.im.orm.ChatThreadRecord;
import com.ctrip.im.orm.ConversationRecord;
import com.ctrip.im.orm.GroupMessageRecord;
import com.ctrip.im.orm.GroupRecord;
import com.ctrip.im.orm.UserGroupRecord;
import com.ctrip.im.orm.UserMessageRecord;
import com.ctrip.im.orm.UserRecord;
import com.ctrip.im.rest.CTChatRequestAPI;
import com.ctrip.im.service.aidl.ICallBack;
import com.ctrip.im.service.aidl.IChatMessageObserver;
import com.ctrip.im.service.aidl.IConnectionListener;
import com.ctrip.im.service.aidl.IConversationObserver;
import com.ctrip.im.service.aidl.IXmppConnection;
import com.ctrip.im.utils.AccountUtil;
import com.ctrip.im.utils.CTChatLogWriteUtil;
import com.ctrip.im.utils.ConversationManager;
import com.ctrip.im.utils.CtripActionLogUtil;
import com.ctrip.im.utils.MessageCenter;
import com.ctrip.im.xep.DeliveryReceiptManager;
import com.ctrip.im.xep.PingManager;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.LogUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DeliveryReceipt;
import org.jivesoftware.smackx.packet.DeliveryReceiptRequest;
import org.jivesoftware.smackx.packet.MUCUser;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the binder stub inside the service process, so its public overrides run on binder
 * threads, while processPacket runs on the thread Smack delivers packets on.
 */
@SuppressLint("DefaultLocale")
public class XmppConnectionAdapter extends IXmppConnection.Stub {

    /**
     * Created once in the constructor and shared by every method. Connect, login and disconnect
     * all act on this same instance, so after a disconnect the next loginSync or loginAsync
     * reconnects it rather than building a new one.
     */
    private final XMPPConnection connection;

    /**
     * Remote clients that receive connection-state callbacks. RemoteCallbackList drops an entry
     * when the client's binder dies, so a crashed client needs no manual removal.
     */
    private final RemoteCallbackList<IConnectionListener> connectionListeners;
    private final RemoteCallbackList<IChatMessageObserver> chatMessageObservers;
    private final RemoteCallbackList<IConversationObserver> conversationObservers;

    /**
     * Used as the Android context for every record, notification and manager call in this class.
     */
    private final ChatService chatService;

    /**
     * Java runs field initialisers before the constructor body, so packetListener and
     * messageFilter already exist when they are registered here, even though they are declared
     * further down. PingManager and DeliveryReceiptManager are initialised only after the
     * connection has been built, because both receive it.
     */
    public XmppConnectionAdapter(ConnectionConfiguration connectionConfiguration,
                                 ChatService chatService) {
        LogUtils.d("XMPPConnectionAdapter","XmppConnectionAdapter Construct");
        connection = new XMPPConnection(connectionConfiguration);
        connection.addPacketListener(packetListener, messageFilter);
        connectionListeners = new RemoteCallbackList<IConnectionListener>();
        chatMessageObservers = new RemoteCallbackList<IChatMessageObserver>();
        conversationObservers = new RemoteCallbackList<IConversationObserver>();
        this.chatService = chatService;

        PingManager.init(this.chatService, this.connection);
        DeliveryReceiptManager.init(this.chatService,this.connection);
    }

    /**
     * Re-adds the incoming-message listener if the connection no longer holds it. The map of
     * registered listeners is read by reflection through a getPacketListeners method declared on
     * the connection's superclass, and setAccessible lets the call reach it even if it is not
     * public. Any failure, including a missing method, is swallowed silently, and then nothing is
     * re-added.
     */
    public void syncPacketListener() {
        if (connection != null) {
            try {
                Method method;
                method = connection.getClass().getSuperclass().getDeclaredMethod("getPacketListeners");
                method.setAccessible(true);
                Map<PacketListener,?> listeners=(Map<PacketListener,?>)method.invoke(connection);
                LogUtils.d("map contains key = "+listeners.containsKey(packetListener));
                // The check is a key lookup on the map, so a listener that is already present is
                // left as it is.
                if (!listeners.containsKey(packetListener)) {
                    connection.addPacketListener(packetListener, messageFilter);
                }
            } catch (NoSuchMethodException e) {

            } catch (Exception e) {

            }
        }
    }

    /**
     * Returns true at once when the connection is already open. Otherwise it connects, and any
     * exception is logged and returned as false, so callers only ever see a boolean.
     */
    private boolean connectToServer() {
        LogUtils.d("enter connect method; connected = "+connection.isConnected());
        if (!connection.isConnected()) {
            try {
                connection.connect();
            } catch (XMPPException e) {
                e.printStackTrace();
                LogUtils.d("XMPPConnectionAdapter", "Error while connecting");
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.d("XMPPConnectionAdapter", "Error while connecting to server");
                return false;
            }
        }
        return true;
    }

    /**
     * Logs in with the token as the password and a fixed resource name, then sends an available
     * presence to mark the user online. A connection that is already authenticated only re-sends
     * the presence and returns true. A connection that is not open returns false without trying,
     * so callers must connect first. Login exceptions are printed and become false.
     */
    private boolean authenticate(String userid, String token, ICallBack callBack) {

        LogUtils.d("enter auth method; isAuthenticated() = "+connection.isAuthenticated() +"; isConnected = "+ connection.isConnected());
        if (connection.isAuthenticated()) {
            connection.sendPacket(new Presence(Presence.Type.available));
            return true;
        }
        if (!connection.isConnected()) {
            return false;
        }
        try {
            connection.login(userid, token, "ANDROID_1.0.0");
            connection.sendPacket(new Presence(Presence.Type.available));
            return true;
        } catch (XMPPException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs connect and login on a new thread and reports the result through the callback.
     * Connection-state broadcasts happen only inside the callBack null checks, so a call with a
     * null callback can log in without any connection listener hearing of it. The elapsed time is
     * logged as milliseconds and result; for example, a 420 ms success logs "420-success".
     */
    @Override
    public final void loginAsync(final String userid, final String token, final ICallBack callBack) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                long beginMillis = System.currentTimeMillis();
                boolean result = false;

                // Already online: reports success and state 7 without touching the connection, and
                // returns before the timing log.
                if (connection.isConnected() && connection.isAuthenticated()) {
                    result = true;
                    if (callBack != null) {
                        try {
                            callBack.onSuccess();
                            broadcastConnectionState(7);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return;
                }

                String error;
                try {
                    boolean connectSuccessd = connectToServer();//连接到服务器
                    // A failed connect ends here with state 6, and no login is attempted.
                    if (!connectSuccessd) {
                        if (callBack != null) {
                            error = "connect failed";
                            LogUtils.e("XMPPConnectionAdapter", error);
                            callBack.onFailure(error);
                            broadcastConnectionState(6);
                        }
                        return;
                    }
                    // Any login failure reaches the callback as the same generic "auth failed"
                    // text; the underlying exception is only printed inside authenticate.
                    boolean authenticatSuccessd = authenticate(userid, token, callBack);//连接服务器成功后授权账户
                    if (callBack != null) {//成功或失败后回调
                        if (authenticatSuccessd) {
                            error = "auth successd";
                            result = true;
                            callBack.onSuccess();
                            LogUtils.e("XMPPConnectionAdapter", error);
                            broadcastConnectionState(7);
                        } else {
                            error = "auth failed";
                            LogUtils.e("XMPPConnectionAdapter", error);
                            callBack.onFailure(error);
                            broadcastConnectionState(6);
                        }
                    }
                } catch (AuthException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callBack != null) {
                        try {

                            error = "login exception";
                            LogUtils.e("XMPPConnectionAdapter", error);

                            callBack.onFailure(error);
                            broadcastConnectionState(6);
                        } catch (RemoteException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
                long endMillis = System.currentTimeMillis();
                long keepTime = endMillis - beginMillis;
                String resultStr = (result ? "success" : "failure");

                // Example: a start at 1000 ms and an end at 1350 ms with result false give
                // "350-failure".
                String loginTime = String.format("%d-%s", keepTime, resultStr);
                LogUtils.d("XMPPConnectionAdapter", loginTime);
            }
        }).start();
    }

    /**
     * Blocking login. State 6 is broadcast on a connect or login failure, and state 7 only when
     * the connection was already logged in; a fresh successful login returns true without any
     * state broadcast.
     */
    @Override
    public boolean loginSync(String userid, String token, String serviceName) {
        LogUtils.d("enter loginSync method; isconnected = "+connection.isConnected() +"; authenticated = "+connection.isAuthenticated());
        LogUtils.d("enter loginSync method; username = "+userid);
        if (connection.isConnected() && connection.isAuthenticated()) {
            broadcastConnectionState(7);
            return true;
        }

        // Because of the short-circuit, connectToServer runs only when the connection is not open;
        // a connection that is already open goes straight to the authenticate branch.
        if (!connection.isConnected() && !connectToServer()) {
            String error = "connect failed sync";
            LogUtils.e("XMPPConnectionAdapter", error);

            broadcastConnectionState(6);
            return false;
        } else if (!authenticate(userid, token, null)) {
            String error = "auth failed sync";
            LogUtils.e("XMPPConnectionAdapter", error);

            broadcastConnectionState(6);
            return false;
        }
        return true;
    }

    @Override
    public boolean disconnect() {
        LogUtils.d("XMPPConnectionAdapter", "XmppConnectionAdapter disconnect");
        if (connection != null) {
            if (connection.isConnected()) {
                connection.disconnect();
            }
        }
        return true;
    }

    @Override
    public boolean isAuthentificated() {
        return connection != null && connection.isConnected() && connection.isAuthenticated();
    }

    /**
     * One Smack-side listener shared by all remote connection listeners. It is created on the
     * first addConnectionListener call, registered on the connection once, and never removed.
     */
    private ConnectionListener connectionListener;

    @Override
    public void addConnectionListener(IConnectionListener listener) {
        if (connectionListener == null) {
            connectionListener = new ConnectionListener() {

                @Override
                public void reconnectionSuccessful() {
                    broadcastConnectionState(4);
                }

                @Override
                public void reconnectionFailed(Exception e) {
                    broadcastConnectionState(5);
                }

                @Override
                public void reconnectingIn(int seconds) {
                    // The seconds value is not passed on; remote listeners always receive
                    // reconnectingIn(0).
                    broadcastConnectionState(3);
                }

                @Override
                public void connectionClosedOnError(Exception e) {
                    broadcastConnectionState(2);
                }

                @Override
                public void connectionClosed() {
                    broadcastConnectionState(1);
                }
            };
            connection.addConnectionListener(connectionListener);
        }

        if (listener != null) {
            connectionListeners.register(listener);
        }
    }

    @Override
    public void removeConnectionListener(IConnectionListener listener) {
        if (listener != null) {
            connectionListeners.unregister(listener);
        }
    }

    @Override
    public void addChatEventObserver(IChatMessageObserver observer) {
        if (observer != null) {
            chatMessageObservers.register(observer);
        }
    }

    /**
     * Sends one state to every registered connection listener. RemoteCallbackList allows only one
     * broadcast at a time on a list, so the method is synchronized, and finishBroadcast sits in
     * finally to release the list even if something throws. An exception from one listener is
     * logged, and the loop goes on to the next. A state outside the listed cases calls nothing,
     * and state 6 carries an empty reason string.
     */
    private synchronized void broadcastConnectionState(int state) {
        if (connectionListeners != null) {
            try {
                // N counts the live callbacks at this moment, and getBroadcastItem may only be
                // called with indexes below N until finishBroadcast.
                int N = connectionListeners.beginBroadcast();
                for (int i = 0; i < N; i++) {
                    IConnectionListener listener = connectionListeners.getBroadcastItem(i);
                    if (null != listener) {
                        try {
                            switch (state) {
                                case 7: // connection successful
                                    listener.connectionSuccessful();
                                    break;
                                case 2: // connection closed on error
                                    listener.connectionClosedOnError();
                                    break;
                                case 1: // connection closed
                                    listener.connectionClosed();
                                    break;
                                case 6: // connection failed
                                    listener.connectionFailed("");
                                    break;
                                case 5: // reconnection failed
                                    listener.reconnectionFailed();
                                    break;
                                case 3: // reconnecting
                                    listener.reconnectingIn(0);
                                    break;
                                case 4: // reconnection successful
                                    listener.reconnectionSuccessful();
                                    break;
                            }
                        } catch (RemoteException e) {
                            LogUtils.e("XMPPConnectionAdapter", "processPacket RemoteException");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                connectionListeners.finishBroadcast();
            }
        }
    }

    @Override
    public void removeChatEventObserver(IChatMessageObserver observer) {
        if (observer != null) {
            chatMessageObservers.unregister(observer);
        }
    }

    /**
     * Registers a remote observer that conversationBroadcast will call; null is ignored.
     */
    public void addConversationObserver(IConversationObserver observer) {
        LogUtils.d("enter addConversationObserver method；observer = "+observer);
        if (observer != null) {
            conversationObservers.register(observer);
        }
    }

    /**
     * Null is ignored, and an unknown observer leaves the list unchanged.
     */
    public void removeConversationObserver(IConversationObserver observer) {
        if (observer != null) {
            conversationObservers.unregister(observer);
        }
    }

    // ----------------------消息接收监听-----------------------------------

    PacketFilter messageFilter = new PacketFilter() {
        // Only Message packets pass the filter, and that is what makes the cast to Message in
        // processPacket hold.
        @Override
        public boolean accept(Packet packet) {
            if (packet instanceof Message) {
                return true;
            }
            return false;
        }
    };

    /**
     * Handles every incoming message. It picks a branch by the Smack message type and by the
     * message-type code, and each branch decides what is stored, which conversation is updated,
     * and whether the message is notified and broadcast.
     */
    PacketListener packetListener = new PacketListener() {

        /**
         * 记录接收到的消息日志
         * @param chatMessage
         * @param pushFlag 实时推送还是离线推送的标志
         */
        private void logReceivedMessage(ChatMessage chatMessage, int pushFlag) {
            // Sends a monitor metric and a trace line for one received message. The metric value
            // is the delay in seconds from the message timestamp to now; for example, a timestamp
            // of 10000 ms and a current time of 10500 ms give 0.5. Every exception is swallowed,
            // including the one a null chatMessage causes, so logging never stops packet handling.
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("msgId", chatMessage.getMessageId());
                map.put("msgType", "" + chatMessage.getContentType().getValue());
                map.put("receiveType", "" + chatMessage.getType());
                map.put("msgState", "" + pushFlag);
                CtripActionLogUtil.logMonitor("o_im_notify",
                        (System.currentTimeMillis() - chatMessage.getTimeStamp()) / 1000.0, map);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("userinfo", CTChatLogWriteUtil.logUserInfo());
                jsonObject.put("msgId", chatMessage.getMessageId());
                jsonObject.put("msgType", CTChatMessageUtil.getChatMessageType(chatMessage));
                jsonObject.put("receiveTime", CTChatLogWriteUtil.getCurTime());
                jsonObject.put("pushType", pushFlag);
                CtripActionLogUtil.logTrace("im_native_tcpreceivemassege", jsonObject.toString());

            } catch (Exception e) {
            }
        }

        // The usual order is: store the message, update or create its conversation, raise a
        // notification, then tell observers. insertMsgTime stays -1 for anything that is not
        // stored, and the final broadcast needs a value of 1 or more. alreadyBroadcast and the
        // early returns after a new conversation skip that final broadcast when
        // updateOrInsertConversation has already sent the message.
        @Override
        public void processPacket(Packet packet) {

            long insertMsgTime = -1;
            boolean alreadyBroadcast = false;

            ChatMessage chatMessage = null;
            Message msg = (Message)packet;
            // Delivery receipts arrive as Message packets too. They stop here, with nothing
            // stored, logged or broadcast.
            DeliveryReceipt dr =
                    (DeliveryReceipt)packet
                            .getExtension("received", "urn:xmpp:receipts");
            if (dr != null) {
                LogUtils.d("XMPPConnectionAdapter", "DeliveryReceipt packet");
                return;
            }
            
            if(msg != null && msg.getType() == Message.Type.muc_dismiss) {
                String from =
                        msg.getFrom().substring(0, msg.getFrom().lastIndexOf("@"));
                String to = msg.getTo().substring(0, msg.getTo().indexOf("@"));
                chatMessage =
                        MessageFactory.buildGroupMessageEvent(MessageType.TEXT, from, to,
                                msg);
                chatMessage.setType(ChatMessage.EVENT);
                chatMessage.setContentType(MessageType.MUC_DIMISS);
                if (chatMessage == null
                        || TextUtils.isEmpty(chatMessage.getBody())) {
                    return;
                }

                // A delayed copy, which logReceivedMessage records as an offline push, is stored
                // but raises no notification.
                if (!msg.getIsDelay()) {
                    MessageCenter.notifyMessage(chatService,
                            MessageCenter.getNotifyId(chatMessage.getFrom()),
                            true,
                            chatMessage);
                }

                insertMsgTime = GroupMessageRecord.insertRecord(chatService, chatMessage,
                        chatMessage.getBody());
                UserGroupRecord.delUserGroupInfo(chatService, "", to,
                        from);
                // The time returned by insertRecord replaces the packet timestamp, so observers
                // see the same time as the database.
                chatMessage.setTimeStamp(insertMsgTime);
                // This must be read before updateOrInsertConversation. A missing conversation
                // means that call will insert one and broadcast the message itself, so true here
                // skips the final broadcast.
                alreadyBroadcast = ConversationRecord.queryConversationInfo(chatService, to,
                        from) == null;
                updateOrInsertConversation("groupchat", "",
                        to,
                        from, "" + insertMsgTime,
                        CTChatMessageUtil.toCTChatMessage(chatMessage));
                LogUtils.d("XMPPConnectionAdapter",
                        "online message" + chatMessage.getBody() + "(" + chatMessage.getMessageId()
                                + ") "
                                + insertMsgTime);
            } else if(msg !=null && msg.getType()==Message.Type.muc_config){
                // Group configuration change. A config entry is recorded for the group, then the
                // group's details are fetched; on success they are merged into ConversationManager
                // and the conversation is broadcast. No message is stored, and processing ends
                // without the receive log.
                String from = msg.getFrom().substring(0, msg.getFrom().lastIndexOf("@"));
                GroupRecord.insertGroupInfoConfig(chatService,"",from,0);
                LogUtils.d("requestPartnerInfo--start--");
                CTChatRequestAPI.requestPartnerInfo("groupchat", from,
                        new CTChatResultCallBack<Object>() {
                            @Override
                            public void onResult(ErrorCode errorCode, Object result, Exception e) {
                                LogUtils.d("requestPartnerInfo--onResult--");
                                if (errorCode == ErrorCode.SUCCESS) {
                                    if (result instanceof CTConversationInfo) {
                                        CTConversationInfo conversationInfo = (CTConversationInfo)result;
                                        LogUtils.d("requestPartnerInfo--SUCCESS--"+conversationInfo.getAvatarUrl());
                                        ConversationManager.getInstance().appendMessageInfo(
                                                conversationInfo);
                                        conversationBroadcast(conversationInfo);
                                    }
                                }
                            }
                        });
                return;
            }else if (msg != null && "1002".equalsIgnoreCase(msg.getMsgType())) {
                return;
            } else if (msg != null
                    && (msg.getType() == Message.Type.sys_muc || msg.getType() == Message.Type.sys_mam)) {
                // Within the sys_muc and sys_mam types, only this code is stored as a message.
                // Every other code goes to buildReadReceiptMessage below.
                if ("1007".equalsIgnoreCase(msg.getMsgType())) {
                    chatMessage = MessageFactory.create(msg);
                    if (chatMessage == null) {
                        return;
                    }
                    chatMessage.setContentType(MessageType.SYS_CUSTOM);
                    chatMessage.setRead(1);
                    String from = msg.getFrom().substring(0, msg.getFrom().lastIndexOf("@"));
                    msg.getFrom().substring(msg.getFrom().lastIndexOf("/") + 1, msg.getFrom().length());
                    String to = msg.getTo().substring(0, msg.getTo().lastIndexOf("@"));
                    try {
                        // If the body is JSON with a content object whose isPresent is true, the
                        // body becomes that object's text; a top-level isPresent of true keeps the
                        // whole JSON. For example, {"content":{"isPresent":true}} leaves
                        // {"isPresent":true}. Otherwise, or when parsing fails, the body
                        // MessageFactory built stays.
                        JSONObject jsonObject = new JSONObject(msg.getBody());
                        if (jsonObject.has("content")) {
                            JSONObject content = jsonObject.getJSONObject("content");
                            if (content.optBoolean("isPresent", false)) {
                                chatMessage.setBody(content.toString());
                            }
                        } else if (jsonObject.optBoolean("isPresent", false)) {
                            chatMessage.setBody(jsonObject.toString());
                        }
                    } catch (Exception e) {
                        CTChatLogWriteUtil.logExceptionMessage(e, "TCPParseCustomerSystemMessage");
                    }
                    // sys_muc is stored only when the body is not empty, so an empty one keeps
                    // insertMsgTime at -1 and is never broadcast. sys_mam is stored whatever its
                    // body.
                    if (msg.getType() == Message.Type.sys_muc) {
                        if (!TextUtils.isEmpty(chatMessage.getBody())) {
                            insertMsgTime = GroupMessageRecord.insertRecord(chatService,
                                    chatMessage, chatMessage.getBody());
                            CTConversationInfo info = ConversationRecord.queryConversationInfo(
                                    chatService,
                                    to,
                                    from);
                            updateOrInsertConversation("groupchat", "",
                                    to,
                                    from, "" + insertMsgTime,
                                    CTChatMessageUtil.toCTChatMessage(chatMessage));
                            LogUtils.d("XMPPConnectionAdapter", "online message"
                                    + chatMessage.getBody() + "(" + chatMessage.getMessageId()
                                    + ") " + insertMsgTime);
                            // a new conversation has already broadcast this message
                            if (info == null) {
                                return;
                            }
                        }
                    } else if (msg.getType() == Message.Type.sys_mam) {
                        insertMsgTime = UserMessageRecord.insertRecord(chatService,
                                chatMessage, chatMessage.getBody());
                        CTConversationInfo info = ConversationRecord.queryConversationInfo(
                                chatService,
                                to,
                                from);
                        updateOrInsertConversation("chat", "",
                                to,
                                from, "" + insertMsgTime,
                                CTChatMessageUtil.toCTChatMessage(chatMessage));
                        if (info == null) {
                            return;
                        }
                    }
                    // These system messages get their timestamp and notification here, because
                    // this branch never reaches the shared steps further down.
                    chatMessage.setTimeStamp(insertMsgTime);
                    if (!msg.getIsDelay()) {
                        MessageCenter.notifyMessage(chatService,
                                MessageCenter.getNotifyId(chatMessage.getFrom()),
                                true,
                                chatMessage);
                    }
                } else {
                    // Not stored. The read flag that buildReadReceiptMessage writes is the only
                    // lasting effect, and with insertMsgTime at -1 nothing is broadcast.
                    insertMsgTime = -1;
                    chatMessage = buildReadReceiptMessage(msg);
                }
            } else if (msg != null) {
                // 聊天客户端通用扩展
                MUCUser mucUser = (MUCUser)packet.getExtension("x",
                        "http://jabber.org/protocol/muc#user");
                String body = msg.getBody();

                String from = msg.getFrom().substring(0, msg.getFrom().lastIndexOf("@"));

                String to = msg.getTo().substring(0, msg.getTo().lastIndexOf("@"));
                String jid = msg.getFrom().substring(msg.getFrom().lastIndexOf("/") + 1,
                        msg.getFrom().length());

                // ignore messages sent by the current user
                if (!TextUtils.isEmpty(jid) && jid.equalsIgnoreCase(to)) {
                    return;
                }
                // A kick is stored as a group event, the membership row is removed, and processing
                // continues into the shared notification step below, and into the broadcast step
                // unless a new conversation has already sent the message.
                if (mucUser != null && mucUser.getKick() != null) {
                    chatMessage =
                            MessageFactory
                                    .buildGroupMessageEvent(MessageType.TEXT, from, to,
                                            msg);
                    // The type and content type are set after the factory builds the message, so
                    // the factory's own values are replaced.
                    chatMessage.setType(ChatMessage.EVENT);
                    chatMessage.setContentType(MessageType.MUC_KICK);
                    UserGroupRecord.delUserGroupInfo(chatService, "", to,
                            from);
                    insertMsgTime = GroupMessageRecord.insertRecord(chatService, chatMessage,
                            chatMessage.getBody());
                    LogUtils.d("XMPPConnectionAdapter",
                            "online message" + chatMessage.getBody() + "("
                                    + chatMessage.getMessageId() + ") " + insertMsgTime);
                    // Read before the update for the same reason as in the dismissal branch: a new
                    // conversation broadcasts the kick itself.
                    alreadyBroadcast = ConversationRecord.queryConversationInfo(chatService, to,
                            from) == null;
                    updateOrInsertConversation("groupchat", "",
                            to,
                            from, "" + insertMsgTime,
                            CTChatMessageUtil.toCTChatMessage(chatMessage));
                } else if (mucUser != null && mucUser.getInvite() != null) {// 群邀请
                    // Invite. The body is a JSON array of entries, one per user. The loop stops at
                    // the entry whose user matches this user; if none matches, title and gType
                    // keep the last entry's values, which default to null and 1000. For example,
                    // [{"user":"a","gname":"X"},{"user":"u1","gname":"Y","gtype":2}] with to "u1"
                    // gives "Y" and 2.
                    String title = null;
                    int gType = 1000;
                    try {

                        JSONArray array = new JSONArray(msg.getBody().toString());
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject j = array.getJSONObject(i);
                            title = j.optString("gname", null);
                            gType = j.optInt("gtype", 1000);
                            String user = j.optString("user", null);
                            if (!TextUtils.isEmpty(to) && !TextUtils.isEmpty(user)
                                    && to.equalsIgnoreCase(user)) {
                                break;
                            }
                        }
                        chatMessage =
                                MessageFactory.buildGroupMessageEvent(MessageType.TEXT, from,
                                        to, msg);
                        chatMessage.setType(ChatMessage.EVENT);
                        chatMessage.setContentType(MessageType.MUC_INVITE);
                        insertMsgTime = GroupMessageRecord.insertRecord(chatService,
                                chatMessage, chatMessage.getBody());
                        LogUtils.d("XMPPConnectionAdapter", "online message"
                                + chatMessage.getBody() + "(" + chatMessage.getMessageId()
                                + ") " + insertMsgTime);

                        // An existing conversation is not broadcast by updateOrInsertConversation,
                        // so the message is sent here; a new conversation is broadcast by that
                        // call instead.
                        if (ConversationRecord.queryConversationInfo(chatService, to,
                                from) != null) {
                            CTChatMessage message = CTChatMessageUtil.toCTChatMessage(chatMessage);
                            messageBroadcast(message);
                        }
                        updateOrInsertConversation("groupchat", title,
                                to,
                                from, "" + insertMsgTime,
                                CTChatMessageUtil.toCTChatMessage(chatMessage));
                        // Group details are saved from the invite, then requested again from the
                        // server. The return skips the shared notification and the final
                        // broadcast.
                        saveGroupInfo(gType, title, from);
                        CTChatRequestAPI.requesetGroupInfo(from, null);
                        return;
                    } catch (Exception e) {
                        CTChatLogWriteUtil.logExceptionMessage(e, "Invite");
                        LogUtils.e("Invite error; message = " + e.getMessage());
                    }
                } else {
                    // Ordinary one-to-one and group messages. A null result from MessageFactory
                    // drops the packet.
                    chatMessage = MessageFactory.create(msg);
                    if (chatMessage == null) {
                        return;
                    }
                    // Code 1007 marks the message read and, when its JSON body has isPresent set
                    // to true, makes it a custom system message. Codes 7 and 4 set the custom and
                    // audio content types.
                    if (msg != null && "1007".equalsIgnoreCase(msg.getMsgType())) {
                        try {
                            JSONObject jsonObject = new JSONObject(msg.getBody());
                            boolean isOnLine = jsonObject.optBoolean("isPresent", false);
                            if (isOnLine) {
                                chatMessage.setContentType(MessageType.SYS_CUSTOM);
                            }

                            chatMessage.setRead(1);
                        } catch (Exception e) {
                            LogUtils.e("system custom message error; message = " + e.getMessage());
                        }
                    } else if ("7".equalsIgnoreCase(msg.getMsgType())) {
                        chatMessage.setContentType(MessageType.CUSTOM);
                    } else if ("4".equalsIgnoreCase(msg.getMsgType())) {
                        chatMessage.setContentType(MessageType.AUDIO);
                    }
                    // 点对点和群聊消息的数据库存储分类
                    if (ChatMessage.GROUP_CHAT == chatMessage.getType()) {// 群消息
                        if (!TextUtils.isEmpty(chatMessage.getBizType())) {
                            GroupRecord.insertBasicGroupInfo(chatService,"",from,Integer.valueOf(msg.getBizType()));
                        }else {
                            GroupRecord.insertBasicGroupInfo(chatService,"",from,1000);
                        }
                        if (!TextUtils.isEmpty(chatMessage.getBody())) {// 保存到数据库
                            insertMsgTime = GroupMessageRecord.insertRecord(chatService,
                                    chatMessage, msg.getBody());
                            CTConversationInfo info = ConversationRecord.queryConversationInfo(
                                    chatService,
                                    to,
                                    from);
                            updateOrInsertConversation("groupchat", "",
                                    to,
                                    from, "" + insertMsgTime,
                                    CTChatMessageUtil.toCTChatMessage(chatMessage));
                            LogUtils.d("XMPPConnectionAdapter", "online message"
                                    + chatMessage.getBody() + "(" + chatMessage.getMessageId()
                                    + ") " + insertMsgTime);

                            // A null info means the conversation was just created and the message
                            // already broadcast. Returning here also skips the notification and
                            // the thread lookup below.
                            if (info == null) {
                                return;
                            }
                        } else {
                            return;
                        }
                    } else if (ChatMessage.CHAT == chatMessage.getType()) {// 单聊消息
                        // A one-to-one message first makes sure a user row exists for the sender,
                        // then follows the same store, update and early-return steps as group
                        // messages.
                        UserRecord.insertBasicUserInfo(chatService,"",from);
                        if (!TextUtils.isEmpty(chatMessage.getBody())) {// 保存到数据库
                            insertMsgTime = UserMessageRecord.insertRecord(chatService,
                                    chatMessage, chatMessage.getBody());
                            CTConversationInfo info = ConversationRecord.queryConversationInfo(
                                    chatService,
                                    to,
                                    from);
                            updateOrInsertConversation("chat", "",
                                    to,
                                    from, "" + insertMsgTime,
                                    CTChatMessageUtil.toCTChatMessage(chatMessage));
                            LogUtils.d("XMPPConnectionAdapter", "online message"
                                    + chatMessage.getBody() + "(" + chatMessage.getMessageId()
                                    + ") " + insertMsgTime);

                            if (info == null) {
                                return;
                            }
                        } else {
                            return;
                        }
                    }
                }

                // Shared steps for kicks and ordinary messages that were not stopped above.
                if (chatMessage == null) {
                    return;
                }

                if (TextUtils.isEmpty(chatMessage.getBody())) {
                    return;
                }

                // Notifications and observers use the insert time, not the packet time.
                chatMessage.setTimeStamp(insertMsgTime);

                if (!msg.getIsDelay()) {
                    MessageCenter.notifyMessage(chatService,
                            MessageCenter.getNotifyId(chatMessage.getFrom()),
                            true,
                            chatMessage);
                }

                // A thread id that is not yet in ChatThreadRecord triggers a server lookup. The
                // callback shown only logs the error code, so nothing is written at this point.
                if (chatMessage != null && !TextUtils.isEmpty(chatMessage.getThreadId()) &&
                        !ChatThreadRecord.isThreadInfoExist(chatService.getApplicationContext(),
                                chatMessage.getThreadId())) {
                    CTChatRequestAPI.requestMessageThreadInfo(chatMessage.getThreadId(),
                            new CTChatResultCallBack<CTChatThreadInfo>() {
                                @Override
                                public void onResult(ErrorCode errorCode, Object object,
                                                     Exception e) {
                                    onThreadInfo(errorCode, (CTChatThreadInfo)object, e);
                                }

                                public void onThreadInfo(ErrorCode errorCode,
                                                         CTChatThreadInfo threadInfo, Exception e) {
                                    LogUtils.d("requestMessageThreadInfo errorCode = "
                                            + errorCode);
                                }
                            });
                }
            }
            // Flag 0 marks a delayed message and 1 a live one. Every path that gets here is
            // logged, including read receipts whose message is null; logReceivedMessage swallows
            // that case.
            if (msg.getIsDelay()) {
                logReceivedMessage(chatMessage, 0);
            }else {
                logReceivedMessage(chatMessage, 1);
            }
            LogUtils.d("new message receiver insertMsgTime = " + insertMsgTime);
            // Observers hear only about stored messages, meaning an insert time of 1 or more, that
            // updateOrInsertConversation has not already sent. Each message is followed by the
            // conversation that ConversationManager derives from it.
            if (insertMsgTime >= 1 && !alreadyBroadcast) {
                CTChatMessage ctChatMessage = CTChatMessageUtil.toCTChatMessage(chatMessage);
                messageBroadcast(ctChatMessage);
                conversationBroadcast(ConversationManager.getInstance().getConversationByMessage(ctChatMessage, false));
            }
        }
    };

    /**
     * Writes a group row built from the id, name and type taken from an invite.
     */
    private void saveGroupInfo(int gType,String name, String gid){
        GroupInfo info = new GroupInfo(gid);
        info.setGName(name);
        info.setGType(gType);
        GroupRecord.insertGroupInfo(chatService,"",info);
    }

    /**
     * Existing conversation: sets the type, sets the title only when one is given, and sets the
     * last-activity time unless the time string is "-1" or "0"; for example, an unstored message
     * passing "-1" leaves the old time. New conversation: inserts a row, using the current time
     * when the given time is "-1" or "0", broadcasts the message, then asks the server for partner
     * details in the background. New group conversations get isBlock true, and one-to-one
     * conversations get false.
     */
    private void updateOrInsertConversation(String conversationType, String title,
                                            String ownerId, String partnerId, String lastMessageTime, CTChatMessage ctChatMessage) {
        CTConversationInfo conversationInfo = ConversationRecord.queryConversationInfo(
                chatService, ownerId, partnerId);
        if (conversationInfo != null) {
            conversationInfo.setType(conversationType);
            if (!TextUtils.isEmpty(title)) {
                conversationInfo.setTitle(title);
            }
            if (!"-1".equalsIgnoreCase(lastMessageTime) && !"0".equalsIgnoreCase(lastMessageTime)) {
                conversationInfo.setLastActivityTime(lastMessageTime);
            }
            ConversationRecord.updateConversationInfo(chatService, conversationInfo);
        } else {
            final CTConversationInfo newinConversationInfo = new CTConversationInfo();
            newinConversationInfo.setOwnerId(ownerId);
            newinConversationInfo.setPartnerId(partnerId);
            newinConversationInfo.setType(conversationType);
            newinConversationInfo.setAvatarUrl("");
            newinConversationInfo.setTitle(title);
            if ("groupchat".equalsIgnoreCase(conversationType)) {
                newinConversationInfo.setIsBlock(true);
            } else {
                newinConversationInfo.setIsBlock(false);
            }
            newinConversationInfo.setCreateTime("" + System.currentTimeMillis());
            if (!"-1".equalsIgnoreCase(lastMessageTime) && !"0".equalsIgnoreCase(lastMessageTime)) {
                newinConversationInfo.setLastActivityTime(lastMessageTime);
            } else {
                newinConversationInfo.setLastActivityTime("" + System.currentTimeMillis());
            }
            ConversationRecord.insertConversationInfo(chatService, newinConversationInfo);
            // Callers detect this broadcast by checking for a missing conversation before calling.
            // It happens before the partner request returns.
            messageBroadcast(ctChatMessage);
            // On success the server's conversation is merged and broadcast. On any other result
            // the locally built conversation is used instead, so observers always receive one
            // conversation update.
            CTChatRequestAPI.requestPartnerInfo(conversationType, partnerId,
                    new CTChatResultCallBack<Object>() {
                        @Override
                        public void onResult(ErrorCode errorCode, Object result, Exception e) {
                            if (errorCode == ErrorCode.SUCCESS && result instanceof CTConversationInfo) {
                                CTConversationInfo conversationInfo = (CTConversationInfo)result;
                                ConversationManager.getInstance().appendMessageInfo(
                                        conversationInfo);
                                conversationBroadcast(conversationInfo);
                            } else {
                                if (newinConversationInfo != null) {
                                    ConversationManager.getInstance().appendMessageInfo(
                                            newinConversationInfo);
                                    conversationBroadcast(newinConversationInfo);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Synchronized so that two callers never overlap beginBroadcast on this list. A null
     * conversation still begins and finishes a broadcast but notifies no one.
     */
    private synchronized void conversationBroadcast(CTConversationInfo conversationInfo) {
        LogUtils.d("enter conversationBroadcast method");
        try {
            int N = conversationObservers.beginBroadcast();
            LogUtils.d("conversationBroadcast item size = "+N);
            if (conversationInfo != null) {
                for (int i = 0; i < N; i++) {
                    IConversationObserver observer = conversationObservers.getBroadcastItem(i);
                    if (null != observer) {
                        try {
                            observer.notifyConversation(conversationInfo);
                        } catch (RemoteException remoteException) {
                            LogUtils.e("XMPPConnectionAdapter", "processPacket RemoteException");
                            CTChatLogWriteUtil.logExceptionMessage(remoteException,
                                    "conversationBroadcast");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                LogUtils.d("conversation info is null ");
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            conversationObservers.finishBroadcast();
        }
    }

    /**
     * Delivers one message to each registered chat observer. A failure for one observer is logged
     * and the others still receive the message, and finishBroadcast in finally releases the list.
     */
    private void messageBroadcast(CTChatMessage chatMessage) {
        try {
            int N = chatMessageObservers.beginBroadcast();
            for (int i = 0; i < N; i++) {
                IChatMessageObserver observer = chatMessageObservers.getBroadcastItem(i);
                if (null != observer) {
                    try {
                        observer.notifyMessage(chatMessage);
                    } catch (RemoteException remoteException) {
                        LogUtils.e("XMPPConnectionAdapter", "processPacket RemoteException");
                        CTChatLogWriteUtil.logExceptionMessage(remoteException, "messageBroadcast");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } finally {
            chatMessageObservers.finishBroadcast();
        }
    }

    /**
     * Read receipt. The body must hold a content object with a tid. Code 1021 marks the one-to-one
     * message with that tid as read, and 1022 marks the group message; each returns an event typed
     * to match. Any other code with a tid returns the event without a read type. A missing content
     * object or bad JSON throws inside the try, and the method returns null.
     */
    private ChatMessage buildReadReceiptMessage(Message msg) {
        ChatMessage chatMessage = null;
        try {
            String msgType = msg.getMsgType();
            String from = msg.getFrom().substring(0, msg.getFrom().lastIndexOf("@"));
            String to = msg.getTo().substring(0, msg.getTo().indexOf("@"));
            String body = msg.getBody();
            if (!TextUtils.isEmpty(body)) {
                JSONObject jsonObject = new JSONObject(body);
                jsonObject = jsonObject.getJSONObject("content");
                if (jsonObject != null) {
                    String tid = jsonObject.optString("tid", null);
                    if (!TextUtils.isEmpty(tid)) {
                        chatMessage = MessageFactory.buildGroupMessageEvent(
                                MessageType.TEXT, from, to, msg);
                        if ("1021".equalsIgnoreCase(msgType)) {
                            // 单聊
                            UserMessageRecord.markReadFlag(chatService, to,
                                    from, tid, ChatMessage.READ);
                            chatMessage.setType(ChatMessage.EVENT_MAM_READ);
                            chatMessage.setContentType(MessageType.MAM_READ);
                        } else if ("1022".equalsIgnoreCase(msgType)) {
                            // group chat
                            GroupMessageRecord
                                    .markGroupMessageReadFlag(chatService,
                                            to,
                                            from, tid, ChatMessage.READ);
                            chatMessage.setType(ChatMessage.EVENT_MUC_READ);
                            chatMessage.setContentType(MessageType.MUC_READ);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return chatMessage;
    }

    /**
     * Builds a chat packet with full JIDs from AccountUtil.buildJid and uses the local id as the
     * packet id, so the packet carries the client-side id. It adds a receipt request, then hands
     * the packet, the original message and the callback to DeliveryReceiptManager.requestReceipt;
     * this method does not write to the connection itself.
     */
    public void sendMessage(final ChatMessage ctMessageInfo, ICallBack callBack) {
        LogUtils.d("XMPPConnectionAdapter", "sendMessage" + ctMessageInfo.getBody());

        Message msg = new Message();
        msg.setFrom(AccountUtil.buildJid(ctMessageInfo.getFrom()));
        msg.setTo(AccountUtil.buildJid(ctMessageInfo.getTo()));
        msg.setBody(ctMessageInfo.getBody());
        msg.setType(Message.Type.chat);
        msg.setBizType(ctMessageInfo.getBizType());
        msg.setPacketID(ctMessageInfo.getLocalId());
        DeliveryReceiptRequest deliveryReceiptRequest = new DeliveryReceiptRequest();
        msg.addExtension(deliveryReceiptRequest);
        DeliveryReceiptManager.requestReceipt(connection,msg,ctMessageInfo,callBack);
    }

    /**
     * Creates the room with the given nickname, fetches the server's configuration form and
     * answers every non-hidden field with its default. It then overrides four options: a
     * persistent room, not members-only, invites allowed and logging on. Any exception returns
     * false; the local group record is written only after the form is sent.
     */
    @Override
    public boolean createGroupChat(String room, String nickName) {
        MultiUserChat multiUserChat =
                new MultiUserChat(connection, AccountUtil.getGroupId(room));

        try {
            String roomId = multiUserChat.create(nickName);
            // 获得服务器的配置表单
            Form form = multiUserChat.getConfigurationForm();
            // 根据服务器返回的表单，创建回复的表单
            Form submitForm = form.createAnswerForm();
            // 向要提交的表单中添加默认答复
            for (Iterator<FormField> fields = form.getFields(); fields.hasNext();) {
                FormField field = (FormField)fields.next();
                if (!"hidden".equals(field.getType())
                        && field.getVariable() != null) {
                    submitForm.setDefaultAnswer(field.getVariable());
                }
            }
            submitForm.setAnswer("muc#roomconfig_persistentroom", true);
            submitForm.setAnswer("muc#roomconfig_membersonly", false);
            submitForm.setAnswer("muc#roomconfig_allowinvites", true);// 允许参与者邀请
            submitForm.setAnswer("muc#roomconfig_enablelogging", true);

            multiUserChat.sendConfigurationForm(submitForm);
            // GroupRecord.insertGroup runs inside this log call, so removing or changing the log
            // line would also drop the local group record.
            LogUtils.d("XMPPConnectionAdapter", "createGroupChat: "
                    + GroupRecord.insertGroup(chatService, roomId, nickName) + "(" + roomId
                    + ")");
            return true;
        } catch (XMPPException e1) {
            LogUtils.d("XMPPConnectionAdapter", "createGroupChat: " + e1.getMessage());
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean joinGroupChat(String room, String nickName) {
        MultiUserChat multiUserChat =
                new MultiUserChat(connection, AccountUtil.getGroupId(room));
        try {
            multiUserChat.join(nickName);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void sendGroupMessage(String groupId, final ChatMessage ctMessageInfo, ICallBack callBack) {
        LogUtils.d("XMPPConnectionAdapter", "sendMessage" + ctMessageInfo.getBody());

        Message msg = new Message();
        msg.setTo(AccountUtil.getGroupId(groupId));
        msg.setBody(ctMessageInfo.getBody());
        msg.setType(Message.Type.groupchat);
        msg.setPacketID(ctMessageInfo.getLocalId());
        msg.setBizType(ctMessageInfo.getBizType());
        DeliveryReceiptRequest deliveryReceiptRequest = new DeliveryReceiptRequest();
        msg.addExtension(deliveryReceiptRequest);
        DeliveryReceiptManager.requestReceipt(connection,msg,ctMessageInfo,callBack);
    }

    @Override
    public void invite(String groupChatId, String userId, String reason) {
        MultiUserChat multiUserChat =
                new MultiUserChat(connection, AccountUtil.getGroupId(groupChatId));
        multiUserChat.invite(userId, reason);
    }

}
