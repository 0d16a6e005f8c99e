package ctrip.android.imlib.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;


/**
 * Asks for a conversation sync; the type tells why (4 network switched, 5 screen on).
 * <p>
 * In the shape of an AIDL interface: implementations extend {@link Stub}.
 */
public interface ICTChatSyncListener extends IInterface {

    abstract class Stub extends Binder implements ICTChatSyncListener {
        private static final String DESCRIPTOR = "ctrip.android.imlib.service.aidl.ICTChatSyncListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    void notifySync(int syncType) throws RemoteException;
}
