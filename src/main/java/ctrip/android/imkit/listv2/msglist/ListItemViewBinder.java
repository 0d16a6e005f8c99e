package ctrip.android.imkit.listv2.msglist;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.utils.TimeUtil;
import ctrip.android.imkit.viewmodel.ChatListModel;
import ctrip.android.imkit.widget.RoundImageView;
import ctrip.android.imkit.widget.swipe.SwipeAdapterInterface;
import ctrip.android.imkit.widget.swipe.SwipeItemMangerImpl;
import ctrip.android.imkit.widget.swipe.SwipeLayout;
import ctrip.android.imlib.sdk.db.util.CTChatLogger;
import ctrip.android.imlib.sdk.utils.StringUtil;

import java.util.List;

import me.drakeet.multitype.ItemViewBinder;

/**
 * 消息列表每一项的 view
 */
public class ListItemViewBinder extends ItemViewBinder<ChatListModel, ListItemViewBinder.ListItemViewHolder> implements SwipeAdapterInterface {
    private static CTChatLogger logger = CTChatLogger.getLogger(ListItemViewBinder.class);

    /**
     * Tracks which swipe rows are open. Both click handlers check it, so a tap first closes an
     * open row.
     */
    SwipeItemMangerImpl manger = new SwipeItemMangerImpl(this);

    private OnItemClickListener onItemClickListener;

    /**
     * The row just after tipPos and the row just after leastPos get no divider. With -1 both point
     * at row 0, which hides its divider anyway.
     */
    private int tipPos = -1;
    private int leastPos = -1;
    private int count = -1;

    public void setTipPos(int tipPos) {
        this.tipPos = tipPos;
    }

    public void setLeastPos(int leastPos) {
        this.leastPos = leastPos;
    }

    public void setCount(int count) {
        this.count = count;
    }

    @Override
    public int getSwipeLayoutResourceId(int i) {
        // Every row's SwipeLayout uses this id, so the position argument is ignored.
        return R.id.sl_chat_list;
    }

    @Override
    public void notifyDatasetChanged() {
        notifyDatasetChanged();
    }

    @NonNull
    @Override
    protected ListItemViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        Context context = parent.getContext();
        View view = inflater.inflate(R.layout.imkit_listv2_item_chat_list, parent, false);
        return new ListItemViewHolder(context, view);
    }

    @Override
    protected void onBindViewHolder(@NonNull ListItemViewHolder holder, @NonNull ChatListModel model) {

        holder.deleteView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Delete closes any open swipe row and still reports the delete, unlike the row
                // click below.
                List<Integer> openItems = manger.getOpenItems();
                // An open-items list that contains -1 is treated as no row being open.
                if (openItems != null && openItems.size() > 0 && !openItems.contains(-1)) {
                    manger.closeAllItems();
                }
                if (onItemClickListener != null) {
                    onItemClickListener.onDeleteClick(holder.itemView, model);
                }
            }
        });


        // Type "groupchat", in any case, selects the group avatar. Every other type uses the
        // single avatar.
        if ("groupchat".equalsIgnoreCase(model.getType())) {
            IMImageLoaderUtil.displayGroupAvatar(model, holder.avatar);
        } else {
            IMImageLoaderUtil.displaySingleAvatar(model, holder.avatar);
        }

        int unReadCount = model.getUnReadCount();

        // Counts above 99 are capped in the text, e.g. 150 shows "99+".
        holder.unreadCountView.setText(unReadCount <= 99 ? unReadCount + "" : "99+");
        // The count badge and the dot do not show together. message_center and blocked
        // conversations get the dot, others the count. The count hides only at zero; the dot needs
        // a positive count.
        holder.unreadCountView.setVisibility(!"message_center".equalsIgnoreCase(model.getType()) && unReadCount != 0 && !model.isBlock() ? View.VISIBLE : View.GONE);


        holder.unreadDotView.setVisibility(("message_center".equalsIgnoreCase(model.getType()) || model.isBlock()) && unReadCount > 0 ? View.VISIBLE : View.GONE);

        holder.timestampView.setText(TimeUtil.buildTimeString(StringUtil.toLong(model.getLastActivityTime())));

        String title = model.getTitle();
        if (!TextUtils.isEmpty(model.getThreadSubTitle())) {
            // The subtitle is appended with no separator.
            title = title + model.getThreadSubTitle();
        }

        int leftPad = 0;
        if (!TextUtils.isEmpty(model.getConversationTag())) {
            holder.tagView.setText(model.getConversationTag());
            // Right padding reserves the tag's measured text width plus 29dp in pixels. E.g. a
            // 60px tag at 2x density gives 60 + 58 = 118px, so the name stays clear of the tag.
            leftPad = (int) (holder.tagView.getPaint().measureText(model.getConversationTag()) + DensityUtils.dp2px(holder.context, 29));
            holder.tagView.setVisibility(View.VISIBLE);
        } else {
            holder.tagView.setVisibility(View.GONE);
        }

        holder.nameView.setText(title);
        // Padding is reset to 0 when there is no tag, so a recycled row keeps no padding from an
        // earlier tag.
        holder.nameView.setPadding(0, 0, leftPad, 0);

        holder.unreadShieldView.setVisibility(model.isBlock() ? View.VISIBLE : View.GONE);
        holder.lastMsgView.setText(buildSender(model));

        holder.chatLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                List<Integer> openItems = manger.getOpenItems();
                // If any row is open, a tap only closes it and the layout click is not reported.
                if (openItems != null && openItems.size() > 0 && !openItems.contains(-1)) {
                    manger.closeAllItems();
                } else {
                    if (onItemClickListener != null) {
                        onItemClickListener.onLayoutClick(holder.itemView, model);
                    }
                }
            }
        });

        // Uses the layout position at bind time. Row 0 and the rows after tipPos and leastPos show
        // no divider.
        if (holder.getLayoutPosition() == 0 || holder.getLayoutPosition() == tipPos + 1 || holder.getLayoutPosition() == leastPos + 1) {
            holder.dividerView.setVisibility(View.GONE);
        } else {
            holder.dividerView.setVisibility(View.VISIBLE);
        }

        holder.remindMeView.setVisibility(model.isRemindMe() ? View.VISIBLE : View.GONE);
        // Registers this recycled view with the swipe manager under its current position.
        manger.bind(holder.itemView, holder.getLayoutPosition());
    }

    /**
     * 拼接最后一条消息的预览文字（屏蔽时的未读条数、发送者昵称前缀）
     */
    private static String buildSender(ChatListModel model) {
        logger.d("buildSender in & conversaiotionId = " + model.getPartnerId()
                + " & conversaiotion title = " + model.getTitle()
                + " & last message = " + model.getMessage());
        if (model == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        // Blocked conversations with unread messages get a count prefix, e.g. "[5条]", unless
        // isRemindMe is set.
        if (model.isBlock() && model.getUnReadCount() > 0 && !model.isRemindMe()) {
            builder.append("[" + model.getUnReadCount() + "条]");
        }
        if (!TextUtils.isEmpty(model.getNickName())) {
            // Nickname is joined with a full-width colon, e.g. "Tom：hello".
            builder.append(model.getNickName() + "：");
        }
        if (!TextUtils.isEmpty(model.getMessage())) {
            builder.append(model.getMessage());
        }
        logger.d("buildSender out & return string is : " + builder.toString());
        return builder.toString();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    private int getShowWidth(TextView tv, String text) {
        Rect r = new Rect();
        TextPaint tp = tv.getPaint();
        tp.getTextBounds(text, 0, text.length(), r);
        return r.width();
    }

    static class ListItemViewHolder extends RecyclerView.ViewHolder {

        private Context context;
        private SwipeLayout swipeLayout;
        private TextView deleteView;
        private RelativeLayout chatLayout;
        private RoundImageView avatar;
        private TextView unreadCountView, timestampView;
        private View unreadDotView;
        private TextView nameView;
        private ImageView unreadShieldView;
        private TextView lastMsgView;
        private TextView remindMeView;
        private TextView tagView;
        private View dividerView;


        ListItemViewHolder(Context context, @NonNull View itemView) {
            super(itemView);
            this.context = context;
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.sl_chat_list);
            deleteView = (TextView) itemView.findViewById(R.id.rl_chat_list_delete);
            chatLayout = (RelativeLayout) itemView.findViewById(R.id.chat_layout);

            avatar = (RoundImageView) itemView.findViewById(R.id.chat_avatar);

            unreadCountView = (TextView) itemView.findViewById(R.id.contact_unread_cnt);

            unreadDotView = itemView.findViewById(R.id.contact_unread_dot);

            timestampView = (TextView) itemView.findViewById(R.id.chat_contact_timestamp);

            nameView = (TextView) itemView.findViewById(R.id.contact_name);
            // Kept to one line so the right padding reserved for the tag keeps the name clear of
            // it.
            nameView.setMaxLines(1);

            unreadShieldView = (ImageView) itemView.findViewById(R.id.contact_unread_iamge_shielding);

            lastMsgView = (TextView) itemView.findViewById(R.id.contact_last_msg);

            remindMeView = (TextView) itemView.findViewById(R.id.contact_remind_me);

            tagView = (TextView) itemView.findViewById(R.id.tv_item_tag);

            dividerView = itemView.findViewById(R.id.view_div);

        }
    }

    public interface OnItemClickListener {
        void onLayoutClick(View view, ChatListModel model);

        void onDeleteClick(View view, ChatListModel model);

    }

}
