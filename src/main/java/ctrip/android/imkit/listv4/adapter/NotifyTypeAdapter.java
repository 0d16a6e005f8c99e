/*
 * Feeds a horizontal RecyclerView with notification-type cells, each showing an icon, a title and
 * an unread marker taken from a ServiceMessage. setData copies the given list into the adapter's
 * own list and recomputes one shared cell width that each later bind applies to the item view.
 * Taps on a cell are forwarded, with its message, to the OnItemClickListener set by the host.
 */
package ctrip.android.imkit.listv4.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.imkit.R;
import ctrip.android.imkit.messagecenter.v3.model.ServiceMessage;
import ctrip.android.imkit.utils.ChatListUtil;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.kit.widget.IMTextView;

import java.util.ArrayList;
import java.util.List;

public class NotifyTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onLayoutClick(View view, ServiceMessage message);
    }

    /**
     * Owned by the adapter: setData replaces its contents instead of keeping the caller's list, so
     * later changes to that list are not seen here.
     */
    private List<ServiceMessage> mData = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * Zero until the first setData; while it is zero, binds keep the width given by the cell
     * layout.
     */
    private int cellWidth;

    public NotifyTypeAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    private OnItemClickListener onItemClickListener;
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setData(List<ServiceMessage> data) {
        mData.clear();
        if (!Utils.emptyList(data)) {
            mData.addAll(data);
        }
        // The width computed just below takes effect because rebinding happens on a later layout
        // pass, not inside notifyDataSetChanged. Screen width minus four 13dp gaps is split by the
        // item count (at least 1, so an empty list never divides by zero), and the result is never
        // below 65dp. On a 1080px screen at 3x density, 4 items give (1080-156)/4=231px, while 6
        // items give 154px, which is raised to 195px.
        notifyDataSetChanged();
        //按屏幕宽度均分，不小于最小宽度
        cellWidth = Math.max((DensityUtils.getScreenWidth() - DensityUtils.dp2px(13)*4) / Math.max(getItemCount(), 1), DensityUtils.dp2px(65));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.imkit_listv4_notify_type_view, parent, false);
        return new TextHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // New width-only params are set on every bind, so a recycled holder always takes the
        // current cellWidth.
        if (cellWidth > 0) {
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(cellWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            holder.itemView.setLayoutParams(lp);
        }
        ((TextHolder)holder).onBind(mData.get(position), onItemClickListener);
    }

    public List<ServiceMessage> getItems() {
        return mData;
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    public static class TextHolder extends RecyclerView.ViewHolder {
        private View itemView;
        private ImageView mChatAvatar;
        private IMTextView mChatTitle;
        private IMTextView tvUnread;
        private View vUnread;

        public TextHolder(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
            mChatAvatar = itemView.findViewById(R.id.type_avatar);
            mChatTitle = itemView.findViewById(R.id.type_name);
            tvUnread = itemView.findViewById(R.id.type_unread_cnt);
            vUnread = itemView.findViewById(R.id.type_unread_dot);
        }

        public void onBind(@NonNull ServiceMessage message, OnItemClickListener listener) {
            //头像
            IMImageLoaderUtil.displayImage(message.Icon, mChatAvatar, R.drawable.imkit_listv4_notify_default);
            //标题
            mChatTitle.setText(message.Title);

            //未读
            if (message.UnreadCount > 0) {
                // Each branch sets both unread views because a recycled holder may still show the
                // previous message's marker. A false flag shows only the dot, and true shows only
                // the count text from mergeUnreadSuffix, with 99 passed in.
                if (!message.UnreadCountNotificationTypeID) {
                    vUnread.setVisibility(View.VISIBLE);
                    tvUnread.setVisibility(View.GONE);
                } else {
                    vUnread.setVisibility(View.GONE);
                    tvUnread.setVisibility(View.VISIBLE);
                    tvUnread.setText(ChatListUtil.mergeUnreadSuffix(99, message.UnreadCount, true));
                }
            } else {
                vUnread.setVisibility(View.GONE);
                tvUnread.setVisibility(View.GONE);
            }

            //点击
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is captured at bind time, so a listener set later only reaches
                    // cells bound after that.
                    if (listener != null) {
                        listener.onLayoutClick(v, message);
                    }
                }
            });
        }
    }
}
