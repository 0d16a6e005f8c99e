/*
 * Lists favorite agents. Each row shows avatar, status icon, nickname and a rounded positive
 * rating, plus a consult button. The list is given to the constructor and kept by reference. Taps
 * on the button and on the whole row go to FavoriteAgentListener with the item and the position
 * captured at bind time.
 */
package ctrip.android.imkit.ai.adaptar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imlib.sdk.implus.ai.Favorite;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.widget.IMButton;
import ctrip.android.kit.widget.IMTextView;

import java.math.BigDecimal;
import java.util.List;

public class FavoriteAgentAdapter extends RecyclerView.Adapter<FavoriteAgentAdapter.FavoriteAgentViewHolder> {
    private Context mContext;
    /**
     * The same list object the caller passed in; the adapter only reads from it.
     */
    private List<Favorite> favoriteList;
    private FavoriteAgentListener favoriteAgentListener;

    public FavoriteAgentAdapter(Context mContext, List<Favorite> favoriteList) {
        this.mContext = mContext;
        this.favoriteList = favoriteList;
    }

    @Override
    public FavoriteAgentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.imkit_exclusive_agent_item, parent, false);
        return new FavoriteAgentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FavoriteAgentViewHolder holder, int position) {
        Favorite info = favoriteList.get(position);

        IMImageLoaderUtil.displayChatAvatar(info.avator, holder.avatarView);
        // Unknown status strings map to 0, which sets no drawable on the status view.
        holder.statusView.setImageResource(getAvatarStatusIcon(info.agentStatus));
        holder.nameView.setText(info.nickName);
        // Rounds the rate half-up to a whole number, so 97.5 shows as 98 and 97.4 as 97.
        BigDecimal bigDecimal = new BigDecimal(info.positiveRate);
        BigDecimal roundedRate = bigDecimal.setScale(0, BigDecimal.ROUND_HALF_UP);
        String rateText = roundedRate.toString();
        // The rounded rate is passed as the argument to the label resource used as a format
        // pattern, with "%" appended to that pattern.
        holder.positiveRateView.setText(String.format(StringResUtil.getString2(R.string.key_commons_main_label_good_comment_rank) + "%", rateText));

        holder.consultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (favoriteAgentListener != null) {
                    // The item is looked up again by the bound position when tapped, so the
                    // callback gets whatever the list holds at that index at tap time.
                    favoriteAgentListener.onConsult(favoriteList.get(position), position);
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (favoriteAgentListener != null) {
                    favoriteAgentListener.onItemClick(favoriteList.get(position), position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return favoriteList == null ? 0 : favoriteList.size();
    }

    /**
     * onBindViewHolder writes only the avatar, status, name, rate and consult views.
     */
    class FavoriteAgentViewHolder extends RecyclerView.ViewHolder {

        ImageView avatarView;
        ImageView statusView;
        IMTextView nameView;
        IMButton consultButton;
        IMTextView waitView;
        View dividerView;
        IMTextView positiveRateView;
        IMTextView serverFormeView;
        public FavoriteAgentViewHolder(@NonNull View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.agent_avatar);
            statusView = itemView.findViewById(R.id.agent_status);
            nameView = itemView.findViewById(R.id.agent_name);
            consultButton = itemView.findViewById(R.id.agent_consult);
            waitView = itemView.findViewById(R.id.agent_wait);
            dividerView = itemView.findViewById(R.id.record_divider_view);
            positiveRateView = itemView.findViewById(R.id.positive_rate_txt);
            serverFormeView = itemView.findViewById(R.id.server_forme_txt);
        }
    }


    /**
     * Maps the status codes "1" to "4" to the online, busy, leave and offline icons and anything
     * else to 0; the equals call is made on status, so status must be non-null.
     */
    private int getAvatarStatusIcon(String status) {
        if (status.equals("1")) {
            //在线
            return R.drawable.imkit_chat_list_op_status_online;
        } else if (status.equals("2")) {
            //忙碌
            return R.drawable.imkit_chat_list_op_status_busy;
        } else if (status.equals("3")) {
            //离开
            return R.drawable.imkit_chat_list_op_status_leave;
        } else if (status.equals("4")) {
            //不在岗
            return R.drawable.imkit_chat_list_op_status_offline;
        }
        return 0;
    }

    public void setFavoriteAgentListener(FavoriteAgentListener favoriteAgentListener) {
        this.favoriteAgentListener = favoriteAgentListener;
    }

    public interface FavoriteAgentListener {
        /**
         * Both callbacks get the Favorite and its row position.
         */
        void onConsult(Favorite data, int position);

        void onItemClick(Favorite data, int position);
    }
}
