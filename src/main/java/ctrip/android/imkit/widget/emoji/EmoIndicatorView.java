/*
 * Shows a row of page dots for an emoji pager and links them to two EmotionViewPager instances.
 * initIndicator builds one dot per page, with the first one selected, and playByStartPointToNext
 * moves the selection. Tapping a dot pages innerVP, and touches on the row stop baseVP from
 * scrolling. Call setSpacing before initIndicator and setBaseVP before the user interacts, because
 * only dots built later pick up the spacing.
 */
package ctrip.android.imkit.widget.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.DensityUtils;

import java.util.ArrayList;

public class EmoIndicatorView extends LinearLayout {
    private EmotionViewPager baseVP, innerVP;
    private Context mContext;
    /**
     * Both values are in dp and are converted to pixels in the constructor.
     */
    private int padding = 6, marginSize = 5;
    private int pointSize, marginLeft, pointPadding, bottomPadding;
    private ArrayList<ImageView> mImageViews;

    public EmoIndicatorView(Context context) {
        this(context, null);
    }

    public EmoIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmoIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;

        pointSize = getResources().getDimensionPixelSize(R.dimen.imkit_input_emoji_indicator_height);
        marginLeft = DensityUtils.dp2px(mContext, marginSize);
        pointPadding = DensityUtils.dp2px(mContext, padding);
        // The bottom padding defaults to the same value as the other sides until setSpacing
        // overrides it.
        bottomPadding = pointPadding;
    }

    /**
     * Both values are in pixels and only affect dots built by a later initIndicator call.
     */
    public void setSpacing(int spacing, int bottom) {
        this.marginLeft = spacing;
        this.bottomPadding = bottom;
    }

    public void initIndicator(final int size) {
        this.removeAllViews();
        if (size > 1) {
            mImageViews = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                ImageView img = new ImageView(mContext);
                LayoutParams params = new LayoutParams(pointSize, pointSize);
                // Only dots after the first get a left margin, so three dots have two gaps.
                if (i != 0) {
                    params.leftMargin = marginLeft;
                }
                img.setPadding(pointPadding, pointPadding, pointPadding, bottomPadding);
                img.setLayoutParams(params);
                if (i == 0) {
                    img.setImageResource(R.drawable.imkit_input_emoji_indicator_select);
                } else {
                    img.setImageResource(R.drawable.imkit_input_emoji_indicator_normal);
                }
                mImageViews.add(img);
                // Each listener captures its own copy of the index, so each dot opens its own
                // page.
                final int position = i;
                img.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(innerVP != null)
                        innerVP.setCurrentItem(position);
                    }
                });
                this.addView(img);
            }

        } else {
            // With zero or one page, a 6-pixel square placeholder is added instead, using the raw
            // value rather than a dp conversion.
            View emptyView = new View(mContext);
            this.addView(emptyView, new LayoutParams(padding, padding));
        }
        this.setGravity(Gravity.CENTER);
    }

    /**
     * 播放指示器动作
     *
     * @param startPoint 想要关闭的point位置
     * @param nextPoint  想要打开的point位置
     */
    public void playByStartPointToNext(int startPoint, int nextPoint) {
        // A negative or identical pair falls back to 0 and 0, so dot 0 ends up selected. Indices
        // must be below the size passed to initIndicator.
        if (startPoint < 0 || nextPoint < 0 || nextPoint == startPoint) {
            startPoint = 0;
            nextPoint = 0;
        }
        ImageView start = mImageViews.get(startPoint);
        ImageView next = mImageViews.get(nextPoint);

        start.setImageResource(R.drawable.imkit_input_emoji_indicator_normal);
        next.setImageResource(R.drawable.imkit_input_emoji_indicator_select);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The outer pager stops scrolling while a finger is on the dots and resumes only on
        // ACTION_UP or ACTION_CANCEL, so swipes here don't page it.
        int action = event.getActionMasked();
        if(baseVP != null)
            baseVP.setScrollable(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL);
        // Claiming ACTION_DOWN makes this view receive the later UP or CANCEL, which turns baseVP
        // scrolling back on.
        return super.onTouchEvent(event) || action == MotionEvent.ACTION_DOWN;
    }

    public void setBaseVP(EmotionViewPager baseVP, EmotionViewPager innerVP) {
        this.baseVP = baseVP;
        this.innerVP = innerVP;
    }
}
