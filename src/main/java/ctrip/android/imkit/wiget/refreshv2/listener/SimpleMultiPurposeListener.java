package ctrip.android.imkit.wiget.refreshv2.listener;

import ctrip.android.imkit.wiget.refreshv2.api.RefreshHeader;
import ctrip.android.imkit.wiget.refreshv2.api.RefreshLayout;

/**
 * Callbacks of a RefreshLayout; override the ones needed.
 */
public class SimpleMultiPurposeListener {

    public void onRefresh(RefreshLayout refreshLayout) {
    }

    public void onLoadMore(RefreshLayout refreshLayout) {
    }

    /**
     * offset is the current pull distance in pixels, headerHeight the distance that triggers a
     * refresh and maxDragHeight the furthest the content follows the finger.
     */
    public void onHeaderMoving(RefreshHeader header, boolean isDragging, float percent, int offset, int headerHeight,
                               int maxDragHeight) {
    }

    public void onHeaderFinish(RefreshHeader header, boolean success) {
    }
}
