/*
 * Result codes for sending a message, each pairing an integer code with a fixed English
 * description; there is no reverse lookup from code to constant. Codes run from -2 for EXCEPTION
 * up to 1003, with the 1001 to 1003 values covering the local-insert and send outcomes.
 */
package ctrip.android.imlib.chatenum;

public enum SendMessageErrorCode {
	EXCEPTION(-2, "Exception."),
	Unknow(-1, "Unknown."),
	SUCCESS(0, "Success."),
	FAILED(1, "Failed."),
	INSERT_LOCAL_DB_SUCCESS(1001, "Insert message to local db success."),
	SEND_MESSAGE_SUCCESS(1002, "Send message success."),
	SEND_MESSAGE_FAILED(1003, "Send message failed.");
	
	
	private int code;
	private String msg;

	SendMessageErrorCode(int code, String msg) {
		this.code = code;
		this.msg = msg;
	}
	public int getValue(){
		return this.code;
	}
	public String getMessage(){
		return this.msg;
	}
}
