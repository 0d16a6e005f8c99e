/*
 * Renders a ChatListModel as a footer row inflated from a fixed layout; the model passed to
 * binding is never read, so every footer looks the same.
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

public class ListItemFooterViewBinder extends ItemViewBinder<ChatListModel,
        ListItemFooterViewBinder.FooterViewHolder> {


    @NonNull
    @Override
    protected FooterViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        // Inflating against parent with attachToRoot false applies its layout params while leaving
        // attachment to RecyclerView, which expects an unparented view.
        View view = inflater.inflate(R.layout.imkit_listv2_item_chat_list_empty_footer, parent, false);
        return new FooterViewHolder(view);
    }

    @Override
    protected void onBindViewHolder(@NonNull FooterViewHolder holder, ChatListModel chatListModel) {
    }

    /**
     * Holds only the item view; no child views are looked up because binding changes none.
     */
    static class FooterViewHolder extends RecyclerView.ViewHolder {

        FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

}
