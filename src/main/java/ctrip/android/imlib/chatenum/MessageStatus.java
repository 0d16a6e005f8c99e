/*
 * Combined send, download and playback state of a message as integer codes 0 to 8. Codes 1 to 4
 * carry the same names as in MessageSendStatus, and fromValue maps any unmatched code to NORMAL.
 */
package ctrip.android.imlib.chatenum;

public enum MessageStatus {
	NORMAL(0),
	SENDING(1),
	SENT(2),  //SEND COMPLETE TO SERVER
	RCV(3), //RCV BY SERVER
	ERROR(4),
	DOWNLOADING(5),//DOWNLOADING TO LOCALPATH
	PLAYING(6), //PLAY
	PLATED(7), // PLAY COMPLETE
	PLAYCANCELED(8);
	
	int _status= 0;
	MessageStatus(int status){
		_status = status;
	}
	public int getValue(){
		return _status;
	}
	/**
	 * ret is declared without a value, so every branch, including default, must assign it for the
	 * method to compile; for example, fromValue(9) reaches default and returns NORMAL.
	 */
	public static MessageStatus fromValue(int status){
		MessageStatus ret;
		switch(status){
		case 1:
			ret = MessageStatus.SENDING;
			break;
		case 2:
			ret = MessageStatus.SENT;
			break;
		case 3:
			ret = MessageStatus.RCV;
			break;
		case 4:
			ret = MessageStatus.ERROR;
			break;
		case 5:
			ret = MessageStatus.DOWNLOADING;
			break;
		case 6:
			ret = MessageStatus.PLAYING;
			break;
		case 7:
			ret = MessageStatus.PLATED;
			break;
		case 8:
			ret = MessageStatus.PLAYCANCELED;
			break;
		case 0:
			ret = MessageStatus.NORMAL;
			break;
			default:
				ret = NORMAL;
		}
		return ret;
	}
	
	
}
