package ctrip.android.imlib.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;


/**
 * Connection events of the XMPP connection, broadcast to the registered listeners.
 * <p>
 * In the shape of an AIDL interface: implementations extend {@link Stub}.
 */
public interface IConnectionListener extends IInterface {

    abstract class Stub extends Binder implements IConnectionListener {
        private static final String DESCRIPTOR = "ctrip.android.imlib.service.aidl.IConnectionListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    void connectionClosed() throws RemoteException;

    void connectionClosedOnError() throws RemoteException;

    void reconnectingIn(int seconds) throws RemoteException;

    void reconnectionFailed() throws RemoteException;

    void reconnectionSuccessful() throws RemoteException;

    void connectionFailed(String exception) throws RemoteException;

    void connectionSuccessful() throws RemoteException;
}
