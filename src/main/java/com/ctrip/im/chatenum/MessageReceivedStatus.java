/*
 * Read state of a message, coded 0 and 1; fromValue and fromString fall back to UNREAD for an
 * unmatched code, an unmatched name or a null name.
 */
package com.ctrip.im.chatenum;

public enum MessageReceivedStatus {

	UNREAD(0), READ(1);

	private MessageReceivedStatus(int value) {
		this.value = value;
	}

	int value = 0;

	public int getValue() {
		return value;
	}
	
	public static  MessageReceivedStatus fromValue(int value){
		switch (value) {
		case 0:
			return UNREAD;
		case 1:
			return READ;
		default:
			return UNREAD;
		}
	}
	
	public static MessageReceivedStatus fromString(String value){
		try {
			return valueOf(value);
		} catch (Exception e) {
			return UNREAD;
		}
	}
}
