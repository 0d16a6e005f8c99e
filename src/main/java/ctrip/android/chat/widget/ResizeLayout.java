/*
 * Layout that infers soft keyboard changes from height changes between measure passes and reports
 * the difference to one listener.
 */
package ctrip.android.chat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class ResizeLayout extends RelativeLayout {

    public ResizeLayout(Context context) {
        super(context);
    }

    public ResizeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    private SoftKeyboardListener keyboardListener;
    private int maxHeight = -1;
    private boolean keyboardShown;
    
    public interface SoftKeyboardListener {
        void onKeyboardShown(int keyboardHeight);
        void onKeyboardHidden(int oldKeyboardHeight);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        
        if (keyboardListener != null) {
            int proposalHeight = View.MeasureSpec.getSize(heightMeasureSpec);
            // Read before super.onMeasure, so this is still the previous pass's height.
            int oldFreeHeight = getMeasuredHeight();
            
            int newFreeHeight = Math.max(proposalHeight, oldFreeHeight);
            maxHeight = newFreeHeight > maxHeight ? newFreeHeight : maxHeight;
            
            if (oldFreeHeight > proposalHeight && keyboardListener != null) {
                keyboardShown = true;
                // Example: old 1800 and proposed 1000 report a keyboard of 800.
                keyboardListener.onKeyboardShown(oldFreeHeight - proposalHeight);
            } else if (oldFreeHeight > 0 && oldFreeHeight < proposalHeight) {
                keyboardShown = false;
                keyboardListener.onKeyboardHidden(proposalHeight - oldFreeHeight);
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public final void setOnSoftKeyboardListener(SoftKeyboardListener listener) {
        keyboardListener = listener;
    }

    public boolean isSoftKeyboardShown() {
        return keyboardShown;
    }

}
