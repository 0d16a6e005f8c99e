/*
 * Plays audio files through a single reused MediaPlayer and routes the sound between speaker,
 * wired headset and earpiece. play registers a proximity-sensor listener and a broadcast receiver
 * for headset plug and audio-becoming-noisy events, then prepares the file asynchronously and
 * starts it once it is prepared. The sensor switches between speaker and earpiece while playing,
 * unless headset mode is set. The receiver pauses, resumes or reroutes on headset changes. A
 * single CTChatPalyCallBack receives lifecycle events; starting another file first sends onStop to
 * the previous callback. release frees the player and unregisters both listeners, and a later play
 * creates a new player.
 */
package ctrip.android.imlib.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import ctrip.android.imlib.callback.CTChatPalyCallBack;
import ctrip.android.imlib.utils.LogUtils;
import ctrip.foundation.util.LogUtil;

import java.io.IOException;

public class CTChatPlayerManager implements SensorEventListener {

    /**
     * 扬声器
     */
    public final static int MODE_SPEAKER = 0;
    /**
     * 耳机
     */
    public final static int MODE_HEADSET = 1;
    /**
     * 听筒
     */
    public final static int MODE_EARPIECE = 2;

    /**
     * The receiver and sensor handlers call methods through this static instance instead of the
     * enclosing this.
     */
    private static CTChatPlayerManager playerManager;
    private Context context;
    private MediaPlayer mediaPlayer;
    /**
     * Set only by pause and cleared by resume, stop, release or a new play. resume and the
     * headset-plug handler depend on it to restart playback.
     */
    private boolean isPause = false;

    private AudioRouteReceiver receiver;
    private SensorManager sensorManager;
    private Sensor sensor;

    private CTChatPalyCallBack callback;
    private AudioManager audioManager;
    /**
     * 当前模式
     */
    private int currentMode = MODE_SPEAKER;
    /**
     * 播放路径
     */
    private String filePath;


    private CTChatPlayerManager(Context context) {
        // Keeps the application context, so the singleton does not hold on to an Activity.
        this.context = context.getApplicationContext();
        //初始化播放器
        initMediaPlayer();
        //初始化音频管理器
        initAudioManager();
        //初始化传感器
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The proximity sensor drives the speaker and earpiece switching in onSensorChanged.
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

    }

    public static CTChatPlayerManager getInstance(Context context) {
        if (playerManager == null) {
            synchronized (CTChatPlayerManager.class) {
                playerManager = new CTChatPlayerManager(context);
            }
        }
        return playerManager;
    }

    /**
     * 初始化播放器
     */
    private void initMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        //使用扬声器播放
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    private void initAudioManager() {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Playback starts in speaker routing, matching currentMode's initial MODE_SPEAKER.
        audioManager.setSpeakerphoneOn(true);
    }

    public void play(final String filePath, final CTChatPalyCallBack callback) {

        boolean shouldPlay = false;

        // Asking again for the file already playing does not restart it. It only swaps in the new
        // callback and reports onPrepared at once.
        if (mediaPlayer != null
                && mediaPlayer.isPlaying()
                && TextUtils.equals(this.filePath, filePath)) {
            this.callback = callback;
            if (this.callback != null) {
                this.callback.onPrepared();
            }
            return;
        } else {
            shouldPlay = true;
        }
        if (shouldPlay) {
            this.filePath = filePath;
            isPause = false;
            // The previous callback is told its playback stopped before it is replaced, even
            // though the player is reset rather than stopped.
            if (this.callback != null) this.callback.onStop();
            this.callback = callback;
            try {
                //注册监听
                register();
                // A released player (null) is rebuilt; an existing one is reset so setDataSource
                // is legal again.
                if (mediaPlayer == null) {
                    initMediaPlayer();
                } else {
                    mediaPlayer.reset();
                }
                mediaPlayer.setDataSource(context, Uri.parse(filePath));

                //采用异步操作
                mediaPlayer.prepareAsync();

                //设置监听事件
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        if (CTChatPlayerManager.this.callback != null) {
                            CTChatPlayerManager.this.callback.onPrepared();
                        }
                        // Playback starts only after preparation completes, because prepareAsync
                        // returns immediately.
                        mediaPlayer.start();

                    }
                });

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {

                        //onComplete()必须在最上面,因为后面的处理不影响播放状态,但是影响播放结束的监听
                        if (CTChatPlayerManager.this.callback != null) CTChatPlayerManager.this.callback.onComplete();
                        // After a clip finishes, routing goes back to headset or speaker, so a
                        // proximity-triggered earpiece mode does not carry over to the next clip.
                        resetPlayMode();
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                    }
                });

                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        if (CTChatPlayerManager.this.callback != null) {
                            CTChatPlayerManager.this.callback.onError();
                        }
                        // Reset puts the player back into its idle state, ready for the next play.
                        mediaPlayer.reset();
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                        //调用后会调用播放结束监听
                        return false;
                    }
                });

            } catch (IOException e) {
                e.printStackTrace();
                unregister();
                if (this.callback != null) {
                    this.callback.onError();
                }
            }
        }
    }

    public boolean isPause() {
        return isPause;
    }

    public void pause() {
        // Pausing is ignored unless audio is actually playing, so isPause is never set for an idle
        // player.
        if (mediaPlayer != null && isPlaying()) {
            isPause = true;
            mediaPlayer.pause();
            if (callback != null) callback.onPause();
        }
    }

    public void resume() {
        // Only restarts a player paused through pause, not one stopped or reset.
        if (mediaPlayer != null && isPause) {
            isPause = false;
            mediaPlayer.start();
            if (callback != null) callback.onResume();
        }
    }

    public void release() {

        // After release the field is null; play re-creates the player, while pause, resume and
        // stop do nothing until then.
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            isPause = false;
        }
        //反注册监听
        unregister();
    }

    /**
     * 获取当前模式
     */
    public int getCurrentMode() {
        return currentMode;
    }


    /**
     * 切换为听筒播放
     */
    public void changeToEarpieceMode() {
        currentMode = MODE_EARPIECE;
        // Turning the speakerphone off together with the communication or call mode sends output
        // to the earpiece.
        audioManager.setSpeakerphoneOn(false);
        //兼容3.0以下的版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // MODE_IN_COMMUNICATION is used from API 11 (Honeycomb) on; older versions fall back
            // to MODE_IN_CALL.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        }
    }

    /**
     * 切换为耳机播放
     */
    public void changeToHeadsetMode() {
        currentMode = MODE_HEADSET;
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    /**
     * 切换到扬声器播放
     */
    public void changeToSpeakerMode() {
        currentMode = MODE_SPEAKER;
        audioManager.setSpeakerphoneOn(true);
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    public void resetPlayMode() {
        // Uses the current wired-headset state to choose headset or speaker routing.
        if (audioManager.isWiredHeadsetOn()) {
            //插着耳机
            changeToHeadsetMode();
        } else {
            //扬声器
            changeToSpeakerMode();
        }
    }

    /**
     * 提高音量
     */
    public void raiseVolume() {
        // Steps the music stream up one notch with the system volume UI shown; does nothing at
        // maximum.
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        }
    }

    /**
     * 降低音量
     */
    public void lowerVolume() {
        // Steps down one notch; does nothing at 0.
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        }
    }

    /**
     * 停止播放
     */

    public void stop() {
        // Acts on a playing or paused player. The callback's onStop fires only if MediaPlayer.stop
        // does not throw IllegalStateException.
        if (mediaPlayer != null && (isPlaying() || isPause)) {
            isPause = false;
            try {
                mediaPlayer.stop();
                if (callback != null) callback.onStop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 是否播放中
     */
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    //注册
    private void register() {
        //距离感应器
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        //广播监听
        if (receiver != null) {
            // The sensor listener is registered on every play, but the receiver is registered only
            // once until unregister sets it back to null.
            return;
        }
        receiver = new AudioRouteReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.HEADSET_PLUG");
        intentFilter.addAction("android.media.AUDIO_BECOMING_NOISY");
        context.registerReceiver(receiver, intentFilter);
    }

    //反注册
    private void unregister() {
        // Both unregister calls share one try block, so if the sensor call throws, the receiver
        // stays registered while the field is still cleared below.
        try {
            sensorManager.unregisterListener(this);
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            LogUtil.d("error when unregister", e);
        }
        receiver = null;
    }

    class AudioRouteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case AudioManager.ACTION_AUDIO_BECOMING_NOISY: {
                    LogUtils.d("android.media.AUDIO_BECOMING_NOISY");
                    LogUtils.d("耳机已拔出");
                    // Unplugging the headset pauses playback and then switches output to the
                    // speaker.
                    playerManager.pause();
                    if (playerManager.isPause()) {
                        LogUtils.d("音乐已暂停");
                    }
                    playerManager.changeToSpeakerMode();
                    break;
                }
                case Intent.ACTION_HEADSET_PLUG: {
                    int state = intent.getIntExtra("state", 0);
                    // The plug broadcast's state extra is 1 when a headset is plugged in and 0
                    // when it is unplugged; a missing extra is treated as 0.
                    if (state == 1) {
                        //有耳机插入---耳机播放
                        LogUtils.d("耳机已插入");
                        playerManager.changeToHeadsetMode();
                    } else if (state == 0) {
                        //插入--耳机播放-拔出-恢复音乐播放
                        playerManager.resume();
                        // resume only acts if playback was paused earlier, for example by the
                        // noisy-audio event.
                        if (playerManager.isPlaying()) {
                            LogUtils.d("音乐恢复播放");
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // Proximity switching is skipped in headset mode and when nothing is playing.
        if (playerManager.getCurrentMode() != CTChatPlayerManager.MODE_HEADSET) {
            if (playerManager.isPlaying()) {
                float data = event.values[0];
                if (data == sensor.getMaximumRange()) {
                    LogUtils.d("远离距离感应器,传感器的值:" + data + "-getMaximumRange-" + sensor.getMaximumRange());
                } else {
                    LogUtils.d("靠近距离感应器,传感器的值:" + data + "-getMaximumRange-" + sensor.getMaximumRange());
                }

                if (playerManager.isPlaying()) {
                    // A reading equal to the sensor's maximum range counts as far away and selects
                    // the speaker; any smaller reading counts as near and selects the earpiece.
                    if (data == sensor.getMaximumRange()) {
                        playerManager.changeToSpeakerMode();
                    } else {
                        playerManager.changeToEarpieceMode();
                    }
                } else {
                    if (data == sensor.getMaximumRange()) {
                        playerManager.changeToSpeakerMode();
                    }
                }
            }
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
