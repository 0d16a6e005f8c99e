/*
 * Scroll view that passes each scroll-position change to one optional listener after the base
 * class has handled it.
 */
package ctrip.android.imkit.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class IMScrollView extends ScrollView {


    /**
     * Receives the new and previous horizontal and vertical scroll offsets, exactly as
     * onScrollChanged gets them.
     */
    public interface OnScrollListener{
        void onScroll(int l, int t, int oldl, int oldt);
    }

    private OnScrollListener listener;

    public void setOnScrollListener(OnScrollListener onScrollListener){
        listener = onScrollListener;
    }

    public IMScrollView(Context context) {
        super(context);
    }

    public IMScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IMScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if(listener != null){
            listener.onScroll(l, t, oldl, oldt);
        }
    }
}
