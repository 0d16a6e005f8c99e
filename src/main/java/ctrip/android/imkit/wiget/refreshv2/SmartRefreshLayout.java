/*
 * Turns a vertical pull on its content child into refresh and load-more requests for a
 * SimpleMultiPurposeListener. A downward drag while the content is at its top is intercepted and
 * moves the content by half the finger distance, up to maxDragHeight. A release at or past
 * headerHeight keeps the content at headerHeight, shows the spinner and calls onRefresh, and
 * everything stays so until finishRefresh runs. An upward move while the content is at its bottom
 * calls onLoadMore, and no further onLoadMore follows until finishLoadMore clears the loading
 * flag. moveTo is the one place that changes offset, and it reports each change to the listener.
 */
package ctrip.android.imkit.wiget.refreshv2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import ctrip.android.imkit.wiget.refreshv2.api.RefreshHeader;
import ctrip.android.imkit.wiget.refreshv2.api.RefreshLayout;
import ctrip.android.imkit.wiget.refreshv2.listener.SimpleMultiPurposeListener;
import ctrip.android.imkit.wiget.refreshv2.util.DensityUtil;

/**
 * Holds one scrolling content view (its first child from the layout). Pulling down at the top
 * moves the content and reveals a spinner; letting go past the header height refreshes. Pulling
 * up at the bottom loads more.
 */
public class SmartRefreshLayout extends FrameLayout implements RefreshLayout, RefreshHeader {

    /**
     * Pull distance that triggers a refresh on release, and the offset the content is held at
     * while refreshing.
     */
    private final int headerHeight = DensityUtil.dp2px(60);
    private final int maxDragHeight = DensityUtil.dp2px(170);
    private final int touchSlop;
    private ProgressBar header;
    private View content;
    private SimpleMultiPurposeListener listener;
    private boolean enableLoadMore = true;
    private boolean enableLoadMoreWhenContentNotFull = true;
    private boolean refreshing;
    private boolean loading;
    private float downY;
    private boolean dragging;
    /**
     * Current vertical translation of the content in pixels, written only by moveTo.
     */
    private int offset;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Taken before the spinner is added, so the content is the first inflated child and never
        // the header. Without children, content is null and touches get the default handling.
        content = getChildCount() > 0 ? getChildAt(0) : null;
        header = new ProgressBar(getContext());
        // Hidden during the drag; it becomes visible only once a release starts a refresh. Being
        // added last, it draws above the content.
        header.setVisibility(GONE);
        LayoutParams lp = new LayoutParams(DensityUtil.dp2px(30), DensityUtil.dp2px(30), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        lp.topMargin = DensityUtil.dp2px(15);
        addView(header, lp);
    }

    @Override
    public View getView() {
        return header;
    }

    @Override
    public RefreshLayout setOnMultiPurposeListener(SimpleMultiPurposeListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public RefreshLayout setEnableLoadMore(boolean enabled) {
        this.enableLoadMore = enabled;
        return this;
    }

    @Override
    public RefreshLayout setEnableLoadMoreWhenContentNotFull(boolean enabled) {
        this.enableLoadMoreWhenContentNotFull = enabled;
        return this;
    }

    @Override
    public RefreshLayout finishRefresh(int delayed) {
        // Runs on the UI thread after the delay, with a negative delay treated as 0. refreshing
        // stays true until then, so new pulls are ignored in the meantime.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshing = false;
                moveTo(0, false);
                header.setVisibility(GONE);
                if (listener != null) {
                    listener.onHeaderFinish(SmartRefreshLayout.this, true);
                }
            }
        }, Math.max(0, delayed));
        return this;
    }

    @Override
    public RefreshLayout finishLoadMore() {
        // Only clears the guard, so the next upward pull at the bottom can call onLoadMore again;
        // the content is not moved.
        loading = false;
        return this;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While a refresh is running, nothing is intercepted and the children get every event.
        if (content == null || refreshing) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                // canScrollVertically(-1) being false means the content is at its top. On the
                // pull-up branch, dragging stays false, so the children keep the gesture and
                // tryLoadMore may run on each move; the loading flag limits it to one call.
                if (dy > touchSlop && !content.canScrollVertically(-1)) {
                    dragging = true;
                } else if (dy < -touchSlop && !content.canScrollVertically(1)) {
                    tryLoadMore();
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Half the finger distance, clamped to [0, maxDragHeight]. At density 3,
                // headerHeight is 180 and the cap is 510: a 400 px pull gives 200, which refreshes
                // on release, and a 1200 px pull stops at 510.
                moveTo((int) Math.min(maxDragHeight, Math.max(0, (ev.getY() - downY) / 2)), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Uses the offset set by the last ACTION_MOVE, not the position of the release
                // event.
                if (offset >= headerHeight) {
                    refreshing = true;
                    moveTo(headerHeight, false);
                    header.setVisibility(VISIBLE);
                    if (listener != null) {
                        listener.onRefresh(this);
                    }
                } else {
                    moveTo(0, false);
                }
                return true;
            default:
                return true;
        }
    }

    private void tryLoadMore() {
        // The content counts as full if it can still scroll up. Content shorter than the view
        // cannot, and it then loads more only when enableLoadMoreWhenContentNotFull is true.
        boolean contentFull = content.canScrollVertically(-1);
        if (enableLoadMore && !loading && (contentFull || enableLoadMoreWhenContentNotFull)) {
            loading = true;
            if (listener != null) {
                listener.onLoadMore(this);
            }
        }
    }

    private void moveTo(int newOffset, boolean isDragging) {
        offset = newOffset;
        content.setTranslationY(newOffset);
        if (listener != null) {
            // percent is offset over headerHeight, so 1.0 marks the refresh threshold; for example
            // 90 px over 180 px gives 0.5.
            listener.onHeaderMoving(this, isDragging, newOffset / (float) headerHeight, newOffset, headerHeight, maxDragHeight);
        }
    }
}
