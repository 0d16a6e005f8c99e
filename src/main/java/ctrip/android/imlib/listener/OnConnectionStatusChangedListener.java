/*
 * Callback for XMPP connection state changes, where each status carries a fixed English text
 * returned by getMessage.
 */
package ctrip.android.imlib.listener;

/**
 * 连接状态监听: told each time the XMPP connection's state changes.
 */
public interface OnConnectionStatusChangedListener {

    enum ConnectionStatus {
        CONNECTED("Connected."),
        CONNECTING("Connecting."),
        DISCONNECTED("Disconnected.");

        private final String message;

        ConnectionStatus(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    void onChanged(ConnectionStatus status);
}
