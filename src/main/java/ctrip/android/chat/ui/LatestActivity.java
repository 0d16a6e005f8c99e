/*
 * Shows the user's most recent one-to-one and group conversations, merged from the local message
 * store, sorted, and shown in a pull-to-refresh list. On resume, when a session is logged in, it
 * shows the stored list at once, asks the message center to pull newer direct and group messages,
 * and rebuilds the list again after each successful pull. A MessageObserver rebuilds the list on
 * every incoming-message notification. The title follows login-state callbacks. Pull-to-refresh
 * logs in again and then reloads. Tapping a row opens a direct or group chat screen, unless swiped
 * rows need closing first.
 */
package ctrip.android.chat.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.ctrip.im.callback.ChatCallBack;
import com.ctrip.im.callback.PullCallBack;
import com.ctrip.im.message.LastMessage;
import com.ctrip.im.message.MessageType;
import com.ctrip.im.model.ChatMessageBean;
import com.ctrip.im.orm.GroupMessageRecord;
import com.ctrip.im.orm.UserMessageRecord;
import com.ctrip.im.orm.UserRecord;
import com.ctrip.im.rest.API;
import com.ctrip.im.service.ChatMessage;
import com.ctrip.im.service.aidl.IChatEventObserver;
import com.ctrip.im.user.UserInfo;
import com.ctrip.im.utils.ConnectivityUtil;
import com.ctrip.im.utils.MessageCenter;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import ctrip.android.chat.R;
import ctrip.android.chat.adapter.ChatLatestAdapter;
import ctrip.android.chat.adapter.ChatLatestAdapter.ItemCountListener;
import ctrip.android.chat.ui.pull2refresh.XListView;
import ctrip.android.chat.ui.pull2refresh.XListView.PullRefreshListener;
import ctrip.android.chat.utils.ChatUtils;
import ctrip.android.chat.utils.CtripChatStatusManager.UserLoginStatus;
import ctrip.android.chat.utils.LastMessageUtil;
import ctrip.android.chat.utils.TimeUtils;
import ctrip.android.chat.utils.TraceLogger;
import ctrip.android.chat.utils.UserSession;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ClickableViewAccessibility")
public class LatestActivity extends BaseActivity {

	final static String className = LatestActivity.class.getName();
	
	private TextView titleText;
	private XListView listView;
	private ChatLatestAdapter latestAdapter;
	private RefreshListener refreshListener;
	/**
	 * The merged list handed to the adapter. The item click handler indexes into it by list
	 * position, so it must stay in the same order as the adapter's rows.
	 */
	private List<LastMessage> lastMessages;	
	private View noDataContainer;

	@Override
	protected void startLogin() {
		// After a successful login the title, refresh header and list are updated after a
		// one-second delay. Timeout and failure only switch the title to the disconnected text.
		loginThenNotify(new ChatCallBack() {			
			@Override
			public void onTimeout() {
				titleText.setText(R.string.chat_disconnected);
			}
			
			@Override
			public void onSuccess() {
				handler.postDelayed(new Runnable() {					
					@Override
					public void run() {
						titleText.setText(R.string.chat_latest);
						refreshCompleted();
						loadLatestMessages();
						latestAdapter.notifyDataSetChanged();
					}
				}, 1000);
				
			}
			
			@Override
			public void onStatusChanged() {
				handler.post(new Runnable() {					
					@Override
					public void run() {
						titleText.setText(R.string.chat_login_running);
					}
				});
			}
			
			@Override
			public void onFailure(String errorMsg) {
				titleText.setText(R.string.chat_disconnected);
			}
		});
	}
	
	@Override
	protected void onDisconnected() {
		handler.post(new Runnable() {			
			@Override
			public void run() {
				titleText.setText(R.string.chat_disconnected);
			}
		});
	}

	/**
	 * Maps the three known login states to title strings. Any other status leaves the title as it
	 * is.
	 */
	@Override
	protected void onLoginStatusChanged(final UserLoginStatus status) {				
		handler.post(new Runnable() {			
			@Override
			public void run() {
				if(status == UserLoginStatus.loginsuccess){	
					titleText.setText(R.string.chat_latest);		
				}else if(status == UserLoginStatus.loginfail){
					titleText.setText(R.string.chat_disconnected);		
				}else if(status == UserLoginStatus.logining){
					titleText.setText(R.string.chat_login_running);
				}
			}
		});
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_activity_latest);
		
		initViews();
	}

	protected void onStart() {
		super.onStart();
	}
	
	protected void onResume() {
		super.onResume();
		// Pulls run only for a logged-in session. The user id is lowercased for both the request
		// and the URL, and the URL is used only in the trace log lines.
		if(UserSession.isLoggedIn()){
			final String pullMessagePath = API.getPullMessageAfterUrl(this, UserSession.getUserId().toLowerCase());
			MessageCenter.pullMessageAfter(this, UserSession.getUserId().toLowerCase(), new PullCallBack() {
				
				@Override
				public void onSuccess(String responseString) {
					runOnUiThread(new Runnable() {							
						@Override
						public void run() {
							TraceLogger.logTrace("o_chat_pullusersuccess", "path:"+ pullMessagePath);
							loadLatestMessages();
						}
					});		
				}
				
				public void onResponse(Response response) {
					
				}
				
				public void onFailure(Request request, IOException exception) {
					
				}
				
				@Override
				public void onFailure(String responseString) {
					TraceLogger.logTrace("o_chat_pulluserfailure", "path:"+ pullMessagePath);
				}
			});
			
			
			final String pullGroupMessagePath = API.getPullGroupMessageAfterUrl(this, UserSession.getUserId().toLowerCase());
			MessageCenter.pullGroupMessageAfter(this, UserSession.getUserId().toLowerCase(), "", new PullCallBack() {
				
				@Override
				public void onSuccess(String responseString) {
					runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							TraceLogger.logTrace("o_groupchat_pullusersuccess", "path:"+ pullGroupMessagePath);
							loadLatestMessages();
						}
					});					
				}
				
				public void onResponse(Response response) {
					
				}
				
				public void onFailure(Request request, IOException exception) {
					
				}
				
				@Override
				public void onFailure(String responseString) {
					TraceLogger.logTrace("o_groupchat_pulluserfailure", "path:"+ pullGroupMessagePath);
				}
			});
			
			// Loads from the local store right away, so stored conversations show before either
			// pull finishes. Each successful pull reloads the list again on the UI thread.
			loadLatestMessages();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	private void initViews() {
		refreshListener = new RefreshListener();		
		// Stored in the inherited chatEventObserver field, so the base class can reach it.
		chatEventObserver = new MessageObserver();
		
		titleText = (TextView) findViewById(R.id.chat_latest_title_text);
		listView = (XListView) findViewById(R.id.chat_latest_listview);		
		listView.setOnItemClickListener(new OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// When latestAdapter.hasItems() is true, a tap only closes the open swipes and
				// does not open a chat.
				if(latestAdapter.hasItems()){
					latestAdapter.closeAllSwipes();
				}else{
					String IMInfo = UserSession.getUserId();
					// The position counts header views, so they are subtracted. With one refresh
					// header, position 1 maps to lastMessages index 0.
					LastMessage value = lastMessages.get((int)(position - listView.getHeaderViewsCount()));
					if( value.getType() == ChatMessage.CHAT) {
						UserInfo info = UserRecord.getUserInfo(LatestActivity.this, IMInfo, LastMessageUtil.getPeer(value, IMInfo));
						Intent intent = new Intent(LatestActivity.this, ChatActivity.class);
						intent.putExtra("uid", LastMessageUtil.getPeer(value, IMInfo));
						
						// The message's own bizType string wins over the stored user info's value.
						// If neither is present, no bizType extra is sent.
						if(value.getBizType() != null){
							intent.putExtra("bizType", Integer.valueOf(value.getBizType()));
						}else if(info!=null){
							intent.putExtra("bizType", info.getBizType());
						}
						intent.putExtra("chat_from_latest", true);
						startActivity(intent);
					} else if((value.getType() == ChatMessage.GROUP_CHAT) || (value.getType() == ChatMessage.EVENT)){
						ChatUtils.fetchGroupInfo(LatestActivity.this,value.getBizType(), value.getGroupId(),true);
						Intent i = new Intent(LatestActivity.this, GroupChatActivity.class);
						i.putExtra("gid", value.getGroupId());
						i.putExtra("chat_from_latest", true);
				    	startActivity(i);
					}
				}												
			}
		});		
		// Any touch closes open swipes. Returning false lets the list still scroll, refresh and
		// deliver item clicks.
		listView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(latestAdapter.hasItems()){	
					latestAdapter.closeAllSwipes();
				}
				return false;
			}
		});	
		// Only pull-down refresh is enabled, which is why onLoadMore does nothing.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(refreshListener);
		
		latestAdapter = new ChatLatestAdapter(this);
		// The placeholder view is toggled whenever the adapter reports a new row count.
		latestAdapter.setItemCountListener(new ItemCountListener() {		
			@Override
			public void onItemCountChanged(int count) {
				setEmptyViewVisible(count);
			}
		});
		listView.setAdapter(latestAdapter);
		
		findViewById(R.id.chat_back_button).setOnClickListener(new OnClickListener() {						
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		noDataContainer = findViewById(R.id.chat_no_data_container);
	}
	
	/**
	 * A count of zero shows the placeholder and hides the list. While the list is hidden, it
	 * cannot be pulled to refresh.
	 */
	private void setEmptyViewVisible(int count){
		if(count == 0){
			noDataContainer.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);		
		}else{
			noDataContainer.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}
		
	/**
	 * Queries the last direct and group message for each conversation of the current user and
	 * converts both to LastMessage records. Group records are then marked for mentions, appended
	 * to the direct list, sorted by LastMessage's natural order, and given to the adapter.
	 */
	private void loadLatestMessages() {
		List<ChatMessageBean> chatMessages = UserMessageRecord.queryLastChatMessageList(this, UserSession.getUserId());
		List<ChatMessageBean> groupChatMessages = GroupMessageRecord.queryLastGroupMessageList(this, UserSession.getUserId());
		List<LastMessage> records = ChatUtils.toLastMessages(chatMessages);
		List<LastMessage> groupRecords = ChatUtils.toLastMessagesWithGroup(groupChatMessages);
		
		// prefix the last group message when an unread remind mentions the current user
		for(int i =0;i<groupRecords.size();i++){				
			String content = null;
			boolean isRemind = false;				
			
			// Scans the whole stored history of each group, not only its last message, looking for
			// unread mentions.
			List<ChatMessage> list = ChatUtils.toGroupChatMessages(GroupMessageRecord.getGroupMessageList(this, groupRecords.get(i).getGroupId()));
			for(int j=0;j<list.size();j++){
				// Only unread (read == 0) REMIND messages count. Their body is JSON with a "from"
				// name and a "uid" array. For example, {"from":"sender1","uid":["u1","U2"]} with
				// current user "u2" matches case-insensitively and yields "[有人@你]sender1:". The
				// break only leaves the uid loop, so a later matching remind overwrites content,
				// and the last match's sender is used.
				if(list.get(j).getContentType() == MessageType.REMIND && list.get(j).getRead() == 0){	
					String remindMessage = list.get(j).getBody();
					if (TextUtils.isEmpty(remindMessage)) {
						continue;
					}				
						try {
							JSONObject remindObject = new JSONObject(remindMessage);
							String from = remindObject.getString("from");
							JSONArray uidArray = remindObject.getJSONArray("uid");					
							for(int m=0; m<uidArray.length(); m++){
								if(!TextUtils.isEmpty(uidArray.get(m).toString()) && uidArray.get(m).toString().equalsIgnoreCase(UserSession.getUserId())){
									content = "[有人@你]" + from + ":";
									isRemind = true;
									break;
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}					
				}
			}			
			
			// The prefix is added only to records whose type equals the Smack groupchat ordinal.
			// If the last message is itself a remind whose body already holds the tag, it is left
			// alone so the tag is not doubled.
			if(isRemind && groupRecords.get(i).getType() == org.jivesoftware.smack.packet.Message.Type.groupchat.ordinal()){
				if(groupRecords.get(i).getContentType() != MessageType.REMIND){
					groupRecords.get(i).setBody(content +groupRecords.get(i).getBody());
				}else if(!groupRecords.get(i).getBody().contains("[有人@你]")){
					groupRecords.get(i).setBody(content +groupRecords.get(i).getBody());
				}	
			}
		}
		
		// The direct-chat list becomes the base list object and is mutated in place by appending
		// the group records.
		if(records != null){
			this.lastMessages = records;
		}
		if(groupRecords != null){
			this.lastMessages.addAll(groupRecords);			
		}		
		Collections.sort(lastMessages);
		latestAdapter.setMessages(lastMessages);
		setEmptyViewVisible(lastMessages == null ? 0 : lastMessages.size());
	}
	
	/**
	 * Every notification triggers a full reload on the UI thread, whatever the message contains.
	 * The message argument is not read.
	 */
	class MessageObserver extends IChatEventObserver.Stub{

		@Override
		public void notifyMessage(final ChatMessage message) {
			runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					loadLatestMessages();
				}
			});
			
		}
		
	}
	
	/**
	 * With a network connection, refresh logs in again. After success, it waits 1000 ms, then
	 * completes the refresh and reloads. On timeout or failure, it waits 500 ms, then stops the
	 * spinner and shows a toast. Without a connection, it only completes the refresh after 500 ms,
	 * and that step shows the network error toast.
	 */
	class RefreshListener implements PullRefreshListener {				
		@Override
		public void onRefresh() {
			if(ConnectivityUtil.isNetworkAvailable(LatestActivity.this)){
				loginThenNotify(new ChatCallBack() {
					
					@Override
					public void onTimeout() {
						handler.postDelayed(new Runnable() {							
							@Override
							public void run() {
								listView.stopRefresh();
								Toast.makeText(LatestActivity.this, R.string.chat_login_timeout, Toast.LENGTH_LONG).show();
							}
						}, 500);
					}
					
					@Override
					public void onSuccess() {
						handler.postDelayed(new Runnable() {							
							@Override
							public void run() {
								refreshCompleted();
								loadLatestMessages();
								latestAdapter.notifyDataSetChanged();
							}
						}, 1000);
						
					}
					
					@Override
					public void onStatusChanged() {
						handler.post(new Runnable() {							
							@Override
							public void run() {
								titleText.setText(R.string.chat_login_running);
							}
						});
					}
					
					@Override
					public void onFailure(String errorMsg) {
						handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								listView.stopRefresh();
								Toast.makeText(LatestActivity.this, R.string.chat_login_failure, Toast.LENGTH_LONG).show();
							}
						}, 500);
						
					}
				});
			}else{
				handler.postDelayed(new Runnable() {					
					@Override
					public void run() {						
						refreshCompleted();
					}
				}, 500);
			}
		}
		@Override
		public void onLoadMore() {

		}
	}

	/**
	 * Always stops the refresh header. The refresh time is recorded only when the network is
	 * available. Otherwise a network error toast is shown, and the previous time stays in place.
	 */
	private void refreshCompleted() {		
		listView.stopRefresh();
		if (ConnectivityUtil.isNetworkAvailable(LatestActivity.this)) {
			listView.setRefreshTime(TimeUtils.formatTime(System.currentTimeMillis()));
		} else {
			Toast.makeText(LatestActivity.this, R.string.chat_network_error, Toast.LENGTH_LONG).show();
		}
	}
}
