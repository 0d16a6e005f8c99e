/*
 * Lays out tags as a flexbox. After each layout pass it adjusts the right margin of every child
 * that begins a new line, depending on where the child before it ended. rightMargin holds the 8 dp
 * value that is used both in the range test and as the margin it restores.
 */
package ctrip.android.imkit.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.flexbox.FlexboxLayout;

import ctrip.android.imkit.utils.DensityUtils;

public class IMKitFlexBoxLayout extends FlexboxLayout {
    private int rightMargin = 0;

    public IMKitFlexBoxLayout(Context context) {
        super(context);
        init(context);
    }

    public IMKitFlexBoxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IMKitFlexBoxLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        rightMargin = DensityUtils.dp2px(context, 8);
    }

    /**
     * The most lines the tags may take; FlexboxLayout's setMaxLine.
     */
    public void setMaxLines(int maxLines) {
        setMaxLine(maxLines);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int childCount = getChildCount();
        // A child starts a new line when its top is below the previous child's top; the first
        // child has no predecessor, so the loop starts at 1.
        for (int i = 1; i < childCount; i++) {
            View view = getChildAt(i);
            View preView = getChildAt(i - 1);
            if (view.getTop() > preView.getTop()) {
                int preViewRight = preView.getRight();
                int measuredWidth = view.getMeasuredWidth();
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                // Example with rightMargin 20 and a child 100 wide: a previous right edge strictly
                // between 120 and 140 clears the child's margin, and any other edge restores 20.
                // Margins are written only when they differ, because setLayoutParams requests
                // another layout and this check would run again. Child params must be
                // MarginLayoutParams or the cast throws.
                if (preViewRight > rightMargin + measuredWidth && preViewRight < measuredWidth + rightMargin * 2) {
                    if (layoutParams.rightMargin != 0) {
                        layoutParams.rightMargin = 0;
                        view.setLayoutParams(layoutParams);
                    }
                } else if (layoutParams.rightMargin == 0) {
                    layoutParams.rightMargin = rightMargin;
                    view.setLayoutParams(layoutParams);

                }
            }
        }
    }

}
