/* Stand-in for the host app's ctrip.business.filedownloader.DownloadCallback (not part of this module): progress and outcome of one download. */
package ctrip.business.filedownloader;

public interface DownloadCallback {
    void onProgress(long currentProgress, long totalLength);

    void onSuccess(String downloadFullPath);

    void onError(DownloadException downloadException);
}
