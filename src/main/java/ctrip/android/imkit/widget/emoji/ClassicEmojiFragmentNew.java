/*
 * Builds the classic emoji panel as pages of grids inside a view pager. onCreateView fixes the
 * page shape at 24 items, 8 per row and 3 rows, reads the shared emoji list from EmoUtils, works
 * out the page count, then slices the list into one GridView per page. Each grid gets its own
 * adapter over its slice and forwards taps to onEmojiEditListener as either a delete or an emoji
 * value. A long press on a real emoji locks paging and shows a preview popup, and the grid's touch
 * override clears the highlighted cell when the finger lifts or the gesture is cancelled.
 */
package ctrip.android.imkit.widget.emoji;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class ClassicEmojiFragmentNew extends BaseEmoFragment<ClassicEmojiFragmentNew> {
    /**
     * Cell highlighted by the latest long press, kept so the grid's touch handler can unselect it
     * on up or cancel.
     */
    private View selectEmotionView;

    public ClassicEmojiFragmentNew() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // These must be set before initClassicData, since the page count is derived from
        // ITEMS_PAGE_COUNT; 24 equals 8 per row times 3 rows.
        ITEMS_PAGE_COUNT = 24;
        ITEMS_NUM_ROW = 8;
        ITEMS_PAGE_ROW = 3;

        initClassicData();
        initClassicGVAndVP();
        return rootView;
    }

    private void initDataAndVP() {
        // The Handler binds to the calling thread's looper, so the rebuild runs after the current
        // message rather than inline.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                initClassicData();
                initClassicGVAndVP();
            }
        });
    }

    protected void initClassicData() {
        classicEmojiDataNew = EmoUtils.classicEmotionNew;
        totalClassicItems = classicEmojiDataNew.size();
        // Ceiling division: 100 items give 100 / 24 = 4 full pages plus a remainder of 4, so 5
        // pages; 96 items give exactly 4.
        totalPages = totalClassicItems / ITEMS_PAGE_COUNT + (totalClassicItems % ITEMS_PAGE_COUNT == 0 ? 0 : 1);
    }

    protected void initClassicGVAndVP() {
        int screenWidth = DensityUtils.getScreenWidth();
        int height = this.getResources().getDimensionPixelSize(R.dimen.imkit_input_emoji_layout_total_height);
        int itemSpace = DensityUtils.dp2px(8);

        int vpHeight = this.getResources().getDimensionPixelSize(R.dimen.imkit_input_classic_emoji_height) * ITEMS_PAGE_ROW;

        List listViews = new ArrayList();
        for (int page = 0; page < totalPages; page++) {
            int startIndex = page * ITEMS_PAGE_COUNT;
            // The last page is clamped to the list end; with 100 items, page 4 covers indexes 96
            // to 99.
            int endIndex = Math.min(startIndex + ITEMS_PAGE_COUNT, totalClassicItems);

            if (startIndex < endIndex) {
                // subList is a view over the shared EmoUtils list; the adapter copies it, but the
                // click listeners below read this view directly by position.
                List<ClassicEmojiItemInfoNew> subList = classicEmojiDataNew.subList(startIndex, endIndex);
                listViews.add(createEmojiGridView(subList, screenWidth, itemSpace, height, vpHeight));
            }
        }

        // The indicator count comes from the grids actually built, so an empty emoji list yields
        // zero pages.
        emotionIndicator.initIndicator(listViews.size());
        emotionPagerAdapter = new EmotionPagerAdapter(listViews);
        emotionViewPager.setAdapter(emotionPagerAdapter);
        RelativeLayout.LayoutParams vpParams = new RelativeLayout.LayoutParams(screenWidth, height);
        emotionViewPager.setLayoutParams(vpParams);
    }

    protected GridView createEmojiGridView(final List<ClassicEmojiItemInfoNew> items, int gridWidth, int itemSpace, int height, int vpHeight) {
        GridView emojiGridView = new GridView(getActivity()) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // super runs first so the grid's normal click and long-click detection still sees
                // every event.
                boolean result = super.onTouchEvent(event);
                int action = event.getAction();

                //移开时设置选中为false
                if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                    if (selectEmotionView != null) {
                        selectEmotionView.setSelected(false);
                        selectEmotionView = null;
                    }
                }
                return result;
            }
        };
        EmoUtils.initEmotionGridView(emojiGridView, ITEMS_NUM_ROW, ITEMS_PAGE_ROW, gridWidth, height, vpHeight, itemSpace);

        ClassicEmojiAdapterNew emojiAdapter = new ClassicEmojiAdapterNew(getContext());
        emojiAdapter.updateEmojis(items, ITEMS_PAGE_ROW);
        emojiGridView.setAdapter(emojiAdapter);
        emojiGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ClassicEmojiItemInfoNew item = items.get(position);
                // -1 is the delete key; any other code, including 0, sends the item's value.
                if (item.getCode() == -1) {
                    if (onEmojiEditListener != null) {
                        onEmojiEditListener.onDeleteClicked();
                    }
                } else {
                    if (onEmojiEditListener != null) {
                        onEmojiEditListener.onEmojiInput(item.getValue());
                    }
                }
            }
        });
        emojiGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                final ClassicEmojiItemInfoNew item = items.get(position);
                // Only real emoji get a preview: the delete key (-1) and blank cells (0) are
                // skipped. Paging is frozen on both this pager and the outer baseVP so dragging
                // over the preview doesn't swipe pages. Returning true in all cases consumes the
                // long press, so no item click follows it.
                if (item.getCode() != -1 && item.getCode() != 0) {
                    emotionViewPager.setScrollable(false);
                    if (baseVP != null) {
                        baseVP.setScrollable(false);
                    }

                    view.setSelected(true);
                    selectEmotionView = view;

                    EmoPopupManager.instance().showClassicEmojiPop(view, item.getValue());
                }

                return true;
            }
        });

        return emojiGridView;
    }
}
