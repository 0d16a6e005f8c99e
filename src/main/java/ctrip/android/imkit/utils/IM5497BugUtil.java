package ctrip.android.imkit.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Works around Android issue 5497: with a transparent (full screen) status bar, adjustResize no
 * longer shrinks the content when the keyboard opens. This resizes the content view to the
 * visible part of the window on every layout.
 */
public class IM5497BugUtil {

    private final View childOfContent;
    private int usableHeightPrevious;
    private final FrameLayout.LayoutParams frameLayoutParams;

    public static void assistActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        FrameLayout content = activity.findViewById(android.R.id.content);
        if (content == null || content.getChildCount() == 0) {
            return;
        }
        View child = content.getChildAt(0);
        // One helper per activity content: a second call finds the tag and does nothing.
        if (child.getTag(ctrip.android.imkit.R.id.imkit_content_resize_helper) instanceof IM5497BugUtil) {
            return;
        }
        child.setTag(ctrip.android.imkit.R.id.imkit_content_resize_helper, new IM5497BugUtil(child));
    }

    private IM5497BugUtil(View child) {
        childOfContent = child;
        frameLayoutParams = (FrameLayout.LayoutParams) child.getLayoutParams();
        childOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                possiblyResizeChildOfContent();
            }
        });
    }

    private void possiblyResizeChildOfContent() {
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow != usableHeightPrevious && frameLayoutParams != null) {
            int usableHeightSansKeyboard = childOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;
            if (heightDifference > usableHeightSansKeyboard / 4) {
                // the keyboard is probably showing
                frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
            } else {
                frameLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            childOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        childOfContent.getWindowVisibleDisplayFrame(r);
        // the top is left out: the content draws under the transparent status bar
        return r.bottom;
    }
}
