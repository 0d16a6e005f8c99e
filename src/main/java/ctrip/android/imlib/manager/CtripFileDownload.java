/*
 * Downloads a file from a URL and stores it under FOLDER with a random UUID name, reporting the
 * outcome through a CTChatResultCallBack carrying a DownResultInfo. downloadFile fails at once on
 * an empty URL; otherwise CtripHttpClient.excuteDownload calls back either with an IOException,
 * reported as FAILED, or with a response that saveFile streams to disk. downloadCallBack is the
 * single place that builds DownResultInfo and maps its flag to SUCCESS or FAILED. isExistFile is a
 * separate existence check on a local path.
 */
package ctrip.android.imlib.manager;

import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import ctrip.android.imlib.callback.CTChatResultCallBack;
import ctrip.android.imlib.callback.CtripHTTPCallback;
import ctrip.android.imlib.network.CtripHttpClient;
import ctrip.android.imlib.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class CtripFileDownload {
    private final String TAG = "CtripFileUploader";

    /**
     * Fixed at class load. saveFile creates it with any missing parent folders.
     */
    private static String FOLDER = Environment.getExternalStorageDirectory().getPath() + "/Ctrip/im/";

    /**
     * callback must be non-null, since every path ends in downloadCallBack calling it directly.
     */
    public static void downloadFile(final String url, final CTChatResultCallBack<DownResultInfo> callback) {
        if (TextUtils.isEmpty(url)) {
            // A null or empty url reports FAILED with null paths and no exception, without any
            // network call.
            downloadCallBack(null, null, false, callback, null);
        } else {
            CtripHttpClient.excuteDownload(url, new CtripHTTPCallback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    // The IOException is not passed on; the callback gets FAILED with null paths
                    // and a null exception.
                    CtripFileDownload.downloadCallBack(null, null, false, callback, null);
                }

                @Override
                public void onResponse(Response response) {
                    saveFile(url, response, callback);
                }
            });
        }
    }

    /**
     * e is passed through unchanged: null on success and on network failure, the caught exception
     * when saving fails.
     */
    private static void downloadCallBack(String localFilePath, String remoteFilePath, boolean downResult, CTChatResultCallBack<DownResultInfo> back, Exception e) {
        DownResultInfo info = new DownResultInfo();
        info.downResult = downResult;
        info.localFilePath = localFilePath;
        info.remoteFilePath = remoteFilePath;
        if (downResult) {
            back.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, info, e);
        } else {
            back.onResult(CTChatResultCallBack.ErrorCode.FAILED, info, e);
        }
    }

    /**
     * Reads the whole body in 1 KB chunks regardless of contentLength. Any error reports FAILED
     * with null paths and the exception. Both streams are closed in every case.
     */
    private static void saveFile(String url, Response response, CTChatResultCallBack<DownResultInfo> back) {
        InputStream is = null;
        byte[] buf = new byte[1024];
        int len = 0;
        FileOutputStream fos = null;
        String savedPath = null;

        try {
            is = response.body().byteStream();
            // Only logged; it may be -1 when the server gives no length.
            long total = response.body().contentLength();
            Log.d("downFile", "total:" + total);
            long sum = 0;

            File dir = new File(FOLDER);
            if (!dir.exists()) {
                // If the folder cannot be made, the FileOutputStream constructor throws and the
                // catch reports failure.
                dir.mkdirs();
            }

            String remoteFileName = generalFileName(url);
            File file = new File(dir, remoteFileName);
            fos = new FileOutputStream(file);

            while ((len = is.read(buf)) != -1) {
                sum += len;
                fos.write(buf, 0, len);
            }

            fos.flush();

            // Set only after every byte is written and flushed, so a non-null savedPath marks a
            // complete file.
            savedPath = file.getAbsolutePath();
        } catch (Exception e) {
            // savedPath stays null here, so no success callback follows this failure report.
            downloadCallBack(null, null, false, back, e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }
        // Success is reported only after both streams are closed, with the url as remoteFilePath.
        if (savedPath != null) {
            downloadCallBack(savedPath, url, true, back, null);
        }
    }

    /**
     * Keeps the last dot-suffix of the url's last path segment as the extension on a random UUID
     * name, e.g. "img/a.jpg?v=1" gives "<uuid>.jpg". A segment with no dot gives no extension.
     */
    private static String generalFileName(String url) {
        String segment = Uri.parse(url).getLastPathSegment();
        int dot = segment == null ? -1 : segment.lastIndexOf('.');
        String expend = dot >= 0 ? segment.substring(dot) : "";
        String uuid = UUID.randomUUID().toString();
        return uuid + expend;
    }

    /**
     * A null path makes the File constructor throw, which is caught, so the method returns false.
     */
    public static boolean isExistFile(String path) {
        boolean result = false;
        try {
            File file = new File(path);
            if (file.exists()) {
                result = true;
            }
        } catch (Exception e) {
            LogUtils.d("File exits" + e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Handed to the callback; on failure both paths are null and downResult is false.
     */
    public static class DownResultInfo {
        public boolean downResult;
        public String localFilePath;
        public String remoteFilePath;
    }
}
