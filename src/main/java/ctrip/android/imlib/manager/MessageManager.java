/*
 * Pulls single-chat and group-chat message history from the server page by page, stores new
 * messages in the local message database and reports them to observers. pullMessagesFromServer
 * walks every stored conversation and picks a start time from its msgSyncAt value, or a fallback.
 * It then hands each conversation to the single or group pull method, which posts an asynchronous
 * JSON request. Each response is checked against the message store for duplicates, filtered
 * through doSystemMessage, turned into Message entities and inserted. A full page of 100 triggers
 * another request from the returned lastMessageTimestamp, and msgSyncAt is then advanced on a
 * database handler so the next pull resumes there. A separate per-conversation listener registry
 * lets callers receive sync status through notifyMessageSyncListener.
 */
package ctrip.android.imlib.manager;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import ctrip.android.imlib.CTChatClient;
import ctrip.android.imlib.callback.CTChatResultCallBack;
import ctrip.android.imlib.callback.CtripHTTPCallback;
import ctrip.android.imlib.chatenum.ConversationType;
import ctrip.android.imlib.chatenum.MessageDirection;
import ctrip.android.imlib.chatenum.MessagePlayStatus;
import ctrip.android.imlib.chatenum.MessageReceivedStatus;
import ctrip.android.imlib.chatenum.MessageSendStatus;
import ctrip.android.imlib.chatenum.MessageType;
import ctrip.android.imlib.sdk.db.entity.Message;
import ctrip.android.imlib.framework.chatdb.store.CTChatConversationDbStore;
import ctrip.android.imlib.framework.chatdb.store.CTChatMessageDbStore;
import ctrip.android.imlib.framework.chatdb.store.CTChatThreadDbStore;
import ctrip.android.imlib.model.CTChatThreadInfo;
import ctrip.android.imlib.model.CTConversationInfo;
import ctrip.android.imlib.network.CtripHttpClient;
import ctrip.android.imlib.network.request.CTChatRequestAPI;
import ctrip.android.imlib.network.request.ChatRestConfig;
import ctrip.android.imlib.service.CTChatMessage;
import ctrip.android.imlib.utils.AccountUtil;
import ctrip.android.imlib.utils.CTChatLogWriteUtil;
import ctrip.android.imlib.utils.CommonUtil;
import ctrip.android.imlib.utils.LogUtils;
import ctrip.foundation.util.DateUtil;
import ctrip.foundation.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide singleton; every pull method reads the cached ownerId field and may overwrite it
 * from CommonUtil.getUserId() when the logged-in user differs.
 */
public class MessageManager {

	public static final String LAST_MESSAGES_SYNC_TIME = "LAST_MESSAGES_SYNC_TIME";
	public static final int MESSAGE_DATATYPE = 2;
	/**
	 * 15 * 1000 milliseconds, that is 15 seconds.
	 */
	public static final long MESSAGE_MIN_SYNC_TIME = 15 * 1000;
	/**
	 * Page size sent with every pull request; a response holding exactly this many messages is
	 * taken to mean more remain, so another page is requested. It is a long, so the int page
	 * length is widened for the comparison.
	 */
	private static final long COMMON_PAGE_SIZE = 100;
	private static MessageManager mMessageManager;
	/**
	 * Listeners are keyed by lower-cased conversation id, one per id. The maps are static but
	 * recreated by the constructor, so building a new instance after destroy() drops every
	 * registered listener.
	 */
	private static ArrayMap<String, OnConversactionMessageSyncListener> singleChatMessageSyncListeners;
	private static ArrayMap<String, OnConversactionMessageSyncListener> groupChatMessageSyncListeners;
	private Context mContext;
	/**
	 * Cached id of the logged-in user. Each pull method compares it with CommonUtil.getUserId()
	 * and reloads it when it is empty or differs, so account switches are picked up without
	 * rebuilding the singleton.
	 */
	private String ownerId;

	private MessageManager() {
		mContext = CommonUtil.getContext();
		ownerId = CommonUtil.getUserId();
		singleChatMessageSyncListeners = new ArrayMap<>();
		groupChatMessageSyncListeners = new ArrayMap<>();
	}

	/**
	 * Creates the instance lazily under the class lock, so concurrent first calls still build only
	 * one.
	 */
	public static synchronized MessageManager getInstance() {
		if (mMessageManager == null) {
			mMessageManager = new MessageManager();
		}
		return mMessageManager;
	}

	/**
	 * Clears the singleton reference, so the next getInstance() builds a fresh one with the
	 * current context, user id and empty listener maps.
	 */
	public static void destroy() {
		mMessageManager = null;
	}

	/**
	 * Keeps at most one listener per conversation: a second call for the same id, in any letter
	 * case, replaces the first. Empty ids and types other than chat and group_chat are ignored.
	 */
	public synchronized void addMessageSyncListener(ConversationType type, String conversationId, OnConversactionMessageSyncListener listener) {
		if (!TextUtils.isEmpty(conversationId)) {
			LogUtil.d("chat_hot", "addMessageSyncListener");
			// Lower-casing here and in the remove and notify methods makes keys case-insensitive,
			// e.g. "Abc" and "abc" reach the same entry.
			conversationId = conversationId.toLowerCase();
			if (type == ConversationType.chat) {
				singleChatMessageSyncListeners.put(conversationId, listener);
			} else if (type == ConversationType.group_chat) {
				groupChatMessageSyncListeners.put(conversationId, listener);
			}
		}
	}

	public synchronized void removeMessageSyncListener(ConversationType type, String conversationId) {
		if (!TextUtils.isEmpty(conversationId)) {
			LogUtil.d("chat_hot", "removeMessageSyncListener");
			conversationId = conversationId.toLowerCase();
			if (type == ConversationType.chat) {
				singleChatMessageSyncListeners.remove(conversationId);
			} else if (type == ConversationType.group_chat) {
				groupChatMessageSyncListeners.remove(conversationId);
			}
		}
	}

	/**
	 * Looks up the listener for the lower-cased id in the map chosen by type and calls it on the
	 * calling thread. A null status, an empty id or an unsupported type returns quietly, and an id
	 * with no listener does nothing.
	 */
	public void notifyMessageSyncListener(ConversationType type, String conversationId, MessageSyncStatus status) {
		if (status == null
				|| (type != ConversationType.group_chat && type != ConversationType.chat)
				|| TextUtils
				.isEmpty(conversationId)) {
			return;
		}

		conversationId = conversationId.toLowerCase();
		OnConversactionMessageSyncListener listener;

		if (type == ConversationType.group_chat) {
			listener = groupChatMessageSyncListeners.get(conversationId);

		} else {
			listener = singleChatMessageSyncListeners.get(conversationId);
		}
		if (listener != null) {
			LogUtil.d("chat_hot", "call back");
			listener.onSyncStatusChanged(type, conversationId, status);
		}
	}

	/**
	 * Both observers are untyped and only checked when results arrive; either may be null. The
	 * method returns once every request is posted, before any response is handled.
	 */
	public void pullMessagesFromServer(Object messageObserver, Object conversationObserver) {
		LogUtils.d("enter pullMessagesFromServer method");

		if (TextUtils.isEmpty(ownerId)) {
			ownerId = CommonUtil.getUserId();
		}

		// Start of the duration written by logSynchronizetime in the finally block; it covers only
		// the dispatch loop, not the asynchronous responses.
		long syncTime = System.currentTimeMillis();

		List<CTConversationInfo> conversationList = CTChatConversationDbStore
				.instance().allConversations();
		// With no stored conversations, nothing is requested and no sync time is logged.
		if (conversationList != null && conversationList.size() > 0) {
			// One try wraps the whole loop, so an exception for one conversation skips every
			// conversation after it.
			try {
				for (CTConversationInfo conversation : conversationList) {
					if (conversation != null) {
						String type = conversation.getType();
						String msgSyncAt = conversation.getMsgSyncAt();
						// msgSyncAt holds the server time of the last synced page, written back by
						// the pull methods; getLastSyncTimestampServer turns it into the request
						// start time.
						long beginMsgTime = SyncDataManager.getInstance()
								.getLastSyncTimestampServer(msgSyncAt);
						// Types are compared case-insensitively; conversations of any other type
						// are not pulled.
						if ("groupchat".equalsIgnoreCase(type)) {
							// A zero start time means there is no usable sync point, so
							// getTimestampBefore14 supplies the start time instead.
							if (beginMsgTime == 0) {
								beginMsgTime = SyncDataManager.getInstance()
										.getTimestampBefore14();
							}
							pullAsyncGroupMessagesByConversation(conversation,
									beginMsgTime, messageObserver, conversationObserver);
						} else if ("chat".equalsIgnoreCase(type)) {
							if (beginMsgTime == 0) {
								beginMsgTime = SyncDataManager.getInstance()
										.getTimestampBefore14();
							}
							pullAsyncMessagesByConversation(conversation,
									beginMsgTime, messageObserver, conversationObserver);
						}
					}
				}
			} catch (Exception e) {
				LogUtils.e("pullMessagesFromServer error; message = " + e.getMessage());
				CTChatLogWriteUtil.logExceptionMessage(e,
						"pullMessagesFromServer");
			} finally {
				CTChatLogWriteUtil.logSynchronizetime(syncTime,
						"message");
			}
		}
	}

	//拉取单聊
	public void pullAsyncMessagesByConversation(final CTConversationInfo conversation,
												final long beginMsgTime, final Object messageObserver,
												final Object conversationObserver) {
		// Posts one page request for a single-chat conversation. The response handler stores new
		// messages, requests the next page when this one is full and advances msgSyncAt. A null
		// conversation returns without a request.
		if (conversation == null) {
			return;
		}

		// Refreshes the cached user id when it is empty or belongs to another account, so the
		// ownership test below compares against the current login.
		if (TextUtils.isEmpty(ownerId) || !ownerId.equalsIgnoreCase(CommonUtil.getUserId())) {
			ownerId = CommonUtil.getUserId();
		}

		// Conversations owned by a different account are skipped. getOwnerId() is dereferenced, so
		// a conversation with a null owner throws here.
		if (!conversation.getOwnerId().equalsIgnoreCase(ownerId)) {
			return;
		}

		final String conversationId = String.valueOf(conversation.getId());
		final String currentUserId = conversation.getOwnerId();
		final String partnerId = conversation.getPartnerId();
		final List<CTChatMessage> addMessageList = new ArrayList<CTChatMessage>();

		// The request body carries the header, page size 100, the partner id, direction "next" and
		// beginMsgTime, asking for messages after that time.
		final String url = ChatRestConfig.getMamConversationMessagesUrl();
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("head", CtripHttpClient.buildRequestHead());
		data.put("pageSize", COMMON_PAGE_SIZE);
		data.put("partnerJid", partnerId);
		data.put("direction", "next");
		data.put("beginMsgTime", beginMsgTime);

		JSONObject jsonObject = CtripHttpClient.mapToJsonObject(data);
		String jsonString = jsonObject.toString();

		// Start time for logApiPerformance, which is passed 0 on failure and 1 when a response
		// arrives.
		final long requestStart = System.currentTimeMillis();
		CtripHttpClient.asyncPostJson(url, jsonString, new CtripHTTPCallback() {

			@Override
			public void onFailure(Request request, IOException exception) {
				LogUtils.d("enter pullAsyncMessagesByConversation onFailure method;");
				CTChatLogWriteUtil.logApiPerformance("getMamConversationMessages", requestStart, 0);
			}

			@Override
			public void onResponse(Response response) {
				try {
					CTChatLogWriteUtil.logApiPerformance("getMamConversationMessages",
							requestStart, 1);
					// Reading the body can throw an IOException. That happens outside the inner
					// catch and is rethrown unchanged by sneakyThrow in the outer catch.
					byte[] bytes = response.body().bytes();
					String jsonString = new String(bytes, "utf-8");
					try {
						JSONObject jb = new JSONObject(jsonString);

						// getLong and getJSONArray throw when a field is missing; control then
						// lands in the inner catch and msgSyncAt stays as it was.
						long lastMessageTimestamp = jb.getLong("lastMessageTimestamp");

						JSONArray messages = jb.getJSONArray("messages");


						// Ownership is checked again because the account may change while the
						// request is in flight; a response for a previous user is dropped without
						// storing anything.
						if (conversation.getOwnerId().equalsIgnoreCase(CommonUtil.getUserId())) {

							// On an empty page only the sync point moves, and only when the server
							// returned a positive timestamp; the update is posted to the
							// conversation store's read handler.
							if (messages == null || messages.length() == 0) {

								CTChatConversationDbStore.instance().getReadDbHandler()
										.post(new Runnable() {

											@Override
											public void run() {
												if (lastMessageTimestamp > 0) {
													// The posted task reloads the conversation by
													// partner id, so the write starts from the stored
													// row rather than the object passed in; if no row is
													// stored, nothing is written.
													CTConversationInfo conversationInfo = CTChatConversationDbStore
															.instance().conversationForId(partnerId);
													if (conversationInfo != null) {
														conversationInfo
																.setMsgSyncAt("" + lastMessageTimestamp);
														conversationInfo.setUpdateAt(DateUtil
																.getCurrentCalendar().getTimeInMillis() + "");
														CTChatConversationDbStore.instance().insertConversation(
																conversationInfo);
													}
												}
											}
										});

								return;
							}

							int len = messages.length();
							CTChatMessage currentMessage;
							String fromBareName;
							String toBareName;
							String messagePartnerId;

							for (int i = 0; i < len; i++) {
								JSONObject message = messages.getJSONObject(i);
								String messageId = message
										.getString("msgId");
								// Messages already stored under this msgId are skipped, so
								// overlapping pages do not create duplicates.
								currentMessage = CTChatMessageDbStore.instance()
										.messageForId(messageId);
								if (currentMessage == null) {
									// doSystemMessage consumes system notifications and stores
									// some of them itself. Consumed messages are not added to
									// addMessageList, so observers never hear of them.
									if (doSystemMessage(mContext, currentUserId, message, ConversationType.chat)) {
										continue;
									}

									fromBareName = AccountUtil
											.parseBareName(message.optString("fromJid",
													""));
									toBareName = AccountUtil
											.parseBareName(message.optString("toJid", ""));
									// The conversation id is the other party. With owner "alice",
									// from "alice" and to "bob", the partner is "bob" and the
									// direction is SEND; from "bob" to "alice" also gives partner
									// "bob", with RECEIVE.
									if (currentUserId.equalsIgnoreCase(fromBareName)) {
										messagePartnerId = toBareName;
									} else {
										messagePartnerId = fromBareName;
									}

									Message newMessage = new Message();
									newMessage.setConversationID(messagePartnerId);

									// bizType defaults to an empty string, which makes parseInt
									// throw. The inner catch then ends the page, keeping messages
									// already inserted but leaving msgSyncAt unchanged.
									newMessage
											.setBizType(Integer
													.parseInt(message.optString(
															"bizType", "")));

									if (currentUserId
											.equalsIgnoreCase(fromBareName)) {
										newMessage
												.setIoType(MessageDirection.SEND
														.getValue());
									} else {
										newMessage
												.setIoType(MessageDirection.RECEIVE
														.getValue());
									}

									boolean isread = message.optBoolean("isread", false);

									// Read state: the owner's own messages are READ and SENT,
									// received messages flagged isread are READ and PLAY, and all
									// others are UNREAD and UNPLAY.
									if (currentUserId.equalsIgnoreCase(fromBareName) || isread) {
										newMessage
												.setIsRead(MessageReceivedStatus.READ
														.getValue());
										if (currentUserId.equalsIgnoreCase(fromBareName)) {
											newMessage.setStatus(MessageSendStatus.SENT
													.getValue());
										} else {
											newMessage.setStatus(MessagePlayStatus.PLAY.getValue());
										}

									} else {
										newMessage
												.setIsRead(MessageReceivedStatus.UNREAD
														.getValue());
										newMessage.setStatus(MessagePlayStatus.UNPLAY
												.getValue());
									}

									newMessage.setLocalID("-1");
									newMessage.setMessageID(message.optString(
											"msgId", ""));
									newMessage.setMsgBody(message.optString(
											"messageBody", ""));
									newMessage.setMsgFrom(fromBareName);
									newMessage.setMsgTo(toBareName);

									newMessage
											.setMsgType(""
													+ message.optInt("msgtype",
													MessageType.UNKNOW
															.getValue()));
									newMessage.setThreadID(message.optString(
											"threadId", ""));

									long ts = DateUtil.getCurrentCalendar()
											.getTimeInMillis();

									// createTime falls back to the current time in milliseconds
									// when absent; a non-numeric value throws and ends the page as
									// above.
									newMessage.setTimestamp(Long.parseLong(message
											.optString("createTime", "" + ts)));
									newMessage.setDelFlag(0);
									newMessage.setNeedSync(0);
									CTChatMessageDbStore.instance()
											.insertMessageWithEntity(newMessage);

									// Reads the row back so observers get the store's
									// CTChatMessage form; if the read finds nothing, the message
									// is only logged and left out of the notifications.
									CTChatMessage tempMessage = CTChatMessageDbStore
											.instance().messageForId(newMessage.getMessageID());
									if (tempMessage != null) {
										addMessageList.add(tempMessage);
									} else {
										LogUtils.d("message = " + message.toString());
									}
								}
							}

							LogUtils.d("enter pullAsyncMessagesByConversation onResponse method; len = " + len);

							// A full page starts the next request from this response's
							// lastMessageTimestamp. For example, 250 new messages arrive as 100,
							// 100 and 50, and the page of 50 ends the chain. Each page notifies
							// the observers separately.
							if (len == COMMON_PAGE_SIZE) {
								pullAsyncMessagesByConversation(conversation, lastMessageTimestamp, messageObserver, conversationObserver);
							}

							conversation.setUpdateAt(DateUtil
									.getCurrentCalendar().getTimeInMillis()
									+ "");
							conversation.setUpdateAt(DateUtil
									.getCurrentCalendar().getTimeInMillis()
									+ "");

							ConversationManager.getInstance().updateConversationActivityTime(mContext, conversation);

							// Only the last new message's thread is checked, once per page.
							if (addMessageList.size() > 0) {
								CTChatMessage infoMessage = addMessageList
										.get(addMessageList.size() - 1);
								updateThreadInfoIfNeed(infoMessage);
							}
							if (messageObserver != null) {
								notifyObserver(messageObserver,
										addMessageList);
							}
							if (conversationObserver != null) {
								notifyConversationObserver(
										conversationObserver,
										addMessageList);
							}

							// Saves lastMessageTimestamp as msgSyncAt so the next
							// pullMessagesFromServer resumes after this page; like the empty-page
							// case, the write is posted to the read handler.
							if (conversation != null) {
								CTChatConversationDbStore.instance().getReadDbHandler()
										.post(new Runnable() {

											@Override
											public void run() {
												CTConversationInfo conversationInfo = CTChatConversationDbStore
														.instance().conversationForId(partnerId);
												if (conversationInfo != null) {
													conversationInfo
															.setMsgSyncAt("" + lastMessageTimestamp);
													conversationInfo.setUpdateAt(DateUtil
															.getCurrentCalendar().getTimeInMillis() + "");
													CTChatConversationDbStore.instance().insertConversation(
															conversationInfo, false);
												}

											}
										});
							}
						}
					} catch (Exception e) {
						// On a parse or mapping failure, the conversation's activity time is still
						// refreshed before the error is logged.
						conversation.setUpdateAt(DateUtil
								.getCurrentCalendar().getTimeInMillis()
								+ "");
						ConversationManager.getInstance().updateConversationActivityTime(mContext, conversation);

						LogUtils.e("pullAsyncMessagesByConversation error; message = " + e.getMessage());
						CTChatLogWriteUtil.logExceptionMessage(e,
								"pullAsyncMessagesByConversation");
					}
				} catch (Throwable e) {
					// Rethrows anything not handled above, including checked exceptions that
					// onResponse does not declare.
					throw sneakyThrow(e);
				}

			}

			//原样抛出受检异常
			@SuppressWarnings("unchecked")
			private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
				// The cast to a type variable is unchecked, so the original throwable propagates
				// as is. The method never returns; callers write throw sneakyThrow(e) only to
				// satisfy the compiler.
				throw (T) thrown;
			}

		});
	}

	//处理系统消息，返回 true 表示不再按普通消息处理
	private boolean doSystemMessage(Context mContext, String ownerID, JSONObject msg, ConversationType conversationType) {
		// Refreshes the cached ownerId field, while the recipient and actor checks below use the
		// ownerID parameter passed by the caller.
		if (TextUtils.isEmpty(ownerId) || !ownerId.equalsIgnoreCase(CommonUtil.getUserId())) {
			ownerId = CommonUtil.getUserId();
		}
		try {
			boolean isSystemMessage = false;
			// getString throws when messageBody is absent; the catch then returns false, and the
			// message is handled as an ordinary one.
			String body = msg.getString("messageBody");
			String from = AccountUtil.parseBareName(msg.optString("fromJid", ""));
			LogUtils.d("enter doSystemMessage body = " + body);
			// The type is compared as a decimal string built from msgtype, e.g. 1002 becomes
			// "1002"; a missing msgtype gives the value of MessageType.UNKNOW.
			String btype = "" + msg.optInt("msgtype", MessageType.UNKNOW.getValue());
			LogUtils.d("enter doSystemMessage msgType = " + btype);
			// Types 1001 to 1003, 1006 and 1007 are consumed only when addressed to the owner.
			// Otherwise isSystemMessage stays false, and the caller stores the message as an
			// ordinary one.
			if ("1001".equalsIgnoreCase(btype) || "1002".equalsIgnoreCase(btype) || "1003".equalsIgnoreCase(btype)
					|| "1006".equalsIgnoreCase(btype) || "1007".equalsIgnoreCase(btype)) {
				//群操作通知
				String actor = AccountUtil.parseGroupChatSender(msg.optString("fromJid", ""));
				String toBareName = AccountUtil.parseBareName(msg.optString("toJid", ""));
				if (!TextUtils.isEmpty(toBareName) && toBareName.equalsIgnoreCase(ownerID)) {
					//针对具体群聊，过滤掉不是发给自己的消息
					isSystemMessage = true;
					// The body must be JSON, and its "tip" becomes the stored text. A non-JSON
					// body throws, and the catch returns false even though isSystemMessage was
					// already set.
					JSONObject notifyObj = new JSONObject(body);
					String tips = notifyObj.optString("tip");
					if ("1001".equalsIgnoreCase(btype)
							|| "1002".equalsIgnoreCase(btype)
							|| "1003".equalsIgnoreCase(btype)) {
						if (TextUtils.isEmpty(tips)) {
							//升级群组，更换群主，更新群信息，如果没有提示，就不显示到界面上
							return isSystemMessage;
						}
					}
					// For 1007, when the isPresent flag is true, the tip is replaced by the
					// content object as JSON text, or by the whole notification if it has no
					// content. A content object without the flag keeps the tip.
					if ("1007".equalsIgnoreCase(btype)) {
						if (notifyObj.has("content")) {
							JSONObject content = notifyObj.getJSONObject("content");
							if (content.optBoolean("isPresent", false)) {
								tips = content.toString();
							}
						} else if (notifyObj.optBoolean("isPresent", false)) {
							tips = notifyObj.toString();
						}
					}
					// Direction and status follow the actor parsed from fromJid. The owner's own
					// actions are SEND and SENT, others are RECEIVE and PLAY, and both are marked
					// read.
					boolean isSelfSend = ownerID.equalsIgnoreCase(actor);
					Message notifyMessage = new Message();
					// The conversation id is the bare sender, the same key the group pull uses for
					// ordinary group messages.
					notifyMessage.setConversationID(from);
					notifyMessage.setBizType(Integer.parseInt(msg.optString("bizType", "")));
					if (isSelfSend) {
						notifyMessage.setIoType(MessageDirection.SEND.getValue());
					} else {
						notifyMessage.setIoType(MessageDirection.RECEIVE.getValue());
					}
					notifyMessage.setIsRead(MessageReceivedStatus.READ.getValue());
					if (isSelfSend) {
						notifyMessage.setStatus(MessageSendStatus.SENT.getValue());
					} else {
						notifyMessage.setStatus(MessagePlayStatus.PLAY.getValue());
					}
					notifyMessage.setLocalID("-1");
					notifyMessage.setMessageID(msg.optString("msgId", ""));
					notifyMessage.setMsgBody(tips);
					notifyMessage.setMsgFrom(actor);
					notifyMessage.setMsgTo(toBareName);
					notifyMessage.setMsgType("" + msg.optInt("msgtype", MessageType.UNKNOW.getValue()));
					notifyMessage.setThreadID(msg.optString("threadId", ""));
					long ts = DateUtil.getCurrentCalendar().getTimeInMillis();
					notifyMessage.setTimestamp(Long.parseLong(msg.optString("createTime", "" + ts)));
					notifyMessage.setDelFlag(0);
					notifyMessage.setNeedSync(0);
					CTChatMessageDbStore.instance().insertMessageWithEntity(notifyMessage);
				}
			} else if ("1004".equalsIgnoreCase(btype) || "1005".equalsIgnoreCase(btype)) {
				isSystemMessage = true;
			} else if ("1021".equalsIgnoreCase(btype) || "1022".equalsIgnoreCase(btype)) {
				isSystemMessage = true;
			} else {
				// Any other type is an ordinary message, and false is returned.
				LogUtils.d("enter doSystemMessage btype = " + btype);
			}
			return isSystemMessage;
		} catch (Exception e) {
			LogUtils.d("doSystemMessage error; message = " + e.getMessage());
			CTChatLogWriteUtil.logExceptionMessage(e, "doSystemMessage");
			return false;
		}

	}

	/**
	 * Follows the same paging and storage flow as the single-chat pull, with group-specific
	 * differences. The conversation id is the group's bare name from fromJid, and the sender comes
	 * from parseGroupChatSender. If the conversation row is missing when msgSyncAt is written, the
	 * passed-in object is stored instead.
	 */
	public void pullAsyncGroupMessagesByConversation(final CTConversationInfo conversation,
													 final long beginMsgTime, final Object messageObserver,
													 final Object conversationObserver) {
		if (conversation == null) {
			return;
		}

		if (TextUtils.isEmpty(ownerId) || !ownerId.equalsIgnoreCase(CommonUtil.getUserId())) {
			ownerId = CommonUtil.getUserId();
		}

		if (!conversation.getOwnerId().equalsIgnoreCase(ownerId)) {
			return;
		}

		final String conversationId = String.valueOf(conversation.getId());
		final String currentUserId = conversation.getOwnerId();
		final String partnerId = conversation.getPartnerId();

		final List<CTChatMessage> addMessageList = new ArrayList<CTChatMessage>();

		final String url = ChatRestConfig.getGroupConversationMessagesUrl();
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("head", CtripHttpClient.buildRequestHead());
		data.put("pageSize", COMMON_PAGE_SIZE);

		data.put("partnerJid", partnerId);
		data.put("direction", "next");
		data.put("beginMsgTime", beginMsgTime);

		JSONObject jsonObject = CtripHttpClient.mapToJsonObject(data);

		String jsonString = jsonObject.toString();

		final long requestStart = System.currentTimeMillis();
		CtripHttpClient.asyncPostJson(url, jsonString, new CtripHTTPCallback() {

			@Override
			public void onFailure(Request request, IOException exception) {
				LogUtils.d("enter pullAsyncGroupMessagesByConversation onFailure method");
				CTChatLogWriteUtil.logApiPerformance(
						"getGroupConversationMessages", requestStart, 0);
			}

			@Override
			public void onResponse(Response response) {

				try {
					CTChatLogWriteUtil.logApiPerformance(
							"getGroupConversationMessages", requestStart, 1);
					byte[] bytes = response.body().bytes();
					String jsonString = new String(bytes, "utf-8");
					JSONObject jb = new JSONObject(jsonString);

					long lastMessageTimestamp = jb.getLong("lastMessageTimestamp");
					JSONArray messages = jb.getJSONArray("messages");

					// Unlike the single-chat pull, the empty-page update runs before the owner
					// check and is posted to the message store's handler.
					if (messages == null || messages.length() == 0) {
						CTChatMessageDbStore.instance().getReadDbHandler()
								.post(new Runnable() {

									@Override
									public void run() {
										if (lastMessageTimestamp > 0) {
											CTConversationInfo conversationInfo = CTChatConversationDbStore
													.instance().conversationForId(conversation.getPartnerId());
											// Falls back to the passed-in conversation, so the
											// sync point is saved even when no row is stored for
											// it.
											if (conversationInfo == null) {
												conversationInfo = conversation;
											}
											conversationInfo
													.setMsgSyncAt("" + lastMessageTimestamp);
											conversationInfo.setUpdateAt(DateUtil
													.getCurrentCalendar().getTimeInMillis() + "");
											CTChatConversationDbStore.instance().insertConversation(
													conversationInfo);
										}
									}
								});

						return;
					}

					int len = messages.length();
					String fromBareName;
					String toBareName;
					String partnerId;
					String actor;

					// A response that arrives after the account changed is ignored, including the
					// final msgSyncAt update.
					if (conversation.getOwnerId().equalsIgnoreCase(CommonUtil.getUserId())) {
						for (int i = 0; i < len; i++) {
							JSONObject message = messages.getJSONObject(i);
							String messageId = message.getString("msgId");
							CTChatMessage currentMessage = CTChatMessageDbStore.instance()
									.messageForId(messageId);
							if (currentMessage == null) {
								if (doSystemMessage(mContext, currentUserId, message, ConversationType.group_chat)) {
									continue;
								}
								fromBareName = AccountUtil
										.parseBareName(message.optString("fromJid", ""));
								actor = AccountUtil.
										parseGroupChatSender(message.optString("fromJid", ""));
								toBareName = AccountUtil
										.parseBareName(message.optString("toJid", ""));
								// The bare from name is the group, so every message in it keeps
								// the same conversation id whoever wrote it.
								partnerId = fromBareName;

								// The owner's own messages are detected by the group-chat sender
								// (actor), not by the bare from name.
								boolean isSelfSend = currentUserId.equalsIgnoreCase(actor);

								Message newMessage = new Message();
								newMessage.setConversationID(partnerId);
								newMessage
										.setBizType(Integer.parseInt(message.optString(
												"bizType", "")));
								if (isSelfSend) {
									newMessage.setIoType(MessageDirection.SEND
											.getValue());
								} else {
									newMessage
											.setIoType(MessageDirection.RECEIVE.getValue());
								}

								boolean isread = message.optBoolean("isread", false);

								if (isSelfSend || isread) {
									newMessage
											.setIsRead(MessageReceivedStatus.READ
													.getValue());
									if (isSelfSend) {
										newMessage.setStatus(MessageSendStatus.SENT
												.getValue());
									} else {
										newMessage.setStatus(MessagePlayStatus.PLAY.getValue());
									}

								} else {
									newMessage
											.setIsRead(MessageReceivedStatus.UNREAD
													.getValue());
									newMessage.setStatus(MessagePlayStatus.UNPLAY
											.getValue());
								}

								newMessage.setLocalID("-1");
								newMessage.setMessageID(message.optString(
										"msgId", ""));
								newMessage.setMsgBody(message.optString(
										"messageBody", ""));
								newMessage.setMsgFrom(actor);
								newMessage.setMsgTo(toBareName);

								newMessage
										.setMsgType(""
												+ message.optInt("msgtype",
												MessageType.UNKNOW
														.getValue()));
								newMessage.setThreadID(message.optString(
										"threadId", ""));

								long ts = DateUtil.getCurrentCalendar()
										.getTimeInMillis();

								newMessage.setTimestamp(Long.parseLong(message
										.optString("createTime", "" + ts)));
								newMessage.setDelFlag(0);
								newMessage.setNeedSync(0);
								CTChatMessageDbStore.instance()
										.insertMessageWithEntity(newMessage);
								CTChatMessage tempMessage = CTChatMessageDbStore
										.instance().messageForId(newMessage.getMessageID());
								if (tempMessage != null) {
									addMessageList.add(tempMessage);
								} else {
									LogUtils.d("message = " + message.toString());
								}

							}

						}

						// A full page of 100 requests the next group page from
						// lastMessageTimestamp, as in the single-chat pull.
						if (len == COMMON_PAGE_SIZE) {
							pullAsyncGroupMessagesByConversation(conversation, lastMessageTimestamp, messageObserver, conversationObserver);
						}

						ConversationManager.getInstance().updateConversationActivityTime(mContext, conversation);

						if (addMessageList.size() > 0) {
							CTChatMessage infoMessage = addMessageList
									.get(addMessageList.size() - 1);
							updateThreadInfoIfNeed(infoMessage);
						}
						if (messageObserver != null) {
							notifyObserver(messageObserver,
									addMessageList);
						}
						if (conversationObserver != null) {
							notifyConversationObserver(
									conversationObserver,
									addMessageList);
						}

						// Advances msgSyncAt to this page's lastMessageTimestamp even when every
						// message was a duplicate or a system message.
						CTChatMessageDbStore.instance().getReadDbHandler()
								.post(new Runnable() {

									@Override
									public void run() {
										if (conversation != null) {
											CTConversationInfo conversationInfo = CTChatConversationDbStore
													.instance().conversationForId(conversation.getPartnerId());
											if (conversationInfo == null) {
												conversationInfo = conversation;
											}

											conversationInfo.setMsgSyncAt("" + lastMessageTimestamp);
											conversationInfo.setUpdateAt(DateUtil
													.getCurrentCalendar().getTimeInMillis() + "");
											CTChatConversationDbStore.instance().insertConversation(
													conversationInfo);
										}
									}
								});
					}

				} catch (Exception e) {
					// Any failure here, including an IOException from reading the body, refreshes
					// the activity time but leaves msgSyncAt unchanged, so the same range is
					// fetched next time.
					conversation.setUpdateAt(DateUtil.getCurrentCalendar().getTimeInMillis()
							+ "");
					ConversationManager.getInstance().updateConversationActivityTime(mContext, conversation);
					CTChatLogWriteUtil.logExceptionMessage(e,
							"pullAsyncGroupMessagesByConversation");
				}
			}
		});
	}

	/**
	 * Delivers the page only to CTChatClient.MessageObserver instances; other objects are ignored.
	 * Exceptions from the observer are logged, not propagated, and an empty list is still
	 * delivered.
	 */
	private void notifyObserver(Object messageObserver, List<CTChatMessage> messages) {
		if (messageObserver != null && messageObserver instanceof CTChatClient.MessageObserver) {
			try {
				((CTChatClient.MessageObserver) messageObserver).notifyMessageList(messages);
			} catch (Exception e) {
				LogUtils.e("notifyConversationObserver error; message = " + e.getMessage());
			}
		}
	}

	/**
	 * Resolves the conversation from the first message only and passes it on as a one-element
	 * list; a null or empty list notifies nothing.
	 */
	private void notifyConversationObserver(Object conversationObserver, List<CTChatMessage> messages) {

		if (conversationObserver != null && messages != null
				&& messages.size() > 0) {
			CTChatMessage message = messages.get(0);
			CTConversationInfo conversation = ConversationManager
					.getInstance().getConversationByMessage(message, false);
			List<CTConversationInfo> conversations = new ArrayList<CTConversationInfo>();

			conversations.add(conversation);
			ConversationManager.getInstance().notifyConversationObserver(
					conversationObserver, conversations);
		}
	}

	/**
	 * Looks up the message's thread locally and, when it is missing, asks the server for it; the
	 * callback only logs the error code. Messages without a thread id are skipped.
	 */
	private void updateThreadInfoIfNeed(CTChatMessage message) {
		if (message != null && !TextUtils.isEmpty(message.getThreadId())) {
			CTChatThreadInfo thread = CTChatThreadDbStore.instance()
					.threadForId(message.getThreadId());
			if (thread == null) {
				CTChatRequestAPI.requestMessageThreadInfo(message
						.getThreadId(), new CTChatResultCallBack() {

					@Override
					public void onResult(ErrorCode errorCode, Object result, Exception exception) {
						logThreadInfoResult(errorCode, (CTChatThreadInfo) result, exception);
					}

					public void logThreadInfoResult(ErrorCode errorCode, CTChatThreadInfo tInfo, Exception e) {
						LogUtils.d("requestMessageThreadInfo errorCode = " + errorCode);
					}
				});

			}
		}
	}

	/**
	 * Sync states delivered to listeners through notifyMessageSyncListener.
	 */
	public enum MessageSyncStatus {
		START, FINISHED_SUCCESS, FINISHED_FAILED
	}

	/**
	 * Callback registered per conversation with addMessageSyncListener; it receives the
	 * lower-cased conversation id.
	 */
	public interface OnConversactionMessageSyncListener {
		void onSyncStatusChanged(ConversationType type, String conversationId, MessageSyncStatus syncStatus);
	}

}
