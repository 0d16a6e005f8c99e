/*
 * Caps a RecyclerView's height at the im_maxHeight attribute, which init reads and onMeasure
 * applies; without a positive value the view measures like a plain RecyclerView.
 */
package ctrip.android.imkit.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.imkit.R;

public class IMKitMaxHeightRecyclerView extends RecyclerView {
    /**
     * -1 marks no limit; the code-only constructor passes null attributes, so it keeps this value.
     */
    private int mMaxHeight = -1;
    public IMKitMaxHeightRecyclerView(Context context) {
        super(context);
        init(context,null);
    }

    public IMKitMaxHeightRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context,attrs);
    }

    public IMKitMaxHeightRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context,attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = null;
            try {
                // An error while reading is printed and leaves the limit at -1, and the finally
                // block recycles the array on every path.
                typedArray = context.obtainStyledAttributes(attrs, R.styleable.IMKitMaxHeightRecyclerView);
                mMaxHeight = typedArray.getDimensionPixelSize(R.styleable.IMKitMaxHeightRecyclerView_im_maxHeight, -1);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (typedArray != null) {
                    typedArray.recycle();
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (mMaxHeight > 0) {
            // The parent's height spec is replaced, not combined: the list grows with its content
            // up to mMaxHeight, even where the parent allowed less or asked for an exact height.
            heightSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
