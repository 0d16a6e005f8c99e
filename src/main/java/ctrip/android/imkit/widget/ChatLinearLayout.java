package ctrip.android.imkit.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * LinearLayout that lets a listener adjust its children after each measure pass; when the
 * listener reports a change the layout is measured again.
 */
public class ChatLinearLayout extends LinearLayout {
    private static final int MAX_REMEASURE = 3;

    public interface OnMeasureListener {
        /**
         * @return true when a child was changed and the layout must be measured again
         */
        boolean onMeasure(View contentWrapView);
    }

    private OnMeasureListener onMeasureListener;

    public ChatLinearLayout(Context context) {
        super(context);
    }

    public ChatLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMeasureListener(OnMeasureListener onMeasureListener) {
        this.onMeasureListener = onMeasureListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < MAX_REMEASURE && onMeasureListener != null && onMeasureListener.onMeasure(this); i++) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
