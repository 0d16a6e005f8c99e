/*
 * Binder interface through which the chat service pushes each incoming ChatMessage to an observer,
 * built in the shape AIDL-generated code takes. Stub is the receiving side: a subclass implements
 * notifyMessage and onTransact unpacks each call into it. RemoteObserver is the sending side for
 * an observer in another process, packing the message into a Parcel and transacting it to the
 * Stub. Both sides must agree on the descriptor, the transaction code and the null-flag encoding.
 */
package com.ctrip.im.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.ctrip.im.service.ChatMessage;

/**
 * 会话事件 事件观察者接口 用来检测会话事件的触发
 */
public interface IChatEventObserver extends IInterface {

    /**
     * 消息进入会话之后  直接通知即可
     * @param message
     * @throws RemoteException
     */
    public void notifyMessage(ChatMessage message) throws RemoteException;


    public abstract static class Stub extends Binder implements IChatEventObserver {
        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface can hand it back
            // directly to callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IChatEventObserver interface,
         * generating a proxy if needed.
         */
        public static IChatEventObserver asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A non-null result means the binder is local and calls skip marshalling; otherwise a
            // proxy wraps it.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IChatEventObserver))) {
                return ((IChatEventObserver) iin);
            }
            return new RemoteObserver(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_notifyMessage: {
                    // Throws SecurityException when the caller's interface token differs from
                    // DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    ChatMessage _arg0;
                    // A leading 0 stands for a null message and any other value means a
                    // ChatMessage follows, matching the 1/0 written by RemoteObserver.
                    if ((0 != data.readInt())) {
                        _arg0 = ChatMessage.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.notifyMessage(_arg0);
                    // readException on the proxy side reads this header to learn the call finished
                    // without error.
                    reply.writeNoException();
                    return true;
                }

            }
            return super.onTransact(code, data, reply, flags);
        }


        private static class RemoteObserver implements IChatEventObserver {
            private IBinder remote;

            RemoteObserver(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void notifyMessage(ChatMessage message) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((message != null)) {
                        _data.writeInt(1);
                        message.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flag 0 makes this a blocking two-way call that waits for the reply.
                    remote.transact(Stub.TRANSACTION_notifyMessage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Both Parcels return to the pool even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        private static final String DESCRIPTOR = "com.ctrip.im.service.aidl.IChatEventObserver";
        static final int TRANSACTION_notifyMessage = (FIRST_CALL_TRANSACTION + 0);

    }
}
