package ctrip.android.imlib.exception;

/**
 * Reason a chat call could not be made, as the exception's message.
 */
public class CTChatMessageException extends Exception {

    private static final long serialVersionUID = 1L;

    public CTChatMessageException(String errorCause) {
        super(errorCause);
    }
}
