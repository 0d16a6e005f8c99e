/*
 * Records microphone audio into AMR files under an external-storage folder through one lazily
 * created instance. prepareAudio picks a fresh random file path, releases any earlier recorder,
 * then configures and starts a new MediaRecorder and tells the stage callback whether this worked.
 * Below API level 23 it also starts a background thread that watches the amplitude for missing
 * input. getVoiceLevel reads the amplitude only while recording is prepared; release stops and
 * frees the recorder, and cancel also deletes the current file. The recorder, the file path and
 * the listeners are shared between these calls and the checking thread.
 */
package ctrip.android.imlib.manager;

import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;

import ctrip.android.imlib.callback.CTChatAudioStageCallBack;
import ctrip.android.imlib.utils.LogUtils;

import java.io.File;
import java.util.UUID;

public class CTChatAudioManager {

    private static CTChatAudioManager mInstance;
    private MediaRecorder mRecorder;
    private String mCurrentFilePathString;
    private static String FOLDER = Environment.getExternalStorageDirectory().getPath() + "/Ctrip/";
    private static String IM_FOLDER = FOLDER + "im";

    private String mDirString = IM_FOLDER;
    private boolean isPrepared;
    public CTChatAudioStageCallBack mListener;
    private OnAudioErrorListener mErrorListener;
    private int BASE = 600;

    public interface OnAudioErrorListener {

        void onError();
    }

    public void setAudioErrorListener(OnAudioErrorListener l) {
        mErrorListener = l;
    }

    private CTChatAudioManager() {

    }

    /**
     * The first call creates the instance; the second null check inside the lock keeps two racing
     * threads from both constructing one.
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

    /**
     * set listener for audio recording state
     *
     * @param listener
     */
    public void setOnAudioStageListener(CTChatAudioStageCallBack listener) {
        mListener = listener;
    }

    public void prepareAudio() {
        try {
            isPrepared = false;
            String filePath = generalFilePath();
            mCurrentFilePathString = filePath;
            // Frees any recorder left from an earlier call, since only one recorder is referenced
            // at a time.
            release();
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setAudioChannels(1);
            //录音音频的采样率
            mRecorder.setAudioSamplingRate(8000);
            //录音音频的比特率
            mRecorder.setAudioEncodingBitRate(16000);
            // Caps a recording at 60 seconds (60 * 1000 ms).
            mRecorder.setMaxDuration(60 * 1000);
            LogUtils.d("Aduio path:" + filePath);
            mRecorder.setOutputFile(filePath);
            mRecorder.prepare();
            mRecorder.start();
            // Set only after start succeeds, so getVoiceLevel returns 1 while preparation is
            // pending or has failed.
            isPrepared = true;
            if (mListener != null) {
                mListener.wellPrepared();
            }

            if (Build.VERSION.SDK_INT < 23) {
                startCheckAudio();
            }

        } catch (Exception e) {
            e.printStackTrace();
            release();
            if (mListener != null) {
                mListener.failedPrepares();
            }
        }
    }

    // Reports a failure when the amplitude stays unchanged, i.e. the recorder gets no real input
    private void startCheckAudio() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int last = -1;
                    int same = 0;
                    // Polls the amplitude every 100 ms. The first read only seeds last, and any
                    // change ends the loop early. Ten equal reads in a row (about one second)
                    // count as no input.
                    while (same < 10) {
                        int mf = mRecorder.getMaxAmplitude();
                        if (last == -1) {
                            last = mf;
                        } else {
                            if (last == mf) {
                                same++;
                                Thread.sleep(100);
                            } else {
                                break;
                            }
                        }
                    }

                    if (same >= 10) {
                        if (mListener != null) {
                            mListener.failedPrepares();
                        }

                        if (mErrorListener != null) {
                            mErrorListener.onError();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public int getVoiceLevel(int maxLevel) {
        if (isPrepared) {
            int level = 0;
            try {

                // Example: with maxLevel 7 and amplitude 6000, ratio is 10 and log10 gives 1, so
                // level is 8 and is clamped to 7. A ratio of 1 or less leaves level at 0.
                int ratio = mRecorder.getMaxAmplitude() / BASE;

                if (ratio > 1) {
                    level = (int) (maxLevel * Math.log10(ratio)) + 1;
                }
                // Levels below 3 are replaced by a random value from 1 to 3, so quiet input still
                // shows movement.
                if (level < 3) {
                    level = (int) (Math.random() * 3) + 1;
                }
                if (level > maxLevel) {
                    return maxLevel;
                } else {
                    return level;
                }

            } catch (Exception e) {
            }
        }
        // Returned when recording is not prepared or when reading the amplitude throws.
        return 1;
    }

    public void release() {
        try {
            if (mRecorder != null) {
                try {
                    // stop can throw if the recorder never started; the error is ignored so that
                    // release still runs.
                    mRecorder.stop();
                } catch (Exception e) {
                }
                mRecorder.release();
                mRecorder = null;
            }
        } catch (Exception e) {
        }
    }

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
     * Creates the folder if it is missing, then returns an absolute path with a random UUID name
     * and the .amr extension.
     */
    private String generalFilePath() {
        File dir = new File(mDirString);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String fileName = generalFileName();
        File file = new File(dir, fileName);
        return file.getAbsolutePath();
    }

    private String generalFileName() {
        return UUID.randomUUID().toString() + ".amr";
    }

}
