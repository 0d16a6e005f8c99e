/*
 * Downloads voice files over HTTP into the IM audio folder and records where they were saved.
 * downloadAudioFile starts the request, saveAudioFile streams the body to a uniquely named file,
 * and downloadCallBack reports the outcome as a DownResultInfo. The two preload methods take the
 * remote URL and saved path from an audio message or from the JSON ext object of a speech message,
 * and download only when no saved file exists, with one optional retry. On success they put the
 * URL and path into the shared preload map, write the path back into the message and persist it;
 * each step is logged.
 */
package ctrip.android.imlib.sdk.support;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import ctrip.android.imlib.sdk.callback.IMAudioPlayAndLoadCallback;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.db.store.CTChatMessageDbStore;
import ctrip.android.imlib.sdk.model.IMAudioMessage;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.Constants;
import ctrip.android.imlib.sdk.utils.FileUtil;
import ctrip.android.imlib.sdk.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IM 语音信息 下载管理器
 *
 */

public class IMAudioDownloader {

    /**
     * Folder that receives every saved file; saveAudioFile creates it when it is missing.
     */
    private static String AUDIO_FOLDER = FileUtil.IM_AUDIO_FOLDER;

    private final String TAG = "IMAudioDownloader";

    /**
     * 下载音频文件
     */
    public static void downloadAudioFile(final String url, final IMResultCallBack<DownResultInfo> callback) {
        // An empty or null URL fails at once, on the calling thread, with both paths null and no
        // exception.
        if (TextUtils.isEmpty(url)) {
            Map<String, String> params2 = new HashMap<>();
            params2.put("audioUrl", url);
            params2.put("status", "empty Url");
            params2.put("size", "0");
            IMActionLogUtil.logDevTrace("dev_im_audio_play", params2);
            downloadCallBack(null, null, false, callback, null);
            return;
        }
        IMHttpClientManager.instance().excuteDownload(url, new IMResultCallBack<Response>() {
            @Override
            public void onResult(ErrorCode code, Response responseResult, Exception exception) {
                onDownloadResponse(code, responseResult, exception);
            }

            public void onDownloadResponse(ErrorCode code, Response responseResult, Exception exception) {
                // Only a SUCCESS code with a response goes on to saving; any other outcome is
                // logged and reported as failure carrying the client's exception.
                if (code == ErrorCode.SUCCESS && responseResult != null) {
                    saveAudioFile(url, responseResult, callback);
                } else {
                    Map<String, String> params2 = new HashMap<>();
                    params2.put("audioUrl", url);
                    params2.put("status", "download fail");
                    params2.put("size", "0");
                    IMActionLogUtil.logDevTrace("dev_im_audio_play", params2);
                    downloadCallBack(null, null, false, callback, exception);
                }
            }
        });
    }

    /**
     * 下载语音完成后的callback
     *
     * @param localFilePath  本地文件位置
     * @param remoteFilePath 远程文件位置
     * @param downResult     下载的结果
     * @param back           回调的方法
     * @param t              异常
     */
    private static void downloadCallBack(String localFilePath, String remoteFilePath, boolean downResult, IMResultCallBack<DownResultInfo> back,
                                         Exception t) {

        // Every caller gets a non-null info object, and all failure calls pass null for both
        // paths; back is called without a null check, so it must not be null.
        DownResultInfo info = new DownResultInfo();
        info.downResult = downResult;
        info.localFilePath = localFilePath;
        info.remoteFilePath = remoteFilePath;
        if (downResult) {
            back.onResult(IMResultCallBack.ErrorCode.SUCCESS, info, t);
        } else {
            back.onResult(IMResultCallBack.ErrorCode.FAILED, info, t);
        }
    }

    /**
     * 保存语音文件，并且返回播放状态的callback
     *
     * @param response Http 回应
     * @param back     返回的结果
     */
    private static void saveAudioFile(final String remoteUrl, Response response, final IMResultCallBack<DownResultInfo> back) {

        // The catch block reports failure and leaves savedPath null, so the success report after
        // the finally block runs only when the whole copy worked.
        InputStream is = null;
        // The body is copied in 1024-byte chunks; len holds each read count and total sums the
        // bytes written.
        byte[] buf = new byte[1024];
        int len = 0;
        long total = 0;
        FileOutputStream fos = null;
        String savedPath = null;
        try {
            is = response.body().byteStream();

            Log.d("downFile", "total:" + response.body().contentLength());
            File fileDir = new File(AUDIO_FOLDER);
            if (!fileDir.exists()) {
                // If the folder still does not exist, the FileOutputStream constructor below
                // throws and the catch block reports failure.
                fileDir.mkdirs();
            }

            // A random UUID name means repeated downloads of the same URL create separate files
            // instead of overwriting one.
            String audioFileName = generalFileName(remoteUrl);
            File file = new File(fileDir, audioFileName);
            fos = new FileOutputStream(file);

            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                total += len;
            }

            // Flushed and closed, in finally, before the success callback, so the file is complete
            // when the listener opens it.
            fos.flush();
            // Set only after every write and the flush have succeeded, so a non-null value marks a
            // complete copy.
            savedPath = file.getAbsolutePath();

        } catch (Exception e) {
            Map<String, String> params2 = new HashMap<>();
            params2.put("audioUrl", remoteUrl);
            params2.put("status", "saveFile exception, " + e.getMessage());
            params2.put("size", "0");
            IMActionLogUtil.logDevTrace("dev_im_audio_play", params2);
            downloadCallBack(null, null, false, back, e);
        } finally {

            // Close errors are ignored, so they cannot turn a finished save into a failure.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e1) {
                }
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e1) {
                }
            }
        }
        if (savedPath != null) {
            downloadCallBack(savedPath, remoteUrl, true, back, null);
        }
    }

    /**
     * 通过URL 获取文件的扩展名，并且重新生成唯一的文件名
     */
    private static String generalFileName(String url) {

        // Only the last path segment is used, so a query string never leaks into the extension: a
        // segment "a.b.amr" yields ".amr", while a segment without a dot, or a URL without a path,
        // yields no extension.
        String segment = Uri.parse(url).getLastPathSegment();
        int dot = segment == null ? -1 : segment.lastIndexOf('.');
        String extraFileName = dot >= 0 ? segment.substring(dot) : "";
        return UUID.randomUUID().toString() + extraFileName;
    }

    /**
     * 判断本地文件是否存在
     *
     * @param filePath 本地文件的完整的路径
     */
    public static boolean isExistFile(String filePath) {
        boolean isExists = false;
        try {
            // A null path makes the File constructor throw NullPointerException, which is caught
            // here and reported as false.
            File file = new File(filePath);
            isExists = file.exists();
        } catch (Exception e) {
            LogUtils.d("File exits" + e.getMessage());
            e.printStackTrace();
        }
        return isExists;
    }

    public static void preLoadAudioFile(IMMessage message, boolean mDownloadRetry, IMAudioMessage audioMessage) {
        String url = audioMessage.getUrl();
        // The previously saved local copy, if any; when that file still exists the method returns
        // without downloading or calling the callback.
        String path = audioMessage.getPath();

        // Only onDownloadComplete acts, and only on success: it adds the URL and path to the
        // shared preload map when that map exists, stores the path on the audio message and saves
        // it to the database by partner id and message id.
        IMAudioPlayAndLoadCallback callback = new IMAudioPlayAndLoadCallback() {

            @Override
            public void onAudioStarted() {

            }

            @Override
            public void onAudioStop() {

            }

            @Override
            public void onAudioFinished() {

            }

            @Override
            public void onDownloadStarted() {

            }

            @Override
            public void onDownloadComplete(boolean isDownloadSuccess, String filePath) {
                if (isDownloadSuccess && !TextUtils.isEmpty(filePath)) {
                    if (Constants.preLoadAudios != null) {
                        Constants.preLoadAudios.put(url, filePath);
                    }

                    audioMessage.setPath(filePath);
                    CTChatMessageDbStore osch = CTChatMessageDbStore.instance();
                    osch.updateAudioLocalPathForConversationAndMsgId(message.getPartnerJId(), message.getMessageId(), audioMessage);
                }
            }
        };

        // An empty URL is only logged; nothing is downloaded and the callback is never called.
        if (TextUtils.isEmpty(url)) {
            Map<String, String> params2 = new HashMap<>();
            params2.put("audioUrl", url);
            params2.put("status", "empty Url onPreLoad");
            params2.put("size", "0");
            IMActionLogUtil.logDevTrace("dev_im_audio_play", params2);
            return;
        }

        File file = null;
        if (!TextUtils.isEmpty(path)) {
            file = new File(path);
        }
        if (file == null || !file.exists()) {
            if (callback != null) {
                callback.onDownloadStarted();
            }

            // This map is captured by the download callback, which adds size, path and failure
            // details before logging it again.
            final Map<String, String> params = new HashMap<>();
            params.put("audioUrl", url);
            params.put("preLoad", "1");
            params.put("msgId", message.getMessageId());
            params.put("localId", message.getLocalId());
            params.put("bizType", message.getBizType());
            params.put("duration", audioMessage.getDuration() + "");
            params.put("realSize", audioMessage.getSize() + "");
            params.put("audioType", "audio");
            IMActionLogUtil.logMetrics("o_im_audio_download", 0, params);
            // Start time for the usedTime value logged on success, retry and failure.
            long downloadTime = System.currentTimeMillis();

            downloadAudioFile(url, new IMResultCallBack<DownResultInfo>() {
                @Override
                public void onResult(ErrorCode code, DownResultInfo downResultInfo, Exception exception) {
                    onDownloadResponse(code, downResultInfo, exception);
                }

                public void onDownloadResponse(ErrorCode code, DownResultInfo info, Exception exception) {
                    // info is never null because downloadCallBack builds it on every path; on
                    // failure its localFilePath is null.
                    String filePath = info.localFilePath;
                    long usedTime = System.currentTimeMillis() - downloadTime;
                    if (code == ErrorCode.SUCCESS && !TextUtils.isEmpty(filePath)) {
                        File file = new File(filePath);
                        if (file != null && file.exists()) {
                            try {
                                // dLoadSize is the size of the saved file on disk, logged next to
                                // realSize taken from the message.
                                params.put("dLoadSize", file.length() + "");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        IMActionLogUtil.logMonitor("o_im_audio_download_success", usedTime, params);

                        if (callback != null) {
                            callback.onDownloadComplete(true, filePath);
                        }
                    } else {

                        params.put("audioPath", filePath);
                        // failReason joins the exception message and its cause, so a timeout
                        // without a cause logs "timeout & null"; it is empty when no exception
                        // came with the failure.
                        params.put("failReason", exception == null ? "" : (exception.getMessage() + " & " + exception.getCause()));
                        // The retry calls this method again with the flag false, so a message gets
                        // at most two attempts; the second one checks the saved path again and
                        // logs its own download metric.
                        if (mDownloadRetry) {
                            IMActionLogUtil.logMetrics("o_im_audio_download_retry", usedTime, params);
                            preLoadAudioFile(message, false, audioMessage);
                        } else {
                            IMActionLogUtil.logMonitor("o_im_audio_download_fail", usedTime, params);
                            if (callback != null) {
                                // The callback ignores a failed result, so a failure changes
                                // neither the message nor the database.
                                callback.onDownloadComplete(false, info.localFilePath);
                            }
                        }
                    }
                }
            });

        }

    }

    public static void preLoadSpeechFile(IMMessage message, boolean mDownloadRetry, IMCustomMessage customMessage) {
        // These defaults stay when the content is not valid JSON or has no ext object; the empty
        // URL then makes the method return below.
        String url = "";
        String localPath = "";
        int duration = 0;
        long size = 0;
        try {
            JSONObject root = new JSONObject(customMessage.getContent());
            JSONObject ext = root.optJSONObject("ext");
            if (ext != null) {
                url = ext.optString("url");
                duration = ext.optInt("duration", 0);
                size = ext.optLong("size", 0);
                localPath = ext.optString("localFilePath");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // url is assigned inside the try block and so is not effectively final; this copy lets the
        // anonymous callback capture it.
        final String finalUrl = url;
        IMAudioPlayAndLoadCallback callback = new IMAudioPlayAndLoadCallback() {

            @Override
            public void onAudioStarted() {

            }

            @Override
            public void onAudioStop() {

            }

            @Override
            public void onAudioFinished() {

            }

            @Override
            public void onDownloadStarted() {

            }

            @Override
            public void onDownloadComplete(boolean isDownloadSuccess, String filePath) {
                if (isDownloadSuccess && !TextUtils.isEmpty(filePath)) {
                    if (Constants.preLoadAudios != null) {
                        Constants.preLoadAudios.put(finalUrl, filePath);
                    }

                    // The content is parsed again and localFilePath is written into its ext
                    // object, so a later preload reads the saved path as localPath and skips the
                    // download.
                    try {
                        JSONObject root = new JSONObject(customMessage.getContent());
                        JSONObject ext = root.optJSONObject("ext");
                        ext.put("localFilePath", filePath);
                        customMessage.setContent(root.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Persists the rewritten content by partner id and message id.
                    CTChatMessageDbStore.instance().updateSpeechLocalPathForConversationAndMsgId(message.getPartnerJId(), message.getMessageId(),
                            customMessage);

                }
            }
        };

        // Same early exit as preLoadAudioFile, logged under the speech trace name.
        if (TextUtils.isEmpty(url)) {
            Map<String, String> params2 = new HashMap<>();
            params2.put("audioUrl", url);
            params2.put("status", "empty Url onPreLoad");
            params2.put("size", "0");
            IMActionLogUtil.logDevTrace("dev_im_speech_play", params2);
            return;
        }

        File file = null;
        // Checks the path saved in this message's "ext" object.
        if (!TextUtils.isEmpty(localPath)) {
            file = new File(localPath);
        }
        if (file == null || !file.exists()) {
            if (callback != null) {
                callback.onDownloadStarted();
            }
            final Map<String, String> params = new HashMap<>();
            params.put("audioUrl", url);
            params.put("preLoad", "1");
            params.put("msgId", message.getMessageId());
            params.put("localId", message.getLocalId());
            params.put("bizType", message.getBizType());
            params.put("duration", duration + "");
            params.put("realSize", size + "");
            // audioType tells speech downloads apart from audio downloads, which share the same
            // metric names.
            params.put("audioType", "speech");
            IMActionLogUtil.logMetrics("o_im_audio_download", 0, params);
            long downloadTime = System.currentTimeMillis();
            downloadAudioFile(url, new IMResultCallBack<DownResultInfo>() {
                @Override
                public void onResult(ErrorCode code, DownResultInfo downResultInfo, Exception exception) {
                    onDownloadResponse(code, downResultInfo, exception);
                }

                public void onDownloadResponse(ErrorCode code, DownResultInfo info, Exception exception) {
                    String filePath = info.localFilePath;
                    long usedTime = System.currentTimeMillis() - downloadTime;
                    if (code == ErrorCode.SUCCESS && !TextUtils.isEmpty(filePath)) {
                        File file = new File(filePath);
                        if (file != null && file.exists()) {
                            try {
                                params.put("dLoadSize", file.length() + "");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        IMActionLogUtil.logMonitor("o_im_audio_download_success", usedTime, params);
                        if (callback != null) {
                            callback.onDownloadComplete(true, filePath);
                        }
                    } else {
                        params.put("audioPath", filePath);
                        params.put("failReason", exception == null ? "" : (exception.getMessage() + " & " + exception.getCause()));
                        if (mDownloadRetry) {
                            IMActionLogUtil.logMetrics("o_im_audio_download_retry", usedTime, params);
                            // Same single retry as preLoadAudioFile; the second call parses the
                            // content again, so it uses whatever localFilePath is stored at that
                            // moment.
                            preLoadSpeechFile(message, false, customMessage);
                            return;
                        } else {
                            IMActionLogUtil.logMonitor("o_im_audio_download_fail", usedTime, params);
                            if (callback != null) {
                                callback.onDownloadComplete(false, info.localFilePath);
                            }
                        }
                    }
                }
            });

        }

    }

    /**
     * Outcome of one download: downResult matches the reported SUCCESS code, localFilePath is the
     * saved file and remoteFilePath the source URL; both paths are null on failure.
     */
    public static class DownResultInfo {
        public boolean downResult;
        public String localFilePath;
        public String remoteFilePath;
    }

}
