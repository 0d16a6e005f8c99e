/*
 * Renders one conversation row of the chat list from a ChatListModel. onCreateViewHolder inflates
 * the row, and ChatListViewHolder caches its child views. onBindViewHolder then sets the avatar,
 * the unread count or dot, the title with its optional thread subtitle and tag, the time, the
 * pinned and muted markers, and a last-message preview built by buildSender. Taps and long presses
 * go to the OnItemClickListener set through setOnItemClickListener, if there is one, and each is
 * also logged through logCovClick. Listeners are attached again on every bind, so a recycled
 * holder reports the item it currently shows.
 */
package ctrip.android.imkit.listv3.msglist;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import android.support.v7.widget.RecyclerView;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.utils.ResourceUtil;
import ctrip.android.imkit.utils.TimeUtil;
import ctrip.android.imkit.viewmodel.ChatListModel;
import ctrip.android.imkit.widget.RoundImageView;
import ctrip.android.imlib.sdk.db.util.CTChatLogger;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.widget.IMTextView;

import java.util.HashMap;
import java.util.Map;

import me.drakeet.multitype.ItemViewBinder;

/**
 * 聊天列表Item绑定，对应item_chat_list_content
 */
public class ChatListItemViewBinder extends ItemViewBinder<ChatListModel, ChatListItemViewBinder.ChatListViewHolder> {

    /**
     * Static and shared by every instance; only buildSender writes its debug traces here.
     */
    private static CTChatLogger logger = CTChatLogger.getLogger(ChatListItemViewBinder.class);
    /**
     * May stay null; taps and long presses are then still logged, but nobody else is told.
     */
    private OnItemClickListener onItemClickListener;

    @Override
    protected @NonNull
    ChatListViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        // The parent's context is kept in the holder so that bind can convert dp to pixels for the
        // tag width.
        final Context context = parent.getContext();
        View rootView = inflater.inflate(R.layout.imkit_listv3_item_chat_list_content, parent, false);
        return new ChatListViewHolder(context, rootView);
    }

    @Override
    protected void onBindViewHolder(@NonNull final ChatListViewHolder holder, @NonNull final ChatListModel item) {
        // A type of "groupchat", matched ignoring case, gets the group avatar; every other type,
        // including null, gets the single avatar.
        if ("groupchat".equalsIgnoreCase(item.getType())) {
            // 加载群组头像
            IMImageLoaderUtil.displayGroupAvatar(item, holder.chatAvatar);
        } else {
            // 加载其他类型头像
            IMImageLoaderUtil.displaySingleAvatar(item, holder.chatAvatar);
        }

        // Message-center items get the notify title colour and may show a dot in place of the
        // number.
        boolean isServiceMsg = "message_center".equalsIgnoreCase(item.getType());
        // 未读数判断
        int unreadCount = item.getUnReadCount();
        // The count text is capped, so 5 becomes "5" and 120 becomes "99+". It is set even when
        // the badge is hidden afterwards.
        holder.unreadCount.setText(unreadCount <= 99 ? unreadCount + ""
                : "99+");
        if (unreadCount > 0) {
            // && binds tighter than ||, so the dot shows when (service item and dot flag) or when
            // the conversation is blocked; a blocked conversation with unread messages never shows
            // a number.
            if ((isServiceMsg && item.isShowUnreadDot() || item.isBlock())) {
                holder.unreadDot.setVisibility(View.VISIBLE);
                holder.unreadCount.setVisibility(View.GONE);
            } else {
                holder.unreadCount.setVisibility(View.VISIBLE);
                holder.unreadDot.setVisibility(View.GONE);
            }
        } else {
            // Both views are reset here so a recycled holder does not keep the previous item's
            // badge.
            holder.unreadCount.setVisibility(View.GONE);
            holder.unreadDot.setVisibility(View.GONE);
        }

        // INVISIBLE keeps the divider's space, so the row height stays the same whether or not the
        // divider shows.
        holder.divider.setVisibility(item.isListV3DividerShow() ?
                View.VISIBLE : View.INVISIBLE);
        // 设置字体颜色
        holder.contactName.setTextColor(ResourceUtil.getColor(isServiceMsg ?
                R.color.imkit_listv3_notify_title : R.color.imkit_listv3_chat_title));
        // 时间
        holder.timestamp.setText(TimeUtil.buildTimeString(StringUtil.toLong(item.getLastActivityTime())));
        holder.topTag.setVisibility(item.isTop() ? View.VISIBLE : View.GONE);
        // The thread subtitle is appended with no separator, so a title "A" with subtitle "B"
        // shows as "AB".
        String fullContactName = item.getTitle();
        // 带话题标题的会话需在后面添加话题标题
        if (!TextUtils.isEmpty(item.getThreadSubTitle())) {
            fullContactName += item.getThreadSubTitle();
        }
        int tagTextWidth = 0;
        if (!TextUtils.isEmpty(item.getConversationTag())) {
            holder.tagText.setText(item.getConversationTag());
            // The reserved width is the tag text's measured pixel width plus 15dp. For example, a
            // 60px tag at 3x density gives 60 + 45 = 105px.
            tagTextWidth = (int)(holder.tagText.getPaint().measureText(item.getConversationTag()) +
                    DensityUtils.dp2px(holder.context, 15));
            holder.tagText.setVisibility(View.VISIBLE);
        } else {
            holder.tagText.setVisibility(View.GONE);
        }

        holder.contactName.setText(fullContactName);
        // The tag width becomes right padding on the name view, so the title leaves room for the
        // tag. With no tag the padding is 0, which clears padding left from a recycled row.
        holder.contactName.setPadding(0, 0, tagTextWidth,0);
        // 是否屏蔽
        holder.unreadImageShield.setVisibility(item.isBlock() ? View.VISIBLE : View.GONE);
        // 设置最后一条消息
        holder.lastMessage.setText(buildSender(item));

        // 点击事件
        holder.chatLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    // The whole row view is reported rather than the tapped chatLayout.
                    onItemClickListener.onLayoutClick(holder.itemView, item);
                }
                logCovClick("c_messagelist_im", item);
            }
        });
        // 长按事件
        holder.chatLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onLayoutLongClick(holder.itemView, item);
                }
                logCovClick("c_msglist_longpress", item);
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
        holder.remindMe.setVisibility(item.isRemindMe() ? View.VISIBLE : View.GONE);
    }


    /**
     * Builds the preview text in three parts: an unread-count prefix (only for a blocked
     * conversation with unread messages that is not a remind-me), then the nickname and a
     * full-width colon, then the message. For example, blocked with 3 unread, nick "Ann" and
     * message "hi" gives the formatted prefix with "3", followed by "Ann：hi". A null item gives
     * "".
     */
    private static String buildSender(ChatListModel item) {
        if (item == null) {
            return "";
        }
        logger.d("buildSender in & conversaiotionId = " + item.getPartnerId() + " & conversaiotion title = "
                + item.getTitle()
                + " & last message = " + item.getMessage() + " & nick = " + item.getNickName());
        StringBuilder sb = new StringBuilder();
        if (item.isBlock()
                && item.getUnReadCount() > 0 && !item.isRemindMe()) {
            // The string resource is a format pattern; the count is passed as a String, so it
            // fills a string placeholder.
            sb.append(String.format(StringResUtil.getString2(R.string.imkit_chat_list_unread_count), String.valueOf(item.getUnReadCount())));
        }

        if (!TextUtils.isEmpty(item.getNickName())) {
            sb.append(item.getNickName() + "：");
        }

        if (!TextUtils.isEmpty(item.getMessage())) {
            sb.append(item.getMessage());
        }
        logger.d("buildSender out & return string is : " + sb.toString());

        return sb.toString();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onLayoutClick(View view, ChatListModel item);
        void onLayoutLongClick(View view, ChatListModel item);
    }

    /**
     * Returns the width in pixels of the tight glyph bounds of str drawn with the view's paint.
     */
    private int getShowWidth(IMTextView iTextView, String str){
        Rect bounds = new Rect();
        TextPaint textPaint = iTextView.getPaint();
        textPaint.getTextBounds(str,0,str.length(), bounds);
        return bounds.width();
    }

    /**
     * Sends a trace event on a network thread with the item's area, biz type and unread count. The
     * values are read from the item when the task runs, not when it is posted. For an exact
     * "message_center" type (case-sensitive here), biztype is "znx" followed by the item's biz
     * type; any other type sends the conversation biz type.
     */
    public static void logCovClick(final String eventName, @NonNull final ChatListModel item) {
        if (item == null) return;
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> params = new HashMap<>();
                params.put("area", item.getAreaType());
                params.put("biztype", "message_center".equals(item.getType())
                        ? ("znx" + item.getBizType())
                        : item.getConversationBizType());
                params.put("unreadcount", item.getUnReadCount());
                IMActionLogUtil.logTrace(eventName, params);
            }
        });
    }

    /**
     * Caches the row's child views once per holder. The fields are private, but the enclosing
     * binder reads them directly because the holder is nested inside it.
     */
    static class ChatListViewHolder extends RecyclerView.ViewHolder {
        private Context context;
        private RelativeLayout chatLayout;
        private RoundImageView chatAvatar;
        private IMTextView unreadCount;
        private View unreadDot;
        private IMTextView timestamp;
        private IMTextView contactName;
        private ImageView unreadImageShield;
        private IMTextView lastMessage;
        private IMTextView remindMe;
        private IMTextView tagText;
        private View divider;
        private View topTag;

        ChatListViewHolder(Context context, @NonNull View itemView) {
            super(itemView);
            this.context = context;
            chatLayout = (RelativeLayout) itemView.findViewById(R.id.chat_layout);
            chatAvatar = (RoundImageView) itemView.findViewById(R.id.chat_avatar);
            unreadCount = (IMTextView) itemView.findViewById(R.id.contact_unread_cnt);
            unreadDot = itemView.findViewById(R.id.contact_unread_dot);
            timestamp = (IMTextView) itemView.findViewById(R.id.chat_contact_timestamp);
            contactName = (IMTextView) itemView.findViewById(R.id.contact_name);
            unreadImageShield = (ImageView) itemView.findViewById(R.id.contact_unread_iamge_shielding);
            lastMessage = (IMTextView) itemView.findViewById(R.id.contact_last_msg);
            remindMe = (IMTextView) itemView.findViewById(R.id.contact_remind_me);
            tagText = (IMTextView) itemView.findViewById(R.id.tv_item_tag);
            divider = itemView.findViewById(R.id.view_div);
            topTag = itemView.findViewById(R.id.top_tag);
        }
    }
}
