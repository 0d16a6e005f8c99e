package ctrip.android.imlib.utils;

import android.text.TextUtils;

import java.io.File;

/**
 * File helpers of the audio messages.
 */
public class FileUtils {

    /**
     * The name after the last separator; an empty path gives "".
     */
    public static String getFileName(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        return new File(path).getName();
    }

    /**
     * The size in bytes; 0 when the file does not exist.
     */
    public static long getFileSize(String path) {
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        File file = new File(path);
        return file.isFile() ? file.length() : 0;
    }
}
