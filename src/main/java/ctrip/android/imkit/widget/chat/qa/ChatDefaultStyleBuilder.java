/*
 * Lays questions out in two equal-width columns separated by an 8dp gap, sending even indices to
 * the left column and odd ones to the right. build clears the view, creates the columns and lets
 * the base class fill them. Later toggles edit the columns in place instead of rebuilding, which
 * is why qaList and contentView are kept from build.
 */
package ctrip.android.imkit.widget.chat.qa;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.ResourceUtil;
import ctrip.android.imlib.sdk.implus.ai.AIQModel;
import ctrip.android.kit.widget.IMTextView;

import java.util.List;

public class ChatDefaultStyleBuilder extends ChatAbstractQaStyleBuilder {
    private LinearLayout leftLayout;
    private LinearLayout rightLayout;
    /**
     * One instance is shared by both columns; width 0 with weight 1, set in the constructor,
     * splits the row evenly.
     */
    private LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
    private LinearLayout.LayoutParams itemParams;
    private FrameLayout.LayoutParams itemViewParams;

    private List<AIQModel> qaList;
    private ChatQaView contentView;

    public ChatDefaultStyleBuilder() {
        containerParams.weight = 1;
        itemViewParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        itemViewParams.gravity = Gravity.CENTER;
    }

    @Override
    public void build(ChatQaView contentView, List<AIQModel> qaList) {
        initParentView(contentView);
        this.qaList = qaList;
        this.contentView = contentView;
        //构建格式：双列
        initLayout(contentView);

        fillItems(contentView, qaList);

    }


    private void initParentView(ChatQaView contentView) {
        contentView.removeAllViews();
        contentView.setOrientation(LinearLayout.HORIZONTAL);
    }

    @Override
    protected void addItem(Context context, AIQModel qaInfo, int index) {
        FrameLayout item = createItem(context);
        // The column follows the logical index, so removals in showMoreOrLess must use the same
        // parity to find the right column.
        if (index % 2 == 0) {
            leftLayout.addView(item, itemParams);
        } else {
            rightLayout.addView(item, itemParams);
        }
        // createItem adds the text view as the container's only child, so child 0 is the label.
        IMTextView itemText = ((IMTextView) item.getChildAt(0));
        if (qaInfo == null) {
            //收起与更多按钮
            if (index == qaList.size()) {
                itemText.setText(ResourceUtil.getStringFromRes(R.string.imkit_qa_collected));
                itemText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.imkit_qa_collect_default, 0);
                item.setTag(Boolean.valueOf(false));
            } else {
                itemText.setText(ResourceUtil.getStringFromRes(R.string.imkit_qa_show_more));
                itemText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.imkit_qa_more_default, 0);
                item.setTag(Boolean.valueOf(true));
            }
        } else {
            itemText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            item.setTag(qaInfo);
            itemText.setText(qaInfo.questionStr);
        }
        item.setOnClickListener(this);
    }

    private FrameLayout createItem(Context context) {
        FrameLayout container = new FrameLayout(context);
        container.setBackgroundResource(R.drawable.imkit_new_qa_button_bg);
        IMTextView textView = new IMTextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        textView.setTextColor(context.getResources().getColor(R.color.imkit_new_main_text));
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setMaxLines(2);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        container.addView(textView, itemViewParams);
        return container;
    }

    private void initLayout(ChatQaView contentView) {
        Context context = contentView.getContext();
        leftLayout = new LinearLayout(context);
        leftLayout.setOrientation(LinearLayout.VERTICAL);
        contentView.addView(leftLayout, containerParams);

        View splitter = new View(context);
        contentView.addView(splitter, new LinearLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.dimen_8dp), LinearLayout.LayoutParams.WRAP_CONTENT));

        rightLayout = new LinearLayout(context);
        rightLayout.setOrientation(LinearLayout.VERTICAL);
        contentView.addView(rightLayout, containerParams);
        // Built on the first build because dp conversion needs a context, then reused for every
        // row: full column width, 42dp high, 8dp top margin.
        if (itemParams == null) {
            itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(context, 42));
            itemParams.topMargin = DensityUtils.dp2px(context, 8);
        }
    }

    @Override
    protected void showMoreOrLess(boolean showMore) {
        super.showMoreOrLess(showMore);
        // The more button sits at index ONCE_SHOW_COUNT - 1; with the default of 8 that is 7,
        // which is odd, so it is in the right column.
        if (showMore) {
            if (ONCE_SHOW_COUNT % 2 == 0) {
                rightLayout.removeViewAt(rightLayout.getChildCount() - 1);
            } else {
                leftLayout.removeViewAt(leftLayout.getChildCount() - 1);
            }
            // Appends the hidden questions starting at the button's former index, then adds the
            // collapse button at index size.
            for (int i = (ONCE_SHOW_COUNT - 1); i < qaList.size(); i++) {
                addItem(contentView.getContext(), qaList.get(i), i);
            }
            addItem(contentView.getContext(), null, qaList.size());
        } else {
            // With 10 questions the expanded columns hold indices 0-10, where 10 is the collapse
            // button. Removing 10, 9, 8 and 7 by parity leaves 0-6, and the more button is added
            // again at 7 in the right column.
            for (int lastViewIndex = qaList.size(); lastViewIndex >= (ONCE_SHOW_COUNT - 1); lastViewIndex--) {
                if (lastViewIndex % 2 == 0) {
                    leftLayout.removeViewAt(leftLayout.getChildCount() - 1);
                } else {
                    rightLayout.removeViewAt(rightLayout.getChildCount() - 1);
                }
            }
            addItem(contentView.getContext(), null, ONCE_SHOW_COUNT - 1);
        }
    }
}
