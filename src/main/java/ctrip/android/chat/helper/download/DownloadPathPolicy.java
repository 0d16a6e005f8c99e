/*
 * Builds the local path for a downloaded IM file as the IM save folder followed by a "name-key"
 * file name, creating the folder first if needed.
 */
package ctrip.android.chat.helper.download;

import ctrip.android.imlib.sdk.utils.FileUtil;
import ctrip.business.filedownloader.FileTypePolicy;

import java.io.File;

/**
 * 文件下载路径策略，文件名根据 filename-key 生成
 */
public class DownloadPathPolicy extends FileTypePolicy {

    private String fileName;

    public DownloadPathPolicy(String filename, String key) {
        // The name is fixed at construction, so generateFilePath ignores its own key argument.
        fileName = FileUtil.getFileName(filename) + "-" + key;
    }

    /**
     * 生成文件下载 本地路径
     */
    @Override
    public String generateFilePath(String key) {
        String fullPath = FileUtil.IM_SAVE_FILE_FOLDER;
        ensureDirectory(fullPath);
        // The file name is appended directly, with no separator added here.
        fullPath += fileName;
        return fullPath;
    }

    /**
     * 确保文件目录存在
     */
    public void ensureDirectory(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
    }
}
