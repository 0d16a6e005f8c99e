/*
 * Plays the audio of an IM voice message, downloading it first when no local copy exists.
 * playAudioAnyway plays straight from the cache file when that file exists. Otherwise it downloads
 * the file with IMAudioDownloader, logs metrics for the attempt, and on success plays the
 * downloaded path; when asked, it retries a failed download once. playAudioFromPath passes player
 * events on to the caller's IMAudioPlayAndLoadCallback and logs dev traces. stopAnyway stops the
 * shared CTChatPlayerManager.
 */
package ctrip.android.imkit.manager;

import android.content.Context;
import android.text.TextUtils;

import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imlib.sdk.callback.IMAudioPalyCallBack;
import ctrip.android.imlib.sdk.callback.IMAudioPlayAndLoadCallback;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.model.IMAudioMessage;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.support.IMAudioDownloader;
import ctrip.android.imlib.sdk.support.audio.CTChatPlayerManager;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.FileUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.StringResUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 音频播放
 *
 */

public class AudioPlayManager {

    private static AudioPlayManager instance;

    /**
     * Created on the first call and reused afterwards.
     */
    public static AudioPlayManager instance() {
        if (instance == null) {
            instance = new AudioPlayManager();
        }
        return instance;
    }

    /**
     * needRetry allows one more download after a failure, and the retry passes false, so one call
     * downloads at most twice. Download callbacks are posted to the UI thread; playback callbacks
     * come straight from the player.
     */
    public void playAudioAnyway(final Context context, final IMMessage message, final String cachePath, boolean needRetry, final IMAudioPlayAndLoadCallback callback) {
        File cacheFile = null;
        if (!TextUtils.isEmpty(cachePath)) {
            cacheFile = new File(cachePath);
        }

        // 本地存在时直接播放
        if (cacheFile != null && cacheFile.exists()) {
            // Message or content may be null or not audio here; the url then falls back to an
            // empty string and is used only in play logs.
            String audioUrl = (message == null || message.getContent() == null || !(message.getContent() instanceof IMAudioMessage)) ?
                    "" : ((IMAudioMessage) message.getContent()).getUrl();
            playAudioFromPath(context, audioUrl, cachePath, callback);
            return;
        }

        if (callback != null) { // 先交互下，开启待机动画
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onDownloadStarted();
                }
            });
        }
        // From here message must be non-null with IMAudioMessage content, because it is cast
        // without the checks used on the cache path.
        IMAudioMessage audioMsg = (IMAudioMessage) message.getContent();
        // Shared by every metric logged for this attempt; the success and failure branches add
        // entries before logging.
        final Map<String, String> params = new HashMap<>();
        params.put("audioUrl", audioMsg.getUrl());
        params.put("preLoad", "0");
        params.put("msgId", message.getMessageId());
        params.put("localId", message.getLocalId()); // local id 和msgId 都打点
        params.put("bizType", message.getBizType());
        params.put("audioType", "audio");
        params.put("duration", "" + audioMsg.getDuration());
        params.put("realSize", "" + audioMsg.getSize());
        IMActionLogUtil.logMetrics("o_im_audio_download", 0, params);

        // Start time for costTime, the duration sent with the success, retry and fail logs.
        final long downStartTime = System.currentTimeMillis();
        final String url = (audioMsg != null ? audioMsg.getUrl() : "");

        IMAudioDownloader.downloadAudioFile(url, new IMResultCallBack() {
            @Override
            public void onResult(ErrorCode errorCode, Object t, Exception exception) {
                onDownloadResult(errorCode, (IMAudioDownloader.DownResultInfo) t, exception);
            }

            public void onDownloadResult(ErrorCode errorCode, final IMAudioDownloader.DownResultInfo downInfo, Exception exception) {
                final String localPath = downInfo.localFilePath;
                long costTime = System.currentTimeMillis() - downStartTime;
                // Success needs both a SUCCESS code and a non-empty local path; if either is
                // missing, the failure branch runs.
                if (errorCode == ErrorCode.SUCCESS && !TextUtils.isEmpty(localPath)) {
                    File downCache = new File(localPath);
                    if (downCache != null && downCache.exists()) {
                        try {
                            // dLoadSize records the bytes actually on disk, next to realSize from
                            // the message.
                            params.put("dLoadSize", "" + downCache.length());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    IMActionLogUtil.logMonitor("o_im_audio_download_success", costTime, params);
                    if (callback != null) {
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onDownloadComplete(true, localPath);
                            }
                        });
                    }
                    // Plays the downloaded path, not cachePath; url is the remote address and is
                    // used only in the play logs.
                    playAudioFromPath(context, url, localPath, callback);
                } else {
                    params.put("audioPath", localPath);
                    params.put("failReason", (exception == null ? "" : exception.getMessage() + " & " + exception.getCause()));
                    // The retry calls playAudioAnyway again, so it checks the cache again, sends
                    // onDownloadStarted again and logs o_im_audio_download again before
                    // downloading.
                    if (needRetry) {
                        IMActionLogUtil.logMetrics("o_im_audio_download_retry", costTime, params);
                        playAudioAnyway(context, message, cachePath, false, callback);
                    } else {
                        IMActionLogUtil.logMonitor("o_im_audio_download_fail", costTime, params);
                        // The toast and the failure callback appear only when a callback was
                        // supplied.
                        if (callback != null) {
                            ThreadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ChatCommonUtil.showToast(StringResUtil.getString3(context, R.string.imkit_audio_download_failed));
                                    callback.onDownloadComplete(false, downInfo.localFilePath);
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * 播放音频
     */
    private void playAudioFromPath(final Context context, final String url, final String filePath, final IMAudioPlayAndLoadCallback callback) {
        // onPrepared and onResume map to onAudioStarted, onPause and onStop to onAudioStop, and
        // onComplete and onError to onAudioFinished.
        CTChatPlayerManager.getInstance(context).play(filePath, new IMAudioPalyCallBack() {
            @Override
            public void onPrepared() {
                if (callback != null) {
                    callback.onAudioStarted();
                }
            }

            @Override
            public void onComplete() {
                Map map = new HashMap<>();
                map.put("audioPath", filePath);
                map.put("url", url);
                map.put("status", "play complete");
                map.put("size", String.valueOf(FileUtil.getFileSize(filePath)));
                IMActionLogUtil.logDevTrace("dev_im_audio_play", map);
                if (callback != null) {
                    callback.onAudioFinished();
                }
            }

            @Override
            public void onPause() {
                if (callback != null) {
                    callback.onAudioStop();
                }
            }

            @Override
            public void onResume() {
                if (callback != null) {
                    callback.onAudioStarted();
                }
            }

            @Override
            public void onStop() {
                Map map = new HashMap<>();
                map.put("audioPath", filePath);
                map.put("url", url);
                map.put("status", "play stop");
                map.put("size", String.valueOf(FileUtil.getFileSize(filePath)));
                IMActionLogUtil.logDevTrace("dev_im_audio_play", map);
                if (callback != null) {
                    callback.onAudioStop();
                }
            }

            @Override
            public void onError(int what, int extra) {
                // The file is deleted before the size is read for the log, and a later
                // playAudioAnyway with the same path finds no cache and downloads again.
                FileUtil.deleteFileFromSdcard(filePath);
                Map map = new HashMap<>();
                map.put("audioPath", filePath);
                map.put("url", url);
                map.put("status", "play error");
                map.put("size", String.valueOf(FileUtil.getFileSize(filePath)));
                map.put("what", String.valueOf(what));
                map.put("extra", String.valueOf(extra));
                IMActionLogUtil.logDevTrace("dev_im_audio_play", map);
                if (callback != null) {
                    callback.onAudioFinished();
                }
            }
        });
    }

    public void stopAnyway(Context context) {
        // Falls back to the application context when none is given.
        Context tmpCtx = context == null ? BaseContextUtil.getApplicationContext() : context;
        CTChatPlayerManager.getInstance(tmpCtx).stop();
    }

}
