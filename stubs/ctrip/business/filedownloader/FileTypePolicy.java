/* Stand-in for the host app's ctrip.business.filedownloader.FileTypePolicy (not part of this module): where a download is written. */
package ctrip.business.filedownloader;

public abstract class FileTypePolicy {
    public abstract String generateFilePath(String key);
}
