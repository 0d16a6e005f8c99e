/*
 * Shows a list of WaitAction entries as icon-and-text rows in a RecyclerView and forwards row taps
 * to an optional listener. setData swaps in a new list and redraws every row, and a null list
 * shows no rows. Each row captures the listener current when it is bound, so a listener set later
 * reaches only rows bound after that.
 */
package ctrip.android.imkit.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.utils.IMViewUtil;
import ctrip.android.imlib.sdk.implus.ai.WaitAction;
import ctrip.android.kit.widget.IMTextView;

import java.util.List;

public class ChatWaitingActionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held as given; changes made to the list outside setData are not shown until the adapter is
     * notified.
     */
    private List<WaitAction> mData;
    private LayoutInflater inflater;
    private ItemClickListener itemClickListener;

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public ChatWaitingActionAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setData(List<WaitAction> data) {
        this.mData = data;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the item view itself.
        View view = inflater.inflate(R.layout.imkit_chat_item_waiting_new_action, parent, false);
        return new ActionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Every holder is an ActionViewHolder, since onCreateViewHolder creates no other kind and
        // there is one view type.
        ActionViewHolder actionHolder = (ActionViewHolder) holder;
        actionHolder.bind(mData.get(position), itemClickListener);
    }

    @Override
    public int getItemCount() {
        // A null list, before setData or after setData(null), gives zero rows instead of failing.
        if (mData == null) {
            return 0;
        }
        return mData.size();
    }

    static class ActionViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private IMTextView text;

        public ActionViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.action_icon);
            text = itemView.findViewById(R.id.action_text);
        }

        /**
         * The listener passed here is captured by the click handler, so rebinding is what updates
         * a row's listener.
         */
        public void bind(WaitAction action, ItemClickListener l) {
            IMViewUtil.setText(text, action.name, false);
            IMImageLoaderUtil.displayCommonImg(action.icon, icon);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row bound while no listener was set ignores taps.
                    if (l == null) {
                        return;
                    }
                    l.onClick(action);
                }
            });
        }
    }

    public interface ItemClickListener {
        void onClick(WaitAction action);
    }
}
