/*
 * Shows a group's settings screen: the title with member count, name, description, the current
 * user's nickname, a mute switch and an exit button. onCreate adds or re-finds the
 * GroupAvatarManager fragment and registers this activity with it. The onGroupInfoLoaded callback
 * fills the text views and refreshes the mute state. The mute switch sends muteGroup and
 * reconciles its checked state with the result, using updatingMuteSwitch so that programmatic
 * changes do not re-enter the listener. Nickname edits go through UserEditNickNameActivity and
 * come back through onActivityResult.
 */
package ctrip.android.chat.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ctrip.im.callback.CTChatResultCallBack;
import com.ctrip.im.model.CTChatGroupInfo;
import com.ctrip.im.model.CTChatGroupMember;
import com.ctrip.im.orm.ConversationRecord;
import com.ctrip.im.utils.CTChatLogWriteUtil;
import com.ctrip.im.utils.ConnectivityUtil;

import ctrip.android.activity.CtripBaseActivityV2;
import ctrip.android.chat.R;
import ctrip.android.chat.callback.GroupInfoCallback;
import ctrip.android.chat.bus.CTChatClientProxy;
import ctrip.android.chat.utils.ChatHelper;
import ctrip.android.chat.utils.ChatSession;
import ctrip.base.core.util.CommonUtil;
import ctrip.base.logical.component.widget.CtripSettingSwitchBar;

/**
 * GroupDetailActivity 群组详情
 * 
 */
public class GroupDetailActivity extends CtripBaseActivityV2 implements View.OnClickListener, GroupInfoCallback {

	/**
	 * groupId 群组id groupName 群组名称
	 */
	public String groupId, groupName;

	/**
	 * 修改群成员昵称
	 */
	private static final int REQ_CODE_CHGNICK = 1;

	private CtripSettingSwitchBar muteSwitch;
	/**
	 * True only while code sets the switch itself, so onCheckedChanged ignores that change instead
	 * of sending another request.
	 */
	private boolean updatingMuteSwitch = false;

	private TextView titleView;
	private TextView nameView;
	private TextView descView;

	private TextView nicknameView;
	private long startTime;
	/**
	 * Makes the page-performance log fire once, on the first refreshMuteState call.
	 */
	private boolean pageLogged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_activity_group_detail);
		startTime = System.currentTimeMillis();
		Intent intent = getIntent();

		groupName = intent.getStringExtra("GIDNAME");
		groupId = intent.getStringExtra("GID");
		// On a fresh start the fragment is created and added. After recreation the fragment
		// manager has restored it, so it is looked up and given this activity again rather than
		// added a second time.
		if (savedInstanceState == null) {
			Bundle bundle = new Bundle();
			bundle.putString("gid", groupId);
			avatarManager = GroupAvatarManager.newInstance(bundle);
			avatarManager.setGroupView(this);
			getSupportFragmentManager().beginTransaction().add(R.id.fl_member_head, avatarManager).commit();
		} else {
			avatarManager = (GroupAvatarManager) getSupportFragmentManager().findFragmentById(R.id.fl_member_head);
			if (avatarManager != null) {
				avatarManager.setGroupView(this);
			}
		}

		bindViews();

		// 绑定监听事件
		setupListeners();
		PageCode = "IM_groupsetting";
		PageDescription = "ownerId:" + ChatSession.getCurrentUserId() + "gid:" + groupId;
	}

	private void bindViews() {
		findViewById(R.id.chat_group_info_back_button).setOnClickListener(this); // 返回
		findViewById(R.id.chat_group_exit_button).setOnClickListener(this); // 退出群组

		findViewById(R.id.my_nickname_layout).setOnClickListener(this); // 修改自己的昵称

		titleView = (TextView) findViewById(R.id.chat_group_info_text);
		nameView = (TextView) findViewById(R.id.group_name);
		descView = (TextView) findViewById(R.id.group_des);
		nicknameView = (TextView) findViewById(R.id.my_group_nickname);
		muteSwitch = (CtripSettingSwitchBar) findViewById(R.id.chat_group_message_set_prevent);
	}

	private void setupListeners() {
		// Runs before the listener is set, so showing the initial state from the cached member
		// record does not send a request.
		refreshMuteState();
		muteSwitch.setOnCheckdChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (updatingMuteSwitch) {
					return;
				}
				if (ConnectivityUtil.isNetworkAvailable(getApplicationContext())) {
					showToast("处理中...");
					// 如果不屏蔽，那么取消屏蔽返回0
					final int muteState = isChecked == true ? 1 : 0;
					CTChatClientProxy.getInstance("ct_chat").muteGroup(groupId,isChecked, new CTChatResultCallBack() {
						@Override
						public void onResult(ErrorCode code, Object message, Exception ex) {
							if (code == ErrorCode.SUCCESS) {
								setMuteState(muteState);
							} else {
								showToast("网络不稳定，再试试吧");
								// On failure the switch is set back to the opposite of the
								// requested state.
								setMuteState(muteState == 1 ? 0 : 1);
							}
						}
					});
				} else {
					showToast("请检查网络设置");
					boolean checked;
					// With no network nothing is sent, and the switch is flipped straight back
					// under the guard flag.
					if (isChecked == true) {
						checked = false;
					} else {
						checked = true;
					}
					updatingMuteSwitch = true;
					muteSwitch.setSwitchChecked(checked);
					updatingMuteSwitch = false;
				}
			}
		});
	}

	private void showToast(final String message) {
		// Posts to the UI thread so it can be called from the result callbacks.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CommonUtil.showToast(message);
			}
		});

	}

	@Override
	public void onGroupInfoLoaded(final CTChatGroupInfo groupInfo) {
		if (groupInfo != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					// For a member count of 12, the title reads the detail title followed by （12）.
					titleView.setText(getString(R.string.chat_group_detail_title) + "（" + groupInfo.getMemberCount() + "）");
					nameView.setText(groupInfo.getGroupName());
					descView.setText(groupInfo.getDesc());
					String nick = ChatHelper.getMemberNickName(GroupDetailActivity.this, ChatSession.getCurrentUserId(), groupId);
					nicknameView.setText(nick);
					refreshMuteState();
				}
			});

		}
	}

	private void refreshMuteState() {
		// Reads the current user's member record for this group. When it exists, both the switch
		// and the stored conversation block state follow getMsgBlock, where 1 means blocked.
		CTChatGroupMember mem = CTChatClientProxy.getInstance("ct_chat").getGroupMember(groupId, ChatSession.getCurrentUserId());
		if(!pageLogged){
			CTChatLogWriteUtil.logPagePerformance("GroupDetailActivity",startTime);
			pageLogged = true;
		}
		if (mem != null) {
			setMuteState(mem.getMsgBlock());
			ConversationRecord.updateBlockState(getApplicationContext(), mem.getMsgBlock() == 1, ChatSession.getCurrentUserId(), groupId); // 1:已屏蔽
		} else {
			// With no member record, the switch is shown checked and the conversation is stored as
			// blocked.
			setMuteState(1);
			ConversationRecord.updateBlockState(getApplicationContext(), true, ChatSession.getCurrentUserId(), groupId);
			// 群屏蔽消息
		}
	}

	@Override
	public void onClick(final View v) {
		if (v.getId() == R.id.chat_group_info_back_button) {
			// 返回按钮
			finish();
		} else if (v.getId() == R.id.chat_group_exit_button) {
			// 退出按钮
			if (isDirector()) {
				// Role 1, as isDirector checks, may not leave the group; others get a confirmation
				// dialog.
				Toast.makeText(getApplicationContext(), R.string.group_member_director_can_not_quit, Toast.LENGTH_SHORT).show();
			} else {
				new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.chat_group_exit).toString())
						.setNegativeButton(getResources().getString(R.string.chat_cancel).toString(), null)
						.setPositiveButton(getResources().getString(R.string.chat_commit).toString(), new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// On success the activity finishes with result code 1002; on
								// failure a toast is posted through the clicked view.
								CTChatClientProxy.getInstance("ct_chat").quitGroup(groupId, new CTChatResultCallBack() {
									@Override
									public void onResult(ErrorCode code, Object message, Exception ex) {
										if (code == ErrorCode.SUCCESS) {
											setResult(1002);
											finish();
										} else {
											showExitFailToast(v);
										}
									}
								});
							}

						}).show();
			}
		} else if (v.getId() == R.id.my_nickname_layout) {
			// Passes the current nickname text; the reply is read in onActivityResult under
			// REQ_CODE_CHGNICK.
			Intent i = new Intent(this, UserEditNickNameActivity.class);
			i.putExtra("gid", groupId);
			i.putExtra("nickname", nicknameView.getText());
			startActivityForResult(i, REQ_CODE_CHGNICK);
		}

	}

	private boolean isDirector() {
		CTChatGroupMember member = CTChatClientProxy.getInstance("ct_chat").getGroupMember(groupId, ChatSession.getCurrentUserId());
		return member != null && member.getUserRole() == 1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the request code and a non-null intent are checked; the result code is not.
		if (data != null && requestCode == REQ_CODE_CHGNICK) {
			String nn = data.getStringExtra("nick_name");
			TextView tv = (TextView) findViewById(R.id.my_group_nickname);
			tv.setText(nn);
			
			// A member holding only the current user id and the new nickname is handed to the
			// avatar fragment so it can update its display.
			CTChatGroupMember gmb = new CTChatGroupMember();
			gmb.setUserId(ChatSession.getCurrentUserId());
			gmb.setNick(nn);
			avatarManager.refreshNickName(gmb);
			
			CommonUtil.showToast("已保存");
		}
	}

	/**
	 * Set in onCreate: either newly created, or found by container id after recreation.
	 */
	GroupAvatarManager avatarManager;

	/**
	 * Posts to the UI thread; the guard flag keeps the change from reaching the mute listener.
	 */
	private void setMuteState(final int state) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (muteSwitch != null) {
					updatingMuteSwitch = true;
					muteSwitch.setSwitchChecked(state == 1);
					updatingMuteSwitch = false;
				}
			}
		});
	}

	private void showExitFailToast(View view) {
		view.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), R.string.exit_group_fail, Toast.LENGTH_SHORT).show();
			}
		});
	}

}
