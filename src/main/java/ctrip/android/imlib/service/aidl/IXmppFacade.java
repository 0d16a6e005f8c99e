package ctrip.android.imlib.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import ctrip.android.imlib.service.CTChatMessage;

/**
 * The chat service's binder: creates and drives its XMPP connection and registers the listeners of the client.
 * <p>
 * In the shape of an AIDL interface: implementations extend {@link Stub}. ChatService is bound in
 * the app's own process, so {@link Stub#asInterface} hands back the local object; a binder of
 * another process is not marshalled and gives null.
 */
public interface IXmppFacade extends IInterface {

    abstract class Stub extends Binder implements IXmppFacade {
        private static final String DESCRIPTOR = "ctrip.android.imlib.service.aidl.IXmppFacade";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IXmppFacade asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IXmppFacade ? (IXmppFacade) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    IXmppConnection createConnection() throws RemoteException;

    void checkConnection() throws RemoteException;

    void resetConnection() throws RemoteException;

    boolean isConnected() throws RemoteException;

    boolean isConnectionInited() throws RemoteException;

    boolean loginSync(String username, String password) throws RemoteException;

    void disconnect() throws RemoteException;

    void sendMessage(CTChatMessage message) throws RemoteException;

    void sendTypingMessageToUserId(String targetJid, int state) throws RemoteException;

    void addConnectionListener(IConnectionListener listener) throws RemoteException;

    void removeConnectionListener(IConnectionListener listener) throws RemoteException;

    void addCTChatSyncListner(ICTChatSyncListener listener) throws RemoteException;

    void removeCTChatSyncListener(ICTChatSyncListener listener) throws RemoteException;

    void addDeliveryReceiptListener(IDeliveryReceipt listener) throws RemoteException;

    void removeDeliveryReceiptListener(IDeliveryReceipt listener) throws RemoteException;

    void setChatInputStatusListener(IChatInputStatus listener) throws RemoteException;

    void removeChatInputStatusListener(IChatInputStatus listener) throws RemoteException;
}
