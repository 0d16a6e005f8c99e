/*
 * RemoteException subtype whose cause string is kept in errorCause and not passed to the
 * superclass, so getMessage stays null.
 */
package com.ctrip.im.exception;

import android.os.RemoteException;

public class AuthException extends RemoteException{

	private static final long serialVersionUID = 1L;
	
	private String errorCause;
	
	public AuthException(String errorCause){
		this.errorCause = errorCause;
	}
	
	public String getErrorCause(){
		return errorCause;
	}
}
