/* Stand-in for the host app's speech recognizer SDK (not part of this module): the answer to init. */
package com.ctrip.lib.speechrecognizer.utils;

public interface ResultCallBack {

    void onResult(ErrorCode errorCode, Object result, String message);
}
