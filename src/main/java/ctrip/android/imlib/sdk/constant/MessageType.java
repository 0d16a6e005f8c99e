/*
 * Message kinds with fixed int codes: 0 to 10 for content kinds, 1001 to 1007 and 1021 to 1022 for
 * group and read events, and -1 for UNKNOW.
 */
package ctrip.android.imlib.sdk.constant;

public enum MessageType {
    TEXT(0),
    IMAGE(1),
    MIXED(2),
    VIDEO(3),
    AUDIO(4),
    FILE(5),
    LOCATION(6),
    CUSTOM(7),
    EMOJI(8),
    REMIND(9),
    TEMPLETE(10),
    MUC_INVITE(1001),
    MUC_QUIT(1002),
    MUC_KICK(1003),
    MUC_CONFIG(1004),
    MUC_MEMBER(1005),
    MUC_DIMISS(1006),
    SYS_CUSTOM(1007),
    MAM_READ(1021),
    MUC_READ(1022),
    UNKNOW(-1);

    private final int value;

    MessageType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown value gives UNKNOW.
     */
    public static MessageType typeOfValue(int value) {
        // This is a linear scan over values(), so typeOfValue(1003) returns MUC_KICK, and
        // typeOfValue(-1) finds UNKNOW inside the loop itself.
        for (MessageType item : values()) {
            if (item.value == value) {
                return item;
            }
        }
        return UNKNOW;
    }
}
