package ctrip.android.imlib.callback;

/**
 * Generic result callback; T is the type of the result passed to onResult with an ErrorCode.
 */
public interface CTChatResultCallBack<T> {

    enum ErrorCode {
        SUCCESS,
        FAILED,
        /**
         * A paged load has delivered its last page.
         */
        FINISHED,
        EXCEPTION,
        LOGIN_FAILED
    }

    void onResult(ErrorCode errorCode, T result, Exception e);
}
