/*
 * Message delivery and playback states, each carrying a fixed int code read through getValue; the
 * codes run 0 to 11 in declaration order.
 */
package ctrip.android.imlib.sdk.constant;

public enum MessageStatus {
    NORMAL(0),
    SENDING(1),
    SENT(2),
    RCV(3),
    ERROR(4),
    DOWNLOADING(5),
    PLAYING(6),
    PLAYED(7),
    PLAYCANCELED(8),
    MINEREVOKE(9),
    OTHERREVOKE(10),
    SYSTEMREVOKE(11);

    private final int value;

    MessageStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
