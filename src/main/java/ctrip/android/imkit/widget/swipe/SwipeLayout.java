/*
 * Moves the last child sideways with the finger to uncover the first child, and tells registered
 * listeners when the row opens or closes. onInterceptTouchEvent decides from the down point
 * whether a horizontal drag has begun. onTouchEvent then moves the surface within the bottom
 * view's width and, on release, settles it through open() or close(). Those two methods set the
 * translation whenever there is a surface, but they notify listeners only when the open flag
 * actually changes.
 */
package ctrip.android.imkit.widget.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A row whose surface (the last child) slides left to reveal the bottom view (the first child,
 * aligned to the right edge), e.g. a delete button.
 */
public class SwipeLayout extends FrameLayout {

    public interface SwipeListener {
        void onOpen(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }

    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    /**
     * Recorded on ACTION_DOWN in onInterceptTouchEvent; onTouchEvent measures the drag from downX.
     */
    private float downX, downY;
    private boolean dragging;
    private boolean open;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addSwipeListener(SwipeListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeAllSwipeListener() {
        listeners.clear();
    }

    /**
     * Null for an empty layout, which makes open() do nothing and lets close() only flip the flag.
     */
    private View getSurfaceView() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    /**
     * Width of the first child, for example 200 px, so an open surface sits at -200. With a single
     * child it is 0, the surface cannot move, and a release always closes.
     */
    private int getDragDistance() {
        return getChildCount() > 1 ? getChildAt(0).getWidth() : 0;
    }

    public boolean isOpen() {
        return open;
    }

    public void open() {
        View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        surface.setTranslationX(-getDragDistance());
        if (!open) {
            open = true;
            // Listeners are called on a copy, so one that adds or removes listeners during the
            // callback does not disturb the loop.
            for (SwipeListener l : new ArrayList<>(listeners)) {
                l.onOpen(this);
            }
        }
    }

    public void close() {
        View surface = getSurfaceView();
        if (surface != null) {
            surface.setTranslationX(0);
        }
        if (open) {
            open = false;
            for (SwipeListener l : new ArrayList<>(listeners)) {
                l.onClose(this);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                // A drag starts only when horizontal movement exceeds the touch slop and also
                // outweighs vertical movement; for example dx -30 and dy 10 with a slop of 16
                // qualifies. The parent is then asked to stop intercepting, so a scrolling list
                // keeps out of the gesture.
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }
        // Returning true takes the rest of the gesture from the children, and later events go to
        // onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View surface = getSurfaceView();
        if (!dragging || surface == null) {
            return super.onTouchEvent(ev);
        }
        int distance = getDragDistance();
        // The drag continues from where the surface rests: 0 when closed and -distance when open.
        float start = open ? -distance : 0;
        // Clamped to [-distance, 0]. With distance 200: closed and a finger move of -150 gives
        // -150; open and +50 gives -150; closed and -300 gives -200.
        float x = Math.max(-distance, Math.min(0, start + ev.getX() - downX));
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                surface.setTranslationX(x);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Past half the width opens the row. With distance 200, x of -120 is below -100
                // and opens, while -80 closes. A distance of 0 always closes.
                if (distance > 0 && x < -distance / 2f) {
                    open();
                } else {
                    close();
                }
                return true;
            default:
                return true;
        }
    }
}
