package ctrip.android.imlib.sdk.msg;

/**
 * Thrown when a message can't be built from the given arguments; also carries the reason of a
 * failed SDK call to its callback.
 */
public class MessageBuilderException extends Exception {

    public MessageBuilderException(String message) {
        super(message);
    }
}
