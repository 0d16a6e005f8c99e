/*
 * Fixes the SDK's storage folders once, when the class loads, under a CTChat folder in the app's
 * external files, internal files or temp directory, and offers small file helpers around them. The
 * name, suffix and type helpers build on getFileName, so local paths and URLs with queries are
 * handled the same way. getPathFromContentUri relies on copyFile to turn a content URI into a file
 * in the cache folder.
 */
package ctrip.android.imlib.sdk.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The SDK's folders (each ends with a separator) and file helpers.
 */
public class FileUtil {

    /**
     * Set during class loading, so whatever context is reachable at that moment decides the root
     * folder for the life of the process.
     */
    public static final String FOLDER = rootFolder();
    public static final String IM_FOLDER = FOLDER + "im" + File.separator;
    public static final String IM_AUDIO_FOLDER = IM_FOLDER + "audio" + File.separator;
    public static final String IM_CACHE_FOLDER = IM_FOLDER + "cache" + File.separator;
    public static final String IM_SAVE_FILE_FOLDER = IM_FOLDER + "file" + File.separator;
    public static final String IM_SAVE_MEDIA_FOLDER = IM_FOLDER + "media" + File.separator;

    /**
     * Largest file the chat sends, in bytes.
     */
    private static final long FILE_UPLOAD_LIMIT = 20L * 1024 * 1024;

    /**
     * canSendFile lowers its argument before the lookup, so every entry must stay in lower case.
     */
    private static final List<String> SENDABLE_TYPES = Arrays.asList(
            "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "zip", "rar", "jpg", "jpeg", "png", "gif", "mp3", "mp4");

    /**
     * The app's external files folder, else its internal files folder.
     */
    private static String rootFolder() {
        Context context = BaseContextUtil.getApplicationContext();
        File dir = null;
        if (context != null) {
            dir = context.getExternalFilesDir(null);
            if (dir == null) {
                dir = context.getFilesDir();
            }
        }
        // With no context, or with neither files folder available, the JVM temp directory is used
        // so the folder constants still get a path.
        if (dir == null) {
            dir = new File(System.getProperty("java.io.tmpdir"));
        }
        // The trailing separator lets callers append names directly: IM_FOLDER is FOLDER followed
        // by "im" and a separator.
        return new File(dir, "CTChat").getAbsolutePath() + File.separator;
    }

    public static boolean isFileExist(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static long getFileSize(String path) {
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        File file = new File(path);
        // A folder or a missing path gives 0 rather than a directory size.
        return file.isFile() ? file.length() : 0;
    }

    public static boolean deleteFileFromSdcard(String path) {
        // Gives false for an empty path, a missing file or a failed delete, such as a folder that
        // still holds files.
        return !TextUtils.isEmpty(path) && new File(path).delete();
    }

    /**
     * Last segment of a path or URL, with its suffix and without a query.
     */
    public static String getFileName(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        String name = path;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        int slash = name.lastIndexOf('/');
        return slash >= 0 ? name.substring(slash + 1) : name;
    }

    public static String getFileNameWithSuffix(String path) {
        return getFileName(path);
    }

    /**
     * The suffix in lower case without the dot: "a/b.PDF" gives "pdf"; "" when there is none.
     */
    public static String getFileType(String fileName) {
        String name = getFileName(fileName);
        int dot = name.lastIndexOf('.');
        // The dot must not be the last character, so "a." and "noext" give ""; "a.tar.gz" gives
        // "gz", and "v1.2/readme" gives "" because the folder part is dropped first.
        return dot >= 0 && dot < name.length() - 1 ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
    }

    public static boolean canSendFile(String fileType) {
        return !TextUtils.isEmpty(fileType) && SENDABLE_TYPES.contains(fileType.toLowerCase(Locale.US));
    }

    public static long fileUploadLimit() {
        return FILE_UPLOAD_LIMIT;
    }

    /**
     * The MIME type of a suffix, "application/octet-stream" when unknown.
     */
    public static String generateFileMediaType(String fileType) {
        // MimeTypeMap expects a lower-case suffix without the dot, which is the form getFileType
        // returns.
        String type = TextUtils.isEmpty(fileType) ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileType.toLowerCase(Locale.US));
        return type != null ? type : "application/octet-stream";
    }

    /**
     * "512B", "1.5KB", "2.30MB".
     */
    public static String formatFileSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        // For example, 1536 bytes give "1.5KB" and 3145728 give "3.00MB".
        if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.1fKB", size / 1024.0);
        }
        return String.format(Locale.US, "%.2fMB", size / (1024.0 * 1024));
    }

    /**
     * Copies the stream and closes both ends; false when it fails.
     */
    public static boolean copyFile(InputStream in, OutputStream out) {
        try {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 only at the end of the stream, and each pass writes only the bytes
            // that were read.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            // Each close has its own try, so a failing input close still lets the output close,
            // whether or not the copy worked.
            try {
                in.close();
            } catch (IOException ignored) {
            }
            try {
                out.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * A local path for a content or file URI: the file path itself, else a copy in the cache folder.
     */
    public static String getPathFromContentUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file URI, or a bare path with no scheme, is used as it stands and is not copied.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        String name = null;
        // The name comes from the provider's display name column, and a failed query only leaves
        // the name null.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            // no name: use the last segment
        }
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        // new File(name).getName() keeps only the last segment, so a name holding slashes stays
        // inside the cache folder; with no name at all, the current time in milliseconds becomes
        // the file name. A file of the same name is overwritten.
        File target = new File(IM_CACHE_FOLDER, name == null ? String.valueOf(System.currentTimeMillis()) : new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            // The cache folder may not exist on first use.
            target.getParentFile().mkdirs();
            // copyFile closes the new output stream itself, and the cached path is returned only
            // when the whole copy succeeded.
            return copyFile(in, new FileOutputStream(target)) ? target.getAbsolutePath() : null;
        } catch (IOException e) {
            return null;
        }
    }
}
