/*
 * RemoteException subtype whose cause string is kept only in errorCause and is read through
 * getErrorCause; getMessage stays null.
 */
package com.ctrip.im.exception;

import android.os.RemoteException;

public class NotConnectedException extends RemoteException{

	private static final long serialVersionUID = 1L;
	
	private String errorCause;
	public NotConnectedException(String errorCause){
		this.errorCause = errorCause;
	}
	
	public String getErrorCause(){
		return errorCause;
	}
}
