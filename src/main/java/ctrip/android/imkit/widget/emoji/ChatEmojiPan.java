/*
 * Builds an emoji picker panel. It inflates its layout, wraps each code from EmojiUtils.emojis in
 * an EmojiItemInfo, and splits the list into pages of 21 cells. Each page is shown in a 7-column
 * GridView inside a ViewPager, with one indicator dot per page below it. A tap on a cell goes to
 * the OnEmojiEditListener, either as emoji input or as a delete request. The constructors run
 * initEmojiData before initWidget, because initWidget sizes the pages from the data that
 * initEmojiData builds.
 */
package ctrip.android.imkit.widget.emoji;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import ctrip.android.imkit.R;

import java.util.ArrayList;
import java.util.List;

public class ChatEmojiPan extends FrameLayout {

    /**
     * Seven columns and 21 cells per page make a full page three rows. The data in EmojiUtils puts
     * a -1 entry at indices 20 and 41, so the last cell of each of the first two pages is a delete
     * cell.
     */
    private static final int ITEMS_NUM_ROW = 7;
    private static final int ITEMS_PAGE_COUNT = 21;
    private ViewPager mPagerEmoji;
    private List<EmojiItemInfo> datas;
    private GridView[] allPageViews;// 用来存储要滑动的页面
    private LinearLayout pagePointLayout;
    /**
     * One dot per page, indexed like allPageViews, so onPageSelected can check the dot of the
     * newly shown page.
     */
    private RadioButton[] pointViews;

    /**
     * The listener is read at click time, so it may be set any time after construction; while it
     * is null, taps are ignored.
     */
    private OnEmojiEditListener onEmojiEditListener;

    public ChatEmojiPan(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChatEmojiPan(Context context) {
        super(context);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.chat_emoji_fragment, this);
        initEmojiData();
        initWidget();
    }

    public void initEmojiData() {
        // Each code becomes one EmojiItemInfo in the same order, and the -1 entries are kept as
        // items.
        datas = new ArrayList<>(EmojiUtils.emojis.length);
        for (int code : EmojiUtils.emojis) {
            EmojiItemInfo info = new EmojiItemInfo();
            info.setCode(code);
            datas.add(info);
        }
    }

    protected void initWidget() {
        mPagerEmoji = (ViewPager) findViewById(R.id.vp_emoji_pager);
        mPagerEmoji.setOffscreenPageLimit(0);
        pagePointLayout = (LinearLayout) findViewById(R.id.rg_vp_emoji_pager_point);

        // 计算页数
        int dataSize = datas.size();
        // Ceiling division: 52 entries give 52 / 21 = 2 with remainder 10, so there are 3 pages.
        int pageSize = dataSize / ITEMS_PAGE_COUNT
                + (dataSize % ITEMS_PAGE_COUNT == 0 ? 0 : 1);
        allPageViews = new GridView[pageSize];
        pointViews = new RadioButton[pageSize];
        for (int i = 0; i < pageSize; i++) {
            int start = i * ITEMS_PAGE_COUNT;
            // The last page is clipped to the data size: for page index 2, start is 42 and end is
            // min(63, 52) = 52, which gives 10 items.
            int end = start + ITEMS_PAGE_COUNT > dataSize ? dataSize : start
                    + ITEMS_PAGE_COUNT;
            // 取当前页的item项
            final List<EmojiItemInfo> pageItems = datas.subList(start, end);
            GridView gridView = new GridView(getContext());

            EmojiAdapter adapter = new EmojiAdapter(getContext().getApplicationContext());
            gridView.setNumColumns(ITEMS_NUM_ROW);
            gridView.setHorizontalSpacing(1);
            gridView.setVerticalSpacing(1);
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            gridView.setCacheColorHint(0);
            gridView.setPadding(2, 0, 2, 0);
            gridView.setBackgroundResource(android.R.color.transparent);
            gridView.setSelector(android.R.color.transparent);
            gridView.setVerticalScrollBarEnabled(false);
            gridView.setGravity(Gravity.CENTER);
            gridView.setLayoutParams(new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            gridView.setAdapter(adapter);
            // The adapter copies pageItems into its own list. The click listener below still
            // indexes pageItems, which lines up because both lists hold the same items in the same
            // order.
            adapter.updateEmojis(pageItems);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The grid position indexes the page's sublist directly. A code of -1 is the
                    // delete cell and calls onDeleteClicked; any other code is passed on as input.
                    final EmojiItemInfo info = pageItems.get(position);
                    if (info.getCode() == -1) {
                        if (onEmojiEditListener != null) {
                            onEmojiEditListener.onDeleteClicked();
                        }
                    } else {
                        if (onEmojiEditListener != null) {
                            onEmojiEditListener.onEmojiInput(info);
                        }
                    }
                }
            });
            allPageViews[i] = gridView;
            // 加入点view
            RadioButton pointRadioButton = new RadioButton(getContext());
            pointRadioButton
                    .setBackgroundResource(R.drawable.selector_emoji_tip);
            // The dot size and the margin are raw pixel values, not density-scaled units.
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(8, 8);
            params.leftMargin = 10;
            pagePointLayout.addView(pointRadioButton, params);
            // Only the first page's dot starts checked, matching the page the pager shows first.
            if (i == 0) {
                pointRadioButton.setChecked(true);
            }
            pointViews[i] = pointRadioButton;
        }

        // 设置Adatper
        EmojiPagerAdapter pageAdapter = new EmojiPagerAdapter(allPageViews);
        mPagerEmoji.setAdapter(pageAdapter);

        mPagerEmoji
                .setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    public void onPageSelected(int position) {
                        // The position is a page index, and it stays within pointViews because the
                        // pager adapter's count is allPageViews.length, which equals pageSize.
                        pointViews[position].setChecked(true);
                    }

                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    public void onPageScrollStateChanged(int state) {
                    }
                });
    }

    public void setOnEmojiEditListener(OnEmojiEditListener onEmojiEditListener) {
        this.onEmojiEditListener = onEmojiEditListener;
    }

    public interface OnEmojiEditListener {
        void onEmojiInput(EmojiItemInfo emojiItemInfo);
        void onDeleteClicked();
    }

}
