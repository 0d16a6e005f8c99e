/*
 * Message direction codes; fromValue maps 0, 1 and 2, and fromString maps constant names, and both
 * return UNKNOW for anything else, including a null name.
 */
package com.ctrip.im.chatenum;

public enum MessageDirection {

	UNKNOW(0), SEND(1), RECEIVE(2);

	MessageDirection(int value) {
		this.value = value;
	}

	int value = 0;

	public static MessageDirection fromValue(int value){
		switch (value) {
		case 0:
			return UNKNOW;
		case 1:
			return SEND;
		case 2:
			return RECEIVE;
		default:
			break;
		}
		return UNKNOW;
	}
	
	public static MessageDirection fromString(String value){
		try {
			return valueOf(value);
		} catch (Exception e) {
			return UNKNOW;
		}
	}
	
	public int getValue() {
		return value;
	}

}
