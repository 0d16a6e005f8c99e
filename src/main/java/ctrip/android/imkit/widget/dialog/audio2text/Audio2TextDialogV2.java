/*
 * Shows a full-width dialog at the bottom of the screen that records speech through the shared
 * Audio2TextManager while a finger is held down. The horizontal position of the finger picks one
 * of three outcomes: the left third cancels, the middle third sends voice and the right third
 * sends the recognized text. show() sets needStart, and the show listener then resets the views
 * and starts the engine. The engine callbacks start a 60-second countdown, stream recognized text
 * into a five-line scroll area and, when recording ends, pass the result to OnResultListener based
 * on currentState and the time elapsed. Lifting the finger or the countdown running out both go
 * through finalEndAction, which stops the engine with a type code.
 */
package ctrip.android.imkit.widget.dialog.audio2text;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

import com.airbnb.lottie.LottieAnimationView;
import com.ctrip.lib.speechrecognizer.model.SRConfig;
import com.ctrip.lib.speechrecognizer.utils.DebugLog;
import com.ctrip.lib.speechrecognizer.utils.SDKEnvironment;
import com.ctrip.lib.speechrecognizer.v2.engine.Audio2TextManager;

import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.widget.IconFontView;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.constant.EnvType;
import ctrip.android.imlib.sdk.login.IMLoginInfo;
import ctrip.android.imlib.sdk.login.IMLoginService;
import ctrip.android.imlib.sdk.manager.IMLoginManager;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.widget.IMTextView;

import java.util.HashMap;
import java.util.Map;

public class Audio2TextDialogV2 extends Dialog implements View.OnTouchListener {

    private ScrollView resultScrollView;
    private IMTextView timeTextView;
    private IMSpectrumView voiceView;
    private View initLayout;
    private View stateLayout;

    private LinearLayout actionLayout;
    private IMTextView resultTextView;

    private IconFontView cancelView;
    private IconFontView audioView;
    private IconFontView textView;

    private IMTextView audioTipView;
    private IMTextView textTipView;
    private IMTextView cancelTipView;

    private LottieAnimationView progressView;

    /**
     * Minimum recording length in milliseconds; anything shorter is stopped with code 1 and ends
     * in the too-short toast.
     */
    private final long MIN_TIME = 800;

    /**
     * These three values are the touch regions set in onTouch; a currentState of -1 means no
     * region has been touched yet.
     */
    public static final int state_audio = 0;
    public static final int state_text = 1;
    public static final int state_cancel = 2;
    private int screenWidth;
    private int currentState = -1;

    private final String bizType ;
    private final String sessionId ;

    private String audioText = "";
    private CountDownTimer timer;
    private OnResultListener listener;
    /**
     * Set to true only by show() and cleared by finalEndAction; the show listener starts recording
     * only while it is true.
     */
    private boolean needStart = false;
    /**
     * Stamped by startTimer when the engine reports that recording has started, and by
     * finalEndAction for endTime; -1 means not yet stamped, and both are reset to -1 by
     * resetState.
     */
    private long startTime = -1;
    private long endTime = -1;
    /**
     * bizType and sessionId are used only as properties of the end-of-recording trace.
     */
    public Audio2TextDialogV2(@NonNull Context context,String bizType,String sessionId) {
        super(context, R.style.imkitBottomDialog);
        this.bizType=bizType;
        this.sessionId=sessionId;
    }

    public void setOnResultListener(OnResultListener listener) {
        this.listener = listener;
    }

    /**
     * Pixel width of the default display; it sets the window width and the thirds used by onTouch.
     */
    private int getScreenWidth(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = View.inflate(getContext(), R.layout.imkit_dialog_audio_text, null);
        setContentView(view);
        setCanceledOnTouchOutside(false);

        timeTextView = (IMTextView) view.findViewById(R.id.tv_time);
        actionLayout = (LinearLayout) view.findViewById(R.id.ll_action);
        resultTextView = (IMTextView) view.findViewById(R.id.tv_text);
        cancelView = (IconFontView) view.findViewById(R.id.tv_cancel);
        audioView = (IconFontView) view.findViewById(R.id.tv_record);
        textView = (IconFontView) view.findViewById(R.id.tv_audio_text);
        audioTipView = (IMTextView) view.findViewById(R.id.tv_audio_tip);
        textTipView = (IMTextView) view.findViewById(R.id.tv_text_tip);
        cancelTipView = (IMTextView) view.findViewById(R.id.tv_cancel_tip);
        resultScrollView = (ScrollView) view.findViewById(R.id.scroll_result);
        voiceView = (IMSpectrumView) view.findViewById(R.id.sv_audio);
        initLayout = view.findViewById(R.id.ll_init);
        stateLayout = view.findViewById(R.id.ll_state);


        progressView = (LottieAnimationView) view.findViewById(R.id.progressbar_text);
        // Fixes the scroll area at five text lines plus padding, e.g. a line of 20px with 10px
        // padding top and bottom gives 5*20+10+10 = 120px.
        Paint.FontMetrics metrics = resultTextView.getPaint().getFontMetrics();
        int height = (int) (5 * (metrics.bottom - metrics.top) + resultScrollView.getPaddingTop() + resultScrollView.getPaddingBottom());
        ViewGroup.LayoutParams layoutParams = resultScrollView.getLayoutParams();
        layoutParams.height = height;
        resultScrollView.setLayoutParams(layoutParams);

        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        screenWidth = getScreenWidth(getContext());
        lp.width = screenWidth;
        lp.gravity = Gravity.BOTTOM;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);


        // The views are reset on every show. If finalEndAction has already cleared needStart, the
        // dialog closes again instead of starting a new recording.
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                resetState();
                if (needStart) {
                    Log.i("chencc", "start record");
                    startRecord();
                } else {
                    Log.i("chencc", "start record to dismiss");
                    dismiss();
                }
            }
        });

        // Registers the callback on the shared manager instance; it refers to this dialog's views,
        // so onCreate must have run before any event arrives.
        Audio2TextManager.getInstance().setAudioTextCallback(new Audio2TextManager.AudioTextCallback() {
            @Override
            public void onStartRecord() {
                // startTimer stamps startTime, which the later duration checks depend on.
                startTimer();
                initLayout.setVisibility(View.INVISIBLE);
                stateLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onEndRecord() {
                // Maps the region where the finger ended to the label used by the trace.
                String endType = "" ;
                switch (currentState) {
                    case state_audio:
                        endType = "voice";
                        break;
                    case state_cancel:
                        endType = "cancel";
                        break;
                    case state_text:
                        endType = "text";
                        break;
                    default:
                        endType = "unknow";
                        break;
                }
                // Elapsed milliseconds, or 0 when recording never started or lasted 800ms or less,
                // e.g. start 1000 and end 3500 gives 2500.
                int secs = (startTime > 0 && (endTime - startTime) > MIN_TIME) ? Math.round(endTime - startTime) : 0;
                logEndRecordAction(endType,secs);

            }

            @Override
            public void onEnd(String path, int reTime) {
                // Dismisses first and then sends a result only if both timestamps are set and more
                // than 800ms passed. State audio sends the file, state text sends the text, and
                // any other state sends nothing. Every shorter or unstamped recording shows the
                // too-short toast, whatever the state.
                dismiss();
                if (startTime > 0 && endTime > 0 && (endTime - startTime) > MIN_TIME) {
                    if (currentState == state_audio) {
                        onSendAudio(path);
                    } else if (currentState == state_text) {
                        onSendText();
                    }
                } else {
                    ChatCommonUtil.showToast(R.string.imkit_record_tooshort);
                }
            }

            @Override
            public void onText(String path, String text) {
                // Replaces the text rather than appending to it. The scroll is posted so that it
                // runs after layout, when the measured heights include the new text.
                audioText = text;
                resultTextView.setText(text);
                resultTextView.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollToBottom();
                    }
                });
            }

            @Override
            public void onError(String error) {
            }

            @Override
            public void onVolumeChanged(double volume) {
                // The spectrum is hidden during the last 10 seconds of the countdown, so volume
                // updates stop then.
                if (voiceView.getVisibility() == View.VISIBLE) {
                    voiceView.setVoiceSize((int) volume);
                }
            }
        });

        DebugLog.DEBUG = false;
    }

    /**
     * second is in milliseconds: serverResult is "Y" above 800, and secs formats the value as
     * seconds, e.g. 2500 becomes "2.500".
     */
    private void logEndRecordAction(String endType,int second){
        Map<String,String> properties = new HashMap<>();
        properties.put("biztype",this.bizType);
        properties.put("sessionid",sessionId);
        properties.put("endType",endType);
        properties.put("serverResult",second>MIN_TIME?"Y":"N");
        properties.put("secs",String.format("%.3f",second*1.0f/1000));
        IMActionLogUtil.logTrace("c_implus_voice2text_finish",properties);

    }

    @Override
    public void show() {
        // needStart must be set before super.show() so that the show listener sees it.
        needStart = true;
        super.show();
    }

    /**
     * Returns 1 for FAT, 2 for UAT and 3 for anything else; getConfig only treats 1 specially, so
     * UAT uses the PRO speech environment.
     */
    private int getState() {
        if (IMSDK.getSDKOptions().envType == EnvType.FAT) {
            return 1;//测试
        } else if (IMSDK.getSDKOptions().envType == EnvType.UAT) {
            return 2;//测试
        } else {
            return 3;//生产
        }
    }

    /**
     * Builds the recognizer config from the current account id and login token, with the token
     * empty when there is no login info. Outside FAT it also traces whether a token and a uid are
     * present.
     */
    private SRConfig getConfig() {
        int state = getState();
        SRConfig sConfig = null;
        if (state == 1) {
            String token = "";
            IMLoginInfo info = IMLoginManager.instance().currentLoginInfo();
            if (info != null) {
                token = info.getToken();
            }
            final String uid = IMSDK.getService(IMLoginService.class).currentAccount();
            sConfig = new SRConfig(SDKEnvironment.FAT, "basebiz_im", uid, token, false, false);
        } else {
            String token = "";
            IMLoginInfo info = IMLoginManager.instance().currentLoginInfo();
            if (info != null) {
                token = info.getToken();
            }
            final String uid = IMSDK.getService(IMLoginService.class).currentAccount();
            sConfig = new SRConfig(SDKEnvironment.PRO, "basebiz_im", uid, token, false, false);
            Map<String, String> properties = new HashMap<>();
            // only whether a token exists is traced, never the token itself
            properties.put("auth", String.valueOf(!TextUtils.isEmpty(token)));
            properties.put("hasUid", String.valueOf(!TextUtils.isEmpty(uid)));
            IMActionLogUtil.logDevTrace("dev_im_speech_init", properties);
        }
        return sConfig;
    }

    /**
     * Offset equals text height minus viewport height plus padding, e.g. text 300, scroll view
     * 120, padding 10+10 gives 200, which shows the last lines.
     */
    private void scrollToBottom() {
        int offset = resultTextView.getMeasuredHeight() - resultScrollView.getMeasuredHeight()
                + resultScrollView.getPaddingTop() + resultScrollView.getPaddingBottom();
        resultScrollView.scrollTo(0, offset);
    }

    /**
     * Initializes the manager again with a fresh config before every start, so token changes
     * between recordings are picked up.
     */
    private void startRecord() {
        SRConfig sConfig = getConfig();
        Audio2TextManager.getInstance().init(getContext(), sConfig);
        Audio2TextManager.getInstance().start();
    }

    /**
     * The countdown is cancelled before the engine stops, so onFinish cannot call finalEndAction a
     * second time.
     */
    private void endRecord(int type) {
        Log.i("chencc", "end record");
        endTimer();
        Audio2TextManager.getInstance().stop(type);
    }


    /**
     * Returns early when onCreate has not bound the views yet. Setting currentState back to -1
     * makes the first touch apply its styling even if it lands in the same region as last time.
     */
    private void resetState() {
        if (textView == null) {
            return;
        }
        startTime = -1;
        endTime = -1;
        textView.setCode(getContext().getString(R.string.imkit_audio_to_text));
        resultTextView.setText("");
        audioText = "";
        resultTextView.scrollTo(0, 0);
        timeTextView.setVisibility(View.INVISIBLE);

        voiceView.setVisibility(View.VISIBLE);
        initLayout.setVisibility(View.VISIBLE);
        stateLayout.setVisibility(View.INVISIBLE);

        cancelView.setTextColor(getContext().getResources().getColor(R.color.imkit_565B66));
        audioView.setTextColor(getContext().getResources().getColor(R.color.imkit_565B66));
        progressView.setVisibility(View.INVISIBLE);
        currentState = -1;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Uses raw screen x against thirds of screenWidth, e.g. a width of 1080 gives below 360
        // cancel, below 720 audio and otherwise text. Every event, moves included, updates the
        // state, and returning true keeps the gesture stream coming here.
        final float x = event.getRawX();
        float rate = 1.0f / 3;
        float threshold1 = screenWidth * rate;
        float threshold2 = threshold1 * 2;
        if (x < threshold1) {
            changeState(state_cancel);
        } else if (x < threshold2) {
            changeState(state_audio);
        } else {
            changeState(state_text);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            finalEndAction();
        }
        return true;
    }

    /**
     * Clears needStart and stamps endTime. With no listener the dialog is only dismissed. Cancel
     * stops with code 0, dismisses and notifies at once, while audio and text wait for onEnd. A
     * currentState of -1 does nothing here.
     */
    private void finalEndAction() {
        needStart = false;
        endTime = System.currentTimeMillis();
        if (listener != null) {
            switch (currentState) {
                case state_cancel:
                    endRecord(0);
                    dismiss();
                    listener.onCancel();
                    break;
                case state_audio:
                case state_text:
                    // Example: startTime 1000 and endTime 1500 give 500ms, below 800, so the
                    // engine is stopped with code 1.
                    if (startTime < 0 || (endTime - startTime) < MIN_TIME) {
                        endRecord(1);
                    } else {
                        endRecord(2);
                    }
                    break;
            }
        } else {
            dismiss();
        }
    }


    private void onSendText() {
        // Sends the displayed text, which is the latest text delivered by onText.
        listener.onSendText(resultTextView.getText().toString());
    }

    /**
     * A file path is required. When recognition produced text the audio and text are sent
     * together; otherwise only the audio is sent, with time 0.
     */
    private void onSendAudio(String audioPath) {
        if (TextUtils.isEmpty(audioPath)) {
            return;
        }
        if (listener != null) {
            String text = resultTextView.getText().toString();
            if (TextUtils.isEmpty(text)) {
                listener.onSendAudio(audioPath, 0);
            } else {
                listener.onSendAudioText(audioPath, text);
            }
        }
    }

    /**
     * Returns early for an unchanged state, so move events within the same third do not restyle
     * the views. Only the audio state keeps the other tips visible, as hints for where to slide.
     */
    private void changeState(int state) {
        if (currentState == state) {
            return;
        }
        currentState = state;
        if (currentState == state_audio) {
            textTipView.setText(R.string.imkit_audio_text_send_text);
            cancelTipView.setText(R.string.imkit_audio_text_cancel);
            setTextState(Pair.create(audioView, audioTipView), true,
                    Pair.create(cancelView, cancelTipView), Pair.create(textView, textTipView));
        } else if (currentState == state_text) {
            textTipView.setText(R.string.imkit_audio_translate_to_text);
            setTextState(Pair.create(textView, textTipView), false,
                    Pair.create(cancelView, cancelTipView), Pair.create(audioView, audioTipView));
        } else if (currentState == state_cancel) {
            cancelTipView.setText(R.string.imkit_audio_text_press_cancel);
            setTextState(Pair.create(cancelView, cancelTipView), false,
                    Pair.create(textView, textTipView), Pair.create(audioView, audioTipView));
        }
    }

    /**
     * Truncates toward zero, unlike the rounding dp2px in IMSpectrumView.
     */
    private int dp2px(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * The active tip gets 15sp dark text with 16dp bottom padding and its icon turns white on the
     * highlight shape. Each inactive pair gets 13sp grey text, 16dp top padding and the disabled
     * shape, and its tip is shown only when hasSec is true.
     */
    private void setTextState(Pair<IconFontView, IMTextView> enablePair, boolean hasSec,
                              Pair<IconFontView, IMTextView>... disablePairs) {
        enablePair.second.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        enablePair.second.setVisibility(View.VISIBLE);
        enablePair.second.setPadding(0, 0, 0, dp2px(getContext(), 16f));
        enablePair.second.setTextColor(getContext().getResources().getColor(R.color.imkit_333333));

        enablePair.first.setTextColor(Color.WHITE);
        enablePair.first.setBackgroundResource(R.drawable.imkit_shape_audio_to_texts);

        if (disablePairs != null) {
            for (Pair<IconFontView, IMTextView> pair : disablePairs) {
                pair.second.setTextColor(getContext().getResources().getColor(R.color.imkit_999999));
                pair.second.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
                pair.second.setPadding(0, dp2px(getContext(), 16f), 0, 0);
                pair.second.setVisibility(hasSec ? View.VISIBLE : View.INVISIBLE);
                pair.first.setTextColor(getContext().getResources().getColor(R.color.imkit_565B66));
                pair.first.setBackgroundResource(R.drawable.imkit_shape_audio_to_text_unenable);
            }
        }
    }

    /**
     * Stamps startTime and cancels any earlier countdown before starting a new 60s one that ticks
     * every 500ms. Above 10s the spectrum shows; at or below 10s the rounded seconds left are
     * shown instead, e.g. 9400ms shows 9.
     */
    private void startTimer() {
        startTime = System.currentTimeMillis();
        endTimer();
        timer = new CountDownTimer(60000, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                DebugLog.log("time reset:" + millisUntilFinished);
                if (millisUntilFinished > 10000) {
                    voiceView.setVisibility(View.VISIBLE);
                    timeTextView.setVisibility(View.INVISIBLE);
                } else {
                    timeTextView.setText(String.format(StringResUtil.getString2(R.string.imkit_audio_text_counting), (int) Math.round(millisUntilFinished * 1.0 / 1000)));
                    timeTextView.setVisibility(View.VISIBLE);
                    voiceView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onFinish() {
                timeTextView.setText(String.format(StringResUtil.getString2(R.string.imkit_audio_text_counting), 0));
                timeTextView.setVisibility(View.VISIBLE);
                voiceView.setVisibility(View.INVISIBLE);
                // Running out of time ends the recording as if the finger had been lifted in the
                // current region.
                finalEndAction();
            }
        };
        timer.start();
    }

    /**
     * Can be called repeatedly; the null check makes later calls no-ops.
     */
    private void endTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }


    /**
     * This dialog always passes 0 as the time of onSendAudio.
     */
    public interface OnResultListener {
        void onSendText(String text);

        void onSendAudio(String path, int time);

        void onSendAudioText(String path, String text);

        void onCancel();
    }
}
