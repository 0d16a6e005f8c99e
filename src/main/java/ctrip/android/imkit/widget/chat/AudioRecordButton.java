/*
 * A hold-to-talk button that runs a voice recording through RecordManager. A long press (once
 * RECORD_AUDIO is granted on API 23+) stops playback, prepares recording with the callback from
 * setAudioFinishRecorderListener, registers a screen broadcast receiver and enters the recording
 * state. Later touch moves switch between recording and want-to-cancel, and lifting or cancelling
 * the gesture either cancels or finishes the recording. mCurrentState and isOnLongClick are shared
 * by the long-click listener, onTouchEvent, onError and the receiver, and each of these stop paths
 * unregisters the receiver and then calls reset. The callback must be set before the long press,
 * because prepareAudio reads mListener at that moment.
 */
package ctrip.android.imkit.widget.chat;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.dependent.ChatVoIPManager;
import ctrip.android.imkit.manager.RecordManager;
import ctrip.android.imkit.utils.IMPermissionUtils;
import ctrip.android.imlib.sdk.callback.IMAudioRecordCallBack;
import ctrip.android.imlib.sdk.support.audio.CTChatAudioManager;
import ctrip.android.imlib.sdk.support.audio.CTChatPlayerManager;
import ctrip.android.imlib.sdk.utils.LogUtils;
import ctrip.android.kit.widget.IMButton;

public class AudioRecordButton extends IMButton implements CTChatAudioManager.OnAudioErrorListener {
    /**
     * Extra margin, in the same pixel units as MotionEvent.getY, allowed above and below the
     * button before a drag counts as a cancel; there is no such margin to the left or right.
     */
    private static final int DISTANCE_Y_CANCEL = 50;
    private static final int STATE_NORMAL = 1;
    private static final int STATE_RECORDING = 2;
    private static final int STATE_WANT_TO_CANCEL = 4;
    private static final int STATE_FINISHED = 3;
    /**
     * Starts as STATE_NORMAL, so the first reset call is a no-op in changeState.
     */
    private int mCurrentState = STATE_NORMAL;
    /**
     * True only from a granted long press until reset; it gates all recording handling in
     * onTouchEvent, so plain taps fall through to normal button behaviour.
     */
    private boolean isOnLongClick;
    private IMAudioRecordCallBack mListener;
    private Context mContext;
    /**
     * One receiver instance is created per button and reused for each register and unregister
     * cycle.
     */
    private ScreenReceiver mScreenReceiver =null;
    public AudioRecordButton(Context context) {
        this(context, null);
    }

    public AudioRecordButton(final Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mScreenReceiver =new ScreenReceiver();

        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // On API 23+ without microphone permission, it only requests it (request code 1)
                // and does not record; the user has to long-press again after granting.
                if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.M&&!IMPermissionUtils.hasSelfPermissions(context,Manifest.permission.RECORD_AUDIO)){
                    // The cast requires the button's context to be an Activity, otherwise it
                    // throws ClassCastException.
                    IMPermissionUtils.requestPermissions((Activity) context,1,Manifest.permission.RECORD_AUDIO);
                }else{
                    // Set before changeState so that the following MOVE, UP and CANCEL events are
                    // handled as part of a recording.
                    isOnLongClick = true;
                    // 按住，先停止上一次语音播放
                    CTChatPlayerManager.getInstance(context).stop();
                    // mListener is handed over here, so a listener set after this point is not
                    // used for this recording.
                    RecordManager.getInstance(context).prepareAudio(context, mListener);
                    // 注册公屏熄灭&&用户离开
                    registerListener();
                    // Entering STATE_RECORDING also shows the recording dialog through
                    // RecordManager.
                    changeState(STATE_RECORDING);
                }
                return false;
            }
        });

        // Audio errors reported by RecordManager come back to onError, which cancels the recording
        // and resets the button.
        RecordManager.getInstance(context).setAudioErrorListener(this);
    }

    public void setAudioFinishRecorderListener(IMAudioRecordCallBack listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // During a P2P VoIP call the press is refused: returning false on ACTION_DOWN
                // means the view gets no further events of this gesture, and skipping super means
                // no long click can fire.
                if (ChatVoIPManager.isP2PCalling(getContext())) {
                    ChatCommonUtil.showToast(R.string.key_im_servicechat_voip_callingnow);
                    return false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isOnLongClick) {
                    // Called on every move, but changeState only acts when the zone actually
                    // changes.
                    if (wantToCancel(x, y)) {
                        changeState(STATE_WANT_TO_CANCEL);
                    } else {
                        changeState(STATE_RECORDING);
                    }
                }

                break;
            case MotionEvent.ACTION_UP:
                // Without a long press the release is an ordinary click, handled by super after
                // clearing state.
                if (!isOnLongClick) {
                    reset();
                    return super.onTouchEvent(event);
                }
                LogUtils.d("audio ACTION_UP:" + mCurrentState);
                // The last state set by MOVE decides the outcome: in the cancel zone the audio is
                // discarded, anywhere else it is finished and kept.
                if (mCurrentState == STATE_WANT_TO_CANCEL) {
                    RecordManager.getInstance(mContext).cancelRecord(getContext());
                    unregisterListener();
                } else {
                    RecordManager.getInstance(mContext).finishRecord(getContext());
                    unregisterListener();
                }
                reset();
                break;
            case MotionEvent.ACTION_CANCEL:
                // 非长按时按普通按钮处理
                if (!isOnLongClick) {
                    reset();
                    return super.onTouchEvent(event);
                }
                LogUtils.d("audio ACTION_CANCEL:" + mCurrentState);
                // A gesture cancelled by the system still keeps the recording unless the finger
                // was last in the cancel zone.
                if (mCurrentState == STATE_WANT_TO_CANCEL) {
                    RecordManager.getInstance(mContext).cancelRecord(getContext());
                    unregisterListener();
                } else {
                    RecordManager.getInstance(mContext).finishRecord(getContext());
                    unregisterListener();
                }
                reset();
                break;
            default:
                break;
        }
        // DOWN and MOVE still reach super so pressed state and long-click detection keep working.
        return super.onTouchEvent(event);
    }

    /**
     * Also called from onError, the screen-off receiver and clean, so any of them returns the
     * button to its idle look.
     */
    public void reset() {
        isOnLongClick = false;
        changeState(STATE_NORMAL);
    }

    private boolean wantToCancel(int x, int y) {
        // Example on a 200x100 button: y = -40 stays recording, y = -60 is below -50 and cancels,
        // y = 160 is past 100 + 50 and cancels, and x = -1 cancels with no margin.
        return x < 0 || x > getWidth() || y < -DISTANCE_Y_CANCEL || y > getHeight() + DISTANCE_Y_CANCEL;
    }

    private void changeState(int state) {
        // Only real transitions take effect, so repeated moves inside one zone do not reopen the
        // dialogs.
        if (mCurrentState != state) {
            mCurrentState = state;
            switch (mCurrentState) {
                case STATE_NORMAL:
                    setBackgroundResource(R.drawable.chat_button_record_normal);
                    setText(R.string.key_common_button_hotelchat_hold_down_speak);
                    LogUtils.d("chat_record", "state : " + mCurrentState + " text : " + getText());
                    break;
                case STATE_RECORDING:
                    setBackgroundResource(R.drawable.chat_button_recording);
                    setText(R.string.key_common_button_hotelchat_hold_up_stop);
                    // Each entry into recording, including a return from the cancel zone, asks
                    // RecordManager for the recording dialog.
                    RecordManager.getInstance(mContext).recordingDialog(mContext);
                    LogUtils.d("chat_record", "state : " + mCurrentState + " text : " + getText());
                    break;
                case STATE_WANT_TO_CANCEL:
                    setBackgroundResource(R.drawable.chat_button_recording);
                    setText(R.string.key_common_button_hotelchat_hold_down_speak);
                    RecordManager.getInstance(mContext).wantToCancelRecordDialog(mContext);
                    LogUtils.d("chat_record", "state : " + mCurrentState + " text : " + getText());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onError() {
        if (getContext() != null) {
            // An error discards the recording rather than finishing it.
            RecordManager.getInstance(mContext).cancelRecord(getContext());
            unregisterListener();
            reset();
        }
    }

    /**
     * 解除屏幕亮灭及解锁广播监听
     */
    public void unregisterListener() {
        // unregisterReceiver throws when the receiver is not registered, which happens when paths
        // overlap (for example clean after a finished recording); the exception is only logged.
        try {
            mContext.unregisterReceiver(mScreenReceiver);
        } catch (Exception e) {
            LogUtils.e("error at unregisterListener AudioRecordButton", e.getMessage());
        }
    }

    /**
     * 注册屏幕亮灭及解锁广播监听
     */
    private void registerListener() {
        // All three actions are received, but only ACTION_SCREEN_OFF triggers any work.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        try {
            // Registered on mContext on each granted long press and removed by unregisterListener
            // on every stop path.
            mContext.registerReceiver(mScreenReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 锁屏广播类
     */
    private class ScreenReceiver extends BroadcastReceiver {
        private String action = null;

        @Override
        public void onReceive(final Context context, Intent intent) {
            action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {

            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) { //锁屏
                // Turning the screen off finishes and keeps the recording, then resets; a later
                // ACTION_UP then sees isOnLongClick false and acts as a plain release.
                RecordManager.getInstance(context).finishRecord(context);
                unregisterListener();
                reset();

            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {

            }
        }
    }

    /**
     * unregisterListener and reset must run before mContext is cleared; after clean, calls that go
     * through mContext get null, so the button should not be used for recording again.
     */
    public void clean() {
        unregisterListener();
        reset();
        RecordManager.getInstance(mContext).removeRecordManager();
        RecordManager.getInstance(mContext).clean();
        mContext = null;
    }
}
