/*
 * Pulls single-chat and group messages from URLs built by API, stores each one through the record
 * classes, broadcasts new-message events and schedules a daily alarm. The asynchronous pulls go
 * through two private OkHttp helpers. Each helper decodes the body as UTF-8, builds a MessageList,
 * inserts the messages and reports to the PullCallBack. The checked helper also treats an empty
 * list as a failure. The synchronous pulls at the bottom parse the same way on the calling thread
 * and report by a boolean or by a map to bizType. Each call creates its own OkHttpClient, and no
 * state is kept between calls.
 */
package com.ctrip.im.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import com.ctrip.im.callback.PullCallBack;
import com.ctrip.im.orm.GroupMessageRecord;
import com.ctrip.im.orm.GroupRecord;
import com.ctrip.im.orm.UserMessageRecord;
import com.ctrip.im.orm.UserRecord;
import com.ctrip.im.receiver.DaemonReceiver;
import com.ctrip.im.rest.API;
import com.ctrip.im.rest.MessageList;
import com.ctrip.im.service.ChatMessage;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageCenter {

	/**
	 * Action of the broadcast sent by notifyMessage. Receivers read its extras under
	 * NOTIFICATION_ID, CHAT_MESSAGE and CHAT_STATUS.
	 */
	public static final String ACTION_CHAT_MESSAGE = "com.ctrip.im.message";
	public static final String CHAT_STATUS = "open";
	public static final String CHAT_MESSAGE = "message";
	public static final String NOTIFICATION_ID = "id";
	/**
	 * Action set on the alarm intent that schedule sends to DaemonReceiver.
	 */
	public static String ACTION_RECYCLE = "im.message.remove.expiration";
	
	/**
	 * One day in milliseconds, 86,400,000. It is the repeat interval of the alarm.
	 */
	public static long DAY = 24 * 3600 * 1000;
	/**
	 * Thirty days, 2,592,000,000 ms. Because DAY is a long, the product is computed in long
	 * arithmetic and does not overflow int.
	 */
	public static long EXPIRATION_MILLIS = 30 * DAY;

	/**
	 * Sends an ordinary broadcast that carries the notification id, the message and the open flag.
	 * Any receiver registered for ACTION_CHAT_MESSAGE gets it.
	 */
	public static void notifyMessage(Context context, int id, boolean status,
			ChatMessage message) {
		Intent intent = new Intent();
		intent.setAction(ACTION_CHAT_MESSAGE);
		intent.putExtra(NOTIFICATION_ID, id);
		intent.putExtra(CHAT_MESSAGE, message);
		intent.putExtra(CHAT_STATUS, status);
		context.sendBroadcast(intent);
	}

	/**
	 * Sets a repeating alarm that first fires at the next local midnight and then once every DAY.
	 */
	public static void schedule(Context context) {

		final Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		TimeZone tz = TimeZone.getDefault();
		c.setTimeZone(tz);

		c.set(java.util.Calendar.MINUTE, 0);
		c.set(java.util.Calendar.HOUR_OF_DAY, 0);
		c.set(java.util.Calendar.SECOND, 0);
		c.set(java.util.Calendar.MILLISECOND, 0);

		long current = System.currentTimeMillis();
		long firstTime = c.getTimeInMillis();

		// Today's midnight is never later than now, so this branch moves the target to tomorrow's
		// midnight.
		if (firstTime <= current) {
			c.add(Calendar.DATE, 1);
			firstTime = c.getTimeInMillis();
		}

		// ELAPSED_REALTIME alarms count from boot, so the wall-clock delay is added to the time
		// since boot. Example: at 22:30 the delay is 1.5 h, or 5,400,000 ms, added to
		// elapsedRealtime().
		long systemTime = SystemClock.elapsedRealtime();
		firstTime = systemTime + (firstTime - current);
		
		AlarmManager mAlarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, DaemonReceiver.class);
		intent.setAction(ACTION_RECYCLE);
		// Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent on each call, so
		// calling schedule again replaces the existing alarm instead of adding a second one.
		PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, firstTime,
				DAY, pIntent);
	}

	/**
	 * Hash of the bare name from parseBareName. Equal bare names give equal ids. Different names
	 * can still collide, because hashCode is not unique.
	 */
	public static int getNotifyId(String account) {
		int id = AccountUtil.parseBareName(account).hashCode();
		return id;
	}

	/**
	 * Starts an asynchronous GET and stores the returned messages before it calls
	 * callback.onSuccess with the raw body. Any parse or store failure goes to callback.onFailure.
	 */
	private static void enqueueMessagePull(final Context context,
			String Url, 
			final String userId, 
			final boolean isGroup,
			final PullCallBack callback) {
		
		// A null callback is rejected with IllegalAccessError before any request is made.
		if (callback == null) {
			throw new IllegalAccessError("Invalid null callback!");
		}
			
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder().url(Url).build();
		// OkHttp runs this callback on its dispatcher thread. The record inserts and the
		// PullCallBack methods therefore run off the caller's thread.
		client.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Request request, IOException e) {
				if (callback != null) {
					callback.onFailure(null);
				}
			}

			@Override
			public void onResponse(Response response) throws IOException {
				byte[] data = null;
				data = response.body().bytes();
				String format = "utf-8";
				String result = new String(data, format);
				if (!isGroup) {
					MessageList list = MessageList.build(result, false, userId);
					if(list != null && list.isSuccessful()) {
						List<ChatMessage> dataList = list.getMessages();
						for (ChatMessage message : dataList) {
							String from = AccountUtil.parseBareName(message
									.getFrom());
							String to = AccountUtil.parseBareName(message.getTo());
							// A message whose sender and recipient have the same bare name,
							// ignoring case, is neither stored nor reported on its own.
							if(!from.equalsIgnoreCase(to)) {
								UserMessageRecord.insertRecord(context, message);
								// Type 1 messages also record basic user info for the recipient,
								// passing an empty string as the first value.
								if(1 == message.getType()) {
									UserRecord.insertBasicUserInfo(context, "", to);
								}
							}
						}
						if(callback != null) {
							callback.onSuccess(result);
						}
					} else {
						if(callback != null){
							callback.onFailure(result);
						}
					}
				} else {
					// A JSON parse failure leaves hasGroup true, so parsing goes on. A total of
					// "0" skips storing and calls onSuccess.
					boolean hasGroup = true;
					try {
						if(new JSONObject(result).getString("total").equals("0")){
							hasGroup=false;
						}else{
							hasGroup=true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if(hasGroup){
					MessageList list = MessageList.build(result, true, userId);
					if(list != null && list.isSuccessful()) {
						List<ChatMessage> dataList = list.getMessages();
						for (ChatMessage message : dataList) {
							GroupMessageRecord.insertRecord(context, message);
							// Type 2 messages register their group. bizType is parsed as an int,
							// or 1000 is used when bizType is empty. A non-numeric bizType makes
							// Integer.valueOf throw NumberFormatException.
							if(2 == message.getType()) {
								if(!TextUtils.isEmpty(message.getBizType())){
									GroupRecord.insertBasicGroupInfo(context, "",
											message.getGroupId().substring(0,
													message.getFrom().lastIndexOf("@")),Integer.valueOf(message.getBizType()));
								}else{
									GroupRecord.insertBasicGroupInfo(context, "",
											message.getGroupId().substring(0,
													message.getFrom().lastIndexOf("@")),1000);
								}
							}
						}
						if(callback != null) {
							callback.onSuccess(result);
						}
					} else {
						if(callback != null){
							callback.onFailure(result);
						}
					}} else if(callback != null) {
						callback.onSuccess(result);
					}
				}
			}
		});
	}
	
	/**
	 * Follows the same flow as enqueueMessagePull, with two differences. Group replies get no
	 * "total" pre-check. A successful list that is null or empty goes to onFailure with the body,
	 * not to onSuccess.
	 */
	private static void enqueueMessagePullChecked(final Context context,
			String Url, 
			final String userId, 
			final boolean isGroup,
			final PullCallBack callback) {
		
		if (callback == null) {
			throw new IllegalAccessError("Invalid null callback!");
		}
			
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder().url(Url).build();
		client.newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Request request, IOException e) {
				if (callback != null) {
					callback.onFailure(null);
				}
			}

			@Override
			public void onResponse(Response response) throws IOException {
				byte[] data = null;
				data = response.body().bytes();
				String format = "utf-8";
				String result = new String(data, format);
				if (!isGroup) {
					MessageList list = MessageList.build(result, false, userId);
					if(list != null && list.isSuccessful()) {
						List<ChatMessage> dataList = list.getMessages();
						// An empty page counts as a failure here, unlike in enqueueMessagePull.
						if(dataList != null && dataList.size() > 0) {
							for (ChatMessage message : dataList) {
								String from = AccountUtil.parseBareName(message
										.getFrom());
								String to = AccountUtil.parseBareName(message.getTo());
								if(!from.equalsIgnoreCase(to)) {
									UserMessageRecord.insertRecord(context, message);
									if(1 == message.getType()) {
										UserRecord.insertBasicUserInfo(context, "", to);
									}
								}
							}
							if(callback != null) {
								callback.onSuccess(result);
							}
						} else {
							if(callback != null) {
								callback.onFailure(result);
							}
						}
					} else {
						if(callback != null){
							callback.onFailure(result);
						}
					}
				} else {
					MessageList list = MessageList.build(result, true, userId);
					if(list != null && list.isSuccessful()) {
						List<ChatMessage> dataList = list.getMessages();
						// Same empty-list rule for groups. A page with no group messages reports
						// onFailure.
						if(dataList != null && dataList.size() > 0) {
							for (ChatMessage message : dataList) {
								GroupMessageRecord.insertRecord(context, message);
								if(2 == message.getType()) {
									if(!TextUtils.isEmpty(message.getBizType())){
										GroupRecord.insertBasicGroupInfo(context, "",
												message.getGroupId().substring(0,
														message.getFrom().lastIndexOf("@")),Integer.valueOf(message.getBizType()));
									}else{
										GroupRecord.insertBasicGroupInfo(context, "",
												message.getGroupId().substring(0,
														message.getFrom().lastIndexOf("@")),1000);
									}
								}
							}
							if(callback != null) {
								callback.onSuccess(result);
							}
						} else {
							if(callback != null) {
								callback.onFailure(result);
							}
						}
					} else {
						if(callback != null){
							callback.onFailure(result);
						}
					}
				}
			}
		});
	}

	/**
	 * Pulls single-chat history before from, asynchronously. An empty successful page still
	 * reports onSuccess.
	 */
	public static void pullBefore(Context context, final String userId,
			String from, final PullCallBack callback) {
		String Url = API.getPullBeforeUrl(context, userId, from);
		enqueueMessagePull(context, Url, userId, false, callback);
	}

	public static void pullAfter(Context context, final String userId,
			final PullCallBack callback) {
		String Url = API.getPullAfterUrl(context, userId);
		enqueueMessagePull(context, Url, userId, false, callback);
	}
	
	public static void pullGroupAfter(Context context, final String userId,
			String groupId, final PullCallBack callback) {
		String Url = API.getPullGroupAfterUrl(context, userId);
		enqueueMessagePull(context, Url, userId, true, callback);
	}

	/**
	 * The checked variant of pullAfter: an empty result reports onFailure.
	 */
	public static void pullMessageAfter(Context context, final String userId,
			final PullCallBack callback) {
		String Url = API.getPullMessageAfterUrl(context, userId);
		enqueueMessagePullChecked(context, Url, userId, false, callback);
	}
	
	/**
	 * The checked variant of pullGroupAfter: an empty result reports onFailure.
	 */
	public static void pullGroupMessageAfter(Context context, final String userId,
			String groupId, final PullCallBack callback) {
		String Url = API.getPullGroupMessageAfterUrl(context, userId);
		enqueueMessagePullChecked(context, Url, userId, true, callback);
	}

	/**
	 * byte[]转换成string
	 */
	public static String bytesToString(byte[] b) {
		// Turns each byte into one char by a plain cast, with no charset decoding. 65 gives 'A'.
		// Negative bytes are sign-extended, so -1 gives U+FFFF.
		StringBuffer result = new StringBuffer("");
		int length = b.length;
		for (int i = 0; i < length; i++) {
			result.append((char) (b[i]));
		}
		return result.toString();
	}

	/**
	 * Blocking pull of single-chat messages and then group messages, parsed and stored like the
	 * asynchronous helpers. It returns true only when both replies parse as successful.
	 */
	public static boolean pullChatAndGroupChatMessage(Context context,
			String Url,String groupUrl, final String userId) {
		byte[] data = null;
		String format = "utf-8";
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder().url(Url).build();
		Request groupRequest = new Request.Builder().url(groupUrl).build();
		boolean chatStatus= false;
		boolean groupStatus = false;
		Response response;
		try {
			// execute blocks the calling thread. On Android this must not be the main thread.
			response = client.newCall(request).execute();
			if (response.isSuccessful()) {
				data = response.body().bytes();
				String result = new String(data, format);
				MessageList list = MessageList.build(result, false, userId);
				if(list != null && list.isSuccessful()) {
					List<ChatMessage> dataList = list.getMessages();
					for (ChatMessage message : dataList) {
						String from = AccountUtil.parseBareName(message
								.getFrom());
						String to = AccountUtil.parseBareName(message.getTo());
						if(!from.equalsIgnoreCase(to)) {
							UserMessageRecord.insertRecord(context, message);
							if(1 == message.getType()) {
								UserRecord.insertBasicUserInfo(context, "", to);
							}
						}
					}
					chatStatus = true;
				} else {
					chatStatus = false;
				}
			}else{
				// On a non-2xx reply the body is not read, so it is closed here to release the
				// connection. bytes() closes it on the success path.
				response.body().close();
				chatStatus = false;
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			chatStatus = false;
		}
		
		try {
			// The group pull runs even when the chat pull failed, so group messages are stored on
			// their own.
			Response groupResponse = client.newCall(groupRequest).execute();
			if (groupResponse.isSuccessful()) {
				data = groupResponse.body().bytes();
				String result = new String(data, format);
				MessageList list = MessageList.build(result, true, userId);
				if(list != null && list.isSuccessful()) {
					List<ChatMessage> dataList = list.getMessages();
					for (ChatMessage message : dataList) {
						GroupMessageRecord.insertRecord(context, message);
						if(2 == message.getType()) {
							if(!TextUtils.isEmpty(message.getBizType())){
								GroupRecord.insertBasicGroupInfo(context, "",
										message.getGroupId().substring(0,
												message.getFrom().lastIndexOf("@")),Integer.valueOf(message.getBizType()));
							}else{
								GroupRecord.insertBasicGroupInfo(context, "",
										message.getGroupId().substring(0,
												message.getFrom().lastIndexOf("@")),1000);
							}
						}
					}
					groupStatus = true;
				}
			} else {
				groupResponse.body().close();
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Both pulls have already run, so the non-short-circuit & changes nothing. The result is
		// false if either one failed.
		return chatStatus & groupStatus;
	}
	
	/**
	 * Blocking pull of single-chat messages that stores them and returns a map from recipient bare
	 * name to bizType for type 1 messages. The map is empty if the request or the parse fails.
	 */
	public static HashMap<String,String> pullLoginChatMessage(Context context,String Url, final String userId){
		HashMap<String,String> chatTypeManager = new HashMap<String,String>();
		byte[] data = null;
		String format = "utf-8";
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder().url(Url).build();
		Response response;
		try {
			response = client.newCall(request).execute();
			if (response.isSuccessful()) {
				data = response.body().bytes();
				String result = new String(data, format);
				MessageList list = MessageList.build(result, false, userId);
				if(list != null && list.isSuccessful()) {
					List<ChatMessage> dataList = list.getMessages();
					for (ChatMessage message : dataList) {
						String from = AccountUtil.parseBareName(message
								.getFrom());
						String to = AccountUtil.parseBareName(message.getTo());
						if(!from.equalsIgnoreCase(to)) {
							UserMessageRecord.insertRecord(context, message);
							if(1 == message.getType()) {
								UserRecord.insertBasicUserInfo(context, "", to);
								// A later message to the same recipient overwrites the earlier
								// bizType.
								chatTypeManager.put(to, message.getBizType());
							}
						}
					}
				}
			} else {
				response.body().close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return chatTypeManager;
	}
	/**
	 * Blocking group pull that stores the messages and returns a map of group key to bizType for
	 * type 2 messages. The map is empty on any failure.
	 */
	public static HashMap<String,String> pullLoginGroupChatMessage(Context context,String groupUrl,String userId){
		HashMap<String,String> chatTypeManager = new HashMap<String,String>();
		byte[] data = null;
		String format = "utf-8";
		OkHttpClient client = new OkHttpClient();
		Request groupRequest = new Request.Builder().url(groupUrl).build();
		try {
			Response groupResponse = client.newCall(groupRequest).execute();
			if (groupResponse.isSuccessful()) {
				data = groupResponse.body().bytes();
				String result = new String(data, format);
				MessageList list = MessageList.build(result, true, userId);
				if(list != null && list.isSuccessful()) {
					List<ChatMessage> dataList = list.getMessages();
					for (ChatMessage message : dataList) {
						GroupMessageRecord.insertRecord(context, message);
						if(2 == message.getType()) {
							if(!TextUtils.isEmpty(message.getBizType())){
								GroupRecord.insertBasicGroupInfo(context, "",
										message.getGroupId().substring(0,
												message.getFrom().lastIndexOf("@")),Integer.valueOf(message.getBizType()));
							}else{
								GroupRecord.insertBasicGroupInfo(context, "",
										message.getGroupId().substring(0,
												message.getFrom().lastIndexOf("@")),1000);
							}
							// The key uses the same substring that was passed to
							// insertBasicGroupInfo, so map keys match the stored group entries.
							chatTypeManager.put(message.getGroupId().substring(0,
									message.getFrom().lastIndexOf("@")), message.getBizType());
						}
					}
				}
				
				
			} else {
				groupResponse.body().close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return chatTypeManager;
	}

}
