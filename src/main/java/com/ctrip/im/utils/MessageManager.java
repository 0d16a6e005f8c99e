/*
 * Pulls chat history from the backend page by page and stores it in the local database, for both
 * one-to-one and group conversations. There are two modes: an asynchronous one driven by HTTP
 * callbacks, and a blocking one with a 10-second timeout. pullMessagesFromServer walks the stored
 * conversations and hands each "chat" or "groupchat" conversation to the matching async puller,
 * with a start time taken from its saved sync timestamp. For each page of up to 50 messages,
 * entries already stored are skipped by msgId, system messages go through doSystemMessage, and the
 * rest are rebuilt with MessageFactory, marked read or unread and inserted; a full page triggers
 * the next request from the returned lastMessageTimestamp. The async pullers then notify message
 * and conversation observers, which may be a RemoteCallbackList for other processes or an
 * in-process CTChatClient.MessageObserver.
 */
package com.ctrip.im.utils;

import android.content.Context;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import com.ctrip.im.CTChatClient;
import com.ctrip.im.CTChatMessageUtil;
import com.ctrip.im.callback.CTChatResultCallBack;
import com.ctrip.im.callback.CtripHTTPCallback;
import com.ctrip.im.chatenum.ConversationType;
import com.ctrip.im.chatenum.MessagePlayStatus;
import com.ctrip.im.message.MessageFactory;
import com.ctrip.im.message.MessageType;
import com.ctrip.im.model.CTChatThreadInfo;
import com.ctrip.im.orm.ChatThreadRecord;
import com.ctrip.im.orm.GroupMessageRecord;
import com.ctrip.im.orm.SyncDataTimestampRecord;
import com.ctrip.im.orm.UserMessageRecord;
import com.ctrip.im.rest.CTChatRequestAPI;
import com.ctrip.im.rest.ChatRestConfig;
import com.ctrip.im.rest.CtripHttpClient;
import com.ctrip.im.service.CTChatMessage;
import com.ctrip.im.service.CTConversationInfo;
import com.ctrip.im.service.ChatMessage;
import com.ctrip.im.service.aidl.IChatMessageObserver;
import com.ctrip.im.syscfg.SyncDataTimestampInfo;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.LogUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息管理器，主要用于从后端拉取消息
 */
public class MessageManager {
	/**
	 * Created lazily by getInstance; after destroy clears it, the next getInstance builds a new
	 * instance that reads the context and user id again.
	 */
	private static MessageManager instance = null;

	/**
	 * Data-type value under which message sync timestamps are read from SyncDataTimestampRecord
	 * and written through SyncDataManager.updateSyncDataTimestampInfo.
	 */
	public final static int MESSAGE_DATATYPE = 2;

	/**
	 * Minimum gap between two syncs of one conversation, in milliseconds: 15 * 1000 = 15000, that
	 * is 15 seconds. pullMessagesFromServer passes it to isAfterMinSyncTime.
	 */
	public final static long MESSAGE_MIN_SYNC_TIME = 15 * 1000;

	/**
	 * Synchronized, so concurrent first calls still create a single instance.
	 */
	public static synchronized MessageManager getInstance() {
		if (instance == null) {
			instance = new MessageManager();
		}
		return instance;
	}

	/**
	 * Taken once from CommonUtil at construction and passed to the message, group and sync record
	 * calls in this class.
	 */
	private Context context;

	/**
	 * Logged-in user id. The pullers re-read it from CommonUtil when it is empty or differs
	 * case-insensitively, so a change of login is picked up without rebuilding the singleton.
	 */
	private String userId;

	private MessageManager() {
		this.context = CommonUtil.getContext();
		this.userId = CommonUtil.getUserId();
	}

	/**
	 * Only drops the static reference. HTTP callbacks already in flight keep their captured outer
	 * instance and keep using its context and userId.
	 */
	public static void destroy() {
		instance = null;
	}

	/**
	 * 从后端分批拉取指定用户下所有的消息
	 */
	public void pullMessagesFromServer(final Object messageObserver, final Object conversationObserver) {
		// Walks the locally stored conversations and starts one background pull per conversation.
		// The pulls are asynchronous, so the elapsed time logged in finally covers dispatch only,
		// not the network work or the database writes. Both observers are opaque Objects passed on
		// unchanged to the notify helpers.
		LogUtils.d("enter pullMessagesFromServer method");
		// Here the id is refreshed only when it is empty; the per-conversation pullers also
		// refresh it when it no longer matches the current login.
		if (TextUtils.isEmpty(this.userId)) {
			userId = CommonUtil.getUserId();
		}

		long startSyncMsgTime = System.currentTimeMillis();
		// 获取当前用户下的所有会话
		List<CTConversationInfo> list = ConversationManager.getInstance()
				.queryConversationListFromDB(false);
		// A null or empty list skips the whole block, including finally, so neither the sync-time
		// log nor the setSyncDataByUid flag is touched.
		if (null != list && list.size() > 0) {
			// A single try wraps the whole loop, so an exception while handling one conversation
			// stops dispatch for all the ones after it.
			try {
				for (CTConversationInfo info : list) {
					if (info != null) {
						long conversationId = info.getId();
						String type = info.getType();
						String lastSyncTime = null;
						// Sync info is keyed by conversation id, message data type and user. When
						// it is null the conversation has no saved sync, so the 15-second gate is
						// skipped and the conversation is always pulled.
						SyncDataTimestampInfo dtInfo = SyncDataTimestampRecord
								.querySyncDateInfo(context, conversationId,
										MESSAGE_DATATYPE, userId);

						String lastSyncTimestamp = null;
						if (dtInfo != null) {
							lastSyncTimestamp = dtInfo.getTimestamp();
							lastSyncTime = dtInfo.getLastSyncTime();
							// 判断最近一次同步离现在的时间间隔，若大于最小的时间间隔，则从后端同步信息
							if (!SyncDataManager.getInstance().isAfterMinSyncTime(
									lastSyncTime, MESSAGE_MIN_SYNC_TIME)) {
								// Synced too recently, so no request is sent for this conversation
								// in this pass.
								continue;
							}
						}

						// Converts the stored timestamp string into the server's long form. A
						// result of 0 is treated as having no start point and is replaced below by
						// getTimestampBefore14.
						long lastSyncTimestampServer = SyncDataManager.getInstance()
								.getLastSyncTimestampServer(lastSyncTimestamp);

						// The type is compared case-insensitively. Conversations whose type is
						// neither "groupchat" nor "chat" are not pulled.
						if ("groupchat".equalsIgnoreCase(type)) {
							// 获取某一个群聊下，这个群的最后消息的时间
							if (lastSyncTimestampServer == 0) {
								lastSyncTimestampServer = SyncDataManager.getInstance()
										.getTimestampBefore14();
							}
							pullAsyncGroupMessagesByConversation(info, lastSyncTimestampServer,
									messageObserver, conversationObserver);
						} else if ("chat".equalsIgnoreCase(type)) {
							// 获取某一个单聊下，这个用户跟这个会话的最新的最后一条消息的时间戳 
							if (lastSyncTimestampServer == 0) {
								lastSyncTimestampServer = SyncDataManager.getInstance()
										.getTimestampBefore14();
							}
							pullAsyncMessagesByConversation(info, lastSyncTimestampServer,
									messageObserver, conversationObserver);
						}
					}
				}
			} catch (Exception e) {
				LogUtils.e("pullMessagesFromServer error; message = " + e.getMessage());
				CTChatLogWriteUtil.logExceptionMessage(e, "pullMessagesFromServer");
			} finally {
				// 记录从后端同步数据的耗时
				CTChatLogWriteUtil.logSynchronizetime(startSyncMsgTime, "message");
				// Once this flag is set, the page handlers honour the server's isread field for
				// messages from other users. While it is false, every pulled message is stored as
				// read (and, in the async paths, as played).
				if (!SyncDataManager.getInstance().getIsSyncDataByUid()) {
					SyncDataManager.getInstance().setSyncDataByUid(true);
				}
			}
		}
	}

	/**
	 * 分页拉取一对一消息（异步）
	 */
	public void pullAsyncMessagesByConversation(final CTConversationInfo info, final long beginMsgTime,
			final Object messageObserver, final Object conversationObserver) {
		// Requests one page of up to 50 one-to-one messages after beginMsgTime. Storage,
		// notifications and the request for the next page all happen later, in the HTTP callback.
		// Each call builds its own messages list, so each page produces its own notification
		// round.
		if (info == null) {
			return;
		}
		if (TextUtils.isEmpty(this.userId)
				|| !this.userId.equalsIgnoreCase(CommonUtil.getUserId())) {
			this.userId = CommonUtil.getUserId();
		}

		// 判断传递过来的会话和当前已登录的用户是否是同一个对象
		final String ownerId = info.getOwnerId();
		// Conversations owned by someone other than the current user are ignored, so no request is
		// sent for them.
		if (!ownerId.equalsIgnoreCase(this.userId)) {
			return;
		}

		final long conversationId = info.getId();
		final long startTime = System.currentTimeMillis();
		final String apiPerformanceName = "getMamConversationMessages";
		// Holds only the messages successfully inserted from this page. It feeds the thread-info
		// request and both observer notifications.
		final List<CTChatMessage> messages = new ArrayList<CTChatMessage>();
		final String owner = ownerId;
		// 组装请求对应的消息的URL
		final String partnerId = info.getPartnerId();
		String url = ChatRestConfig.getMamConversationMessagesUrl();
		Map<String, Object> bodyMap = new HashMap<String, Object>();
		bodyMap.put("head", CtripHttpClient.buildRequestHead());
		// pageSize must stay equal to the 50 in the len == 50 check below. That check is the only
		// way the handler decides whether another page may exist.
		bodyMap.put("pageSize", 50L);
		bodyMap.put("partnerJid", partnerId);
		bodyMap.put("direction", "next");
		bodyMap.put("beginMsgTime", beginMsgTime);
		JSONObject bodyObj = CtripHttpClient.mapToJsonObject(bodyMap);
		// Returns immediately. Everything after this point runs later, when the request fails or a
		// response arrives.
		CtripHttpClient.asyncPostJson(url, bodyObj.toString(), new CtripHTTPCallback() {

			@Override
			public void onFailure(Request request, IOException e) {
				// Nothing is retried here and the sync timestamp is left unchanged, so a later
				// pullMessagesFromServer starts again from the same beginMsgTime.
				LogUtils.d("enter pullAsyncMessagesByConversation onFailure method;");
				// Log一下接口的耗时
				CTChatLogWriteUtil.logApiPerformance(apiPerformanceName, startTime, 0);
			}

			@Override
			public void onResponse(Response response) {
				// 解析返回的HTTP协议的body中的内容(JSON字符串)
				try {
					// Logged with status 1 as soon as any response arrives, before its body has
					// been parsed or checked.
					CTChatLogWriteUtil.logApiPerformance(
							apiPerformanceName, startTime, 1);

					byte[] byteStr = response.body().bytes();
					String body = new String(byteStr, "utf-8");
					// The inner catch handles JSON and database errors, updating the
					// conversation's activity time before logging. Failures while reading the body
					// go to the outer catch instead.
					try {
						JSONObject jsonObj = new JSONObject(body);
						// getLong and getJSONArray throw rather than return a default when their
						// key is missing, so a response without these fields goes straight to the
						// inner catch.
						long lastMessageTimestamp = jsonObj
								.getLong("lastMessageTimestamp");
						JSONArray messageList = jsonObj.getJSONArray("messages");
						// Ownership is checked again because the login may have changed while the
						// request was in flight. If it no longer matches, the page is dropped
						// without touching any sync state.
						if (info.getOwnerId().equalsIgnoreCase(
								CommonUtil.getUserId())) {
							if ((null == messageList)
									|| (messageList.length() == 0)) {
								// Empty page: only the sync timestamp moves to
								// lastMessageTimestamp. There is no activity update, no
								// notification and no further request.
								SyncDataManager.getInstance()
										.updateSyncDataTimestampInfo(
												MESSAGE_DATATYPE, conversationId,
												lastMessageTimestamp);
							} else {
								// 将返回的消息转化为对象，并将消息存储到数据库中
								int len = messageList.length();
								JSONObject msg = null;
								for (int i = 0; i < len; i++) {
									msg = messageList.getJSONObject(i);
									String msgId = msg.getString("msgId");

									// Skips messages whose msgId is already stored, and system
									// messages that doSystemMessage has stored or consumed.
									// Because of the short-circuit, doSystemMessage runs only for
									// new ids.
									if (UserMessageRecord.isMessageExist(context, msgId)
											|| doSystemMessage(context, owner, msg,
													ConversationType.chat)) {
										continue;
									}

									// 消息内容类型
									int msgtype = msg.optInt("msgtype",
											MessageType.UNKNOW.getValue());

									// 从对象中获取消息的JSON去组装成对应的消息类型
									JSONObject jsonObject = new JSONObject();
									// Rebuilds the message under the field names MessageFactory
									// reads (tid, from, to, body, ts and so on). ts falls back to
									// the current time in milliseconds when createTime is absent.
									jsonObject.put("tid",
											msg.optString("msgId", ""));
									jsonObject.put("msgtype", msgtype);
									jsonObject.put("from",
											msg.optString("fromJid", ""));
									jsonObject.put("to",
											msg.optString("toJid", ""));
									jsonObject.put("body",
											msg.optString("messageBody", ""));
									jsonObject.put("bizType",
											msg.optString("bizType", ""));
									jsonObject.put("threadId",
											msg.optString("threadId", ""));
									jsonObject.put("ts",
											msg.optString("createTime",
													System.currentTimeMillis() + ""));
									ChatMessage message = MessageFactory.create(jsonObject, false);

									// Only CUSTOM, SYS_CUSTOM and AUDIO are forced after creation;
									// every other type keeps what the factory assigned.
									if (MessageType.CUSTOM.getValue() == msgtype) {
										message.setContentType(MessageType.CUSTOM);
									} else if (MessageType.SYS_CUSTOM.getValue() == msgtype) {
										message.setContentType(MessageType.SYS_CUSTOM);
									} else if (MessageType.AUDIO.getValue() == msgtype) {
										message.setContentType(MessageType.AUDIO);
									}

									// Read state comes from the server only when the sync flag is
									// set and the sender's bare name is not the owner. Example: a
									// message from another user with isread false and the flag set
									// becomes UNREAD and UNPLAY. With the flag unset, or for the
									// owner's own message, it becomes READ and PLAY.
									if ((SyncDataManager.getInstance()
											.getIsSyncDataByUid())
											&& !(ownerId.equalsIgnoreCase(AccountUtil
													.parseBareName(message.getFrom())))) {
										// 取“是否已读”字段
										if (msg.optBoolean("isread", false)) {
											message.setRead(ChatMessage.READ);
											message.setPlay(MessagePlayStatus.PLAY.getValue());
										} else {
											message.setRead(ChatMessage.UNREAD);
											message.setPlay(MessagePlayStatus.UNPLAY.getValue());
										}
									} else {
										message.setRead(ChatMessage.READ);
										message.setPlay(MessagePlayStatus.PLAY.getValue());
									}

									// Only a positive insert id adds the message to the
									// notification list. A non-positive result is logged and the
									// message is left out.
									if (UserMessageRecord.insertRecord(context, message) > 0) {
										messages.add(CTChatMessageUtil.toCTChatMessage(message));
									} else {
										LogUtils.d("message = " + msg.toString());
									}
								}
								LogUtils.d("enter pullAsyncMessagesByConversation onResponse method; len = " + len);
								// 检测是否有更多的消息，调用接口，要求必须传入每页的消息数量，此处直接根据每页的消息数量，就可以计算出是否有更多的消息
								if (len == 50L) {
									pullAsyncMessagesByConversation(info,
											lastMessageTimestamp, messageObserver,
											conversationObserver);
								}

								// 同步好一个会话下的所有的消息之后，更新这个会话的最后消息的时间
								ConversationManager.getInstance()
										.updateConversationActivityTime(context, info);

								// 为消息请求线程信息
								if (messages.size() > 0) {
									// Only the last inserted message of the page is checked for
									// missing thread info.
									requestThreadInfoIfMissing(messages.get(messages.size() - 1));
								}

								// 接口调用返回后通知消息观察者
								if (messageObserver != null) {
									notifyMessageListObservers(messageObserver,
											messages);
								}

								// 消息接口调用返回后通知会话观察者，保证消息的未读数也是最新的
								if (conversationObserver != null) {
									notifyConversationObservers(conversationObserver,
											messages);
								}

								// 同时更新会话的sync_data_timestamp_info表的最后时间戳的相关的信息
								if (info != null) {
									// The timestamp is saved only after the page is stored. An
									// exception earlier leaves the old start point, so the page is
									// fetched again and the msgId check filters the repeats.
									SyncDataManager.getInstance()
											.updateSyncDataTimestampInfo(
													MESSAGE_DATATYPE,
													conversationId,
													lastMessageTimestamp);
								}
							}
						}

					} catch (Exception e) {
						// 更新当前会话的最后活跃时间
						ConversationManager.getInstance()
								.updateConversationActivityTime(context, info);
						LogUtils.e("pullAsyncMessagesByConversation error; message = "
								+ e.getMessage());
						CTChatLogWriteUtil.logExceptionMessage(e,
								"pullAsyncMessagesByConversation");
					}
				} catch (Throwable throwable) {
					// Rethrows anything from reading or decoding the body, including checked
					// IOException, without wrapping it.
					throw rethrowUnchecked(throwable);
				}
			}

			// T is inferred as an unchecked type at the call site, so a checked Throwable can be
			// thrown undeclared. The RuntimeException return type only lets the caller write
			// throw; the method never returns normally.
			private <T extends Throwable> RuntimeException rethrowUnchecked(
					Throwable throwable) throws T {
				throw (T) throwable;
			}
		});
	}

	/**
	 * 处理单聊、群聊的系统消息。
	 * 
	 * @param context
	 * @param cOwner
	 * @param msg
	 * @param conversationType
	 * @return 该消息作为系统消息处理时返回true
	 */
	private boolean doSystemMessage(Context context, String cOwner, JSONObject msg, ConversationType conversationType) {
		// Returns true when the caller should not store the message as an ordinary one. Codes
		// 1004, 1005, 1021 and 1022 return true without anything being stored. Codes 1001, 1002,
		// 1003, 1006 and 1007 are stored here, but only when the receiver matches cOwner. Every
		// other case returns false, as does any exception.
		if (TextUtils.isEmpty(userId) || !userId.equalsIgnoreCase(CommonUtil.getUserId())) {
			userId = CommonUtil.getUserId();
		}
		try {
			// getString throws when messageBody is missing; the catch below then returns false,
			// and the caller stores the message normally.
			String body = msg.getString("messageBody");
			
			String msgId = msg.optString("msgId", "");
			String from = msg.optString("fromJid", "");
			String to = msg.optString("toJid", "");
			String bizType = msg.optString("bizType", "");
			String createTime = msg.optString("createTime", System.currentTimeMillis() + "");
			// Keeps the text before the last '@', so "bob@host" gives "bob". Without an '@',
			// lastIndexOf returns -1 and substring throws, which ends in a false result.
			String cSender = from.substring(0, from.lastIndexOf("@"));
			String cReceiver = to.substring(0, to.lastIndexOf("@"));
			LogUtils.d("enter doSystemMessage body = " + body);
			// 判断是否是系统消息，利用消息协议中的msgtype (type是系统消息类型)
			String btype = "" + msg.optInt("msgtype", MessageType.UNKNOW.getValue());
			LogUtils.d("enter doSystemMessage msgType = " + btype);
			
			boolean systemMsgObject = false;
			
			// The outer condition excludes the five stored codes; the else-if further down handles
			// exactly those five.
			if (!"1001".equalsIgnoreCase(btype) && !"1002".equalsIgnoreCase(btype)
					&& !"1003".equalsIgnoreCase(btype) && !"1006".equalsIgnoreCase(btype)
					&& !"1007".equalsIgnoreCase(btype)) {
				if ("1004".equalsIgnoreCase(btype) || "1005".equalsIgnoreCase(btype)) {
					// 群删除与解散的消息，不作为普通消息处理
					systemMsgObject = true;
				} else if ("1021".equalsIgnoreCase(btype) || "1022".equalsIgnoreCase(btype)) {
					// 收到了系统发送的消息
					systemMsgObject = true;
				} else {
					LogUtils.d("enter doSystemMessage btype = " + btype);
				}
			} else if (!TextUtils.isEmpty(cReceiver) && cReceiver.equalsIgnoreCase(cOwner)) {
				JSONObject bodyObj = new JSONObject(body);
				// Uses the body's tip field, falling back to the default text when the body has
				// none.
				String tip = bodyObj.optString("tip", "示例应用");
				Message event = new Message();
				event.setMsgId(msgId);
				event.setTip(tip);
				event.setBizType(bizType);
				event.setTs(createTime);
				ChatMessage chatMessage;
				
				// Codes other than 1007 build the event from tip alone. For 1007 the tip is
				// replaced by JSON text when isPresent is true, read from the nested "content"
				// object if present, otherwise from the body itself.
				if (!"1007".equalsIgnoreCase(btype) ){
					// 组装成对应的事件消息
					chatMessage = MessageFactory.buildGroupMessageEvent(MessageType.TEXT, cSender, cReceiver, event);
				} else {
					if (bodyObj.has("content")) {
						JSONObject contenObj = bodyObj.getJSONObject("content");
						if (contenObj.optBoolean("isPresent", false)) {
							event.setTip(contenObj.toString());
						}
					} else {
						if (bodyObj.optBoolean("isPresent", false)) {
							event.setTip(bodyObj.toString());
						}
					}
					chatMessage = MessageFactory.buildGroupMessageEvent(MessageType.TEXT, cSender, cReceiver, event);
				}
				
				// 设置消息类型
				if ("1007".equalsIgnoreCase(btype)) {
					if (conversationType == ConversationType.group_chat) {
						chatMessage.setType(ChatMessage.GROUP_CHAT);
					} else {
						chatMessage.setType(ChatMessage.CHAT);
					}
				} else {
					chatMessage.setType(ChatMessage.EVENT);
				}
				
				// parseInt cannot fail here, because btype was built from an int.
				chatMessage.setContentType(MessageType.fromValue(Integer.parseInt(btype)));
				chatMessage.setRead(ChatMessage.READ);
				
				// The insert result is not checked; once this branch runs the method returns true
				// even if the row was not written.
				if (conversationType == ConversationType.group_chat) {
					GroupMessageRecord.insertRecord(context, chatMessage, chatMessage.getBody());
				} else {
					UserMessageRecord.insertRecord(context, chatMessage, chatMessage.getBody());
				}
				systemMsgObject = true;
			}
			
			return systemMsgObject;
		} catch (Exception e) {
			// Logged at debug level; the false return lets the caller carry on with ordinary
			// processing.
			LogUtils.d("doSystemMessage error; message = " + e.getMessage());
			CTChatLogWriteUtil.logExceptionMessage(e, "doSystemMessage");
		}
		return false;
	}

	/**
	 * 分页拉取群消息（异步）
	 */
	public void pullAsyncGroupMessagesByConversation(final CTConversationInfo info,
			final long beginMsgTime, final Object messageObserver,
			final Object conversationObserver) {
		// Group counterpart of the one-to-one async puller. The differences: the rebuilt JSON has
		// no "to", the receiver is set to the owner, and the sender is read with
		// parseGroupChatSender. doSystemMessage also gets the current userId, and a single try
		// covers the whole response.
		if (info == null) {
			return;
		}
		if (TextUtils.isEmpty(this.userId)
				|| !this.userId.equalsIgnoreCase(CommonUtil.getUserId())) {
			this.userId = CommonUtil.getUserId();
		}

		final String ownerId = info.getOwnerId();
		if (!ownerId.equalsIgnoreCase(this.userId)) {
			return;
		}

		final long conversationId = info.getId();
		final long startTime = System.currentTimeMillis();
		final String partnerId = info.getPartnerId();
		final String apiPerformanceName = "getGroupConversationMessages";
		final List<CTChatMessage> messages = new ArrayList<CTChatMessage>();

		String url = ChatRestConfig.getGroupConversationMessagesUrl();
		Map<String, Object> bodyMap = new HashMap<String, Object>();
		bodyMap.put("head", CtripHttpClient.buildRequestHead());
		bodyMap.put("pageSize", 50L);
		bodyMap.put("partnerJid", partnerId);
		bodyMap.put("direction", "next");
		bodyMap.put("beginMsgTime", beginMsgTime);
		JSONObject bodyObj = CtripHttpClient.mapToJsonObject(bodyMap);
		CtripHttpClient.asyncPostJson(url, bodyObj.toString(), new CtripHTTPCallback() {

			@Override
			public void onFailure(Request request, IOException e) {
				LogUtils.d("enter pullAsyncGroupMessagesByConversation onFailure method");
				// Log一下接口的耗时
				CTChatLogWriteUtil.logApiPerformance(apiPerformanceName, startTime, 0);
			}

			@Override
			public void onResponse(Response response) {
				// This single catch also handles IOException from reading the body, so nothing is
				// rethrown, and the activity time is updated for any failure.
				try {
					CTChatLogWriteUtil.logApiPerformance(apiPerformanceName,
							startTime, 1);
					// 解析返回的HTTP协议的body中的内容(JSON字符串)
					byte[] byteStr = response.body().bytes();
					String body = new String(byteStr, "utf-8");
					JSONObject jsonObj = new JSONObject(body);
					long lastMessageTimestamp = jsonObj.getLong("lastMessageTimestamp");
					JSONArray messageList = jsonObj.getJSONArray("messages");

					// For an empty page nothing changes here; unlike the one-to-one path, the sync
					// timestamp is not advanced.
					if ((null != messageList) && (messageList.length() != 0)) {
						// 将返回的消息转化为对象，并将消息存储到数据库中
						int len = messageList.length();
						JSONObject msg = null;
						// Checked on every response, because the login may have changed since the
						// request was sent.
						if (info.getOwnerId().equalsIgnoreCase(CommonUtil.getUserId())) {
							for (int i = 0; i < len; i++) {
								msg = messageList.getJSONObject(i);
								String msgId = msg.getString("msgId");

								// The group message table is used for duplicate checks, and
								// doSystemMessage stores 1007-type events as GROUP_CHAT.
								if (GroupMessageRecord.isMessageExist(context, msgId)
										|| doSystemMessage(context, userId, msg, ConversationType.group_chat)) {
									continue;
								}

								// 消息内容类型
								int msgtype = msg.optInt("msgtype",
										MessageType.UNKNOW.getValue());

								// 从对象中获取消息的JSON去组装成对应的消息类型
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("tid", msg.optString("msgId", ""));
								jsonObject.put("msgtype", msgtype);
								jsonObject.put("from", msg.optString("fromJid", ""));
								jsonObject.put("body", msg.optString("messageBody", ""));
								jsonObject.put("bizType", msg.optString("bizType", ""));
								jsonObject.put("threadId", msg.optString("threadId", ""));
								jsonObject.put("ts",
										msg.optString("createTime",
												System.currentTimeMillis() + ""));
								// The rebuilt JSON carries no "to", so the receiver is set
								// explicitly to the conversation owner right after creation.
								ChatMessage message = MessageFactory.create(jsonObject, true);
								// 群消息的接收方设为当前用户
								message.setTo(ownerId);

								if (MessageType.CUSTOM.getValue() == msgtype) {
									message.setContentType(MessageType.CUSTOM);
								} else if (MessageType.SYS_CUSTOM.getValue() == msgtype) {
									message.setContentType(MessageType.SYS_CUSTOM);
								} else if (MessageType.AUDIO.getValue() == msgtype) {
									message.setContentType(MessageType.AUDIO);
								}

								// 如果不是自己发的消息
								if ((SyncDataManager.getInstance().getIsSyncDataByUid())
										&& !(ownerId.equalsIgnoreCase(AccountUtil
												.parseGroupChatSender(message.getFrom())))) {
									// 取“是否已读”字段
									if (msg.optBoolean("isread", false)) {
										message.setRead(ChatMessage.READ);
										message.setPlay(MessagePlayStatus.PLAY.getValue());
									} else {
										message.setRead(ChatMessage.UNREAD);
										message.setPlay(MessagePlayStatus.UNPLAY.getValue());
									}
								} else {
									message.setRead(ChatMessage.READ);
									message.setPlay(MessagePlayStatus.PLAY.getValue());
								}

								// Only inserts with a positive id go into the list used for
								// notifications.
								long messageBackId = GroupMessageRecord.insertRecord(context, message);
								// 数据正常插入到数据库中，将CTChatMessage放到List中，用于接口调用返回后的通知
								if (messageBackId > 0) {
									messages.add(CTChatMessageUtil.toCTChatMessage(message));
								} else {
									LogUtils.d("message = " + msg.toString());
								}

							}

							// 检测是否有更多的消息，每页的数量是50，此处直接根据每页的数量计算
							if (len == 50L) {
								// The next page is requested before this page's notifications and
								// timestamp update, so the two callbacks may finish in either
								// order.
								pullAsyncGroupMessagesByConversation(info,
										lastMessageTimestamp, messageObserver,
										conversationObserver);
							}
							// 同步好一个会话下的所有的消息之后，更新这个会话的最后消息的时间
							ConversationManager.getInstance()
									.updateConversationActivityTime(context, info);
							
							// 为消息请求线程信息
							if (messages != null && messages.size() > 0) {
								requestThreadInfoIfMissing(messages.get(messages.size() - 1));
							}
							// 接口调用返回后通知消息观察者
							if (messageObserver != null) {
								notifyMessageListObservers(messageObserver, messages);
							}
							// 消息接口调用返回后通知会话观察者，保证消息的未读数也是最新的
							if (conversationObserver != null) {
								notifyConversationObservers(conversationObserver, messages);
							}
							// 同时更新会话的sync_data_timestamp_info表的最后时间戳的相关的信息
							if (info != null) {
								// Saves the new start point for the next pullMessagesFromServer
								// pass.
								SyncDataManager.getInstance()
										.updateSyncDataTimestampInfo(MESSAGE_DATATYPE,
												conversationId, lastMessageTimestamp);
							}
						}
					}
				} catch (Exception e) {
					// 更新当前会话的最后活跃时间
					ConversationManager.getInstance()
							.updateConversationActivityTime(context, info);
					// On any failure only the activity time is updated; the sync timestamp keeps
					// its old value, so the same page is requested next time.
					CTChatLogWriteUtil.logExceptionMessage(e,
							"pullAsyncGroupMessagesByConversation");
				}
			}
		});
	}
	
	/**
	 * 分页拉取群消息
	 * 
	 * @param info
	 * @param beginMsgTime
	 */
	public void pullSyncGroupMessagesByConversation(CTConversationInfo info, long beginMsgTime) {
		// Blocking group puller that runs on the calling thread with a 10-second timeout. It sends
		// no observer notifications and requests no thread info. Only CUSTOM is forced as a
		// content type, and the play status is not set. Each full page recurses after its
		// timestamp is saved, so stack depth grows by one frame per page.
		LogUtils.d("enter pullSyncGroupMessagesByConversation method");
		if (TextUtils.isEmpty(this.userId)
				|| !this.userId.equalsIgnoreCase(CommonUtil.getUserId())) {
			this.userId = CommonUtil.getUserId();
		}

		// Only the emptiness of userId is checked; the owner of info is not compared with the
		// current user on this path.
		if (info == null || TextUtils.isEmpty(userId)) {
			return;
		}

		long conversationId = info.getId();
		String ownerId = info.getOwnerId();
		String partnerId = info.getPartnerId();
		final List<CTChatMessage> messages = new ArrayList<CTChatMessage>();

		String url = ChatRestConfig.getGroupConversationMessagesUrl();
		Map<String, Object> bodyMap = new HashMap<String, Object>();
		bodyMap.put("head", CtripHttpClient.buildRequestHead());
		bodyMap.put("pageSize", 50L);
		bodyMap.put("partnerJid", partnerId);
		bodyMap.put("direction", "next");
		bodyMap.put("beginMsgTime", beginMsgTime);
		JSONObject bodyObj = CtripHttpClient.mapToJsonObject(bodyMap);
		String timeoutSecond = "10"; // 请求超时，超过10秒

		// The timeout is 10, per the comment on the previous line seconds. A null response or body
		// means nothing is done at all, not even the activity-time update.
		Response response = CtripHttpClient.syncPostJsonWithTimeout(url, bodyObj.toString(), Integer.parseInt(timeoutSecond));

		if (response != null && response.body() != null) {
			try {
				byte[] byteStr = response.body().bytes();
				String body = new String(byteStr, "utf-8");
				JSONObject jsonObj = new JSONObject(body);

				long lastMessageTimestamp = jsonObj.getLong("lastMessageTimestamp");
				JSONArray messageList = jsonObj.getJSONArray("messages");
				// This return exits inside the try, so an empty page leaves both the activity time
				// and the sync timestamp unchanged.
				if ((null == messageList) || (messageList.length() == 0)) {
					return;
				}
				// 将返回的消息转化为对象，并将消息存储到数据库中
				int len = messageList.length();
				JSONObject msg = null;
				for (int i = 0; i < len; i++) {
					msg = messageList.getJSONObject(i);
					String msgId = msg.getString("msgId");

					if (GroupMessageRecord.isMessageExist(context, msgId)
							|| doSystemMessage(context, ownerId, msg, ConversationType.group_chat)) {
						continue;
					}

					// 消息内容类型
					int msgtype = msg.optInt("msgtype",
							MessageType.UNKNOW.getValue());

					// 从对象中获取消息的JSON去组装成对应的消息类型
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("tid", msg.optString("msgId", ""));
					jsonObject.put("msgtype", msgtype);
					jsonObject.put("from", msg.optString("fromJid", ""));
					jsonObject.put("body", msg.optString("messageBody", ""));
					jsonObject.put("bizType", msg.optString("bizType", ""));
					jsonObject.put("threadId", msg.optString("threadId", ""));
					jsonObject.put("ts", msg.optString("createTime",
									System.currentTimeMillis() + ""));
					ChatMessage message = MessageFactory.create(jsonObject, true);
					// 群消息的接收方设为当前会话的所有者
					message.setTo(ownerId);

					if (MessageType.CUSTOM.getValue() == msgtype) {
						message.setContentType(MessageType.CUSTOM);
					}

					// 如果不是自己发的消息
					if ((SyncDataManager.getInstance().getIsSyncDataByUid())
							&& !(ownerId.equalsIgnoreCase(AccountUtil
									.parseGroupChatSender(message.getFrom())))) {
						// 取“是否已读”字段
						if (msg.optBoolean("isread", false)) {
							// Only the read flag is set; the play status keeps whatever
							// MessageFactory gave it.
							message.setRead(ChatMessage.READ);

						} else {
							message.setRead(ChatMessage.UNREAD);
						}
					} else {
						message.setRead(ChatMessage.READ);

					}

					long messageBackId = GroupMessageRecord.insertRecord(context, message);
					// 数据正常插入到数据库中，将CTChatMessage放到List中，用于接口调用返回后的通知
					if (messageBackId > 0) {
						messages.add(CTChatMessageUtil.toCTChatMessage(message));
					} else {
						LogUtils.d("message = " + msg.toString());
					}
				}

				// 同步好一个会话下的所有的消息之后，更新这个会话的最后消息的时间
				ConversationManager.getInstance().updateConversationActivityTime(context, info);

				// 同时更新sync_data_timestamp_info表的最后时间戳的相关的信息
				if (info != null) {
					// Saved before recursing, so the next page, and any later pull, starts from
					// this page's lastMessageTimestamp.
					SyncDataManager.getInstance().updateSyncDataTimestampInfo(MESSAGE_DATATYPE, conversationId, lastMessageTimestamp);
				}

				// Same 50-per-page rule as the async pullers; an exactly full final page costs one
				// extra request that returns empty.
				if (len == 50L) {
					pullSyncGroupMessagesByConversation(info, lastMessageTimestamp);
				}

			} catch (Exception e) {
				// 更新当前会话的最后活跃时间
				ConversationManager.getInstance().updateConversationActivityTime(context, info);
				CTChatLogWriteUtil.logExceptionMessage(e, "pullSyncGroupMessagesByConversation");
				LogUtils.e("pullSyncGroupMessagesByConversation error; message = " + e.getMessage());
			}
		}
	}

	/**
	 * 分页拉取一对一消息（同步）
	 */
	public void pullSyncMessagesByConversation(CTConversationInfo info, long beginMsgTime) {
		// Blocking one-to-one counterpart of pullSyncGroupMessagesByConversation. It uses the user
		// message table, keeps the server's "to", and reads the sender with parseBareName. The
		// conversation owner is not compared with the current user.
		if (info == null) {
			return;
		}
		if (TextUtils.isEmpty(this.userId)
				|| !this.userId.equalsIgnoreCase(CommonUtil.getUserId())) {
			this.userId = CommonUtil.getUserId();
		}

		long conversationId = info.getId();
		String ownerId = info.getOwnerId();
		String partnerId = info.getPartnerId();
		final List<CTChatMessage> messages = new ArrayList<CTChatMessage>();

		String url = ChatRestConfig.getMamConversationMessagesUrl();
		Map<String, Object> bodyMap = new HashMap<String, Object>();
		bodyMap.put("head", CtripHttpClient.buildRequestHead());
		bodyMap.put("pageSize", 50L);
		bodyMap.put("partnerJid", partnerId);
		bodyMap.put("direction", "next");
		bodyMap.put("beginMsgTime", beginMsgTime);
		JSONObject bodyObj = CtripHttpClient.mapToJsonObject(bodyMap);
		String timeoutSecond = "10"; // 请求超时，超过10秒

		Response response = CtripHttpClient.syncPostJsonWithTimeout(url,
				bodyObj.toString(), Integer.parseInt(timeoutSecond));

		// A null response or body ends the call silently, with no activity-time or timestamp
		// update.
		if (response != null && response.body() != null) {
			try {
				byte[] byteStr = response.body().bytes();
				String body = new String(byteStr, "utf-8");
				JSONObject jsonObj = new JSONObject(body);

				long lastMessageTimestamp = jsonObj.getLong("lastMessageTimestamp");
				JSONArray messageList = jsonObj.getJSONArray("messages");

				// An empty page returns from inside the try, leaving the activity time and
				// timestamp untouched.
				if ((null == messageList) || (messageList.length() == 0)) {
					return;
				}
				// 将返回的消息转化为对象，并将消息存储到数据库中
				int len = messageList.length();
				JSONObject msg = null;
				for (int i = 0; i < len; i++) {
					msg = messageList.getJSONObject(i);
					String msgId = msg.getString("msgId");

					if (UserMessageRecord.isMessageExist(context, msgId)
							|| doSystemMessage(context, ownerId, msg, ConversationType.chat)) {
						continue;
					}

					// 消息内容类型
					int msgtype = msg.optInt("msgtype",
							MessageType.UNKNOW.getValue());

					// 从对象中获取消息的JSON去组装成对应的消息类型
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("tid", msg.optString("msgId", ""));
					jsonObject.put("msgtype", msgtype);
					jsonObject.put("from", msg.optString("fromJid", ""));
					jsonObject.put("to", msg.optString("toJid", ""));
					jsonObject.put("body", msg.optString("messageBody", ""));
					jsonObject.put("bizType", msg.optString("bizType", ""));
					jsonObject.put("threadId", msg.optString("threadId", ""));
					jsonObject.put("ts", msg.optString("createTime",
									System.currentTimeMillis() + ""));
					ChatMessage message = MessageFactory.create(jsonObject, false);

					// Only CUSTOM is forced here; SYS_CUSTOM and AUDIO keep the factory's type,
					// unlike in the async path.
					if (MessageType.CUSTOM.getValue() == msgtype) {
						message.setContentType(MessageType.CUSTOM);
					}

					// 如果不是自己发的消息
					if ((SyncDataManager.getInstance().getIsSyncDataByUid())
							&& !(ownerId.equalsIgnoreCase(AccountUtil.parseBareName(message
									.getFrom())))) {
						// 取“是否已读”字段
						if (msg.optBoolean("isread", false)) {
							message.setRead(ChatMessage.READ);

						} else {
							message.setRead(ChatMessage.UNREAD);
						}
					} else {
						message.setRead(ChatMessage.READ);

					}

					long messageBackId = UserMessageRecord.insertRecord(context, message);
					// 数据正常插入到数据库中，将CTChatMessage放到List中，用于接口调用返回后的通知
					if (messageBackId > 0) {
						messages.add(CTChatMessageUtil.toCTChatMessage(message));
					} else {
						LogUtils.d("message = " + msg.toString());
					}
				}

				// 同步好一个会话下的所有的消息之后，更新这个会话的最后消息的时间
				ConversationManager.getInstance().updateConversationActivityTime(context, info);

				// 同时更新sync_data_timestamp_info表的最后时间戳的相关的信息
				if (info != null) {
					// Saved before the recursive call below, so a failure on a later page keeps
					// the progress made so far.
					SyncDataManager.getInstance().updateSyncDataTimestampInfo(MESSAGE_DATATYPE, conversationId, lastMessageTimestamp);
				}

				if (len == 50L) {
					// Recursion runs on the same thread and waits for the next page to finish.
					pullSyncMessagesByConversation(info, lastMessageTimestamp);
				}

			} catch (Exception e) {
				CTChatLogWriteUtil.logExceptionMessage(e, "pullSyncMessagesByConversation");
				LogUtils.e("pullSyncMessagesByConversation error; message = " + e.getMessage());

				// 更新当前会话的最后活跃时间
				ConversationManager.getInstance().updateConversationActivityTime(context, info);
			}
		}
	}

	/**
	 * 接口调用返回后通知消息观察者
	 * 
	 * @param messageObserver
	 * @param list
	 */
	private void notifyMessageListObservers(Object messageObserver,
			List<CTChatMessage> list) {
		// Handles two observer kinds: a RemoteCallbackList of cross-process observers, or one
		// in-process CTChatClient.MessageObserver. Any other object, or a null list, is ignored.
		// An empty list is still delivered.
		if ((messageObserver != null) && (list != null)) {
			if (messageObserver instanceof RemoteCallbackList) {
				// 远程对象的回调
				RemoteCallbackList<IChatMessageObserver> callbackList = (RemoteCallbackList<IChatMessageObserver>) messageObserver;
				try {
					// 开始循环遍历所有注册的消息监听器
					int len = callbackList.beginBroadcast();
					for (int i = 0; i < len; i++) {
						IChatMessageObserver mObserver = callbackList.getBroadcastItem(i);
						if (mObserver != null) {
							// Each observer has its own try, so a failing or dead remote observer
							// does not stop delivery to the rest.
							try {
								mObserver.notifyMessageList(list);
							} catch (RemoteException e) {
								LogUtils.d("processPacket RemoteException");
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} finally {
					// 根据beginBroadcast的调用，必须要有一个finishBroadcast的调用
					callbackList.finishBroadcast();
				}
			} else if (messageObserver instanceof CTChatClient.MessageObserver) {
				// An in-process observer is called directly on the current thread, with exceptions
				// logged.
				try {
					// 本地对象可直接回调，不需要复杂的遍历
					((CTChatClient.MessageObserver) messageObserver).notifyMessageList(list);
				} catch (Exception e1) {
					LogUtils.e("notifyConversationObserver error; message = "
							+ e1.getMessage());
				}
			}
		}
	}

	/**
	 * 消息接口调用返回后通知会话观察者，保证消息的未读数也是最新的
	 * 
	 * @param conversationObserver
	 * @param list
	 */
	private void notifyConversationObservers(Object conversationObserver,
			List<CTChatMessage> list) {
		// The conversation is looked up from the first message only, since each list passed here
		// comes from a single conversation's page. It is wrapped in a one-element list for
		// ConversationManager; an empty list sends nothing.
		if ((conversationObserver != null) && (list != null) && list.size() > 0) {
			CTConversationInfo conversationByMessage = ConversationManager.getInstance()
					.getConversationByMessage(list.get(0), false);
			List<CTConversationInfo> cList = new ArrayList<CTConversationInfo>();
			cList.add(conversationByMessage);
			ConversationManager.getInstance().notifyConversationObserver(conversationObserver, cList);
		}
	}
	
	/**
	 * 本地没有消息对应的线程信息时，向后端请求
	 */
	private void requestThreadInfoIfMissing(CTChatMessage msg) {
		// A request is made only when the message has a thread id and no local thread record
		// exists. The callback only logs the error code, and nothing else in this class reads the
		// result.
		if (msg != null && !TextUtils.isEmpty(msg.getThreadId())
				&& !ChatThreadRecord.isThreadInfoExist(CommonUtil.getContext(), msg.getThreadId())) {
			CTChatRequestAPI.requestMessageThreadInfo(msg.getThreadId(), new CTChatResultCallBack<CTChatThreadInfo>() {

				@Override
				public void onResult(ErrorCode errorCode, CTChatThreadInfo result, Exception e) {
					LogUtils.d("requestMessageThreadInfo errorCode = " + errorCode);
				}
				
			});
		}
	}
}
