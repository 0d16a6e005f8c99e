/*
 * Shows agents in a RecyclerView as a highlighted suggested agent, a divider, the other agents and
 * a trailing row that opens the favorites list. setData stores the list, inserts an empty Agent as
 * the divider slot when there is more than one agent, and refreshes. getItemViewType maps
 * positions to the four row types, onCreateViewHolder inflates a layout per type, and
 * onBindViewHolder fills it. Agent rows report ask and detail taps, and the favorite row reports
 * its tap, through the AgentClickListener set on the adapter. The fake-loading flag leaves agent
 * rows unbound and suppresses the divider.
 */
package ctrip.android.imkit.ai.adaptar;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.CustomAIModelUtil;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imlib.sdk.implus.ai.Agent;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.kit.widget.IMButton;
import ctrip.android.kit.widget.IMTextView;

import java.util.List;

/**
 * Rows run as follows: position 0 is the suggested agent, position 1 is the divider, then the
 * normal agents, and one extra favorite row after the last list entry. With a single agent there
 * is no divider, and position 1 is the favorite row.
 */
public class ExclusiveAgentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder and
     * AgentViewHolder.bind.
     */
    public static final int TYPE_SUGGEST_AGENT = 0;
    public static final int TYPE_NORMAL_AGENT = 1;
    public static final int TYPE_DIVIDER = 2;
    public static final int TYPE_FAVORITE = 3;

    /**
     * Agent rows indexed by adapter position; after setData with more than one agent, index 1
     * holds the empty divider placeholder, and the favorite row has no entry here.
     */
    private List<Agent> mData;
    private LayoutInflater inflater;
    /**
     * Text for the favorite row; setFavoriteNum does not refresh by itself, so a new value appears
     * on the next bind of that row.
     */
    private String favoriteNum = "";
    private AgentClickListener agentClickListener;

    private boolean fakeLoadingData;    //加载空数据
    private boolean isTransparentStatusBarSupported;    //沉浸式状态栏


    public void setAgentClickListener(AgentClickListener agentClickListener) {

        this.agentClickListener = agentClickListener;
    }

    public ExclusiveAgentAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }


    /**
     * The list is kept by reference, so the placeholder is inserted into the caller's list: three
     * agents become four entries and five rows (suggest, divider, two normal, favorite).
     */
    public void setData(List<Agent> data, boolean fakeLoadingData, boolean isTransparentStatusBarSupported) {
        this.mData = data;
        this.fakeLoadingData = fakeLoadingData;
        this.isTransparentStatusBarSupported = isTransparentStatusBarSupported;

        // 在索引1处插入一个空的Agent，作为分割线的占位
        if (mData != null && mData.size() >1 && !fakeLoadingData) {
            // Skipped for a single agent, whose rows are then just suggest and favorite, and
            // skipped while fake-loading, so no divider slot exists then.
            mData.add(1, new Agent());
        }

        notifyDataSetChanged();
    }


    public void setFavoriteNum(String num) {
        this.favoriteNum = num;
    }

    @Override
    public int getItemViewType(int position) {
        // Example with four entries after the placeholder (five rows): 0 suggest, 1 divider, 2 and
        // 3 normal, 4 favorite. With one agent there are two rows, and position 1 fails the count
        // check and becomes the favorite row.
        int type = TYPE_NORMAL_AGENT;
        if (position == 0) { // 建议的AI
            type = TYPE_SUGGEST_AGENT;
        } else if (position == 1 && !fakeLoadingData && getItemCount() > 2) { // 分割线
            type = TYPE_DIVIDER;
        } else if (position == getItemCount() - 1) { // 收藏夹
            type = TYPE_FAVORITE;
        }
        return type;
    }



    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // 根据需要初始化 ViewHolder 并加载布局
        RecyclerView.ViewHolder holder;
        View view;
        // Divider and favorite rows get their own holders; suggest and normal rows share
        // AgentViewHolder and differ only in the inflated layout.
        if (viewType == TYPE_FAVORITE) {
            view = inflater.inflate(R.layout.imkit_item_exclusive_agent_favorite, parent, false);
            holder = new ExclusiveFavoriteViewHolder(view);
        } else if (viewType == TYPE_DIVIDER) {
            view = inflater.inflate(R.layout.imkit_item_exclusive_agent_divider, parent, false);
            holder = new DividerViewHolder(view);
        } else {
            if (viewType == TYPE_SUGGEST_AGENT) {
                view = inflater.inflate(R.layout.imkit_item_exclusive_agent_suggest, parent, false);
            } else {
                view = inflater.inflate(R.layout.imkit_item_exclusive_agent_normal, parent, false);
            }
            holder = new AgentViewHolder(view, viewType);
        }
        return holder;
    }

    /**
     * Agent rows read mData at the same position; this stays in range because the favorite row is
     * the one position past the end of mData and has its own holder. The row type is recomputed
     * from the position rather than read from the holder.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // 把数据绑定到视图上
        if (holder instanceof DividerViewHolder) {
            // divider view has no data to bind
        } else if (holder instanceof ExclusiveFavoriteViewHolder) {
            // 设置用户的收藏数量
            ((ExclusiveFavoriteViewHolder) holder).favoriteNumView.setText(favoriteNum);
            // 设置收藏列表的点击事件
            ((ExclusiveFavoriteViewHolder) holder).view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The adapter's listener field is read at tap time, so a listener set after
                    // binding is still used.
                    if (agentClickListener != null) {
                        agentClickListener.onFavoriteItemClick();
                    }
                }
            });
        } else  if (holder instanceof AgentViewHolder){
            ((AgentViewHolder) holder).bind(inflater, mData.get(position), position, agentClickListener,
                    getItemViewType(position), fakeLoadingData, isTransparentStatusBarSupported);
        }

    }

    @Override
    public int getItemCount() {
        // 所有数据项加上末尾的收藏项
        return mData == null ? 0 : mData.size() + 1;
    }

    /**
     * Holds the views of a suggest or normal agent row; bind fills them and installs fresh click
     * handlers each time it runs.
     */
    static class AgentViewHolder extends RecyclerView.ViewHolder {
        private View loadingMask;
        private ImageView avatarView;
        private ImageView statusView;
        private IMTextView nameView;
        private LinearLayout tagsLayout;
        private LinearLayout detailsLayout;
        private IMButton askButton;
        private IMTextView waitView;
        private View statusBarView;

        public AgentViewHolder(@NonNull View itemView, int type) {
            super(itemView);
            if (type != TYPE_DIVIDER) {
                loadingMask = itemView.findViewById(R.id.loading_mask);
                avatarView = itemView.findViewById(R.id.agent_avatar);
                statusView = itemView.findViewById(R.id.agent_status);
                nameView = itemView.findViewById(R.id.agent_name);
                tagsLayout = itemView.findViewById(R.id.agent_tags);
                detailsLayout = itemView.findViewById(R.id.agent_details);
                askButton = itemView.findViewById(R.id.agent_ask);
                waitView = itemView.findViewById(R.id.agent_wait);
                statusBarView = itemView.findViewById(R.id.chat_status_bar_view);
                // The wait text stays hidden; bind never changes it.
                waitView.setVisibility(View.GONE);
            }
        }

        public void bind(LayoutInflater inflater, Agent data, int position, AgentClickListener listener,
                         int type, boolean fakeLoadingData,
                         boolean isTransparentStatusBarSupported) {
            // While fake-loading nothing is bound, so the row keeps its inflated look, including
            // the loading mask, and gets no click handlers.
            if (type == TYPE_DIVIDER || fakeLoadingData) {
                // no need bind data;
            } else {
                loadingMask.setVisibility(View.GONE);

                // The null check covers layouts without this view; when it is present and the
                // status bar is immersive, it is sized to the system status bar height so the row
                // content starts below it.
                if (statusBarView != null && isTransparentStatusBarSupported) {
                    // 设置顶部状态栏高度
                    ViewGroup.LayoutParams layoutParams = statusBarView.getLayoutParams();
                    layoutParams.height = DensityUtils.getStatusBarHeight(BaseContextUtil.getApplicationContext());
                    statusBarView.setLayoutParams(layoutParams);
                    statusBarView.setVisibility(View.VISIBLE);
                }

                // Only the suggested agent's avatar gets a border.
                if (type == TYPE_SUGGEST_AGENT) {
                    IMImageLoaderUtil.displayChatAvatarWithBorder(data.avatar, avatarView);
                } else {
                    IMImageLoaderUtil.displayChatAvatar(data.avatar, avatarView);
                }
                nameView.setText(data.nick);

                // Tags are added only when ext has a non-empty tag string; otherwise the container
                // is hidden.
                if (data.ext != null && !TextUtils.isEmpty(data.ext.tags)) {
                    CustomAIModelUtil.addAgentTags(inflater, tagsLayout, data.ext, false);
                    tagsLayout.setVisibility(View.VISIBLE);
                } else {
                    tagsLayout.setVisibility(View.GONE);
                }

                // Status codes 1 to 4 pick the online, busy, leave and offline icons, and any
                // other value hides the icon. The icon is made visible first because a recycled
                // row may have hidden it.
                statusView.setVisibility(View.VISIBLE);
                if (data.status == 1) {
                    statusView.setImageResource(R.drawable.imkit_chat_list_op_status_online);
                } else if (data.status == 2) {
                    statusView.setImageResource(R.drawable.imkit_chat_list_op_status_busy);
                } else if (data.status == 3) {
                    statusView.setImageResource(R.drawable.imkit_chat_list_op_status_leave);
                } else if (data.status == 4) {
                    statusView.setImageResource(R.drawable.imkit_chat_list_op_status_offline);
                } else {
                    statusView.setVisibility(View.GONE);
                }

                if (data.ext != null) {
                    // The last argument is 1 for the suggested agent and 0 for normal rows.
                    CustomAIModelUtil.addAgentDetails(inflater, detailsLayout, data.ext, type == TYPE_SUGGEST_AGENT ? 1 : 0);
                    detailsLayout.setVisibility(View.VISIBLE);
                } else {
                    detailsLayout.setVisibility(View.GONE);
                }

                askButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // Positions above 1 drop by one to skip the divider slot, so the agent
                            // on row 3 is reported as 2, while rows 0 and 1 pass through
                            // unchanged. The position is the one captured at bind time.
                            listener.onAsk(position > 1? position -1 : position, data);
                        }
                    }
                });

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onDetail(position > 1? position -1 : position, data);
                        }
                    }
                });
            }
        }
    }


    /**
     * Row with no data; only its layout is shown.
     */
    class DividerViewHolder extends RecyclerView.ViewHolder {

        public DividerViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }


    /**
     * Keeps the whole row view for the click handler and the view that shows the favorite count.
     */
    class ExclusiveFavoriteViewHolder extends RecyclerView.ViewHolder {
        IMTextView favoriteNumView;

        View view;

        public ExclusiveFavoriteViewHolder(@NonNull View itemView) {
            super(itemView);
            this.view = itemView;
            favoriteNumView = itemView.findViewById(R.id.my_favorite_num);
        }
    }

    // 定义点击事件接口
    public interface AgentClickListener {
        /**
         * Receives the adjusted index worked out in bind, not the raw row position.
         */
        void onAsk(int position, Agent agent);
        void onDetail(int position, Agent agent);
        /**
         * Called when the trailing favorite row is tapped.
         */
        void onFavoriteItemClick();
    }
}
