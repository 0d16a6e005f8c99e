/*
 * Lists all members of a group and opens a member's home page on tap. Two loads start in
 * initViews. loadMembers takes the proxy's member list and, through handler message 1, sets the
 * title count and creates or updates the adapter. fetchMembers posts paged requests to the
 * group-members REST endpoint and accumulates every page in allMembers. When the last page
 * arrives, allMembers replaces the contents of members if the adapter exists by then.
 */
package ctrip.android.chat.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ctrip.android.asyncimageloader.core.DisplayImageOptions;
import com.ctrip.android.asyncimageloader.core.ImageLoader;
import com.ctrip.im.callback.CTChatResultCallBack;
import com.ctrip.im.callback.CtripHTTPCallback;
import com.ctrip.im.model.CTChatGroupMember;
import com.ctrip.im.rest.ChatRestConfig;
import com.ctrip.im.rest.CtripHttpClient;
import com.ctrip.im.utils.CTChatLogWriteUtil;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import ctrip.android.chat.R;
import ctrip.android.chat.adapter.GroupMemberAdapter2;
import ctrip.android.chat.bus.CTChatClientProxy;
import ctrip.android.chat.ui.pull2refresh.XListView;
import ctrip.android.chat.utils.ChatNavigator;
import ctrip.android.chat.utils.ChatSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.LogUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GroupMembersActivity：更多群成员
 * 
 */
public class GroupMembersActivity extends Activity {
	private Context context;
	private String groupId;
	private TextView titleView;
	private XListView listView;
	private GroupMemberAdapter2 adapter;
	private long startTime;

	/**
	 * The shown list; loadMembers replaces it wholesale, and the last fetched page refills it in
	 * place from allMembers.
	 */
	private List<CTChatGroupMember> members;
	/**
	 * Accumulates members across fetchMembers pages; it is created on the first response and never
	 * cleared.
	 */
	private List<CTChatGroupMember> allMembers;

	/**
	 * Message 0 carries the row's ImageView in obj and its URL under "url", loaded with the
	 * default user icon as stub and fallback.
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
			// Message 1 follows loadMembers: the title shows the count, e.g. （25） for 25 members.
			case 1:
				titleView.setText(getString(R.string.chat_group_member) + "（" + members.size() + "）");
				updateAdapter();
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.chat_group_member_list);
		startTime = System.currentTimeMillis();
		initViews();
	}

	private void initViews() {
		groupId = getIntent().getStringExtra("gid");
		findViewById(R.id.chat_back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleView = (TextView) findViewById(R.id.group_member_title_text);
		listView = (XListView) findViewById(R.id.chat_group_member_list);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CTChatGroupMember member = members.get(position - listView.getHeaderViewsCount());
				// Tapping oneself does nothing; tapping anyone else opens that user's home page.
				if (member != null && !ChatSession.getCurrentUserId().toLowerCase().equalsIgnoreCase(member.getUserId())) {
					ChatNavigator.openUserHome(context, member.getUserId(), "2", "other");
				}
			}
		});

		loadMembers();
		// Starts paging at page 1 with 100 members per page.
		fetchMembers(groupId, 1, 100);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void updateAdapter() {
		// Created on the first update and given the new list on later ones.
		if (adapter == null) {
			adapter = new GroupMemberAdapter2(context, members, handler);
			listView.setAdapter(adapter);
		} else {
			adapter.setMembers(members);
		}
	}

	private void loadMembers() {
		CTChatClientProxy.getInstance("ct_chat").getGroupMembers(groupId, 1000, new CTChatResultCallBack<List<CTChatGroupMember>>() {
			@Override
			public void onResult(ErrorCode code, List<CTChatGroupMember> resultObject, Exception exception) {
				try {
					if (code == ErrorCode.SUCCESS && resultObject != null) {
						members = new ArrayList<CTChatGroupMember>();
						// members now refers to the list the proxy returned.
						members = resultObject;
						handler.sendEmptyMessage(1);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	private void fetchMembers(final String groupId, final int pageIndex, final int pageSize) {
		// An empty group id, a page below 1 or a negative size sends nothing.
		if (TextUtils.isEmpty(groupId) || pageIndex < 1 || pageSize < 0) {
			return;
		}
		String url = ChatRestConfig.getGroupMembersUrl();
		String requestString = "";
		try {
			/** Head **/
			JSONObject head = CtripHttpClient.buildRequestHead(null);

			// 请求参数
			JSONObject jsonBody = new JSONObject();
			// Body shape: head, groupJid, and paging with pageIndex and pageSize.
			jsonBody.put("head", head);
			jsonBody.put("groupJid", groupId);
			JSONObject paging = new JSONObject();
			paging.put("pageIndex", pageIndex);
			paging.put("pageSize", pageSize);
			jsonBody.put("paging", paging);
			requestString = jsonBody.toString();
		} catch (Exception e) {
		}

		// If building the body threw, requestString stays empty and is posted as it is.
		CtripHttpClient.asyncPostJson(url, requestString, new CtripHTTPCallback() {
			@Override
			public void onFailure(Request request, IOException e) {
				LogUtils.d("getGroupMembersSOA--onFailure--" + request.toString());
			}

			@Override
			public void onResponse(Response response) {
				try {
					byte[] array = response.body().bytes();
					String st = new String(array, "utf-8");
					JSONObject jsonObject = new JSONObject(st);
					// Any Ack other than Success is ignored; missing fields throw and are caught
					// below.
					String ack = jsonObject.getJSONObject("ResponseStatus").getString("Ack");
					if ("Success".equalsIgnoreCase(ack)) {
						JSONObject pageResult = jsonObject.getJSONObject("pageResult");
						// A missing pageCount counts as 0, so a single request ends paging.
						int pageCount = pageResult.optInt("pageCount", 0);
						JSONArray membersArray = jsonObject.getJSONArray("members");
						if (membersArray != null) {
							int size = membersArray.length();
							JSONObject ot;
							if (allMembers == null) {
								allMembers = new ArrayList<CTChatGroupMember>();
							}
							for (int i = 0; i < size; i++) {
								ot = membersArray.getJSONObject(i);
								CTChatGroupMember member = new CTChatGroupMember();
								// JSON fields map as follows: username to user id, nickName to
								// nick, avatar to portrait, isBlock true/false to block 1/0,
								// extPropertys.title parsed as an int to role, sortNo to weight,
								// and createAt to a decimal-string join time.
								member.setUserId(ot.optString("username", ""));
								member.setGroupId(groupId);
								if (ot.has("nickName")) {
									member.setNick(ot.optString("nickName", ""));
								}
								if (ot.has("avatar")) {
									member.setPortraitUrl(ot.optString("avatar", ""));
								}
								if (ot.has("isBlock")) {
									member.setMsgBlock(ot.getBoolean("isBlock") ? 1 : 0);
								}
								if (ot.has("extPropertys")) {
									JSONObject extPropertys = ot.getJSONObject("extPropertys");
									if (extPropertys.has("title")) {
										// A title that is not an integer throws and abandons the
										// rest of this page.
										member.setUserRole(Integer.parseInt(extPropertys.getString("title")));
									}
								}
								if (ot.has("sortNo")) {
									member.setUserWeight(ot.getInt("sortNo"));
								}
								if (ot.has("createAt")) {
									member.setUserJoinTime("" + ot.optLong("createAt", 0));
								}
								allMembers.add(member);
							}
							// Last-page check: with pageCount 3, pages 1 and 2 request the next
							// page and page 3 finishes; a count of 0 or 1 finishes at once.
							if (pageCount <= 1 || (pageCount > 1 && pageIndex >= pageCount)) {
								CTChatLogWriteUtil.logPagePerformance("GroupMembersActivity", startTime);
								// Results are applied only if the adapter already exists and at
								// least one member was parsed; the copy into members runs on the
								// UI thread.
								if(adapter != null && allMembers != null && allMembers.size() > 0 ){
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											members.clear();
											members.addAll(allMembers);
											adapter.setMembers(members);
										}
									});
								}
							} else {
								// Later pages always use size 100, whatever size the first call
								// passed.
								fetchMembers(groupId, pageIndex + 1, 100);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}
}
