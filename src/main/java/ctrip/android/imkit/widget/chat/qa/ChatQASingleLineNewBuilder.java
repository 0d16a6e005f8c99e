/*
 * Lays out the question list as a vertical stack of single-line rows, each followed by a 1px
 * divider except the last, plus a blue toggle row that expands or collapses the list. Rows are
 * appended through addItem. showMoreOrLess edits the tail of the stack by counting child
 * positions, so it relies on the exact number of rows and dividers that addItem adds.
 */
package ctrip.android.imkit.widget.chat.qa;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.ResourceUtil;
import ctrip.android.imlib.sdk.implus.ai.AIQModel;
import ctrip.android.kit.utils.KitResourceUtil;
import ctrip.android.kit.widget.IMTextView;

public class ChatQASingleLineNewBuilder extends ChatAbstractQaStyleBuilder {

    /**
     * Shared by every divider: full width, 1px high.
     */
    private LinearLayout.LayoutParams itemDividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
    /**
     * Rows are inflated without a parent, so these 35dp params decide their size.
     */
    private LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(35));

    @Override
    protected void addItem(Context context, AIQModel model, int position) {
        View itemView = createItem(context);
        contentLayout.addView(itemView, itemParams);
        // The last question gets no divider, and neither does the toggle row.
        if (model != null && position < qaList.size() - 1) {
            contentLayout.addView(createItemDivider(context), itemDividerParams);
        }
        IMTextView tv = (IMTextView) itemView.findViewById(R.id.item_text);
        // A null model marks the toggle row, and its position chooses the label. A position equal
        // to qaList.size() means the list is expanded, so the row offers to collapse and is tagged
        // false; any other position offers all questions and is tagged true.
        if (model == null) {
            tv.setTextColor(context.getResources().getColor(R.color.imkit_287DFA));
            if (position == qaList.size()) {
                tv.setText(ResourceUtil.getStringFromRes(R.string.key_im_servicechat_concealfaq));
                tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.imkit_qa_collect, 0);
                itemView.setTag(false);
            } else {
                tv.setText(ResourceUtil.getStringFromRes(R.string.key_im_servicechat_allfaq));
                tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.imkit_qa_more, 0);
                itemView.setTag(true);
            }
        } else {
            tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            itemView.setTag(model);
            // Rows are freshly inflated, so only clicked questions need a colour change; the
            // others keep the layout's colour.
            if (model.qClicked) {
                tv.setTextColor(KitResourceUtil.getColor(R.color.imkit_999999));
            }
            tv.setText(model.questionStr);
        }
        itemView.setOnClickListener(this);
    }

    @Override
    protected void initParentView(ChatQaView parentView) {
        parentView.removeAllViews();
        parentView.setOrientation(LinearLayout.VERTICAL);
    }

    private View createItem(Context context) {
        return LayoutInflater.from(context).inflate(R.layout.imkit_chat_item_faq_b_item, null);
    }

    private View createItemDivider(Context context) {
        View v = new View(context);
        v.setBackgroundResource(dividerBgRes);
        return v;
    }

    @Override
    protected void showMoreOrLess(boolean showAll) {
        super.showMoreOrLess(showAll);
        if (showAll) {
            // Drops the show-all toggle row before appending the hidden questions and a new
            // collapse row.
            contentLayout.removeViewAt(contentLayout.getChildCount() - 1);
            for (int i = ONCE_SHOW_COUNT; i < qaList.size(); i++) {
                addItem(contentLayout.getContext(), qaList.get(i), i);
            }
            addItem(contentLayout.getContext(), null, qaList.size());
        } else {
            // Each expanded question adds a row and a divider, except the last, which adds only a
            // row; the collapse row makes up the count. With 5 questions and ONCE_SHOW_COUNT 3,
            // that is 2*(5-3)=4 views: row 3, its divider, row 4 and the collapse row.
            for (int i = 2 * (qaList.size() - ONCE_SHOW_COUNT); i > 0; i--) {
                contentLayout.removeViewAt(contentLayout.getChildCount() - 1);
            }
            // Position ONCE_SHOW_COUNT differs from qaList.size() whenever questions were hidden,
            // so this adds the show-all row. The divider after the last visible question is kept.
            addItem(contentLayout.getContext(), null, ONCE_SHOW_COUNT);
        }
    }
}
