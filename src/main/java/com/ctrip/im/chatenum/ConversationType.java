/*
 * Conversation kinds with integer codes 0 to 2; fromValue and fromString fall back to normal for
 * unknown codes or names, including null, so lookups never throw.
 */
package com.ctrip.im.chatenum;

public enum ConversationType {

	normal(0), chat(1), group_chat(2);
	
	ConversationType(int value){
		this.value = value;
	}
	int value = -1;

	public static ConversationType fromValue(int type) {
		switch (type) {
		case 1:
			return chat;
		case 2:
			return group_chat;
		default:
			return normal;

		}
	}

	public int getValue() {
		return value;
	}
	
	
	public static ConversationType fromString(String convTypeName){
		try {
			 return valueOf(convTypeName);
		} catch (Exception e) {
			return normal;
		}
	}

}
