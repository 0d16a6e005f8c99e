/* Stand-in for the host app's speech recognizer SDK (not part of this module): its result and error codes. */
package com.ctrip.lib.speechrecognizer.utils;

public enum ErrorCode {
    SUCCESS,
    INITIALIZED,
    INITIALIZATION,
    WARN_HAVE_INCOMPLETE_SESSION,
    WARN_ILLEGAL_OPERATION,
    WARN_NETWORK_CONNECTION_TIMEOUT,
    WARN_SPEECH_RECOGNIZ_TIMEOUT,
    ERROR_NETWORK_CONNECTION
}
