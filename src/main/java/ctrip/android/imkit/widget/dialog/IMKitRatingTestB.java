/*
 * Shows the tags that belong to the chosen star score in one wrapping flex layout inside the tag
 * root. initView creates that layout but does not attach it. onScoreChanged attaches it on demand
 * and refills it for the new rate. buildUserSelectTags reads the selections back from the same
 * layout. realRecycle hands the tag views back to the rating test and empties the root, so the
 * next score change reattaches the layout.
 */
package ctrip.android.imkit.widget.dialog;

import android.view.View;
import android.widget.LinearLayout;

import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayout;

import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.viewmodel.IMKitRatingStarCategorys;
import ctrip.android.imkit.viewmodel.IMKitRatingStarTags;

import java.util.ArrayList;
import java.util.HashMap;

public class IMKitRatingTestB extends IMKitAbstractRatingContent {
    private FlexboxLayout tagLayout;
    private LinearLayout.LayoutParams tagLayoutParams;

    public IMKitRatingTestB(IMKitAbstractRatingTest ratingTest) {
        super(ratingTest);
    }

    @Override
    protected void initView(View root) {
        super.initView(root);

        int padding = DensityUtils.dp2px(getContext(), 10);

        // Built once here and reused for every score; it is attached only in onScoreChanged.
        tagLayout = new FlexboxLayout(root.getContext());
        tagLayout.setFlexWrap(FlexWrap.WRAP);
        tagLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // 10dp on the left only, so the tags start slightly inset and run to the right edge.
        tagLayout.setPadding(padding, 0, 0, 0);
    }

    @Override
    public void onScoreChanged(int rate) {
        super.onScoreChanged(rate);
        // A null parent means the layout is not attached yet, either on the first score or after
        // realRecycle emptied the root. Whatever else is in the root is removed first.
        if (tagLayout.getParent() == null) {
            getTagRootLayout().removeAllViews();
            getTagRootLayout().addView(tagLayout, tagLayoutParams);
        }
        setTag(rate);
        getTagRootLayout().setTag(this);
    }

    public void setTag(int rate) {
        // Stays null when there is no rate map or no entry's index equals the rate. fillTag is
        // then called with null. If several entries match, the last one wins, because each match
        // starts a fresh list.
        ArrayList<IMKitRatingTag> tagList = null;

        ArrayList<IMKitRatingStarTags> tags = getDialogParams().getRateMap();
        if (tags != null) {
            for (IMKitRatingStarTags tag : tags) {
                if (tag.getIndex() == rate) {
                    tagList = new ArrayList<>();

                    // The tags of every category for this score are merged into one flat list, so
                    // category grouping is not shown.
                    for (IMKitRatingStarCategorys category : tag.getCategories()) {
                        tagList.addAll(category.getTags());
                    }
                }
            }
        }
        fillTag(tagLayout, tagList);

        // The extra "other" tag is added after the score's own tags.
        addOtherTag(tagLayout);
    }


    @Override
    public void realRecycle() {
        // Tag views go back to the rating test first; clearing the root then detaches tagLayout,
        // which is what makes onScoreChanged reattach it.
        getRatingTest().recycleFlexTag(tagLayout);
        getTagRootLayout().removeAllViews();
    }

    @Override
    public void buildUserSelectTags(HashMap<String, String> map) {
        StringBuilder tag = new StringBuilder();
        getRatingTest().getUserSelectTags(tag, tagLayout);

        // The last appended character is dropped as a trailing separator; with nothing selected
        // the value is the empty string.
        if (tag.length() > 0) {
            tag.deleteCharAt(tag.length() - 1);
        }
        map.put("tags", tag.toString());
    }
}
