/* Stand-in for the host app's ctrip.business.filedownloader.DownloadException (not part of this module): why a download failed. */
package ctrip.business.filedownloader;

public class DownloadException extends Exception {
    public DownloadException(String message, Throwable cause) {
        super(message, cause);
    }
}
