package ctrip.android.imkit.widget;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

/**
 * Grid that lays out all its rows at full height and never scrolls itself, for a grid placed
 * inside a scrolling page (with wrap_content height).
 */
public class FullGridLayoutManager extends GridLayoutManager {
    public FullGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
