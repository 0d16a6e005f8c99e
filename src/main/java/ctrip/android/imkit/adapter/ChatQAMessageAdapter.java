/*
 * Supplies question rows to a list-style widget from a list of AIQModel, reusing row views through
 * a holder saved in each view's tag. setData stores the list, an empty one for null, and asks the
 * widget to redraw. getView binds the question text and a click handler that reports the model and
 * its position to the optional listener.
 */
package ctrip.android.imkit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import ctrip.android.imkit.R;
import ctrip.android.imlib.sdk.implus.ai.AIQModel;
import ctrip.android.kit.widget.IMTextView;

import java.util.ArrayList;
import java.util.List;

public class ChatQAMessageAdapter extends BaseAdapter {

    private QAClickListener qaClickListener;

    public void setQAClickListener(QAClickListener qaClickListener) {
        this.qaClickListener = qaClickListener;
    }

    private LayoutInflater inflater;
    private List<AIQModel> qaModels;
    private Context context;

    public ChatQAMessageAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public void setData(List<AIQModel> qaModels) {
        this.qaModels = qaModels == null ? new ArrayList<>() : qaModels;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        QAMessageViewHolder viewHolder;

        if (view == null) {
            view = inflater.inflate(R.layout.imkit_item_chat_qa, viewGroup, false);
            viewHolder = new QAMessageViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (QAMessageViewHolder) view.getTag();
        }
        // The index is captured together with the model, so a tap reports the position from the
        // latest bind of that view.
        viewHolder.bind(qaModels.get(i), qaClickListener, i);
        return view;
    }

    @Override
    public int getCount() {
        return qaModels == null ? 0 : qaModels.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns null only when no data was ever set; an index beyond the list still throws from
        // List.get.
        return qaModels == null ? null : qaModels.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids do not follow an item when the data changes.
        return i;
    }

    static class QAMessageViewHolder {

        private View rootView;

        private IMTextView textView;

        public QAMessageViewHolder(View view) {
            textView = (IMTextView) view.findViewById(R.id.chat_qa);
            rootView = view;
        }

        public void bind(AIQModel qaModel, QAClickListener listener, int position) {
            // A null model shows empty text, but the click still passes null to the listener.
            String text = qaModel != null ? qaModel.questionStr : "";
            textView.setText(text);
            // The handler goes on the whole row, not just the text view.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onClick(qaModel, position);
                    }
                }
            });
        }
    }

    public interface QAClickListener {
        void onClick(AIQModel question, int position);
    }
}
