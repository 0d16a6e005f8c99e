/*
 * Direction of a message as an integer code: 1 means SEND, 2 means RECEIVE, and 0 or any other
 * input gives UNKNOW.
 */
package ctrip.android.imlib.chatenum;

public enum MessageDirection {
	UNKNOW(0),
	SEND(1),
	RECEIVE(2);
	
	int _direction = 0;
	MessageDirection(int val){
		_direction = val;
	}
	public int getValue(){
		return _direction;
	}
	
	public static MessageDirection fromValue(int value){
		MessageDirection ret = MessageDirection.UNKNOW;
		switch(value){
		case 1:
			ret = MessageDirection.SEND; 
			break;
			
		case 2:
			ret = MessageDirection.RECEIVE;
			break;
		default:
			ret = MessageDirection.UNKNOW;
		}
		
		return ret;
	}
	
	/**
	 * Looks up by exact constant name, such as "SEND"; a null or unmatched name throws inside
	 * valueOf and is caught, giving UNKNOW.
	 */
	public static MessageDirection fromString(String value){
		MessageDirection ret = MessageDirection.UNKNOW;
		try{
			ret = MessageDirection.valueOf(value);
		}catch(Exception e){
			ret = MessageDirection.UNKNOW;
		}
		return ret;
	}
}
