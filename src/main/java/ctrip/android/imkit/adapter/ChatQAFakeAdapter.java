/*
 * Shows AI question suggestions in a RecyclerView as one text row each, and sends a tapped row's
 * question model to an optional listener. setData stores the list, turning null into an empty
 * list, and redraws all rows; binding sets the question text and replaces the row's click handler.
 */
package ctrip.android.imkit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.imkit.R;
import ctrip.android.imlib.sdk.implus.ai.AIQModel;
import ctrip.android.kit.widget.IMTextView;

import java.util.ArrayList;
import java.util.List;

public class ChatQAFakeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private QAClickListener qaClickListener;

    public void setQAClickListener(QAClickListener qaClickListener) {
        this.qaClickListener = qaClickListener;
    }

    private LayoutInflater inflater;
    private List<AIQModel> qaModels;

    public ChatQAFakeAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setData(List<AIQModel> qaModels) {
        // Storing an empty list instead of null lets onBindViewHolder call get without a null
        // check after setData.
        this.qaModels = qaModels == null ? new ArrayList<>() : qaModels;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.imkit_item_chat_qa_fake, parent, false);
        return new QAFakeViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        AIQModel qaModel = qaModels.get(position);
        QAFakeViewHolder scoreViewHolder = (QAFakeViewHolder) holder;
        // The holder receives whichever listener is set at this moment; later setQAClickListener
        // calls only reach rows bound afterwards.
        scoreViewHolder.bind(qaModel, qaClickListener );

    }

    @Override
    public int getItemCount() {
        return qaModels == null ? 0 : qaModels.size();
    }

    static class QAFakeViewHolder extends RecyclerView.ViewHolder {

        private IMTextView textView;


        public QAFakeViewHolder(@NonNull View itemView) {
            super(itemView);
            textView = (IMTextView) itemView.findViewById(R.id.chat_qa);
        }

        public void bind(AIQModel qaModel, QAClickListener listener) {
            // A null entry shows an empty row, and a tap on it still calls the listener with null.
            String text = qaModel != null ? qaModel.questionStr : "";
            textView.setText(text);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onClick(qaModel);
                    }
                }
            });
        }
    }

    public interface QAClickListener {
        void onClick(AIQModel question);
    }
}
