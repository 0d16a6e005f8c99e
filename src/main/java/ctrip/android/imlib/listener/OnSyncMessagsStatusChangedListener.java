package ctrip.android.imlib.listener;

/**
 * 会话同步状态监听: told when a conversation sync starts loading and when it has finished.
 */
public interface OnSyncMessagsStatusChangedListener {

    enum SyncStatus {
        LOADING,
        FINISHED
    }

    void onChanged(SyncStatus status);
}
