/*
 * Read state of a received message, coded 0 for UNREAD and 1 for READ.
 */
package ctrip.android.imlib.chatenum;

public enum MessageReceivedStatus {
	UNREAD(0),
	READ(1);
	int _type = 0;
	MessageReceivedStatus(int t){
		_type = t;
	}
	
	/**
	 * Any code other than 1 yields UNREAD; for example, fromValue(2) returns UNREAD.
	 */
	public static MessageReceivedStatus fromValue(int value){
		MessageReceivedStatus ret =MessageReceivedStatus.UNREAD;
		switch(value){
		case 0:
			ret = MessageReceivedStatus.UNREAD;
			break;
			
		case 1:
			ret = MessageReceivedStatus.READ;
					break;
			default:
				ret = MessageReceivedStatus.UNREAD;
		}
		return ret;
	}
	/**
	 * An exact name such as "READ" resolves through valueOf; null or any other string is caught
	 * and mapped to UNREAD.
	 */
	public static MessageReceivedStatus fromString(String status){
		MessageReceivedStatus ret = MessageReceivedStatus.UNREAD;
		try{
			ret = MessageReceivedStatus.valueOf(status);
		}catch(Exception e){
			ret = MessageReceivedStatus.UNREAD;
		}
		return ret;
	}
	
	public int getValue(){
		return _type;
	}
}
