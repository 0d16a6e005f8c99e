/*
 * Shows a list of AI announcements in a RecyclerView, one inflated row per item, and reports taps
 * on a row to an optional listener. The caller sets the listener and feeds items through setData,
 * which swaps the list reference and redraws every row. Each bind hides the title or content line
 * whose text is empty and installs a fresh click handler carrying that row's item.
 */
package ctrip.android.imkit.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.imkit.R;
import ctrip.android.imlib.sdk.implus.ai.AIAnnouncement;
import ctrip.android.kit.widget.IMTextView;

import java.util.List;

public class ChatAIAnnouncementAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Read at each bind, so a listener set after rows are shown only reaches rows bound
     * afterwards.
     */
    private OrderClickListener scoreClickListener;

    public void setOrderClickListener(OrderClickListener scoreClickListener) {
        this.scoreClickListener = scoreClickListener;
    }

    private LayoutInflater inflater;
    private List<AIAnnouncement> mData;

    public ChatAIAnnouncementAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the given list by reference instead of copying it; null is accepted and shows zero
     * rows.
     */
    public void setData(List<AIAnnouncement> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.imkit_pop_announcement_item, parent, false);
        return new AnnouncementViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        AnnouncementViewHolder scoreViewHolder = (AnnouncementViewHolder) holder;
        // mData is non-null here because getItemCount returns 0 for a null list, so no row is
        // bound then.
        AIAnnouncement order = mData.get(position);
        scoreViewHolder.bind(order, scoreClickListener);
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    static class AnnouncementViewHolder extends RecyclerView.ViewHolder {

        private IMTextView titleView;
        private IMTextView descView;

        public AnnouncementViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.announcement_title);
            descView = itemView.findViewById(R.id.announcement_desc);
        }

        public void bind(AIAnnouncement order, OrderClickListener listener) {
            // TextUtils.isEmpty treats null and an empty string alike, so either hides the view;
            // the else branch matters on recycled rows that showed text before.
            if (!TextUtils.isEmpty(order.title)) {
                titleView.setText(order.title);
                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(order.content)) {
                descView.setText(order.content);
                descView.setVisibility(View.VISIBLE);
            } else {
                descView.setVisibility(View.GONE);
            }
            // A new handler replaces the one from the holder's previous bind, so a recycled row
            // reports its current announcement; a null listener makes taps do nothing.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onClick(order);
                    }
                }
            });
        }
    }

    public interface OrderClickListener {
        void onClick(AIAnnouncement order);
    }
}
