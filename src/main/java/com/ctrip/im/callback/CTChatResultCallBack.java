/*
 * Generic result callback: onResult receives an ErrorCode carrying an integer value and message,
 * an optional model of type T, and any exception raised.
 */
package com.ctrip.im.callback;

public interface CTChatResultCallBack<T> {

	public enum ErrorCode {
		SUCCESS(0, "Success."), FAILED(1, "Failed."),EXCEPTION(-1, "Exception"),LOGIN_FAILED(-2,"User not Login");
		ErrorCode(int value,String msg){
			this.value = value;
			this.message = msg;
		}
		
		private int value ;
		private String message ;
		
		public int getValue(){
			return value;
		}
		
		public String getMessage(){
			return message;
		}
		
	}
	
	void onResult(ErrorCode errorCode,T model,Exception e);
}
