/*
 * Declares a socket connection contract: connecting, optionally in the background, with a result
 * callback, disconnecting, status listeners, and checks for being connected or initialized.
 */
package ctrip.android.imlib.sdk.socket;

import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.listener.IMConnectionStatusListener;

/**
 * 连接Service
 *
 */
public interface IMConnectionService {

    public void connect(boolean inBackground, final IMResultCallBack callback);

    public void disconnect();

    public void addConnectionListener(IMConnectionStatusListener listener);

    public void removeConnectionListener(IMConnectionStatusListener listener);

    public boolean isConnected();

    public boolean isConnectionInited();

}
