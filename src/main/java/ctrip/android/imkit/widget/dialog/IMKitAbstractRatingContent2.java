/*
 * Builds question-and-option blocks for the rating dialog. The constructor turns the categories of
 * the first rate-map entry into ratingItems, and falls back to fixed robot or agent questions from
 * string resources when there are none. On a score change, fillItemInfo fills the tag root layout
 * once: a solved/not-solved block whose thumb icons write SubmitRateModel.solved, then the
 * subclass blocks from fillInfo, then a scroll-to-top request to the enclosing
 * ChatScoreScrollView. createTag is the shared builder for a title, a single-choice tag group and
 * an optional divider.
 */
package ctrip.android.imkit.widget.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.viewmodel.IMKitRatingStarCategoryTags;
import ctrip.android.imkit.viewmodel.IMKitRatingStarCategorys;
import ctrip.android.imkit.viewmodel.IMKitRatingStarTags;
import ctrip.android.imkit.widget.ChatScoreScrollView;
import ctrip.android.imkit.widget.CheckableTextView;
import ctrip.android.imkit.widget.customai.IMKitRateDialog;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.widget.IMTextView;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class IMKitAbstractRatingContent2 extends IMKitAbstractRatingContent {

    /**
     * Java runs this initialiser only after the super constructor returns, so the list is still
     * null while the base class calls initView.
     */
    protected ArrayList<ChatRatingItem> ratingItems = new ArrayList<ChatRatingItem>();
    private boolean mIsTagMode = true;

    public IMKitAbstractRatingContent2(IMKitAbstractRatingTest ratingTest, boolean tagMode){
        super(ratingTest);
        mIsTagMode = tagMode;

        // Order matters: the fallback in initRatingItems adds questions only when the rate map
        // produced none.
        initRatingData();
        initRatingItems(ratingItems);
    }

    protected void initRatingData() {
        IMKitRatingDialog.IMKitRatingDialogParams param = getDialogParams();
        if(param != null) {
            ArrayList<IMKitRatingStarTags> tags = param.getRateMap();
            if(tags != null && tags.size() > 0) {
                // Only the first rate-map entry is read. Each category becomes one item of title
                // plus tag contents, and a category without tags still gives an item with no
                // options.
                ArrayList<IMKitRatingStarCategorys> tagsList = tags.get(0).getCategories();
                if(tagsList != null && tagsList.size() > 0) {
                    for(int i = 0; i < tagsList.size(); i++) {
                        IMKitRatingStarCategorys tagBeans = tagsList.get(i);
                        ChatRatingItem item = new ChatRatingItem();
                        item.title = tagBeans.getCategoryName();
                        ArrayList<IMKitRatingStarCategoryTags> categoryTags = tagBeans.getTags();
                        if(categoryTags != null && categoryTags.size() > 0) {
                            for(int j = 0; j < categoryTags.size(); j++) {
                                item.items.add(categoryTags.get(j).getTagContent());
                            }
                        }
                        ratingItems.add(item);
                    }
                }
            }
        }
    }

    protected void initRatingItems(ArrayList<ChatRatingItem> items){
        if(ratingItems.size() == 0) {
            // A null service user counts as not a bot, which leads to the four agent questions.
            IMKitRateDialog.ServiceUser serviceUser = getDialogParams().getServiceUser();
            boolean isRbot = serviceUser != null? serviceUser.isBot: false;

            // Robot sessions get three questions, the third with three options; agent sessions get
            // four questions with two options each.
            if(isRbot) {
                items.add(new ChatRatingItem(getContext(), R.string.key_im_servicechat_robotq1_question,
                        R.string.key_im_servicechat_robotq1_yes, R.string.key_im_servicechat_robotq1_no));

                items.add(new ChatRatingItem(getContext(), R.string.key_im_servicechat_robotq2_question,
                        R.string.key_im_servicechat_robotq2_yes, R.string.key_im_servicechat_robotq2_no));

                items.add(new ChatRatingItem(getContext(), R.string.key_im_servicechat_robotq3_question,
                        R.string.key_im_servicechat_robotq3_yes, R.string.key_im_servicechat_robotq3_no,
                        R.string.key_im_servicechat_robotq3_notnotice));
            } else {
                items.add(new ChatRatingItem(getContext(), R.string.key_im_servicechat_agentq1_question,
                        R.string.key_im_servicechat_agentq1_yes, R.string.key_im_servicechat_agentq1_no));

                items.add(new ChatRatingItem(getContext(), R.string.key_im_servicechat_agentq2_question,
                        R.string.key_im_servicechat_agentq2_yes, R.string.key_im_servicechat_agentq2_no));

                items.add(new ChatRatingItem(getContext(), R.string.key_im_servicechat_agentq3_question,
                        R.string.key_im_servicechat_agentq3_yes, R.string.key_im_servicechat_agentq3_no));

                items.add(new ChatRatingItem(getContext(), R.string.key_im_servicechat_agentq4_question,
                        R.string.key_im_servicechat_agentq4_yes, R.string.key_im_servicechat_agentq4_no));
            }
        }
    }

    @Override
    protected void initView(View tagView) {
        super.initView(tagView);
    }

    /**
     * 评分变化了，在这里评分的处理
     * @param score 分值
     */
    @Override
    public void onScoreChanged(int score) {
        super.onScoreChanged(score);

        // Runs on every score change, but fillItemInfo builds rows only while the root layout is
        // empty.
        fillItemInfo();
        getTagRootLayout().setTag(this);
    }

    private void scrollToTop() {
        // Walks up from the test view's parent to the first ancestor with id sv_content; if none
        // exists the loop ends at null and nothing scrolls.
        ViewGroup parent = (ViewGroup) getRatingTest().getTestView().getParent();
        while (parent != null && parent.getId() != R.id.sv_content) {
            parent = (ViewGroup) parent.getParent();
        }

        // The scroll request is made only when that ancestor is a ChatScoreScrollView.
        if(parent != null && parent instanceof ChatScoreScrollView) {
            ((ChatScoreScrollView) parent).needScrollToTop(true);
        }
    }

    protected void fillItemInfo() {
        LinearLayout root = getTagRootLayout();

        // Checking for an empty root stops repeated score changes from adding duplicate rows; if
        // the root is cleared elsewhere, the next score change builds it again.
        if(root.getChildCount() == 0) {
            Context context = root.getContext();
            fillSolvedInfo(context);
            fillInfo(context);
            scrollToTop();
        }
    }

    private void setSolvedButtonInfo(final ChatCheckFlexboxLayout solvedGroup) {
        // Needs exactly the two option views from fillSolvedInfo; with any other count no icons or
        // listener are set and solved keeps its value.
        if(solvedGroup.getChildCount() == 2) {
            int density;
            DisplayMetrics dm = solvedGroup.getResources().getDisplayMetrics();
            // Sets the icons' target density by band, not the real value: a 420 dpi screen gets
            // 240, a 320 dpi screen gets 160.
            if(dm.densityDpi >= 360) {
                density = 240;
            } else {
                density = 160;
            }

            StateListDrawable likeDrawable = new StateListDrawable();
            StateListDrawable unlikeDrawable = new StateListDrawable();

            Resources resources = getContext().getResources();

            BitmapDrawable likePressed = (BitmapDrawable) resources.getDrawable(R.drawable.imkit_translate_like_pressed);
            likePressed.setTargetDensity(density);
            // StateListDrawable uses the first state that matches, so the checked state goes first
            // and the empty set last as the fallback.
            likeDrawable.addState(new int[] {android.R.attr.state_checked}, likePressed);

            BitmapDrawable like = (BitmapDrawable) resources.getDrawable(R.drawable.imkit_translate_like_normal);
            like.setTargetDensity(density);
            likeDrawable.addState(new int[] {}, like);

            BitmapDrawable unlikePressed = (BitmapDrawable) resources.getDrawable(R.drawable.imkit_translate_unlike_pressed);
            unlikePressed.setTargetDensity(density);
            unlikeDrawable.addState(new int[] {android.R.attr.state_checked}, unlikePressed);

            BitmapDrawable unlike = (BitmapDrawable) resources.getDrawable(R.drawable.imkit_translate_unlike_normal);
            unlike.setTargetDensity(density);
            unlikeDrawable.addState(new int[]{}, unlike);

            // Child 0 is the solved option and child 1 the not-solved option, in the order
            // fillSolvedInfo passes them.
            final CheckableTextView likeText = (CheckableTextView) solvedGroup.getChildAt(0);
            final CheckableTextView unlikeText = (CheckableTextView) solvedGroup.getChildAt(1);

            int paddingInterval = DensityUtils.dp2px(getContext(), 8);

            likeText.setCompoundDrawablePadding(paddingInterval);
            unlikeText.setCompoundDrawablePadding(paddingInterval);

            likeText.setCompoundDrawablesWithIntrinsicBounds(likeDrawable, null, null, null);
            unlikeText.setCompoundDrawablesWithIntrinsicBounds(unlikeDrawable, null, null, null);

            solvedGroup.setOnSelectedListener(new ChatCheckFlexboxLayout.OnSelectedChangedListener() {
                @Override
                public void onSelectedChanged(View child) {
                    // Choosing the first child sets solved to true and any other child sets false;
                    // the group cannot be cleared, so the last choice stands.
                    if(likeText == child) {
                        getDialogParams().getSubmitRateModel().solved = true;
                    } else {
                        getDialogParams().getSubmitRateModel().solved = false;
                    }
                }
            });
        }
    }

    protected void fillSolvedInfo(Context context) {
        LinearLayout root = getTagRootLayout();

        //标题到上部的距离
        int titleTopMarginDp = 16;
        //标签内部内容的垂直间距
        int tagPaddingDp = 7;
        //标签hmargin
        int tagMarginDp = 20;
        //标签之间的距离
        int titleMarginDp = 12;
        //标签内部内容的水平间距
        int tagIntervalDp = 16;
        //标签组到标题的距离
        int lineTopMarginDp = 2;

        int titlePadding = DensityUtils.dp2px(context, titleTopMarginDp);
        int tagPadding = DensityUtils.dp2px(context, tagPaddingDp);
        int tagMargin = DensityUtils.dp2px(context, tagMarginDp);
        int titleMargin = DensityUtils.dp2px(context, titleMarginDp);
        int tagInterval = DensityUtils.dp2px(context, tagIntervalDp);
        int lineTopMargin = DensityUtils.dp2px(context, lineTopMarginDp);

        //标题
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.leftMargin = tagMargin;
        titleParams.rightMargin = tagMargin;
        titleParams.topMargin = titlePadding;
        //分割线
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        lineParams.leftMargin = tagMargin;
        lineParams.rightMargin = tagMargin;
        lineParams.topMargin = titlePadding;
        //标签
        LinearLayout.LayoutParams tagGroupParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Group margins are 20 - 12 = 8 dp and each tag adds a 12 dp left margin, so the first tag
        // starts 20 dp in, lined up with the title.
        tagGroupParams.leftMargin = tagMargin - titleMargin;
        tagGroupParams.rightMargin = tagMargin - titleMargin;
        tagGroupParams.topMargin = lineTopMargin;

        FlexboxLayout.LayoutParams itemParams = new FlexboxLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        itemParams.leftMargin = titleMargin;
        // The 12 dp top margin on each tag spaces wrapped rows and separates the first row from
        // the title.
        itemParams.topMargin = titleMargin;

        // tagInterval (16 dp) goes into createTag's titleMargin parameter and becomes each tag's
        // left and right padding; the true argument adds a divider under this block.
        setSolvedButtonInfo(createTag(
                context,
                new ChatRatingItem(getContext(),
                        R.string.key_im_servicechat_questionsolved, R.string.key_common_hotelchat_comment_solve, R.string.key_common_hotelchat_comment_notsolve),
                root, titleParams, tagInterval, tagPadding, itemParams, tagGroupParams, lineParams, true));
    }

    /**
     * Subclasses add their own blocks here, below the solved block, using the root layout's
     * context.
     */
    protected abstract void fillInfo(Context context);

    /**
     * Adds title, tag group and optional divider to root in that order and returns the group, so a
     * caller can attach a listener or read the checked tag later.
     */
    protected ChatCheckFlexboxLayout createTag(Context context,ChatRatingItem item, LinearLayout root, LinearLayout.LayoutParams titleParams,
                                               int titleMargin, int tagPadding, FlexboxLayout.LayoutParams itemParams,
                                               LinearLayout.LayoutParams groupParams, LinearLayout.LayoutParams lineParams, boolean showLine) {
        IMTextView title = new IMTextView(context);
        title.setText(item.title);
        title.setTextColor(context.getResources().getColor(R.color.imkit_333333));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        root.addView(title, titleParams);

        ChatCheckFlexboxLayout tagGroup = new ChatCheckFlexboxLayout(context);
        tagGroup.setFlexWrap(FlexWrap.WRAP);

        ArrayList<String> tagList = item.items;
        if (tagList != null && tagList.size() > 0) {
            for (int i = 0; i < tagList.size(); i++) {
                ChatRatingCheckedTextView itemText = new ChatRatingCheckedTextView(context);
                // The index is the option's position in item.items, so getCheckedItem().getIndex()
                // leads back to the chosen string.
                itemText.setIndex(i);
                itemText.setBackgroundResource(R.drawable.imkit_selector_rating_solved);
                itemText.setTextColor(context.getResources().getColorStateList(R.color.imkit_chat_rating_solved_item));
                itemText.setPadding(titleMargin, tagPadding, titleMargin, tagPadding);
                itemText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                itemText.setText(item.items.get(i));

                // This goes through ChatCheckFlexboxLayout.addView, which registers each tag in
                // the group's single-choice handling.
                tagGroup.addView(itemText, itemParams);
            }
        }

        root.addView(tagGroup, groupParams);

        if (showLine) {
            View line = new View(context);
            line.setBackgroundColor(context.getResources().getColor(R.color.imkit_E9ECF0));

            root.addView(line, lineParams);
        }

        return tagGroup;
    }

    @Override
    public void realRecycle() {

    }

    @Override
    public void buildUserSelectTags(HashMap<String, String> selectTags) {

    }

    /**
     * One question: a title and its option strings, in display order.
     */
    protected static class ChatRatingItem {
        public String title;
        public ArrayList<String> items = new ArrayList<String>();

        public ChatRatingItem() {

        }

        /**
         * Options are copied in argument order; a null array leaves the list empty.
         */
        public ChatRatingItem(String title, String... items) {
            this.title = title;

            if (items != null) {
                for (int i = 0; i < items.length; i++) {
                    this.items.add(items[i]);
                }
            }
        }

        /**
         * Title and options are read from string resource ids through StringResUtil.getString3, in
         * the order given.
         */
        public ChatRatingItem(Context context, int titleId, int... tags) {
            this.title = StringResUtil.getString3(context, titleId);
            if (tags != null) {
                for (int i = 0; i < tags.length; i++) {
                    this.items.add(StringResUtil.getString3(context, tags[i]));
                }
            }
        }
    }
}
