/*
 * Supplies a MultiType item binder that shows a ChatListModel row as a fixed layout. The adapter
 * calls onCreateViewHolder to inflate the view, then onBindViewHolder, which sets nothing from the
 * model.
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

public class ListItemEmptyV1ViewBinder extends ItemViewBinder<ChatListModel,
        ListItemEmptyV1ViewBinder.EmptyV1ViewHolder> {

    @NonNull
    @Override
    protected EmptyV1ViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        // attachToRoot is false because RecyclerView adds the item view to its parent itself;
        // parent is passed only so the root gets its layout params.
        View view = inflater.inflate(R.layout.imkit_listv2_item_chat_list_empty_v1, parent, false);
        return new EmptyV1ViewHolder(view);
    }

    @Override
    protected void onBindViewHolder(@NonNull EmptyV1ViewHolder holder, ChatListModel chatListModel) {

    }

    static class EmptyV1ViewHolder extends RecyclerView.ViewHolder {

        EmptyV1ViewHolder(View itemView) {
            super(itemView);
        }
    }

}
