/*
 * Shows a grid of group members and a member-count row for the group id in the "gid" argument.
 * onCreateView starts three loads: cached members from the chat client, group info (passed to the
 * callback and used for the count row), and the first page of 20 members from the REST endpoint.
 * Whichever member source is handled first creates the adapter, and the network page then replaces
 * the contents of the shared members list. refreshNickName edits that same list in place.
 * setGroupView has to be called before the view is created for the callback to receive the group
 * info.
 */
package ctrip.android.chat.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ctrip.im.callback.CTChatResultCallBack;
import com.ctrip.im.callback.CtripHTTPCallback;
import com.ctrip.im.model.CTChatGroupInfo;
import com.ctrip.im.model.CTChatGroupMember;
import com.ctrip.im.rest.ChatRestConfig;
import com.ctrip.im.rest.CtripHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import ctrip.android.chat.R;
import ctrip.android.chat.adapter.GroupMemberAdapter;
import ctrip.android.chat.bus.CTChatClientProxy;
import ctrip.android.chat.groupview.GroupInfoCallback;
import ctrip.android.chat.utils.ChatNavigator;
import ctrip.android.chat.utils.ChatSession;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.LogUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 群聊模块 展示项管理类
 * 包括群人数以及群头像部分展示
 */
public class GroupAvatarManager extends Fragment implements View.OnClickListener{

	private GridView memberGrid;

	/**
	 * Created once by setupMemberAdapter; when it is non-null, the cached-member callback knows a
	 * page is already shown and leaves it alone.
	 */
	private GroupMemberAdapter memberAdapter;

	//群成员详情
	private LinearLayout memberLayout;
	//显示成员数
	private TextView memberCountText;
	//群id
	private String groupId;
	//成员展示列表
	private List<CTChatGroupMember> members;
	//请求获取成员列表
	private List<CTChatGroupMember> fetchedMembers;

	/**
	 * Set in onCreateView and used afterwards for runOnUiThread, intents and the adapter; it is
	 * null before then.
	 */
	private FragmentActivity activity;

	private GroupInfoCallback groupInfoListener;

	private final String TAG = GroupAvatarManager.class.getName();

	/**
	 * The arguments are expected to carry the group id under "gid".
	 */
	public static GroupAvatarManager newInstance(Bundle args) {
		GroupAvatarManager fragment = new GroupAvatarManager();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The callback is used only by loadGroupInfo, which runs inside onCreateView.
	 */
	public void setGroupView(GroupInfoCallback callback) {
		groupInfoListener = callback;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = getActivity();
		Bundle bundle = getArguments();
		if (bundle != null) {
			groupId = bundle.getString("gid");
		}	
		View view = inflater.inflate(R.layout.chat_group_grid, null);
		memberGrid = (GridView) view.findViewById(R.id.chat_group_myGrid);
		memberLayout = (LinearLayout)view.findViewById(R.id.group_member_layout);
		memberCountText = (TextView)view.findViewById(R.id.group_member_tv);
		memberLayout.setOnClickListener(this);
		loadGroupMembers();
 		loadGroupInfo();
		// Requests page 1 with 20 members, the same limit the cached load uses and the threshold
		// updateMemberCount checks.
		fetchMembers(groupId, 1, 20);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		// Opens the full member list for this group.
		if(v.getId() == R.id.group_member_layout) {
			Intent intent = new Intent(activity,GroupMembersActivity.class);		
			intent.putExtra("gid",groupId);
			startActivity(intent);
		}
		
	}

	/**
	 * 初始化群成员设置适配层
	 */
	private void setupMemberAdapter() {

		// The null check means the adapter is built only once, around whatever list members held
		// at that moment; later loads refill that list or call setData.
		if (memberAdapter == null) {
			memberAdapter = new GroupMemberAdapter(activity,members);
			memberGrid.setAdapter(memberAdapter);
			memberGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The position indexes members directly. A case-insensitive match on the
					// signed-in user opens the self profile; anyone else opens with "2" and
					// "other".
					String nameAccount =  members.get(position).getUserId();
					if (!ChatSession.getUserId().toLowerCase().equalsIgnoreCase(nameAccount)) {
						ChatNavigator.openUserInfo(activity, nameAccount, "2", "other");
					}else {
						ChatNavigator.openUserInfo(activity, null, null, "self");
					}
					
				}
			});
		}
	}
	
	private void updateMemberCount(CTChatGroupInfo ginfo) {
		// The row is shown only above 20 members. For example, 25 members shows the label followed
		// by （25） in full-width brackets. Null info hides the row.
		if(ginfo != null && ginfo.getMemberCount() > 20) {
			 memberLayout.setVisibility(View.VISIBLE);
			 memberCountText.setText(getString(R.string.chat_group_members)+( "（" + ginfo.getMemberCount() +"）"));
		}else {
			 memberLayout.setVisibility(View.GONE);	
		}
	}
	
	/*
	 * update
	 */
	private void refreshMemberAdapter(){
		if(memberAdapter != null){
			memberAdapter.setData(members);
		}
	}
	/**
	 * 初始化群信息参数 顶部模块设置
	 */
	
	private void loadGroupMembers(){
		// Asks the chat client for up to 20 cached members; the result arrives untyped and is cast
		// to the member list.
		CTChatClientProxy.getInstance("ct_chat").getGroupMembers(groupId, 20, new CTChatResultCallBack<List<CTChatGroupMember>>(){			
			@SuppressWarnings("unchecked")
			@Override
			public void onResult(ErrorCode code, Object result, Exception e) {
				handleResult(code, (List<CTChatGroupMember>) result, e);
			}

			 public void handleResult(ErrorCode code, List<CTChatGroupMember> members, Exception e) {
				try {
					// On error or null, the grid waits for the network page. Cached members never
					// replace a page that is already shown. Exceptions here are swallowed.
					if (code != ErrorCode.SUCCESS || members == null || memberAdapter != null) {
					
					} else {
						GroupAvatarManager.this.members = members;
						setupMemberAdapter();
					}
				} catch (Exception ex) {
				} 
			}
			
		});
	}

	private void loadGroupInfo() {
		// Group info is read synchronously, so the callback and the count row are set before the
		// view is returned.
		CTChatGroupInfo ginfo = CTChatClientProxy.getInstance("ct_chat").getGroupInfo(groupId);
		if(groupInfoListener != null) {
			groupInfoListener.onGroupInfoLoaded(ginfo);
		}
		
		updateMemberCount(ginfo);
	}

	/**
	 * 修改成员昵称后
	 * 适配修改结果
	 * @param member
	 */
	protected void refreshNickName(final CTChatGroupMember member) {

		// Runs on the UI thread because it changes the shared list and the adapter. Only the first
		// case-insensitive user-id match gets the new nick.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (members == null || member == null) {
					return;
				}
				for (int i = 0; i < members.size(); i++) {
					CTChatGroupMember chatMember = members.get(i);
					if (chatMember != null
							&& chatMember.getUserId().equalsIgnoreCase(
									member.getUserId())) {
						chatMember.setNick(member.getNick());
						refreshMemberAdapter();
						break;
					}
				}
			}
		});
	}

	//从网络拉取第一页成员信息 并替换数据
	private void fetchMembers(String groupJid,int index,int pagesize){
		
		// Rejects an empty id, a page index below 1 or a negative size; a size of 0 still goes
		// out.
		if(TextUtils.isEmpty(groupJid) || index < 1 || pagesize < 0)
			return;
		
		//获取群成员列表 request send
		String getfullUrl = ChatRestConfig.getGroupMembersUrl();
		String postJson = "";
		try {
			//post json
			JSONObject headjson = new JSONObject();
			// The body carries the request head, groupJid and paging with pageIndex and pageSize.
			// If building it throws, an empty string is posted.
			headjson.put("head", CtripHttpClient.buildRequestHead(null));
			headjson.put("groupJid", groupJid);
			JSONObject pagejson = new JSONObject();
			pagejson.put("pageIndex", index);
			pagejson.put("pageSize", pagesize);
			headjson.put("paging", pagejson);
			postJson = headjson.toString();
		} catch (Exception e) {
		}
		CtripHttpClient.asyncPostJson(getfullUrl,postJson,new CtripHTTPCallback() {
		
			@Override
			public void onFailure(Request send, IOException ex) {
				// A network failure is only logged; the grid keeps what the cached load showed.
				LogUtils.d("getGroupMembersSOA--onFailure--" + send.toString());
			}

			@Override
			public void onResponse(Response response) {
					//response
					try {
						byte[] bt = response.body().bytes();
						String resultStr = new String(bt,"utf-8");							
						JSONObject responseJson = new JSONObject(resultStr);
						// Only an Ack of "Success", in any case, is used. A missing ResponseStatus
						// throws, and the catch below drops the response.
						String rspReqStatus = responseJson.getJSONObject("ResponseStatus").getString("Ack");
						
						if("Success".equalsIgnoreCase(rspReqStatus)) {								
							JSONArray jsonArrayMsg = responseJson.getJSONArray("members");
							if (jsonArrayMsg != null) {
								int length = jsonArrayMsg.length();
								fetchedMembers = new ArrayList<CTChatGroupMember>();
								for (int i = 0; i < length; i++) {
									JSONObject jsonObject = jsonArrayMsg.getJSONObject(i);
									CTChatGroupMember member = new CTChatGroupMember();
									// username becomes the user id, empty if absent. Each optional
									// field is set only when present, so the member keeps its
									// defaults otherwise.
									member.setUserId(jsonObject.optString("username", ""));
									member.setGroupId(groupId);
									if(jsonObject.has("nickName")){
										member.setNick(jsonObject.optString("nickName", ""));
									}
									if(jsonObject.has("avatar")){
										member.setPortraitUrl(jsonObject.optString("avatar",""));
									}
									if(jsonObject.has("isBlock")){
										// Stored as 1 when isBlock is true and 0 otherwise.
										member.setMsgBlock(jsonObject.getBoolean("isBlock") ? 1 : 0);
									}
									if(jsonObject.has("extPropertys")){
										JSONObject titlejson = jsonObject.getJSONObject("extPropertys");
										if(titlejson.has("title")){
											// A title that is not an integer throws here, and the
											// whole page is dropped by the catch below.
											member.setUserRole(Integer.parseInt(titlejson.getString("title")));
										}
									}
									if(jsonObject.has("sortNo")){
										member.setUserWeight(jsonObject.getInt("sortNo"));
									}
									if(jsonObject.has("createAt")){
										// Stored as a decimal string, "0" when the value cannot be
										// read as a number.
										member.setUserJoinTime(jsonObject.optLong("createAt",0)+"");
									}
									fetchedMembers.add(member);
								}

								// The page creates the adapter if the cached-member load has not,
								// and an empty page never clears the grid.
								if (fetchedMembers != null && fetchedMembers.size() > 0) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// members is still null when the cached load failed or
											// has not yet run.
											if (members == null) {
												members = new ArrayList<CTChatGroupMember>();
											}
											// clear and addAll keep the same list object an
											// existing adapter was built with; setData below then
											// redraws it.
											members.clear();
											members.addAll(fetchedMembers);
											setupMemberAdapter();
											memberAdapter.setData(members);
										}
									});
								}
							}
						}
					} catch (Exception e) {
						// Parse errors are only printed, and the grid keeps its current contents.
						e.printStackTrace();
					}
			}
		});
	}
}
