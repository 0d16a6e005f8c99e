/*
 * Send result codes with messages, holding the same constants, values and texts as ErrorCodeEnum:
 * negative values mean exception or unknown, 0 success, 1 failure, and 1001 to 1003 send stages.
 */
package com.ctrip.im.chatenum;

public enum SendMessageErrorCode {

	EXCEPTION(-2, "Exception."), Unknow(-1, "Unknown."), SUCCESS(0, "Success."), FAILED(
			1, "Failed."), INSERT_LOCAL_DB_SUCCESS(1001,
			"Insert message to local db success."), SEND_MESSAGE_SUCCESS(1002,
			"Send message success."), SEND_MESSAGE_FAILED(1003,
			"Send message failed.");

	private SendMessageErrorCode(int value, String message) {
		this.value = value;
		this.message = message;
	}

	private int value;
	private String message;

	public int getValue() {
		return value;
	}

	public String getMessage() {
		return message;
	}

}
