/*
 * Draws a centered row of page dots for a pager and keeps one dot highlighted. initIndicator
 * rebuilds the row for a page count, and playByStartPointToNext moves the highlight between two
 * dots. Tapping a dot turns the inner pager to that page. A touch on the row locks the outer pager
 * until the finger lifts. setBaseVP supplies both pagers, and taps and locking do nothing until it
 * is called. playByStartPointToNext relies on mImageViews, which is filled only when initIndicator
 * gets more than one page.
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

/**
 * 表情viewpager指示器
 */
public class IMKitIndicator extends LinearLayout {
    private int pointSize;
    private int padding = 6;
    private int marginLeft;
    private int marginSize = 5;
    private int bottomPadding;
    private int pointPadding;
    private Context mContext;

    public IMKitIndicator(Context context) {
        this(context, null);
    }

    public IMKitIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IMKitIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        // The dot size comes from a dimension resource; the 5 dp margin and 6 dp padding are
        // converted to pixels for this display.
        pointSize = getResources().getDimensionPixelSize(R.dimen.imkit_input_emoji_indicator_height);
        marginLeft = DensityUtils.dp2px(context, marginSize);
        pointPadding = DensityUtils.dp2px(context, padding);
        bottomPadding =pointPadding;
        setGravity(Gravity.CENTER);
    }

    /**
     * Only dots built by a later initIndicator call use the new size; zero or negative sizes are
     * ignored.
     */
    public void setPointSize(int size) {
        if (size > 0) {
            pointSize = size;
        }
    }

    private ArrayList<ImageView> mImageViews;

    public void initIndicator(int pages) {
        // Old dots are removed first, so calling this again for a new page count does not stack
        // rows.
        removeAllViews();
        // With one page or none, no dots are drawn; a blank View padding by padding pixels is
        // added instead.
        if (pages > 1) {
            mImageViews = new ArrayList<>();
            for (int i = 0; i < pages; i++) {
                ImageView imageView = new ImageView(mContext);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pointSize, pointSize);
                // Only dots after the first get a left margin, so the spacing sits between dots
                // and the row stays centered.
                if (i != 0) {
                    params.leftMargin = marginLeft;
                }
                imageView.setLayoutParams(params);
                if (i == 0) {
                    imageView.setImageResource(R.drawable.imkit_indicator_select);
                }else {
                    imageView.setImageResource(R.drawable.imkit_indicator_normal);
                }
                mImageViews.add(imageView);

                // A final copy of the loop index is captured by the click listener so each dot
                // opens its own page.
                final int page = i;
                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (innerVP != null) {
                            innerVP.setCurrentItem(page);
                        }
                    }
                });
                addView(imageView);
            }
        }else {
            View pointView = new View(mContext);
            LayoutParams pointLP = new LayoutParams(padding, padding);
            addView(pointView, pointLP);
        }

        setGravity(Gravity.CENTER);
    }

    public void playByStartPointToNext(int start, int next) {
        // Negative or equal indexes collapse to 0 and 0: dot 0 is first set normal, then selected.
        // For example, (2, 2) highlights dot 0 and leaves dot 2 as it was.
        if(start < 0 || next < 0 || next == start) {
            start = 0;
            next  = 0;
        }
        ImageView startPoint = mImageViews.get(start);
        ImageView nextPoint = mImageViews.get(next);
        startPoint.setImageResource(R.drawable.imkit_indicator_normal);
        nextPoint.setImageResource(R.drawable.imkit_indicator_select);
    }

    private EmotionViewPager baseVP;
    private EmotionViewPager innerVP;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The outer pager is locked while a touch is on the indicator and unlocked on
        // ACTION_UP or ACTION_CANCEL; the down is taken so that these arrive.
        if (baseVP != null) {
            baseVP.setScrollable(event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL);
        }
        return super.onTouchEvent(event) || (baseVP != null && event.getAction() == MotionEvent.ACTION_DOWN);
    }

    /**
     * baseVP is the outer pager locked during touches; innerViewpager is the pager these dots
     * turn.
     */
    public void setBaseVP(EmotionViewPager baseVP, EmotionViewPager innerViewpager){
        this.baseVP = baseVP;
        this.innerVP = innerViewpager;
    }
}
