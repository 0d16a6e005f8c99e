/*
 * Binds a list of gifts to RecyclerView cells, each showing the gift image loaded through
 * IMImageLoaderUtil, the gift name and the receive count. The list is held by reference, and a
 * null list shows no cells.
 */
package ctrip.android.imkit.ai.adaptar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imlib.sdk.implus.ai.GiftInfo;
import ctrip.android.kit.widget.IMTextView;

import java.util.List;

public class AgentGiftAdapter extends RecyclerView.Adapter<AgentGiftAdapter.GiftViewHolder> {

    private Context mContext;
    /**
     * The caller's list, not a copy; cells reflect changes to it only after the adapter is
     * notified.
     */
    private List<GiftInfo> list;


    public AgentGiftAdapter(Context context, List<GiftInfo> list) {
        mContext = context;
        this.list = list;
    }

    @Override
    public GiftViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View mView = LayoutInflater.from(mContext).inflate(R.layout.imkit_agent_gift_item, parent, false);
        return new GiftViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(GiftViewHolder holder, int position) {
        // The image is loaded from the item's giftUrl into the cell's ImageView.
        IMImageLoaderUtil.displayCommonImg(list.get(position).giftUrl, holder.giftImage);
        holder.giftNameText.setText(list.get(position).giftName);
        // Appending an empty string turns the count into a String, so setText takes it as text
        // rather than as a resource id.
        holder.giftCountText.setText(list.get(position).receiveCount + "");
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }



    /**
     * Inner, not static, so each holder keeps a reference to its adapter; it only caches the three
     * views of one cell.
     */
    class GiftViewHolder extends RecyclerView.ViewHolder {

        ImageView giftImage;
        IMTextView giftNameText;
        IMTextView giftCountText;

        public GiftViewHolder(View itemView) {
            super(itemView);
            giftImage = itemView.findViewById(R.id.agent_gift_image);
            giftNameText = itemView.findViewById(R.id.agent_gift_text);
            giftCountText = itemView.findViewById(R.id.agent_gift_sub_text);
        }
    }
}
