package ctrip.android.imlib.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;


/**
 * Typing state of a chat partner.
 * <p>
 * In the shape of an AIDL interface: implementations extend {@link Stub}. ChatService is bound in
 * the app's own process, so {@link Stub#asInterface} hands back the local object; a binder of
 * another process is not marshalled and gives null.
 */
public interface IChatInputStatus extends IInterface {

    abstract class Stub extends Binder implements IChatInputStatus {
        private static final String DESCRIPTOR = "ctrip.android.imlib.service.aidl.IChatInputStatus";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IChatInputStatus asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IChatInputStatus ? (IChatInputStatus) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    void receiveTypingMessage(int status, String partnerJId) throws RemoteException;
}
