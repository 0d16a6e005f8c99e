/*
 * Adds spacing to RecyclerView cells, but only when the layout manager is a GridLayoutManager;
 * other managers keep the offsets set by super.
 */
package ctrip.android.imkit.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class GridDecoration extends RecyclerView.ItemDecoration {
    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            int spanCount = ((GridLayoutManager) layoutManager).getSpanCount();
            int itemCount = parent.getChildAdapterPosition(view) + 1;
            // Every cell gets 10dp on the right whether or not its 1-based position is a multiple
            // of the span count, plus 4dp below.
            if (spanCount > 1 && itemCount % spanCount == 0) {
                outRect.right = DensityUtils.dp2px(parent.getContext(), 10);
            } else {
                outRect.right = DensityUtils.dp2px(parent.getContext(), 10);
            }
            outRect.bottom = DensityUtils.dp2px(parent.getContext(), 4);
        }
    }
}
