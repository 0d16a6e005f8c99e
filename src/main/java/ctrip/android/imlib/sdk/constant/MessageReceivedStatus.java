/*
 * Maps a received message's state (unread, read, or revoked by the other side or by the system) to
 * an int code and back; statusOfValue(3) returns SYSTEM_REVOKE.
 */
package ctrip.android.imlib.sdk.constant;

public enum MessageReceivedStatus {
    UNREAD(0),
    READ(1),
    OTHER_REVOKE(2),
    SYSTEM_REVOKE(3);

    private final int value;

    MessageReceivedStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown value gives UNREAD.
     */
    public static MessageReceivedStatus statusOfValue(int value) {
        for (MessageReceivedStatus item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return UNREAD;
    }
}
