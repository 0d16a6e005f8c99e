/*
 * Maps message direction to an int code and back; directionOfValue scans the constants in order,
 * so 2 gives RECEIVE.
 */
package ctrip.android.imlib.sdk.constant;

public enum MessageDirection {
    UNKNOW(0),
    SEND(1),
    RECEIVE(2);

    private final int value;

    MessageDirection(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown value gives UNKNOW.
     */
    public static MessageDirection directionOfValue(int value) {
        for (MessageDirection item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return UNKNOW;
    }
}
