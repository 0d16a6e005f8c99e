/*
 * Builds the panel in initView: each category adds a fragment and a tab model at the same index,
 * so a tab position is also a page index. Tab clicks move the pager and page changes move the
 * selection mark back to the tabs, keeping both in step. The edit listener must be set before
 * initView, because addCategory hands each fragment the value current at that moment.
 */
package ctrip.android.imkit.widget.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import ctrip.android.imkit.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The emoji panel of the input bar: a pager with one page per emoji category and a row of
 * category tabs under it. The classic set is always there; the GIF set only when asked for and
 * when it has emotions.
 */
public class EmoLayout extends LinearLayout {

    public interface OnEmojiEditListener {
        void onEmojiInput(ClassicEmojiItemInfo emoji);

        void onDeleteClicked();
    }

    private OnEmojiEditListener onEmojiEditListener;

    public EmoLayout(Context context) {
        super(context);
    }

    public EmoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only fragments created by a later initView get a new listener; fragments already built keep
     * the one they were given.
     */
    public void setOnEmojiEditListener(OnEmojiEditListener onEmojiEditListener) {
        this.onEmojiEditListener = onEmojiEditListener;
    }

    public void initView(FragmentManager manager, RecyclerView indicators, final EmotionViewPager pager, boolean needEmotion) {
        final List<BaseEmoFragment> fragments = new ArrayList<>();
        final List<CategoryIndicatorModel> categories = new ArrayList<>();
        addCategory(fragments, categories, new ClassicEmojiFragment(), "classic", R.drawable.imkit_emoji_category_classic, pager);
        // The GIF tab is skipped when not asked for or when no emotions are loaded, leaving a
        // single page and tab.
        if (needEmotion && !EmoUtils.youyouEmotion.isEmpty()) {
            addCategory(fragments, categories, new GifEmotionFragment(), "youyou", R.drawable.imkit_emoji_category_gif, pager);
        }
        // The classic category is always added first, so index 0 exists.
        categories.get(0).isSelected = true;
        pager.setAdapter(new EmoFragmentVPAdapter(manager, fragments));

        final CategoryIndicatorAdapter adapter = new CategoryIndicatorAdapter(getContext(), categories);
        adapter.setOnClickItemListener(new CategoryIndicatorAdapter.OnClickItemListener() {
            @Override
            public void onItemClick(View view, int pos, List<CategoryIndicatorModel> data) {
                if (pos >= 0 && pos < data.size()) {
                    // Jumps without smooth scrolling; the page change listener below then updates
                    // the tab selection.
                    pager.setCurrentItem(pos, false);
                }
            }

            @Override
            public void onItemLongClick(View view, int pos, List<CategoryIndicatorModel> data) {
            }
        });
        indicators.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        indicators.setAdapter(adapter);

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < categories.size(); i++) {
                    // Exactly one tab, the one matching the new page, is marked selected, and the
                    // whole tab list is redrawn.
                    categories.get(i).isSelected = i == position;
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void addCategory(List<BaseEmoFragment> fragments, List<CategoryIndicatorModel> categories,
                             BaseEmoFragment fragment, String flag, int iconRes, EmotionViewPager pager) {
        fragment.setOnEmojiEditListener(onEmojiEditListener);
        fragment.setBaseVP(pager);
        fragments.add(fragment);
        CategoryIndicatorModel model = new CategoryIndicatorModel();
        model.flag = flag;
        model.icon = getResources().getDrawable(iconRes);
        categories.add(model);
    }
}
