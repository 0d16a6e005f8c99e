/*
 * Scrolls a TextView like ScrollingMovementMethod, but first reports each touch to an optional
 * TouchListener. The listener only observes: the default scrolling still runs and its result is
 * always returned.
 */
package ctrip.android.imkit.widget.gallery;

import android.text.Spannable;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

public class CustomScrollingMovementMethod extends ScrollingMovementMethod {

    private TouchListener mOnTouchListener;

    public void setOnTouchListener(TouchListener listener) {
        this.mOnTouchListener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // With no listener set, touches go straight to the default handling.
        if (mOnTouchListener != null) {
            mOnTouchListener.onTouch(widget, event);
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    public interface TouchListener {
        void onTouch(TextView widget, MotionEvent event);
    }

}
