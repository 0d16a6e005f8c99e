/*
 * A ConstraintLayout that forwards each size change, after normal handling, to at most one
 * optional listener.
 */
package ctrip.android.imkit.widget.dialog;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

public class IMKitRatingRootView extends ConstraintLayout {
    private OnSizeChangedListener listener;

    public IMKitRatingRootView(Context context) {
        super(context);
    }

    public IMKitRatingRootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IMKitRatingRootView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Holds one listener. Setting a new listener replaces the old one, and null stops the
     * notifications.
     */
    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The superclass runs first, so the layout has handled the new size before the listener
        // sees it.
        super.onSizeChanged(w, h, oldw, oldh);
        if (listener != null) {
            listener.onSizeChanged(w, h);
        }
    }

    public interface OnSizeChangedListener {
        void onSizeChanged(int w, int h);
    }
}
