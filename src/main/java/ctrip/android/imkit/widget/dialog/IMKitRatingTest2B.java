/*
 * Rating item that builds one tag group per rating item from the base class and serializes the
 * selection in each group. fillInfo computes dp-based layout params once and passes them to
 * createTag for every item, keeping the returned groups in the same order as ratingItems.
 * buildUserSelectTags walks the groups in that order. It writes a positional key of chosen tag
 * numbers and a JSON-style array of the chosen descriptions into the feedback map.
 */
package ctrip.android.imkit.widget.dialog;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.flexbox.FlexboxLayout;

import ctrip.android.imkit.utils.DensityUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class IMKitRatingTest2B extends IMKitAbstractRatingContent2 {

    /**
     * Index i in this list matches index i in ratingItems, and buildUserSelectTags relies on that
     * to find titles and descriptions.
     */
    private ArrayList<ChatCheckFlexboxLayout> tagLayouts = new ArrayList<>();

    public IMKitRatingTest2B(IMKitAbstractRatingTest abstractRatingTest) {
        super(abstractRatingTest, true);
    }

    @Override
    protected void fillInfo(Context context) {
        LinearLayout tagRootLayout = getTagRootLayout();
        //动态布局设置
        int textHorizontalPaddingPx16 = DensityUtils.dp2px(context, 16);
        int tagHorizontalMarginPx7 = DensityUtils.dp2px(context, 7);
        int baseMarginPx20 = DensityUtils.dp2px(context, 20);
        int baseMarginPx12 = DensityUtils.dp2px(context, 12);
        int baseMarginPx16 = DensityUtils.dp2px(context, 16);
        int baseMarginPx2 = DensityUtils.dp2px(context, 2);
        LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        contentLayoutParams.leftMargin = baseMarginPx20;
        contentLayoutParams.rightMargin = baseMarginPx20;
        contentLayoutParams.topMargin = baseMarginPx16;

        LinearLayout.LayoutParams diaLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
        diaLayoutParams.leftMargin = baseMarginPx20;
        diaLayoutParams.rightMargin = baseMarginPx20;
        diaLayoutParams.topMargin = baseMarginPx16;
        LinearLayout.LayoutParams checkedLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The checked area is inset 8dp (20 - 12), and each tag adds a 12dp left margin, so the
        // tags line up with the 20dp content edge.
        checkedLayoutParams.leftMargin = baseMarginPx20 - baseMarginPx12;
        checkedLayoutParams.rightMargin = baseMarginPx20 - baseMarginPx12;
        checkedLayoutParams.topMargin = baseMarginPx2;

        FlexboxLayout.LayoutParams tagLayoutParams = new FlexboxLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tagLayoutParams.leftMargin = baseMarginPx12;
        tagLayoutParams.topMargin = baseMarginPx12;
        int count = ratingItems.size();
        for (int i = 0; i < count; i++) {

            // There is no divider after the last group. With a count of 3, dividers follow items 0
            // and 1 only.
            boolean needDivider = i < count - 1;
            ChatCheckFlexboxLayout checkFlexboxLayout = createTag(context, ratingItems.get(i), tagRootLayout, contentLayoutParams, textHorizontalPaddingPx16, tagHorizontalMarginPx7, tagLayoutParams, checkedLayoutParams, diaLayoutParams, needDivider);
            tagLayouts.add(checkFlexboxLayout);
        }
    }

    @Override
    public void realRecycle() {

    }

    @Override
    public void buildUserSelectTags(HashMap<String, String> feedback) {
        // Example: three groups with no pick, the second tag and the first tag give the key
        // "1/0,2/2,3/1". The value array then holds two entries, one for the second group and one
        // for the third.
        StringBuilder keyStringBuilder = new StringBuilder();
        int total = tagLayouts.size();
        StringBuilder valueJsonArray = new StringBuilder();
        valueJsonArray.append('[');
        for (int i = 0; i < total; i++) {
            ChatCheckFlexboxLayout tagLayout = tagLayouts.get(i);
            //key
            keyStringBuilder.append(i + 1).append("/");
            //value
            ChatRatingCheckedTextView tagCheckedText = tagLayout.getCheckedItem();
            if (tagCheckedText == null) {
                // A group with nothing checked records 0, and a picked tag is recorded 1-based.
                keyStringBuilder.append("0");
            } else {
                valueJsonArray.append("{\"type\":\"").append(ratingItems.get(i).title).append("\",\"desc\":\"");
                int tagIndex = tagCheckedText.getIndex();
                valueJsonArray.append(ratingItems.get(i).items.get(tagIndex)).append("\"},");
                keyStringBuilder.append(tagIndex + 1);
            }
            keyStringBuilder.append(",");
        }
        if (keyStringBuilder.length() > 0) {
            // Removes the trailing comma. The builder is empty only when there are no groups.
            keyStringBuilder.deleteCharAt(keyStringBuilder.length() - 1);
        }
        // If any entry was added, its trailing comma is overwritten with ']'. Otherwise the lone
        // '[' becomes "[]".
        if (valueJsonArray.length() > 1) {
            valueJsonArray.setCharAt(valueJsonArray.length() - 1, ']');
        } else {
            valueJsonArray.append("]");
        }
        // Feedback is stored under the keys "server" (the descriptions array) and "questionscore"
        // (the positional key).
        feedback.put("server", valueJsonArray.toString());
        feedback.put("questionscore", keyStringBuilder.toString());
    }

}
