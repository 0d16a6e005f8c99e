/*
 * Makes a grid measure its whole content height instead of scrolling inside a bounded height, for
 * use inside a scrolling parent.
 */
package ctrip.android.imkit.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class IMKitGridView extends GridView {

	public IMKitGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IMKitGridView(Context context) {
		super(context);
	}

	public IMKitGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size is shifted right by two because a MeasureSpec keeps its mode in the top two
		// bits, which leaves 30 bits for the size.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
