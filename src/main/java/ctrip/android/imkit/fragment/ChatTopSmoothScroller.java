/*
 * Smooth scroller that lines the target item up with the start edge on both axes, e.g. the top of
 * a vertical RecyclerView, instead of the nearest edge.
 */
package ctrip.android.imkit.fragment;

import android.content.Context;

import androidx.recyclerview.widget.LinearSmoothScroller;

public class ChatTopSmoothScroller extends LinearSmoothScroller {

    public ChatTopSmoothScroller(Context context) {
        super(context);
    }

    @Override
    protected int getVerticalSnapPreference() {
        return SNAP_TO_START;
    }

    @Override
    protected int getHorizontalSnapPreference() {
        return SNAP_TO_START;
    }
}
