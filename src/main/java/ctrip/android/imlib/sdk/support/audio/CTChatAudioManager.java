/*
 * Records microphone audio into a new AMR file for each take and reports progress through a stage
 * callback. prepareAudio picks a fresh UUID-named path under the audio folder, releases any
 * earlier recorder, configures and starts a MediaRecorder, and only then sets isPrepared and calls
 * wellPrepared; any failure releases the recorder and calls failedPrepares instead. While
 * recording, getVoiceLevel turns the recorder's peak amplitude into a display level, and
 * getCurrentFilePath exposes the file being written. release stops and frees the recorder but
 * keeps the file, whereas cancel also deletes the file and clears the path.
 */
package ctrip.android.imlib.sdk.support.audio;

import android.media.MediaRecorder;

import ctrip.android.imlib.sdk.callback.IMAudioStageCallBack;
import ctrip.android.imlib.sdk.utils.FileUtil;
import ctrip.android.imlib.sdk.utils.LogUtils;

import java.io.File;
import java.util.UUID;

public class CTChatAudioManager {
    private MediaRecorder mRecorder;
    private String mDirString = FileUtil.IM_AUDIO_FOLDER;
    private String mCurrentFilePathString;
    /**
     * Set to true only after start succeeds; while it is false, getVoiceLevel returns 1 without
     * touching the recorder.
     */
    private boolean isPrepared;
    public IMAudioStageCallBack mListener;
    private static CTChatAudioManager mInstance;

    private OnAudioErrorListener mErrorListener;
    public void setAudioErrorListener(OnAudioErrorListener listener){
        mErrorListener = listener;
    }

    private CTChatAudioManager() {

    }

    /**
     * Lazily creates the one shared instance; the second null check inside the lock keeps two
     * threads that both saw null from each creating one.
     */
    public static CTChatAudioManager getInstance() {
        if (mInstance == null) {
            synchronized (CTChatAudioManager.class) {
                if (mInstance == null) {
                    mInstance = new CTChatAudioManager();
                }
            }
        }
        return mInstance;
    }

    public void setOnAudioStageListener(IMAudioStageCallBack listener) {
        mListener = listener;
    }

    // 准备
    public void prepareAudio() {
        try {
            // Cleared before any setup, so a failed attempt never leaves a level readable from an
            // unstarted recorder.
            isPrepared = false;
            LogUtils.d("AudioRecord", "prepared = " + isPrepared);
            // 生成唯一的音频文件
            String filePathString = generalFilePath();
            // Stored before the recorder is configured, so cancel can still delete this path even
            // if prepare or start later throws.
            mCurrentFilePathString = filePathString;
            // An earlier recorder is released before mRecorder is replaced.
            release();
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC); //音频输入源
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB); //设置输出格式
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB); // 设置音频的编码
            // Mono at 8000 Hz and 16000 bit/s, and the recorder stops itself after 60000 ms, which
            // is 60 seconds.
            mRecorder.setAudioChannels(1);
            mRecorder.setAudioSamplingRate(8000);
            mRecorder.setAudioEncodingBitRate(16000);
            mRecorder.setMaxDuration(60000);
            LogUtils.d("Aduio path:" + filePathString);
            mRecorder.setOutputFile(filePathString);

            // prepare must come after every setter and before start; a MediaRecorder call made in
            // the wrong state throws, and that exception lands in the catch below.
            mRecorder.prepare();

            mRecorder.start();

            isPrepared = true;

            if (mListener != null) {
                mListener.wellPrepared();
            }
            LogUtils.d("AudioRecord", "prepared = " + isPrepared);
        } catch (Exception e) {
            e.printStackTrace();
            release();
            if (mListener != null) {
                mListener.failedPrepares();
            }
        }
    }

    /**
     * The first read only sets a baseline; then up to ten further reads come 100 ms apart. It
     * returns silently as soon as two consecutive reads are equal, and it reports failedPrepares
     * and onError only if all ten reads differ from the one before.
     */
    private void startCheckAudio() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int index = 0, oldVolume = -1;
                try {
                    while (index < 10) {
                        int newVolume = mRecorder.getMaxAmplitude();
                        if (oldVolume != -1) {
                            if (oldVolume == newVolume) {
                                return;
                            }
                            index++;
                            Thread.sleep(200 / 2);
                        }
                        oldVolume = newVolume;
                    }
                    if (mListener != null) {
                        mListener.failedPrepares();
                    }
                    if( mErrorListener != null){
                        mErrorListener.onError();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private int BASE = 600;

    // 刷新语音音量
    public int getVoiceLevel(int maxLevel) {
        if (isPrepared) {
            int voiceLevel = 0;
            try {
                // Integer division: with BASE 600, amplitudes below 1200 give a ratio of 0 or 1
                // and skip the log. With maxLevel 7 and amplitude 6000, the ratio is 10, log10
                // gives 1, and 7 + 1 = 8, which is then capped to 7.
                int ratio = mRecorder.getMaxAmplitude() / BASE;
                if (ratio > 1) {
                    voiceLevel = (int) (Math.log10(ratio) * maxLevel) + 1;
                }
                // Any level below 3 is replaced by a random 1, 2 or 3, which the cap below still
                // limits when maxLevel is smaller.
                if (voiceLevel < 3) {
                    voiceLevel = (int) (Math.random() * 3) + 1;
                }
                return voiceLevel > maxLevel ? maxLevel : voiceLevel;
            } catch (Exception e) {

            }
        }
        // Returned when not prepared, or when reading the amplitude throws.
        return 1;
    }

    public interface OnAudioErrorListener {
        void onError();
    }

    /**
     * stop can throw when the recorder never started or captured nothing; that exception is
     * swallowed so release and the null assignment still run. Calling this with no recorder does
     * nothing.
     */
    public void release() {
        try {
            if (mRecorder != null) {
                try {
                    mRecorder.stop();
                } catch (Exception e) {
                }
                mRecorder.release();
                mRecorder = null;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Unlike release, this also deletes the partly or fully written file, and clears the path so
     * getCurrentFilePath returns null.
     */
    public void cancel() {
        release();
        if (mCurrentFilePathString != null) {
            File file = new File(mCurrentFilePathString);
            file.delete();
            mCurrentFilePathString = null;
        }
    }

    public String getCurrentFilePath() {
        return mCurrentFilePathString;
    }

    /**
     * Creates the audio folder on first use and returns the absolute path of a new UUID-named .amr
     * file inside it; the recorder writes to that path once setOutputFile is given it.
     */
    private String generalFilePath() {
        File dir = new File(mDirString);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String fileNameString = generalFileName();
        File file = new File(dir, fileNameString);
        return file.getAbsolutePath();
    }

    private String generalFileName() {
        return UUID.randomUUID().toString() + ".amr";
    }
}
