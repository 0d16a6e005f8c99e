/*
 * Builds one emoji page set: the fragment inflates a layout that holds an inner EmotionViewPager
 * and an IMKitIndicator, links the indicator to both that pager and an outer baseVP, and moves the
 * indicator as pages change. onCreateView runs initView and then initListener. Subclasses then
 * fill the shared fields: page size, item lists, totalPages and adapter. setBaseVP must be called
 * before onCreateView, because initView hands baseVP to the indicator at that moment.
 */
package ctrip.android.imkit.widget.emoji;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import ctrip.android.imkit.R;

import java.util.List;

public class BaseEmoFragment<T> extends Fragment {

    protected EmotionViewPager emotionViewPager;
    protected IMKitIndicator emotionIndicator;
    /**
     * Items per page; subclasses keep it equal to ITEMS_NUM_ROW times ITEMS_PAGE_ROW, so 7 columns
     * × 3 rows = 21.
     */
    protected int ITEMS_PAGE_COUNT = 21;
    protected int ITEMS_NUM_ROW = 7;
    protected int ITEMS_PAGE_ROW = 3;
    protected int totalClassicItems;
    protected int totalGifItems;
    /**
     * Page count that subclasses add to; setCurrentPage reads it to find the last page.
     */
    protected int totalPages;
    protected List<ClassicEmojiItemInfo> classicEmojiData;
    protected List<ClassicEmojiItemInfoNew> classicEmojiDataNew;
    protected List<GifEmotionItemInfo> gifEmotionData;
    protected EmotionPagerAdapter emotionPagerAdapter;
    protected EmoLayout.OnEmojiEditListener onEmojiEditListener;
    //指向上一级ViewPager的引用
    protected EmotionViewPager baseVP;

    protected View rootView;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.imkit_eomji_fragment, container, false);
        initView(rootView);
        initListener();
        return rootView;
    }

    protected void initView(View view) {
        emotionViewPager = (EmotionViewPager)
                view.findViewById(R.id.vp_chat_emoji_layout);
        emotionIndicator = (IMKitIndicator)
                view.findViewById(R.id.chat_emoji_indicator);
        emotionIndicator.setBaseVP(baseVP, emotionViewPager);
    }

    protected void initListener() {
        emotionViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Holds the previous page so the indicator can animate from the old position to the
            // new one.
            int lastPosition = 0;
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                emotionIndicator.playByStartPointToNext(lastPosition, position);
                lastPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Any scroll state change makes the outer pager scrollable again, undoing the lock
                // that a long press in ClassicEmojiFragment sets.
                if (null != baseVP) {
                    baseVP.setScrollable(true);
                }
            }
        });
    }

    public void setOnEmojiEditListener(EmoLayout.OnEmojiEditListener onEmojiEditListener) {
        this.onEmojiEditListener = onEmojiEditListener;
    }

    /**
     * true jumps to page 0 and false to page totalPages - 1, both without animation; onCreateView
     * must have run so emotionViewPager is set.
     */
    public void setCurrentPage(boolean isStart) {
        if(isStart) {
            emotionViewPager.setCurrentItem(0, false);
        } else {
            emotionViewPager.setCurrentItem(totalPages - 1, false);
        }
    }

    public void setBaseVP(EmotionViewPager baseVP) {
        this.baseVP = baseVP;
    }

}
