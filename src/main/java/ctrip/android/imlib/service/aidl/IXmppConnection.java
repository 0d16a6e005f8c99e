/*
 * Declares the calls on one chat connection, such as IXmppFacade.createConnection returns: a
 * blocking login, sending a message or a typing state, connection checks, and listener
 * registration. Events leave the connection through three listener types. Connection state goes to
 * IConnectionListener objects, send acks and incoming messages go to an IDeliveryReceipt, and
 * typing states go to an IChatInputStatus. Each add or set call has a matching remove. The nested
 * Stub is the base that an implementation extends so it can be handed out as a binder.
 */
package ctrip.android.imlib.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import ctrip.android.imlib.service.CTChatMessage;

/**
 * One XMPP connection of the chat service: login, send and the listeners of its events.
 * <p>
 * In the shape of an AIDL interface: implementations extend {@link Stub}.
 */
public interface IXmppConnection extends IInterface {

    abstract class Stub extends Binder implements IXmppConnection {
        private static final String DESCRIPTOR = "ctrip.android.imlib.service.aidl.IXmppConnection";

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface with that descriptor
            // on this binder returns the object itself.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    void sendMessage(CTChatMessage message) throws RemoteException;

    void sendTypingMessageToUserId(String to, int state) throws RemoteException;

    boolean loginSync(String username, String password) throws RemoteException;

    void checkConnection() throws RemoteException;

    boolean disconnect() throws RemoteException;

    boolean isAuthentificated() throws RemoteException;

    boolean isInited() throws RemoteException;

    void addConnectionListener(IConnectionListener listener) throws RemoteException;

    void removeConnectionListener(IConnectionListener listener) throws RemoteException;

    void setDeliveryReceiptListener(IDeliveryReceipt listener) throws RemoteException;

    void removeDeliveryReceiptListener(IDeliveryReceipt listener) throws RemoteException;

    void setChatInputStatusListener(IChatInputStatus listener) throws RemoteException;

    void removeChatInputStatusListener(IChatInputStatus listener) throws RemoteException;
}
