/*
 * Binder-side implementation of IXmppFacade; nearly every call is forwarded to one
 * XmppConnectionAdapter. The adapter is created lazily through mService.createConnection under a
 * lock on XmppFacade.class. resetConnection drops it and asks the service to reset, so the next
 * call builds a new one. Sync listeners go to a CTChatSyncManager that the service creates on the
 * first addCTChatSyncListner.
 */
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

public class XmppFacade extends IXmppFacade.Stub {

    private final ChatService mService;
    /**
     * Volatile for the double-checked creation in initConnection.
     */
    private volatile XmppConnectionAdapter mConnection;
    private CTChatSyncManager chatSyncManager;

    public XmppFacade(final ChatService service) {
        mService = service;
    }

    private void initConnection() {
        if (mConnection == null) {
            synchronized (XmppFacade.class) {
                if (mConnection == null) {
                    mConnection = mService.createConnection();
                }
            }
        }
    }

    /**
     * Always takes the class lock, so a caller cannot get the adapter in the middle of
     * resetConnection; the forwarded call itself runs after the lock is released. The lock is on
     * the class, so every XmppFacade shares it.
     */
    private XmppConnectionAdapter connection() {
        synchronized (XmppFacade.class) {
            initConnection();
            return mConnection;
        }
    }

    @Override
    public IXmppConnection createConnection() {
        return connection();
    }

    @Override
    public void checkConnection() {
        connection().checkConnection();
    }

    @Override
    public void resetConnection() {
        // Clearing the field and resetting the service under the same lock keeps connection() from
        // handing out the old adapter; the next call creates a fresh one.
        synchronized (XmppFacade.class) {
            mConnection = null;
            mService.resetConnection();
        }
    }

    /**
     * Connected here means authenticated; like every forwarded call, it creates the adapter if
     * none exists.
     */
    @Override
    public boolean isConnected() {
        return connection().isAuthentificated();
    }

    @Override
    public boolean isConnectionInited() {
        return connection().isInited();
    }

    @Override
    public boolean loginSync(String username, String password) {
        LogUtils.d("enter loginSync method; username = " + username);
        return connection().loginSync(username, password);
    }

    @Override
    public void disconnect() {
        connection().disconnect();
    }

    @Override
    public void sendMessage(CTChatMessage ctChatMessage) throws RemoteException {
        connection().sendMessage(ctChatMessage);
    }

    @Override
    public void sendTypingMessageToUserId(String targetJid, int textLength)
            throws RemoteException {
        connection().sendTypingMessageToUserId(targetJid, textLength);
    }

    @Override
    public void addConnectionListener(
            IConnectionListener connectionListener) {
        connection().addConnectionListener(connectionListener);
    }

    @Override
    public void removeConnectionListener(
            IConnectionListener connectionListener) {
        connection().removeConnectionListener(connectionListener);
    }


    @Override
    public void addCTChatSyncListner(ICTChatSyncListener ctChatSyncListener) {
        // Creating the manager registers its broadcast receiver, so the first listener also starts
        // screen and network listening.
        if (chatSyncManager == null) {
            chatSyncManager = mService.createChatSyncManager();
        }
        chatSyncManager.setCTChatSyncListener(ctChatSyncListener);
    }

    @Override
    public void removeCTChatSyncListener(ICTChatSyncListener ctChatSyncListener) {
        // Needs addCTChatSyncListner to have run first, since that is the only place the manager
        // is created.
        chatSyncManager.removeCTChatSyncListener(ctChatSyncListener);
    }

    @Override
    public void addDeliveryReceiptListener(IDeliveryReceipt deliveryReceipt) {
        connection().setDeliveryReceiptListener(deliveryReceipt);

    }

    @Override
    public void removeDeliveryReceiptListener(IDeliveryReceipt deliveryReceipt) {
        connection().removeDeliveryReceiptListener(deliveryReceipt);

    }

    @Override
    public void setChatInputStatusListener(IChatInputStatus chatInputStatus) {
        connection().setChatInputStatusListener(chatInputStatus);

    }

    @Override
    public void removeChatInputStatusListener(
            IChatInputStatus chatInputStatus) {
        connection().removeChatInputStatusListener(chatInputStatus);

    }

}
