package ctrip.android.imlib.sdk.callback;

/**
 * Generic result callback of the SDK; T is the type of the model passed to onResult with an ErrorCode.
 */
public interface IMResultCallBack<T> {

    enum ErrorCode {
        SUCCESS,
        FAILED,
        FINISHED,
        ACKERROR,
        EXCEPTION,
        LOGIN_FAILED
    }

    void onResult(ErrorCode errorCode, T result, Exception exception);
}
