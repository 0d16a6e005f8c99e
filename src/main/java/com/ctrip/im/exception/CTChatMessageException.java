/*
 * Checked exception that the message builders throw on missing arguments; the text is stored in
 * errorCause, not in the exception message.
 */
package com.ctrip.im.exception;

public class CTChatMessageException extends Exception{

	
	private static final long serialVersionUID = 1L;
	
	private String errorCause;
	public CTChatMessageException(String errorCause){
		this.errorCause = errorCause;
	}

	public String getErrorCause(){
		return errorCause;
	}
}
