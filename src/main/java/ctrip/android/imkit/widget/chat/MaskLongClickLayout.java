/*
 * A LinearLayout that detects its own long press with a timer in dispatchTouchEvent, replacing the
 * platform long-click. ACTION_DOWN starts a 600 ms timer. Moving to the touch slop, up, cancel or
 * outside stops the timer. If the timer fires first, the listener set through
 * setOnLongClickListener runs. The event that ends a fired long press is consumed without reaching
 * the children.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

public class MaskLongClickLayout extends LinearLayout {

    /**
     * This is the press duration in milliseconds before the long press fires.
     */
    private static int LONG_CLICK_TIME = 600;

    /**
     * This flag is set when the timer has fired, so the ending event can be swallowed.
     */
    private boolean isLongClick = false;

    /**
     * This flag is set once the press ends or the long press fires, so later moves are ignored.
     */
    private boolean isRelease = false;

    private View.OnLongClickListener longClickListener;

    /**
     * The timer runs after LONG_CLICK_TIME. It marks the press as a long press and calls the
     * listener only if the press has not already ended.
     */
    private Runnable countDownRunnable = new Runnable() {
        @Override
        public void run() {
            isLongClick = true;
            if (!isRelease) {//如果没有抬起
                isRelease = true;//模拟抬起
                if (longClickListener != null)
                    longClickListener.onLongClick(MaskLongClickLayout.this);
            }
        }
    };

    public MaskLongClickLayout(Context context) {
        super(context);
        init(context);
    }

    public MaskLongClickLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MaskLongClickLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // The system touch slop is the movement allowed before a press stops counting.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        // Only the listener is stored and the base method is not called, so the view's built-in
        // long click is never set up.
        longClickListener = l;
    }

    int downX = 0;

    int downY = 0;

    int mTouchSlop;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) ev.getX();
                downY = (int) ev.getY();
                isRelease = false;
                isLongClick = false;
                postDelayed(countDownRunnable, LONG_CLICK_TIME);
                break;
            case MotionEvent.ACTION_MOVE:
                int dX = (int) Math.abs(ev.getX() - downX);
                int dY = (int) Math.abs(ev.getY() - downY);
                // The press is kept while both axes stay within touch slop; it is cancelled
                // once either axis reaches the slop.
                if (dY < mTouchSlop && dX < mTouchSlop) {
                    break;
                }
                // After a release or a fired long press, further moves are ignored.
                if (isRelease) {//已经释放,不再处理
                    break;
                }
            // A move beyond the slop falls through to here and ends the press like an up event.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_UP:
                isRelease = true;
                removeCallbacks(countDownRunnable);
                // When the long press already fired, true is returned without calling super, so
                // the children never receive this up or cancel.
                if (isLongClick) {
                    isLongClick = false;
                    return true;
                }
                break;
        }
        // always consume ACTION_DOWN so that the following events reach this layout
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            super.dispatchTouchEvent(ev);
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }

    }
}
