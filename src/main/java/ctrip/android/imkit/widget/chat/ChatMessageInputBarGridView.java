/*
 * Lays out its children on a fixed grid of cells, sized by setCellWidth and setCellHeight, with
 * each child centered in its cell. onMeasure measures every child with AT_MOST specs of the cell
 * size. It then asks for one cell of width per child and one row of height per four children,
 * rounded up, and lets the parent spec cap both through resolveSize. onLayout derives the column
 * count from the width it is given and fills rows left to right, wrapping to a new row once that
 * count is reached.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/*
提供grid效果View
 */
public class ChatMessageInputBarGridView extends ViewGroup {

    /**
     * Cell size in pixels; both setters call requestLayout so the grid is measured and laid out
     * again with the new size.
     */
    private int mCellWidth;
    private int mCellHeight;

    public ChatMessageInputBarGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatMessageInputBarGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCellWidth(int cellWidth) {
        mCellWidth = cellWidth;
        requestLayout();
    }

    public void setCellHeight(int cellHeight) {
        mCellHeight = cellHeight;
        requestLayout();
    }

    /**
     * The id is set before adding, so callers can later look the child up by that id.
     */
    public void addView(int id, View view) {
        view.setId(id);
        addView(view);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childLeft = 0;
        int childTop = 0;

        final int cellWidth = mCellWidth;
        final int cellHeight = mCellHeight;
        // Example: a width of 400 with 100-pixel cells gives 4 columns.
        int columnCount = (r - l) / cellWidth;
        if(columnCount < 0){
            columnCount = 1;
        }
        int childIndex = 0;
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();

            // 子View在单元格内居中
            int cw = (cellWidth - childWidth) / 2;
            int ch = (cellHeight - childHeight) / 2;

            child.layout(childLeft + cw, childTop + ch, childLeft + cw + childWidth, childTop + ch + childHeight);

            childLeft += cellWidth;
            childIndex++;
            // After the last column the position returns to the left edge and moves down one cell
            // height.
            if (childIndex >= columnCount) {
                childIndex = 0;
                childLeft = 0;
                childTop += cellHeight;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int cellWidthSpec = MeasureSpec.makeMeasureSpec(mCellWidth, MeasureSpec.AT_MOST);
        final int cellHeightSpec = MeasureSpec.makeMeasureSpec(mCellHeight, MeasureSpec.AT_MOST);

        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            child.measure(cellWidthSpec, cellHeightSpec);
        }
        int maxWidth = mCellWidth * childCount;
        // Height assumes four cells per row: 9 children give 9 / 4 = 2 rows, plus 1 for the
        // remainder, so 3 rows.
        int maxHeight = mCellHeight * (childCount / 4 + (childCount % 4 != 0 ? 1 : 0));

        // resolveSize keeps the wanted size unless the parent spec is EXACTLY or an AT_MOST limit
        // smaller than it.
        setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec),
                resolveSize(maxHeight, heightMeasureSpec));
    }
}
