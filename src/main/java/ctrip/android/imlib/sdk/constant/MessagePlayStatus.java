/*
 * Maps playback state to an int code and back through getValue and statusOfValue; for example,
 * PLAYING stores 2 and statusOfValue(2) returns PLAYING.
 */
package ctrip.android.imlib.sdk.constant;

public enum MessagePlayStatus {
    UNPLAY(0),
    PLAY(1),
    PLAYING(2);

    private final int value;

    MessagePlayStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown value gives UNPLAY.
     */
    public static MessagePlayStatus statusOfValue(int value) {
        for (MessagePlayStatus item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return UNPLAY;
    }
}
