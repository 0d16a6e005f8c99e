/*
 * Shows the group's members, minus the current user, so one can be picked for an @ mention, and
 * returns the pick to the caller. initViews reads the caller's extras, wires the list and starts
 * loadMembers. The member callback fills the shared members list with role-1 members first, and
 * the adapter draws from that same list. Rows ask the handler to load avatars. A tap maps back
 * into members by subtracting the list's header count, then the screen finishes with a result.
 */
package ctrip.android.chat.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.ctrip.android.asyncimageloader.core.DisplayImageOptions;
import com.ctrip.android.asyncimageloader.core.ImageLoader;
import com.ctrip.im.callback.CTChatResultCallBack;
import com.ctrip.im.model.CTChatGroupMember;

import ctrip.android.chat.R;
import ctrip.android.chat.adapter.GroupChooseAdapter;
import ctrip.android.chat.bus.CTChatClientProxy;
import ctrip.android.chat.ui.pull2refresh.XListView;
import ctrip.android.chat.utils.ChatHelper;
import ctrip.android.chat.utils.ChatSession;

import java.util.ArrayList;
import java.util.List;

/**
 * GroupChooseActivity 选择要@的群成员
 * 
 */
public class GroupChooseActivity extends Activity {

	private XListView listView;
	
	private GroupChooseAdapter adapter;
	
	/**
	 * Shared with the adapter through setMembers; row positions index into it, so its order must
	 * match what the adapter shows.
	 */
	private List<CTChatGroupMember> members = new ArrayList<CTChatGroupMember>();
	private String remindOldText;
	private String groupName;
	private int groupChatType;
	
	/**
	 * Message 0 carries an ImageView in obj and its URL under "url". The avatar loads with the
	 * default user icon for the stub, empty-URI and failure cases, cached in memory and on disc.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				String img_url = msg.getData().getString("url");
				ImageView img = (ImageView) msg.obj;

				DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
				builder
						.showStubImage(R.drawable.chat_user_icon_default) // 设置图片下载期间显示的图片
						.showImageForEmptyUri(R.drawable.chat_user_icon_default) // 设置图片Uri为空或是错误的时候显示的图片
						.showImageOnFail(R.drawable.chat_user_icon_default) // 设置图片加载或解码过程中发生错误显示的图片
						.cacheInMemory(true)// 设置下载的图片是否缓存在内存中
						.cacheOnDisc(true)// 设置下载的图片是否缓存在SD卡中
						.bitmapConfig(Bitmap.Config.RGB_565)// 设置图片的解码类型
						.build();
				ImageLoader.getInstance().displayImage(img_url, img, builder.build());
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_group_choose_member);

		initViews();
	}
	
	private void initViews() {
		Intent intent = getIntent();
		// Text the caller has already typed; used to skip members who are already mentioned.
		remindOldText = intent.getStringExtra("remind_oldtext");
		groupName = intent.getStringExtra("groupname");
		groupChatType = intent.getIntExtra("GROUP_CHAT_TYPE", 0);
		
		this.findViewById(R.id.chat_group_choose_member_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		listView = (XListView) findViewById(R.id.chat_group_choose_listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// XListView adds header rows, so with one header, position 1 maps to members index
				// 0.
				CTChatGroupMember r = members.get(position - listView.getHeaderViewsCount());
				String remindId = r.getUserId();
				String remindName = ChatHelper.getMemberDisplayName(GroupChooseActivity.this, remindId, groupName);
				// For a display name of "Li" this is "@Li ". If the old text already holds it, no
				// result is set and the screen closes with the default result.
				String remindCombName = "@" + remindName + " ";
				if(!remindOldText.contains(remindCombName)){
					Intent intent = new Intent();
					intent.putExtra("SELECT_TEXT_BODY", remindName);
					intent.putExtra("SELECT_REMIND_ID", remindId);
					// The content extra carries the name plus a trailing space, without the @
					// sign.
					intent.putExtra("SELECT_TEXT_CONTENT", remindName + " ");
					setResult(1001, intent);
				}
				finish();
			}
		});
		// Both pull gestures are off; the list is filled only by loadMembers.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);
		adapter = new GroupChooseAdapter(this, handler, groupChatType);
		listView.setAdapter(adapter);
		loadMembers();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void loadMembers(){
		CTChatClientProxy.getInstance("ct_chat").getGroupMembers(groupName, 1000, new CTChatResultCallBack<List<CTChatGroupMember>>(){
			@Override
			public void onResult(ErrorCode code, List<CTChatGroupMember> resultObject, Exception exception) {
				try {
					// On any other code or a null list, members is left as it is; exceptions in
					// the block are swallowed.
					if(code == ErrorCode.SUCCESS && resultObject != null){
						members.clear();
						List<CTChatGroupMember> infoList = new ArrayList<CTChatGroupMember>();
						List<CTChatGroupMember> directorList = new ArrayList<CTChatGroupMember>();
						int size = resultObject.size();
						for (int i = 0; i < size; i++) {
							CTChatGroupMember member = resultObject.get(i);
							String gNickName = member.getUserId();
							int vFlag = member.getUserRole();
							// Members with an empty id and the current user, compared ignoring
							// case, are dropped.
							if(TextUtils.isEmpty(gNickName) || gNickName.equalsIgnoreCase(ChatSession.getCurrentUserId())){
								continue;
							}
							// Role 1 goes first: [A role 0, B role 1, C role 1] becomes [B, C, A],
							// each group keeping server order.
							if(vFlag == 1){
								directorList.add(member);
							}else{
								infoList.add(member);
							}
						}
						if(directorList != null && directorList.size() > 0){
							members.addAll(directorList);
						}
						if(infoList != null && infoList.size() > 0){
							members.addAll(infoList);
						}
						refreshAdapter();
					}
				} catch (Exception e) {
				}
			}
		}); 
		
	}
	
	private void refreshAdapter(){
		adapter.setMembers(members);
	}
}
