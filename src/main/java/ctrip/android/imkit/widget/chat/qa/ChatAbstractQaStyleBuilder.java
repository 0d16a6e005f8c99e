/*
 * Shared base for the question-list builders: it holds the click listener, the collapsed/expanded
 * flag and the row limit, and fills a ChatQaView by calling the subclass's addItem for each
 * question plus an optional toggle button. Every row a subclass creates sends its clicks back to
 * onClick, which passes question tags to the listener and Boolean tags to showMoreOrLess.
 */
package ctrip.android.imkit.widget.chat.qa;

import android.content.Context;
import android.view.View;

import ctrip.android.imlib.sdk.implus.ai.AIQModel;

import java.util.List;

public abstract class ChatAbstractQaStyleBuilder implements View.OnClickListener, ChatQaStyleBuilder {
    private ChatQaView.OnItemClickedListener listener;
    /**
     * This is set while the base class's fields initialize, before any subclass field is set, so
     * an override of initOnceShowCount must return a value without reading subclass state.
     */
    protected final int ONCE_SHOW_COUNT = initOnceShowCount();
    /**
     * True means collapsed. The flag persists across build calls, so a new list built after
     * expanding is shown in full.
     */
    protected boolean initShowMore = true;

    public void setOnItemClickedListener(ChatQaView.OnItemClickedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag == null) {
            return;
        }

        if (tag instanceof AIQModel) {
            if (listener != null) {
                listener.onItemClickedListener(((AIQModel) tag));
            }
        } else if (tag instanceof Boolean) {
            //切换显示几个问答
            showMoreOrLess(((boolean) tag));
        }
    }

    //初始化一排显示条目数,默认 8 个.
    protected int initOnceShowCount() {
        return 8;
    }

    protected void fillItems(ChatQaView contentView, List<AIQModel> qaList) {

        if (initShowMore) {
            Context context = contentView.getContext();
            boolean isBulkAdd = qaList.size() > ONCE_SHOW_COUNT;
            // When collapsed with 10 questions, indices 0-6 are added and the more button takes
            // index 7, so the limit of 8 cells includes the button.
            int loopCount = isBulkAdd ? ONCE_SHOW_COUNT - 1 : qaList.size();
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

    protected abstract void addItem(Context context, AIQModel qaInfo, int index);

    protected void showMoreOrLess(boolean showMore) {
        initShowMore = !showMore;
    }
}
