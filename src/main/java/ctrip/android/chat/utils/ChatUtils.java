/*
 * Helpers for a chat feature that turn stored message rows (column maps keyed by names such as
 * "_body" and "_status") into LastMessage and ChatMessage objects, fetch group and user details
 * over HTTP into local records, keep block-list records, and do small jobs such as opening H5
 * pages, building JSON and masking names. fetchGroupInfo runs on its own thread. It caches the raw
 * group JSON in SharedPreferences, gathers member uids, may hand them to fetchUserHeadAndNick,
 * then parses the text with parseGroupInfo and stores the result in GroupRecord.
 * toLastMessagesWithGroup and toGroupChatMessages compare message data with
 * UserSession.getUserId(). toGroupChatMessages also writes two static fields of GroupChatActivity
 * as a side effect.
 */
package ctrip.android.chat.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.ctrip.im.group.GroupInfo;
import com.ctrip.im.message.LastMessage;
import com.ctrip.im.message.MessageStatus;
import com.ctrip.im.message.MessageType;
import com.ctrip.im.model.ChatMessageBean;
import com.ctrip.im.orm.GroupRecord;
import com.ctrip.im.orm.UserBlackListRecord;
import com.ctrip.im.orm.UserRecord;
import com.ctrip.im.service.ChatMessage;
import com.ctrip.im.user.UserBlackList;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import ctrip.android.activity.manager.CtripH5Manager;
import ctrip.android.chat.response.UserDetailResponse;
import ctrip.android.chat.response.UserInfoParser;
import ctrip.android.chat.ui.GroupChatActivity;
import ctrip.android.view.urihandle.IntentHandlerUtil;
import ctrip.base.logical.component.CtripBaseApplication;
import ctrip.base.logical.model.exchangeModel.H5JumpModel;
import ctrip.business.commhttpclient.CtripHTTPCallback;
import ctrip.business.commhttpclient.CtripHTTPClient;
import ctrip.business.controller.CtripConfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static. The only state the class owns is its two static strings; every other
 * read or write goes to UserSession, local records, SharedPreferences or GroupChatActivity.
 */
public class ChatUtils {

	private static String mainSiteUrl = "http://m.example/";

	/**
	 * Template for String.format taking a string and then two integers, in that order; for example
	 * String.format(destinationSummaryPath, "x", 1, 2) gives
	 * "destination/destination/index.html#summary/x1/2.html".
	 */
	public static String destinationSummaryPath = "destination/destination/index.html#summary/%s%d/%d.html";
	
	public static void openDestinationPage(Activity activity){
		// No URL or title is passed; the page is picked only by the model type and action type
		// codes set on the builder before creator() is called.
		H5JumpModel.H5JumpModelBuilder builder = new H5JumpModel.H5JumpModelBuilder();
		builder.modelType = 5;
		builder.myCtripActionType = 36;
		CtripH5Manager.goToH5Container(activity, builder.creator());
	}
	
	public static void openUrlInH5(Context activity,String url, String title, boolean showShareButton, boolean canRotate){
		// The URL is percent-decoded before parsing, so the scheme check sees the decoded form,
		// while isJumpByUrl and the H5 container still receive the raw url argument.
		Uri urlUri = Uri.parse(Uri.decode(url));
		String scheme = urlUri.getScheme();
		if (scheme != null && IntentHandlerUtil.isJumpByUrl(url)) {
			
		}else{
			// URLs with no scheme, or ones isJumpByUrl does not accept, open in the H5 container;
			// a null title becomes an empty string and the last argument is always empty.
			CtripH5Manager.goToH5Container(activity, url, title==null?"":title, "");
		}
	}
	
	/**
	 * Copies each map entry into a new JSONObject; a null map yields an empty object. Any
	 * exception is swallowed, so a partly filled object can be returned. Entries whose value is
	 * null are left out, because JSONObject.put with a null value removes the key.
	 */
	public static JSONObject mapToJson(HashMap<String,Object> param){
		JSONObject json = new JSONObject();
		
		try {
			if (param != null) {
				Set<String> keys = param.keySet();
				for (String key : keys) {
					json.put(key, param.get(key));
				}
			}
		} catch (Exception e) {}

		return json;
	}
	
	/**
	 * Returns "" for a null or empty path and for any read failure, so callers cannot tell a
	 * missing file from an empty one. NO_WRAP keeps the Base64 text on one line with no trailing
	 * newline.
	 */
	public static String encodeFileBase64(String filePath){
		
		if (TextUtils.isEmpty(filePath)) {
			return "";
		}
		
		try{
			InputStream in = new FileInputStream(filePath);
			// The buffer is sized by available() and filled with a single read call before the
			// stream is closed.
			byte[] data = new byte[in.available()];
			in.read(data);
			in.close();
			return Base64.encodeToString(data,Base64.NO_WRAP);
		}catch(Exception e){
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Builds the JSON text of an image message; for example ("a", "b", 100, 50) gives btype set to
	 * MessageType.IMAGE.ordinal(), url "a", thumbUrl "b", width 100 and height 50. The keys are
	 * fixed, so the catch only logs.
	 */
	public static String buildImageMessageJson(String picUrl,String thumbUrl, int width, int height){
		
		JSONObject messageContent = new JSONObject();
		try {
			messageContent.put("btype", MessageType.IMAGE.ordinal());
			messageContent.put("url", picUrl);
			messageContent.put("thumbUrl", thumbUrl);
			messageContent.put("width", width);
			messageContent.put("height", height);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return messageContent.toString();
	}
	
	/**
	 * Returns null for null input and a new, sorted list otherwise (empty for an empty list). Each
	 * stored row becomes one LastMessage. Columns that are absent keep the LastMessage defaults.
	 * Numeric columns go through Integer.valueOf or Long.valueOf, so a non-numeric value throws
	 * NumberFormatException out of the method.
	 */
	public static List<LastMessage> toLastMessages(List<ChatMessageBean> chatMessages){
		List<LastMessage> messages = null;
		if (chatMessages == null) {
			messages = null;
		}else{
			messages = new ArrayList<LastMessage>();
			for (int i = 0; i < chatMessages.size(); i++) {
				LastMessage lastMessage = new LastMessage();
				if (chatMessages.get(i).getColumns().get("_localId")!=null) {
					lastMessage.setLocalId(chatMessages.get(i).getColumns().get("_localId"));
				}

                if (chatMessages.get(i).getColumns().get("_messageId")!=null) {
                    lastMessage.setMessageId(chatMessages.get(i).getColumns().get("_messageId"));
				}
				if (chatMessages.get(i).getColumns().get("_bizType")!=null) {
					lastMessage.setBizType(chatMessages.get(i).getColumns().get("_bizType"));
				}
				if (chatMessages.get(i).getColumns().get("_type")!=null) {
					lastMessage.setType(Integer.valueOf(chatMessages.get(i).getColumns().get("_type")));
				}
				if (chatMessages.get(i).getColumns().get("_btype")!=null) {
					lastMessage.setContentType(MessageType.fromValue(Integer.valueOf(chatMessages.get(i).getColumns().get("_btype"))));
				}
				// The body text is picked by content type: TEXT bodies are copied, IMAGE and MIXED
				// get fixed bracketed placeholders, and any other type leaves the body unset. This
				// branch parses "_btype" again, so a row that has "_body" is expected to have
				// "_btype" as well.
				if (chatMessages.get(i).getColumns().get("_body")!=null) {
					
					if (MessageType.fromValue(Integer.valueOf(chatMessages.get(i).getColumns().get("_btype"))).ordinal() == MessageType.TEXT.ordinal()) {
						lastMessage.setBody(chatMessages.get(i).getColumns().get("_body"));
					}else if(MessageType.fromValue(Integer.valueOf(chatMessages.get(i).getColumns().get("_btype"))).ordinal() == MessageType.IMAGE.ordinal()){
						lastMessage.setBody("[图片]");
					}else if(MessageType.fromValue(Integer.valueOf(chatMessages.get(i).getColumns().get("_btype"))).ordinal() == MessageType.MIXED.ordinal()){
						lastMessage.setBody("[链接]");
					}
				}
				if (chatMessages.get(i).getColumns().get("_status")!=null) {
					// A row still stored as SENDING is reported as ERROR, so a list built from
					// stored rows never shows a message as in progress.
					if (MessageStatus.fromValue(Integer.valueOf(chatMessages.get(i).getColumns().get("_status")))==MessageStatus.SENDING) {
						lastMessage.setStatus(MessageStatus.ERROR);						
					}else {
						lastMessage.setStatus(MessageStatus.fromValue(Integer.valueOf(chatMessages.get(i).getColumns().get("_status"))));
					}
				}
				if (chatMessages.get(i).getColumns().get("_from")!=null) {
					lastMessage.setFrom(chatMessages.get(i).getColumns().get("_from"));
				}
				if (chatMessages.get(i).getColumns().get("_to")!=null) {
					lastMessage.setTo(chatMessages.get(i).getColumns().get("_to"));
				}
				if (chatMessages.get(i).getColumns().get("_read")!=null) {
					lastMessage.setRead(Integer.valueOf(chatMessages.get(i).getColumns().get("_read")));
				}
				if (chatMessages.get(i).getColumns().get("_name")!=null) {
					lastMessage.setNick(chatMessages.get(i).getColumns().get("_name"));
				}
				if (chatMessages.get(i).getColumns().get("_timestamp")!=null) {
					lastMessage.setTimeStamp(Long.valueOf(chatMessages.get(i).getColumns().get("_timestamp")));
				}
				if (chatMessages.get(i).getColumns().get("_unreadCount")!=null) {
					// A stored unread count of -1 is shown as 0; for example "-1" becomes 0 and
					// "3" stays 3.
					if (Integer.valueOf(chatMessages.get(i).getColumns().get("_unreadCount")) == -1) {
						lastMessage.setUnreadCount(0);
					}else{
						lastMessage.setUnreadCount(Integer.valueOf(chatMessages.get(i).getColumns().get("_unreadCount")));
					}
				}
				if (chatMessages.get(i).getColumns().get("_avatar")!=null) {
					lastMessage.setUserAvatar(chatMessages.get(i).getColumns().get("_avatar"));
				}
				
				messages.add(lastMessage);
			}
			// Sorted with LastMessage's own compareTo, so the list order does not depend on the
			// input order.
			Collections.sort(messages);
		}
		return messages;
	}
	
	/**
	 * Same conversion as toLastMessages, with two differences: it also copies the group id from
	 * "_gid" and builds preview text for REMIND messages. Unlike toLastMessages it does not copy
	 * "_avatar". A null input gives null, and the result is sorted the same way.
	 */
	public static List<LastMessage> toLastMessagesWithGroup(List<ChatMessageBean> chatMessages){
		List<LastMessage> messages = null;
		if (chatMessages == null) {
			messages = null;
		}else{
			messages = new ArrayList<LastMessage>();
			for (int i = 0; i < chatMessages.size(); i++) {
				LastMessage lastMessage = new LastMessage();
				if (chatMessages.get(i).getColumns().get("_localId")!=null) {
					lastMessage.setLocalId(chatMessages.get(i).getColumns().get("_localId"));
				}

                if (chatMessages.get(i).getColumns().get("_messageId")!=null) {
                    lastMessage.setMessageId(chatMessages.get(i).getColumns().get("_messageId"));
				}
				
				if (chatMessages.get(i).getColumns().get("_gid")!=null) {
					lastMessage.setGroupId(chatMessages.get(i).getColumns().get("_gid"));
				}
				
				if (chatMessages.get(i).getColumns().get("_bizType")!=null) {
					lastMessage.setBizType(chatMessages.get(i).getColumns().get("_bizType"));
				}
				if (chatMessages.get(i).getColumns().get("_type")!=null) {
					lastMessage.setType(Integer.valueOf(chatMessages.get(i).getColumns().get("_type")));
				}
				if (chatMessages.get(i).getColumns().get("_btype")!=null) {
					lastMessage.setContentType(MessageType.fromValue(Integer.valueOf(chatMessages.get(i).getColumns().get("_btype"))));
				}
				if (chatMessages.get(i).getColumns().get("_body")!=null) {
					
					if (MessageType.fromValue(Integer.valueOf(chatMessages.get(i).getColumns().get("_btype"))).ordinal() == MessageType.TEXT.ordinal()) {
						lastMessage.setBody(chatMessages.get(i).getColumns().get("_body"));
					}else if(MessageType.fromValue(Integer.valueOf(chatMessages.get(i).getColumns().get("_btype"))).ordinal() == MessageType.IMAGE.ordinal()){
						lastMessage.setBody("[图片]");
					}else if(MessageType.fromValue(Integer.valueOf(chatMessages.get(i).getColumns().get("_btype"))).ordinal() == MessageType.MIXED.ordinal()){
						lastMessage.setBody("[链接]");
					}else if(MessageType.fromValue(Integer.valueOf(chatMessages.get(i).getColumns().get("_btype"))).ordinal() == MessageType.REMIND.ordinal()){
						// A REMIND body is JSON with "body", "from" and a "uid" array. If any uid
						// equals the session user id (ignoring case), the preview becomes the
						// fixed bracketed prefix, then maskString(from), ":" and the body.
						// Otherwise it is the plain body. For example, with from "abcdefghij",
						// body "hi" and uid ["u1","me"] where "me" is the session user, j=0 sets
						// "hi" and j=1 replaces it with the prefix plus "abc****hij:hi" and
						// breaks. An empty uid array leaves the body unset.
						String bodyJson = chatMessages.get(i).getColumns().get("_body");
						if (!TextUtils.isEmpty(bodyJson)) {
							try {
								JSONObject remindBody = new JSONObject(bodyJson);
								String body = remindBody.getString("body");
								String remindFrom = remindBody.getString("from");
								JSONArray remindTo = remindBody.getJSONArray("uid");
								for (int j = 0; j < remindTo.length(); j++) {
									if (!TextUtils.isEmpty(remindTo.get(j).toString()) && remindTo.get(j).toString().equalsIgnoreCase(UserSession.getUserId())) {
										lastMessage.setBody("[有人@你]"+maskString(remindFrom)+":"+body);
										break;
									}
									lastMessage.setBody(body);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
				if (chatMessages.get(i).getColumns().get("_status")!=null) {
					if (MessageStatus.fromValue(Integer.valueOf(chatMessages.get(i).getColumns().get("_status")))==MessageStatus.SENDING) {
						lastMessage.setStatus(MessageStatus.ERROR);						
					}else {
						lastMessage.setStatus(MessageStatus.fromValue(Integer.valueOf(chatMessages.get(i).getColumns().get("_status"))));
					}
				}
				if (chatMessages.get(i).getColumns().get("_from")!=null) {
					lastMessage.setFrom(chatMessages.get(i).getColumns().get("_from"));
				}
				if (chatMessages.get(i).getColumns().get("_to")!=null) {
					lastMessage.setTo(chatMessages.get(i).getColumns().get("_to"));
				}
				if (chatMessages.get(i).getColumns().get("_read")!=null) {
					lastMessage.setRead(Integer.valueOf(chatMessages.get(i).getColumns().get("_read")));
				}
				if (chatMessages.get(i).getColumns().get("_name")!=null) {
					lastMessage.setNick(chatMessages.get(i).getColumns().get("_name"));
				}
				if (chatMessages.get(i).getColumns().get("_timestamp")!=null) {
					lastMessage.setTimeStamp(Long.valueOf(chatMessages.get(i).getColumns().get("_timestamp")));
				}
				if (chatMessages.get(i).getColumns().get("_unreadCount")!=null) {
					if (Integer.valueOf(chatMessages.get(i).getColumns().get("_unreadCount")) == -1) {
						lastMessage.setUnreadCount(0);
					}else{
						lastMessage.setUnreadCount(Integer.valueOf(chatMessages.get(i).getColumns().get("_unreadCount")));
					}
				}
				
				messages.add(lastMessage);
			}
			Collections.sort(messages);
		}
		return messages;
	}
	
	/**
	 * Turns stored rows into ChatMessage objects for a one-to-one chat. Unlike the LastMessage
	 * conversions it keeps the input order (no sort), copies "_body" verbatim whatever the content
	 * type, and adds the "_visible" flag. A null input gives null.
	 */
	public static List<ChatMessage> toChatMessages(List<ChatMessageBean> chatMessages){
		List<ChatMessage> messages = null;
		
		if (chatMessages == null) {
			messages = null;
		}else {

			messages = new ArrayList<ChatMessage>();

			for (int i = 0; i < chatMessages.size(); i++) {
				ChatMessage message = new ChatMessage();
				
				if (chatMessages.get(i).getColumns().get("_localId")!=null) {
					message.setLocalId(chatMessages.get(i).getColumns().get("_localId"));
				}
				if (chatMessages.get(i).getColumns().get("_messageId")!=null) {
					message.setMessageId(chatMessages.get(i).getColumns().get("_messageId"));
				}
				if (chatMessages.get(i).getColumns().get("_bizType")!=null) {
					message.setBizType(chatMessages.get(i).getColumns().get("_bizType"));
				}
				if (chatMessages.get(i).getColumns().get("_type")!=null) {
					message.setType(Integer.valueOf(chatMessages.get(i).getColumns().get("_type")));
				}
				if (chatMessages.get(i).getColumns().get("_btype")!=null) {
					message.setContentType(MessageType.fromValue(Integer.valueOf(chatMessages.get(i).getColumns().get("_btype"))));
				}
				if (chatMessages.get(i).getColumns().get("_body")!=null) {
					message.setBody(chatMessages.get(i).getColumns().get("_body"));
				}if (chatMessages.get(i).getColumns().get("_status")!=null) {
					// SENDING becomes ERROR here too, so a message restored from storage is never
					// shown as still sending.
					if (MessageStatus.fromValue(Integer.valueOf(chatMessages.get(i).getColumns().get("_status")))==MessageStatus.SENDING) {
						message.setStatus(MessageStatus.ERROR);						
					}else {
						message.setStatus(MessageStatus.fromValue(Integer.valueOf(chatMessages.get(i).getColumns().get("_status"))));
					}
				}
				if (chatMessages.get(i).getColumns().get("_from")!=null) {
					message.setFrom(chatMessages.get(i).getColumns().get("_from"));
				}
				if (chatMessages.get(i).getColumns().get("_to")!=null) {
					message.setTo(chatMessages.get(i).getColumns().get("_to"));
				}
				if (chatMessages.get(i).getColumns().get("_name")!=null) {
					message.setNick(chatMessages.get(i).getColumns().get("_name"));
				}
				if (chatMessages.get(i).getColumns().get("_timestamp")!=null) {
					message.setTimeStamp(Long.valueOf(chatMessages.get(i).getColumns().get("_timestamp")));
				}
				if (chatMessages.get(i).getColumns().get("_read")!=null) {
					message.setRead(Integer.valueOf(chatMessages.get(i).getColumns().get("_read")));
				}
				if (chatMessages.get(i).getColumns().get("_visible")!=null) {
					message.setVisiblity(Integer.valueOf(chatMessages.get(i).getColumns().get("_visible")));
				}
				
				messages.add(message);
			}
			
		}
		
		return messages;
	}
	
	/**
	 * Group version of toChatMessages: it also copies "_gid", and it may set
	 * GroupChatActivity.bulletinShowing and GroupChatActivity.pendingText while converting. The
	 * input order is kept and a null input gives null.
	 */
	public static List<ChatMessage> toGroupChatMessages(List<ChatMessageBean> chatMessages){
		List<ChatMessage> messages = null;
		
		if (chatMessages == null) {
			messages = null;
		}else {

			messages = new ArrayList<ChatMessage>();

			for (int i = 0; i < chatMessages.size(); i++) {
				ChatMessage message = new ChatMessage();
				
				if (chatMessages.get(i).getColumns().get("_localId")!=null) {
					message.setLocalId(chatMessages.get(i).getColumns().get("_localId"));
				}

                if (chatMessages.get(i).getColumns().get("_messageId")!=null) {
                    message.setMessageId(chatMessages.get(i).getColumns().get("_messageId"));
				}
				
				if (chatMessages.get(i).getColumns().get("_gid")!=null) {
					message.setGroupId(chatMessages.get(i).getColumns().get("_gid"));
				}
				
				if (chatMessages.get(i).getColumns().get("_bizType")!=null) {
					message.setBizType(chatMessages.get(i).getColumns().get("_bizType"));
				}
				if (chatMessages.get(i).getColumns().get("_type")!=null) {
					message.setType(Integer.valueOf(chatMessages.get(i).getColumns().get("_type")));
				}
				if (chatMessages.get(i).getColumns().get("_btype")!=null) {
					message.setContentType(MessageType.fromValue(Integer.valueOf(chatMessages.get(i).getColumns().get("_btype"))));
				}
				if (chatMessages.get(i).getColumns().get("_body")!=null) {
					message.setBody(chatMessages.get(i).getColumns().get("_body"));
				}if (chatMessages.get(i).getColumns().get("_status")!=null) {
					if (MessageStatus.fromValue(Integer.valueOf(chatMessages.get(i).getColumns().get("_status")))==MessageStatus.SENDING) {
						message.setStatus(MessageStatus.ERROR);						
					}else {
						message.setStatus(MessageStatus.fromValue(Integer.valueOf(chatMessages.get(i).getColumns().get("_status"))));
					}
				}
				if (chatMessages.get(i).getColumns().get("_from")!=null) {
					message.setFrom(chatMessages.get(i).getColumns().get("_from"));
				}
				if (chatMessages.get(i).getColumns().get("_to")!=null) {
					message.setTo(chatMessages.get(i).getColumns().get("_to"));
				}
				if (chatMessages.get(i).getColumns().get("_read")!=null) {
					message.setRead(Integer.valueOf(chatMessages.get(i).getColumns().get("_read")));
				}
				if (chatMessages.get(i).getColumns().get("_name")!=null) {
					message.setNick(chatMessages.get(i).getColumns().get("_name"));
				}
				if (chatMessages.get(i).getColumns().get("_timestamp")!=null) {
					message.setTimeStamp(Long.valueOf(chatMessages.get(i).getColumns().get("_timestamp")));
				}
				if (chatMessages.get(i).getColumns().get("_read")!=null) {
					message.setRead(Integer.valueOf(chatMessages.get(i).getColumns().get("_read")));
					// The static fields are set only when all of these hold: the row is unread
					// ("_read" is 0), it is a REMIND, its sender is non-empty and is not the
					// session user, and its body's "uid" list contains the session user id,
					// ignoring case.
					if (Integer.valueOf(chatMessages.get(i).getColumns().get("_read"))==0) {
						if (MessageType.fromValue(Integer.valueOf(chatMessages.get(i).getColumns().get("_btype"))).ordinal() == MessageType.REMIND.ordinal()) {
							String msgFrom = chatMessages.get(i).getColumns().get("_from");
							if (!TextUtils.isEmpty(msgFrom)) {
								if (!msgFrom.equalsIgnoreCase(UserSession.getUserId())) {
									String bodyJson = chatMessages.get(i).getColumns().get("_body");
									if (!TextUtils.isEmpty(bodyJson)) {
										try {
											JSONObject remindBody = new JSONObject(bodyJson);
											// getString also returns the JSON text of an array
											// value, which is then parsed again as a JSONArray.
											String uids = remindBody.getString("uid");
											if (!TextUtils.isEmpty(uids)) {
												JSONArray uidsArray = new JSONArray(uids);
												for (int j = 0; j < uidsArray.length(); j++) {
													if (uidsArray.get(j).toString().equalsIgnoreCase(UserSession.getUserId())) {
														// These are static fields shared across
														// GroupChatActivity instances. They are only ever
														// set here, never cleared. The inner break stops
														// after the first match, but later qualifying rows
														// in the same batch overwrite pendingText, so the
														// last one's sender wins.
														GroupChatActivity.bulletinShowing = true;
														GroupChatActivity.pendingText = msgFrom;
														break;
													}
												}
											}

										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
							}
						}
					}
				}
				if (chatMessages.get(i).getColumns().get("_visible")!=null) {
					message.setVisiblity(Integer.valueOf(chatMessages.get(i).getColumns().get("_visible")));
				}
				messages.add(message);
			}
			
		}
		
		return messages;
	}
	
	/**
	 * Always returns a GroupInfo carrying groupId. Each field is read with getString, which throws
	 * when a key is missing; the catch only logs, so fields read before the missing key stay set
	 * and the rest keep their defaults. memberCount comes from the caller, not from the JSON.
	 */
	public static GroupInfo parseGroupInfo(String groupInfo,String groupId,int memberCount){
		GroupInfo info = new GroupInfo(groupId);
		try {
			JSONObject jsonObject = new JSONObject(groupInfo);
			info.setGName(jsonObject.getString("name"));
			if (!TextUtils.isEmpty(jsonObject.getString("gtype"))) {
				// A non-empty "gtype" must be numeric text or Integer.valueOf throws
				// NumberFormatException, which this catch does not handle; an empty one falls back
				// to 1000.
				info.setGType(Integer.valueOf(jsonObject.getString("gtype")));
			}else{
				info.setGType(1000);
			}
			info.setMembercount(memberCount);
			
			info.setGAvatar(jsonObject.getString("avatar"));
			info.setStrategy(jsonObject.getString("strategy"));
            info.setRecomm(jsonObject.getString("recomm"));
            // Only the exact text "true" gives 1. A JSON boolean true also reads back as "true"
            // through getString; anything else, including "TRUE", gives 0.
            info.setOversea(jsonObject.getString("oversea").equals("true") ? 1 : 0);
            info.setDirector(jsonObject.getString("director"));
            info.setDestination(jsonObject.getString("destination"));
            info.setCurrency(jsonObject.getString("currency"));
            info.setBulletin(jsonObject.getString("bulletin"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return info;
	}
	
    /**
     * Starts a new thread on every call, so calls are not serialized and their writes can
     * interleave. An empty response stores nothing. Any JSONException after the cache write skips
     * the GroupRecord insert and the trace log, but the raw text stays cached.
     */
    public static void fetchGroupInfo(final Context context, final String bizType, final String gid, final boolean fetchMembers){
        new Thread(new Runnable() {

            @Override
            public void run() {
                int memberCount = 0;

                String groupInfo = GroupApi.httpGet(GroupApi.getGroupUrl(gid));
                try {
                    if (!TextUtils.isEmpty(groupInfo)) {
    					// The raw text is cached before any parsing, so it is stored even when the
    					// parsing below fails.
    					ChatUtils.saveGroupInfoCache(context,groupInfo,gid);
    					JSONObject info = new JSONObject(groupInfo);
    					String members = info.getString("members");
    					if (!TextUtils.isEmpty(members)) {
    						JSONArray jsonArray = new JSONArray(members);
    						List<String> uidList = new ArrayList<String>();
    						for (int j = 0; j < jsonArray.length(); j++) {
    							// Each member is stringified and parsed again on its own; a member
    							// without a "uid" key throws and ends the whole run.
    							JSONObject m = new JSONObject(jsonArray.get(j).toString());
    	    						if (!TextUtils.isEmpty(m.getString("uid"))) {
    	    							uidList.add(m.getString("uid"));
    	    					}
    						}
    						// When fetchMembers is set, the gathered uids go to one asynchronous
    						// request; this thread does not wait for it before storing the group.
    						if (fetchMembers) {
    							fetchUserHeadAndNick(context,uidList);
								
							}
    						// Counts every member entry, blank uids included; for example 5
    						// entries with one blank uid give a 4-element uidList but a
    						// memberCount of 5.
    						memberCount = jsonArray.length();
    					}
    					GroupInfo group = ChatUtils.parseGroupInfo(groupInfo, gid,memberCount);
    					// The second argument is an empty string, the same value passed to the
    					// other record inserts and lookups in this class.
    					GroupRecord.insertGroupInfo(context, "", group);

	                    TraceLogger.logTrace("o_chat_groupchat_groupInfo_success", "gid:"+gid+"|bizType:"+bizType+"|memCount:"+String.valueOf(memberCount));
					}
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
	}
	
	/**
	 * Stores the raw group JSON in the private "GroupInfo" preferences file under the group id,
	 * replacing any earlier value for that id. commit() writes synchronously, which fetchGroupInfo
	 * performs on its worker thread.
	 */
	public static void saveGroupInfoCache(final Context context,String groupInfo,String gid){
		SharedPreferences pref = context.getSharedPreferences("GroupInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(gid, groupInfo);
		editor.commit();
	}
	
	/**
	 * Posts {"uid": uid} asynchronously and returns at once. On a response the body is decoded as
	 * UTF-8 and parsed. A user record is written only when the response parses, reports success
	 * and carries a detail with a uid. It is stored under the current session user id, with
	 * uidType passed on to toUserInfo. Failures are ignored, so nothing is written.
	 */
	public static void fetchUserInfo(final Context context, String uid,final int uidType){
		CtripHTTPClient client = CtripHTTPClient.getNewClient();
		HashMap<String,Object> params = new HashMap<String,Object>();
		params.put("uid", uid);
		JSONObject json = mapToJson(params);
		client.asyncPost(CtripConfig.USER_INFO_URL_PREFIX + "GetUserInfoByUid.json", json.toString(),  new CtripHTTPCallback() {
			@Override
			public void onResponse(Response response) throws IOException {
				byte[] bytes = response.body().bytes();
				String userInfoJson = new String(bytes,"utf-8");
				UserDetailResponse detailResponse = UserDetailResponse.parse(userInfoJson);
				if (detailResponse!=null) {
					if (detailResponse.isSuccess()) {
						UserDetailResponse.UserDetail detail = detailResponse.getUserDetail();
						if (detail!=null && detail.hasUid()) {
							UserRecord.insertUserInfo(context, UserSession.getUserId(), detail.toUserInfo(uidType));
						}
					}
				}
			}
			
			@Override
			public void onFailure(Request arg0, IOException arg1) {
			}
		});
	}

    // Shorter timeout on fast networks (WIFI/3G/4G), longer one otherwise
    public static int getNetworkTimeout(){
        // Values are milliseconds: 30000 is the default, kept for 2G and for any type not matched
        // below.
        int timeOut = 30000;

        // The application context is used so callers need not supply one.
        Context context = CtripBaseApplication.getInstance().getApplicationContext();
        String networkType = NetworkUtil.getNetworkType(context);
        if (networkType == "2G") {
            timeOut = 30000;
        } else if (networkType == "WIFI" || networkType == "3G" || networkType == "4G") {
            timeOut = 10000;
        } else {
            timeOut = 30000;
        }
        return timeOut;
    }
	
	/**
	 * Sends all uids in one asynchronous request as {"uidList": [...]}, keeping their order; an
	 * empty list sends an empty array. The raw UTF-8 response body goes straight to
	 * UserInfoParser.saveUserInfoList for parsing and storage. Network failures are ignored.
	 */
	public static void fetchUserHeadAndNick(final Context context, final List<String> uids){
		CtripHTTPClient client = CtripHTTPClient.getNewClient();
		JSONArray uidArray = new JSONArray();
		try {
			for (int i = 0; i < uids.size(); i++) {
				// Writing at index i fills the array in order, so its positions match the list's.
				uidArray.put(i, uids.get(i));
			}
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
		JSONObject uidJson = new JSONObject();
		try {
			uidJson.put("uidList", uidArray);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		String requestUrl = CtripConfig.USER_INFO_LIST_URL_PREFIX + "GetUserHeadAndNickList.json";
        client.asyncPost(requestUrl, uidJson.toString(), new CtripHTTPCallback() {
			
			@Override
			public void onResponse(Response response) throws IOException {
				byte[] bytes = response.body().bytes();
				String userInfoListJson = new String(bytes,"utf-8");
				UserInfoParser.saveUserInfoList(context,userInfoListJson);
			}
			
			@Override
			public void onFailure(Request arg0, IOException arg1) {
			}
		});
    }

    /**
     * Looks up the block-list entry kept for the pair made of the session user and the given user,
     * using the same empty second argument as insertBlackListRecord.
     */
    public static UserBlackList getUserBlackList(Context context,String user){
        UserBlackList userBlackList = UserBlackListRecord.getUserBlackList(context,"",UserSession.getUserId(),user);
        return userBlackList;
    }

    /**
     * Null or empty input comes back unchanged. From length 8 up, the first and last 3 characters
     * are kept and the middle is starred: "abcdefghij" becomes "abc****hij". Shorter strings keep
     * their first length/2 characters and star the rest, so "abcde" becomes "ab***" and "a"
     * becomes "*".
     */
    public static String maskString(String raw){
        if (!TextUtils.isEmpty(raw)) {
            if (raw.length()>=8) {
                String masked = raw.substring(3, raw.length()-3);
                String np="";
                for (int i = 0; i < masked.length(); i++) {
                    np += "*";
                }
                raw = raw.substring(0, 3) + np + raw.substring(raw.length()-3, raw.length());
            }else{
                String np="";
                for (int i = 0; i < raw.length()-raw.length()/2; i++) {
                    np += "*";
                }
                raw = raw.substring(0, raw.length()/2)+np;
            }
        }
        return raw;
    }

    /**
     * Expects JSON of the form {"list": [...]} and writes each element, stringified, as a record
     * with status 0 from the given sender. An exception aborts the remaining entries and leaves
     * earlier ones in place.
     */
    public static void importBlockedUsers(Context context,String json, String from){
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                JSONArray jsonArray = jsonObject.getJSONArray("list");
                if (jsonArray!=null) {
                    int size = jsonArray.length();
                    for (int i = 0; i < size; i++) {
                        insertBlackListRecord(context,0, jsonArray.get(i).toString(), from);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as importBlockedUsers, but each record gets status 1 instead of 0.
     */
    public static void importUnblockedUsers(Context context, String json,String from){
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                JSONArray jsonArray = jsonObject.getJSONArray("list");
                if (jsonArray!=null) {
                    int size = jsonArray.length();
                    for (int i = 0; i < size; i++) {
                        insertBlackListRecord(context, 1, jsonArray.get(i).toString(), from);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one block-list entry, with the sender in from and the listed user in to, and inserts
     * it with the same empty second argument that getUserBlackList uses for lookups.
     */
    private static void insertBlackListRecord(Context context, int status,String user,String from){
        UserBlackList userBlackList = new UserBlackList();
        userBlackList.setFrom(from);
        userBlackList.setTo(user);
        userBlackList.setStatus(status);
        UserBlackListRecord.insertUserBlackList(context, "", userBlackList);
    }

}
