/*
 * Backs a list of group members from a list of user ids, one row per id. getView fills each row
 * with a director label shown only on the first row, a name from the local user record or a masked
 * id, and an avatar chosen by loadAvatar. loadAvatar never touches the ImageView itself: it posts
 * a message (what 0, the ImageView as obj, the avatar URL under "url") to the Handler given at
 * construction. It posts either at once from the local record or after a server lookup. Rows
 * appear only after setUids, since getCount reports zero while the list is null.
 */
package ctrip.android.chat.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ctrip.im.orm.UserRecord;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import ctrip.android.chat.R;
import ctrip.android.chat.response.UserDetailResponse;
import ctrip.android.chat.utils.ChatUtils;
import ctrip.android.chat.utils.TraceLogger;
import ctrip.business.commhttpclient.CtripHTTPCallback;
import ctrip.business.commhttpclient.CtripHTTPClient;
import ctrip.business.controller.CtripConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class GroupMemberAdapter extends BaseAdapter{
	private LayoutInflater inflater;
	/**
	 * Ids in display order, set only through setUids; the caller's list is kept by reference, so
	 * later changes to it show after the next notifyDataSetChanged.
	 */
	private List<String> uids;
	private Context context;
	/**
	 * Receives every avatar message; this class only builds the messages and leaves loading the
	 * URL to whatever handles what 0.
	 */
	private Handler handler;
	
	
	public GroupMemberAdapter(Context context,Handler handler) {
		this.handler = handler;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return uids == null ? 0 : uids.size();
	}

	@Override
	public Object getItem(int position) {
		return uids == null ? null : uids.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = inflater.inflate(R.layout.chat_group_member_item, parent,false);
		}
		TextView is_director = (TextView) convertView.findViewById(R.id.chat_group_member_director);
		// Position 0 is treated as the director; INVISIBLE keeps the label's space, and setting
		// visibility on every call clears state left in a recycled row.
		if(position == 0){
			is_director.setVisibility(View.VISIBLE);
		}
		else{
			is_director.setVisibility(View.INVISIBLE);
		}
		ImageView icon = (ImageView) convertView.findViewById(R.id.chat_group_choose_avatar);
		TextView name = (TextView) convertView.findViewById(R.id.chat_group_choose_uid);
		
		String uid = uids.get(position);
		// If the local nickname is empty or just repeats the id (ignoring case), the masked id is
		// shown instead, so this path does not display a raw id.
		String displayName = UserRecord.getNickName(context, "", uid);
		if (TextUtils.isEmpty(displayName) || displayName.equalsIgnoreCase(uid))
		    name.setText(ChatUtils.maskString(uids.get(position)));
		else
		    name.setText(displayName);
		
		//取头像
		loadAvatar(icon,uid);
		return convertView;
	}
	
	
	/**
	 * Replaces the list and redraws; passing null empties the view because getCount then returns
	 * zero.
	 */
	public void setUids(List<String> uids) {
		this.uids = uids;
		notifyDataSetChanged();
	}
	

	/**
	 * get avatar by userid
	 * @param img
	 * @param userid
	 */
	private void loadAvatar(final ImageView img,final String userid){
		// The tag records which user this view was last asked for, so a late server reply can tell
		// whether the row has since been rebound to someone else.
		img.setTag(R.id.chat_group_choose_avatar, userid);
		
		// The cached path needs both a local record and a non-empty avatar in it; otherwise the
		// server is asked.
		if (UserRecord.isUserExist(context, "", userid) && !TextUtils.isEmpty(UserRecord.getUserInfo(context, "", userid).getAvatar())) {
			//user exists in the local database with an avatar
			Message msg=new Message();
        	msg.what=0;
        	msg.obj=img;
        	Bundle bundle=new Bundle();
        	bundle.putString("url", UserRecord.getUserInfo(context, "", userid).getAvatar());
        	msg.setData(bundle);
        	handler.sendMessage(msg);
		}else{
			//no local avatar: fetch the user info from the server
			CtripHTTPClient client = CtripHTTPClient.getNewClient();
			HashMap<String, Object> map=new HashMap<String, Object>();
			map.put("uid", userid);
			
			JSONObject jsonObject = ChatUtils.mapToJson(map);
			// The request body is a JSON object with a single uid field.
			String url = CtripConfig.USER_INFO_URL_PREFIX+"GetUserInfoByUid.json";

			// The ImageView is set only through the handler message, and only while its tag still
			// names this user.
			client.asyncPost(url, jsonObject.toString(), new CtripHTTPCallback() {

				@Override
				public void onFailure(Request request, IOException ioexception) {
					// A network failure is only logged and no message is sent.
					TraceLogger.logTrace("o_chat_userinfofailure","type:normal|userid:" + userid);
				}

				@Override
				public void onResponse(Response response) {
					try {
						TraceLogger.logTrace("o_chat_userinfosuccess","type:normal|userid:" + userid);
						// The body is read in full and decoded as UTF-8; any exception here or in
						// parsing is caught and ignored, so a bad reply sends no message.
						byte array[] = response.body().bytes();
						String str = new String(array, "utf-8");
						UserDetailResponse userResponse = UserDetailResponse.parse(str);

						if (userResponse != null && userResponse.isSuccess()) {
							UserDetailResponse.UserDetail ud = userResponse.getUserDetail();
							// Posting needs a detail, a non-empty uid in it, and the view's tag
							// still equal to the requested id.
							if (ud != null && ud.hasUid() && userid.equals(img.getTag(R.id.chat_group_choose_avatar))) {
								Message msg=new Message();
								msg.what=0;
								msg.obj=img;
								Bundle bundle=new Bundle();
								// bizType 0 only shapes the temporary UserInfo; just its avatar is
								// used and the reply is not stored locally, so the next bind of
								// this id asks the server again.
								bundle.putString("url", ud.toUserInfo(0).getAvatar());
								msg.setData(bundle);
								handler.sendMessage(msg);
							}
						}

					} catch (Exception e) {
					}
				}
			});
		
		
		}
	}
}
