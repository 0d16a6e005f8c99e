/*
 * Lays out one row per rating item, each with a title and a rating bar, with a divider line under
 * each row in the tag root layout. Later it turns the bar values into two strings in the result
 * map. fillInfo adds bars in the same order as the inherited ratingItems list. buildUserSelectTags
 * then pairs bar i with ratingItems.get(i), so the two calls rely on that list staying the same
 * between them.
 */
package ctrip.android.imkit.widget.dialog;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.widget.IMKitRatingBar;
import ctrip.android.kit.widget.IMTextView;

import java.util.ArrayList;
import java.util.HashMap;

public class IMKitRatingTest2C extends IMKitAbstractRatingContent2 {
    /**
     * One bar per rating item, in item order; the index is the only link back to an item's title.
     */
    private ArrayList<IMKitRatingBar> bars = new ArrayList<>();

    public IMKitRatingTest2C(IMKitAbstractRatingTest ratingTest) {
        super(ratingTest, false);
    }

    @Override
    protected void fillInfo(Context context) {
        LinearLayout container = getTagRootLayout();
        // 20dp pads each row's sides and insets the dividers; 16dp pads each row's top and bottom
        // and is the gap between title and bar.
        int padding = DensityUtils.dp2px(context, 20);
        int paddingHV = DensityUtils.dp2px(context, 16);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Width 0 with weight 1 makes the title take whatever width the bar leaves, so long titles
        // wrap instead of pushing the bar out.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        titleParams.rightMargin = paddingHV;

        // One-pixel-high divider, inset by the row padding so it lines up with the row content.
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        lineParams.leftMargin = padding;
        lineParams.rightMargin = padding;

        int size = ratingItems.size();
        for (int i = 0; i < size; i++) {
            ChatRatingItem item = ratingItems.get(i);
            LinearLayout child = new LinearLayout(context);
            child.setPadding(padding, paddingHV, padding, paddingHV);
            child.setGravity(Gravity.CENTER_VERTICAL);
            child.setOrientation(LinearLayout.HORIZONTAL);
            // Each row is added before its divider, so the container alternates row, line, row,
            // line and ends with a line.
            container.addView(child, params);

            IMTextView title = new IMTextView(context);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            title.setTextColor(context.getResources().getColor(R.color.imkit_333333));
            title.setText(item.title);

            child.addView(title, titleParams);

            IMKitRatingBar bar = new IMKitRatingBar(context, 0.66f);
            child.addView(bar);

            View line = new View(context);
            line.setBackgroundColor(context.getResources().getColor(R.color.imkit_E9ECF0));
            container.addView(line, lineParams);

            bars.add(bar);
        }
    }

    @Override
    public void realRecycle() {
    }

    @Override
    public void buildUserSelectTags(HashMap<String, String> map) {
        // For each bar this appends the rate, then i + 1, then "/", then ","; rates 4 and 5 give
        // "41/,52/," and then "41/,52/" once the last comma is dropped.
        StringBuilder questionscore = new StringBuilder();

        // JSON-style array of entries; an item titled A rated 4 gives [{"type":"A","score":4}].
        StringBuilder server = new StringBuilder();
        server.append("[");

        int size = bars.size();
        for (int i = 0; i < size; i++) {
            IMKitRatingBar bar = bars.get(i);
            int rate = bar.getRatingValue();

            questionscore.append(rate);

            server.append("{\"type\":").append("\"").append(ratingItems.get(i).title).append("\",")
                    .append("\"score\":").append(rate).append("},");
            questionscore.append((i + 1)).append("/");

            questionscore.append(",");
        }
        // Drops the trailing comma; with no bars the value stays empty.
        if (questionscore.length() > 0) {
            questionscore.deleteCharAt(questionscore.length() - 1);
        }
        // With at least one entry, the final comma becomes the closing bracket; with no bars the
        // buffer is just "[" and becomes "[]".
        if (server.length() > 1) {
            server.setCharAt(server.length() - 1, ']');
        } else {
            server.append("]");
        }
        map.put("server", server.toString());
        map.put("questionscore", questionscore.toString());
    }
}
