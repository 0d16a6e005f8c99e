/*
 * Supplies a list row that shows only a fixed divider layout for a ChatListModel item. The view is
 * inflated once per holder and binding changes nothing, so the row looks the same for every item
 * it is bound to.
 */
package ctrip.android.imkit.listv3.msglist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import ctrip.android.imkit.R;
import ctrip.android.imkit.viewmodel.ChatListModel;

import me.drakeet.multitype.ItemViewBinder;

public class ChatLatestDividerViewBinder  extends ItemViewBinder<ChatListModel, ChatLatestDividerViewBinder.DividerViewHolder> {

    @Override
    @NonNull
    protected DividerViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself; the parent
        // is passed only so the layout's params are resolved.
        View contentView = inflater.inflate(R.layout.imkit_listv3_item_latest_divider, parent, false);
        return new DividerViewHolder(contentView);
    }

    @Override
    protected void onBindViewHolder(@NonNull DividerViewHolder holder, ChatListModel item) {

    }

    static class DividerViewHolder extends RecyclerView.ViewHolder {

        DividerViewHolder(View itemView) {
            super(itemView);
        }
    }
}
