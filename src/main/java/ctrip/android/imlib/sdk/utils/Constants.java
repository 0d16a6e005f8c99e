package ctrip.android.imlib.sdk.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Shared values of the SDK.
 */
public class Constants {

    /**
     * Remote audio URL to local file of audios fetched ahead of playing; set up and cleared by the
     * chat page, null when no page is open.
     */
    public static Map<String, String> preLoadAudios;

    /**
     * Message types that are notices rather than messages (group events, revokes, read receipts):
     * they never count as unread and stay out of the history. Custom system notices (1007) show
     * in the history.
     */
    public static final List<String> unReadMsgType = Arrays.asList(
            "1001", "1002", "1003", "1004", "1005", "1006", "1009", "1021", "1022", "1023");
}
