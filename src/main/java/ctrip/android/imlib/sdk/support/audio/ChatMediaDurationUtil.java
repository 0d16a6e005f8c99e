/*
 * Converts millisecond durations into whole seconds, clamped to at least 1 and at most a maximum,
 * which is 60 by default.
 */
package ctrip.android.imlib.sdk.support.audio;

public class ChatMediaDurationUtil {
    public static final int MAX_DURATION_TIME = 60;

    /**
     * 将毫秒时长转换为秒，最小为1，最大为maxSeconds
     */
    public static int transformDuration(long durationMs, int maxSeconds) {
        // Float rounding: 1499 ms gives 1, 1500 ms gives 2, and 61000 ms is capped at 60. Any
        // value up to 1000 ms, including zero and negatives, gives 1.
        return durationMs > 1000L ? Math.min(Math.round(durationMs / 1000.0F), maxSeconds) : 1;
    }

    public static int transformDuration(long durationMs) {
        return transformDuration(durationMs, MAX_DURATION_TIME);
    }
}
