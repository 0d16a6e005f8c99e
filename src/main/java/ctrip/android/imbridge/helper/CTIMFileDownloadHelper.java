package ctrip.android.imbridge.helper;

import ctrip.android.imbridge.callback.CTIMDownloadCallback;

/**
 * Downloads are keyed by url alone. cancelFileDownload and isFileDownloading take only the url, so
 * two downloads of one url to different targets cannot be told apart.
 */
public abstract class CTIMFileDownloadHelper {

    /**
     * Download remote file which url is {@code param url} to local which path is {@code param target}
     *
     * @param url
     * @param target download file save absolute path
     * @param callback Callback which is used for downloading task should notice result
     */
    public abstract void downloadFile(String url, String target, long expectedSize, CTIMDownloadCallback callback);

    /**
     * Cancel file download which is on running with {@code param url}
     * @param url
     */
    public abstract void cancelFileDownload(String url);

    /**
     * Return if file is downloading
     * @param url
     * @return true current file is downloading
     */
    public abstract boolean isFileDownloading(String url);

    /**
     * Generate file name with original url and user prefix
     * @param url
     * @param prefix
     * @return
     */
    public abstract String generateFilePath(String url, String prefix);
}
