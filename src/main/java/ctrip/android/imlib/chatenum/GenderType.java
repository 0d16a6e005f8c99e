/*
 * Maps gender to integer codes; fromValue returns FEMALE only for 1 and MALE for every other
 * value, including negatives and 2.
 */
package ctrip.android.imlib.chatenum;

public enum GenderType {
	MALE(0),
	FEMALE(1);
	
	int _type;
	GenderType(int t){
		_type = t;
	}
	
	
	public static GenderType fromValue(int value){
		GenderType ret = MALE;
		switch(value){
		case 1:
			ret = FEMALE;
			break;
		case 0:
			ret = MALE;
			break;
			default:
				ret = MALE;
		}
		return ret;
	}
	
	public int getValue(){
		return _type;
	}
}
