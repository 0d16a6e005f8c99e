/*
 * A speech-to-text input panel. onStart resets the layout, starts the wave animation and the
 * shared SpeechHelper recognizer, whose callbacks arrive off the UI thread and are posted back to
 * it to show volume, partial text and a countdown. When recording ends (a tap on the finish text,
 * the helper's stop callback, or onPause), the panel switches to a smaller preview layout. In
 * preview the recognized text can be edited, and the recording, converted to AMR, can be played
 * back with a seek bar. Playback state lives in audioStatus, which the player callbacks, a
 * one-second ticker thread and SpAudioHandler update together, and send or cancel results leave
 * through OnSpeechListener.
 */
package ctrip.android.imkit.widget.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.ctrip.lib.speechrecognizer.listener.RecognizerListener;
import com.ctrip.lib.speechrecognizer.model.RecognizerResult;
import com.ctrip.lib.speechrecognizer.utils.ErrorCode;

import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.manager.SpeechHelper;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.InputMethodUtils;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.widget.IMEquilTriangleView;
import ctrip.android.imlib.sdk.callback.IMAudioMeasureCallback;
import ctrip.android.imlib.sdk.callback.IMAudioPalyCallBack;
import ctrip.android.imlib.sdk.support.audio.CTChatPlayerManager;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.FileUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.widget.IMButton;
import ctrip.android.kit.widget.IMEditText;
import ctrip.android.kit.widget.IMTextView;

import java.io.File;
import java.util.UUID;

/**
 * Registers itself in onFinishInflate as the SpeechHelper singleton's speech callback and
 * recognizer listener, so the helper drives recording state through the interface methods below.
 */
public class SpeechView extends RelativeLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
        , RecognizerListener, SpeechHelper.OnSpeechCallBack, WaveLineView.WaveCallBack {

    private View rootLayout;
    private View s_layout;
    private View collectLayout;
    private IMTextView finishText;
    private IMTextView timeText;
    private IMButton cancelBtn;
    private ImageView audioPlayImage;
    private SeekBar audioPlayBar;

    private WaveLineView waveLineView;

    private View msgEditLayout;
    private IMEditText msgEditText;
    private View msgLayout;
    private IMButton sendBtn;

    /**
     * These codes are both playback states and the Message.what values SpAudioHandler switches on,
     * so they must stay distinct.
     */
    private final int AUDIO_STATUS_DEFAULT = 0X20;
    private final int AUDIO_STATUS_PLAYING = 0X21;
    private final int AUDIO_STATUS_PAUSE = 0X22;
    private final int AUDIO_STATUS_END = 0X23;
    /**
     * Read by CountTimeThread on its own thread and written on the handler's thread; the ticker
     * loop ends as soon as this leaves PLAYING.
     */
    private int audioStatus = AUDIO_STATUS_DEFAULT;
    /**
     * Every place that starts a ticker first interrupts the previous live one.
     */
    private CountTimeThread timeThread;
    private SpAudioHandler handler;

    /**
     * Path of the converted AMR file; set by processEndSpeech and empty until a conversion has
     * run.
     */
    private String mVoiceFilePath = "";
    /**
     * Recording duration in whole seconds. Zero means no usable recording yet: Send is ignored and
     * updateAudio locks the text field.
     */
    private int mTimeInt = 0;
    /**
     * Seconds played so far, advanced by one per PLAYING tick and used for both the time label and
     * the seek bar progress.
     */
    private int pastTime = 0;
    /**
     * Tick length in seconds; it is multiplied by 1000 wherever it is passed to Thread.sleep.
     */
    private final int PLAY_INTERVAL = 1;

    private View loadingView;
    private OnSpeechListener speechListener;
    private IMEquilTriangleView speechTriangle;

    /**
     * True from resetView until toPreview or dismiss; it gates countdown text and backs
     * isModifyMode.
     */
    private boolean isRecording = true;
    /**
     * "Y"/"N" flags handed to the listener: serverresult becomes "Y" only after a successful
     * PCM-to-AMR conversion and returns to "N" on any error; modify becomes "Y" when the text
     * field is tapped in preview.
     */
    private String serverresult = "N", modify = "N";
    /**
     * Set by network or timeout errors so that the next onResult can tell the listener the network
     * warning is over.
     */
    private boolean isNetworkError = false;
    /**
     * Keeps the failure log in onError to one send per session; resetView clears it.
     */
    private boolean reStartFailGaFlag = false;

    public SpeechView(Context context) {
        super(context);
    }

    public SpeechView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpeechView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        loadingView = findViewById(R.id.speech_loading_view);
        msgEditText = (IMEditText) findViewById(R.id.msg_edit_text);
        msgEditLayout = findViewById(R.id.msg_edit_layout);
        collectLayout = findViewById(R.id.collect_layout);
        finishText = (IMTextView) findViewById(R.id.collect_finish_txt);
        waveLineView = (WaveLineView) findViewById(R.id.wave_line_view);
        msgLayout = findViewById(R.id.msg_layout);
        sendBtn = (IMButton) findViewById(R.id.msg_send_btn);
        cancelBtn = (IMButton) findViewById(R.id.msg_cancel_btn);
        audioPlayImage = (ImageView) findViewById(R.id.audio_play_img);
        audioPlayBar = (SeekBar) findViewById(R.id.speech_seekbar);
        timeText = (IMTextView) findViewById(R.id.audio_time_txt);
        rootLayout = findViewById(R.id.voice_content_layout);
        s_layout = findViewById(R.id.s_layout);
        speechTriangle = (IMEquilTriangleView) findViewById(R.id.speech_triangle);

        finishText.setOnClickListener(this);
        audioPlayImage.setOnClickListener(this);
        sendBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);
        SpeechHelper.getInstance().setSpeechCallBack(this);
        SpeechHelper.getInstance().setRecognizerListener(this);
        handler = new SpAudioHandler();

        // Returning true consumes every touch on the panel, so touches do not fall through to
        // views behind it.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // 设置波纹线回调
        waveLineView.setWaveCallBack(this);
        // 设置播放进度监听
        audioPlayBar.setOnSeekBarChangeListener(this);
    }

    /**
     * 设置小三角形的中心位置
     */
    public void setArrowTopPosition(int centerPositon) {
        speechTriangle.setCenterPosition(centerPositon);
    }

    //准备开始录音
    public void onStart() {
        // resetView runs before the recognizer starts so flags and layout are back in recording
        // state before any callback arrives.
        resetView();
        waveLineView.startAnim();
        SpeechHelper.getInstance().start();
    }

    /**
     * Restores the recording layout (208dp root, 98dp s_layout), locks the text field with the
     * receiving hint and clears per-session fields; mVoiceFilePath and audioStatus are left as
     * they were.
     */
    private void resetView() {
        rootLayout.getLayoutParams().height = DensityUtils.dp2px(getContext(), 208);
        ((LayoutParams) s_layout.getLayoutParams()).height = DensityUtils.dp2px(getContext(), 98);
        collectLayout.setVisibility(View.VISIBLE);
        waveLineView.setVisibility(View.VISIBLE);
        msgLayout.setVisibility(View.GONE);
        msgEditText.setText("");
        msgEditText.setClickable(false);
        msgEditText.setFocusable(false);
        msgEditText.setFocusableInTouchMode(false);
        msgEditText.setCursorVisible(false);
        msgEditText.setHint(StringResUtil.getString2(R.string.key_im_servicechat_receivingvoice));
        finishText.setText(StringResUtil.getString2(R.string.key_im_servicechat_voicetotxt_clicktoend));

        mTimeInt = 0;
        isRecording = true;
        serverresult = "N";
        modify = "N";
        isNetworkError = false;
        reStartFailGaFlag = false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.collect_finish_txt) {
            stopRecord();
        } else if (id == R.id.msg_send_btn) {
            // With zero duration (not yet measured, or conversion failed) the tap does nothing and
            // the panel stays open.
            if (mTimeInt != 0) {
                if (speechListener != null) {
                    speechListener.onSend(mTimeInt, mVoiceFilePath, msgEditText.getText().toString(), serverresult, modify);
                }
                dismiss();
            }
        } else if (id == R.id.msg_cancel_btn) {
            if (speechListener != null) {
                speechListener.onDismiss(mTimeInt, serverresult, modify);
            }
            dismiss();
        } else if (id == R.id.audio_play_img) {
            if (speechListener != null) {
                speechListener.onLogPlayLocalSpeech();
            }
            notifyAudioPlay();
        } else if (id == R.id.msg_edit_text) {
            InputMethodUtils.showSoftKeyboard(msgEditText);
            modify = "Y";
        }
    }

    /**
     * The layout switches to preview before the recognizer is stopped; the duration is filled in
     * later when processEndSpeech finishes.
     */
    private void stopRecord() {
        waveLineView.setVisibility(View.GONE);
        toPreview();
        SpeechHelper.getInstance().stop(true);
    }

    /**
     * Shrinks the panel to 158dp and s_layout to 50dp and makes the text editable. mTimeInt may
     * still be 0 here, so the label can read "0:00" until updateAudio refreshes it.
     */
    private void toPreview() {
        rootLayout.getLayoutParams().height = DensityUtils.dp2px(getContext(), 158);
        ((LayoutParams) s_layout.getLayoutParams()).height = DensityUtils.dp2px(getContext(), 50);
        msgLayout.setVisibility(View.VISIBLE);
        collectLayout.setVisibility(View.GONE);
        msgEditText.setClickable(true);
        msgEditText.setFocusable(true);
        msgEditText.setFocusableInTouchMode(true);
        msgEditText.setCursorVisible(true);
        msgEditText.setOnClickListener(this);

        msgEditText.setHint("");
        timeText.setText(getPrefixTime(mTimeInt));
        isRecording = false;
        audioPlayBar.setVisibility(View.GONE);
        if (speechListener != null) {
            speechListener.onLogEndOfSpeech(mTimeInt, serverresult);
        }
    }

    /**
     * Refreshes the duration label; with zero duration it also clears and locks the text field.
     */
    private void updateAudio() {
        timeText.setText(getPrefixTime(mTimeInt));
        if (mTimeInt == 0) {
            msgEditText.setText("");
            msgEditText.setClickable(false);
            msgEditText.setFocusable(false);
            msgEditText.setFocusableInTouchMode(false);
            msgEditText.setCursorVisible(false);
        }
    }

    /**
     * Formats seconds behind a fixed "0:" with two digits: 7 gives "0:07", 42 gives "0:42".
     */
    private String getPrefixTime(int t) {
        return "0:" + (t > 9 ? t : "0" + t);
    }

    public boolean isModifyMode() {
        // True once recording has ended or the panel was dismissed.
        return !isRecording;
    }

    /**
     * Stops the recognizer and any playback, returns the play controls to idle and hides the soft
     * keyboard; the panel's own visibility is not changed here.
     */
    public void dismiss() {
        SpeechHelper.getInstance().stop(false);
        CTChatPlayerManager.getInstance(getContext()).stop();
        resetAudioStatus();
        if (waveLineView.isRunning()) {
            waveLineView.setVisibility(View.GONE);
        }
        isRecording = false;
        if (InputMethodUtils.isSoftKeyboardShowing(msgEditText.getContext())) {
            InputMethodUtils.hideSoftKeyboard(getRootView());
        }
    }

    public void setSpeechListener(OnSpeechListener listener) {
        speechListener = listener;
    }

    @Override
    public void onVolumeChanged(String sessionId, final int volumeNumber) {
        // The recognizer reports volume off the UI thread, so the wave amplitude update is posted
        // back to it.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                waveLineView.setVolume(volumeNumber);
            }
        });
    }

    @Override
    public void onBeginOfSpeech(String sessionId) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.GONE);
                msgEditLayout.setVisibility(View.VISIBLE);
                s_layout.setVisibility(VISIBLE);
                SpeechHelper.getInstance().startCountTime();
            }
        });
        SpeechHelper.getInstance().logRecognizer("dev_implus_voice2text_sdk_start_record", 0, "0");
    }

    @Override
    public void onEndOfSpeech(final String sessionId, final String recordFilePath) {
        // AMR conversion and file work are run through runOnNetwork rather than on the calling
        // thread.
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                processEndSpeech(sessionId, recordFilePath);
            }
        });

    }

    /**
     * Converts the raw PCM recording into a new AMR file. On success it sets serverresult to "Y",
     * deletes the PCM file and, on the UI thread, reads the AMR duration. On failure nothing else
     * happens: mTimeInt stays as it was, so a zero duration keeps Send inert.
     */
    private void processEndSpeech(final String sessionId, final String recordFilePath) {
        LogUtil.e("SpeechView", " recordFilePath=" + recordFilePath);
        // A fresh UUID-named path each time, so earlier recordings are not overwritten.
        mVoiceFilePath = generalFilePath();
        if (Utils.pcm2Amr(recordFilePath, mVoiceFilePath)) {
            LogUtil.e("SpeechView", " convert success!! mVoiceFilePath=" + mVoiceFilePath);
            serverresult = "Y";
            if (recordFilePath != null) {
                new File(recordFilePath).delete();
            }
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mTimeInt = CTChatPlayerManager.getInstance(BaseContextUtil.getApplicationContext()).getAmrDuration(new File(mVoiceFilePath));
                        if (mTimeInt != 0) {
                            afterEndOfSpeech();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The finally block covers both a zero duration and an exception from
                        // getAmrDuration, falling back to the asynchronous measure, whose
                        // onMeasure sets the duration and continues to afterEndOfSpeech.
                        if (mTimeInt == 0) {
                            CTChatPlayerManager.getInstance(BaseContextUtil.getApplicationContext()).measureAudioTime(mVoiceFilePath, new IMAudioMeasureCallback() {
                                @Override
                                public void onMeasure(int second) {
                                    mTimeInt = second;
                                    afterEndOfSpeech();
                                }

                                @Override
                                public void onError(int what, int extra) {
                                    LogUtil.e("SpeechView", " onError: what=" + what + " extra=" + extra);
                                }
                            });
                        }
                    }
                }
            });
        } else {
            LogUtil.e("SpeechView", " convert failed !!!");
        }
    }

    /**
     * toPreview runs only if the preview is not already shown, so the stopRecord path does not
     * repeat onLogEndOfSpeech. updateAudio then puts the measured duration on the label.
     */
    private void afterEndOfSpeech() {
        waveLineView.setVisibility(View.GONE);
        if (!msgLayout.isShown()) {
            toPreview();
        }
        updateAudio();
    }

    @Override
    public void onResult(String sessionId, final RecognizerResult result) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String text = result.getResult();
                msgEditText.setText(text);
                msgEditText.setSelection(text.length());
                if (isNetworkError && speechListener != null) {
                    isNetworkError = false;
                    speechListener.onNetworkWater(false);
                }
            }
        });

    }

    @Override
    public void onFinalResult(String sessionId, RecognizerResult result) {
    }

    @Override
    public void onError(String sessionId, final ErrorCode error) {
        LogUtil.e("SpeechView", " onError=" + error);
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                serverresult = "N";
                if (error == ErrorCode.WARN_HAVE_INCOMPLETE_SESSION || error == ErrorCode.WARN_ILLEGAL_OPERATION) {
                    LogUtil.e("SpeechView", "非法操作");
                    dismiss();
                } else if (error == ErrorCode.WARN_NETWORK_CONNECTION_TIMEOUT || error == ErrorCode.WARN_SPEECH_RECOGNIZ_TIMEOUT || error == ErrorCode.ERROR_NETWORK_CONNECTION) {
                    LogUtil.e("SpeechView", StringResUtil.getString2(R.string.key_im_servicechat_voicetotxt_failednointernet));
                    isNetworkError = true;
                    if (speechListener != null) {
                        speechListener.onNetworkWater(true);
                    }
                } else {
                    Toast.makeText(getContext(), StringResUtil.getString2(R.string.imkit_chat_speech_little_problem), Toast.LENGTH_SHORT).show();
                    if (speechListener != null) {
                        speechListener.onDismiss(mTimeInt, serverresult, modify);
                    }
                    dismiss();
                }
            }
        });

        // The once-per-session flag is checked and set on the callback thread, outside the posted
        // runnable.
        if (!reStartFailGaFlag) {
            reStartFailGaFlag = true;
            SpeechHelper.getInstance().logRecognizer("dev_implus_voice2text_sdk_start_record", 0, "1");
        }
    }

    @Override
    public void onCallBack() {
        Toast.makeText(getContext(), StringResUtil.getString2(R.string.imkit_chat_speech_little_problem), Toast.LENGTH_SHORT).show();
        serverresult = "N";
        if (speechListener != null) {
            speechListener.onDismiss(mTimeInt, serverresult, modify);
        }
    }

    @Override
    public void onSpeechInitFailed(ErrorCode error) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                serverresult = "N";
                dismiss();
                Toast.makeText(getContext(), StringResUtil.getString2(R.string.imkit_chat_speech_init_failed), Toast.LENGTH_SHORT).show();
                if (speechListener != null) {
                    speechListener.onDismiss(mTimeInt, serverresult, modify);
                }
            }
        });
    }

    @Override
    public void onSpeechCountDown(final int countDown) {
        LogUtil.d("SpeechView", "countDown: " + countDown);
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isRecording && countDown >= 0 && finishText != null) {
                    finishText.setText(String.format(StringResUtil.getString2(R.string.imkit_chat_speech_counting), countDown));
                }
            }
        });
    }

    @Override
    public void onSpeechStop(float volume) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopRecord();
            }
        });
    }

    @Override
    public void onSpeechTooShort() {
        // Only a toast; no recording state is changed here.
        ChatCommonUtil.showToast(R.string.imkit_record_tooshort);
    }

    /**
     * Creates the audio folder if it is missing and returns an absolute path named by a random
     * UUID with an .amr suffix.
     */
    private String generalFilePath() {
        File iMAudioFolder = new File(FileUtil.IM_AUDIO_FOLDER);
        if (!iMAudioFolder.exists()) {
            iMAudioFolder.mkdirs();
        }
        String id = UUID.randomUUID().toString();
        String fileName = id + ".amr";
        File amrFile = new File(iMAudioFolder, fileName);
        return amrFile.getAbsolutePath();
    }

    /**
     * One button toggles by audioStatus. DEFAULT plays from the start, PLAYING pauses, and PAUSE
     * resumes and seeks to the seek bar position in milliseconds (progress 3 gives 3000). Any
     * other state, namely END, stops the player.
     */
    private void notifyAudioPlay() {
        if (audioStatus == AUDIO_STATUS_DEFAULT) {
            CTChatPlayerManager.getInstance(getContext()).play(mVoiceFilePath, new IMAudioPalyCallBack() {
                @Override
                public void onPrepared() {
                    audioStatus = AUDIO_STATUS_PLAYING;
                    audioPlayBar.setVisibility(View.VISIBLE);
                    audioPlayBar.setMax(mTimeInt);
                    audioPlayBar.setProgress(0);
                    audioPlayImage.setImageResource(R.drawable.imkit_voice_play_pause_black);
                    pastTime = 0;
                    timeText.setText(getPrefixTime(pastTime));
                    if (timeThread != null && timeThread.isAlive()) {
                        timeThread.interrupt();
                    }
                    timeThread = new CountTimeThread();
                    timeThread.start();
                }

                @Override
                public void onComplete() {
                    // Completion goes through the handler, whose status check makes repeated END
                    // messages reset the controls only once.
                    handler.sendEmptyMessage(AUDIO_STATUS_END);
                }

                @Override
                public void onPause() {
                    handler.sendEmptyMessage(AUDIO_STATUS_PAUSE);
                }

                @Override
                public void onResume() {
                    handler.sendEmptyMessage(AUDIO_STATUS_PLAYING);
                    if (timeThread != null && timeThread.isAlive()) {
                        timeThread.interrupt();
                    }
                    timeThread = new CountTimeThread();
                    timeThread.start();
                }

                @Override
                public void onStop() {
                    // Dropping pending END messages keeps a stale completion from resetting the
                    // controls after a stop.
                    handler.removeMessages(AUDIO_STATUS_END);
                }

                @Override
                public void onError(int what, int extra) {
                    handler.removeMessages(AUDIO_STATUS_END);
                }
            });
        } else if (audioStatus == AUDIO_STATUS_PLAYING) {
            CTChatPlayerManager.getInstance(getContext()).pause();
        } else if (audioStatus == AUDIO_STATUS_PAUSE) {
            CTChatPlayerManager.getInstance(getContext()).resume();
            CTChatPlayerManager.getInstance(getContext()).seekToProgress(audioPlayBar.getProgress() * 1000);
        } else {
            CTChatPlayerManager.getInstance(getContext()).stop();
        }
    }

    /**
     * Applies playback changes on its looper. A PLAYING message arriving in any other state
     * switches to playing and restarts the ticker without advancing time. Later PLAYING messages
     * are ticks that add one second to pastTime, the label and the seek bar.
     */
    class SpAudioHandler extends Handler {

        public SpAudioHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == AUDIO_STATUS_PLAYING) {
                if (audioStatus != AUDIO_STATUS_PLAYING) {
                    audioStatus = AUDIO_STATUS_PLAYING;
                    audioPlayImage.setImageResource(R.drawable.imkit_voice_play_pause_black);
                    if (timeThread != null && timeThread.isAlive()) {
                        timeThread.interrupt();
                    }
                    timeThread = new CountTimeThread();
                    timeThread.start();
                    return;
                }
                // Trace for a 3-second clip: ticks at 1s and 2s give pastTime 1 and 2; then the
                // remaining 1 second is at most PLAY_INTERVAL, so the ticker sends END instead of
                // another tick.
                pastTime++;
                timeText.setText(getPrefixTime(pastTime));
                audioPlayBar.setProgress(pastTime);
            } else if (msg.what == AUDIO_STATUS_PAUSE) {
                if (timeThread != null && timeThread.isAlive()) {
                    timeThread.interrupt();
                }
                audioStatus = AUDIO_STATUS_PAUSE;
                audioPlayImage.setImageResource(R.drawable.imkit_voice_play_start_black);
            } else if (msg.what == AUDIO_STATUS_END) {
                // END can come from both the ticker and onComplete; this guard resets only once.
                if (audioStatus != AUDIO_STATUS_END) {
                    audioStatus = AUDIO_STATUS_END;
                    resetAudioStatus();
                }
            }
        }
    }

    /**
     * Loops while playing, using remaining = mTimeInt - pastTime. More than one second left sleeps
     * one second and sends a tick; one second or less sleeps the rest and sends END. An interrupt
     * during sleep throws, is caught, and ends the thread. Example: mTimeInt 5, pastTime 3 sleeps
     * 1000ms and ticks to 4, then sleeps 1000ms and sends END.
     */
    class CountTimeThread extends Thread {
        @Override
        public void run() {
            try {
                while (audioStatus == AUDIO_STATUS_PLAYING) {
                    if (mTimeInt - pastTime <= 0) {
                        handler.sendEmptyMessage(AUDIO_STATUS_END);
                        continue;
                    } else if (mTimeInt - pastTime <= PLAY_INTERVAL) {
                        Thread.sleep((mTimeInt - pastTime) * 1000);
                        // The status is checked again after sleeping because a pause or stop may
                        // have happened meanwhile.
                        if (audioStatus == AUDIO_STATUS_PLAYING) {
                            handler.sendEmptyMessage(AUDIO_STATUS_END);
                        }
                        continue;
                    }
                    Thread.sleep(PLAY_INTERVAL * 1000);
                    if (audioStatus == AUDIO_STATUS_PLAYING) {
                        handler.sendEmptyMessage(AUDIO_STATUS_PLAYING);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the controls to idle: hidden bar, default icon, full duration on the label, status
     * DEFAULT so the next tap plays from the start, and the ticker interrupted. dismiss and END
     * handling both use it.
     */
    private void resetAudioStatus() {
        audioPlayBar.setVisibility(GONE);
        audioPlayImage.setImageResource(R.drawable.imkit_voice_play_default_black);
        timeText.setText(getPrefixTime(mTimeInt));
        audioStatus = AUDIO_STATUS_DEFAULT;
        pastTime = 0;
        audioPlayBar.setProgress(0);
        if (timeThread != null && timeThread.isAlive()) {
            timeThread.interrupt();
        }
    }

    public void onPause() {
        // If the wave is still visible or animating, recording is ended as if the finish text had
        // been tapped, so pausing the host does not leave it recording.
        if (waveLineView.isShown() || waveLineView.isRunning()) {
            stopRecord();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        this.pastTime = seekBar.getProgress();
        CTChatPlayerManager.getInstance(getContext()).seekToProgress(pastTime * 1000);
        if (timeThread != null && timeThread.isAlive()) {
            timeThread.interrupt();
        }
        timeThread = new CountTimeThread();
        timeThread.start();

        timeText.setText(getPrefixTime(pastTime));
    }


    /**
     * Host callbacks: time is in seconds, and recognizerResult and modifyResult carry the "Y"/"N"
     * values of serverresult and modify.
     */
    public interface OnSpeechListener {
        void onDismiss(int time, String recognizerResult, String modifyResult);

        void onSend(int time, String voicePath, String msg_text, String recognizerResult, String modifyResult);

        void onLogEndOfSpeech(int time, String recognizerResult);

        void onLogPlayLocalSpeech();

        /**
         * Called with true on network or timeout errors and with false on the first result after
         * one.
         */
        void onNetworkWater(boolean isOn);

    }
}
