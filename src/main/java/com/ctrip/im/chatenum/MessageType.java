/*
 * Content kinds of a chat message, each with an integer code from 0 to 9. fromValue maps a code
 * and fromName a constant name; both default to TEXT, so unmatched input, for example 12 or
 * "FILE", is treated as plain text instead of failing.
 */
package com.ctrip.im.chatenum;

public enum MessageType {

	TEXT(0), IMAGE(1), MIXED(2), VIDEO(3), AUDIO(4), LINK(5), LOCATION(6), CMD(
			7), EMOJI(8), REMIND(9);

	MessageType(int msgType) {
		this.value = msgType;
	}

	int value = 0;

	public int getValue() {
		return value;
	}

	public static MessageType fromName(String typeName){
		try {
			return valueOf(typeName);
		} catch (Exception e) {
			return TEXT;
		}
	}
	
	public static MessageType fromValue(int value) {
		switch (value) {
		case 0:
			return TEXT;
		case 1:
			return IMAGE;
		case 2:
			return MIXED;
		case 3:
			return VIDEO;
		case 4:
			return AUDIO;
		case 5:
			return LINK;
		case 6:
			return LOCATION;
		case 7:
			return CMD;
		case 8:
			return EMOJI;
		case 9:
			return REMIND;
		default:
			return TEXT;
		}
	}
}
