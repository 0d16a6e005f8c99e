/*
 * Lets the emoji panel switch paging off while leaving its pages touchable. While
 * setScrollable(false) is in force, both touch hooks return false without calling ViewPager, so no
 * swipe is intercepted or consumed and the events stay with the cells.
 */
package ctrip.android.imkit.widget.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * Pager of the emoji panel whose paging can be switched off while an emoji preview shows.
 */
public class EmotionViewPager extends ViewPager {
    private boolean scrollable = true;

    public EmotionViewPager(Context context) {
        super(context);
    }

    public EmotionViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Because the check comes first, ViewPager never sees the event while paging is off.
        return scrollable && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollable && super.onTouchEvent(ev);
    }
}
