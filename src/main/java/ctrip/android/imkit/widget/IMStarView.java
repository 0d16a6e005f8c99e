package ctrip.android.imkit.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Row for a hotel's star rating in the recommendation cards; the cards leave it as laid out.
 */
public class IMStarView extends LinearLayout {

    public IMStarView(Context context) {
        super(context);
    }

    public IMStarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
