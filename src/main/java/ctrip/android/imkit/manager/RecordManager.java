/*
 * Drives a press-to-talk voice recording through one shared instance that shows a status dialog
 * and reports the result to an IMAudioRecordCallBack. prepareAudio shows a loading dialog and
 * starts audio preparation. The audio manager's stage callbacks then post to mhandler, which shows
 * the recording view and starts a background thread that adds 0.1 s to mTime every 100 ms. That
 * thread posts level refreshes, a countdown request and finally an automatic finish, while the
 * gesture methods post cancel, want-to-cancel, redraw and finish codes. Every view change and
 * state transition runs in mhandler, and reset() clears the timing flags after each outcome.
 */
package ctrip.android.imkit.manager;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import ctrip.android.imkit.R;
import ctrip.android.imlib.sdk.callback.IMAudioRecordCallBack;
import ctrip.android.imlib.sdk.callback.IMAudioStageCallBack;
import ctrip.android.imlib.sdk.support.audio.CTChatAudioManager;
import ctrip.android.imlib.sdk.utils.LogUtils;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.widget.IMTextView;

public class RecordManager implements IMAudioStageCallBack {

    /**
     * These what codes share the single switch in mhandler with the STATE_ constants below, so
     * every value must stay distinct across both groups.
     */
    private static final int MSG_AUDIO_INIT = 0x110;
    private static final int MSG_AUDIO_PREPARED = 0x111;
    private static final int MSG_VOICE_CHANGE = 0x112;
    private static final int MSG_DIALOG_DIMISS = 0x113;
    private static final int MSG_RECOED_FINISHED = 0x114;
    private static final int MSG_COUNT_DOWN = 0x115;

    private static final int MSG_AUDIO_PREPARED_FAILED = 0x120;


    private ImageView mIcon;
    private ImageView mVoice;
    private IMTextView mCountdownText;

    private IMTextView mLable;
    private ProgressBar progressBar;
    private Dialog mDialog;
    /**
     * Elapsed recording time in seconds. The polling runnable adds 0.1 per 100 ms sleep, so
     * maxTime, countDownTime and minTime are also in seconds.
     */
    private float mTime = 0;
    private float maxTime = 60;//60s

    /**
     * At 50 s the countdown begins at 10 and drops once per second, so it reaches 1 close to the
     * 60 s maxTime, where recording finishes automatically.
     */
    private float countDownTime = 50;
    /**
     * finishRecord treats a recording under 1 s, which is fewer than ten ticks, as too short.
     */
    private float minTime = 1;

    /**
     * 是否开始录音
     */
    private boolean mReady = false;

    private static final int STATE_WANT_TO_CANCEL = 0x116;
    /**
     * 正在录音
     */
    private static final int STATE_IS_RECORDING = 0x117;
    /**
     * 声音过短
     */
    private static final int STATE_RECORD_TOO_SHORT = 0x118;
    /**
     * 取消录音
     */
    private static final int STATE_TO_CANCEL = 0x119;

    /**
     * Set on the handler's thread and read by the polling thread as its loop condition, so setting
     * it false ends that thread after its current sleep.
     */
    private boolean isRecording = false;
    /**
     * Becomes true only when countDownDialog first runs on the handler's thread. Until then the
     * polling thread sends MSG_COUNT_DOWN on every tick past 50 s.
     */
    private boolean isCountDown = false;

    /**
     * Runs on a background thread started by MSG_AUDIO_PREPARED and only posts codes to mhandler,
     * so all view work stays on the handler's thread.
     */
    private Runnable mGetVoiceLevelRunnable = new Runnable() {

        @Override
        public void run() {
            while (isRecording) {
                try {
                    Thread.sleep(100);
                    // Rechecking isRecording under the same lock that reset() holds keeps a late
                    // tick from adding 0.1 to a time that has just been zeroed.
                    synchronized (RecordManager.this) {
                        if (isRecording) {
                            mTime += 0.1f;
                        }
                    }

                    // Example: at mTime 12.3 the level image is refreshed, at 55.0 the countdown
                    // is requested, and at 60.0 the recording is finished.
                    if (mTime < countDownTime) {
                        mhandler.sendEmptyMessage(MSG_VOICE_CHANGE);
                    } else if (mTime < maxTime) {
                        if (!isCountDown) {
                            mhandler.sendEmptyMessage(MSG_COUNT_DOWN);
                        }

                    } else {
                        mhandler.sendEmptyMessage(MSG_RECOED_FINISHED);
                    }


                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


            }


        }
    };

    /**
     * Every state change and view update runs here, and the public methods only post codes, so UI
     * changes happen in the order the messages were sent.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case MSG_AUDIO_INIT:
                    showRecordingDialogInit();
                    break;
                case MSG_AUDIO_PREPARED:
                    showRecordingDialog();
                    // The flag is set before the thread starts because the thread's loop exits at
                    // once if it reads false.
                    isRecording = true;
                    new Thread(mGetVoiceLevelRunnable).start();
                    break;

                case MSG_AUDIO_PREPARED_FAILED:
                    dimissDialog();
                    isRecording = false;
                    mAudioManager.release();
                    // A failed preparation reports a length of 0 and no file path.
                    if (callBack != null) {
                        callBack.onFinished(0, null);
                    }
                    reset();
                    break;
                case MSG_VOICE_CHANGE:
                    // Drops any still-queued prepared message so it cannot reshow the dialog or
                    // start a second polling thread.
                    removeMessages(MSG_AUDIO_PREPARED);
                    updateVoiceLevel(mAudioManager.getVoiceLevel(7));
                    break;
                case MSG_COUNT_DOWN:
                    countDownDialog();
                    break;

                case STATE_WANT_TO_CANCEL:
                    wantToCancel();
                    break;
                case STATE_IS_RECORDING:
                    // Once the countdown has started, returning from the cancel gesture restores
                    // the countdown view instead of the plain recording view.
                    if (isCountDown) {
                        countDownDialog();
                    } else {
                        recording();
                    }

                    break;
                case STATE_RECORD_TOO_SHORT:
                    isRecording = false;
                    tooShort();
                    mAudioManager.cancel();
                    reset();
                    // The too-short view stays up for 1 s before a separate message dismisses it.
                    mhandler.sendEmptyMessageDelayed(MSG_DIALOG_DIMISS, 1000);
                    break;
                case STATE_TO_CANCEL:
                    mAudioManager.cancel();
                    dimissDialog();
                    isRecording = false;
                    reset();
                    break;
                case MSG_RECOED_FINISHED:
                    // Removes a pending prepared message, so that after an early finish the
                    // recording dialog does not reappear and no polling thread starts.
                    removeMessages(MSG_AUDIO_PREPARED);

                    dimissDialog();
                    isRecording = false;
                    mAudioManager.release();
                    if (callBack != null) {
                        // mTime and the file path are read here, before reset() zeroes the time,
                        // so this order must be kept.
                        callBack.onFinished(mTime, mAudioManager.getCurrentFilePath());
                    }
                    reset();
                    break;
                case MSG_DIALOG_DIMISS:
                    dimissDialog();
                    break;
            }

        }
    };

    private static RecordManager mInstance;
    private Context mContext;
    private IMAudioRecordCallBack callBack;

    private CTChatAudioManager mAudioManager;

    /**
     * Registering as the stage listener routes wellPrepared and failedPrepares into mhandler as
     * MSG_AUDIO_PREPARED and MSG_AUDIO_PREPARED_FAILED.
     */
    private RecordManager(Context context) {

        mContext = context;
        mAudioManager = CTChatAudioManager.getInstance();
        mAudioManager.setOnAudioStageListener(this);
    }

    /**
     * Double-checked locking keeps one shared instance. The first caller's context is kept only
     * until a later method stores a new one, and clean() clears the instance so the next call
     * builds a fresh one.
     */
    public static RecordManager getInstance(Context context) {

        if (null == mInstance) {
            synchronized (RecordManager.class) {
                if (null == mInstance) {
                    mInstance = new RecordManager(context);
                }
            }
        }
        return mInstance;
    }

    @Override
    public void wellPrepared() {
        mhandler.sendEmptyMessage(MSG_AUDIO_PREPARED);
    }

    @Override
    public void failedPrepares() {
        mhandler.sendEmptyMessage(MSG_AUDIO_PREPARED_FAILED);
    }

    /**
     * 准备音频参数
     */
    public void prepareAudio(Context context, IMAudioRecordCallBack callBack) {

        // Posts the loading dialog first, then asks the audio manager to prepare. The outcome
        // comes back through wellPrepared or failedPrepares.
        mContext = context;
        mReady = true;
        mhandler.sendEmptyMessage(MSG_AUDIO_INIT);
        mAudioManager.prepareAudio();
        this.callBack = callBack;
    }


    public void removeRecordManager() {
        // With the callback cleared, later finish or failure messages still dismiss and reset but
        // report nothing.
        callBack = null;
    }

    public void setAudioErrorListener(CTChatAudioManager.OnAudioErrorListener listener) {
        mAudioManager.setAudioErrorListener(listener);
    }


    public void recordingDialog(Context context) {
        mContext = context;

        // Redraws only while recording, so a gesture during loading leaves the loading view in
        // place.
        if (isRecording) {
            mhandler.sendEmptyMessage(STATE_IS_RECORDING);
        }

    }

    public void wantToCancelRecordDialog(Context context) {
        mContext = context;
        mhandler.sendEmptyMessage(STATE_WANT_TO_CANCEL);

    }

    public void cancelRecord(Context context) {
        mContext = context;
        mhandler.sendEmptyMessage(STATE_TO_CANCEL);

    }

    public void finishRecord(Context context) {

        mContext = context;

        // A release under 1 s while recording cancels the file. Any other release, including one
        // made before recording started, takes the normal finish path.
        if (isRecording && mTime < minTime) {
            isRecording = false;
            mhandler.sendEmptyMessage(STATE_RECORD_TOO_SHORT);
        } else {
            mhandler.sendEmptyMessage(MSG_RECOED_FINISHED);
        }
    }


    /**
     * 恢复录制标识
     */
    private synchronized void reset() {
        // Clears every per-recording flag so the next prepareAudio starts at zero time with no
        // countdown.
        isRecording = false;
        mReady = false;
        isCountDown = false;
        mTime = 0;
    }


    /**
     * Always discards any existing dialog and builds a new one on the current mContext, then shows
     * only the progress bar and a loading label.
     */
    public void showRecordingDialogInit() {
        if (mDialog != null && mDialog.isShowing()) {

            mDialog.dismiss();
        }

        mDialog = null;
        initDialog();

        mVoice.setVisibility(View.GONE);
        mCountdownText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        mLable.setText(StringResUtil.getString2(R.string.key_common_text_loading_default));
        mLable.setBackground(null);

        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }

    public void showRecordingDialog() {

        // Reuses the dialog built by the init step and rebuilds it only if a dismiss has already
        // cleared the field.
        if (null == mDialog) {
            initDialog();
        }
        mVoice.setVisibility(View.VISIBLE);
        mIcon.setVisibility(View.VISIBLE);
        mCountdownText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        mIcon.setImageResource(R.drawable.chat_recorder);
        mLable.setText(StringResUtil.getString2(R.string.key_im_servicechat_voice_slipperytocancel));

        mLable.setBackground(null);
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }

    /**
     * Must run before anything touches the view fields, which all come from this dialog's layout.
     * The dialog is built on mContext, so the most recently stored context decides where it
     * attaches.
     */
    private void initDialog() {

        mDialog = new Dialog(mContext, R.style.Theme_audioDialog_IM);
        View view = LayoutInflater.from(mContext).inflate(R.layout.chat_record_dialog, null);

        mDialog.setContentView(view);
        mIcon = (ImageView) mDialog.findViewById(R.id.dialog_icon);
        mVoice = (ImageView) mDialog.findViewById(R.id.dialog_voice);

        mCountdownText = (IMTextView) mDialog.findViewById(R.id.countdown_dialogtext);
        mLable = (IMTextView) mDialog.findViewById(R.id.recorder_dialogtext);
        progressBar = (ProgressBar) mDialog.findViewById(R.id.chat_progressBar);
    }

    public void recording() {

        // Like wantToCancel, tooShort and countDownDialog, this redraws only while the dialog
        // exists and is showing, so calls made after dismissal are ignored.
        if (mDialog != null && mDialog.isShowing()) {
            mCountdownText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            mIcon.setVisibility(View.VISIBLE);
            mVoice.setVisibility(View.VISIBLE);
            mLable.setVisibility(View.VISIBLE);
            mIcon.setImageResource(R.drawable.chat_recorder);
            mLable.setText(StringResUtil.getString2(R.string.key_im_servicechat_voice_slipperytocancel));
            mLable.setBackground(null);
        }
    }

    public void wantToCancel() {

        if (mDialog != null && mDialog.isShowing()) {

            mIcon.setVisibility(View.VISIBLE);
            mVoice.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            mCountdownText.setVisibility(View.GONE);
            mLable.setVisibility(View.VISIBLE);
            mIcon.setImageResource(R.drawable.chat_voice_cancel);
            mLable.setText(StringResUtil.getString2(R.string.key_im_servicechat_voice_releasetocancel));
            mLable.setBackgroundResource(R.drawable.chat_shape_cancle_send);
        }

    }

    public void tooShort() {

        if (mDialog != null && mDialog.isShowing()) {

            mIcon.setVisibility(View.VISIBLE);
            mVoice.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            mCountdownText.setVisibility(View.GONE);
            mLable.setVisibility(View.VISIBLE);
            mIcon.setImageResource(R.drawable.chat_voice_to_short);
            mLable.setText(StringResUtil.getString2(R.string.imkit_record_tooshort));
            mLable.setBackground(null);
        }
    }

    public void countDownDialog() {
        if (mDialog != null && mDialog.isShowing()) {

            mIcon.setVisibility(View.GONE);
            mVoice.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            mCountdownText.setVisibility(View.VISIBLE);
            mLable.setVisibility(View.VISIBLE);

            // Only the first countdown message starts the self-posting timer at 10. Later ones
            // only reapply the visibility and label.
            if (!isCountDown) {
                isCountDown = true;
                updateCountDownText(10);
            }
            mLable.setText(StringResUtil.getString2(R.string.key_im_servicechat_voice_slipperytocancel));
            mLable.setBackground(null);
        }
    }

    public void dimissDialog() {
        if (mDialog != null && mDialog.isShowing()) {

            try {
                mDialog.dismiss();
                // Clearing the field makes the next show rebuild the dialog.
                mDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 更新声音大小
     *
     * @param level
     */
    public void updateVoiceLevel(int level) {

        LogUtils.d("audio updateVoiceLevel---" + level);
        // Skips updates once the dialog is gone, since the polling thread may still be sending
        // ticks.
        if (mDialog == null || !mDialog.isShowing()) {
            return;
        }

        switch (level) {
            case 1:
                mVoice.setImageResource(R.drawable.chat_v1);
                break;
            case 2:
                mVoice.setImageResource(R.drawable.chat_v2);
                break;
            case 3:
                mVoice.setImageResource(R.drawable.chat_v3);
                break;
            case 4:
                mVoice.setImageResource(R.drawable.chat_v4);
                break;
            case 5:
                mVoice.setImageResource(R.drawable.chat_v5);
                break;
            case 6:
                mVoice.setImageResource(R.drawable.chat_v6);
                break;
            case 7:
                mVoice.setImageResource(R.drawable.chat_v7);
                break;

            // Level values outside 1 to 7 fall back to the first image.
            default:
                mVoice.setImageResource(R.drawable.chat_v1);
                break;
        }
    }

    /**
     * Shows count, then reposts itself through the text view every 1000 ms with count minus one.
     * For example, 10 shows 10, 9, down to 1, and the call with 0 ends the chain.
     */
    private void updateCountDownText(final int count) {

        LogUtils.d("audio countDown--11-" + count);
        if (count <= 0) {
            return;
        }

        if (mCountdownText != null) {
            mCountdownText.setText(count + "");
            mCountdownText.postDelayed(new Runnable() {
                @Override
                public void run() {

                    LogUtils.d("audio countDown--22-" + count);
                    updateCountDownText(count - 1);
                }
            }, 1000);
        }

    }

    /**
     * Detaches both listeners from the shared audio manager and clears the singleton. This
     * instance must not be used afterwards, because its audio manager field is null.
     */
    public void clean() {

        if (mAudioManager != null) {
            mAudioManager.setOnAudioStageListener(null);
            mAudioManager.setAudioErrorListener(null);
            mAudioManager = null;
        }
        mContext = null;
        mInstance = null;
    }
}
