/*
 * Push-to-talk button that records voice through the chat client proxy: a long press calls stop
 * and then prepareRecord with the callback set by the app, and later touch events finish or cancel
 * that recording. While a finger is down, the button moves between state 1 (idle look), 2
 * (recording look plus showRecording) and 4 (cancel prompt plus wantToCancleRecord), depending on
 * whether the finger stays near it. While recording, a receiver listens for screen broadcasts so
 * that turning the screen off finishes the recording. The touch handler, the receiver and setState
 * share the recording flag and the state code, and resetState returns both to idle.
 */
package ctrip.android.chat.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.ctrip.im.callback.CTChatAudioFinishRecorderCallBack;

import ctrip.android.chat.R;
import ctrip.android.chat.bus.CTChatClientProxy;
import ctrip.foundation.util.LogUtil;

import org.jivesoftware.smack.util.LogUtils;

public class AudioRecordButton extends Button {
    
    /**
     * Current state code; setState handles only 1, 2 and 4, and starting at 1 makes an early
     * setState(1) a no-op.
     */
    private int state = 1;

    /**
     * Set only by the long press and cleared by resetState; the up, move and cancel branches skip
     * recorder calls while it is false.
     */
    private boolean recording;
    
    /**
     * Read when the long press fires, so it must be set before the user presses; setting it later
     * affects only the next recording.
     */
    private CTChatAudioFinishRecorderCallBack finishRecorderCallBack;
    
    /**
     * One receiver instance, registered on each long press and unregistered whenever a recording
     * ends.
     */
    ReceiverHandler receiver = null;
    
    private Context context;
    
    public AudioRecordButton(Context context) {
        this(context, null);
    }
    
    public AudioRecordButton(final Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        receiver = new ReceiverHandler();
        
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                recording = true;
                CTChatClientProxy.getInstance("ct_chat").stop();
                CTChatClientProxy.getInstance("ct_chat").prepareRecord(context,finishRecorderCallBack);
                registerListener();
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
    }

    public void setAudioFinishRecorderListener(CTChatAudioFinishRecorderCallBack callback) {
        finishRecorderCallBack = callback;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();
        
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            // A press shows the recording look and calls showRecording even before the long press
            // starts recording; lifting first resets to state 1.
            setState(2);
            break;
        case MotionEvent.ACTION_UP:
            if (!recording) {
                resetState();
                return super.onTouchEvent(event);
            }
            
            LogUtils.d("audio ACTION_UP:" + state);
            
            /**
             * 已经出了范围 取消录音
             */
            if (state == 4){
                // State 4 means the last move left the area, so the recording is discarded instead
                // of sent.
                CTChatClientProxy.getInstance("ct_chat").cancelRecord(context);
                unregisterListener();
            } else {
                CTChatClientProxy.getInstance("ct_chat").finishRecord(context);
                unregisterListener();
            }
            
            resetState();
            break;
        case MotionEvent.ACTION_MOVE:
            if (recording) {
                // Each move re-checks the zone, so sliding back inside turns a pending cancel into
                // a normal finish.
                if (isOutOfBounds(x, y)) {
                    setState(4);
                } else {
                    setState(2);
                }
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            if (recording) {
                CTChatClientProxy.getInstance("ct_chat").cancelRecord(context);
                unregisterListener();
            }
            resetState();
            break;
        default:
            break;
        }

        return super.onTouchEvent(event);
    }

    private void resetState() {
        recording = false;
        setState(1);
    }

    // Outside the button horizontally, or more than 50px above or below it
    private boolean isOutOfBounds(int x, int y) {
        int mWidth = getWidth();
        int k = -50;
        // With a height of 120, y from -50 to 170 is inside; y = 171 or x = -1 is out.
        int l = getHeight() + 50;
        return ((x < 0) || (x > mWidth) || (y < k) || (y > l));
    }

    private void setState(int state) {
        // Views change only on a real transition, so repeated moves in one zone do not call
        // showRecording or wantToCancleRecord again.
        if (this.state != state) {
            this.state = state;
            switch (this.state) {
            case 1:
                setBackgroundResource(R.drawable.chat_button_record_normal);
                setText(R.string.chat_record_normal);
                LogUtil.d("chat_record","state : " + this.state + " text : " + getText());
                break;
            case 2:
                setBackgroundResource(R.drawable.chat_button_recording);
                setText(R.string.chat_recording);
                CTChatClientProxy.getInstance("ct_chat").showRecording(context);
                LogUtil.d("chat_record","state : " + this.state + " text : " + getText());
                break;
            case 4:
                setBackgroundResource(R.drawable.chat_button_recording);
                // The cancel state keeps the recording background but shows the idle text.
                setText(R.string.chat_record_normal);
                CTChatClientProxy.getInstance("ct_chat").wantToCancleRecord(context);
                LogUtil.d("chat_record","state : " + this.state + " text : " + getText());
                break;
            default:
                break;
            }
        }
    }
    
    public void unregisterListener() {
        try {
            // Exceptions are ignored, for example the IllegalArgumentException from unregistering
            // a receiver that is no longer registered.
            context.unregisterReceiver(receiver);
        } catch(Exception e) {}
    }
    
    private void registerListener() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(receiver, filter);
    }

    private class ReceiverHandler extends BroadcastReceiver {
        private String lastAction = null;
        
        @Override
        public void onReceive(Context context, Intent intent) {
            lastAction = intent.getAction();
            
            if (Intent.ACTION_SCREEN_ON.equals(lastAction)) {
            } else if (Intent.ACTION_SCREEN_OFF.equals(lastAction)) {
                // Screen off finishes (sends) the recording; resetting clears the recording flag,
                // so a later touch up does no recorder work.
                CTChatClientProxy.getInstance("ct_chat").finishRecord(AudioRecordButton.this.context);
                unregisterListener();
                resetState();
            } else if (Intent.ACTION_USER_PRESENT.equals(lastAction)) {
            }
        }
    }

}
