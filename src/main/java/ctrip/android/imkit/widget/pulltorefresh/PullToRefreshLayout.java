/*
 * Builds on PtrFrameLayout with a text header and a footer line pinned to the bottom, and drives
 * load-more from the content RecyclerView's scrolling. onAttachedToWindow hooks a scroll listener
 * onto that list. tryLoadMore checks the enable, in-flight, hasMore, listener and refresh gates
 * before it shows the loading line and calls out. loadMoreComplete clears the in-flight flag and
 * decides whether the no-more line shows. The footer is excluded from the content lookup, so pulls
 * move only the list.
 */
package ctrip.android.imkit.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.widget.pulltorefresh.interfaces.FooterViewFactory;
import ctrip.android.imkit.widget.pulltorefresh.interfaces.PtrUIListener;
import ctrip.android.imkit.widget.pulltorefresh.support.PtrFrameLayout;
import ctrip.android.imkit.widget.pulltorefresh.support.PtrPositionIndicator;

/**
 * PtrFrameLayout with a text header and load-more: when the list content is scrolled to its end
 * and more is available, the load-more listener is called once until loadMoreComplete.
 */
public class PullToRefreshLayout extends PtrFrameLayout {
    private final TextView footerView;
    private FooterViewFactory.LoadMoreListener loadMoreListener;
    private boolean loadMoreEnable = true;
    /**
     * Set when a load-more call goes out and cleared only by loadMoreComplete; while it is set,
     * scrolling up leaves the loading line shown.
     */
    private boolean loadingMore;
    /**
     * Once loadMoreComplete passes false, no further calls go out until a later complete passes
     * true.
     */
    private boolean hasMore = true;
    /**
     * Remembers which list already has the scroll listener, so attaching the layout again adds no
     * second one.
     */
    private RecyclerView watchedList;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHeaderView(new DefaultHeader(context));
        // This layout is passed as parent only so the footer gets fitting layout params; it is
        // added below with bottom gravity.
        footerView = (TextView) LayoutInflater.from(context).inflate(R.layout.imkit_ptr_footer, this, false);
        footerView.setVisibility(GONE);
        LayoutParams lp = new LayoutParams(footerView.getLayoutParams());
        lp.gravity = Gravity.BOTTOM;
        addView(footerView, lp);
    }

    @Override
    protected boolean isContentChild(View child) {
        return child != footerView;
    }

    public void setLoadMoreEnable(boolean enable) {
        loadMoreEnable = enable;
        // Hides any loading or no-more line at once, but leaves loadingMore as it was.
        if (!enable) {
            footerView.setVisibility(GONE);
        }
    }

    public void setOnLoadMoreListener(FooterViewFactory.LoadMoreListener listener) {
        loadMoreListener = listener;
    }

    /**
     * Ends a load-more; hasMore allows the next one. When the list doesn't fill the layout the
     * "no more" line stays hidden, as there is nothing to scroll past.
     */
    public void loadMoreComplete(boolean hasMore, boolean showFooter) {
        loadingMore = false;
        this.hasMore = hasMore;
        // Example: with load-more enabled, (false, true) shows the no-more line, while (true,
        // true) or (false, false) hide the footer.
        if (loadMoreEnable && showFooter && !hasMore) {
            footerView.setText(R.string.imkit_ptr_no_more);
            footerView.setVisibility(VISIBLE);
        } else {
            footerView.setVisibility(GONE);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        View content = getContentView();
        if (content instanceof RecyclerView && content != watchedList) {
            watchedList = (RecyclerView) content;
            watchedList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // dy > 0 is a scroll toward the end, and canScrollVertically(1) false means
                    // the end has been reached; the gates in tryLoadMore decide whether a call
                    // goes out.
                    if (dy > 0 && !recyclerView.canScrollVertically(1)) {
                        tryLoadMore();
                    } else if (dy < 0 && !loadingMore) {
                        footerView.setVisibility(GONE);
                    }
                }
            });
        }
    }

    private void tryLoadMore() {
        // No load-more is started while a pull refresh is running.
        if (!loadMoreEnable || loadingMore || !hasMore || loadMoreListener == null || isRefreshing()) {
            return;
        }
        loadingMore = true;
        footerView.setText(R.string.imkit_ptr_loading_more);
        footerView.setVisibility(VISIBLE);
        loadMoreListener.loadMore();
    }

    /**
     * The header: a spinner and a line telling what releasing would do.
     */
    private static class DefaultHeader extends LinearLayout implements PtrUIListener {
        private final TextView textView;
        private final ProgressBar progressBar;
        private boolean showText = true;

        DefaultHeader(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER);
            int padding = DensityUtils.dp2px(context, 12);
            setPadding(padding, padding, padding, padding);
            progressBar = new ProgressBar(context);
            int size = DensityUtils.dp2px(context, 20);
            addView(progressBar, new LayoutParams(size, size));
            textView = new TextView(context);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.leftMargin = DensityUtils.dp2px(context, 8);
            addView(textView, lp);
            onUIReset(null);
        }

        private void setText(int res) {
            textView.setText(res);
            // Each text change applies the enableText choice again, so a hidden line stays hidden.
            textView.setVisibility(showText ? VISIBLE : GONE);
        }

        @Override
        public void onUIReset(PtrFrameLayout frame) {
            progressBar.setVisibility(INVISIBLE);
            setText(R.string.imkit_ptr_pull_down);
        }

        @Override
        public void onUIRefreshPrepare(PtrFrameLayout frame) {
            progressBar.setVisibility(INVISIBLE);
            setText(R.string.imkit_ptr_pull_down);
        }

        @Override
        public void onUIRefreshBegin(PtrFrameLayout frame) {
            progressBar.setVisibility(VISIBLE);
            setText(R.string.imkit_ptr_refreshing);
        }

        @Override
        public void onUIRefreshComplete(PtrFrameLayout frame) {
            progressBar.setVisibility(INVISIBLE);
            setText(R.string.imkit_ptr_complete);
        }

        @Override
        public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrPositionIndicator indicator) {
            // The text swaps between pull and release only during a touch drag in release mode. In
            // pull-to-refresh mode, reaching the line starts the refresh itself, so no release
            // hint is shown.
            if (status == PTR_STATUS_PREPARE && isUnderTouch && !frame.isPullToRefresh()) {
                setText(indicator.isOverOffsetToRefresh() ? R.string.imkit_ptr_release : R.string.imkit_ptr_pull_down);
            }
        }

        @Override
        public void enableText(boolean showText, PtrFrameLayout ptrFrameLayout) {
            this.showText = showText;
            textView.setVisibility(showText ? VISIBLE : GONE);
        }
    }
}
