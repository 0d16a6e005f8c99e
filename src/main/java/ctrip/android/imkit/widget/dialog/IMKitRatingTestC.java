/*
 * For the chosen score, builds one checkable header per tag category in the ll_tag container. Each
 * header is followed by a hidden flex row of that category's tags and a divider. Checking a header
 * reveals its tags; unchecking hides them and clears their selection. A final "other" header
 * toggles the suggestion text box. Headers and flex rows are pooled: realRecycle moves them from
 * the container into two caches, and the getOrCreate methods draw from those caches before
 * building new views. buildUserSelectTags walks the container's children in display order and
 * collects checked category names and selected tags into one comma-joined "tags" value.
 */
package ctrip.android.imkit.widget.dialog;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.viewmodel.IMKitRatingStarCategorys;
import ctrip.android.imkit.viewmodel.IMKitRatingStarTags;
import ctrip.android.imkit.widget.CheckableTextView;
import ctrip.android.kit.utils.StringResUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IMKitRatingTestC extends IMKitAbstractRatingContent {
    /**
     * Container for every header, flex row and divider; found in initView.
     */
    private LinearLayout mTagLayout;
    /**
     * Shared by headers and flex rows: full width, height of their content.
     */
    private LinearLayout.LayoutParams mItemLayoutParams;
    private int mTitleTopPadding;
    private int mTitleLeftPadding;
    private int mTitleRightPadding;
    /**
     * Full-width divider whose height is the imkit_dp_0_5 dimension.
     */
    private LinearLayout.LayoutParams mDividerLineParams;

    /**
     * Pools of detached headers and flex rows. Only realRecycle fills them, and they are drained
     * from the front. Dividers are never pooled.
     */
    private ArrayList<CheckBox> mCategoryCache;
    private ArrayList<FlexboxLayout> mTagLayoutCache;

    public IMKitRatingTestC(IMKitAbstractRatingTest ratingTest) {
        super(ratingTest);

        Context context = getContext();

        mItemLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mTitleRightPadding = DensityUtils.dp2px(context, 17);
        mTitleLeftPadding = DensityUtils.dp2px(context, 16);
        mTitleTopPadding = DensityUtils.dp2px(context, 10);
        mDividerLineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.imkit_dp_0_5));

        mCategoryCache = new ArrayList<>();
        mTagLayoutCache = new ArrayList<>();
    }

    @Override
    protected void initView(View root) {
        mTagLayout = root.findViewById(R.id.ll_tag);
    }

    @Override
    public void onScoreChanged(int rate) {
        super.onScoreChanged(rate);

        for (IMKitRatingStarTags tag : getDialogParams().getRateMap()) {
            if (tag.getIndex() == rate) {
                // recycle() runs before any view for the matching entry is added, so the new
                // headers and rows replace the previous ones rather than piling on.
                recycle();

                ArrayList<IMKitRatingStarCategorys> list = tag.getCategories();
                int size = list.size();
                for (int i = 0; i < size; i++) {
                    IMKitRatingStarCategorys category = list.get(i);

                    // Per category the order is header, tag row, divider; addOtherTagCategory then
                    // adds the "other" header last, with no divider.
                    CheckBox categoryView = addTagCategory(mTagLayout, category);

                    FlexboxLayout ftView = addCategoryTags(mTagLayout, category.getTags());

                    // Unchecking also unchecks every tag in the row, so a collapsed category keeps
                    // no selected tags. The cast assumes every child of the row is a
                    // CheckableTextView.
                    categoryView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            ftView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                            if (!isChecked) {
                                int childCount = ftView.getChildCount();
                                for (int j = 0; j < childCount; j++) {
                                    ((CheckableTextView) ftView.getChildAt(j))
                                            .setChecked(false);
                                }
                            }
                        }
                    });
                    createDividerLine(mTagLayout);
                }
                addOtherTagCategory();
            }
        }

        getTagRootLayout().setTag(this);
    }

    private void addOtherTagCategory() {
        // The anonymous tag only supplies the localized label for the header text.
        CheckBox categoryView = addTagCategory(mTagLayout, new IMKitRatingTag() {
            @Override
            public String getTagValue() {
                return StringResUtil.getString2(R.string.imkit_other);
            }
        });

        // A non-null tag marks the "other" header; buildUserSelectTags skips checked headers that
        // have a tag, so "other" never appears in the tags value.
        categoryView.setTag("other");
        categoryView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The suggestion box is shown exactly while "other" is checked.
                getRatingTest().setSuggestionEditTextVisible(isChecked);
            }
        });

    }

    private void createDividerLine(LinearLayout parent) {
        View line = new View(parent.getContext());
        line.setBackgroundColor(parent.getResources().getColor(R.color.imkit_E9ECF0));
        parent.addView(line, mDividerLineParams);
    }

    private CheckBox addTagCategory(LinearLayout parent, IMKitRatingTag category) {
        CheckBox categoryView = getOrCreateTagCategory(parent.getContext());
        categoryView.setText(category.getTagValue());
        parent.addView(categoryView, mItemLayoutParams);

        return categoryView;
    }

    /**
     * On reuse, setChecked(false) runs while the previous listener is still attached, so a checked
     * box fires its old listener first; for example the "other" listener hides the suggestion box.
     * Only then are the listener and the "other" tag cleared.
     */
    private CheckBox getOrCreateTagCategory(Context context) {
        CheckBox checkBox;
        if (mCategoryCache.size() > 0) {
            checkBox = mCategoryCache.remove(0);
            checkBox.setChecked(false);
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setTag(null);
        } else {
            checkBox = new CheckBox(context);

            // The platform check mark is removed; the checked state is shown by the right-hand
            // drawable instead.
            checkBox.setButtonDrawable(null);
            checkBox.setTextColor(context.getResources().getColor(R.color.imkit_new_main_text));
            checkBox.setPadding(mTitleLeftPadding, mTitleTopPadding, mTitleRightPadding, mTitleTopPadding);
            StateListDrawable drawable = new StateListDrawable();
            drawable.addState(new int[]{
                    android.R.attr.state_checked
            }, context.getResources().getDrawable(R.drawable.imkit_rating_tag_category_selected));
            // The empty state set matches any state, so it must come after the checked entry;
            // StateListDrawable uses the first entry that matches.
            drawable.addState(new int[]{
            }, context.getResources().getDrawable(R.drawable.imkit_rating_tag_category_unselected));
            checkBox.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            // Plain setTextSize takes scaled pixels, so this is 15sp.
            checkBox.setTextSize(15);
        }
        return checkBox;
    }

    private FlexboxLayout addCategoryTags(LinearLayout parent, List<? extends IMKitRatingTag> list) {
        FlexboxLayout flexboxLayout = getOrCreateFlex(parent.getContext());
        // Starts hidden and stays hidden until its header is checked.
        flexboxLayout.setVisibility(View.GONE);
        parent.addView(flexboxLayout, mItemLayoutParams);

        int size = list.size();
        for (int i = 0; i < size; i++) {
            IMKitRatingTag tag = list.get(i);
            // One tag view per tag value is requested from the rating test, in list order.
            getRatingTest().getOrCreateTag(flexboxLayout, tag.getTagValue());
        }
        return flexboxLayout;
    }

    private FlexboxLayout getOrCreateFlex(Context context) {
        FlexboxLayout result;
        // A cached row keeps the wrap mode and padding it was built with; realRecycle already
        // returned its tag views.
        if (mTagLayoutCache.size() > 0) {
            result = mTagLayoutCache.remove(0);
        } else {
            result = new FlexboxLayout(context);
            result.setFlexWrap(FlexWrap.WRAP);
            result.setPadding(DensityUtils.dp2px(context, 10), 0, 0, 0);
        }
        return result;
    }

    @Override
    public void realRecycle() {
        // Always taking child 0 empties the container front to back, so views are pooled in
        // display order. Dividers fall through both checks and are simply dropped.
        while (mTagLayout.getChildCount() > 0) {
            View view = mTagLayout.getChildAt(0);
            mTagLayout.removeViewAt(0);
            if (view instanceof CheckBox) {
                mCategoryCache.add((CheckBox) view);
            } else if (view instanceof FlexboxLayout) {
                FlexboxLayout ftView = (FlexboxLayout) view;
                // The row's tag views go back to the rating test before the empty row itself is
                // cached.
                getRatingTest().recycleFlexTag(ftView);
                mTagLayoutCache.add(ftView);
            }
        }
    }

    @Override
    public void buildUserSelectTags(HashMap<String, String> map) {
        StringBuilder result = new StringBuilder();
        int childCount = mTagLayout.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View view = mTagLayout.getChildAt(i);

            if (view instanceof CheckBox) {
                CheckBox cb = (CheckBox) view;
                // A null tag leaves out the "other" header; each checked category name is followed
                // by a comma.
                if (cb.isChecked() && cb.getTag() == null) {
                    result.append(((CheckBox) view).getText().toString());
                    result.append(",");
                }

            } else if (view instanceof FlexboxLayout) {
                FlexboxLayout ftLayout = (FlexboxLayout) view;
                // Tags are appended to the same builder in layout order, so a category's name
                // comes before that category's selected tags.
                getRatingTest().getUserSelectTags(result, ftLayout);
            }
        }

        if (result.length() > 0) {
            // Removes the final comma; the value is empty when nothing is checked.
            result.deleteCharAt(result.length() - 1);
        }
        map.put("tags", result.toString());
    }

}
