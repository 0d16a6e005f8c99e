/*
 * Builds the emoji picker. It creates one entry per id in EmojiData.emojiIds and splits them into
 * ViewPager pages of 21, each shown as a 7-column grid with one indicator dot per page. Tapping an
 * entry with id -1 calls the host's delete callback, and any other entry calls its emoji callback.
 * The host activity must be a BaseChatActivity because the click handler casts to it. Swiping
 * checks the dot for the selected page.
 */
package ctrip.android.chat.ui.emoji;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import ctrip.android.chat.R;
import ctrip.android.chat.ui.BaseChatActivity;

import java.util.ArrayList;
import java.util.List;

public class EmojiPageFragment extends Fragment {


    /**
     * 表情View的集合
     */
    private GridView[] gridPages;
    private List<Emoji> emojiItems;
    private ViewPager emojiPager;
    private LinearLayout pointContainer;
    private RadioButton[] pointButtons;
    private Activity hostActivity;


    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        hostActivity = getActivity();
        // initEmojiData must run before initWidget, which sizes the pages from emojiItems.
        View root = inflater.inflate(R.layout.chat_emoji_fragment, null);
        initEmojiData();
        initWidget(root);

        return root;
    }

    protected void initWidget(View root) {
        /*表情*/
        emojiPager = (ViewPager) root.findViewById(R.id.vp_emoji_pager);
        emojiPager.setOffscreenPageLimit(0);

        pointContainer = (LinearLayout) root.findViewById(R.id.rg_vp_emoji_pager_point);

        // The page count rounds up: 50 emojis give 50/21 = 2 with remainder 8, so 3 pages. No
        // emojis give 0 pages and an empty pager.
        int emotioncount=emojiItems.size() , gvItemNum=21;
        int pageNums=emotioncount/gvItemNum+(emotioncount%gvItemNum==0?0:1);

        gridPages = new GridView[pageNums];
        pointButtons=new RadioButton[pageNums];
        for (int i=0;i<pageNums;i++){
            int startIndex = i*gvItemNum;
            // The last page is clipped to the end of the list: with 50 emojis, page 2 spans
            // indices 42 to 50 rather than 42 to 63. subList returns a view of emojiItems, so each
            // page shares its entries.
            int endIndex = startIndex+21 > emotioncount?emotioncount:startIndex+21;
            final List<Emoji> pageItems = emojiItems.subList(startIndex, endIndex);
            GridView gridView = new GridView(hostActivity);
            final EmojiGridAdapter adapter = new EmojiGridAdapter(hostActivity.getApplicationContext());
            gridView.setNumColumns(7);
            gridView.setHorizontalSpacing(1);
            gridView.setVerticalSpacing(1);
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            gridView.setCacheColorHint(0);
            gridView.setPadding(2, 0, 2, 0);
            gridView.setBackgroundResource(android.R.color.transparent);
            gridView.setSelector(android.R.color.transparent);
            gridView.setVerticalScrollBarEnabled(false);
            gridView.setGravity(Gravity.CENTER);
            gridView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            gridView.setAdapter(adapter);
            adapter.setItems(pageItems);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                   // position indexes this page's slice, not the whole list, so position 0 on page
                   // 1 is overall entry 21.
                   Emoji emoji= pageItems.get(position);
                    if(emoji.getId()==-1){
                        ((BaseChatActivity)hostActivity).emojiCallback.onDeleteClick();
                    }else {
                        ((BaseChatActivity)hostActivity).emojiCallback.onEmojiClick(emoji);
                    }
                }
            });

            gridPages[i]=gridView;
            /** 添加页面指示点 */
            RadioButton radioButton = new RadioButton(hostActivity);
            radioButton.setBackgroundResource(R.drawable.selector_emoji_tip);
            // Each dot is 8 by 8 pixels with a 10-pixel left margin; only the first dot is checked
            // at creation.
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(8, 8);
            params.leftMargin=10;
            pointContainer.addView(radioButton,params);
            if(i == 0){
                radioButton.setChecked(true);
            }
            pointButtons[i]=radioButton;
        }
        EmojiPagerAdapter emojiPagerAdapter=new EmojiPagerAdapter(gridPages);
        emojiPager.setAdapter(emojiPagerAdapter);
        emojiPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // position matches the dot index because dots and grids are created in the same
                // loop order.
                pointButtons[position].setChecked(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }
    public void initEmojiData(){
        // Each Emoji carries only its id, in the order of EmojiData.emojiIds.
        emojiItems=new ArrayList<Emoji>(EmojiData.emojiIds.length);
        for(int i=0;i<EmojiData.emojiIds.length;i++){
            Emoji emoji=new Emoji();
            emoji.setId(EmojiData.emojiIds[i]);
            emojiItems.add(emoji);
        }
    }
}
