/*
 * System message kinds coded 0 to 7, covering group join, leave, info change and member change,
 * SYS_MAM_READ, SYS_MUC_READ and SYS_TIME_DEFAULT; fromName and fromValue return SYS_DEFAULT for
 * unmatched names or codes.
 */
package com.ctrip.im.chatenum;

public enum SysMessageType {

	SYS_DEFAULT(0), SYS_JOIN_GROUP(1), SYS_OUT_GROUP(2), SYS_GROUP_INFO_MODIFY(
			3), SYS_GROUP_MEMBER_MODIFY(4), SYS_MAM_READ(5), SYS_MUC_READ(6), SYS_TIME_DEFAULT(
			7);

	SysMessageType(int msgType) {
		this.value = msgType;
	}

	/**
	 * Unlike the sibling enums this field has no initializer, but every constant sets it through
	 * the constructor.
	 */
	int value;

	public static SysMessageType fromName(String typeName){
		try {
			return valueOf(typeName);
		} catch (Exception e) {
			return SYS_DEFAULT;
		}
	}
	public static SysMessageType fromValue(int value) {
		switch (value) {
		case 0:
			return SYS_DEFAULT;
		case 1:
			return SYS_JOIN_GROUP;
		case 2:
			return SYS_OUT_GROUP;
		case 3:
			return SYS_GROUP_INFO_MODIFY;
		case 4:
			return SYS_GROUP_MEMBER_MODIFY;
		case 5:
			return SYS_MAM_READ;
		case 6:
			return SYS_MUC_READ;
		case 7:
			return SYS_TIME_DEFAULT;
		default:
			return SYS_DEFAULT;
		}
	}

	public int getValue() {
		return value;
	}

}
