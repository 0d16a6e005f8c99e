/*
 * Receives a download's saved path, its failure, or current-versus-total progress.
 */
package ctrip.android.imbridge.callback;

public interface CTIMDownloadCallback {
    void onSuccess(String filePath);

    void onError(Exception e);

    void onProgress(long current, long sum);
}
