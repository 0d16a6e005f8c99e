package ctrip.android.imlib.exception;

/**
 * Reason a chat call could not be made; the reason is also the exception's message.
 */
public class CTChatMessageException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String errorCause;

    public CTChatMessageException(String errorCause) {
        super(errorCause);
        this.errorCause = errorCause;
    }

    public String getErrorCause() {
        return errorCause;
    }
}
