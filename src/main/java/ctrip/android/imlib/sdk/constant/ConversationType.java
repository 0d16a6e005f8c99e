/*
 * Maps each conversation kind to a stored int and back; typeOfValue scans all three constants, so
 * for example 5 gives NORMAL.
 */
package ctrip.android.imlib.sdk.constant;

public enum ConversationType {
    NORMAL(0),
    CHAT(1),
    GROUP_CHAT(2);

    private final int value;

    ConversationType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown value gives NORMAL.
     */
    public static ConversationType typeOfValue(int value) {
        for (ConversationType item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return NORMAL;
    }
}
