package ctrip.android.imlib.sdk.implus;

/**
 * Shared shapes of the AI chat answers.
 */
public class AIChatAPI {

    /**
     * Result status of an AI API call; code 0 is success.
     */
    public static class Status {
        public int code;
    }
}
