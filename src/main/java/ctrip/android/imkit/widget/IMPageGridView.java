/*
 * Lays out a growing list of caller-supplied item views as pages of four-column grids inside a
 * ViewPager, with a dot indicator shown only when there is more than one page. Each addView call
 * appends to mDatas and rebuilds every page through setData. Each page is an IMKitGridView whose
 * PageGridAdapter hands back the shared item views for its slice of pageSize entries. A cell click
 * is turned from a page-local position into an index in mDatas using curIndex, which the
 * page-change listener keeps equal to the selected page. Cell width and height apply through
 * layout params set in addView.
 */
package ctrip.android.imkit.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.DimenRes;
import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.widget.emoji.IMKitIndicator;

import java.util.ArrayList;
import java.util.List;

public class IMPageGridView extends FrameLayout {

    /**
     * Kept for building the page grids and reading resources after construction.
     */
    private Context mContext;

    /**
     * Root of the layout inflated into this frame; the pager and the indicator are looked up
     * inside it.
     */
    private View mContentView;

    private ViewPager mViewPager;

    /**
     * 实际数据
     */
    private List<View> mDatas;

    /**
     * 分页之后 ViewPager数据源
     */
    private List mPagerList;

    /**
     * 页面一页显示的个数
     */
    private int pageSize = 8;

    /**
     * 一共多少页
     */
    private int pageCount;

    /**
     * 页面当前索引
     */
    private int curIndex = 0;

    private LayoutInflater mInflater;

    private OnItemClickListener mOnItemClickListener;

    /**
     * 每行个数固定为4个
     */
    private int numColumns = 4;

    /**
     * Receives the page count on each rebuild and animates from the previous page to the newly
     * selected one.
     */
    IMKitIndicator mDotIndicator;
    /**
     * Both stay 0 until set; addView applies them as layout params only when both are positive.
     */
    private int mCellWidth, mCellHeight;

    public IMPageGridView(Context context){
        this(context, null);
    }

    public IMPageGridView(Context context, @Nullable AttributeSet attrs){
        this(context, attrs, 0);

    }

    public IMPageGridView(Context context, @Nullable AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Stores the width and rebuilds the pages if views exist; the rebuild leaves the layout params
     * of views already added as they are, so only later addView calls use the new size.
     */
    public void setCellWidth(int width){
        this.mCellWidth = width;
        if(!Utils.emptyList(mDatas)){
            setData(mDatas);
        }
    }

    public void setCellHeight(int height){
        this.mCellHeight = height;
        if(!Utils.emptyList(mDatas)){
            setData(mDatas);
        }
    }

    /**
     * Inflates the layout with attachToRoot true and finds the pager and indicator; setData relies
     * on both, so this runs from the constructor before any view can be added.
     */
    private void initViews(Context context) {
        this.mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mContentView = mInflater.inflate(R.layout.imkit_message_input_more_vp, this, true);
        mViewPager = mContentView
                .findViewById(R.id.input_more_vp);

        mDotIndicator = mContentView
                .findViewById(R.id.input_more_indicator);
    }

    /**
     * A null view is ignored and an id of -1 keeps the view's own id. Every call appends to mDatas
     * and rebuilds all pages, so the item goes into the paged grid rather than becoming a direct
     * child of this frame.
     */
    public void addView(@IdRes int id, View view){
        if(view == null) return;
        if(id != -1){
            view.setId(id);
        }

        if(mCellHeight > 0 && mCellWidth > 0){
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(mCellWidth, mCellHeight);
            view.setLayoutParams(params);
        }

        if(mDatas == null){
            mDatas = new ArrayList<>();
        }

        mDatas.add(view);
        setData(mDatas);
    }

    /**
     * Overrides ViewGroup.addView(View) so single-view adds are routed into the paged grid with no
     * id change.
     */
    @Override
    public void addView(View view){
        addView(-1, view);
    }

    private void setData(List<View> dataSource) {
        //绑定ViewPager的数据源
        this.mDatas = dataSource;
        // Example: 9 views with pageSize 8 give ceil(9 / 8.0) = 2 pages; 8 views give 1 page.
        pageCount = (int) Math.ceil(mDatas.size() * 1.0 / pageSize);
        // Clearing the old grids' adapters makes them drop the shared item views, so the new grids
        // can show them.
        if (mPagerList != null) {
            for (Object oldPage : mPagerList) {
                ((IMKitGridView) oldPage).setAdapter(null);
            }
        }
        mPagerList = new ArrayList();
        // The new pager adapter starts on its first page, so the click offset must restart from
        // page 0.
        curIndex = 0;
        for (int i = 0; i < pageCount; i++) {
            IMKitGridView gridView = new IMKitGridView(mContext);
            gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));//去点击效果
            gridView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.imkit_new_chat_more_padding), 0, 0);
            gridView.setNumColumns(numColumns);
            gridView.setOverScrollMode(OVER_SCROLL_NEVER);
            // Each adapter gets the whole list plus its page number and works out its own slice
            // from them.
            final PageGridAdapter mGvAdapter = new PageGridAdapter(mContext, mDatas, i, pageSize);
            gridView.setAdapter(mGvAdapter);
            // The grid reports a page-local position; it is handed to the adapter's listener set
            // below.
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (mGvAdapter.itemClickListener != null) {
                        mGvAdapter.itemClickListener.onItemClick(position);
                    }
                }
            });
            mPagerList.add(gridView);
            // Example: position 2 on page 1 with pageSize 8 gives 1 * 8 + 2 = 10 in mDatas.
            mGvAdapter.setItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    int clickPos = curIndex * pageSize + position; // posID
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(clickPos);
                    }
                }
            });
        }

        mViewPager.setAdapter(new PageViewAdapter(mPagerList));

        // INVISIBLE rather than GONE keeps the indicator's space when there is a single page.
        if(pageCount > 1) {
            mDotIndicator.setVisibility(VISIBLE);
            mDotIndicator.initIndicator(pageCount);
        }else{
            mDotIndicator.setVisibility(INVISIBLE);
        }
        // A fresh listener replaces the old one on each rebuild; lastPageIndex starts at 0 to
        // match the reset curIndex, so the indicator animates from the page that was showing.
        mViewPager.setOnPageChangeListener(new NoOpPageChangeListener(){
            int lastPageIndex = 0;
            @Override
            public void onPageSelected(int position) {
                mDotIndicator.playByStartPointToNext(lastPageIndex, position);
                lastPageIndex = position;
                curIndex = position;
            }
        });
    }

    /**
     * Empty implementations so the listener above only overrides onPageSelected.
     */
    class NoOpPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * Outside callers receive an index into the full list; inside, the same interface carries
     * page-local positions from each PageGridAdapter.
     */
    public interface OnItemClickListener {
        public void onItemClick(int position);
    }

    public interface ItemModel {
        void setIcon(ImageView img);

        void setItemView(View itemView);

        String getItemName();
    }

    /**
     * Each page is a prebuilt grid view: instantiateItem adds it to the container and returns the
     * view itself as the key, which isViewFromObject matches by identity.
     */
    class PageViewAdapter extends PagerAdapter {

        private List<View> pages;

        public PageViewAdapter(List<View> pages) {
            this.pages = pages;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pages.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public int getCount() {
            return pages == null ? 0 : pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    class PageGridAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private OnItemClickListener itemClickListener;
        private List<View> datas;
        private int page;// 第几页
        private int pageSize;// 每页条目个数

        public PageGridAdapter(Context mContext, List<View> allDatas, int page, int pageSize) {
            inflater = LayoutInflater.from(mContext);
            this.datas = allDatas;
            this.page = page;
            this.pageSize = pageSize;
        }

        @Override
        public int getCount() {
            // Example with 10 views and pageSize 8: page 0 gets 8 because 10 > 8; page 1 gets 10 -
            // 8 = 2 because 10 > 16 is false.
            return datas.size() > (page + 1) * pageSize ? pageSize : (datas
                    .size() - page * pageSize);
        }

        @Override
        public Object getItem(int position) {
            return datas.get(page * pageSize + position);
        }

        @Override
        public long getItemId(int position) {
            return page * pageSize + position;
        }

        /**
         * Returns the caller's own item view for this slot instead of inflating or recycling;
         * convertView comes back only when the index falls outside the list.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            int pos = page * pageSize+ position;
            if(datas != null && pos >= 0 && pos < datas.size()){
                return datas.get(pos);
            }
            return convertView;
        }

        public void setItemClickListener(OnItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }
    }

    /**
     * Converts dp to pixels with the display metrics, truncating any fraction.
     */
    private int dp2px(float dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, mContext.getResources().getDisplayMetrics());
    }

    public int getDimensionPixelOffset(@DimenRes int id){
        return mContext.getResources().getDimensionPixelOffset(id);
    }

    public ViewPager getViewPager(){
        return mViewPager;
    }

    /**
     * Returns the internal list itself, which is null until the first addView.
     */
    public List<View> getDatas(){
        return mDatas;
    }

    /**
     * Takes an index into the whole list, not a page-local position.
     */
    public View getItem(int position){
        return mDatas.get(position);
    }
}
