package ctrip.android.imkit.wiget.refreshv2.api;

import ctrip.android.imkit.wiget.refreshv2.listener.SimpleMultiPurposeListener;

/**
 * A layout that refreshes its content on pull-down and loads more on pull-up at the bottom.
 */
public interface RefreshLayout {

    RefreshLayout setOnMultiPurposeListener(SimpleMultiPurposeListener listener);

    RefreshLayout setEnableLoadMore(boolean enabled);

    /**
     * With false, pull-up loads nothing while the content is shorter than the layout.
     */
    RefreshLayout setEnableLoadMoreWhenContentNotFull(boolean enabled);

    /**
     * Closes the header after delayed milliseconds.
     */
    RefreshLayout finishRefresh(int delayed);

    RefreshLayout finishLoadMore();
}
