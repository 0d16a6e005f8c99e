/*
 * Lays questions out as a single vertical list of plain text rows, with a row limit of 4 instead
 * of the base class's 8. Unlike the two-column builder, a collapsed list shows the first four
 * questions and adds the more row after them rather than in place of the last one. Rows are
 * appended to the ChatQaView in order, and toggling edits the tail of that list in place using the
 * qaList and contentView kept by build.
 */
package ctrip.android.imkit.widget.chat.qa;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.ResourceUtil;
import ctrip.android.imlib.sdk.implus.ai.AIQModel;
import ctrip.android.kit.widget.IMTextView;

import java.util.List;

class ChatIbuQaStyleBuilder extends ChatAbstractQaStyleBuilder {
    private List<AIQModel> qaList;
    private LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    private FrameLayout.LayoutParams itemViewParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);

    private ChatQaView contentView;


    @Override
    public void build(ChatQaView contentView, List<AIQModel> qaList) {
        this.contentView = contentView;
        this.qaList = qaList;
        initParentView(contentView);
        fillItems(contentView, qaList);
    }

    /**
     * 重载该方法，以实现不同的填充规则
     */
    @Override
    protected void fillItems(ChatQaView contentView, List<AIQModel> qaList) {
        if (initShowMore) {
            Context context = contentView.getContext();
            boolean isBulkAdd = qaList.size() > ONCE_SHOW_COUNT;
            // With 6 questions, indices 0-3 are added and the more row gets index 4, giving five
            // rows.
            int loopCount = isBulkAdd ? ONCE_SHOW_COUNT : qaList.size();
            for (int i = 0; i < loopCount; i++) {
                addItem(context, qaList.get(i), i);
            }
            if (isBulkAdd) {
                // 多于一定数量,使用更多按钮
                addItem(context, null, loopCount);
            }
        } else {
            Context context = contentView.getContext();
            int size = qaList.size();
            boolean isBulkAdd = size > ONCE_SHOW_COUNT;
            for (int i = 0; i < size; i++) {
                addItem(context, qaList.get(i), i);
            }
            if (isBulkAdd) {
                addItem(context, null, size);
            }
        }
    }

    @Override
    protected void addItem(Context context, AIQModel qaInfo, int index) {
        FrameLayout item = createItem(context);
        // Rows go straight into the vertical parent in call order; index only decides which toggle
        // label a null entry gets.
        contentView.addView(item, itemParams);
        IMTextView itemText = ((IMTextView) item.getChildAt(0));
        if (qaInfo == null) {
            //收起与更多按钮
            itemText.setTextColor(context.getResources().getColor(R.color.imkit_287DFA));
            // The index equals the size only for the collapse row added after the last question.
            // The more row is added at index 4, which is below any size that needs it.
            if (index == qaList.size()) {
                itemText.setText(ResourceUtil.getStringFromRes(R.string.key_im_servicechat_concealfaq));
                itemText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.imkit_qa_collect, 0);
                item.setTag(Boolean.valueOf(false));
            } else {
                itemText.setText(ResourceUtil.getStringFromRes(R.string.key_im_servicechat_allfaq));
                itemText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.imkit_qa_more, 0);
                item.setTag(Boolean.valueOf(true));
            }
        } else {
            itemText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            item.setTag(qaInfo);
            itemText.setText(qaInfo.questionStr);
        }
        item.setOnClickListener(this);
    }

    private void initParentView(ChatQaView contentView) {
        contentView.removeAllViews();
        contentView.setOrientation(LinearLayout.VERTICAL);
    }


    private FrameLayout createItem(Context context) {
        FrameLayout container = new FrameLayout(context);
        IMTextView textView = new IMTextView(context);
        // The size is in scaled pixels, the default unit of setTextSize(float).
        textView.setTextSize(16);
        textView.setTextColor(context.getResources().getColor(R.color.imkit_new_main_text));
        int autoSplitterPadding = 8;
        int autoSplitterPaddingPixel = DensityUtils.dp2px(context, autoSplitterPadding);
        // Half of 8dp goes above and below, the full 8dp on the right, and there is no left
        // padding.
        textView.setPadding(0, autoSplitterPaddingPixel / 2, autoSplitterPaddingPixel, autoSplitterPaddingPixel / 2);
        container.addView(textView, itemViewParams);
        return container;
    }

    @Override
    protected int initOnceShowCount() {
        return 4;
    }

    @Override
    protected void showMoreOrLess(boolean showMore) {
        super.showMoreOrLess(showMore);
        if (showMore) {
            // The last child is the more row that fillItems appended.
            contentView.removeViewAt(contentView.getChildCount() - 1);
            for (int i = ONCE_SHOW_COUNT; i < qaList.size(); i++) {
                addItem(contentView.getContext(), qaList.get(i), i);
            }
            addItem(contentView.getContext(), null, qaList.size());
        } else {
            // With 6 questions the expanded list holds rows 0-5 plus the collapse row. Indices 6,
            // 5 and 4 give three removals, leaving rows 0-3 before the more row is added again at
            // index 4.
            for (int lastViewIndex = qaList.size(); lastViewIndex >= ONCE_SHOW_COUNT; lastViewIndex--) {
                contentView.removeViewAt(contentView.getChildCount() - 1);
            }
            addItem(contentView.getContext(), null, ONCE_SHOW_COUNT);
        }
    }
}
