/*
 * Declares the contracts for a load-more footer. A factory builds an IFooterView, which is
 * initialized with an adder that attaches footer layouts or views and with a click listener, and
 * is then switched among loading, failure, normal and no-more states. A setter wires scroll-bottom
 * detection and footer attachment onto a host view.
 */
package ctrip.android.imkit.widget.pulltorefresh.interfaces;

import android.view.View;

public interface FooterViewFactory {
    IFooterView madeLoadMoreView();
    interface LoadMoreListener {
        void loadMore();
    }
    interface ScrollBottomListener {
        void onScrollBottom();
    }

    interface IFooterView {

        void init(FootViewAdder adder, View.OnClickListener loadMoreListener);

        void showLoading();

        void showFail(Exception exception);

        void showNormal();

        void showNoMore();

        void setFooterVisibility(boolean isVisible);
    }

    interface FootViewAdder {
        View addFootView(int xmlId);

        View addFootView(View view);
    }

    interface FooterViewSetter {
        void setOnScrollBottomListener(View view, ScrollBottomListener scrollBottomListener);
        boolean handleSetAdapter(View view, IFooterView loadingFooter, View.OnClickListener onClickListener);
        void addFooter();
        void removeFooter();
    }
}
