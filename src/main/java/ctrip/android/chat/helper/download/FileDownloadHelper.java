/*
 * Connects IM file-download requests to the shared FileDownloader singleton. downloadFile builds a
 * config that uses DownloadPathPolicy for the target path and the URL as the task key. Cancel and
 * status queries look the task up by URL, so they must receive the same URL that was given to
 * downloadFile. generateFilePath uses the same policy, so it returns the path that a download with
 * that url and key writes to.
 */
package ctrip.android.chat.helper.download;

import ctrip.android.imbridge.callback.CTIMDownloadCallback;
import ctrip.android.imbridge.helper.CTIMFileDownloadHelper;
import ctrip.business.filedownloader.DefaultDownloadConfig;
import ctrip.business.filedownloader.DownloadCallback;
import ctrip.business.filedownloader.DownloadException;
import ctrip.business.filedownloader.FileDownloader;

public class FileDownloadHelper extends CTIMFileDownloadHelper {

    /**
     * 下载文件
     */
    @Override
    public void downloadFile(String url, String key, long remoteFileSize, final CTIMDownloadCallback callback) {
        // The URL is the name source and the key is the suffix, the same order that
        // generateFilePath uses.
        DownloadPathPolicy fileTypePolicy = new DownloadPathPolicy(url, key);
        DefaultDownloadConfig downloadConfig = new DefaultDownloadConfig.Builder()
                .setFileTypePolicy(fileTypePolicy)
                .setUrl(url)
                .setCallback(new DownloadCallback() {
                    @Override
                    public void onProgress(long currentProgress, long progress) {
                        // With a null callback the download still runs, but its events are
                        // dropped.
                        if (callback != null) {
                            callback.onProgress(currentProgress, progress);
                        }
                    }

                    @Override
                    public void onSuccess(String downloadFullPath) {
                        if (callback != null) {
                            callback.onSuccess(downloadFullPath);
                        }
                    }

                    @Override
                    public void onError(DownloadException downloadException) {
                        if (callback != null) {
                            callback.onError(downloadException);
                        }
                    }
                })
                .setRemoteSize(remoteFileSize)
                .setKey(url)
                .build();
        FileDownloader.getInstance().enqueue(downloadConfig);
    }

    /**
     * 取消文件下载
     */
    @Override
    public void cancelFileDownload(String url) {
        FileDownloader.getInstance().cancelCall(url);
    }

    /**
     * 检查文件是否正在下载
     */
    @Override
    public boolean isFileDownloading(String url) {
        // Only status code 1 counts as downloading; any other status, including an unknown URL,
        // gives false.
        return FileDownloader.getInstance().getStatus(url) == 1;
    }

    /**
     * 生成文件下载 本地路径
     */
    @Override
    public String generateFilePath(String key, String url) {
        DownloadPathPolicy fileTypePolicy = new DownloadPathPolicy(url, key);
        // The URL passed here is ignored by the policy; the path depends only on the constructor
        // arguments.
        return fileTypePolicy.generateFilePath(url);
    }
}
