/*
 * User category coded 0 to 2. fromValue has no default branch, so any other code keeps the initial
 * NORMAL; for example, fromValue(5) returns NORMAL.
 */
package ctrip.android.imlib.chatenum;

public enum UserType {
	NORMAL(0),
	AUTH(1), //客服
	SYSTEM(2); //系统
	
	int _type = 0;
	UserType(int t){
		_type = t;
	}
	public static UserType fromValue(int value){
		UserType ret = NORMAL;
		switch(value){
		case 0:
			ret = UserType.NORMAL;
			break;
		case 1:
			ret = UserType.AUTH;
			break;
		case 2:
			ret = UserType.SYSTEM;
			break;
		}
		return ret;
	}
	
}
