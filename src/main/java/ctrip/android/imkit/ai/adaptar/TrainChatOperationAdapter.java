/*
 * Lists train order operations by title. The adapter makes itself the click listener of every
 * holder it creates and forwards each tap to the listener set with
 * setOnTrainOperationClickListener, so that listener can be set or replaced after holders exist.
 * setDataList swaps the list and refreshes every row.
 */
package ctrip.android.imkit.ai.adaptar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.imbridge.model.selfmenu.ActionOrder;
import ctrip.android.imkit.R;
import ctrip.android.imkit.viewmodel.IMKitOnTrainOperationClickListener;
import ctrip.android.kit.widget.IMTextView;

import java.util.List;

public class TrainChatOperationAdapter extends RecyclerView.Adapter<TrainChatOperationAdapter.TrainOperationViewHolder>
        implements IMKitOnTrainOperationClickListener {
    private List<ActionOrder.Action> mList;
    private LayoutInflater mLayoutInflater;
    private IMKitOnTrainOperationClickListener mListener;

    public TrainChatOperationAdapter(Context context, List<ActionOrder.Action> list) {
        this.mList = list;
        this.mLayoutInflater = LayoutInflater.from(context);
    }

    public void setDataList(List<ActionOrder.Action> list) {
        this.mList = list;
        notifyDataSetChanged();
    }

    public void setOnTrainOperationClickListener(IMKitOnTrainOperationClickListener listener) {
        this.mListener = listener;
    }

    @NonNull
    @Override
    public TrainOperationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int position) {
        View view = mLayoutInflater.inflate(R.layout.imkit_item_chat_train_order_operation, parent, false);
        TrainOperationViewHolder holder = new TrainOperationViewHolder(view);
        // Holders report to the adapter rather than to the outer listener, so replacing mListener
        // also takes effect for rows that already exist.
        holder.setListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull TrainOperationViewHolder holder, int position) {
        holder.setAction(mList.get(position));
    }

    @Override
    public int getItemCount() {
        return this.mList == null ? 0 : this.mList.size();
    }

    /**
     * The tap is dropped when no outer listener is set.
     */
    @Override
    public void onItemClicked(ActionOrder.Action action, int position) {
        if (mListener != null) {
            mListener.onItemClicked(action, position);
        }
    }

    /**
     * The click handler is attached once in the constructor and reads the action from the last
     * setAction call, so a recycled holder needs no new handler when it is rebound.
     */
    static class TrainOperationViewHolder extends RecyclerView.ViewHolder {
        private IMTextView operationNameView;
        private ActionOrder.Action action;
        private IMKitOnTrainOperationClickListener listener;

        public TrainOperationViewHolder(@NonNull View itemView) {
            super(itemView);
            operationNameView = itemView.findViewById(R.id.tv_operation_name);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (action != null && listener != null) {
                        // The position is looked up at tap time, so it is the row's current
                        // adapter position, or NO_POSITION if the row is no longer bound.
                        listener.onItemClicked(action, getAdapterPosition());
                    }
                }
            });
        }

        public void setAction(ActionOrder.Action data) {
            this.action = data;
            operationNameView.setText(data.title);
        }

        public void setListener(IMKitOnTrainOperationClickListener listener) {
            this.listener = listener;
        }
    }
}
