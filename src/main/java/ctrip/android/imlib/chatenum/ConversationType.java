/*
 * Maps conversation kinds to integer codes 0 to 3 and back, falling back to normal for any unknown
 * code or name.
 */
package ctrip.android.imlib.chatenum;

public enum ConversationType {
	normal(0),
	chat(1),
	group_chat(2),
	message_center(3);
	
	/**
	 * The -1 initializer is always overwritten by the constructor, so getValue returns only 0 to
	 * 3.
	 */
	int _type = -1;
	ConversationType(int t){
		_type = t;
	}
	/**
	 * Codes outside 1 to 3, including 0 and negatives, all yield normal; for example, fromValue(7)
	 * returns normal.
	 */
	public static ConversationType fromValue(int value){
		ConversationType ret = ConversationType.normal;
		switch(value){
		case 1:
			ret = ConversationType.chat;
			break;
		case 2:
			ret = ConversationType.group_chat;
			break;
		case 3:
			ret = ConversationType.message_center;
			break;
			default:
				ret = ConversationType.normal;
		}
		return ret;
	}
	public int getValue(){
		return _type;
	}
	
	/**
	 * Matches the exact constant name and is case-sensitive; a null or unknown name makes valueOf
	 * throw, and the catch turns that into normal.
	 */
	public static ConversationType fromString(String type){
		ConversationType ret = ConversationType.normal;
		try{
			ret = ConversationType.valueOf(type);
		}catch(Exception e){
			ret = ConversationType.normal;
		}
		
		return ret;
	}
}
