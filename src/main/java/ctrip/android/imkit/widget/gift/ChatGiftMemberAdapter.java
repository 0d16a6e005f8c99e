/*
 * Shows receivers as avatars with nicknames, marking the chosen one by showing its header layout
 * instead of changing the row background. It reuses the parent's list, selection map and click
 * listener, but inflates its own item layout and holder type, so both creation and binding are
 * overridden. Touches on the avatar and on the row both report the row's position on ACTION_UP.
 */
package ctrip.android.imkit.widget.gift;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imlib.sdk.implus.ai.Member;
import ctrip.android.kit.widget.IMTextView;

import java.util.List;

public class ChatGiftMemberAdapter extends BaseGiftMemberAdapter {

    public ChatGiftMemberAdapter(Context context, List<Member> mlist, SparseArray<Boolean> mchosedMap) {
        super(context, mlist, mchosedMap);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent's onBindViewHolder only handles MemberViewHolder, so this holder type needs
        // the overriding bind below.
        View item_view = LayoutInflater.from(mContext).inflate(R.layout.imkit_gift_chat_item, parent, false);
        return new ChatMemberViewHolder(item_view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ChatMemberViewHolder) {
            final ChatMemberViewHolder viewHolder = (ChatMemberViewHolder) holder;
            IMImageLoaderUtil.displayChatAvatar(list.get(position).avatar, viewHolder.headerImage);
            // The nickname is set on every bind, so a recycled row always shows its current
            // member's name.
            viewHolder.nameText.setText(list.get(position).nick);
            viewHolder.rootView.setTag(position);
            // Selection shows or hides headerLayout; as in the parent, each bound position needs
            // an entry in the map because the value is unboxed.
            if (chosedMap.get(position)) {
                viewHolder.headerLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.headerLayout.setVisibility(View.GONE);
            }
            // The avatar consumes its own touches by returning true, so the row listener never
            // sees them; this handler reports the selection for touches on the image.
            viewHolder.headerImage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // getActionMasked strips the pointer index bits, so ACTION_UP matches even
                    // when other bits are set.
                    if (null != itemClickListener && event.getActionMasked() == MotionEvent.ACTION_UP) {
                        // The position tag lives only on the root view, so the avatar handler
                        // reads it from there.
                        itemClickListener.onClick((Integer) viewHolder.rootView.getTag());
                    }
                    return true;
                }
            });
            // Covers touches on the rest of the row, such as the name, and also consumes all of
            // them.
            viewHolder.rootView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (null != itemClickListener && event.getActionMasked() == MotionEvent.ACTION_UP) {
                        itemClickListener.onClick((Integer) v.getTag());
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Holds the root, the header layout toggled for selection, the avatar and the name label.
     */
    class ChatMemberViewHolder extends RecyclerView.ViewHolder {

        View rootView;
        View headerLayout;
        ImageView headerImage;
        IMTextView nameText;

        public ChatMemberViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            headerImage = (ImageView) itemView.findViewById(R.id.member_header_image);
            headerLayout = itemView.findViewById(R.id.member_header_layout);
            nameText = (IMTextView) itemView.findViewById(R.id.member_header_name);
        }
    }

}
