package ctrip.android.imlib.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import ctrip.android.imlib.service.CTChatMessage;

/**
 * Send results (acks) of sent messages and the messages received over the XMPP connection.
 * <p>
 * In the shape of an AIDL interface: implementations extend {@link Stub}.
 */
public interface IDeliveryReceipt extends IInterface {

    abstract class Stub extends Binder implements IDeliveryReceipt {
        private static final String DESCRIPTOR = "ctrip.android.imlib.service.aidl.IDeliveryReceipt";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    void sendMessageAck(CTChatMessage message) throws RemoteException;

    void receviceMessage(CTChatMessage message) throws RemoteException;
}
