/*
 * Message content kinds coded as integers: 0 to 10 for the plain kinds, 1001 to 1007 and 1021 to
 * 1022 for the MUC_, SYS_CUSTOM and *_READ kinds, and -1 for UNKNOW. Both fromValue and fromName
 * fall back to UNKNOW, so unlisted codes such as 11 or 1008, and unmatched names, are not rejected
 * but reported as UNKNOW.
 */
package ctrip.android.imlib.chatenum;

public enum MessageType {
	TEXT(0),
	IMAGE(1),
	MIXED(2),//混合类型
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
	MUC_MEMBER(1005),//包括USER ADD和 MODIFY
	MUC_DIMISS(1006),
	SYS_CUSTOM(1007),
	MAM_READ(1021),
	MUC_READ(1022),
	
	
	/**
	 * UNKNOW's own code round-trips, since fromValue(-1) reaches default and returns UNKNOW.
	 */
	UNKNOW(-1);
	
	int _type= 0;
	MessageType(int t){
		_type = t;
	}
	public int getValue(){
		return _type;
	}
	/**
	 * Each listed code returns its constant, while the gaps 11 to 1000 and 1008 to 1020 land in
	 * default. A new constant also needs a case here, or fromValue will map its code to UNKNOW
	 * even though getValue returns that code.
	 */
	public static MessageType fromValue(int value){
		MessageType ret = MessageType.UNKNOW;
		switch(value){
		case 0:
			ret = MessageType.TEXT;
			break;
		case 1:
			ret = MessageType.IMAGE;
			break;
		case 2:
			ret = MessageType.MIXED;
			break;
		case 3:
			ret = MessageType.VIDEO;
			break;
		case 4:
			ret = MessageType.AUDIO;
			break;
		case 5:
			ret = MessageType.FILE;
			break;
		case 6:
			ret = MessageType.LOCATION;
			break;
		case 7:
			ret = MessageType.CUSTOM;
			break;
		case 8:
			ret = MessageType.EMOJI;
			break;
		case 9:
			ret = MessageType.REMIND;
			break;
		case 10:
			ret = MessageType.TEMPLETE;
			break;
			
			
		case 1001:
			ret = MessageType.MUC_INVITE;
			break;
		case 1002:
			ret = MessageType.MUC_QUIT;
			break;
		case 1003:
			ret = MessageType.MUC_KICK;
			break;
		case 1004:
			ret = MessageType.MUC_CONFIG;
			break;
		case 1005:
			ret = MessageType.MUC_MEMBER;
			break;
		case 1006:
			ret = MessageType.MUC_DIMISS;
			break;
		case 1007:
			ret = MessageType.SYS_CUSTOM;
			break;
		case 1021:
			ret = MessageType.MAM_READ;
			break;
		case 1022:
			ret = MessageType.MUC_READ;
			break;
			default:
				ret = MessageType.UNKNOW;
		}
		
		return ret;
	}
	
	/**
	 * Resolves by exact constant name; ret is assigned on both the try and catch paths, and a null
	 * name also ends in UNKNOW because valueOf throws.
	 */
	public static MessageType fromName(String name){
		MessageType ret;
		try{
			ret = MessageType.valueOf(name);
		}catch(Exception e){
			ret = MessageType.UNKNOW;
		}
		return ret;
	}
	
	
}
