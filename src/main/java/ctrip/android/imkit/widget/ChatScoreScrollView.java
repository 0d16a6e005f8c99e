/*
 * Caps the scroll view's height and defers a jump to the top or bottom until after layout, when
 * the child's size and so the scroll range are known. maxHeight is read by onMeasure; the two
 * flags are set by the needScroll methods and consumed once by onLayout.
 */
package ctrip.android.imkit.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * The scrolling content of the rating dialog: it can be capped at a maximum height, and it
 * scrolls to its top or bottom after the next layout when asked to.
 */
public class ChatScoreScrollView extends ScrollView {

    private int maxHeight = -1;
    private boolean scrollToTop;
    private boolean scrollToBottom;

    public ChatScoreScrollView(Context context) {
        super(context);
    }

    public ChatScoreScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatScoreScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * A negative value removes the cap.
     */
    public void setMaxHeight(int maxHeight) {
        if (this.maxHeight != maxHeight) {
            this.maxHeight = maxHeight;
            requestLayout();
        }
    }

    public void needScrollToTop(boolean need) {
        scrollToTop = need;
        // Setting one direction clears the other, so at most one jump is pending; passing false
        // clears only its own flag and requests no layout.
        if (need) {
            scrollToBottom = false;
            requestLayout();
        }
    }

    public void needScrollToBottom(boolean need) {
        scrollToBottom = need;
        if (need) {
            scrollToTop = false;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is replaced, not combined: with maxHeight 600 the view measures
        // up to 600 pixels whatever height the parent offered.
        if (maxHeight >= 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // super runs first so the child is placed before scrolling; each flag is reset as it is
        // used, so the jump happens once per request.
        super.onLayout(changed, l, t, r, b);
        if (scrollToTop) {
            scrollToTop = false;
            scrollTo(0, 0);
        } else if (scrollToBottom) {
            scrollToBottom = false;
            fullScroll(View.FOCUS_DOWN);
        }
    }
}
