/*
 * Builds the GIF sticker panel as pages of grids. onCreateView sets the page shape and posts
 * initDataAndVP. The posted task reads the sticker list and splits it into pages of
 * ITEMS_PAGE_COUNT. It then builds one GridView per page and hands them to the pager adapter and
 * indicator inherited from BaseEmoFragment. A tap posts an EmotionSendEvent on the event bus. A
 * long press asks EmoPopupManager for a preview and locks pager scrolling.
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
import ctrip.android.imkit.viewmodel.events.EmotionSendEvent;
import ctrip.android.imlib.sdk.manager.EventBusManager;

import java.util.ArrayList;
import java.util.List;

public class GifEmotionFragment extends BaseEmoFragment<GifEmotionItemInfo> {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // These constants are set before initDataAndVP because the posted task reads them: 10
        // items per page, 5 columns and 2 rows.
        ITEMS_PAGE_COUNT = 10;
        ITEMS_NUM_ROW = 5;
        ITEMS_PAGE_ROW = 2;
        initDataAndVP();
        return rootView;
    }

    private void initDataAndVP() {
        // A Handler created here is bound to the calling thread's looper, so run executes on a
        // later pass of the message queue, after onCreateView has returned rootView.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // By the time the task runs the fragment may be detached, and getContext is then
                // null; the whole build is skipped in that case.
                if (!checkFragmentState()) {
                    return;
                }
                initData();
                initGVAndVP();
            }
        });
    }

    protected void initData() {
        gifEmotionData = EmoUtils.youyouEmotion;
        totalGifItems = gifEmotionData.size();
        // Ceiling division, added onto the existing totalPages: with 23 stickers, 23 / 10 gives 2
        // and the remainder 3 adds 1, so 3 pages.
        totalPages += totalGifItems / ITEMS_PAGE_COUNT;
        totalPages += totalGifItems % ITEMS_PAGE_COUNT == 0 ? 0 : 1;
    }

    protected void initGVAndVP() {
        int deviceWidth = DensityUtils.getScreenWidth();
        int emotionHeight = getResources().getDimensionPixelSize(R.dimen.imkit_input_emoji_layout_total_height);
        final int horizontalSpace =  DensityUtils.dp2px(getActivity(), 8);
        // The height that the GIF cells take on one page: the per-row dimension times
        // ITEMS_PAGE_ROW rows.
        int totalGifHeight = getResources().getDimensionPixelSize(R.dimen.imkit_input_gif_emoji_total_height) * ITEMS_PAGE_ROW;
        final List<GridView> gifEmojiGridViews = new ArrayList<GridView>();
        for (int i = 0; i < totalPages; ++i) {
            int start = i * ITEMS_PAGE_COUNT;
            // The end index is clamped for the last page: with 23 items, page 2 covers 20 to 23
            // and holds 3 stickers.
            int end = start + ITEMS_PAGE_COUNT > totalGifItems ? totalGifItems : start + ITEMS_PAGE_COUNT;
            List<GifEmotionItemInfo> list = gifEmotionData.subList(start, end);
            gifEmojiGridViews.add(createEmojiGridView(list, deviceWidth, horizontalSpace, emotionHeight, totalGifHeight));
        }

        emotionIndicator.initIndicator(gifEmojiGridViews.size());
        emotionPagerAdapter = new EmotionPagerAdapter(gifEmojiGridViews);
        emotionViewPager.setAdapter(emotionPagerAdapter);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(deviceWidth, emotionHeight);
        emotionViewPager.setLayoutParams(lp);
    }

    protected GridView createEmojiGridView(final List<GifEmotionItemInfo> emotions, int deviceWidth, final int horizontalPadding, int height, int totalGifHeight) {
        GridView view = new GridView(getActivity());
        view.setSelector(android.R.color.transparent);
        view.setNumColumns(ITEMS_NUM_ROW);
        // The leftover height is split into ITEMS_PAGE_ROW + 1 equal gaps: top padding, the gap
        // between rows, and bottom padding. For example, height 200 and GIF height 140 give 60 / 3
        // = 20 px each; integer division drops any remainder.
        int verticalPadding = (height - totalGifHeight) / (ITEMS_PAGE_ROW + 1);
        view.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        view.setHorizontalSpacing(horizontalPadding);
        view.setVerticalSpacing(verticalPadding);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(deviceWidth, height);
        view.setLayoutParams(layoutParams);

        GifEmotionAdapter adapter = new GifEmotionAdapter(getContext());
        adapter.updateEmojis(emotions);
        view.setAdapter(adapter);

        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes this page's sublist, the same list the adapter was given,
                // so it matches the tapped cell.
                GifEmotionItemInfo info = emotions.get(position);
                EventBusManager.post(new EmotionSendEvent(info));
            }
        });

        view.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                GifEmotionItemInfo info = emotions.get(position);
                // The cell's image view is marked selected and passed to the popup manager as the
                // view the preview is shown for.
                View iv = view.findViewById(R.id.iv_emoji_gif);
                iv.setSelected(true);

                boolean isShowPop = EmoPopupManager.instance().showGifEmotionPop(iv, info);

                // While a preview shows, the inner pager stops paging so a drag does not flip
                // pages; the outer baseVP is locked whenever it is set. Returning isShowPop
                // reports the long press as handled only when a popup appeared.
                emotionViewPager.setScrollable(!isShowPop);
                if (baseVP != null) {
                    baseVP.setScrollable(false);
                }
                return isShowPop;
            }
        });
        return view;
    }

    private boolean checkFragmentState() {
        if (getContext() == null) {
            return false;
        }
        return true;
    }
}
