/*
 * Text view that reports no focusable content, so containers checking hasFocusable treat it as
 * unfocusable while it still handles touches itself.
 */
package ctrip.android.chat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class LinkTextView extends TextView {

    public LinkTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
	}

    public LinkTextView(Context context) {
        super(context);
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(super.onTouchEvent(event)){
            return true;
        }
        return false;
    };

    @Override
    public boolean hasFocusable() {
        return false;
    }
}
