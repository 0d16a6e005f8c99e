/*
 * Plays voice-message files through one shared MediaPlayer and routes the sound to the speaker,
 * the earpiece or a wired headset. play resets the player and points it at the file (from Android
 * O on through a FileProvider content URI, before that through a parsed path). It then installs
 * prepared, completion and error listeners and starts playback once asynchronous preparation
 * finishes; the error listener retries once through justPlay before reporting. While playing, the
 * proximity sensor switches between speaker and earpiece, and a broadcast receiver reacts to
 * headset plugging and becoming-noisy events; both are registered in play and removed in release.
 * measureAudioTime reuses the same player to read a file's duration, so measuring replaces
 * whatever is loaded along with its listeners.
 */
package ctrip.android.imlib.sdk.support.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import ctrip.android.imlib.sdk.callback.IMAudioMeasureCallback;
import ctrip.android.imlib.sdk.callback.IMAudioPalyCallBack;
import ctrip.android.imlib.sdk.utils.LogUtils;
import ctrip.android.imlib.sdk.utils.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 播放音频的工具类
 */
public class CTChatPlayerManager implements SensorEventListener {

    /**
     * Read directly by onSensorChanged and by the headset receiver, so both act on whatever
     * instance this field holds.
     */
    private static CTChatPlayerManager playerManager;
    MediaPlayer mediaPlayer;
    AudioManager audioManager;

    /**
     * Callback of the file currently loaded. The prepared, completion and error listeners read
     * this field when they fire, so a later setCallback or play redirects their events.
     */
    IMAudioPalyCallBack callback;

    /**
     * Path given to the last play call; it is kept after playback ends, so isAudioAssemble keeps
     * matching it until the next play.
     */
    private String filePath;
    private boolean isPause = false;
    /**
     * Holds one of MODE_SPEAKER, MODE_HEADSET or MODE_EARPIECE and is changed only by the changeTo
     * methods; it starts as speaker to match initAudioManager turning the speakerphone on.
     */
    private int currentMode = MODE_SPEAKER;

    private SensorManager sensorManager;
    private Sensor sensor;
    private Context context;

    private CTChatPlayerManager(Context context) {
        // Keeping the application context means the long-lived singleton does not hold on to an
        // Activity.
        this.context = context.getApplicationContext();
        initMediaPlayer();
        initAudioManager();

        sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    /**
     * The context argument is used only when an instance is created.
     */
    public static CTChatPlayerManager getInstance(Context context) {
        if (playerManager == null) {
            synchronized (CTChatPlayerManager.class) {
                playerManager = new CTChatPlayerManager(context);
            }
        }
        return playerManager;
    }

    private void initMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        // From Android O the stream is given through AudioAttributes. The legacy STREAM_MUSIC type
        // ties playback to the music volume that raiseVolume and lowerVolume adjust.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes.Builder builder = new AudioAttributes.Builder();
            builder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setAudioAttributes(builder.build());
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
    }

    private void initAudioManager() {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(true);// set audio via speaker
    }

    /**
     * If this same file is already playing, only the callback is swapped and told onPrepared, so
     * playback continues. If a different file is playing, stop sends onStop to its callback, which
     * is then dropped so it does not get onStop a second time below.
     */
    public void play(final String filePath, IMAudioPalyCallBack callback) {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            if (TextUtils.equals(this.filePath, filePath)) {
                this.callback = callback;
                if (this.callback != null) {
                    this.callback.onPrepared();
                }
                return;
            } else {
                stop();
                this.callback = null;
            }
        }
        this.filePath = filePath;

        if (this.callback != null) {
            this.callback.onStop();
        }
        this.callback = callback;

        try {
            // The sensor listener is added on each call, but the headset receiver is added only
            // while none is held.
            register();

            // After release the player is null and a new one is built; otherwise reset returns the
            // existing player to the idle state that setDataSource needs.
            if (mediaPlayer == null) {
                initMediaPlayer();
            } else {
                mediaPlayer.reset();
            }
            // The FileProvider authority is the package name plus .fileprovider, and the path must
            // lie under a root that provider exposes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                File file = new File(filePath);
                Uri uriForFile = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                mediaPlayer.setDataSource(context, uriForFile);
            } else {
                mediaPlayer.setDataSource(context, Uri.parse(filePath));
            }

            // Installed before prepareAsync below; the callback hears onPrepared before start
            // begins playback.
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    if (CTChatPlayerManager.this.callback != null) {
                        CTChatPlayerManager.this.callback.onPrepared();
                    }
                    CTChatPlayerManager.this.mediaPlayer.start();
                }
            });
            // On completion the callback gets onComplete, and routing goes back to headset or
            // speaker depending on whether a wired headset is plugged in, so an earpiece switch
            // made by the sensor does not carry over to the next clip.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    //结束后回调
                    if (CTChatPlayerManager.this.callback != null) {
                        CTChatPlayerManager.this.callback.onComplete();
                    }
                    //结束后状态重置
                    resetPlayMode();

                    audioManager.setMode(AudioManager.MODE_NORMAL);//模式恢复正常
                }
            });

            // 出错时先重试一次，仍失败再回调错误
            mediaPlayer.setOnErrorListener(new RetryErrorListener() {

                // Each play call creates a new listener with one retry through justPlay. A second
                // error sends onError and resets the player. Returning false there makes
                // MediaPlayer also call the completion listener.
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    if (retryCount > 0) {
                        retryCount--;
                        // Reloads the path passed to this play call (captured by the listener),
                        // not the field, so the retry targets the same file.
                        justPlay(filePath);
                        return true;
                    } else {
                        if (CTChatPlayerManager.this.callback != null) {
                            CTChatPlayerManager.this.callback.onError(what, extra);
                        }
                        if (CTChatPlayerManager.this.mediaPlayer != null) {
                            CTChatPlayerManager.this.mediaPlayer.reset();
                        }
                        if (audioManager != null) {
                            audioManager.setMode(AudioManager.MODE_NORMAL);//模式恢复正常
                        }
                    }
                    return false;
                }
            });
            //准备播放语音
            mediaPlayer.prepareAsync();

        } catch (IOException e) {
            e.printStackTrace();
            if (this.callback != null) {
                // A setDataSource IOException reaches the callback through the same onError used
                // for playback errors, with MEDIA_ERROR_UNKNOWN as what and MEDIA_ERROR_IO as
                // extra.
                this.callback.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
        }
    }

    /**
     * 判定这个语音是否是当前正在播放的语音
     */
    public boolean isAudioAssemble(String path) {
        // Compares with the last path given to play, so it stays true while paused and after
        // playback ends; input that StringUtil.isEmptyInNull rejects gives false.
        if (StringUtil.isEmptyInNull(path)) {
            return false;
        }
        return filePath != null && filePath.equals(path);
    }

    public String getAssembleFilePath() {
        return filePath;
    }

    /**
     * Reloads the file into the current player but leaves callbacks and listeners alone, so the
     * listeners installed by play handle the new preparation. It does nothing once the player has
     * been released, and any exception is only printed.
     */
    final void justPlay(String filePath) {

        try {
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                if (audioManager != null) {
                    audioManager.setMode(AudioManager.MODE_NORMAL);//模式恢复正常
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    File file = new File(filePath);
                    Uri uriForFile = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                    mediaPlayer.setDataSource(context, uriForFile);
                } else {
                    mediaPlayer.setDataSource(context, Uri.parse(filePath));
                }
                mediaPlayer.prepareAsync();//准备播放语音
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 音频是否暂停
     * return true 是暂停状态  返回false音频未暂停
     */
    public boolean isPause() {
        return isPause;
    }

    /**
     * 暂停音乐播放
     */
    public void pause() {
        // Acts only while playing, so isPause is never set for an idle or stopped player.
        if (mediaPlayer != null && isPlaying()) {
            isPause = true;
            mediaPlayer.pause();
            if (callback != null) {
                callback.onPause();
            }
        }
    }

    /**
     * 恢复播放
     */
    public void resume() {
        // Checks only that nothing is playing, not isPause, before it calls start and sends
        // onResume.
        if (mediaPlayer != null && !isPlaying()) {
            isPause = false;
            mediaPlayer.start();
            if (callback != null) {
                callback.onResume();
            }
        }
    }

    /**
     * 释放播放资源
     */
    public void release() {
        // Afterwards, play and measureAudioTime each build a fresh player. The sensor listener and
        // the receiver are unregistered even when there was no player.
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            isPause = false;
        }
        unregister();
    }

    /**
     * Values returned by getCurrentMode; MODE_SPEAKER is the starting mode.
     */
    public static final int MODE_HEADSET = 1;
    public static final int MODE_EARPIECE = 2;
    public static final int MODE_SPEAKER = 0;

    public int getCurrentMode() {
        return currentMode;
    }

    /**
     * 切换到听筒模式
     */
    public void changeToEarpieceMode() {
        // Changes both the speakerphone flag and the audio mode; changeToHeadsetMode and
        // changeToSpeakerMode set MODE_NORMAL back.
        currentMode = MODE_EARPIECE;
        audioManager.setSpeakerphoneOn(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        }
    }

    /**
     * 切换到耳机模式
     */
    public void changeToHeadsetMode() {
        currentMode = MODE_HEADSET;
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    /**
     * 切换到外放模式
     */
    @SuppressWarnings("deprecation")
    public void changeToSpeakerMode() {
        currentMode = MODE_SPEAKER;
        audioManager.setSpeakerphoneOn(true);
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    /**
     * 根据耳机接入状态重置当前播放模式
     */
    public void resetPlayMode() {
        // isWiredHeadsetOn reports only wired headsets, so with none plugged in the route goes
        // back to speaker.
        if (audioManager.isWiredHeadsetOn()) {
            changeToHeadsetMode();
        } else {
            changeToSpeakerMode();
        }
    }

    /**
     * 增大音量
     */
    public void raiseVolume() {
        // Raises the volume one step with the system volume UI shown, and skips the call when the
        // volume is already at maximum.
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
    }

    /**
     * 减低音量
     */
    public void lowerVolume() {
        // Lowers the volume one step, and skips the call at zero.
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0)
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
    }

    /**
     * onStop is sent only when something was actually playing. The stopped player is brought back
     * by the reset in play.
     */
    public void stop() {
        if (mediaPlayer != null && isPlaying()) {
            try {
                mediaPlayer.stop();
                if (callback != null) {
                    callback.onStop();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public void seekToProgress(int MSec) {
        // Ignored while paused or idle, because isPlaying must be true; MSec is in milliseconds.
        if (mediaPlayer != null && isPlaying()) {
            try {
                mediaPlayer.seekTo(MSec);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isPlaying() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A failed receiver registration is printed but receiver stays set, so later calls do not try
     * again until unregister clears it.
     */
    private void register() {
        // 注册传感器
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        if (receiver != null) {
            return;
        }
        receiver = new AudioRouteReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(Intent.ACTION_HEADSET_PLUG);
        mFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        try {
            context.registerReceiver(receiver, mFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * unregisterReceiver throws for a receiver that is not registered; that is logged, and
     * receiver is cleared in every case so the next register creates a new one.
     */
    private void unregister() {
        try {
            sensorManager.unregisterListener(this);
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            LogUtils.d("error when unregister", e != null ? e.getMessage() : "");
        }
        receiver = null;
    }

    /**
     * 根据距离传感器切换扬声器与听筒模式（耳机模式下不切换）
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Acts only while playing outside headset mode. A reading equal to the sensor's maximum
        // range counts as far and switches to speaker; any smaller reading switches to earpiece.
        // For example, with a maximum range of 5, a reading of 5 gives speaker and 0 gives
        // earpiece.
        if (playerManager.getCurrentMode() != MODE_HEADSET && playerManager.isPlaying()) {
            float distance = event.values[0];
            if (distance == sensor.getMaximumRange()) {
                LogUtils.d("远离距离感应器,传感器的值:" + distance + "-getMaximumRange-" + sensor.getMaximumRange());
            } else {
                LogUtils.d("靠近距离感应器,传感器的值:" + distance + "-getMaximumRange-" + sensor.getMaximumRange());
            }
            if (playerManager.isPlaying()) {
                if (distance == sensor.getMaximumRange()) {
                    // device away from the ear, change into loudspeaker mode
                    playerManager.changeToSpeakerMode();
                } else {
                    // device near the ear, change into earpiece mode
                    playerManager.changeToEarpieceMode();
                }
            } else {
                if (distance == sensor.getMaximumRange()) {
                    playerManager.changeToSpeakerMode();
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private AudioRouteReceiver receiver = null;

    /**
     * 耳机插拔状态广播接收器
     */
    class AudioRouteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                // Becoming noisy means output is about to leave the headset. Playback pauses
                // (pause does nothing if nothing is playing) and routing switches to speaker.
                case AudioManager.ACTION_AUDIO_BECOMING_NOISY: {
                    LogUtils.d(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
                    //耳机拔出，转为扬声器播放
                    LogUtils.d("耳机已拔出");
                    playerManager.pause();
                    if (playerManager.isPause()) {
                        LogUtils.d("音乐已暂停");
                    }
                    playerManager.changeToSpeakerMode();
                }
                break;
                case Intent.ACTION_HEADSET_PLUG:
                    //插拔耳机
                    int state = intent.getIntExtra("state", 0);
                    if (state == 1) {
                        LogUtils.d("耳机已插入");
                        //耳机接入
                        playerManager.changeToHeadsetMode();
                    } else if (state == 0) {
                        playerManager.changeToSpeakerMode();
                        if (playerManager.isPlaying()) {
                            LogUtils.d("音乐恢复播放");
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Rounds up to whole seconds: 1001 ms gives 2 and 0 ms gives 0. It also returns 0 when there
     * is no player or the call throws.
     */
    public int getCurrentPlayPosition() {

        if (mediaPlayer != null) {
            try {
                return (int) Math.ceil(mediaPlayer.getCurrentPosition() / 1000.0);
            } catch (Exception e) {
            }
        }
        return 0;
    }

    /**
     * Unlike play, the previous callback is not told onStop.
     */
    public void setCallback(IMAudioPalyCallBack callback) {
        this.callback = callback;
    }

    /**
     * 衡量指定路径下的语音文件的播放周期
     */
    public void measureAudioTime(String filePath, final IMAudioMeasureCallback measureCallback) {
        // Loads the file into the shared player, so any playback in progress is reset and play's
        // listeners are replaced by the ones below. Playback is never started; the duration
        // arrives asynchronously through onMeasure, converted to 1 to 60 seconds.
        try {

            if (mediaPlayer == null) {
                initMediaPlayer();
            } else {
                mediaPlayer.reset();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                File file = new File(filePath);
                Uri uriForFile = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                mediaPlayer.setDataSource(context, uriForFile);
            } else {
                mediaPlayer.setDataSource(context, Uri.parse(filePath));
            }

            mediaPlayer.prepareAsync();

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    int duration = ChatMediaDurationUtil.transformDuration(mediaPlayer.getDuration());
                    if (measureCallback != null) {
                        measureCallback.onMeasure(duration);
                    }
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.reset();
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {

                    if (measureCallback != null) {
                        measureCallback.onError(what, extra);
                    }
                    // Returning false makes MediaPlayer also call the completion listener above,
                    // which resets the player.
                    return false;
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The length in seconds (1 to 60) of the audio file, read from its metadata; 0 when it can't be
     * read.
     */
    public int measureAudioTimeSync(String filePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource(String) takes the file path directly, so no FileProvider URI is
            // needed, and the shared player is left untouched.
            retriever.setDataSource(filePath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : ChatMediaDurationUtil.transformDuration(Long.parseLong(duration));
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Gives each error listener its own retry counter, starting at one.
     */
    abstract class RetryErrorListener implements MediaPlayer.OnErrorListener {
        protected int retryCount = 1;
    }

    /**
     * 获取amr文件的时长
     * 说明：1帧为20ms
     */
    public static int getAmrDuration(File file) throws IOException {
        // Walks the frames and counts 20 ms per frame. Bits 3 to 6 of each frame's first byte pick
        // a packedSize entry, and the frame takes that many bytes plus one. Mode "r" needs only read
        // access to the file. Returns 0 if reading throws.
        long duration = -1;
        int[] packedSize = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
        RandomAccessFile randomAccessFile = null;
        try {
            randomAccessFile = new RandomAccessFile(file, "r");
            long length = file.length();//文件的长度
            int pos = 6;//设置初始位置
            int frameCount = 0;//初始帧数
            int packedPos = -1;

            byte[] datas = new byte[1];//初始数据值
            // A read at pos equal to length fails and takes the size-based branch, and frame time
            // is then added to that estimate. For a 38-byte file whose byte at offset 6 has bits 3
            // to 6 equal to 7, pos moves to 6 + 31 + 1 = 38. The next read fails, so duration = 32
            // / 650 = 0, then 0 + 20 ms, which transformDuration turns into 1 second.
            while (pos <= length) {
                randomAccessFile.seek(pos);
                if (randomAccessFile.read(datas, 0, 1) != 1) {
                    duration = length > 0 ? ((length - 6) / 650) : 0;
                    break;
                }
                packedPos = (datas[0] >> 3) & 0x0F;
                pos += packedSize[packedPos] + 1;
                frameCount++;
            }
            duration += frameCount * 20;
            return ChatMediaDurationUtil.transformDuration(duration);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (randomAccessFile != null) {
                randomAccessFile.close();
            }
        }
        // Reached only after an exception, which is printed; an IOException from close in finally
        // still propagates.
        return 0;
    }
}
