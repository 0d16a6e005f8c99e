/*
 * Supplies a horizontal row of member avatars to a RecyclerView and marks the chosen member with a
 * highlight background. The member list and the selection map are held by reference, so the owner
 * changes the map and then calls notifyDataSetChanged to redraw. A touch on a row hands the
 * adapter position stored in that row's tag to itemClickListener.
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

import java.util.List;

public class BaseGiftMemberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    protected Context mContext;
    protected List<Member> list;
    /**
     * Selection flags keyed by adapter position and shared with the owner. onBindViewHolder
     * unboxes the value for each bound position, so the map needs an entry for every position.
     */
    protected SparseArray<Boolean> chosedMap;
    protected MemberItemClickInterface itemClickListener;


    public BaseGiftMemberAdapter(Context context, List<Member> mlist, SparseArray<Boolean> mchosedMap) {
        mContext = context;
        list = mlist;
        chosedMap = mchosedMap;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View item_view = LayoutInflater.from(mContext).inflate(R.layout.imkit_gift_recycler_item, parent, false);
        return new MemberViewHolder(item_view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MemberViewHolder) {
            final MemberViewHolder viewHolder = (MemberViewHolder) holder;
            IMImageLoaderUtil.displayChatAvatar(list.get(position).avatar, viewHolder.headerImage);
            // The position is stored on the view so the touch listener reads the row's current
            // position when the touch happens.
            viewHolder.rootView.setTag(position);
            if (chosedMap.get(position)) {
                viewHolder.rootView.setBackgroundResource(R.drawable.chat_gift_chosed_cicle);
            } else {
                // Resource 0 clears the background, so a recycled row that was highlighted before
                // does not keep the highlight.
                viewHolder.rootView.setBackgroundResource(0);
            }
            // Returning true consumes every touch event on the row, and only ACTION_UP reports a
            // selection. A new listener replaces the old one on each bind.
            viewHolder.rootView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (null != itemClickListener && event.getAction() == MotionEvent.ACTION_UP) {
                        itemClickListener.onClick((Integer) v.getTag());
                    }
                    return true;
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        // A null list is shown as an empty row rather than failing.
        return list == null ? 0 : list.size();
    }

    public void setItemClickListener(MemberItemClickInterface listener) {
        itemClickListener = listener;
    }

    class MemberViewHolder extends RecyclerView.ViewHolder {

        View rootView;
        ImageView headerImage;

        public MemberViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            headerImage = (ImageView) itemView.findViewById(R.id.member_header_image);
        }
    }

}
