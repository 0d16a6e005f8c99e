/*
 * Pairs a view that shows conversations with a presenter that refreshes and pages them through a
 * PullToRefreshLayout. Both sides take a tapped conversation together with its view.
 */
package ctrip.android.imkit.contract;

import ctrip.android.imkit.widget.pulltorefresh.PullToRefreshLayout;
import ctrip.android.imlib.sdk.model.IMConversation;

import java.util.List;

/**
 * View and Presenter pair for the share list screen.
 */
public interface ShareListContract {

    interface View extends BaseView {

        void refreshUI(List<IMConversation> dataSet);

        void refreshHeaderAndFooter(boolean hasMore);

        void onClick(android.view.View view, IMConversation conversation);
    }

    interface Presenter extends BasePresenter {

        void refresh(PullToRefreshLayout pullToRefreshView);

        void loadMore(PullToRefreshLayout pullToRefreshView);

        void onClick(android.view.View view, IMConversation info);
    }
}
