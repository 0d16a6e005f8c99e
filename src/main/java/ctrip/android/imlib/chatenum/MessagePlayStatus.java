/*
 * Play state of a message, stored as an integer code from 0 to 2, with both converters defaulting
 * to UNPLAY.
 */
package ctrip.android.imlib.chatenum;

public enum MessagePlayStatus {
	UNPLAY(0),
	PLAY(1),
	PLAYING(2);
	
	int _type = 0;
	MessagePlayStatus(int t){
		_type = t;
	}
	public static MessagePlayStatus fromValue(int value){
		MessagePlayStatus ret = MessagePlayStatus.UNPLAY;
		switch(value){
		case 0:
			ret = UNPLAY;
			break;
		case 1:
			ret = PLAY;
			break;
		case 2:
			ret = PLAYING;
			break;
			default:
				ret = UNPLAY;
		}
		return ret;
	}
	public int getValue(){
		return _type;
	}
	
	/**
	 * Name lookup is case-sensitive, so "playing" does not match PLAYING and returns UNPLAY, as
	 * does null.
	 */
	public static MessagePlayStatus fromString(String status){
		MessagePlayStatus ret = MessagePlayStatus.UNPLAY;
		try{
			ret = MessagePlayStatus.valueOf(status);
		}catch(Exception e){
			ret = MessagePlayStatus.UNPLAY;
		}
		return ret;
	}
}
