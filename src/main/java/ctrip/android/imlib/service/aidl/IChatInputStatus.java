package ctrip.android.imlib.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;


/**
 * Typing state of a chat partner.
 * <p>
 * In the shape of an AIDL interface: implementations extend {@link Stub}.
 */
public interface IChatInputStatus extends IInterface {

    abstract class Stub extends Binder implements IChatInputStatus {
        private static final String DESCRIPTOR = "ctrip.android.imlib.service.aidl.IChatInputStatus";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    void receiveTypingMessage(int status, String partnerJId) throws RemoteException;
}
