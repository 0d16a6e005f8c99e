/*
 * Send progress of a message as integer codes 0 to 5, running from UNKNOWN through SENDING, SENT,
 * RCV, ERROR and TIMEOUT.
 */
package ctrip.android.imlib.chatenum;

public enum MessageSendStatus {
	UNKNOWN(0),
	SENDING(1),
	SENT(2),
	RCV(3),
	ERROR(4),
	TIMEOUT(5);
	
	int _status = 0;
	MessageSendStatus(int status){
		_status = status;
	}
	public int getValue(){
		return _status;
	}
	/**
	 * Values outside 1 to 5 fall to the default branch, so 0, negatives and, for example, 6 all
	 * return UNKNOWN.
	 */
	public static MessageSendStatus fromValue(int status){
		MessageSendStatus ret = MessageSendStatus.UNKNOWN;
		switch(status){
		case 1:
			ret = MessageSendStatus.SENDING;
			break;
		case 2:
			ret = MessageSendStatus.SENT;
			break;
		case 3:
			ret = MessageSendStatus.RCV;
			break;
		case 4:
			ret = MessageSendStatus.ERROR;
			break;
		case 5:
			ret = MessageSendStatus.TIMEOUT;
			break;
			default:
				ret = MessageSendStatus.UNKNOWN;
		}
		
		return ret;
	}
}
