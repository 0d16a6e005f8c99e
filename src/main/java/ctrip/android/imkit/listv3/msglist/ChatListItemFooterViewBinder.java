/*
 * Supplies the footer row of the chat list. onCreateViewHolder inflates the footer layout and the
 * holder looks up its text view once, while onBindViewHolder leaves the view untouched. The footer
 * therefore shows whatever the layout defines, unless other code writes to the public footerText
 * field.
 */
package ctrip.android.imkit.listv3.msglist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import ctrip.android.imkit.R;
import ctrip.android.imkit.viewmodel.ChatListModel;
import ctrip.android.kit.widget.IMTextView;

import me.drakeet.multitype.ItemViewBinder;

public class ChatListItemFooterViewBinder extends ItemViewBinder<ChatListModel, ChatListItemFooterViewBinder.ViewHolder> {
    @Override
    protected @NonNull
    ViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View rootView = inflater.inflate(R.layout.imkit_listv3_item_chat_list_footer, parent, false);
        return new ViewHolder(rootView);
    }

    @Override
    protected void onBindViewHolder(@NonNull ViewHolder holder, ChatListModel item) {

    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public IMTextView footerText;

        ViewHolder(View itemView) {
            super(itemView);
            // Looked up once per holder so code holding the holder can change the footer text
            // without searching the view tree again.
            footerText = (IMTextView) itemView.findViewById(R.id.footer_text);
        }
    }
}
