/*
 * Shows a two-phase countdown: time left until a start moment (PRE), then time left until an end
 * moment (SALE), then FINISH. The constructor reads layout, colours, backgrounds and texts from
 * XML attributes. onFinishInflate finds the status and timing text views and creates the tick
 * listener. start turns the relative durations into deadlines on the elapsedRealtime clock and
 * registers with the shared IMKitTimerManager. Each tick recomputes what remains and calls
 * setTimeText, which picks the status, updates both views and tells the listener about changes. On
 * reaching FINISH it calls stop, which unregisters and resets the state.
 */
package ctrip.android.imkit.widget.timer;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.widget.IMTextView;

/**
 * 计时器layout
 */
public class IMKitTimerView  extends LinearLayout {
    private final static String TAG = "IMKitTimerView";
    private IMTextView mStatus;                 //倒计时状态
    private IMTextView mTiming;                 //倒计时内容
    private IMKitTimerManager.TimerListener timerListener;

    private int preTextColor           = 0xffffffff;   //外部可设置
    private int saleTextColor          = 0xffff6913;   //外部可设置
    private int endTextColor           = 0xffffffff;   //外部可设置
    private int preStatusColor           = 0xffffffff;   //外部可设置
    private int saleStatusColor          = 0xffffffff;   //外部可设置
    private int endStatusColor           = 0xffffffff;   //外部可设置
    private int preTextBG          = 0;   //外部可设置,0不设置该属性
    private int saleTextBG         = R.drawable.chat_item_bargain_timer_bg; //外部可设置
    private int endTextBG          = 0;   //外部可设置
    private boolean needTextBG = true;

    private boolean mRunning = false;
    private String preText;         //外部可设置
    private String saleText;         //外部可设置
    private String endText;         //外部可设置

    /**
     * Milliseconds remaining until the start and end moments, recalculated on every tick.
     */
    private long timeToStart = 0;
    private long timeToEnd = 0;

    private TimerStatus timerStatus;
    private TimerStatueListener listener;

    private static final long mMillsPerSecond = 1000;
    private static final long mMillsPerMin    = 1000 * 60;
    private static final long mMillsPerHour   = 1000 * 60 * 60;
    private static final long mMillsPerDay    = 1000 * 60 * 60 * 24;



    /**
     * Deadlines in elapsedRealtime milliseconds; Long.MIN_VALUE marks a view that is not counting.
     */
    private long absoluteStartFlag = Long.MIN_VALUE;          //开始的绝对时间戳
    private long absoluteEndFlag = Long.MIN_VALUE;




    public IMKitTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.IMKitTimerView);

        int layoutID = typedArray.getResourceId(R.styleable.IMKitTimerView_im_timer_layout, 0);
        if (layoutID != 0){
            LayoutInflater.from(context).inflate(layoutID, this, true);
        }

        preTextColor = typedArray.getColor(R.styleable.IMKitTimerView_im_timer_pre_text_color, preTextColor);
        saleTextColor = typedArray.getColor(R.styleable.IMKitTimerView_im_timer_sale_text_color, saleTextColor);
        endTextColor = typedArray.getColor(R.styleable.IMKitTimerView_im_timer_end_text_color, endTextColor);
        // The status colours come from the same attributes as the timing text colours, so any
        // colour set in XML applies to both views. Only the built-in sale defaults differ: white
        // status text against orange timing text.
        preStatusColor = typedArray.getColor(R.styleable.IMKitTimerView_im_timer_pre_text_color, preStatusColor);
        saleStatusColor = typedArray.getColor(R.styleable.IMKitTimerView_im_timer_sale_text_color, saleStatusColor);
        endStatusColor = typedArray.getColor(R.styleable.IMKitTimerView_im_timer_end_text_color,endStatusColor);

        needTextBG = typedArray.getBoolean(R.styleable.IMKitTimerView_im_timer_need_text_bg, needTextBG);
        // When needTextBG is false, these fields keep their defaults, but getTextBG returns 0
        // regardless.
        if(needTextBG){
            preTextBG = typedArray.getResourceId(R.styleable.IMKitTimerView_im_timer_pre_text_bg,preTextBG);
            saleTextBG = typedArray.getResourceId(R.styleable.IMKitTimerView_im_timer_sale_text_bg, saleTextBG);
            endTextBG = typedArray.getResourceId(R.styleable.IMKitTimerView_im_timer_end_text_bg, endTextBG);
        }

        preText = typedArray.getString(R.styleable.IMKitTimerView_im_timer_pre_text);
        if(TextUtils.isEmpty(preText)){
            // Missing or empty text attributes fall back to string resources.
            preText = StringResUtil.getString2(R.string.key_im_servicechat_starttime);
        }
        saleText = typedArray.getString(R.styleable.IMKitTimerView_im_timer_sale_text);
        if(TextUtils.isEmpty(saleText)){
            saleText = StringResUtil.getString2(R.string.key_im_servicechat_endtime);
        }
        endText = typedArray.getString(R.styleable.IMKitTimerView_im_timer_end_text);
        if(TextUtils.isEmpty(endText)){
            endText = StringResUtil.getString2(R.string.key_im_servicechat_voip_over);
        }

        typedArray.recycle();
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mStatus = (IMTextView)findViewById(R.id.timer_status);
        mTiming = (IMTextView)findViewById(R.id.timer_timing);

        // timerListener stays null until inflation finishes, and setTimeText dereferences mStatus
        // and mTiming, so start must not be called before onFinishInflate.
        timerListener = new IMKitTimerManager.TimerListener() {
            @Override
            public void onTick() {
                // Remaining time is derived from the fixed deadlines instead of subtracting 1000
                // per tick, so late or skipped ticks cause no drift.
                long currentTime = getTimeStamp();
                timeToStart = absoluteStartFlag - currentTime;
                timeToEnd = absoluteEndFlag - currentTime;
                setTimeText();
            }
        };
    }



    public TimerStatus start(long timeToStart , long timeToSale, TimerStatueListener listener){
        return start(timeToStart, timeToSale,preText,saleText,endText,listener);
    }


    public TimerStatus start(long timeToStart , long timeToSale, String preText, String saleText, String endText, TimerStatueListener listener){

        // stop resets timerStatus to null, so the first setTimeText of a new run always reports a
        // change from null to the new status.
        stop();
        this.timeToStart = timeToStart;
        this.timeToEnd = timeToSale;
        this.preText = preText;
        this.saleText = saleText;
        this.endText = endText;
        this.listener = listener;
        // If the countdown is already finished, for example start(0, 500, …), setTimeText reports
        // FINISH, calls stop and returns false. Nothing is registered then, and start returns null
        // because stop cleared timerStatus.
        if(setTimeText()){
            if(!mRunning){
                LogUtil.d(TAG,"timer start!");
                long currentTime = getTimeStamp();
                // With now = 50_000 and timeToStart = 3_000, the start deadline becomes 53_000.
                absoluteStartFlag = timeToStart + currentTime;
                absoluteEndFlag = currentTime + timeToSale;
                countingDown();
                mRunning = true;
            }
        }

        return timerStatus;
    }

    public void stop(){
        LogUtil.d(TAG,"timer stop!");
        IMKitTimerManager.getInstance().stop(timerListener);
        timeToStart = 0;
        timeToEnd = 0;
        absoluteStartFlag = Long.MIN_VALUE;
        absoluteEndFlag = Long.MIN_VALUE;
        timerStatus = null;
        mRunning = false;
    }






    private boolean setTimeText(){
        if(timerStatus == TimerStatus.FINISH){
            return false;
        }

        TimerStatus preStatus = timerStatus;

        //先计算倒计时状态
        if(timeToStart >= 1000){
            timerStatus = TimerStatus.PRE;
        }else  if(timeToEnd >= 1000){
            timerStatus = TimerStatus.SALE;
        }else {
            timerStatus = TimerStatus.FINISH;
        }


        mStatus.setText(getStatusText(timerStatus));
        mStatus.setTextColor(getStatusTextColor(timerStatus));
        // The listener hears only about transitions, including the first one, from null.
        if(timerStatus !=  preStatus  && listener!=null){
            listener.statusChanged(preStatus, timerStatus);
        }

        //处理计时和计时view
        if(timerStatus == TimerStatus.FINISH){
            mTiming.setVisibility(View.GONE);
            // This unregisters from the manager, which cancels the shared timer if this was its
            // last listener.
            stop();
            return false;
        }else{
            long timing = timerStatus == TimerStatus.PRE ? timeToStart : timeToEnd;

            // Example: 90_061_000 ms gives day 1, then 3_661_000 left gives hour 1, then 61_000
            // left gives minute 1 and second 1, shown as "1<day> 01:01:01". The divisions
            // truncate, so 1_999 ms shows 00:00:01.
            long day = timing / mMillsPerDay;           //毫秒数计算天数
            long left = timing % mMillsPerDay;
            long hour = left / mMillsPerHour;           //毫秒数计算小时
            left = left % mMillsPerHour;
            long minute = left / mMillsPerMin;          //毫秒数计算分钟数
            left = left % mMillsPerMin;
            long second = left / mMillsPerSecond;       //毫秒数计算秒数

            String dayText = "" , timeText = "" ;

            // The day prefix appears only when at least one full day remains.
            if(day != 0 ){
                dayText = day + StringResUtil.getString2(R.string.imkit_day) + " ";
            }

            timeText = String.format("%s:%s:%s",fillingText(hour),fillingText(minute),fillingText(second));

            mTiming.setText(dayText + timeText);
            mTiming.setVisibility(View.VISIBLE);
            mTiming.setTextColor(getTextColor(timerStatus));
            // Passing 0 to setBackgroundResource removes the background, which is how a 0
            // background setting is honoured.
            mTiming.setBackgroundResource(getTextBG(timerStatus));

            return true;

        }
    }


    /**
     * Pads single digits to two characters, so 7 becomes "07" while 12 is unchanged. The status
     * thresholds keep the values here non-negative.
     */
    private String fillingText(long num){
        String text = String.valueOf(num);
        text = num<10 ? "0" + text : text;
        return text;
    }

    private void countingDown(){
        IMKitTimerManager.getInstance().start(timerListener);
    }


    /**
     * elapsedRealtime keeps counting during deep sleep and ignores wall-clock changes, so the
     * deadlines stay consistent.
     */
    private long getTimeStamp(){
        long elapsedTime = SystemClock.elapsedRealtime();
        LogUtil.d(TAG,"currentTime is : " + elapsedTime);
        return elapsedTime;
    }

    private int getTextColor(TimerStatus status){
        // Any status other than PRE or SALE, FINISH included, falls through to the end-phase
        // values in these selectors.
        return status == TimerStatus.PRE ? preTextColor : status == TimerStatus.SALE ? saleTextColor : endTextColor;
    }

    private int getStatusTextColor(TimerStatus status){
        return status == TimerStatus.PRE ? preStatusColor : status == TimerStatus.SALE ? saleStatusColor : endStatusColor;
    }

    private String getStatusText(TimerStatus status){
        return status == TimerStatus.PRE ? preText : status == TimerStatus.SALE ? saleText : endText;
    }

    private int getTextBG(TimerStatus status){
        return !needTextBG ? 0 : status == TimerStatus.PRE ? preTextBG : status == TimerStatus.SALE ? saleTextBG : endTextBG;
    }


    public enum TimerStatus{
        PRE, SALE, FINISH
    }

    public interface TimerStatueListener{
        void statusChanged(TimerStatus preStatus, TimerStatus newStatus);
    }

}
