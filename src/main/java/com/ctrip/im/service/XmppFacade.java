/*
 * Implements the AIDL facade that clients call and routes each call to one of three collaborators
 * obtained from the chat service: the XMPP connection adapter, the HTTP adapter and the sync
 * manager. None of them exists until the first call, because every method except resetConnection
 * first calls ensureInitialized, which creates whichever of them is still null. Observer
 * registration goes to both the connection and the HTTP adapter, so updates from either path reach
 * the client, while sync listeners go to the sync manager alone.
 */
package com.ctrip.im.service;

import com.ctrip.im.ChatService;
import com.ctrip.im.service.aidl.ICTChatSyncListener;
import com.ctrip.im.service.aidl.ICallBack;
import com.ctrip.im.service.aidl.IChatMessageObserver;
import com.ctrip.im.service.aidl.IConnectionListener;
import com.ctrip.im.service.aidl.IConversationObserver;
import com.ctrip.im.service.aidl.IXmppConnection;
import com.ctrip.im.service.aidl.IXmppFacade;

import org.jivesoftware.smack.util.LogUtils;

/**
 * AIDL中聊天类实现
 */
public class XmppFacade extends IXmppFacade.Stub {

    /**
     * Source of all three collaborators; the facade only holds references and creates nothing
     * itself.
     */
    private final ChatService chatService;
    private XmppConnectionAdapter connection;
    private HttpConnectionAdapter httpAdapter;
    private CTChatSyncManager chatSyncManager;

    public XmppFacade(ChatService chatService) {
        this.chatService = chatService;
    }

    /**
     * Each field is filled only while it is null, so repeated calls reuse the same instances and
     * never replace them.
     */
    private void ensureInitialized() {
        if (connection == null) {
            connection = chatService.createConnection();
        }
        
        if(httpAdapter == null) {
        	httpAdapter = chatService.createHttpConnectionAdapter();
        }
        
        if(chatSyncManager == null) {
        	chatSyncManager = chatService.createChatSyncManager();
        }
        
    }

    @Override
    public IXmppConnection createConnection() {
        ensureInitialized();
        return connection;
    }

    @Override
    public void resetConnection() {
        // Clearing the field before resetting the service makes the next facade call fetch a fresh
        // connection through ensureInitialized; the HTTP adapter and the sync manager are kept.
        connection = null;
        chatService.resetConnection();
    }

    @Override
    public boolean isConnected() {
        ensureInitialized();
        // Connected here means authenticated on the connection adapter.
        return connection.isAuthentificated();
    }

    @Override
    public void loginAsync(String username, String password, ICallBack cb) {
        ensureInitialized();
        connection.loginAsync(username, password, cb);
    }

    @Override
	public boolean loginSync(String username, String password, String mockToken) {
		LogUtils.d("enter loginSync method; username = " + username);
		ensureInitialized();
		return connection.loginSync(username, password, mockToken);
	}

    @Override
    public void disconnect() {
        ensureInitialized();
        connection.disconnect();
    }

    @Override
    public void addChatEventObserver(IChatMessageObserver messageObserver) {
        ensureInitialized();
        connection.addChatEventObserver(messageObserver);
        // After the observer is added to the connection, syncPacketListener is called on it; the
        // observer is also registered with the HTTP adapter so that messages pulled over HTTP
        // reach it.
        connection.syncPacketListener();
        httpAdapter.setOnReceiveMessageListener(messageObserver);
    }

    @Override
    public void removeChatEventObserver(IChatMessageObserver messageObserver) {
        ensureInitialized();
        connection.removeChatEventObserver(messageObserver);
        // Removal mirrors addChatEventObserver on both adapters, so the observer stops receiving
        // from either path.
        httpAdapter.removeOnReceiveMessageListener(messageObserver);
    }

    @Override
    public void sendMessage(ChatMessage msg, ICallBack callBack) {
        ensureInitialized();
        connection.sendMessage(msg,callBack);
    }

    @Override
    public boolean createGroupChat(String groupChatName, String subJid) {

    	ensureInitialized();
        return connection.createGroupChat(groupChatName, subJid);
    }

    @Override
    public boolean joinGroupChat(String groupId,String groupChatName) {

        ensureInitialized();
        return connection.joinGroupChat(groupId,groupChatName);
    }

    @Override
    public void sendGroupMessage(String groupId,ChatMessage msg, ICallBack callBack) {

        ensureInitialized();
        connection.sendGroupMessage(groupId,msg, callBack);
    }

    @Override
    public void invite(String room, String user, String reason) {

        // invite and the connection-listener methods call ensureInitialized like the others, so
        // the connection is created first if no earlier call or a reset left it null.
        ensureInitialized();
        connection.invite(room,user, reason);
    }

	@Override
	public void pullConversationInfos(boolean pre, int count) {
		ensureInitialized();
		// pre is passed on as the HTTP adapter's isCover flag, with count unchanged.
		httpAdapter.pullConversationInfos(pre, count);
	}

	@Override
	public void pullMessages(String conversationId) {
		ensureInitialized();
		httpAdapter.pullMessages(conversationId);
	}

	@Override
	public void delConversation(String conversationId, ICallBack cb) {
		ensureInitialized();
		// This method returns nothing, so every result comes back only through cb.
		httpAdapter.delConversation(conversationId, cb);
	}

	@Override
	public void addConversationObserver(IConversationObserver conversationObserver) {
		ensureInitialized();
		connection.addConversationObserver(conversationObserver);
		// Registers with both adapters, as chat observers are, so conversation changes from the
		// XMPP connection and from HTTP pulls both reach the observer.
		httpAdapter.setConversationObserver(conversationObserver);
	}

	@Override
	public void removeConversationObserver(IConversationObserver conversationObserver) {
		ensureInitialized();
		connection.removeConversationObserver(conversationObserver);
		httpAdapter.removeConversationObserver(conversationObserver);
	}

    @Override
    public void addConnectionListener(IConnectionListener connectionListener) {

        ensureInitialized();
        connection.addConnectionListener(connectionListener);
    }

    @Override
    public void removeConnectionListener(IConnectionListener connectionListener) {

        ensureInitialized();
        connection.removeConnectionListener(connectionListener);
    }

	@Override
	public void logout() {
		ensureInitialized();
		// Only the HTTP adapter's managers are destroyed; the XMPP connection stays as it is until
		// disconnect or resetConnection is called.
		httpAdapter.logout();
	}

	@Override
	public void addCTChatSyncListner(ICTChatSyncListener listener) {
		ensureInitialized();
		// The sync manager holds a single listener, so adding one replaces any previous listener.
		chatSyncManager.setCTChatSyncListener(listener);
	}

	@Override
	public void removeCTChatSyncListener(ICTChatSyncListener listener) {
		ensureInitialized();
		chatSyncManager.removeOnReceiveMessageListener(listener);
	}

}
