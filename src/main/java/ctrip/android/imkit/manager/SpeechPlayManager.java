/*
 * Plays chat voice messages, using a local audio file when one exists and otherwise downloading it
 * first. playSpeechAnyway chooses the path. An existing file goes straight to playSpeechFromPath.
 * Otherwise it reads the remote url from the message's JSON "ext" object, downloads the file,
 * records it in Constants.preLoadAudios and then plays it. Player events from CTChatPlayerManager
 * are passed to an IMSpeechPlayAndLoadCallback and traced with the file path and size.
 * updateIMSpeechCallback installs a listener of the same shape on the shared player, and
 * stopAnyway stops that player.
 */
package ctrip.android.imkit.manager;

import android.content.Context;
import android.text.TextUtils;

import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imlib.sdk.callback.IMAudioPalyCallBack;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.callback.IMSpeechPlayAndLoadCallback;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.support.IMAudioDownloader;
import ctrip.android.imlib.sdk.support.audio.CTChatPlayerManager;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.Constants;
import ctrip.android.imlib.sdk.utils.FileUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SpeechPlayManager {

    /**
     * Lazily created shared instance; the class keeps no other state of its own.
     */
    private static SpeechPlayManager instance;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static SpeechPlayManager instance() {
        if (instance == null) {
            instance = new SpeechPlayManager();
        }
        return instance;
    }

    /**
     * 播放语音：本地文件存在则直接播放，否则先下载再播放
     */
    public void playSpeechAnyway(final Context context, final IMMessage content, final String audioPath, final boolean reTry, final IMSpeechPlayAndLoadCallback callback) {

        // A null or empty audioPath leaves curFile null, so the download branch is taken.
        File curFile = null;
        if (!TextUtils.isEmpty(audioPath)) {
            curFile = new File(audioPath);
        }
        // Only a file that already exists on disk is played directly; any other path, including
        // one whose file was deleted, leads to a download.
        if (curFile != null && curFile.exists()) {
            playSpeechFromPath(context, audioPath, callback);
        } else {
            if (callback != null) {
                // Callback methods are posted to the UI thread, so listeners get them there
                // whichever thread called this method.
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDownloadStarted();
                    }
                });
            }

            // The cast expects IMCustomMessage content whose string is JSON with an "ext" object
            // holding url, duration and size.
            final IMCustomMessage customMessage = (IMCustomMessage) content.getContent();
            String audioUrl = "";
            // The same logMap is passed to the start, success, retry and fail events. Entries
            // added later (dLoadSize, audioPath, failReason) therefore appear in the later events.
            // preLoad "0" marks this on-demand download.
            final Map<String, String> logMap = new HashMap<>();
            logMap.put("msgId", content.getMessageId());
            logMap.put("localId", content.getLocalId());
            logMap.put("bizType", content.getBizType());
            logMap.put("preLoad", "0");
            logMap.put("audioType", "speech");
            try {
                JSONObject json = new JSONObject(customMessage.getContent());
                JSONObject cusExt = json.getJSONObject("ext");
                audioUrl = cusExt.optString("url");
                logMap.put("audioUrl", audioUrl);
                logMap.put("duration", cusExt.optInt("duration", 0) + "");
                logMap.put("realSize", cusExt.optLong("size") + "");
            } catch (Exception e) {
                logMap.put("audioUrl", "");
                logMap.put("duration", "0");
                logMap.put("realSize", "0");
            }
            final String remoteUrl = audioUrl;
            IMActionLogUtil.logMetrics("o_im_audio_download", 0.0, logMap);
            // Any url not starting with "http" (which also covers "https") ends here. It shows a
            // toast and reports onDownloadComplete(false, url) without attempting a download. With
            // no callback, nothing is reported.
            if (!remoteUrl.startsWith("http") && !remoteUrl.startsWith("https")) {
                if (callback != null) {
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ChatCommonUtil.showToast(R.string.imkit_audio_download_failed);
                            callback.onDownloadComplete(false, remoteUrl);
                        }
                    });
                }
                return;
            }
            // Start time for the elapsed milliseconds logged with the success, retry and fail
            // events.
            final long currentTimeMillis = System.currentTimeMillis();
            IMAudioDownloader.downloadAudioFile(remoteUrl, new IMResultCallBack() {
                @Override
                public void onResult(ErrorCode errorCode, Object obj, Exception e) {

                    final IMAudioDownloader.DownResultInfo downResultInfo = (IMAudioDownloader.DownResultInfo) obj;
                    final String localUrl = downResultInfo.localFilePath;
                    // Download duration in ms; for example, a start at 1000 and a result at 1350
                    // gives 350.
                    long mimusTime = System.currentTimeMillis() - currentTimeMillis;
                    // Success needs both a SUCCESS code and a non-empty local path.
                    if ((errorCode == ErrorCode.SUCCESS) && !TextUtils.isEmpty(localUrl)) {
                        File audio = new File(localUrl);
                        if (audio != null && audio.exists()) {
                            try {
                                logMap.put("dLoadSize", audio.length() + "");
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                        }
                        IMActionLogUtil.logMonitor("o_im_audio_download_success", (double) mimusTime, logMap);
                        if (callback != null) {
                            ThreadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onDownloadComplete(true, localUrl);
                                }
                            });
                        }
                        // Maps the remote url to the downloaded file so code reading preLoadAudios
                        // can find it.
                        if (Constants.preLoadAudios != null) {
                            Constants.preLoadAudios.put(remoteUrl, localUrl);
                        }
                        // onDownloadComplete is only posted, not awaited, so playback may begin
                        // before the UI callback runs.
                        playSpeechFromPath(context, localUrl, callback);
                    } else {
                        logMap.put("audioPath", localUrl);
                        logMap.put("failReason", (e == null ? "" : e.getMessage() + " & " + e.getCause()));

                        // The retry calls playSpeechAnyway again with reTry false, so a failing
                        // download is tried at most twice. The retry rechecks audioPath, rereads
                        // the url and posts onDownloadStarted again.
                        if (reTry) {
                            IMActionLogUtil.logMetrics("o_im_audio_download_retry", (double) mimusTime, logMap);
                            SpeechPlayManager.this.playSpeechAnyway(context, content, audioPath, false, callback);
                        } else {
                            IMActionLogUtil.logMonitor("o_im_audio_download_fail", (double) mimusTime, logMap);
                            if (callback != null) {
                                ThreadUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ChatCommonUtil.showToast(R.string.imkit_audio_download_failed);
                                        callback.onDownloadComplete(false, downResultInfo.localFilePath);
                                    }
                                });
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Plays a local file and maps each player event onto the caller's callback; every callback
     * call is null-guarded. Used both for an existing file and right after a download.
     */
    private void playSpeechFromPath(Context context, final String audioPath, final IMSpeechPlayAndLoadCallback callback) {
        CTChatPlayerManager.getInstance(context).play(audioPath, new IMAudioPalyCallBack() {
            @Override
            public void onPrepared() {
                if (callback != null)
                    callback.onAudioStarted();
            }

            @Override
            public void onComplete() {
                // Complete, stop and error all trace the path, a status and the current file size
                // under the same event name.
                Map<String, String> map = new HashMap<>();
                map.put("audioPath", audioPath);
                map.put("status", "play complete");
                map.put("size", "" + FileUtil.getFileSize(audioPath));
                IMActionLogUtil.logDevTrace("dev_im_speech_play", map);
                if (callback != null)
                    callback.onAudioFinished();
            }

            @Override
            public void onPause() {
                if (callback != null)
                    callback.onAudioPause();
            }


            @Override
            public void onResume() {
                if (callback != null) {
                    callback.onAudioResume();
                }
            }

            @Override
            public void onStop() {
                Map<String, String> map = new HashMap<>();
                map.put("audioPath", audioPath);
                map.put("status", "play stop");
                map.put("size", "" + FileUtil.getFileSize(audioPath));
                IMActionLogUtil.logDevTrace("dev_im_speech_play", map);
                if (callback != null)
                    callback.onAudioStop();
            }

            @Override
            public void onError(int i, int j) {
                // The file is deleted before the trace, so the logged size is read after deletion.
                // Because the file is gone, the next playSpeechAnyway call downloads it again. The
                // error is reported as onAudioFinished, so listeners treat a failed play like a
                // finished one.
                FileUtil.deleteFileFromSdcard(audioPath);

                Map<String, String> map = new HashMap<>();
                map.put("audioPath", audioPath);
                map.put("status", "play error");
                map.put("what", String.valueOf(i));
                map.put("extra", String.valueOf(j));
                map.put("size", "" + FileUtil.getFileSize(audioPath));
                IMActionLogUtil.logDevTrace("dev_im_speech_play", map);
                if (callback != null)
                    callback.onAudioFinished();
            }
        });
    }

    /**
     * A null context falls back to the application context.
     */
    public void stopAnyway(Context context) {
        Context c = context == null ? BaseContextUtil.getApplicationContext() : context;
        CTChatPlayerManager.getInstance(c).stop();
    }

    /**
     * Replaces the listener on the shared player without calling play. Later events go to the new
     * callback, with the same tracing and the same file deletion on error as playSpeechFromPath.
     */
    public void updateIMSpeechCallback(Context context, final String audioPath, final IMSpeechPlayAndLoadCallback callback) {
        CTChatPlayerManager.getInstance(context).setCallback(new IMAudioPalyCallBack() {
            @Override
            public void onPrepared() {
                if (callback != null)
                    callback.onAudioStarted();
            }

            @Override
            public void onComplete() {
                Map<String, String> map = new HashMap<>();
                map.put("audioPath", audioPath);
                map.put("status", "play complete");
                map.put("size", "" + FileUtil.getFileSize(audioPath));
                IMActionLogUtil.logDevTrace("dev_im_speech_play", map);
                if (callback != null)
                    callback.onAudioFinished();
            }

            @Override
            public void onPause() {
                if (callback != null)
                    callback.onAudioPause();
            }

            @Override
            public void onResume() {
                if (callback != null) {
                    callback.onAudioResume();
                }
            }

            @Override
            public void onStop() {
                Map<String, String> map = new HashMap<>();
                map.put("audioPath", audioPath);
                map.put("status", "play stop");
                map.put("size", "" + FileUtil.getFileSize(audioPath));
                IMActionLogUtil.logDevTrace("dev_im_speech_play", map);
                if (callback != null)
                    callback.onAudioStop();
            }

            @Override
            public void onError(int i, int j) {
                FileUtil.deleteFileFromSdcard(audioPath);

                Map<String, String> map = new HashMap<>();
                map.put("audioPath", audioPath);
                map.put("status", "play error");
                map.put("what", String.valueOf(i));
                map.put("extra", String.valueOf(j));
                map.put("size", "" + FileUtil.getFileSize(audioPath));
                IMActionLogUtil.logDevTrace("dev_im_speech_play", map);
                if (callback != null)
                    callback.onAudioFinished();
            }
        });
    }
}
