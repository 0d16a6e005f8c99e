package com.ctrip.im.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Outcome of a call handed to the chat service: success, failure with a reason, or a status
 * change.
 * <p>
 * In the shape of an AIDL interface: implementations extend {@link Stub}.
 */
public interface ICallBack extends IInterface {

    abstract class Stub extends Binder implements ICallBack {
        private static final String DESCRIPTOR = "com.ctrip.im.service.aidl.ICallBack";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    void onSuccess() throws RemoteException;

    void onFailure(String errorMsg) throws RemoteException;

    void onStatusChanged() throws RemoteException;
}
