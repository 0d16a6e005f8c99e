/*
 * Delivery state of an outgoing message, coded 0 through 4; fromValue returns UNKNOWN for any
 * other code, such as 5 or -1.
 */
package com.ctrip.im.chatenum;

public enum MessageSendStatus {
	UNKNOWN(0),SENDING(1), SENT(2), RCV(3),ERROR(4);

	private MessageSendStatus(int value) {
		this.value = value;
	}

	int value = 0;

	public static MessageSendStatus fromValue(int value) {
		switch (value) {
		
		case 0:
			return UNKNOWN;
		case 1:
			return SENDING;
		case 2:
			return SENT;
		case 3:
			return RCV;
		case 4 :
			return ERROR;
		default:
			return UNKNOWN;
		}
	}

	public int getValue() {
		return value;
	}
}
