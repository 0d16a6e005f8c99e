/*
 * Turns vertical drags on the content into a header offset and runs a small state machine. It goes
 * from INIT to PREPARE once the header leaves zero, LOADING while a refresh runs, COMPLETE after
 * refreshComplete, and back to INIT from COMPLETE or PREPARE once the header is at zero.
 * dispatchTouchEvent decides when to take the gesture from the content, and moveTo shifts header
 * and content by each change and notifies the UI listeners. scrollTo animates through a Scroller
 * that computeScroll replays into moveTo, and PtrPositionIndicator holds the offset state they all
 * share.
 */
package ctrip.android.imkit.widget.pulltorefresh.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

import ctrip.android.imkit.widget.pulltorefresh.interfaces.PtrListener;
import ctrip.android.imkit.widget.pulltorefresh.interfaces.PtrUIListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Pull-to-refresh frame: pulling the content down uncovers the header above it; releasing past
 * the refresh offset (or reaching it, in pull-to-refresh mode) starts a refresh, which holds the
 * header open until refreshComplete. The header is the view given to setHeaderView, the content
 * the first other child.
 */
public class PtrFrameLayout extends FrameLayout {
    public static final byte PTR_STATUS_INIT = 1;
    public static final byte PTR_STATUS_PREPARE = 2;
    public static final byte PTR_STATUS_LOADING = 3;
    public static final byte PTR_STATUS_COMPLETE = 4;

    /**
     * Finger travel is divided by this, so a 170 px drag moves the header 100 px.
     */
    private static final float RESISTANCE = 1.7f;
    private static final int DURATION_CLOSE = 300;

    private final PtrPositionIndicator indicator = new PtrPositionIndicator();
    private final List<PtrUIListener> uiListeners = new ArrayList<>();
    private final Scroller scroller;
    private final int touchSlop;
    private PtrListener ptrListener;
    private View headerView;
    private byte status = PTR_STATUS_INIT;
    private boolean pullToRefresh;
    private boolean disableWhenHorizontalMove;
    private boolean showText = true;

    private float downX, downY, lastY;
    private boolean dragging;
    private boolean horizontalMove;

    public PtrFrameLayout(Context context) {
        this(context, null);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setHeaderView(View header) {
        if (headerView != null) {
            removeView(headerView);
        }
        headerView = header;
        // onLayout places the header just above the top edge, so its measured WRAP_CONTENT height
        // is the distance a pull must cover to show it fully.
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        if (header instanceof PtrUIListener) {
            addPtrUIListener((PtrUIListener) header);
        }
    }

    public View getContentView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Returns the first child that is neither the header nor excluded by a subclass; null
            // turns off pulling and all touch handling.
            if (child != headerView && isContentChild(child)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Subclasses leave out their own decoration children.
     */
    protected boolean isContentChild(View child) {
        return true;
    }

    public void addPtrUIListener(PtrUIListener listener) {
        if (!uiListeners.contains(listener)) {
            uiListeners.add(listener);
            listener.enableText(showText, this);
        }
    }

    public void setPtrListener(PtrListener ptrListener) {
        this.ptrListener = ptrListener;
    }

    public void setPullToRefresh(boolean pullToRefresh) {
        this.pullToRefresh = pullToRefresh;
    }

    public boolean isPullToRefresh() {
        return pullToRefresh;
    }

    public void disableWhenHorizontalMove(boolean disable) {
        disableWhenHorizontalMove = disable;
    }

    public void enableText(boolean showText) {
        this.showText = showText;
        for (PtrUIListener l : uiListeners) {
            l.enableText(showText, this);
        }
    }

    public boolean isRefreshing() {
        return status == PTR_STATUS_LOADING;
    }

    /**
     * Opens the header and starts a refresh as if the user had pulled; atOnce skips the animation.
     */
    public void autoRefresh(boolean atOnce) {
        // Ignored unless idle, so it can't restart a running refresh or one whose header is still
        // closing.
        if (status != PTR_STATUS_INIT) {
            return;
        }
        status = PTR_STATUS_PREPARE;
        for (PtrUIListener l : uiListeners) {
            l.onUIRefreshPrepare(this);
        }
        // Example: a 100 px header gives an offset of 120 px, so the header opens to 120.
        int target = Math.max(indicator.getOffsetToRefresh(), indicator.getHeaderHeight());
        if (atOnce) {
            // atOnce jumps there at once; otherwise the Scroller animates while startRefresh runs
            // straight away.
            moveTo(target, false);
        } else {
            scrollTo(target);
        }
        startRefresh();
    }

    /**
     * Ends the refresh in progress and closes the header.
     */
    public void refreshComplete() {
        if (status == PTR_STATUS_LOADING) {
            status = PTR_STATUS_COMPLETE;
            for (PtrUIListener l : uiListeners) {
                l.onUIRefreshComplete(this);
            }
        }
        // scrollTo starts the Scroller unless the header is already at zero, so the reset below
        // only happens in that case; otherwise moveTo resets when the animation lands at zero.
        scrollTo(0);
        if (!dragging && scroller.isFinished()) {
            tryToReset();
        }
    }

    private void startRefresh() {
        // This guard keeps the listeners and onRefreshBegin from firing twice for one refresh.
        if (status == PTR_STATUS_LOADING) {
            return;
        }
        status = PTR_STATUS_LOADING;
        for (PtrUIListener l : uiListeners) {
            l.onUIRefreshBegin(this);
        }
        if (ptrListener != null) {
            ptrListener.onRefreshBegin(this);
        }
    }

    private void tryToReset() {
        // A header still closing stays in COMPLETE, where a pull moves it but can't start a new
        // refresh until it reaches zero.
        if ((status == PTR_STATUS_COMPLETE || status == PTR_STATUS_PREPARE) && indicator.isInStartPosition()) {
            status = PTR_STATUS_INIT;
            for (PtrUIListener l : uiListeners) {
                l.onUIReset(this);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            indicator.setHeaderHeight(headerView.getMeasuredHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // super.onLayout puts children back at rest, so the current offset is applied again here;
        // otherwise a layout pass mid-pull would snap the content back while the indicator still
        // holds an offset.
        int offset = indicator.getCurrentPosY();
        if (headerView != null) {
            int h = headerView.getMeasuredHeight();
            headerView.layout(headerView.getLeft(), offset - h, headerView.getRight(), offset);
        }
        View content = getContentView();
        if (content != null && offset != 0) {
            content.offsetTopAndBottom(offset);
        }
    }

    private boolean canPull() {
        View content = getContentView();
        // Pulling needs a listener that agrees; PtrDefaultListener, for example, agrees only when
        // the list is scrolled to its top.
        return status != PTR_STATUS_LOADING && ptrListener != null && content != null
                && ptrListener.checkCanDoRefresh(this, content, headerView);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!isEnabled() || getContentView() == null) {
            return super.dispatchTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = lastY = ev.getY();
                dragging = false;
                horizontalMove = false;
                // A header caught mid-animation stops where it is, and the finger takes over from
                // that offset.
                scroller.forceFinished(true);
                // The down goes to the children as well but is claimed here, so this layout keeps
                // getting the moves that decide who drags.
                super.dispatchTouchEvent(ev);
                return true;
            case MotionEvent.ACTION_MOVE: {
                float y = ev.getY();
                float dy = y - lastY;
                lastY = y;
                if (!dragging) {
                    float totalX = Math.abs(ev.getX() - downX);
                    float totalY = y - downY;
                    // Once a sideways move past the slop is seen, the rest of the gesture goes to
                    // the children, such as a horizontal pager.
                    if (disableWhenHorizontalMove && !horizontalMove && totalX > touchSlop && totalX > Math.abs(totalY)) {
                        horizontalMove = true;
                    }
                    if (horizontalMove) {
                        return super.dispatchTouchEvent(ev);
                    }
                    boolean pulled = indicator.hasLeftStartPosition();
                    // A drag starts on a downward move past the slop when pulling is allowed, or
                    // on any move while the header is already out and no refresh runs, so a
                    // half-open header can be pushed back.
                    if ((totalY > touchSlop && canPull()) || (pulled && status != PTR_STATUS_LOADING)) {
                        dragging = true;
                        // Hands the gesture over from the content, which must not also scroll.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    } else {
                        return super.dispatchTouchEvent(ev);
                    }
                }
                // Example: with the header at 60 and the finger 34 px lower, 60 + 34 / 1.7 gives
                // 80; moving up pulls the header back, down to no less than 0.
                int target = (int) (indicator.getCurrentPosY() + dy / RESISTANCE);
                moveTo(Math.max(0, target), true);
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    onRelease();
                    return true;
                }
                // A touch that ended without a drag still snaps back a header that was left part
                // way out.
                if (!indicator.isInStartPosition()) {
                    onRelease();
                }
                return super.dispatchTouchEvent(ev);
            default:
                return super.dispatchTouchEvent(ev);
        }
    }

    private void onRelease() {
        // In release-to-refresh mode the refresh starts here; below the offset the header simply
        // closes.
        if (status == PTR_STATUS_PREPARE && indicator.isOverOffsetToRefresh()) {
            startRefresh();
        }
        if (status == PTR_STATUS_LOADING) {
            // A running refresh parks the header at its own height, even if it was pulled further.
            scrollTo(indicator.getHeaderHeight());
        } else {
            scrollTo(0);
            tryToReset();
        }
    }

    private void moveTo(int posY, boolean underTouch) {
        if (posY == indicator.getCurrentPosY()) {
            return;
        }
        int change = posY - indicator.getCurrentPosY();
        indicator.setCurrentPos(posY);
        if (status == PTR_STATUS_INIT && indicator.hasLeftStartPosition()) {
            status = PTR_STATUS_PREPARE;
            for (PtrUIListener l : uiListeners) {
                l.onUIRefreshPrepare(this);
            }
        }
        // Pull-to-refresh mode starts the refresh mid-drag the first time the offset crosses the
        // line, not on every move beyond it.
        if (pullToRefresh && underTouch && status == PTR_STATUS_PREPARE && indicator.crossRefreshLineFromTopToBottom()) {
            startRefresh();
        }
        if (headerView != null) {
            // Header and content are shifted by the change rather than placed outright; onLayout
            // applies the full offset again after any layout.
            headerView.offsetTopAndBottom(change);
        }
        View content = getContentView();
        if (content != null) {
            content.offsetTopAndBottom(change);
        }
        invalidate();
        for (PtrUIListener l : uiListeners) {
            l.onUIPositionChange(this, underTouch, status, indicator);
        }
        // An animation that lands at zero completes the close by returning to INIT.
        if (!underTouch && indicator.isInStartPosition()) {
            tryToReset();
        }
    }

    private void scrollTo(int posY) {
        int from = indicator.getCurrentPosY();
        if (from == posY) {
            return;
        }
        scroller.startScroll(0, from, 0, posY - from, DURATION_CLOSE);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            // Each frame feeds the Scroller's Y into moveTo as a non-touch move and posts another
            // frame until the Scroller is done.
            moveTo(scroller.getCurrY(), false);
            if (!scroller.isFinished()) {
                postInvalidateOnAnimation();
            }
        }
    }
}
