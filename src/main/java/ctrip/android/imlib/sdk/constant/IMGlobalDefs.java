package ctrip.android.imlib.sdk.constant;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Integer status constants of the SDK, with IntDef annotations for lint.
 */
public class IMGlobalDefs {

    // Typing states sent with a typing message.
    public static final int INACTIVE = 0;
    public static final int JOININ = 1;
    public static final int TYPING = 2;
    public static final int PAUSED = 3;
    public static final int GONE = 4;

    // Message sync states: a sync started, or finished.
    public static final int SYNC_START = 0;
    public static final int SYNC_FINISH = 1;

    @IntDef(value = {INACTIVE, JOININ, TYPING, PAUSED, GONE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CTChatInputStatus {
    }

    @IntDef(value = {SYNC_START, SYNC_FINISH})
    @Retention(RetentionPolicy.SOURCE)
    public @interface IMSyncStatus {
    }
}
