/*
 * Shows announcement titles one at a time in a ViewFlipper, moving to the next on a timer.
 * setDatas builds one text view for each announcement that has a title and starts the timer.
 * FlipRunnable then reposts itself on this view, loads fresh in and out animations and advances
 * the flipper on each run. isStarted and isDetachedFromWindow are shared by the start and stop
 * methods and the window callbacks, so the cycle pauses on detach and resumes on reattach. A click
 * hands the listener the whole data list and the index of the child on screen.
 */
package ctrip.android.imkit.widget.customai;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import androidx.annotation.AnimRes;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imlib.sdk.implus.ai.AIAnnouncement;
import ctrip.android.kit.utils.ColorUtil;
import ctrip.android.kit.widget.IMTextView;

import java.util.List;

/**
 * 跑马灯view
 */
public class IMKitNoticeSwitchView extends RelativeLayout {
    /**
     * Created in init and added as this layout's only child; each title view is a child of it.
     */
    private ViewFlipper mViewFlipper;
    /**
     * One instance is reused for every post, so removeCallbacks in stopViewAnimator can cancel
     * whichever run is pending.
     */
    private FlipRunnable mRunnable;

    private List<AIAnnouncement> mDatas;
    /**
     * Guards against double scheduling: startViewAnimator posts only while this is false, and
     * stopViewAnimator cancels only while it is true.
     */
    private boolean isStarted;
    /**
     * True between onDetachedFromWindow and onAttachedToWindow; while set, startViewAnimator
     * schedules nothing.
     */
    private boolean isDetachedFromWindow;

    /**
     * 文本轮播时间间隔
     */
    private int mInterval = 3 * 1000;
    /**
     * 是否单行展示
     */
    private boolean isSingleLine = true;
    /**
     * 字体颜色
     */
    private int mTextColor = ColorUtil.getColor2(R.color.imkit_new_desc_text);
    /**
     * 字体大小 sp
     */
    private int mTextSize = 14;
    /**
     * 显示位置
     */
    private int mGravity = Gravity.START | Gravity.CENTER_VERTICAL;
    /**
     * 进入的动画
     */
    @AnimRes
    private int inAnimResId = R.anim.imkit_switch_notice_bottom_in;

    /**
     * 移除的动画
     */
    @AnimRes
    private int outAnimResId = R.anim.imkit_switch_notice_top_out;

    /**
     * 动画时间
     */
    private int animDuration = 1000;
    private ITextBannerItemClickListener mListener;
    private int mFlags = -1;
    private int mTypeface = Typeface.NORMAL;

    public IMKitNoticeSwitchView(Context context) {
        this(context, null);
    }

    public IMKitNoticeSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRunnable = new FlipRunnable();
        init();
    }

    private void init() {
        mViewFlipper = new ViewFlipper(getContext());
        mViewFlipper.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mViewFlipper);
        mViewFlipper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // displayedChild counts flipper children, and setTextView adds no child for a null
                // entry or an empty title, so it matches the list position only when every entry
                // has a title.
                int displayedChild = mViewFlipper.getDisplayedChild();
                if (mListener != null) {
                    mListener.onItemClick(mDatas, displayedChild);
                }
            }
        });
    }

    /**
     * 关闭任务
     */
    public void stopViewAnimator() {
        if (isStarted) {
            removeCallbacks(mRunnable);
            isStarted = false;
        }
    }

    /**
     * 开始startViewAnimator任务来更新ViewFlipper
     */
    public void startViewAnimator() {
        if (!isStarted && !isDetachedFromWindow) {
            isStarted = true;
            // The first flip waits only mInterval, 3000 ms by default; later flips are posted from
            // FlipRunnable with the animation time added.
            postDelayed(mRunnable, mInterval);
        }
    }

    private class FlipRunnable implements Runnable {
        @Override
        public void run() {
            // If the flag was cleared while a run was still queued, this run advances nothing and
            // does not repost.
            if (isStarted) {
                // Animations are reloaded on every flip, and animDuration overrides whatever
                // duration the animation resources declare.
                setInAndOutAnimation(inAnimResId, outAnimResId);
                mViewFlipper.showNext();
                // Delay is mInterval + animDuration, 3000 + 1000 = 4000 ms by default, so each
                // title stays still for the full interval after its entry animation ends.
                postDelayed(this, mInterval + animDuration);
            } else {
                stopViewAnimator();
            }
        }
    }


    private void setInAndOutAnimation(@AnimRes int inAnimResId, @AnimRes int outAnimResId) {
        //设置进入的动画
        Animation animIn = AnimationUtils.loadAnimation(getContext(), inAnimResId);
        animIn.setDuration(animDuration);
        mViewFlipper.setInAnimation(animIn);

        //设置移除时的动画
        Animation animOut = AnimationUtils.loadAnimation(getContext(), outAnimResId);
        animOut.setDuration(animDuration);
        mViewFlipper.setOutAnimation(animOut);
    }


    /**
     * 设置数据
     *
     * @param list
     */
    public void setDatas(List<AIAnnouncement> list) {
        mDatas = list;
        // For a null or empty list mDatas still takes the new value, but the old views remain and
        // the timer state does not change.
        if (Utils.notEmptyList(mDatas)) {
            mViewFlipper.removeAllViews();
            for (int i = 0; i < mDatas.size(); i++) {
                IMTextView itv = setTextView(i);
                if (itv != null) {
                    mViewFlipper.addView(itv);
                }
            }
            // If the cycle is already running this does nothing, and the pending run goes on to
            // flip through the new children.
            startViewAnimator();
        }
    }


    private IMTextView setTextView(int position) {
        IMTextView itv = null;
        AIAnnouncement bean = mDatas.get(position);
        // A null entry or an empty title gives null, and setDatas then adds no view for that
        // position.
        if (bean != null && !TextUtils.isEmpty(bean.title)) {
            itv = new IMTextView(getContext());
            itv.setText(bean.title);
            itv.setSingleLine(isSingleLine);
            // With the default single-line setting, a long title is cut at the end with an
            // ellipsis.
            itv.setEllipsize(TextUtils.TruncateAt.END);
            itv.setTextColor(mTextColor);
            itv.setTextSize(mTextSize);
            itv.setGravity(mGravity);
            itv.setIncludeFontPadding(false);
            itv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }


        return itv;
    }

    /**
     * 设置点击监听器
     *
     * @param listener
     */
    public void setItemOnClickListener(ITextBannerItemClickListener listener) {
        mListener = listener;
    }


    /**
     * 文字条幕点击监听
     */
    public interface ITextBannerItemClickListener {
        /**
         * 点击
         *
         * @param data     当前数据源
         * @param position 脚标
         */
        void onItemClick(List<AIAnnouncement> data, int position);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The flag is set before stopping so that no startViewAnimator call can post again while
        // the view is off the window.
        isDetachedFromWindow = true;
        stopViewAnimator();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The flag is cleared first so the start guard passes; after reattach the next flip waits
        // a full mInterval again.
        isDetachedFromWindow = false;
        startViewAnimator();
    }
}
