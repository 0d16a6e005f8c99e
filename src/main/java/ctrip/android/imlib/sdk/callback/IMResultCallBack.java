package ctrip.android.imlib.sdk.callback;

/**
 * Generic result callback of the SDK; T is the type of the model passed to onResult with an ErrorCode.
 */
public interface IMResultCallBack<T> {

    enum ErrorCode {
        SUCCESS(0, "Success."),
        FAILED(1, "Failed."),
        FINISHED(2, "Finished."),
        ACKERROR(3, "Ack error."),
        EXCEPTION(-1, "Exception"),
        LOGIN_FAILED(-2, "User not Login");

        private final int value;
        private final String message;

        ErrorCode(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public int getValue() {
            return value;
        }

        public String getMessage() {
            return message;
        }
    }

    void onResult(ErrorCode errorCode, T result, Exception exception);
}
