package ctrip.android.imlib.listener;

/**
 * 连接状态监听: told each time the XMPP connection's state changes.
 */
public interface OnConnectionStatusChangedListener {

    enum ConnectionStatus {
        CONNECTED(0, "Connected."),
        CONNECTING(1, "Connecting."),
        DISCONNECTED(2, "Disconnected.");

        private final int value;
        private final String message;

        ConnectionStatus(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public int getValue() {
            return value;
        }

        public String getMessage() {
            return message;
        }
    }

    void onChanged(ConnectionStatus status);
}
