/*
 * Downloads a URL into a fixed folder on external storage and reports the outcome through a
 * CTChatResultCallBack that carries a DownResultInfo. downloadFile fails at once on an empty URL;
 * otherwise it passes the request to CtripHttpClient. A transport failure reports FAILED. A
 * response is streamed to disk by saveResponse under a random UUID name that keeps the URL's
 * extension. isExistFile is a separate path check.
 */
package com.ctrip.im.files;

import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.ctrip.im.callback.CTChatResultCallBack;
import com.ctrip.im.callback.CtripHTTPCallback;
import com.ctrip.im.rest.CtripHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.jivesoftware.smack.util.LogUtils;

public class CtripFileDownload {

    private final String logTag = "CtripFileUploader";
    /**
     * Resolved once, when the class loads.
     */
    private static String downloadDir = Environment.getExternalStorageDirectory().getPath()
            + "/Ctrip/im/";

    public static class DownResultInfo {
        public boolean downResult;
        public String localFilePath;
        public String remoteFilePath;
    }

    public static void downloadFile(final String url,
                                    final CTChatResultCallBack<DownResultInfo> callback) {
        if (TextUtils.isEmpty(url)) {
            // With an empty or null URL the callback runs synchronously on the caller's thread,
            // with FAILED and null paths.
            notifyResult(null, null, false, callback, null);
        } else {
            CtripHttpClient.excuteDownload(url, new CtripHTTPCallback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    notifyResult(null, null, false, callback, null);
                }

                @Override
                public void onResponse(Response response) {
                    saveResponse(url, response, callback);
                }
            });
        }
    }

    /**
     * Every call builds a new DownResultInfo; SUCCESS is sent only when downResult is true, and
     * the exception is forwarded as given.
     */
    private static void notifyResult(String localPath, String remotePath, boolean downResult,
                                     CTChatResultCallBack<DownResultInfo> back,
                                     Exception e) {
        DownResultInfo info = new DownResultInfo();
        info.downResult = downResult;
        info.localFilePath = localPath;
        info.remoteFilePath = remotePath;
        if (downResult) {
            back.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, info, e);
        } else {
            back.onResult(CTChatResultCallBack.ErrorCode.FAILED, info, e);
        }
    }

    /**
     * Copies the body in 1024-byte chunks. savedPath is set only after the last write and flush,
     * so a caught exception leaves it null and the callback fires once. That call is either FAILED
     * from the catch, or SUCCESS afterwards with the local path and the source URL.
     */
    private static void saveResponse(String url, Response response,
                                     CTChatResultCallBack<DownResultInfo> back) {
        FileOutputStream os = null;
        InputStream is = null;
        final int buffSize = 1024;
        int length = -1;
        byte[] buff = new byte[buffSize];
        String savedPath = null;
        try {
            is = response.body().byteStream();
            long total = response.body().contentLength();
            Log.d("downFile", "total:" + total);
            long len = 0;
            File dir = new File(downloadDir);
            // Creates any missing parent folders before the file is opened.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, generateFileName(url));
            os = new FileOutputStream(file);
            while ((length = is.read(buff)) != -1) {
                len += length;
                os.write(buff, 0, length);
            }
            os.flush();
            savedPath = file.getAbsolutePath();
        } catch (Exception e) {
            notifyResult(null, null, false, back, e);
        } finally {
            // Close errors are swallowed, so they cannot turn a finished download into a reported
            // failure.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {

                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {

                }
            }
        }
        if (savedPath != null) {
            notifyResult(savedPath, url, true, back, null);
        }
    }

    /**
     * A URL whose path ends in "photo.jpg" gives ".jpg" and so "<uuid>.jpg". "a.tar.gz" keeps only
     * ".gz" because the last dot is used. No dot, or no path segment, gives a bare UUID.
     */
    private static String generateFileName(String url) {
        String segment = Uri.parse(url).getLastPathSegment();
        int dot = segment == null ? -1 : segment.lastIndexOf('.');
        String name = dot >= 0 ? segment.substring(dot) : "";
        return UUID.randomUUID().toString() + name;
    }

    /**
     * Returns false when the file is absent or when the check throws; for example, File rejects a
     * null path with a NullPointerException, which is caught here.
     */
    public static boolean isExistFile(String aFilePath) {

        boolean isFileExist = false;

        try {
            File file = new File(aFilePath);

            if (file.exists()) {
                isFileExist = true;
            }

        } catch (Exception e) {
            LogUtils.d("File exits" + e.getMessage());
            e.printStackTrace();
        }

        return isFileExist;
    }

}
