/*
 * Delivery states of a message with integer codes 0 to 4; fromValue maps a code back, sending 0
 * and any unlisted code to UNKNOWN.
 */
package com.ctrip.im.message;

public enum MessageStatus {

    UNKNOWN(0),
    SENDING(1),
    SENT(2),
    RCV(3),
    ERROR(4);

    int value;

    MessageStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * For example 3 gives RCV, while -1 or 5 gives UNKNOWN.
     */
    public static MessageStatus fromValue(int value){
        MessageStatus status = UNKNOWN;

        switch( value ) {
            case 1:
                status = SENDING;
                break;
            case 2:
                status = SENT;
                break;
            case 3:
                status = RCV;
                break;
            case 4:
                status = ERROR;
                break;
            default:
                status = UNKNOWN;
                break;
        }

        return status;
    }
}
