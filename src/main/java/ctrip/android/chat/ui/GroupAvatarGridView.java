/*
 * Expands a GridView to the full height of all its rows and swallows move events, so the grid
 * never scrolls itself and can sit inside a scrolling parent.
 */
package ctrip.android.chat.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

public class GroupAvatarGridView extends GridView {
	
	public GroupAvatarGridView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public GroupAvatarGridView(Context context, AttributeSet attrs) {

		super(context, attrs);
	}

	public GroupAvatarGridView(Context context) {
		super(context);

	}
	
	@Override
	public void onMeasure(int widthSpec, int heightSpec) {
	    // AT_MOST with a huge size lets the grid take its whole content height. The shift keeps
	    // the value inside the bits MeasureSpec leaves for size.
	    int expandSpec = View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, 
	                        View.MeasureSpec.AT_MOST);
	    super.onMeasure(widthSpec, expandSpec);
	}

	/**
	 * 用于去除滑动事件
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// Consuming ACTION_MOVE stops scrolling, while down and up events still pass through, so
		// taps on cells work.
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			return true;
		}

		return super.dispatchTouchEvent(ev);
	}
}
