/*
 * Offers one lazily created shared instance whose methods each fetch the current download helper
 * from CTIMHelperHolder on every call and forward to it, so when no helper is set downloads and
 * cancels are dropped, isFileLoading reports false and getFilePath returns an empty string.
 */
package ctrip.android.imkit.widget;

import ctrip.android.imbridge.CTIMHelperHolder;
import ctrip.android.imbridge.callback.CTIMDownloadCallback;
import ctrip.android.imbridge.helper.CTIMFileDownloadHelper;

/**
 * 文件下载入口，委托给imbridge层的文件下载辅助类
 */
public class IMFileDownloader {
    
    private static IMFileDownloader sInstance = null;
    
    /**
     * 获取单例实例
     * @return IMFileDownloader实例
     */
    public static IMFileDownloader getInstance() {
        // Double-checked creation: the outer check skips locking once the instance exists, and the
        // inner one keeps two threads that both saw null from creating two instances.
        if (sInstance == null) {
            synchronized (IMFileDownloader.class) {
                if (sInstance == null) {
                    sInstance = new IMFileDownloader();
                }
            }
        }
        return sInstance;
    }
    
    public void downloadFile(String taskKey, String url, long bizType, CTIMDownloadCallback callback) {
        // 调用imbridge层的文件下载辅助类
        CTIMFileDownloadHelper fileDownloadHelper = CTIMHelperHolder.getFileDownloadHelper();
        if (fileDownloadHelper != null) {
            // The callback is handed over as is; without a helper it is never invoked.
            fileDownloadHelper.downloadFile(taskKey, url, bizType, callback);
        }
    }
    
    /**
     * 取消文件下载
     */
    public void cancelFileDownload(String url) {
        CTIMFileDownloadHelper fileDownloadHelper = CTIMHelperHolder.getFileDownloadHelper();
        if (fileDownloadHelper != null) {
            fileDownloadHelper.cancelFileDownload(url);
        }
    }
    
    /**
     * 检查文件是否正在下载
     * @return 是否正在下载
     */
    public boolean isFileLoading(String url) {
        CTIMFileDownloadHelper fileDownloadHelper = CTIMHelperHolder.getFileDownloadHelper();
        return fileDownloadHelper != null && fileDownloadHelper.isFileDownloading(url);
    }
    
    /**
     * 获取文件保存路径
     * @return 文件保存路径
     */
    public String getFilePath(String url, String fileName) {
        CTIMFileDownloadHelper fileDownloadHelper = CTIMHelperHolder.getFileDownloadHelper();
        return fileDownloadHelper != null ? fileDownloadHelper.generateFilePath(url, fileName) : "";
    }
}
