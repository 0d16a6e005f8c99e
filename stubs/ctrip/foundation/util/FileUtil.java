/* Stand-in for the host app's ctrip.foundation.util.FileUtil (not part of this module): copies files and names the app's folder for media the user keeps. */
package ctrip.foundation.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ctrip.foundation.FoundationContextHolder;

public class FileUtil {

    /** Copies source over target, making target's folder when missing. */
    public static void copyFile(File source, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    /** The app's movies folder on external storage (its files folder when there is none), created when missing. */
    public static String getPersistentMediaFolder() {
        Context context = FoundationContextHolder.getContext();
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        if (folder == null) {
            folder = new File(context.getFilesDir(), Environment.DIRECTORY_MOVIES);
        }
        folder.mkdirs();
        return folder.getAbsolutePath();
    }
}
