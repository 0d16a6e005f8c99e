/*
 * Shows a list of question models as single-line, clickable text rows laid out in vertical columns
 * of a fixed item count, side by side in a horizontal scroll view, with thin dividers between
 * columns and a progress indicator below once the list spans more than one column. Styling comes
 * from XML attributes read once at construction. setData builds the scroll view, column row and
 * indicator on the first non-empty list and later rebuilds only the rows and indicator state.
 * Column widths are set in a one-shot pre-draw pass as a fraction of the visible width, so the
 * next column can peek in. Scroll offsets flow from the scroll view through an observer into the
 * indicator.
 */
package ctrip.android.imkit.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import ctrip.android.imkit.R;
import ctrip.android.imlib.sdk.implus.ai.AIQModel;
import ctrip.android.kit.widget.IMTextView;

import java.util.List;

public class IMKitQaListView extends LinearLayout implements View.OnClickListener {

    /**
     * Items per column when the im_columnItemSize attribute is absent.
     */
    private final int DEFAULT_COLUMN_LIST_SIZE = 5;

    /**
     * Created with the scroll view and kept so an indicator created later can be attached to it.
     */
    private IndicatorScrollObserver mScrollObserver;
    private ContentColumnLayout contentLayout;

    private List<AIQModel> mQaList;
    private int mColumnItemSize;
    /**
     * Fraction of the visible width each column takes when there is more than one column; 0.75 by
     * default.
     */
    private float mDividerPosition;
    private int mIndicatorHeight;

    private int mDividerVerticalMargin;
    private int mDividerColor;
    private int mItemTextColor;
    private int mItemTextSize;
    private int mIndicatorColor;
    private int mIndicatorProgressColor;

    private OnItemClickListener mItemClickListener;

    private IMKitQaListIndicatorView mIndicatorView;

    public IMKitQaListView(Context context) {
        super(context);
        init(context, null);
    }

    public IMKitQaListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public IMKitQaListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @Override
    public void onClick(View v) {
        // Tags are set in createItems to the row's model, so a click reports that model.
        Object tag = v.getTag();
        if (tag != null && tag instanceof AIQModel) {
            if (mItemClickListener != null) {
                mItemClickListener.onItemClick((AIQModel) tag);
            }
        }
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);

        TypedArray t = null;
        try {
            // attrs may be null from the one-argument constructor; each getter then returns its
            // default.
            t = context.obtainStyledAttributes(attrs, R.styleable.IMKitQaListView);

            mColumnItemSize = t.getInt(R.styleable.IMKitQaListView_im_columnItemSize, DEFAULT_COLUMN_LIST_SIZE);

            mDividerVerticalMargin = t.getDimensionPixelSize(R.styleable.IMKitQaListView_im_dividerVerticalMargin, dp2px(8));
            mDividerColor = t.getColor(R.styleable.IMKitQaListView_im_dividerColor, Color.parseColor("#DBDBDB"));
            mDividerPosition = t.getFloat(R.styleable.IMKitQaListView_im_dividerPosition, 0.75f);

            mItemTextSize = t.getDimensionPixelSize(R.styleable.IMKitQaListView_im_itemTextSize, sp2px(14));
            mItemTextColor = t.getColor(R.styleable.IMKitQaListView_im_itemTextColor, Color.parseColor("#333333"));

            mIndicatorColor = t.getColor(R.styleable.IMKitQaListView_im_indicatorColor, Color.parseColor("#E8E8E8"));
            mIndicatorProgressColor = t.getColor(R.styleable.IMKitQaListView_im_indicatorProgressColor, Color.parseColor("#808080"));
            mIndicatorHeight = t.getDimensionPixelSize(R.styleable.IMKitQaListView_im_indicatorHeight, dp2px(5));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (t != null) {
                t.recycle();
            }
        }
    }

    /**
     * The first call builds the views. Until a non-empty list has built them, each call is again
     * treated as the first. Later calls rebuild only when a different list instance is passed; the
     * same instance, even if changed, is ignored.
     */
    public void setData(List<AIQModel> list) {
        if (contentLayout == null) {
            mQaList = list;
            createQaList();
        } else {
            if (list != mQaList) {
                List<AIQModel> oldModel = mQaList;
                mQaList = list;
                updateQaList(oldModel, mQaList);
            }
        }
    }

    private void updateQaList(List<AIQModel> oldQa, List<AIQModel> newQa) {
        if (contentLayout != null) {
            contentLayout.removeAllViews();
            // A single column fills the full width; more columns use the divider ratio so the next
            // one shows past the edge.
            contentLayout.widthRatio = (newQa == null || newQa.size() <= mColumnItemSize) ? 1.0f : mDividerPosition;
            // The earlier pre-draw listener removed itself after one pass, so the new columns need
            // a fresh registration to get their widths.
            contentLayout.registerPreDrawListener();
            createItems(contentLayout);
        }

        updateIndicator();
    }

    private void updateIndicator() {
        // Shown only when items overflow one column; e.g. 6 items with 5 per column needs it, 5
        // items does not.
        boolean needIndicator = mQaList != null && mQaList.size() > mColumnItemSize;

        if (needIndicator) {
            if (mIndicatorView == null) {
                createIndicator();
            } else {
                // Column count is size divided by items per column, rounded up: 12 items at 5 per
                // column gives 2 remainder 2, so 3 columns.
                int size = mQaList.size();
                int column = size / mColumnItemSize;
                if (size % mColumnItemSize != 0) {
                    column++;
                }

                mIndicatorView.setVisibility(VISIBLE);
                mIndicatorView.setSize(column);
                mIndicatorView.postInvalidate();
            }
        } else {
            if (mIndicatorView != null) {
                mIndicatorView.setVisibility(GONE);
            }
        }
    }

    private void createQaList() {
        // Nothing is built for a null or empty list, which leaves contentLayout null so the next
        // setData call takes the first-build path again.
        if (mQaList == null || mQaList.size() <= 0) {
            return;
        }

        createContent();
        createIndicator();
    }

    private void createContent() {
        float dividerPosition = mDividerPosition;
        if (mQaList.size() <= mColumnItemSize) {
            dividerPosition = 1.0f;
        }

        ObservableScrollView scrollView = new ObservableScrollView(getContext());
        // The observer is stored before createIndicator runs so the new indicator can be attached
        // to it.
        scrollView.setScrollListener(mScrollObserver = new IndicatorScrollObserver());
        // Stretches the content row to the viewport when it is narrower, so a single full-width
        // column fills the view.
        scrollView.setFillViewport(true);
        scrollView.setOverScrollMode(OVER_SCROLL_NEVER);
        scrollView.setHorizontalScrollBarEnabled(false);
        LinearLayout.LayoutParams scrollParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(scrollView, scrollParams);

        contentLayout = new ContentColumnLayout(getContext(), dividerPosition);
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        scrollView.addView(contentLayout, layoutParams);

        createItems(contentLayout);
    }

    /**
     * Starts a new vertical column every mColumnItemSize items, then appends rows to the current
     * column; with 12 items at 5 per column, columns start at indexes 0, 5 and 10.
     */
    private void createItems(ContentColumnLayout parent) {
        int size = mQaList == null ? 0 : mQaList.size();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams columnLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        LinearLayout col = null;
        for (int i = 0; i < size; i++) {
            if (i % mColumnItemSize == 0) {
                col = new LinearLayout(getContext());
                col.setOrientation(VERTICAL);
                parent.addView(col, layoutParams);

                // Added right after the column, so each divider sits to the right of its column in
                // the horizontal row.
                createDivider(parent, i, size);
            }

            IMTextView textView = new IMTextView(getContext());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mItemTextSize);
            textView.setTextColor(mItemTextColor);
            // Left and vertical padding in dp are converted to pixels per call for the current
            // screen density.
            textView.setPadding(dp2px(16), dp2px(8), 0, dp2px(4));

            AIQModel model = mQaList.get(i);
            textView.setText(model.questionStr);
            textView.setTag(model);
            textView.setSingleLine();
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setOnClickListener(this);

            col.addView(textView, columnLayoutParams);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mItemClickListener = listener;
    }

    private void createDivider(ContentColumnLayout parent, int index, int size) {
        // Compares this column's number with the last column's: for 12 items at 5 per column, the
        // last column is 11 / 5 = 2, so columns 0 and 1 get a divider and column 2 does not.
        if (index / mColumnItemSize == ((size - 1) / mColumnItemSize)) {
            //final item no divide
            return;
        }

        View divide = new View(getContext());
        divide.setBackgroundColor(mDividerColor);
        // Half a dp wide, rounded to whole pixels by dp2px, and as tall as the row minus the
        // vertical margins.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dp2px(0.5f), LayoutParams.MATCH_PARENT);
        layoutParams.bottomMargin = mDividerVerticalMargin;
        layoutParams.topMargin = mDividerVerticalMargin;

        parent.addView(divide, layoutParams);
    }

    private void createIndicator() {
        if (mQaList.size() <= mColumnItemSize) {
            return;
        }
        int size = mQaList.size();
        int column = size / mColumnItemSize;
        if (size % mColumnItemSize != 0) {
            column++;
        }

        IMKitQaListIndicatorView indicatorView = new IMKitQaListIndicatorView(getContext());
        // Fixed width of 120 dp, centered under the scroll view.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp2px(120), mIndicatorHeight);
        params.topMargin = dp2px(8);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        indicatorView.setIndicatorColor(mIndicatorColor);
        indicatorView.setIndicatorProgressColor(mIndicatorProgressColor);
        indicatorView.setSize(column);
        mIndicatorView = indicatorView;

        addView(indicatorView, params);

        // Null only when no content was built, so scroll updates go nowhere until the observer
        // exists.
        if (mScrollObserver != null) {
            mScrollObserver.setIndicatorView(indicatorView);
        }
    }

    @Override
    public void setOrientation(int orientation) {
        if (orientation != LinearLayout.VERTICAL) {
            // Any orientation other than vertical is rejected, including calls made by subclasses
            // or callers after construction.
            throw new RuntimeException("orientation must be horizontal");
        }

        super.setOrientation(orientation);
    }

    public interface OnItemClickListener {
        void onItemClick(AIQModel model);
    }

    public interface OnScrollListener {
        /**
         * currentX is the horizontal scroll offset, scrollWidth the scroll view's own measured
         * width and width the measured width of its content.
         */
        void onScroll(float currentX, int scrollWidth, int width);
    }

    private int dp2px(float val) {
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel: 0.5 dp at density 3 gives 1.5
        // + 0.5 = 2 px.
        return (int) (val * scale + 0.5f);
    }

    private int sp2px(float val) {
        final float scale = getContext().getResources().getDisplayMetrics().scaledDensity;
        return (int) (val * scale + 0.5f);
    }

    private static class IndicatorScrollObserver implements OnScrollListener {

        private IMKitQaListIndicatorView indicatorView;

        public void setIndicatorView(IMKitQaListIndicatorView view) {
            indicatorView = view;
        }

        @Override
        public void onScroll(float currentX, int scrollWidth, int width) {
            if (indicatorView != null) {
                // Progress is the offset over the scrollable range: content 900 px, viewport 400
                // px, offset 250 gives 250 / 500 = 0.5.
                float progress = currentX * 1.0f / (width - scrollWidth);
                indicatorView.setProgress(progress);
            }
        }
    }

    private static class ObservableScrollView extends HorizontalScrollView {
        private OnScrollListener scrollListener;

        public ObservableScrollView(Context context) {
            super(context);
        }

        public void setScrollListener(OnScrollListener listener) {
            scrollListener = listener;
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            if (scrollListener != null) {
                // The first child is the content row added in createContent.
                scrollListener.onScroll(l, getMeasuredWidth(), getChildAt(0).getMeasuredWidth());
            }
        }
    }

    private class ContentColumnLayout extends LinearLayout {

        private float widthRatio;

        public ContentColumnLayout(Context context, float ratio) {
            super(context);
            widthRatio = ratio;

            registerPreDrawListener();
        }

        public void registerPreDrawListener() {
            getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // Removed before doing the work so the widths are applied once per
                    // registration instead of on every frame.
                    getViewTreeObserver().removeOnPreDrawListener(this);
                    applyColumnWidths();
                    // Returning true lets the current frame draw; the changed layout params
                    // request a new layout.
                    return true;
                }
            });
        }

        private void applyColumnWidths() {
            int count = getChildCount();

            Rect rect = new Rect();
            // Widths are taken from the visible part of the row on screen, which the scroll view
            // clips to its viewport.
            getGlobalVisibleRect(rect);
            int scrollViewWidth = rect.width();
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                // Only column layouts are resized; divider Views keep their fixed width.
                if (child instanceof LinearLayout) {
                    LinearLayout columnLayout = (LinearLayout) child;
                    ViewGroup.LayoutParams layoutParams = columnLayout.getLayoutParams();
                    layoutParams.width = (int) (scrollViewWidth * widthRatio);
                    columnLayout.setLayoutParams(layoutParams);
                }
            }
        }
    }
}
