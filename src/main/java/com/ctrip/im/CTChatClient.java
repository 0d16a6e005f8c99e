package com.ctrip.im;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import com.ctrip.im.callback.CTChatResultCallBack;
import com.ctrip.im.callback.CTChatResultCallBack.ErrorCode;
import com.ctrip.im.callback.CTChatSendMessageCallBack;
import com.ctrip.im.chatenum.ConversationType;
import com.ctrip.im.chatenum.MessagePlayStatus;
import com.ctrip.im.chatenum.MessageSendStatus;
import com.ctrip.im.exception.CTChatMessageException;
import com.ctrip.im.group.UserGroupInfo;
import com.ctrip.im.listener.OnConnectionStatusChangedListener;
import com.ctrip.im.listener.OnConnectionStatusChangedListener.ConnectionStatus;
import com.ctrip.im.listener.OnConversationChangedListener;
import com.ctrip.im.listener.OnReceiveMessageListener;
import com.ctrip.im.model.CTChatAudioMessage;
import com.ctrip.im.model.CTChatCardMessage;
import com.ctrip.im.model.CTChatGroupInfo;
import com.ctrip.im.model.CTChatGroupMember;
import com.ctrip.im.model.CTChatImageMessage;
import com.ctrip.im.model.CTChatMessageContent;
import com.ctrip.im.model.CTChatThreadInfo;
import com.ctrip.im.model.CTChatUserInfo;
import com.ctrip.im.model.CTLoginInfo;
import com.ctrip.im.model.GroupMemberBean;
import com.ctrip.im.orm.ConversationRecord;
import com.ctrip.im.orm.DatabaseHelper;
import com.ctrip.im.orm.GroupMessageRecord;
import com.ctrip.im.orm.GroupRecord;
import com.ctrip.im.orm.UserBlackListRecord;
import com.ctrip.im.orm.UserGroupRecord;
import com.ctrip.im.orm.UserMessageRecord;
import com.ctrip.im.orm.UserRecord;
import com.ctrip.im.rest.CTChatRequestAPI;
import com.ctrip.im.service.CTChatMessage;
import com.ctrip.im.service.CTConversationInfo;
import com.ctrip.im.service.ChatMessage;
import com.ctrip.im.service.aidl.ICTChatSyncListener;
import com.ctrip.im.service.aidl.IChatMessageObserver;
import com.ctrip.im.service.aidl.IConnectionListener;
import com.ctrip.im.service.aidl.IConversationObserver;
import com.ctrip.im.service.aidl.IXmppFacade;
import com.ctrip.im.user.UserBlackList;
import com.ctrip.im.user.UserInfo;
import com.ctrip.im.utils.CTChatLogWriteUtil;
import com.ctrip.im.utils.CommonUtil;
import com.ctrip.im.utils.ConversationManager;
import com.ctrip.im.utils.GroupManager;
import com.ctrip.im.utils.MessageManager;
import com.ctrip.im.utils.SyncDataManager;
import com.ctrip.im.utils.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.util.LogUtils;

/**
 * Entry point to the chat service. All state lives in static fields: the bound service, the
 * listeners, the handler and the init and login flags. Every CTChatClient instance therefore
 * shares one session and only carries its clientId. Asynchronous calls run one at a time on the
 * single IPC_WORK thread, in the order they were posted.
 */
public class CTChatClient {
	private static IXmppFacade xmppService;

	private static List<OnConnectionStatusChangedListener> connectionStatusListeners;

	private static Map<String, OnReceiveMessageListener> receiveMessageListeners;

	private static Map<String, OnConversationChangedListener> conversationChangedListeners;

	private static MessageObserver messageObserver;

	private static ConversationObserver conversationObserver;

	private static ConnectionListener2 connectionListener;

	private static CTChatSyncListener syncListener;

	private static Handler handler;

	private static boolean initialized = false;

	private static boolean loggedIn = false;

	private static Map<String, CTChatClient> instances = new HashMap<String, CTChatClient>();

	private static String defaultClientId = "ct_chat";

	private String clientId;

	private CTChatClient(String clientId) {
		this.clientId = clientId;
	}

	/**
	 * A null or empty id maps to "ct_chat". The same id always returns the same instance until it
	 * is removed from the map.
	 */
	public static synchronized CTChatClient getInstance(String clientId) {
		if (TextUtils.isEmpty(clientId)) {
			clientId = defaultClientId;
		}
		CTChatClient instance = instances.get(clientId);
		if (instance == null) {
			instance = new CTChatClient(clientId);
			instances.put(clientId, instance);
		}
		return instance;
	}

	/**
	 * Returns true only when the id is a key in the map. Because getInstance never stores a null
	 * or empty key, passing either of those returns false.
	 */
	public static boolean destoryCTChatClient(String clientId) {
		boolean flag = false;
		if (instances.containsKey(clientId)) {
			CTChatClient client = instances.get(clientId);
			instances.remove(clientId);
			flag = true;
		}
		return flag;
	}
	
	/**
	 * Replaces the map with an empty one. Instances obtained earlier keep working, because
	 * everything they use is static.
	 */
	public static void destoryAllCTChatClient() {
		if(instances != null){
			CTChatClient client;
			Iterator it = instances.keySet().iterator(); 
			while(it.hasNext()){
				client = instances.get(it.next());
			}
			instances = new HashMap<String, CTChatClient>();
		}
	}

	public static void register(Context context, String ubtClientId, String ubtEnv) {
		ChatConfig.setUBTEnv(context, ubtEnv);
		ChatConfig.setUBTClientId(context, ubtClientId);
	}

	/**
	 * Throws on a null context. Later calls do nothing until logout clears initialized. Binding
	 * completes asynchronously, so xmppService stays null until onServiceConnected runs; a connect
	 * made before then fails with "xmpp remote service is null". startService keeps the service
	 * running independently of this binding.
	 */
	public static void init(Context context) {
		LogUtils.d("enter init method testtesttesttesttesttesttesttest");
		long time = System.currentTimeMillis();
		if (context == null) {
			throw new IllegalArgumentException("Context must be not null");
		}
		if (initialized)
			return;
		CommonUtil.setContext(context);
		Intent intent = new Intent(CommonUtil.getContext(), ChatService.class);
		boolean binded = CommonUtil.getContext().bindService(intent,
				mCoreConnection, Context.BIND_AUTO_CREATE);
		if (!binded) {
			LogUtils.d("bind service not failed");
			CommonUtil.getContext().bindService(intent, mCoreConnection,
					Context.BIND_AUTO_CREATE);
		} else {
			LogUtils.d("bind service not success");
		}
		CommonUtil.getContext().startService(intent);
		// Every asynchronous API call is posted to this thread.
		HandlerThread thread = new HandlerThread("IPC_WORK");
		thread.start();
		handler = new Handler(thread.getLooper());

		if (conversationObserver == null)
			conversationObserver = new ConversationObserver();
		if (connectionListener == null)
			connectionListener = new ConnectionListener2();
		if (syncListener == null)
			syncListener = new CTChatSyncListener();
		initialized = true;
		CTChatLogWriteUtil.logSDKApiPerformance("init", time, 1);
		// 前后台状态回调
		ApplicationState app = ApplicationState.init((Application) CommonUtil
				.getContext());
		app.addListener(new ApplicationState.Listener() {
			@Override
			public void onBecameForeground() {
				LogUtils.d("ApplicationState onBecameForeground----");
				// Event type 6 falls in the 4 to 7 range, so coming to the foreground also sends
				// the sync broadcast.
				pullConversationInfos(true, 6);
			}

			@Override
			public void onBecameBackground() {
				LogUtils.d("ApplicationStateonBecameBackground----");
			}
		});
	}

	/**
	 * Fails immediately if init has not run. Returns SUCCESS without doing anything while loggedIn
	 * is true.
	 */
	public static void login(final CTLoginInfo loginInfo,
			final CTChatResultCallBack callback) {
		LogUtils.d("enter login method");
		if (!initialized) {
			LogUtils.d("not init");
			if (callback != null) {
				callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null,
						new CTChatMessageException("not init"));
			}
			return;
		}

		if (loggedIn) {
			LogUtils.d("already login");
			if (callback != null) {
				callback.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, null,
						null);
			}
			return;
		}
		LogUtils.d("login user info = " + "userid" + loginInfo.getUserID());
		final long startTime = System.currentTimeMillis();
		// All the work runs on the IPC_WORK thread. connnect and preloadData only post further
		// tasks to this same thread, so the connect task always runs before the conversation pull
		// queued by preloadData.
		handler.post(new Runnable() {
			@Override
			public void run() {
				// If userID, password or auth is empty, nothing is saved or connected and the
				// callback is never invoked.
				if (loginInfo != null && !TextUtils.isEmpty(loginInfo.getUserID())
						&& !TextUtils.isEmpty(loginInfo.getPassword()) && !TextUtils.isEmpty(loginInfo.getAuth())) {
					// The database helper is closed before the new user's records are written.
					DatabaseHelper.getInstant(CommonUtil.getContext()).close();

					// The login info is saved before connnect and preloadData run, because both of
					// them return early unless CommonUtil.isLogin() holds.
					CommonUtil.saveLogingInfo(loginInfo);
					saveLoginUserInfo(loginInfo);
					connnect(new CTChatResultCallBack() {
						@Override
						public void onResult(ErrorCode errorCode,
								Object result, Exception e) {
							CTChatLogWriteUtil.logSDKApiPerformance("login",
									startTime, 1);
							if (callback != null) {
								if (errorCode == ErrorCode.SUCCESS) {
									// The loggedIn flag is set only inside this wrapper when the
									// connect result is SUCCESS.
									loggedIn = true;
								}
								callback.onResult(errorCode, result, e);
							}
						}
					});
					CTChatClient client = CTChatClient
							.getInstance(defaultClientId);
					client.preloadData(1);

				} else {
					LogUtils.d("user info is null");
				}

			}
		});
	}

	/**
	 * Stores the user's own avatar and nickname under their user ID. Later user lookups for this
	 * ID are then served from the local database.
	 */
	private static void saveLoginUserInfo(CTLoginInfo loginInfo) {
		if (loginInfo == null) {
			return;
		}
		long time = System.currentTimeMillis();
		UserInfo info = new UserInfo(loginInfo.getUserID());
		info.setAvatar(loginInfo.getAvatar());
		info.setNickName(loginInfo.getNickName());
		UserRecord.insertUserInfo(CommonUtil.getContext(),
				loginInfo.getUserID(), info);
		CTChatLogWriteUtil.logSDKApiPerformance("saveUserInfo", time, 1);
	}

	/**
	 * Does nothing unless init has run and a user is logged in. disconnect() only posts its work.
	 * The unregistering, database close and manager teardown below run on the caller's thread,
	 * usually before that posted task. Because initialized is cleared, init() must be called again
	 * before the next login.
	 */
	public static void logout() {
		if (!initialized || !CommonUtil.isLogin()) {
			LogUtils.e("not init or not login");
			return;
		}
		long time = System.currentTimeMillis();
		disconnect();
		if (receiveMessageListeners != null)
			receiveMessageListeners.clear();
		if (conversationChangedListeners != null)
			conversationChangedListeners.clear();
		unregisterChatEventObserver();
		unregisterConversationObserver();
		unregisterConnectionListener();
		unregisterSyncListener();

		DatabaseHelper.getInstant(CommonUtil.getContext()).close();
		SyncDataManager.destroy();
		ConversationManager.destroy();
		MessageManager.destroy();
		CommonUtil.destroyUserInfo();
		initialized = false;
		loggedIn = false;
		CTChatLogWriteUtil.logSDKApiPerformance("saveUserInfo", time, 1);
	}

	/**
	 * A null callback returns at once without connecting. If the link is already up, this reports
	 * SUCCESS without logging in again. Otherwise it logs in synchronously with the saved user ID
	 * and password and an empty third argument. Any exception is reported as FAILED with the
	 * exception's message.
	 */
	public static void connnect(final CTChatResultCallBack callback) {
		LogUtils.d("enter connect method");

		if (callback == null) {
			return;
		}

		if (!initialized || !CommonUtil.isLogin()) {
			LogUtils.e("not init");
			callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null,
					new CTChatMessageException("not init or not login"));
			return;
		}
		final long startTime = System.currentTimeMillis();

		handler.post(new Runnable() {

			@Override
			public void run() {
				try {
					if (xmppService != null) {
						if (xmppService.isConnected()) {
							CTChatLogWriteUtil.logSDKApiPerformance("connnect",
									startTime, 1);
							if (callback != null) {
								callback.onResult(
										CTChatResultCallBack.ErrorCode.SUCCESS,
										null, null);
							}
						} else {
							CTLoginInfo loginInfo = CommonUtil.getLogingInfo();
							String userName = loginInfo.getUserID();
							String password = loginInfo.getPassword();
							boolean loginSuccess = xmppService.loginSync(
									userName, password, "");
							if (loginSuccess) {
								if (callback != null) {
									callback.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, null, null);
								}
								CTChatLogWriteUtil.logSDKApiPerformance("connnect", startTime, 1);
							} else {
								if (callback != null) {
									callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, new CTChatMessageException(""));
								}
								CTChatLogWriteUtil.logSDKApiPerformance("connnect", startTime, 0);

							}
						}
						// The observers and listeners are registered after either branch,
						// including when loginSync returned false. They are skipped only when the
						// service is unbound or something throws.
						registerChatEventObserver();
						registerConversationObserver();
						registerConnectionListener();
						registerSyncListener();
					} else {
						if (callback != null) {
							callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, new CTChatMessageException("xmpp remote service is null"));
						}
						CTChatLogWriteUtil.logSDKApiPerformance("connnect", startTime, 0);
					}
				} catch (Exception e) {
					if (callback != null) {
						callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, new CTChatMessageException(e.getMessage()));
					}
					CTChatLogWriteUtil.logExceptionMessage(e, "connnect");
					LogUtils.e("connnect error; " + "message = " + e.getMessage());
				}
			}
		});

	}

	/**
	 * Runs on the caller's thread rather than through the IPC_WORK handler, and expects the
	 * service to be bound.
	 */
	public static void reconnect() throws RemoteException {
		xmppService.resetConnection();
	}

	/**
	 * Disconnects and then resets the connection, and only when the link is currently up. A link
	 * that is already down is left as it is.
	 */
	public static void disconnect() {

		if (!initialized || !CommonUtil.isLogin()) {
			LogUtils.e("not init");
			return;
		}
		final long startTime = System.currentTimeMillis();
		handler.post(new Runnable() {

			@Override
			public void run() {
				try {
					if (xmppService != null) {
						if (xmppService.isConnected()) {
							xmppService.disconnect();
							xmppService.resetConnection();
							CTChatLogWriteUtil.logSDKApiPerformance(
									"disconnect", startTime, 1);
						}
					}
				} catch (Exception e) {
					CTChatLogWriteUtil.logExceptionMessage(e, "disconnect");
					LogUtils.e("disconnect error; " + "message = "
							+ e.getMessage());
				}
			}
		});
	}

	/**
	 * Listeners are stored in one static list shared by all clients. A listener already present by
	 * equals() is not added twice.
	 */
	public void setConnectionStatusChangedListener(
			OnConnectionStatusChangedListener listener) {
		if (listener == null)
			return;

		if (connectionStatusListeners == null) {
			connectionStatusListeners = new ArrayList<OnConnectionStatusChangedListener>();
		}

		if (!connectionStatusListeners.contains(listener)) {
			connectionStatusListeners.add(listener);
		}
	}

	public void removeConnectionStatusChangedListener(
			OnConnectionStatusChangedListener listener) {
		if (listener == null)
			return;
		if (connectionStatusListeners != null
				&& connectionStatusListeners.contains(listener)) {
			connectionStatusListeners.remove(listener);
		}
	}

	/**
	 * A null listener is ignored. One listener is kept per key, and a later put replaces the
	 * earlier one. Keys are lowercased to match MessageObserver, which lowercases the partner JID
	 * before lookup.
	 */
	public void setOnReceiveMessageListener(String listenerKey,
			OnReceiveMessageListener listener) {
		if (listener == null) {
			return;
		}

		if (receiveMessageListeners == null) {
			receiveMessageListeners = new HashMap<String, OnReceiveMessageListener>();
		}
		// listenerKey为null，作为默认key
		if (TextUtils.isEmpty(listenerKey)) {
			listenerKey = "default_key";
		}
		listenerKey = listenerKey.toLowerCase();
		receiveMessageListeners.put(listenerKey, listener);
	}

	public void removeOnReceiveMessageListener(String listenerKey) {
		if (receiveMessageListeners != null) {
			if (TextUtils.isEmpty(listenerKey)) {
				listenerKey = "default_key";
			}
			if (receiveMessageListeners.containsKey(listenerKey)) {
				receiveMessageListeners.remove(listenerKey);
			}
		}

	}

	/**
	 * Unlike the message listener setter, a null listener throws IllegalArgumentException here.
	 */
	public void setOnConversationChangedListener(String listenerKey,
			OnConversationChangedListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("listener is null");
		}
		if (TextUtils.isEmpty(listenerKey)) {
			listenerKey = "default_key";
		}

		if (conversationChangedListeners == null) {
			conversationChangedListeners = new HashMap<String, OnConversationChangedListener>();
		}

		conversationChangedListeners.put(listenerKey, listener);
	}

	public void removeOnConversationChangedListener(String listenerKey) {
		if (conversationChangedListeners != null) {
			if (TextUtils.isEmpty(listenerKey)) {
				listenerKey = "default_key";
			}
			if (conversationChangedListeners.containsKey(listenerKey)) {
				conversationChangedListeners.remove(listenerKey);
			}
		}
	}

	/**
	 * A null callback returns without sending. Card, image and audio content go through the upload
	 * paths in CTChatFileMessageServer. All other content is stored locally first, then the
	 * conversation is updated, and only then is the message sent.
	 */
	public void sendMessage(final CTChatMessage message,
			final CTChatSendMessageCallBack callback2) {
		if (callback2 == null) {
			return;
		}
		if (!initialized || !CommonUtil.isLogin()) {
			LogUtils.e("not init");
			callback2.onSent(message, MessageSendStatus.ERROR,
					"not init or not login");
			return;
		}
		final long startTime = System.currentTimeMillis();
		final CTChatClient client = getInstance(clientId);

		handler.post(new Runnable() {
			@Override
			public void run() {

				try {
					CTChatMessageContent content = message.getContent();
					if (content instanceof CTChatCardMessage) {
						CTChatFileMessageServer.doCardMessageImageUpload(
								((CTChatCardMessage) content).getImageBase64(),
								message, callback2, conversationObserver);
					} else if (content instanceof CTChatImageMessage) {
						CTChatFileMessageServer.doImageMessageUpload(message,
								callback2, conversationObserver);
					} else if (content instanceof CTChatAudioMessage) {
						CTChatFileMessageServer.doVoiceMessageUpload(message,
								callback2);
					} else {
						ChatMessage chatMessage = CTChatMessageUtil
								.toChatMessage(message);

						long insertResult = -1;
						// Every conversation type other than group_chat is stored and sent as
						// one-to-one "chat".
						String type = "chat";
						if (message.getConversationType() == ConversationType.group_chat) {
							type = "groupchat";
							insertResult = GroupMessageRecord.insertRecord(
									CommonUtil.getContext(), chatMessage);
						} else {
							type = "chat";
							insertResult = UserMessageRecord.insertRecord(
									CommonUtil.getContext(), chatMessage);
						}

						// Any result from -1 upward counts as a successful insert, but the last
						// activity time is updated only when the result is positive. The inserted
						// row number is passed on as a string.
						if (insertResult > -1) {
							boolean hasData = ConversationRecord.isConversationInfoExist(
													CommonUtil.getContext(),
													CommonUtil.getUserId(),
													message.getPartnerJId());
							if (hasData) {
								if (insertResult > 0) {
									ConversationRecord.updateLastActivityTime(
											CommonUtil.getContext(),
											insertResult + "",
											CommonUtil.getUserId(),
											message.getPartnerJId());
								}
							} else {
								// A first message to a partner creates the conversation and starts
								// a partner info request with no callback.
								ConversationManager.insertConversation(
										CommonUtil.getContext(), type,
										CommonUtil.getUserId(),
										message.getPartnerJId(), insertResult
												+ "");
								CTChatRequestAPI.requestPartnerInfo(type,
										message.getPartnerJId(), null);
							}

							// A failure to notify the observer is only logged and does not stop
							// the send.
							try {
								if (conversationObserver != null) {
									CTConversationInfo conversation = ConversationManager
											.getInstance()
											.getConversationByMessage(message,
													false);
									conversationObserver
											.notifyConversation(conversation);
								} else {
									LogUtils.d("sendMessage conversationObserver is null");
								}
							} catch (Exception e) {
								LogUtils.d("send message notify conversation state change error; "
										+ e.getMessage());
							}

							try {
								ChatMessageSender sender = ChatMessageSender
										.getInstance(CommonUtil.getContext());
								sender.send(message, callback2);
								// SENDING is reported only after send() has returned without
								// throwing.
								callback2.onSent(message,
										MessageSendStatus.SENDING, "sending...");
							} catch (Exception e) {
								CTChatLogWriteUtil.logSDKApiPerformance(
										"sendMessage", startTime, 1);
								message.setSendStatus(MessageSendStatus.ERROR);
								callback2.onSent(message,
										MessageSendStatus.ERROR,
										e.getMessage());
							}
						} else {
							CTChatLogWriteUtil.logSDKApiPerformance(
									"sendMessage", startTime, 0);
							message.setSendStatus(MessageSendStatus.ERROR);
							callback2.onSent(message,
									MessageSendStatus.ERROR,
									"insert local db failed");
						}
					}
				} catch (Exception e) {
					CTChatLogWriteUtil.logSDKApiPerformance("sendMessage",
							startTime, 0);
					message.setSendStatus(MessageSendStatus.ERROR);
					callback2.onSent(message, MessageSendStatus.ERROR,
							"sendMessage failed");
				}
			}
		});
	}

	/**
	 * A null callback returns at once. An empty or "-1" start id becomes 0. A non-numeric id
	 * throws NumberFormatException on the caller's thread before any callback. A count below 1
	 * reports FAILED. A type other than chat or group_chat reports SUCCESS with a null list.
	 */
	public void getMessages(final ConversationType type,
			final String partnerJId, final int count, final String startMsgId,
			final CTChatResultCallBack<List<CTChatMessage>> callback) {
		if (callback == null) {
			return;
		}
		if (!initialized || !CommonUtil.isLogin()) {
			LogUtils.e("not init");
			callback.onResult(ErrorCode.LOGIN_FAILED, null,
					new CTChatMessageException(
							"user info is null,please login"));
			return;
		}

		int startId = 0;
		if (!TextUtils.isEmpty(startMsgId)
				&& !"-1".equalsIgnoreCase(startMsgId)) {
			startId = Integer.parseInt(startMsgId);
		}
		if (type == null || TextUtils.isEmpty(partnerJId) || count < 1
				|| startId < 0) {
			callback.onResult(
					ErrorCode.FAILED,
					null,
					new CTChatMessageException("params error:conversationType="
							+ type + ",partnerJid=" + partnerJId + ",limit="
							+ count + ",fromId=" + startMsgId));
			return;
		}
		final long startTime = System.currentTimeMillis();
		CTChatClient client = getInstance(clientId);
		final int startId2 = startId;
		handler.post(new Runnable() {
			@Override
			public void run() {
				List<CTChatMessage> messages = null;
				if (type == ConversationType.group_chat) {
					messages = CTChatMessageUtil
							.decodeGroupChatMessageBeanToChatMessage(GroupMessageRecord
									.getGroupMessageList(CommonUtil.getContext(),
											partnerJId, count, startId2, ""));
				} else if (type == ConversationType.chat) {
					messages = CTChatMessageUtil
							.decodeChatMessageBeanToChatMessage(UserMessageRecord
									.getChatMessage(CommonUtil.getContext(),
											partnerJId, CommonUtil.getUserId(), count,
											startId2));
				}
				callback.onResult(ErrorCode.SUCCESS, messages, null);
				CTChatLogWriteUtil.logSDKApiPerformance("getMessages",
						startTime, 1);
			}
		});
		// The pull is posted after the local read, so the callback gets the stored messages first.
		// Messages pulled from the server arrive later through the message listeners.
		pullMessages(partnerJId);
	}

	/**
	 * Runs synchronously on the caller's thread. Returns null when not logged in or when type or
	 * partner is missing. The start id is parsed the same way as in getMessages.
	 */
	public List<CTChatMessage> getMessagesByBType(ConversationType type,
			String partnerJId, int bType, String startMsgId, int count,
			int offset) {
		if (!CTChatClient.initialized || !CommonUtil.isLogin()) {
			LogUtils.e("not init");
			return null;
		}
		int startId = 0;
		if (!TextUtils.isEmpty(startMsgId)
				&& !"-1".equalsIgnoreCase(startMsgId)) {
			startId = Integer.parseInt(startMsgId);
		}
		if (type == null || TextUtils.isEmpty(partnerJId)) {
			return null;
		}
		List<CTChatMessage> messages = null;
		if (type == ConversationType.group_chat) {
			messages = CTChatMessageUtil
					.decodeGroupChatMessageBeanToChatMessage(GroupMessageRecord
							.getGroupMessageListByBType(CommonUtil.getContext(),
									partnerJId, bType, startId, count, "", offset));
		} else if (type == ConversationType.chat) {
			messages = CTChatMessageUtil
					.decodeChatMessageBeanToChatMessage(UserMessageRecord
							.getChatMessageByBtype(CommonUtil.getContext(),
									partnerJId, CommonUtil.getUserId(), bType, startId,
									count, offset));
		}
		return messages;
	}

	private static void registerChatEventObserver() {
		try {
			if (xmppService != null) {
				if (messageObserver == null) {
					messageObserver = new MessageObserver();
				}
				xmppService.addChatEventObserver(messageObserver);
			}
		} catch (Exception e) {
			LogUtils.e("registerMessageObserver error; " + "message = "
					+ e.getMessage());
		}
	}

	private static void unregisterChatEventObserver() {
		try {
			if (xmppService != null && messageObserver != null) {
				xmppService.removeChatEventObserver(messageObserver);
			}
		} catch (Exception e) {
			LogUtils.e("registerMessageObserver error; " + "message = "
					+ e.getMessage());
		}
	}

	private static void registerConversationObserver() {
		try {
			if (xmppService != null) {
				if (conversationObserver == null) {
					conversationObserver = new ConversationObserver();
				}
				xmppService.addConversationObserver(conversationObserver);
			}
		} catch (Exception e) {
			LogUtils.e("registerMessageObserver error; " + "message = "
					+ e.getMessage());
		}
	}

	private static void unregisterConnectionListener() {
		try {
			if (xmppService != null && connectionListener != null) {
				xmppService.removeConnectionListener(connectionListener);
			}
		} catch (Exception e) {
			LogUtils.e("registerMessageObserver error; " + "message = "
					+ e.getMessage());
		}
	}

	private static void registerConnectionListener() {
		try {
			if (xmppService != null) {
				if (connectionListener == null) {
					connectionListener = new ConnectionListener2();
				}
				xmppService.addConnectionListener(connectionListener);
			}
		} catch (Exception e) {
			LogUtils.e("registerMessageObserver error; " + "message = "
					+ e.getMessage());
		}
	}

	private static void unregisterConversationObserver() {
		try {
			if (xmppService != null && conversationObserver != null) {
				xmppService.removeConversationObserver(conversationObserver);
			}
		} catch (Exception e) {
			LogUtils.e("registerMessageObserver error; " + "message = "
					+ e.getMessage());
		}
	}

	private static void registerSyncListener() {
		try {
			if (xmppService != null) {
				if (syncListener == null) {
					syncListener = new CTChatSyncListener();
				}
				xmppService.addCTChatSyncListner(syncListener);
			}
		} catch (Exception e) {
			LogUtils.e("sync registerCTChatSyncObserver error; " + "message = "
					+ e.getMessage());
		}
	}

	private static void unregisterSyncListener() {
		try {
			if (xmppService != null && conversationObserver != null) {
				xmppService.removeCTChatSyncListener(syncListener);
			}
		} catch (Exception e) {
			LogUtils.e("sync unRegisterCTChatSyncObserver error; "
					+ "message = " + e.getMessage());
		}
	}

	/**
	 * The service interface is kept only while bound. After onServiceDisconnected, any call that
	 * needs xmppService is skipped or reported as failed until it binds again.
	 */
	private static ServiceConnection mCoreConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			xmppService = IXmppFacade.Stub.asInterface(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			xmppService = null;
		}
	};

	/**
	 * 预加载数据，首先拉会话信息，
	 */
	private void preloadData(int eventType) {
		LogUtils.d("enter preloadData method");
		pullConversationInfos(true, eventType);// 最新的会话列表
	}

	/**
	 * Reads the normal conversation type with no starting id, a limit of 0 and no server sync.
	 */
	public void getConversations(final CTChatResultCallBack callBack) {
		if (callBack == null) {
			return;
		}
		if (!initialized || !CommonUtil.isLogin()) {
			LogUtils.e("not init");
			callBack.onResult(ErrorCode.LOGIN_FAILED, null,
					new CTChatMessageException("user info is null,please login"));
			return;
		}
		CTChatClient client = getInstance(clientId);
		handler.post(new Runnable() {
			@Override
			public void run() {
				ConversationManager.getInstance().getConversations(null, 0,
						false, ConversationType.normal, callBack,
						conversationObserver, messageObserver, 0);
			}
		});
	}

	public void getConversations(final boolean syncServer,
			final CTChatResultCallBack callBack) {
		if (callBack == null) {
			return;
		}
		if (!CommonUtil.isLogin() || !initialized) {
			LogUtils.e("not init");
			callBack.onResult(ErrorCode.LOGIN_FAILED, null,
					new CTChatMessageException("user info is null,please login"));
			return;
		}
		CTChatClient client = getInstance(clientId);
		handler.post(new Runnable() {
			@Override
			public void run() {
				ConversationManager.getInstance().getConversations(null, 0,
						syncServer, ConversationType.normal, callBack,
						conversationObserver, messageObserver, 0);
			}
		});
	}

	public void getConversationsByType(final ConversationType type,
			final boolean syncServer, final CTChatResultCallBack callBack) {
		if (callBack == null) {
			return;
		}
		if (!initialized || !CommonUtil.isLogin()) {
			LogUtils.e("not init");
			callBack.onResult(ErrorCode.LOGIN_FAILED, null,
					new CTChatMessageException("user info is null,please login"));
		} else {
			CTChatClient client = getInstance(clientId);
			handler.post(new Runnable() {
				@Override
				public void run() {
					ConversationManager.getInstance().getConversations(null, 0,
							syncServer, type, callBack, conversationObserver,
							messageObserver, 0);
				}
			});
		}

	}

	/**
	 * Returns the conversation as it is stored locally right now. The network refresh reports
	 * SUCCESS with a null result and then pushes the refreshed conversation to the observer, so
	 * the returned value can be older than that push.
	 */
	public CTConversationInfo getConversation(ConversationType type,
			final String partnerJId, final CTChatResultCallBack callBack) {
		if (!initialized || !CommonUtil.isLogin()) {
			LogUtils.e("not init");
			if (callBack != null) {
				callBack.onResult(ErrorCode.LOGIN_FAILED, null,
						new CTChatMessageException(
								"user info is null,please login"));
			}
		}
		long startTimem = System.currentTimeMillis();
		ConversationManager.getInstance().getConversationInfoByJid(partnerJId,
				new CTChatResultCallBack() {
					@Override
					public void onResult(ErrorCode errorCode, Object result,
							Exception e) {
						if (errorCode == ErrorCode.SUCCESS) {
							if (callBack != null) {
								callBack.onResult(ErrorCode.SUCCESS, null, null);
							}

							try {
								CTChatClient client = getInstance(clientId);
								if (conversationObserver != null) {
									CTConversationInfo conversation = ConversationManager
											.getInstance()
											.getConversationByPartnerId(
													partnerJId, false);
									CTChatClient client2 = getInstance(clientId);
									conversationObserver
											.notifyConversation(conversation);
								}
							} catch (Exception e2) {
								LogUtils.e("send message notify conversation state change error; "
										+ e2.getMessage());
							}

						} else {
							if (callBack != null) {
								callBack.onResult(ErrorCode.FAILED, null, e);
							}
						}
					}
				});
		CTConversationInfo conversationInfo = ConversationManager
				.getInstance().queryConversationFromDB(partnerJId);
		CTChatLogWriteUtil.logSDKApiPerformance("getConversation", startTimem,
				1);
		return conversationInfo;
	}

	public void loadConversations(final ConversationType type,
			final boolean syncServer, final int limit, final String fromId,
			final CTChatResultCallBack callBack) {
		if (callBack == null) {
			return;
		}
		if (!initialized || !CommonUtil.isLogin()) {
			LogUtils.e("not init or not login");
			callBack.onResult(ErrorCode.LOGIN_FAILED, null,
					new CTChatMessageException("user info is null,please login"));
			return;
		}
		CTChatClient client = getInstance(clientId);
		handler.post(new Runnable() {
			@Override
			public void run() {
				ConversationManager.getInstance().getConversations(fromId,
						limit, syncServer, type, callBack, conversationObserver, messageObserver, 0);
			}
		});

	}

	/**
	 * A count whose query throws stays 0, and SUCCESS is still reported with the sum of chat and
	 * group unread counts.
	 */
	public void getAllUnreadMessageCount(final CTChatResultCallBack callBack) {
		if (callBack == null) {
			return;
		}
		if (!initialized || !CommonUtil.isLogin()) {
			callBack.onResult(ErrorCode.LOGIN_FAILED, null,
					new CTChatMessageException("user info is null,please login"));
			return;
		}
		final long startTime = System.currentTimeMillis();
		CTChatClient client = getInstance(clientId);
		handler.post(new Runnable() {
			@Override
			public void run() {
				int chatUnreadCount = 0;
				int groupUnreadCount = 0;
				try {
					chatUnreadCount = UserMessageRecord
							.getUserTotalUnreadMessageCount(
									CommonUtil.getContext(),
									CommonUtil.getUserId());
					groupUnreadCount = GroupMessageRecord
							.getGroupTotalUnreadMessageCount(
									CommonUtil.getContext(),
									CommonUtil.getUserId());
				} finally {
					callBack.onResult(ErrorCode.SUCCESS, chatUnreadCount
							+ groupUnreadCount, null);
					CTChatLogWriteUtil.logSDKApiPerformance(
							"getAllUnreadMessageCount", startTime, 1);
				}
			}
		});
	}

	/**
	 * An empty partner reports FAILED with 0. A type other than chat or group_chat reports SUCCESS
	 * with 0.
	 */
	public void getUnreadMessageCount(final ConversationType type,
			final String partnerJId, final CTChatResultCallBack callBack) {
		if (callBack == null) {
			return;
		}
		if (!initialized || !CommonUtil.isLogin()) {
			callBack.onResult(ErrorCode.LOGIN_FAILED, 0,
					new CTChatMessageException("user info is null,please login"));
			return;
		}
		if (TextUtils.isEmpty(partnerJId)) {
			callBack.onResult(ErrorCode.FAILED, 0, new CTChatMessageException(
					"partnerId is null"));
			return;
		}
		final long startTime = System.currentTimeMillis();
		CTChatClient client = getInstance(clientId);
		handler.post(new Runnable() {
			@Override
			public void run() {
				int unReadCount = 0;
				try {
					if (ConversationType.chat == type) {
						unReadCount = UserMessageRecord
								.getUnreadMessageCountByUser(
										CommonUtil.getContext(),
										CommonUtil.getUserId(), partnerJId);
					} else if (ConversationType.group_chat == type) {
						unReadCount = GroupMessageRecord
								.getGroupTotalUnreadMessageCountByGid(
										CommonUtil.getContext(), partnerJId);
					}
				} finally {
					callBack.onResult(ErrorCode.SUCCESS, unReadCount, null);
					CTChatLogWriteUtil.logSDKApiPerformance(
							"getUnreadMessageCount", startTime, 1);
				}
			}
		});
	}

	/**
	 * Runs on the caller's thread. Any type other than group_chat, including null, is marked as
	 * read as a one-to-one chat. The observer is notified only after a successful mark.
	 */
	public void markMessageAsRead(ConversationType type,
			final String partnerJId, CTChatResultCallBack back) {
		if (!initialized || !CommonUtil.isLogin()) {
			if (back != null) {
				back.onResult(ErrorCode.LOGIN_FAILED, null,
						new CTChatMessageException(
								"user info is null,please login"));
			}
			return;
		}
		if (TextUtils.isEmpty(partnerJId)) {
			if (back != null) {
				back.onResult(ErrorCode.FAILED, null,
						new CTChatMessageException("partnerId is null"));
			}
			return;
		}
		long time = System.currentTimeMillis();
		if (ConversationType.group_chat == type) {
			if (GroupMessageRecord.markGroupMessageAsRead(
					CommonUtil.getContext(), CommonUtil.getUserId(),
					partnerJId, null)) {
				if (back != null) {
					back.onResult(ErrorCode.SUCCESS, null, null);
					CTChatLogWriteUtil.logSDKApiPerformance(
							"markMessageAsRead", time, 1);
				}
				try {
					if (conversationObserver != null) {
						CTConversationInfo conversation = ConversationManager
								.getInstance().getConversationByPartnerId(
										partnerJId, false);
						conversationObserver.notifyConversation(conversation);
					} else {
						LogUtils.d("markMessageAsRead conversationObserver is null");
					}
				} catch (Exception e) {
					LogUtils.d("send message notify conversation state change error; "
							+ e.getMessage());
				}
			} else {
				if (back != null) {
					back.onResult(ErrorCode.FAILED, null, null);
					CTChatLogWriteUtil.logSDKApiPerformance(
							"markMessageAsRead", time, 0);
				}
			}
		} else {
			if (UserMessageRecord.markAsRead(CommonUtil.getContext(),
					CommonUtil.getUserId(), partnerJId, null)) {
				if (back != null) {
					back.onResult(ErrorCode.SUCCESS, null, null);
					CTChatLogWriteUtil.logSDKApiPerformance(
							"markMessageAsRead", time, 1);
				}
				try {
					if (conversationObserver != null) {
						CTConversationInfo conversation = ConversationManager
								.getInstance().getConversationByPartnerId(
										partnerJId, false);
						conversationObserver.notifyConversation(conversation);
					} else {
						LogUtils.d("markMessageAsRead conversationObserver is null");
					}
				} catch (Exception e) {
					LogUtils.d("send message notify conversation state change error; "
							+ e.getMessage());
				}
			} else {
				if (back != null) {
					back.onResult(ErrorCode.FAILED, null, null);
					CTChatLogWriteUtil.logSDKApiPerformance(
							"markMessageAsRead", time, 0);
				}
			}

		}
	}

	/**
	 * selfUid must equal the logged-in user ID, ignoring case. Otherwise FAILED is reported and no
	 * request is made.
	 */
	public void doMessageReadReceipt(ConversationType conversationType,
			String selfUid, String partnerUid, CTChatResultCallBack resultBack) {
		if (!initialized || !CommonUtil.isLogin()) {
			if (resultBack != null) {
				resultBack.onResult(ErrorCode.LOGIN_FAILED, null,
						new CTChatMessageException(
								"user info is null,please login"));
			}
			return;
		}
		if (conversationType == null || TextUtils.isEmpty(selfUid)
				|| TextUtils.isEmpty(partnerUid)) {
			if (resultBack != null) {
				resultBack
						.onResult(
								ErrorCode.FAILED,
								null,
								new CTChatMessageException(
										"params have null,please check:conversationType="
												+ conversationType
												+ ",selfUid="
												+ selfUid
												+ ",partnerId="
												+ partnerUid));
			}
			return;
		}
		if (!selfUid.equalsIgnoreCase(CommonUtil.getUserId())) {
			if (resultBack != null) {
				resultBack
						.onResult(ErrorCode.FAILED, null,
								new CTChatMessageException(
										"selfUid is not login user"));
			}
			return;
		}
		CTChatRequestAPI.updateMessageReceiptStatus(conversationType,
				partnerUid, resultBack);
	}

	/**
	 * An empty partner throws IllegalArgumentException even before the login check.
	 */
	public void deleteConversation(final String partnerJId,
			final CTChatResultCallBack callBack) {
		if (TextUtils.isEmpty(partnerJId)) {
			throw new IllegalArgumentException("partnerId is empty");
		}
		if (!initialized || !CommonUtil.isLogin()) {
			if (callBack != null) {
				callBack.onResult(ErrorCode.FAILED, null,
						new CTChatMessageException("not init or not login"));
			}
			return;
		}
		final long startTime = System.currentTimeMillis();
		CTChatClient client = getInstance(clientId);
		handler.post(new Runnable() {
			@Override
			public void run() {
				ConversationManager.getInstance().deleteConversation(
						partnerJId, callBack);
				CTChatLogWriteUtil.logSDKApiPerformance("deleteConversation",
						startTime, 1);
			}
		});

	}

	/**
	 * An empty partner throws IllegalArgumentException. When not logged in, or while the service
	 * is unbound, this returns silently.
	 */
	public void pullMessages(final String partnerJId) {
		if (TextUtils.isEmpty(partnerJId)) {
			throw new IllegalArgumentException("partnerId is empty");
		}
		if (!initialized || !CommonUtil.isLogin()) {
			return;
		}
		CTChatClient client = getInstance(clientId);
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (xmppService != null) {
						xmppService.pullMessages(partnerJId);
					}
				} catch (Exception e) {
					LogUtils.d("pullMessages error; " + "message = "
							+ e.getMessage());
				}
			}
		});
	}

	/**
	 * Does nothing unless init has run and a user is logged in. The pull itself is skipped while
	 * the service is unbound.
	 */
	private static void pullConversationInfos(final boolean syncServer,
			final int eventType) {
		if (!initialized || !CommonUtil.isLogin()) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					if (xmppService != null) {
						xmppService.pullConversationInfos(syncServer, eventType);
					}
				} catch (Exception e) {
					LogUtils.e("getConversationList error; " + "message = "
							+ e.getMessage());
				}
			}
		});
		// these event types also trigger the notification sync broadcast
		if (eventType == 4
				|| eventType == 5
				|| eventType == 6
				|| eventType == 7) {
			// The broadcast is sent from the caller's thread right after the pull is posted, so
			// receivers can get it before the pull has run.
			sendSyncBroadcast();
		}
	}

	/**
	 * The intent carries only the action and no extras. Receivers match on
	 * "CHAT_NOTIFICATION_SYNC" alone.
	 */
	private static void sendSyncBroadcast() {
		Intent intent = new Intent();
		intent.setAction("CHAT_NOTIFICATION_SYNC");
		CommonUtil.getContext().sendBroadcast(intent);
	}

	/**
	 * A null callback returns at once. Members are read from the local database. The group info
	 * refresh that follows has no callback, so its data only appears on later calls.
	 */
	public void getGroupMembers(final String groupId, final int maxCount,
			final CTChatResultCallBack<List<CTChatGroupMember>> callBack) {
		if (callBack == null) {
			return;
		}
		if (TextUtils.isEmpty(groupId) || maxCount <= 0) {
			if (callBack == null) {
				throw new IllegalArgumentException(
						"params is invalid and callBack is null");
			}
			callBack.onResult(ErrorCode.FAILED, null,
					new CTChatMessageException("params is invalid"));

			return;
		}

		if (!initialized || !CommonUtil.isLogin()) {
			callBack.onResult(ErrorCode.FAILED, null,
					new CTChatMessageException("not init or not login"));
			return;
		}
		final long startTime = System.currentTimeMillis();
		CTChatClient client = getInstance(clientId);
		handler.post(new Runnable() {
			@Override
			public void run() {
				List<GroupMemberBean> groupMemberBeans = UserGroupRecord
						.queryGroupMember(CommonUtil.getContext(), groupId,
								maxCount);
				callBack.onResult(ErrorCode.SUCCESS, GroupManager
						.decodeGroupMemberBeanToCTChatGroupMember(groupMemberBeans),
						new CTChatMessageException("success"));
				CTChatRequestAPI.requesetGroupInfo(groupId, null);
				CTChatLogWriteUtil.logSDKApiPerformance("getGroupMembers",
						startTime, 1);
			}
		});
	}

	/**
	 * Starts a server refresh with no callback and returns the local copy right away. The result
	 * is null when nothing is stored.
	 */
	public CTChatGroupInfo getGroupInfo(String groupId) {
		if (TextUtils.isEmpty(groupId) || !initialized
				|| !CommonUtil.isLogin()) {
			return null;
		}
		long time = System.currentTimeMillis();
		CTChatRequestAPI.requesetGroupInfo(groupId, null);
		CTChatGroupInfo ctGroupInfo = GroupManager
				.toCTChatGroupInfo(GroupRecord.getGroupInfo(
						CommonUtil.getContext(), "", groupId));

		CTChatLogWriteUtil.logSDKApiPerformance("getGroupInfo", time, 1);
		if (ctGroupInfo != null) {
			return ctGroupInfo;
		} else {
			return null;
		}
	}

	/**
	 * Asks the server directly, without the init or login checks. An empty id or a null callback
	 * returns silently.
	 */
	public void getGroupInfo(final String joinId,
			final CTChatResultCallBack<CTChatGroupInfo> callBack) {
		if (TextUtils.isEmpty(joinId) || callBack == null)
			return;
		CTChatRequestAPI.requesetGroupInfo(joinId, new CTChatResultCallBack() {

			@Override
			public void onResult(ErrorCode errorCode, Object result,
								 Exception e) {
				if (errorCode == ErrorCode.SUCCESS && result != null) {
					callBack.onResult(ErrorCode.SUCCESS,
							(CTChatGroupInfo) result, null);
				} else {
					callBack.onResult(ErrorCode.FAILED, null,
							new CTChatMessageException("getGroupInfo error"));
				}
			}
		});
	}

	/**
	 * Reads the member from the local database only and starts no refresh.
	 */
	public CTChatGroupMember getGroupMember(String groupId, String userId) {
		if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(userId)
				|| !initialized || !CommonUtil.isLogin()) {
			return null;
		}
		long time = System.currentTimeMillis();
		UserGroupInfo userGroupInfo = UserGroupRecord.getUserGroupInfo(
				CommonUtil.getContext(), CommonUtil.getUserId(), userId,
				groupId);
		CTChatGroupMember ctGroupMember = GroupManager
				.toCTChatGroupMember(userGroupInfo);
		CTChatLogWriteUtil.logSDKApiPerformance("getGroupMember", time, 1);
		return ctGroupMember;
	}

	/**
	 * Any empty argument or a null callback throws IllegalArgumentException, so callbacks are only
	 * ever given to a non-null callback.
	 */
	public void updateGroupMemberNick(final String groupId,
			final String userId, final String nick,
			final CTChatResultCallBack callBack) {
		if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(userId)
				|| TextUtils.isEmpty(nick) || callBack == null) {
			throw new IllegalArgumentException("params is null");
		}
		if (!initialized || !CommonUtil.isLogin()) {
			if (callBack != null) {
				callBack.onResult(ErrorCode.FAILED, null,
						new CTChatMessageException("not init or not login"));
			}
			return;
		}
		CTChatClient client = getInstance(clientId);
		handler.post(new Runnable() {
			@Override
			public void run() {
				CTChatRequestAPI.updateGroupMemberNick(groupId, userId, nick,
						callBack);
			}
		});

	}

	public void removeGroupMember(String groupId, String userId,
			CTChatResultCallBack callBack) {
	}

	public boolean isInGroup(String groupId, String userId) {
		long time = System.currentTimeMillis();
		UserGroupInfo info = UserGroupRecord.getUserGroupInfo(
				CommonUtil.getContext(), null, userId, groupId);
		CTChatLogWriteUtil.logSDKApiPerformance("isInGroup", time, 1);
		return info != null;
	}

	/**
	 * On server success, local messages, group info and membership are deleted before the server
	 * conversation is removed. If that removal fails, the local data is already gone. The local
	 * conversation is deleted only after the server conversation removal succeeds.
	 */
	public void quitGroup(final String groupId,
			final CTChatResultCallBack callBack) {
		if (TextUtils.isEmpty(groupId) || callBack == null) {
			throw new IllegalArgumentException("params is null");
		}
		if (!initialized || !CommonUtil.isLogin()) {
			if (callBack != null) {
				callBack.onResult(ErrorCode.FAILED, null,
						new CTChatMessageException("not init or not login"));
			}
			return;
		}
		final long startTime = System.currentTimeMillis();
		CTChatClient client = getInstance(clientId);
		handler.post(new Runnable() {
			@Override
			public void run() {
				CTChatRequestAPI.quitGroup(groupId, new CTChatResultCallBack() {

					@Override
					public void onResult(ErrorCode errorCode, Object result,
										 Exception e) {
						if (errorCode == ErrorCode.SUCCESS) {
							GroupMessageRecord.deleteGroupMessageRecord(
									CommonUtil.getContext(),
									CommonUtil.getUserId(), groupId);
							GroupRecord.deleteGroupInfo(
									CommonUtil.getContext(), groupId);
							UserGroupRecord.delUserGroupInfo(
									CommonUtil.getContext(),
									CommonUtil.getUserId(),
									CommonUtil.getUserId(), groupId);
							boolean delServerConversationSuccess = ConversationManager
									.getInstance()
									.delRemoteConversationFromNetSync(groupId);
							if (delServerConversationSuccess) {
								boolean delLocalConversationSuccess = ConversationRecord
										.delConversationInfo(
												CommonUtil.getContext(),
												CommonUtil.getUserId(), groupId);
								if (delLocalConversationSuccess) {
									callBack.onResult(ErrorCode.SUCCESS, null,
											null);
								} else {
									callBack.onResult(
											ErrorCode.FAILED,
											null,
											new CTChatMessageException(
													"delete local conversation fail"));
								}
							} else {
								callBack.onResult(
										ErrorCode.FAILED,
										null,
										new CTChatMessageException(
												"delete server conversation fail"));
							}
						} else {
							callBack.onResult(ErrorCode.FAILED, null,
									new CTChatMessageException(
											"quit group fail"));
						}
						CTChatLogWriteUtil.logSDKApiPerformance("quitGroup",
								startTime, 1);
					}
				});
			}
		});
	}

	/**
	 * On success only the observer is refreshed. No local record is written here.
	 */
	public void muteGroup(final String groupId, final boolean shouldMute,
			final CTChatResultCallBack callBack) {
		if (TextUtils.isEmpty(groupId) || callBack == null) {
			throw new IllegalArgumentException("params is null");
		}
		if (!initialized || !CommonUtil.isLogin()) {
			if (callBack != null) {
				callBack.onResult(ErrorCode.FAILED, null,
						new CTChatMessageException("not init or not login"));
			}
			return;
		}
		final long startTime = System.currentTimeMillis();
		CTChatClient client = getInstance(clientId);
		handler.post(new Runnable() {
			@Override
			public void run() {
				CTChatRequestAPI.muteGroup(groupId, shouldMute,
						new CTChatResultCallBack() {

							@Override
							public void onResult(ErrorCode errorCode,
												 Object result, Exception e) {
								if (errorCode == ErrorCode.SUCCESS) {
									callBack.onResult(ErrorCode.SUCCESS, null,
											null);
									try {
										if (conversationObserver != null) {
											CTConversationInfo conversation = ConversationManager
													.getInstance()
													.getConversationByPartnerId(
															groupId, false);
											conversationObserver
													.notifyConversation(conversation);
										} else {
											LogUtils.d("muteGroup conversationObserver is null");
										}
									} catch (Exception e2) {
										LogUtils.d("send message notify conversation state change error; "
												+ e2.getMessage());
									}
								} else {
									callBack.onResult(ErrorCode.FAILED, null, e);
								}
								CTChatLogWriteUtil.logSDKApiPerformance(
										"muteGroup", startTime, 1);
							}
						});
			}
		});
	}

	/**
	 * The block list row (status 1 when muting, 0 otherwise) and the conversation block flag are
	 * written before the callback and the notification. The conversation pushed to the observer
	 * therefore already shows the new state.
	 */
	public void mutePrivate(final String userId, final boolean shouldMute,
			final CTChatResultCallBack callBack) {
		if (TextUtils.isEmpty(userId) || callBack == null) {
			throw new IllegalArgumentException("params is null");
		}
		if (!initialized || !CommonUtil.isLogin()) {
			if (callBack != null) {
				callBack.onResult(ErrorCode.FAILED, null,
						new CTChatMessageException("not init or not login"));
			}
			return;
		}
		final long startTime = System.currentTimeMillis();
		CTChatClient client = getInstance(clientId);
		handler.post(new Runnable() {
			@Override
			public void run() {
				CTChatRequestAPI.mutePrivate(userId, shouldMute,
						new CTChatResultCallBack() {

							@Override
							public void onResult(ErrorCode errorCode,
												 Object result, Exception e) {
								if (ErrorCode.SUCCESS == errorCode) {
									// 更新数据库
									UserBlackList info = new UserBlackList();
									info.setFrom(CommonUtil.getUserId());
									info.setTo(userId);
									info.setStatus(shouldMute ? 1 : 0);

									UserBlackListRecord.insertUserBlackList(
											CommonUtil.getContext(), "", info);
									boolean block = shouldMute ? true : false;
									ConversationRecord
											.updateBlockState(
													CommonUtil.getContext(),
													block,
													CommonUtil.getUserId(),
													userId);
									callBack.onResult(ErrorCode.SUCCESS, null,
											null);
									try {
										if (conversationObserver != null) {
											CTConversationInfo conversation = ConversationManager
													.getInstance()
													.getConversationByPartnerId(
															userId, false);
											conversationObserver
													.notifyConversation(conversation);
										} else {
											LogUtils.d("mutePrivate conversationObserver is null");
										}
									} catch (Exception e2) {
										LogUtils.d("send message notify conversation state change error; "
												+ e2.getMessage());
									}
								} else {
									callBack.onResult(ErrorCode.FAILED, null,
											null);
								}
								CTChatLogWriteUtil.logSDKApiPerformance(
										"mutePrivate", startTime, 1);
							}
						});
			}
		});
	}

	/**
	 * Starts a partner info refresh with no callback and returns the locally stored user, which
	 * can be null.
	 */
	public CTChatUserInfo getUserInfo(String userId) {
		if (TextUtils.isEmpty(userId) || !initialized
				|| !CommonUtil.isLogin()) {
			return null;
		}
		long time = System.currentTimeMillis();
		CTChatRequestAPI.requestPartnerInfo("chat",
				userId, null);
		UserInfo userInfo = UserRecord
				.getUserInfo(CommonUtil.getContext(), CommonUtil.getUserId(),
						userId);
		CTChatUserInfo ctUserInfo = UserManager
				.toCTChatUserInfo(userInfo);
		CTChatLogWriteUtil.logSDKApiPerformance("getUserInfo", time, 1);
		if (ctUserInfo != null) {
			return ctUserInfo;
		} else {
			return null;
		}
	}

	/**
	 * Merges the given fields into the stored record for that user and writes the result. Returns
	 * false for null input or when the merge yields null.
	 */
	public boolean setUserInfo(CTChatUserInfo userInfo) {
		boolean result = false;
		if (userInfo != null) {
			long time = System.currentTimeMillis();

			UserInfo userInfo2 = UserRecord.getUserInfo(
					CommonUtil.getContext(), null, userInfo.getUserID());
			UserInfo userInfo3 = UserManager.toUserInfo(userInfo,
					userInfo2);

			CTChatLogWriteUtil.logSDKApiPerformance("setUserInfo", time, 1);
			if (userInfo3 != null) {
				result = UserRecord.insertUserInfo(CommonUtil.getContext(),
						null, userInfo3);
			}
		}
		return result;
	}

	public void createMessageThread(CTChatThreadInfo msgThreadInfo,
			CTChatResultCallBack<CTChatThreadInfo> callBack) {
		if (msgThreadInfo == null || callBack == null) {
			throw new IllegalArgumentException("params is null");
		}
		CTChatRequestAPI.createMessageThread(msgThreadInfo, callBack);
	}

	public static void requestMessageThreadInfo(String threadId,
										 CTChatResultCallBack<CTChatThreadInfo> callBack) {
		if (TextUtils.isEmpty(threadId) || callBack == null) {
			throw new IllegalArgumentException("params is null");
		}
		CTChatRequestAPI.requestMessageThreadInfo(threadId, callBack);
	}

	/**
	 * Only the message body is rewritten. The local id is preferred and the server message id is
	 * the fallback. An empty id and "-1" both count as absent, so when both ids are absent nothing
	 * is updated.
	 */
	public static void updateCTChatMessage(CTChatMessage message) {
		if (message == null) {
			return;
		}
		ChatMessage chatMessage = CTChatMessageUtil.toChatMessage(message);
		if (chatMessage == null) {
			return;
		}
		long time = System.currentTimeMillis();
		if (message.getConversationType() == ConversationType.group_chat) {
			String localId = chatMessage.getLocalId();
			String messageId = chatMessage.getMessageId();
			if (!TextUtils.isEmpty(localId) && !"-1".equalsIgnoreCase(localId)) {
				GroupMessageRecord.updateMessageBody(CommonUtil.getContext(),
						localId, chatMessage.getBody());
			} else if (!TextUtils.isEmpty(messageId)
					&& !"-1".equalsIgnoreCase(messageId)) {
				GroupMessageRecord.updateMessageBodyByMid(
						CommonUtil.getContext(), messageId,
						chatMessage.getBody());
			}
		} else {
			String localId = chatMessage.getLocalId();
			String messageId = chatMessage.getMessageId();
			if (!TextUtils.isEmpty(localId) && !"-1".equalsIgnoreCase(localId)) {
				UserMessageRecord.updateMessageBody(CommonUtil.getContext(),
						localId, chatMessage.getBody());
			} else if (!TextUtils.isEmpty(messageId)
					&& !"-1".equalsIgnoreCase(messageId)) {
				UserMessageRecord.updateMessageBodyByMid(
						CommonUtil.getContext(), messageId,
						chatMessage.getBody());
			}
		}
		CTChatLogWriteUtil.logSDKApiPerformance("updateCTChatMessage", time, 1);
	}

	/**
	 * The local row is deleted using both ids. The server delete is requested whenever the message
	 * id is present and not "-1", whatever the local result was.
	 */
	public static boolean deleteMessage(CTChatMessage chatMessage) {
		boolean result = false;
		if (chatMessage == null) {
			LogUtils.w("deleteMessage chatmessage is null");
		} else if (!initialized || !CommonUtil.isLogin()) {
			LogUtils.w("not init or not login");
		} else {
			String messageId = chatMessage.getMessageId();
			String localId = chatMessage.getLocalId();
			String type = "groupchat";
			if (chatMessage.getConversationType() == ConversationType.group_chat) {
				result = GroupMessageRecord.deleteMessage(messageId, localId);
				type = "groupchat";
			} else if (chatMessage.getConversationType() == ConversationType.chat) {
				type = "chat";
				result = UserMessageRecord.deleteMessage(messageId, localId);
			}
			if (!TextUtils.isEmpty(messageId) && !"-1".equals(messageId)) {
				CTChatRequestAPI.deleteMessage(messageId, type);
			}
		}
		return result;
	}

	/**
	 * Matches the message by its server message id only. The result is false when not logged in or
	 * when the type is neither chat nor group_chat.
	 */
	public static boolean markMessageAsPlay(CTChatMessage chatMessage) {
		boolean result = false;
		if (chatMessage == null) {
			LogUtils.w("markMessageAsPlay chatmessage is null");
		} else if (!initialized || !CommonUtil.isLogin()) {
			LogUtils.w("not init or not login");
		} else {
			String messageId = chatMessage.getMessageId();
			if (chatMessage.getConversationType() == ConversationType.group_chat) {
				result = GroupMessageRecord.markGroupMessagePlayFlag(
						CommonUtil.getContext(), messageId,
						MessagePlayStatus.PLAY.getValue());
			} else if (chatMessage.getConversationType() == ConversationType.chat) {
				result = UserMessageRecord.markPlayFlag(
						CommonUtil.getContext(), messageId,
						MessagePlayStatus.PLAY.getValue());
			}
		}
		return result;
	}

	/**
	 * The type supplied by the service is passed straight through as the event type. Types 4 to 7
	 * therefore also fire the sync broadcast.
	 */
	static class CTChatSyncListener extends ICTChatSyncListener.Stub {
		public void notifySync(int type) {
			LogUtils.d("sync start sync ---------------------");
			pullConversationInfos(true, type);
		}

	}

	/**
	 * Listener callbacks run on the thread that delivers the binder call. Nothing here posts them
	 * to the main thread.
	 */
	public static class MessageObserver extends IChatMessageObserver.Stub {

		@Override
		public void notifyMessage(CTChatMessage message) {
			LogUtils.d("notifyMessage; message = "
					+ message.getContent().toString());
			if (receiveMessageListeners != null) {
				List<CTChatMessage> messages = new ArrayList<CTChatMessage>();
				messages.add(message);
				String partnerJId = message.getPartnerJId();
				if (!TextUtils.isEmpty(partnerJId)) {
					partnerJId = partnerJId.toLowerCase();
				}
				// The partner-specific listener is called first and the default listener second,
				// so both can receive the same list.
				if (receiveMessageListeners.containsKey(partnerJId)
						&& receiveMessageListeners.get(partnerJId) != null) {
					receiveMessageListeners.get(partnerJId).onReceived(messages);
				}
				if (receiveMessageListeners.containsKey("default_key")
						&& receiveMessageListeners.get("default_key") != null) {
					receiveMessageListeners.get("default_key").onReceived(
							messages);
				}
			}
		}

		@Override
		public void notifyMessageList(List<CTChatMessage> messageList) {
			if (receiveMessageListeners != null) {
				if (null != messageList && messageList.size() > 0) {
					// The whole list is routed by the first message's partner, so it is treated as
					// belonging to one conversation.
					CTChatMessage message = messageList.get(0);
					String partnerJId = message.getPartnerJId();
					if (!TextUtils.isEmpty(partnerJId)) {
						partnerJId = partnerJId.toLowerCase();
					}
					if (receiveMessageListeners.containsKey(partnerJId)
							&& receiveMessageListeners.get(partnerJId) != null) {
						receiveMessageListeners.get(partnerJId).onReceived(
								messageList);
					}
					if (receiveMessageListeners.containsKey("default_key")
							&& receiveMessageListeners.get("default_key") != null) {
						receiveMessageListeners.get("default_key").onReceived(
								messageList);
					}
				}
			}
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}
	}

	/**
	 * Adds message details to each conversation before dispatching it. The partner ID is
	 * lowercased before the listener lookup.
	 */
	public static class ConversationObserver extends
			IConversationObserver.Stub {

		@Override
		public void notifyConversation(CTConversationInfo info)
				throws RemoteException {
			LogUtils.d("enter notifyConversation method");
			if (conversationChangedListeners == null || info == null) {
				return;
			}

			ConversationManager.getInstance().appendMessageInfo(info);
			String key = info.getPartnerId();
			List<CTConversationInfo> conversations = new ArrayList<CTConversationInfo>();
			conversations.add(info);
			key = key.toLowerCase();
			if (conversationChangedListeners.containsKey(key)) {
				conversationChangedListeners.get(key).onChanged(conversations);
			}

			if (conversationChangedListeners.containsKey("default_key")) {
				conversationChangedListeners.get("default_key").onChanged(
						conversations);
			}
		}

		@Override
		public void notifyConversationList(List<CTConversationInfo> dataList)
				throws RemoteException {
			LogUtils.d("enter notifyConversation method");
			if (conversationChangedListeners == null || dataList == null
					|| dataList.size() == 0) {
				return;
			}

			// Each per-partner listener gets a one-element list for its own conversation. The
			// default listener gets the complete list once, after the loop.
			for (CTConversationInfo info : dataList) {
				ConversationManager.getInstance().appendMessageInfo(info);
				String key = info.getPartnerId();
				key = key.toLowerCase();
				List<CTConversationInfo> conversations = new ArrayList<CTConversationInfo>();
				conversations.add(info);
				if (conversationChangedListeners.containsKey(key)) {
					conversationChangedListeners.get(key)
							.onChanged(conversations);
				}
			}

			if (conversationChangedListeners.containsKey("default_key")) {
				conversationChangedListeners.get("default_key").onChanged(
						dataList);
			}

		}
	}

	/**
	 * Turns service connection events into ConnectionStatus callbacks and keeps the shared
	 * loggedIn flag in step with the link. While loggedIn is true, login() returns SUCCESS at once
	 * without reconnecting. After any close or failure it clears the flag, so the next login()
	 * goes through the full path.
	 */
	static class ConnectionListener2 extends IConnectionListener.Stub {
		int reconnectCount = 0;
		long reconnectStartTime = 0;

		public void connectionClosed() {
			LogUtils.d("TCP ConnectionObserver connectionClosed");
			loggedIn = false;
			CTChatLogWriteUtil.logTcpDisconnect();
			if (connectionStatusListeners != null) {
				for (OnConnectionStatusChangedListener l : connectionStatusListeners) {
					l.onChanged(ConnectionStatus.DISCONNECTED);
				}
			}
		}

		public void connectionClosedOnError() {
			LogUtils.d("TCP ConnectionObserver connectionClosedOnError");
			loggedIn = false;
			CTChatLogWriteUtil.logTcpDisconnect();
			if (connectionStatusListeners != null) {
				for (OnConnectionStatusChangedListener l : connectionStatusListeners) {
					l.onChanged(ConnectionStatus.DISCONNECTED);
				}
			}
		}

		/**
		 * reconnectCount counts reconnectingIn calls since the last successful reconnect.
		 * reconnectStartTime is taken only on the first of them. For example, three retries
		 * started at time T are logged as (3, T) when the link comes back.
		 */
		public void reconnectingIn(int seconds) {
			LogUtils.d("TCP ConnectionObserver reconnectingIn");
			if (reconnectCount == 0) {
				reconnectStartTime = System.currentTimeMillis();
			}
			reconnectCount++;
			if (connectionStatusListeners != null) {
				for (OnConnectionStatusChangedListener l : connectionStatusListeners) {
					l.onChanged(ConnectionStatus.CONNECTING);
				}
			}
		}

		public void reconnectionFailed() {
			LogUtils.d("TCP ConnectionObserver reconnectionFailed");
			loggedIn = false;
			if (connectionStatusListeners != null) {
				for (OnConnectionStatusChangedListener l : connectionStatusListeners) {
					l.onChanged(ConnectionStatus.DISCONNECTED);
				}
			}
		}

		public void reconnectionSuccessful() {
			LogUtils.d("TCP ConnectionObserver reconnectionSuccessful");
			if (reconnectCount != 0) {
				CTChatLogWriteUtil.logTcpReconnect(reconnectCount,
						reconnectStartTime);
				// The reset happens only here, so retry counts from separate outages add up until
				// one reconnect succeeds.
				reconnectCount = 0;
			}
			loggedIn = true;
			if (connectionStatusListeners != null) {
				for (OnConnectionStatusChangedListener l : connectionStatusListeners) {
					l.onChanged(ConnectionStatus.CONNECTED);
				}
			}
			// Event type 7 is one of 4 to 7, so besides pulling conversations this also sends the
			// CHAT_NOTIFICATION_SYNC broadcast. A first-time connectionSuccessful does neither.
			pullConversationInfos(true, 7);
		}

		public void connectionFailed(String error) {
			LogUtils.d("TCP ConnectionObserver connectionFailed");
			loggedIn = false;
			if (connectionStatusListeners != null) {
				for (OnConnectionStatusChangedListener l : connectionStatusListeners) {
					l.onChanged(ConnectionStatus.DISCONNECTED);
				}
			}
		}

		public void connectionSuccessful() {
			LogUtils.d("TCP ConnectionObserver connectionSuccessful");
			loggedIn = true;
			if (connectionStatusListeners != null) {
				for (OnConnectionStatusChangedListener l : connectionStatusListeners) {
					l.onChanged(ConnectionStatus.CONNECTED);
				}
			}
		}
	}

}
