/*
 * Builds the classic emoji panel. After the base class inflates the pager and indicator, it reads
 * the shared classic emoji list, splits it into pages of 21 and turns each page into a 7-column
 * GridView. The grids go into an EmotionPagerAdapter on the inner pager, and the indicator is
 * sized to the page count. Taps reach the edit listener as either a delete or an emoji input. Long
 * presses lock both pagers and show a preview popup for the item.
 */
package ctrip.android.imkit.widget.emoji;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class ClassicEmojiFragment extends BaseEmoFragment<ClassicEmojiItemInfo> {

    @Override
    public View onCreateView(LayoutInflater inflaater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflaater, container, savedInstanceState);
        // These are set after super.onCreateView, which only inflates and wires listeners, and
        // before the data step that divides by ITEMS_PAGE_COUNT.
        ITEMS_PAGE_COUNT = 21;
        ITEMS_NUM_ROW = 7;
        ITEMS_PAGE_ROW = 3;
        initClassicData();
        initClassicGVAndVP();
        return rootView;
    }

    /**
     * 初始化数据源
     */
    private void initDataAndVP() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                initClassicData();
                initClassicGVAndVP();
            }
        });
    }

    protected void initClassicData() {
        classicEmojiData = EmoUtils.classicEmotion;
        totalClassicItems = classicEmojiData.size();
        // Adds the rounded-up page count to totalPages rather than setting it; e.g. 85 items give
        // 85 / 21 = 4, plus 1 for the remainder of 1, so 5 pages.
        totalPages += totalClassicItems / ITEMS_PAGE_COUNT + (totalClassicItems % ITEMS_PAGE_COUNT == 0 ? 0 : 1);
    }

    protected void initGifData() {
        gifEmotionData = EmoUtils.youyouEmotion;
        totalGifItems = gifEmotionData.size();
        // Same rounded-up arithmetic over the GIF list, added to the same totalPages counter.
        totalPages += totalGifItems / ITEMS_PAGE_COUNT + (totalGifItems % ITEMS_PAGE_COUNT == 0 ? 0 : 1);
    }

    protected void initClassicGVAndVP() {
        int screenWidth = DensityUtils.getScreenWidth();
        // height is the whole panel; gvHeight is the space taken by the emoji rows alone.
        int height = getResources().getDimensionPixelSize(R.dimen.imkit_input_emoji_layout_total_height);
        int padding = DensityUtils.dp2px(getActivity(), 8);
        int gvHeight = getResources().getDimensionPixelSize(R.dimen.imkit_input_classic_emoji_height) * ITEMS_PAGE_ROW;
        List<GridView> emotionViews = new ArrayList<GridView>();
        for (int i = 0; i < totalPages; i++) {
            int startCount = i * ITEMS_PAGE_COUNT;
            // The last page is cut off at totalClassicItems; with 85 items, page 4 covers
            // subList(84, 85), a single cell.
            int endCount = startCount + ITEMS_PAGE_COUNT > totalClassicItems ? totalClassicItems : startCount + ITEMS_PAGE_COUNT;
            emotionViews.add(createEmojiGridView(classicEmojiData.subList(startCount, endCount), screenWidth, padding, height, gvHeight));
        }
        // The indicator gets one dot per grid built, which equals totalPages.
        emotionIndicator.initIndicator(emotionViews.size());
        emotionPagerAdapter = new EmotionPagerAdapter(emotionViews);
        emotionViewPager.setAdapter(emotionPagerAdapter);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth, height);
        emotionViewPager.setLayoutParams(params);
    }

    protected GridView createEmojiGridView(final List<ClassicEmojiItemInfo> subList, int screenWidth, int padding, int height, int gvHeight) {
        GridView gv = new GridView(getActivity());
        gv.setSelector(android.R.color.transparent);
        gv.setNumColumns(ITEMS_NUM_ROW);
        // Leftover height is split into ITEMS_PAGE_ROW + 1 equal gaps, used as top padding, bottom
        // padding and the two row spacings; e.g. height 200 and gvHeight 120 give 80 / 4 = 20 px
        // each.
        int gHeight = (height - gvHeight) / (ITEMS_PAGE_ROW + 1);
        gv.setPadding(padding, gHeight, padding, gHeight);
        gv.setHorizontalSpacing(padding);
        gv.setVerticalSpacing(gHeight);
        gv.setLayoutParams(new ViewGroup.LayoutParams(screenWidth, height));

        final ClassicEmojiAdapter adapter = new ClassicEmojiAdapter(getContext());
        adapter.updateEmojis(subList);
        gv.setAdapter(adapter);

        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
                // subList is this page's own slice, so the grid position indexes it directly.
                ClassicEmojiItemInfo selectedItem = subList.get(position);
                // Code -1 is the delete key; every other code, including 0 placeholders, is sent
                // as input.
                if (selectedItem.getCode() == -1) {
                    if (onEmojiEditListener != null)
                    {
                        onEmojiEditListener.onDeleteClicked();
                    }
                } else {
                    if (onEmojiEditListener != null)
                    {
                        onEmojiEditListener.onEmojiInput(selectedItem);
                    }
                }
            }
        });

        gv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ClassicEmojiItemInfo selectedItem = subList.get(position);
                // Delete and placeholder cells get no popup. For the rest, both the inner and
                // outer pager stop scrolling, so a swipe can't change page while the popup is
                // shown; the base class's scroll-state listener later re-enables the outer one.
                if (selectedItem.getCode() != -1 && selectedItem.getCode() != 0) {
                    emotionViewPager.setScrollable(false);
                    if (null != baseVP)
                    {
                        baseVP.setScrollable(false);
                    }
                    view.setSelected(true);
                    EmoPopupManager.instance().showClassicEmojiPop(view, selectedItem);
                }
                // Returns true even for cells that were skipped, so a long press never also fires
                // the item click.
                return true;
            }
        });
        return gv;
    }

}
