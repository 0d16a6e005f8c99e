/*
 * Wraps a speech recognizer in a lazily created singleton for voice input. On first use start
 * initialises the recognizer, and the init callback calls start again on the UI thread to begin
 * recording. startCountTime runs a worker thread that adds one 200 ms tick to mSpeechTime while
 * recording. That thread reports a countdown past 50 s and a stop past 60 s through
 * OnSpeechCallBack. stop and destory end recording, interrupt the worker and reset the time, and
 * stop(true) reports recordings under one second as too short. Init, stop and destroy events are
 * logged off the caller's thread.
 */
package ctrip.android.imkit.manager;

import android.content.Context;
import android.text.TextUtils;

import com.ctrip.lib.speechrecognizer.SpeechRecognizer;
import com.ctrip.lib.speechrecognizer.listener.RecognizerListener;
import com.ctrip.lib.speechrecognizer.model.SRConfig;
import com.ctrip.lib.speechrecognizer.state.SDKState;
import com.ctrip.lib.speechrecognizer.utils.ErrorCode;
import com.ctrip.lib.speechrecognizer.utils.ResultCallBack;
import com.ctrip.lib.speechrecognizer.utils.SDKEnvironment;

import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.constant.EnvType;
import ctrip.android.imlib.sdk.login.IMLoginInfo;
import ctrip.android.imlib.sdk.login.IMLoginService;
import ctrip.android.imlib.sdk.manager.IMLoginManager;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 语音录入工具类
 */

public class SpeechHelper {
    private static SpeechHelper mInstance;

    /**
     * Seconds recorded so far; the timer thread advances it, and start, stop and destory reset it
     * to zero.
     */
    private volatile float mSpeechTime = 0;
    public static final float MAX_TIME = 60;
    /**
     * MIN_TIME and THRESHOLD_TIME are in seconds like MAX_TIME, while INTERVAL_TIME is the tick
     * length in milliseconds.
     */
    private float MIN_TIME = 1;
    private float THRESHOLD_TIME = 50;
    private int INTERVAL_TIME = 200;

    private static SpeechRecognizer speechRecognizer;
    private Thread mThread = null;
    /**
     * Holds the start timestamp until the init callback replaces it with the elapsed init time in
     * milliseconds.
     */
    private long initTime = 0;

    private SpeechHelper(Context context) {
        speechRecognizer = SpeechRecognizer.create(context);
    }

    /**
     * The instance is created once under the class lock, and the recognizer is always built with
     * the application context.
     */
    public static SpeechHelper getInstance() {
        if (mInstance == null) {
            synchronized (SpeechHelper.class) {
                if (mInstance == null) {
                    mInstance = new SpeechHelper(BaseContextUtil.getApplicationContext());
                }
            }
        }
        return mInstance;
    }

    /**
     * onSpeechCountDown receives whole seconds left, and onSpeechStop receives the recorded
     * seconds.
     */
    public interface OnSpeechCallBack {
        void onSpeechStop(float speechTime);

        void onSpeechCountDown(int remainTime);

        void onSpeechTooShort();

        void onSpeechInitFailed(ErrorCode errorCode);
    }

    private OnSpeechCallBack speechCallBack;
    private Runnable timeTask = new Runnable() {
        @Override
        public void run() {
            try {
                while (!Thread.interrupted() && speechRecognizer.isRecording()) {
                    // Each tick first computes the time after this interval. At 50.0 s, cuTime is
                    // 50.2, which exceeds THRESHOLD_TIME, so 60 - 50.0 = 10 seconds left are
                    // reported. At 60.0 s, cuTime is 60.2, so onSpeechStop(60.0) fires and mThread
                    // is interrupted. When mThread is this thread, the next sleep throws and the
                    // loop ends.
                    float cuTime = mSpeechTime + (float) INTERVAL_TIME / 1000;
                    if (cuTime > MAX_TIME) {
                        if (speechCallBack != null) {
                            speechCallBack.onSpeechStop(mSpeechTime);
                        }
                        if (mThread != null) mThread.interrupt();
                    } else if (cuTime > THRESHOLD_TIME && speechCallBack != null) {
                        speechCallBack.onSpeechCountDown((int) (MAX_TIME - mSpeechTime));
                    }
                    Thread.sleep(INTERVAL_TIME);
                    // The interrupt check and the write share the lock that stop uses for its
                    // reset, so an interrupted tick cannot overwrite the reset with a stale time.
                    synchronized (SpeechHelper.this) {
                        if (Thread.currentThread().isInterrupted()) break;
                        mSpeechTime = cuTime;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Maps the IM environment to 1 for FAT, 2 for UAT and 3 for anything else. Only 1 is tested
     * below, so UAT gets the production config.
     */
    private int getState() {
        return IMSDK.getSDKOptions().envType == EnvType.FAT ? 1 : (IMSDK.getSDKOptions().envType == EnvType.UAT ? 2 : 3);
    }

    private void initSDK() {
        initTime = System.currentTimeMillis();
        final SRConfig config;
        // FAT uses fixed credentials. Every other environment uses the production environment with
        // the current account and its login token, which is empty when there is no login info.
        if (getState() == 1) {
            config = new SRConfig(SDKEnvironment.FAT, "YOUR_FAT_APP_ID",
                    "YOUR_FAT_UID", "YOUR_FAT_TOKEN", true, true);
        } else {
            IMLoginInfo currentInfo = IMLoginManager.instance().currentLoginInfo();
            String token = currentInfo != null ? currentInfo.getToken() : "";
            String buid = IMSDK.getService(IMLoginService.class).currentAccount();
            config = new SRConfig(SDKEnvironment.PRO, "basebiz_im", buid, token,
                    false, false);
            Map<String, Object> logMap = new HashMap<>();
            // only log whether a token is present, never the token itself
            logMap.put("auth", String.valueOf(!TextUtils.isEmpty(token)));
            logMap.put("hasUid", String.valueOf(!TextUtils.isEmpty(buid)));
            IMActionLogUtil.logDevTrace("dev_im_speech_init", logMap);
        }
        // Init completes asynchronously. On SUCCESS or INITIALIZED, start runs again on the UI
        // thread and takes the recording branch. The logged status is 2 for those, 1 for
        // INITIALIZATION and 0 otherwise, and every other code reaches onSpeechInitFailed.
        speechRecognizer.init(config, new ResultCallBack() {
            @Override
            public void onResult(ErrorCode errorCode, Object o, String s) {
                initTime = System.currentTimeMillis() - initTime;
                String sucessCode = "0";
                if (ErrorCode.SUCCESS == errorCode || ErrorCode.INITIALIZED == errorCode) {
                    sucessCode = "2";
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            start();
                        }
                    });
                } else {
                    if (ErrorCode.INITIALIZATION == errorCode) {
                        sucessCode = "1";
                    }
                    if (speechCallBack != null) {
                        speechCallBack.onSpeechInitFailed(errorCode);
                    }
                }
                logRecognizer("dev_implus_voice2text_sdk_connect", initTime, sucessCode);
            }
        });
    }

    public void start() {
        // Any SDKState other than these two does nothing.
        if (speechRecognizer.getSDKState() == SDKState.UNINITIALIZED) {
            initSDK();
        } else if (speechRecognizer.getSDKState() == SDKState.INITIALIZED) {
            // A still-running timer thread is interrupted and the time reset before recording. No
            // new timer is started here; startCountTime does that.
            mSpeechTime = 0;
            if (mThread != null && mThread.isAlive())
                mThread.interrupt();
            speechRecognizer.startRecord();
        }
    }

    public void startCountTime() {
        // Each call starts a new thread and replaces mThread. The loop exits at once if the
        // recognizer is not recording yet.
        mThread = new Thread(timeTask);
        mThread.start();
    }

    public void stop(boolean temporary) {
        if (speechRecognizer.isRecording()) {
            speechRecognizer.stopRecord();
            logRecognizer("dev_implus_voice2text_sdk_stop_record");
        }
        if (mThread != null && mThread.isAlive())
            mThread.interrupt();
        if (temporary) {
            // The length is checked before the reset: 0.8 s is below MIN_TIME and reports
            // onSpeechTooShort.
            if (mSpeechTime < MIN_TIME) {
                if (speechCallBack != null) {
                    speechCallBack.onSpeechTooShort();
                }
            }
        }
        synchronized (this) {
            mSpeechTime = 0;
        }
    }

    public void destory() {
        // Releases the recognizer and interrupts any timer thread, without the too-short check
        // that stop makes.
        speechRecognizer.destory();
        logRecognizer("dev_implus_voice2text_sdk_destory_socket");
        mSpeechTime = 0;

        if (mThread != null && mThread.isAlive()) {
            mThread.interrupt();
        }

    }

    public void setRecognizerListener(RecognizerListener recognizerListener) {
        speechRecognizer.setRecognizerListener(recognizerListener);
    }

    public void setSpeechCallBack(OnSpeechCallBack speechCallBack) {
        this.speechCallBack = speechCallBack;
    }

    private void logRecognizer(final String eventName) {
        // Both log helpers run the trace through ThreadUtils.runOnNetwork rather than on the
        // caller's thread.
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                IMActionLogUtil.logDevTrace(eventName, null);
            }
        });
    }

    public void logRecognizer(final String eventName, final long duration, final String status) {
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> logMap = new HashMap<>();
                // A zero duration is left out of the map, while the status is always sent.
                if (duration != 0)
                    logMap.put("duration", duration);
                logMap.put("status", status);
                IMActionLogUtil.logDevTrace(eventName, logMap);
            }
        });
    }
}
