package ctrip.android.imlib.service;

import android.os.RemoteException;

import ctrip.android.imlib.ChatService;
import ctrip.android.imlib.service.aidl.ICTChatSyncListener;
import ctrip.android.imlib.service.aidl.IChatInputStatus;
import ctrip.android.imlib.service.aidl.IConnectionListener;
import ctrip.android.imlib.service.aidl.IDeliveryReceipt;
import ctrip.android.imlib.service.aidl.IXmppConnection;
import ctrip.android.imlib.service.aidl.IXmppFacade;
import ctrip.android.imlib.utils.LogUtils;

/**
 * Binder exposed by the service. Each call goes to a connection created on first use.
 */
public class XmppFacade extends IXmppFacade.Stub {

    private final ChatService mService;
    private XmppConnectionAdapter mConnection;
    private CTChatSyncManager chatSyncManager;

    public XmppFacade(final ChatService service) {
        mService = service;
    }

    /**
     * Creates the connection once. Later calls reuse it until resetConnection.
     */
    private void initConnection() {
        if (mConnection == null) {
            synchronized (XmppFacade.class) {
                if (mConnection == null) {
                    mConnection = mService.createConnection();
                }
            }
        }
    }

    @Override
    public IXmppConnection createConnection() {
        initConnection();
        return mConnection;
    }

    @Override
    public void checkConnection() {
        initConnection();
        mConnection.checkConnection();
    }

    @Override
    public void resetConnection() {
        // Cleared so the next call creates a fresh connection.
        mConnection = null;
        mService.resetConnection();
    }

    @Override
    public boolean isConnected() {
        initConnection();
        return mConnection.isAuthentificated();
    }

    @Override
    public boolean isConnectionInited() {
        initConnection();
        return mConnection.isInited();
    }

    @Override
    public boolean loginSync(String username, String password) {
        LogUtils.d("enter loginSync method; username = " + username);
        initConnection();
        return mConnection.loginSync(username, password);
    }

    @Override
    public void disconnect() {
        initConnection();
        mConnection.disconnect();
    }

    @Override
    public void sendMessage(CTChatMessage ctChatMessage) throws RemoteException {
        initConnection();
        mConnection.sendMessage(ctChatMessage);
    }

    @Override
    public void sendTypingMessageToUserId(String targetJid, int textLength)
            throws RemoteException {
        initConnection();
        mConnection.sendTypingMessageToUserId(targetJid, textLength);
    }

    /**
     * Does not create the connection, so an earlier call must have created it.
     */
    @Override
    public void addConnectionListener(
            IConnectionListener connectionListener) {
        mConnection.addConnectionListener(connectionListener);
    }

    @Override
    public void removeConnectionListener(
            IConnectionListener connectionListener) {
        mConnection.removeConnectionListener(connectionListener);
    }


    /**
     * The sync manager is created on the first add. It keeps only one listener, so each add
     * replaces the last.
     */
    @Override
    public void addCTChatSyncListner(ICTChatSyncListener ctChatSyncListener) {
        if (chatSyncManager == null) {
            chatSyncManager = mService.createChatSyncManager();
        }
        chatSyncManager.setCTChatSyncListener(ctChatSyncListener);
    }

    @Override
    public void removeCTChatSyncListener(ICTChatSyncListener ctChatSyncListener) {
        // Requires addCTChatSyncListner to have run first.
        chatSyncManager.removeCTChatSyncListener(ctChatSyncListener);
    }

    @Override
    public void addDeliveryReceiptListener(IDeliveryReceipt deliveryReceipt) {
        initConnection();
        mConnection.setDeliveryReceiptListener(deliveryReceipt);

    }

    @Override
    public void removeDeliveryReceiptListener(IDeliveryReceipt deliveryReceipt) {
        initConnection();
        mConnection.removeDeliveryReceiptListener(deliveryReceipt);

    }

    @Override
    public void setChatInputStatusListener(IChatInputStatus chatInputStatus) {
        initConnection();
        mConnection.setChatInputStatusListener(chatInputStatus);

    }

    @Override
    public void removeChatInputStatusListener(
            IChatInputStatus chatInputStatus) {
        // Does not create the connection, so an earlier call must have created it.
        mConnection.removeChatInputStatusListener(chatInputStatus);

    }

}
