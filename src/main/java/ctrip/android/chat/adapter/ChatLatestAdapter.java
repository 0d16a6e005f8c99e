package ctrip.android.chat.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import com.ctrip.android.asyncimageloader.core.ImageLoader;
import com.ctrip.im.group.GroupInfo;
import com.ctrip.im.message.LastMessage;
import com.ctrip.im.orm.GroupMessageRecord;
import com.ctrip.im.orm.GroupRecord;
import com.ctrip.im.orm.UserMessageRecord;
import com.ctrip.im.service.ChatMessage;
import com.ctrip.im.user.UserBlackList;

import ctrip.android.chat.R;
import ctrip.android.chat.ui.swipe.SwipeBaseAdapter;
import ctrip.android.chat.ui.swipe.SwipeLayout;
import ctrip.android.chat.utils.ChatUtils;
import ctrip.android.chat.utils.GroupApi;
import ctrip.android.chat.utils.LastMessageUtil;
import ctrip.android.chat.utils.TimeUtils;
import ctrip.android.chat.utils.UserSession;

import java.util.List;

/**
 * Swipe list of latest conversations, one LastMessage per row. Deleting a row plays a collapse
 * animation, then removes the stored records and the list entry.
 */
public class ChatLatestAdapter extends SwipeBaseAdapter {

	private LayoutInflater inflater;

	private List<LastMessage> messages;
	private ItemCountListener listener;
	
	private Context context;

	@Override
	public Object getItem(int i) {
		return getMessage(i);
	}

	public ChatLatestAdapter(Context ctx) {
		this.context = ctx;
		inflater = LayoutInflater.from(ctx);
	}

	/**
	 * The list is kept by reference and deletions remove from it, so the caller's list changes
	 * too.
	 */
	public void setMessages(List<LastMessage> msgs) {
		messages = msgs;
		notifyDataSetChanged();
	}

	public void setItemCountListener(ItemCountListener l) {
		this.listener = l;
	}

	public interface ItemCountListener {
		void onItemCountChanged(int count);
	}

	
	@Override
	public int getSwipeViewId(int paramInt) {
		return R.id.chat_swipe;
	}

	@Override
	public View createView(final int position, ViewGroup viewGroup) {
		final View v = inflater.inflate(R.layout.chat_latest_list_item, viewGroup, false);
		final SwipeLayout swipeLayout = (SwipeLayout) v.findViewById(getSwipeViewId(position));
		v.findViewById(R.id.chat_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				removeItemWithAnimation(swipeLayout, v, position);
			}
		});

		return v;
	}

	@Override
	public void bindView(int position, final View view) {
		LastMessage message = getMessage(position);
		if (message == null)
			return;
		
		//set unread number
		TextView unread = (TextView) view.findViewById(R.id.contact_unread_cnt);
		int unreadCount = message.getUnreadCount();
		if (unreadCount > 0) {
			unread.setVisibility(View.VISIBLE);
			// Counts of 100 or more show "..." instead of the number.
			if (unreadCount >= 100)
				unread.setText("...");
			else
				unread.setText(unreadCount + "");
		} else {
			unread.setVisibility(View.GONE);
		}
		
		
		//set whether the shield icon displays
		ImageView unShow=(ImageView) view.findViewById(R.id.contact_unread_iamge_shielding);
		UserBlackList blackList=null;
		// Group rows show the shield icon when no blacklist entry exists or its status is
		// non-zero. One-to-one rows show it only when an entry exists with non-zero status.
		if (!TextUtils.isEmpty(message.getGroupId())){
			blackList=ChatUtils.getUserBlackList(context, message.getGroupId());
			if (blackList!=null) {
				unShow.setVisibility(blackList.getStatus()!=0?View.VISIBLE:View.GONE);
			}else{
				unShow.setVisibility(View.VISIBLE);
			}
		}else{
		    // The peer is the sender unless the current user sent the message, in which case it is
		    // the recipient. An empty sender also uses the sender.
		    if (TextUtils.isEmpty(message.getFrom()) || !message.getFrom().equalsIgnoreCase(UserSession.getUserId()))
		        blackList = ChatUtils.getUserBlackList(context, message.getFrom());
		    else
		        blackList = ChatUtils.getUserBlackList(context, message.getTo());

			if (blackList != null) {
				unShow.setVisibility(blackList.getStatus() != 0 ? View.VISIBLE : View.GONE);
			} else {
				unShow.setVisibility(View.GONE);
			}
		}
		
		
		if(TextUtils.isEmpty(message.getGroupId())){
			String peer=LastMessageUtil.getPeer(message, UserSession.getUserId());
			String displayname = LastMessageUtil.getDisplayName(message, UserSession.getUserId());
			// An empty display name, or one equal to the peer id, falls back to the masked peer
			// id.
			if (TextUtils.isEmpty(displayname) || displayname.equalsIgnoreCase(peer))
			    ((TextView) view.findViewById(R.id.contact_name)).setText(ChatUtils.maskString(peer));
			else
			    ((TextView) view.findViewById(R.id.contact_name)).setText(displayname);
		}else{
			String groupName=GroupApi.getGroupName(context, message.getGroupId());
			if (TextUtils.isEmpty(groupName)) {
				((TextView) view.findViewById(R.id.contact_name)).setText(message.getGroupId());
			}else{
				((TextView) view.findViewById(R.id.contact_name)).setText(groupName);
			}
		}
		
		//set last message
		// if the message is unread,highlight
		if (message.getRead() == 0) {
		    // Unread bodies starting with the mention prefix show that prefix in red.
		    // SPAN_EXCLUSIVE_INCLUSIVE extends the span over text inserted at its end.
		    if (!TextUtils.isEmpty(message.getBody()) && message.getBody().length() >= "[有人@你]".length() && message.getBody().substring(0,"[有人@你]".length()).equals("[有人@你]")) {
		        SpannableStringBuilder ssb = new SpannableStringBuilder(message.getBody()); 
	            ForegroundColorSpan fcs = new ForegroundColorSpan(Color.RED);
		        ssb.setSpan(fcs, 0, "[有人@你]".length(),Spannable.SPAN_EXCLUSIVE_INCLUSIVE );
		        ((TextView) view.findViewById(R.id.contact_last_msg)).setText(ssb);
		    } else {
		        ((TextView) view.findViewById(R.id.contact_last_msg)).setText(message.getBody());
		    }
		}else{
		    // already read: drop the mention prefix
		    if (!TextUtils.isEmpty(message.getBody()) && message.getBody().length() >= "[有人@你]".length() && message.getBody().substring(0,"[有人@你]".length()).equals("[有人@你]")) {
		        // Read bodies with the prefix show only the text after the first colon. With no
		        // colon, indexOf gives -1, substring(0) applies and the full body is shown.
		        String messageBody = message.getBody();
		        ((TextView) view.findViewById(R.id.contact_last_msg)).setText(messageBody.substring(messageBody.indexOf(":")+1, messageBody.length()));
		    } else {
		        ((TextView) view.findViewById(R.id.contact_last_msg)).setText(message.getBody());
		    }
		}
		
		((TextView) view.findViewById(R.id.chat_contact_timestamp)).setText(TimeUtils.formatTime(view.getContext(), message.getTimeStamp()));
		//set avatar
		ImageView avatarImageView=(ImageView) view.findViewById(R.id.chat_avatar);
		if (!TextUtils.isEmpty(message.getGroupId())) {
			// No image request is made when the avatar URL is empty.
			String groupAvatar=getGroupAvatar(message.getGroupId());
			if (!TextUtils.isEmpty(groupAvatar)) {
				ImageLoader.getInstance().displayImage(groupAvatar, avatarImageView);
			}
		}else{
			if (!TextUtils.isEmpty(message.getUserAvatar())) {
				ImageLoader.getInstance().displayImage(message.getUserAvatar(), avatarImageView);
			}
		}
	}

	@Override
	public int getCount() {
		return messages == null ? 0 : messages.size();
	}

	public LastMessage getMessage(int i) {
		return messages == null ? null : messages.get(i);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private void removeItemWithAnimation(SwipeLayout swipeLayout, final View listItem, final int position) {
		startCollapseAnimation(listItem, new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				// After the collapse ends, stored messages for the conversation are deleted. For
				// one-to-one chats the peer is the recipient if the current user sent the message,
				// else the sender. Group and event rows also delete the group info.
				LastMessage msg = messages.get(position);
				if(msg.getType()==ChatMessage.CHAT){
					if (UserSession.getUserId().equalsIgnoreCase(msg.getFrom())) {
				       UserMessageRecord.deleteMessageRecord(context, UserSession.getUserId(), msg.getTo());
					}
					else {
					    UserMessageRecord.deleteMessageRecord(context, UserSession.getUserId(),msg.getFrom());
                    }
				}
				else if(msg.getType()==ChatMessage.GROUP_CHAT||msg.getType()==ChatMessage.EVENT){
					GroupMessageRecord.deleteGroupMessageRecord(context, UserSession.getUserId(), msg.getGroupId());
					GroupRecord.deleteGroupInfo(context, msg.getGroupId());
				}
				// The entry leaves the list only after the records are deleted, and the listener
				// then receives the new size.
				messages.remove(position);
				closeAllSwipes();
				if (listener != null)
					listener.onItemCountChanged(messages.size());
			}
		});
	}

	/**
	 * True only when at least one row is open and the open set does not contain -1.
	 */
	public boolean hasItems() {
		List<Integer> set = getOpenItems();
		if (set != null && set.size() > 0 && !set.contains(-1))
			return true;
		return false;
	}
	public  void closeAllSwipes(){
		List<Integer> set = getOpenItems();
		for (Integer pos : set)
			closeItem(pos);
	}

	/**
	 * Shrinks the row from its measured height to 0 over 300 ms. For example, a 120 px row at
	 * interpolatedTime 0.25 is 120 - 30 = 90 px.
	 */
	private void startCollapseAnimation(final View view, AnimationListener listener) {
		final int originalHeight = view.getMeasuredHeight();

		Animation a = new Animation() {
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// On the final frame the view is set GONE instead of getting height 0.
				if (interpolatedTime == 1) {
					view.setVisibility(View.GONE);
				} else {
					view.getLayoutParams().height = originalHeight - (int) (originalHeight * interpolatedTime);
					view.requestLayout();
				}
			}

			// Returning true tells the animation framework the view's bounds change on each frame.
			public boolean willChangeBounds() {
				return true;
			}
		};

		if (listener != null) {
			a.setAnimationListener(listener);
		}
		a.setDuration(300);

		view.startAnimation(a);
	}
	
	private String getGroupAvatar(String groupId){
		GroupInfo info=GroupRecord.getGroupInfo(context, "", groupId);
		if (info!=null) {
			return info.getGAvatar();
		}else{
			return null;
		}
	}
	

}
