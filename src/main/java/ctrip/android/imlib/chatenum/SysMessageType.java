/*
 * System message kinds coded as integers, mostly 1000 to 1023 plus SYS_TIME_DEFAULT at 7, with
 * SYS_DEFAULT (1000) as the fallback for both converters. Codes 1001 to 1007 and 1021 to 1022 line
 * up with the same-numbered MessageType constants.
 */
package ctrip.android.imlib.chatenum;

public enum SysMessageType {
	SYS_DEFAULT(1000),
	SYS_MUC_INVITE(1001),
	SYS_MUC_QUIT(1002),
	SYS_MUC_KICK(1003),
	SYS_GROUP_INFO_CONFIG(1004),
	SYS_GROUP_MEMBER_MODIFY(1005),
	SYS_MUC_DIMISS(1006),
	SYS_CUSTOM_MESSAGE(1007),
	SYS_OFFSITE_LOGIN(1008),
	
	SYS_MAM_READ(1021),
	SYS_MUC_READ(1022),


	SYS_TIME_DEFAULT(7),
	SYS_VOIP(1023);



	
	int _type;
	
	SysMessageType(int t){
		_type = t;
		
	}
	
	/**
	 * There is no case for 1000; SYS_DEFAULT is still returned for it through default, as it is
	 * for unlisted codes such as 1009 or 0.
	 */
	public static SysMessageType fromValue(int value){
		SysMessageType ret = SysMessageType.SYS_DEFAULT;
		switch(value){
		case 1001:
			ret = SysMessageType.SYS_MUC_INVITE;
			break;
		case 1002:
			ret = SysMessageType.SYS_MUC_QUIT;
			break;
		case 1003:
			ret = SysMessageType.SYS_MUC_KICK;
			break;
		case 1004:
			ret = SysMessageType.SYS_GROUP_INFO_CONFIG;
			break;
		case 1005:
			ret = SysMessageType.SYS_GROUP_MEMBER_MODIFY;
			break;
		case 1006:
			ret = SysMessageType.SYS_MUC_DIMISS;
			break;
		case 1007:
			ret = SysMessageType.SYS_CUSTOM_MESSAGE;
			break;
		case 1008:
			ret = SysMessageType.SYS_OFFSITE_LOGIN;
			break;

		case 1021:
			ret = SysMessageType.SYS_MAM_READ;
			break;
		case 1022:
			ret = SysMessageType.SYS_MUC_READ;
			break;

		case 7:
			ret = SysMessageType.SYS_TIME_DEFAULT;
			break;
		case 1023:
			ret = SysMessageType.SYS_VOIP;
			break;
			default:
				ret =  SysMessageType.SYS_DEFAULT;
		}
		return ret;
	}
	
	/**
	 * Unmatched or null names throw inside valueOf and are caught, then mapped to SYS_DEFAULT.
	 */
	public static SysMessageType fromName(String name){
		SysMessageType ret;
		try{
			ret = SysMessageType.valueOf(name);
		}catch(Exception e){
			ret = SysMessageType.SYS_DEFAULT;
		}
		return ret;
	}
	
	public int getValue(){
		return _type;
	}
}
