package ctrip.android.imbridge.callback;

/**
 * Receives the outcome of CTIMFileDownloadHelper.downloadFile: success, error or progress.
 */
public interface CTIMDownloadCallback {
    void onSuccess(String s);

    void onError(Exception e);

    void onProgress(long current, long sum);
}
