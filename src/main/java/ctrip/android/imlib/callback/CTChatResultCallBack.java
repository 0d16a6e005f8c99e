package ctrip.android.imlib.callback;

/**
 * Generic result callback; T is the type of the result passed to onResult with an ErrorCode.
 */
public interface CTChatResultCallBack<T> {

    enum ErrorCode {
        SUCCESS(0, "Success."),
        FAILED(1, "Failed."),
        /**
         * A paged load has delivered its last page.
         */
        FINISHED(2, "Finished."),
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

    void onResult(ErrorCode errorCode, T result, Exception e);
}
