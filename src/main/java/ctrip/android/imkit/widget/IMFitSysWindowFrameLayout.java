/*
 * Frame layout that hands window insets to every child instead of stopping once one child consumes
 * them. It also requests a new inset pass whenever a child is added, so late children get insets
 * too.
 */
package ctrip.android.imkit.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;

public class IMFitSysWindowFrameLayout extends FrameLayout {
    public IMFitSysWindowFrameLayout(@NonNull Context context) {
        super(context);
    }

    public IMFitSysWindowFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public IMFitSysWindowFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    @TargetApi(21)
    public WindowInsets dispatchApplyWindowInsets(WindowInsets insets) {
        // The superclass dispatch runs first. If the incoming insets are still not consumed, each
        // child is dispatched again with the same insets.
        WindowInsets ret = super.dispatchApplyWindowInsets(insets);
        if (!insets.isConsumed()) {
            final int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = getChildAt(i);
                //在这里处理子 view fitSystemWindows
                ret = child.dispatchApplyWindowInsets(insets);
            }
        }

        // After the loop this holds the last child's result; with no children it stays the
        // superclass result.
        return ret;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        // Requests a fresh inset pass, so a child added after insets were applied still receives
        // them.
        ViewCompat.requestApplyInsets(child);
    }
}
