/*
 * Maps the seven send states to the int codes 0 to 6 and back; statusOfValue scans all constants
 * in turn, so statusOfValue(5) returns TIMEOUT.
 */
package ctrip.android.imlib.sdk.constant;

public enum MessageSendStatus {
    UNKNOWN(0),
    SENDING(1),
    SENT(2),
    RCV(3),
    ERROR(4),
    TIMEOUT(5),
    SELF_REVOKE(6);

    private final int value;

    MessageSendStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown value gives UNKNOWN.
     */
    public static MessageSendStatus statusOfValue(int value) {
        for (MessageSendStatus item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return UNKNOWN;
    }
}
