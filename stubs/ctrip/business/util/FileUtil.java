/* Stand-in for the host app's ctrip.business.util.FileUtil (not part of this module): file checks on the local file system. */
package ctrip.business.util;

import android.text.TextUtils;

import java.io.File;

public class FileUtil {

    /** Whether a regular file stands at the path. */
    public static boolean isFileExist(String path) {
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }
}
