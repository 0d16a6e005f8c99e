/*
 * Abstract AIDL ICallBack stub whose subclasses report success, timeout, or failure with a cause.
 */
package com.ctrip.im.callback;

import com.ctrip.im.service.aidl.ICallBack;

public abstract class ChatCallBack extends ICallBack.Stub{

	public abstract void onSuccess();
	public abstract void onTimeout();
	public abstract void onFailure(String errorCause);
}
