/*
 * Reserves a gap after each item in getItemOffsets and paints that gap in onDraw, so both must
 * agree on which item is last and which axis is used. The size and paint are shared by both and
 * may change between passes.
 */
package ctrip.android.imkit.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Divider line of setSize pixels in setColor drawn below every row of a vertical list but the
 * last, or to the right of every item of a horizontal list but the last.
 */
public class RecyclerViewDecoration extends RecyclerView.ItemDecoration {
    private int size = 1;
    private final Paint paint = new Paint();

    public RecyclerViewDecoration() {
        paint.setColor(0xFFDDDDDD);
        paint.setStyle(Paint.Style.FILL);
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    private boolean isLast(View view, RecyclerView parent) {
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        int position = parent.getChildAdapterPosition(view);
        // An item counts as last when it holds the final adapter position, or when there is no
        // adapter or no position for it, so it gets neither gap nor line; with 5 items, positions
        // 0 to 3 get a divider.
        return adapter == null || position == RecyclerView.NO_POSITION || position >= adapter.getItemCount() - 1;
    }

    private boolean isHorizontal(RecyclerView parent) {
        // A GridLayoutManager is also a LinearLayoutManager, so a grid is judged by its
        // orientation; any other layout manager counts as vertical.
        return parent.getLayoutManager() instanceof LinearLayoutManager
                && ((LinearLayoutManager) parent.getLayoutManager()).getOrientation() == RecyclerView.HORIZONTAL;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int gap = isLast(view, parent) ? 0 : size;
        outRect.set(0, 0, isHorizontal(parent) ? gap : 0, isHorizontal(parent) ? 0 : gap);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (isLast(child, parent)) {
                continue;
            }
            if (isHorizontal(parent)) {
                int start = child.getRight() + ((RecyclerView.LayoutParams) child.getLayoutParams()).rightMargin;
                c.drawRect(start, child.getTop(), start + size, child.getBottom(), paint);
                continue;
            }
            // The line starts past the child's margin, where the offset gap begins: a child ending
            // at 100 with bottom margin 4 and size 2 gets a line from 104 to 106, across the
            // padded width.
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            c.drawRect(left, top, right, top + size, paint);
        }
    }
}
