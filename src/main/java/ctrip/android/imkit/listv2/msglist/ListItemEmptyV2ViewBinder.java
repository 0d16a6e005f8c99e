/*
 * Binds a ChatListModel entry to a static row inflated from a second empty-state layout; only view
 * creation does work, since binding leaves the view as inflated.
 */
package ctrip.android.imkit.listv2.msglist;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ctrip.android.imkit.R;
import ctrip.android.imkit.viewmodel.ChatListModel;

import me.drakeet.multitype.ItemViewBinder;

public class ListItemEmptyV2ViewBinder extends ItemViewBinder<ChatListModel,
        ListItemEmptyV2ViewBinder.EmptyV2ViewHolder> {

    @NonNull
    @Override
    protected EmptyV2ViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View view = inflater.inflate(R.layout.imkit_listv2_item_chat_list_empty_v2, parent, false);
        return new EmptyV2ViewHolder(view);
    }

    /**
     * Left empty because nothing in the layout depends on the model, so a recycled holder needs no
     * reset before reuse.
     */
    @Override
    protected void onBindViewHolder(@NonNull EmptyV2ViewHolder holder, ChatListModel chatListModel) {

    }




    static class EmptyV2ViewHolder extends RecyclerView.ViewHolder {


        EmptyV2ViewHolder(View itemView) {
            super(itemView);

        }
    }

}
