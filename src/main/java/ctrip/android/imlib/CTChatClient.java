/*
 * Serves as the static front door of an instant-messaging SDK. Process-wide flags track init,
 * login and connection state. Listener maps are keyed by lowercased partner id or a default key,
 * and observer objects fan incoming events out to those maps. A caller runs init once, then login,
 * which opens the per-user database on a worker and fires the init-finished listeners. It then
 * calls mayBeInitConnnect to connect to the service and attach the remote observers. Sends park
 * their callback by local id until the delivery-receipt observer completes it. Most reads go to
 * the local database stores, often followed by a background server sync.
 */
package ctrip.android.imlib;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import ctrip.android.imlib.Observer.IChatMessageObserver;
import ctrip.android.imlib.Observer.IConversationObserver;
import ctrip.android.imlib.callback.CTChatResultCallBack;
import ctrip.android.imlib.callback.CTChatSendMessageCallBack;
import ctrip.android.imlib.callback.CtripHTTPCallback;
import ctrip.android.imlib.chatenum.ConversationType;
import ctrip.android.imlib.chatenum.MessageDirection;
import ctrip.android.imlib.chatenum.MessagePlayStatus;
import ctrip.android.imlib.chatenum.MessageReceivedStatus;
import ctrip.android.imlib.chatenum.MessageSendStatus;
import ctrip.android.imlib.chatenum.MessageType;
import ctrip.android.imlib.chatenum.SysMessageType;
import ctrip.android.imlib.exception.CTChatMessageException;
import ctrip.android.imlib.sdk.db.entity.GroupInfo;
import ctrip.android.imlib.sdk.db.entity.Message;
import ctrip.android.imlib.framework.chatdb.store.CTChatConversationDbStore;
import ctrip.android.imlib.framework.chatdb.store.CTChatDbStore;
import ctrip.android.imlib.framework.chatdb.store.CTChatGroupInfoDbStore;
import ctrip.android.imlib.framework.chatdb.store.CTChatGroupMemberDbStore;
import ctrip.android.imlib.framework.chatdb.store.CTChatMessageDbStore;
import ctrip.android.imlib.framework.chatdb.store.CTChatUserInfoDbStore;
import ctrip.android.imlib.listener.CTSingleChatMessageListener;
import ctrip.android.imlib.listener.OnConnectionStatusChangedListener;
import ctrip.android.imlib.listener.OnConversationChangedListener;
import ctrip.android.imlib.listener.OnConversationDeletedListener;
import ctrip.android.imlib.listener.OnReceiveMessageListener;
import ctrip.android.imlib.listener.OnSyncMessagsStatusChangedListener;
import ctrip.android.imlib.manager.CTChatFileMessageManager;
import ctrip.android.imlib.manager.CTChatMessageManager;
import ctrip.android.imlib.manager.ConversationManager;
import ctrip.android.imlib.manager.ConversationSyncManager;
import ctrip.android.imlib.manager.MessageManager;
import ctrip.android.imlib.manager.MessageSyncByActivityConManager;
import ctrip.android.imlib.manager.SyncDataManager;
import ctrip.android.imlib.model.CTChatAudioMessage;
import ctrip.android.imlib.model.CTChatCardMessage;
import ctrip.android.imlib.model.CTChatCustomSysMessage;
import com.ctrip.im.model.CTChatGroupInfo;
import com.ctrip.im.model.CTChatGroupMember;
import ctrip.android.imlib.model.CTChatImageMessage;
import ctrip.android.imlib.model.CTChatMessageContent;
import ctrip.android.imlib.model.CTChatSysMessage;
import ctrip.android.imlib.model.CTChatThreadInfo;
import ctrip.android.imlib.model.CTChatUserInfo;
import ctrip.android.imlib.model.CTConversationInfo;
import ctrip.android.imlib.model.CTLoginInfo;
import ctrip.android.imlib.network.CtripHttpClient;
import ctrip.android.imlib.network.request.CTChatRequestAPI;
import ctrip.android.imlib.network.request.ChatRestConfig;
import ctrip.android.imlib.service.CTChatMessage;
import ctrip.android.imlib.service.ConnectManager;
import ctrip.android.imlib.service.aidl.ICTChatSyncListener;
import ctrip.android.imlib.service.aidl.IChatInputStatus;
import ctrip.android.imlib.service.aidl.IConnectionListener;
import ctrip.android.imlib.service.aidl.IDeliveryReceipt;
import ctrip.android.imlib.service.aidl.IXmppFacade;
import ctrip.android.imlib.utils.AccountUtil;
import ctrip.android.imlib.utils.CTChatLogWriteUtil;
import ctrip.android.imlib.utils.CTChatMessageUtil;
import ctrip.android.imlib.utils.CommonUtil;
import ctrip.android.imlib.utils.CtripActionLogUtil;
import ctrip.android.imlib.utils.LogUtils;
import ctrip.android.imlib.utils.StringUtils;
import ctrip.android.imlib.utils.ThreadUtils;
import ctrip.foundation.util.DateUtil;
import ctrip.foundation.util.LogUtil;
import ctrip.foundation.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.jivesoftware.smack.packet.id.StanzaIdUtil;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * IM lib SDK 对外接口
 */
public class CTChatClient {
  /**
   * Holds listeners waiting for login to finish. The list is also the lock that guards it.
   * notifyOnInitFinishedListeners empties it after calling each entry once.
   */
  private static List<OnInitFinisedListener> onInitFinisedListeners = new ArrayList<OnInitFinisedListener>();


  /**
   * Called once the login worker has stored the user and opened the database. A listener added
   * after that point is called at once instead of being queued.
   */
  public interface OnInitFinisedListener {
    void onChatSDKinited();
  }

  /**
   * Set by init and cleared by logout. Most public methods check it together with
   * CommonUtil.isLogin before touching the database.
   */
  private static boolean isInited = false;
  /**
   * True from the end of the login worker until logout. It decides whether addOnFinishedListener
   * calls the listener now or queues it.
   */
  private static boolean isCompletedInited = false;
  /**
   * Within this class it is only written by logout, which resets it with the other flags.
   */
  private static boolean isConnectionInited = false;
  /**
   * Follows the service connection. A successful connect or reconnect sets it. The close and
   * failure callbacks clear it, and so does logout. While it is true, login answers SUCCESS
   * without running the worker again.
   */
  private static boolean isLogin = false;
  /**
   * Extra key in the conversation-changed map. ConversationObserver notifies it on every change,
   * after the partner key and the default key.
   */
  public static final String CHAT_LIST_LISTENER_KEY = "chat_list_key";

  /**
   * getInstance fills this map lazily. An empty or null biz code is stored under BIZ_CODE_DEFAULT,
   * so it never holds a null or empty key.
   */
  private static Map<String, CTChatClient> ctChatClientHashMap = new HashMap<String, CTChatClient>(); // 存放biztype和上层业务的
  private static String BIZ_CODE_DEFAULT = "ct_chat";
  /**
   * The key this instance was created under. The getInstance(bizCode) calls inside instance
   * methods put the entry back in the map if it was destroyed.
   */
  private String bizCode;

  private CTChatClient(String bizCode) {
    this.bizCode = bizCode;
  }

  /**
   * Returns the cached client for a biz code, creating it on first use. For example,
   * getInstance(null) and getInstance("") both return the instance stored under "ct_chat". The
   * method is synchronized, so two threads asking for a new code share one client.
   */
  public static synchronized CTChatClient getInstance(String biztype) {
    if (TextUtils.isEmpty(biztype)) {
      biztype = BIZ_CODE_DEFAULT;
    }
    CTChatClient client = ctChatClientHashMap.get(biztype);
    if (client == null) {
      client = new CTChatClient(biztype);
      ctChatClientHashMap.put(biztype, client);
    }
    return client;
  }

  /**
   * Removes the cached client for the exact key given and reports whether one was there. No
   * default is substituted, so an empty or null code finds nothing and returns false.
   */
  public static boolean destoryCTChatClient(String fromType) {
    if (ctChatClientHashMap.containsKey(fromType)) {
      CTChatClient client = ctChatClientHashMap.get(fromType);
      ctChatClientHashMap.remove(fromType);
      return true;
    }
    return false;
  }

  /**
   * Ends by replacing the cache with a new empty map, so later getInstance calls build fresh
   * clients for every code.
   */
  public static void destoryAllCTChatClient() {
    if (ctChatClientHashMap != null) {
      Iterator<String> iterator = ctChatClientHashMap.keySet().iterator();
      while (iterator.hasNext()) {
        String key = iterator.next();
        CTChatClient client = ctChatClientHashMap.get(key);
      }
      ctChatClientHashMap = new HashMap<String, CTChatClient>();
    }
  }

  /**
   * Both branches hold the list lock. A listener therefore cannot be queued between the notify
   * pass and its clear, where it would never fire. Exceptions thrown by an immediately called
   * listener are swallowed here.
   */
  public static void addOnFinishedListener(OnInitFinisedListener listener) {
    try {
      synchronized (onInitFinisedListeners) {
        if (isCompletedInited) {
          listener.onChatSDKinited();
        } else {
          onInitFinisedListeners.add(listener);
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Takes the same lock as add and notify. A listener that has already been notified is no longer
   * in the list, so removing it does nothing.
   */
  public static void removeOnFinishedListener(OnInitFinisedListener listener) {
    try {
      synchronized (onInitFinisedListeners) {
        onInitFinisedListeners.remove(listener);
      }
    } catch (Exception e) {
    }
  }

  /**
   * Only stores the logging client id and environment through ChatConfig. It needs neither init
   * nor login.
   */
  public static void register(Context context, String ubtClientId, String ubtEnvironment) {
    ChatConfig.setUBTEnv(context, ubtEnvironment);
    ChatConfig.setUBTClientId(context, ubtClientId);
  }

  /**
   * 初始化，软件生命周期中只需调用一次
   */
  public static void init(Context context) {
		LogUtils.d("enter init method testtesttesttesttesttesttesttest");

    long startTime = System.currentTimeMillis();
    // A null context is rejected before any state changes.
    if (context == null) {
      throw new IllegalArgumentException("Context must be not null");
    }
    // Repeated calls return here until logout clears isInited.
    if (isInited()) {
      return;
    }
    // Must run first. ApplicationState below reads the context back through CommonUtil.getContext
    // and casts it to Application, which throws ClassCastException unless that getter returns an
    // Application.
    CommonUtil.setContext(context);
    // One IPC_WORK thread runs everything posted through mWorkHandler in post order: pullMessages,
    // group member reads and nick updates. logout never clears the handler, so an init after
    // logout keeps using the same thread.
    if (mWorkHandler == null) {
      HandlerThread thread = new HandlerThread("IPC_WORK");
      thread.start();
      mWorkHandler = new Handler(thread.getLooper());
    }

    // Both local observers are created here, not only on connect. sendMessage and the conversation
    // queries can then pass non-null observers to the managers before mayBeInitConnnect runs.
    if (conversationObserver == null) {
      conversationObserver = new ConversationObserver();
    }

    if (messageObserver == null) {
      messageObserver = new MessageObserver();
    }
    // Set only after the handler and both observers exist. Any thread that sees the flag true also
    // finds them in place.
    isInited = true;
    // 监控
    CTChatLogWriteUtil.logSDKApiPerformance("init", startTime, 1);

    // 切到前台时同步一次会话
    ApplicationState.init((Application) CommonUtil.getContext()).addListener(new ApplicationState.Listener() {
      @Override
      public void onBecameForeground() {
				LogUtils.d("ApplicationState onBecameForeground----");
        // Type 6 falls in the 4 to 7 range, so pullConversationInfos also sends the assistant
        // refresh broadcast. That broadcast goes out even when the sync itself is refused or the
        // user is logged out.
        pullConversationInfos(true, 6);
      }

      @Override
      public void onBecameBackground() {
				LogUtils.d("ApplicationStateonBecameBackground----");
      }
    });

  }

  /**
   * SDK 登录接口
   * 
   * @param loginInfo
   * @param callBack
   */
  public static void login(final CTLoginInfo loginInfo, final CTChatResultCallBack callBack) {
		LogUtils.d("enter login method");
    // Checked on the caller thread, so this failure is reported at once. This method calls
    // callBack only in these two early exits, never after the worker finishes.
    if (!isInited()) {
			LogUtils.d("not init");
      if (callBack != null)
        callBack.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, new CTChatMessageException(
            "not init"));
      return;
    }
    // isLogin follows the connection, so a connected client gets SUCCESS without the user or
    // database being set up again.
    if (isLogin) {
			LogUtils.d("already login");
      if (callBack != null) {
        callBack.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, null, null);
      }
      return;
    }

		LogUtils.d("login user info = userid" + loginInfo.getUserID());

    // The order inside the worker matters. Login info is stored before the database opens because
    // the store is keyed by CommonUtil.getUserId. isCompletedInited is set before the notify pass,
    // so a listener added meanwhile runs at once. preloadData(1) then asks for a conversation sync
    // of type 1.
    ThreadUtils.loginWork(new Runnable() {
      @Override
      public void run() {
        // Missing user id, password or auth ends the worker quietly. Nothing is stored, no
        // listener fires, and isCompletedInited stays false.
        if (loginInfo == null || TextUtils.isEmpty(loginInfo.getUserID())
            || TextUtils.isEmpty(loginInfo.getPassword())
            || TextUtils.isEmpty(loginInfo.getAuth())) {
					LogUtils.d("user info is null");
          return;
        }
        CommonUtil.setCTLoginInfo(loginInfo);

        // 初始化数据库
        CTChatDbStore.instance().initDbStore(CommonUtil.getContext(), CommonUtil.getUserId());

        CTChatRequestAPI.judgeAndCacheIMUser(CommonUtil.getContext());

        // 本地记录一份用户信息
        saveUserInfo(loginInfo); // 保存用户信息
        isCompletedInited = true;

        notifyOnInitFinishedListeners();

        // 数据初始化
        getInstance(BIZ_CODE_DEFAULT).preloadData(1);
      }
    });
  }

  /**
   * 建立连接并注册各观察者
   */
  public static void mayBeInitConnnect(final CTChatResultCallBack callBack) {
    // Only the main process connects, and only after init and login. Otherwise the else branch
    // logs a trace and callBack is never called.
    if (isInited() && CommonUtil.isLogin() && CommonUtil.isMainProcess(CommonUtil.getContext())) {// 确保在登录后调用
      // All observers are registered whatever the connect result. Each register method skips when
      // its field is already set, so repeated connects do not attach a listener twice.
      ConnectManager.getInstance().connect(new CTChatResultCallBack() {

        @Override
        public void onResult(ErrorCode code, Object result, Exception e) {
          if (code == ErrorCode.SUCCESS) {
            isLogin = true;
          }
          registerMessageObserver();
          registerConversationObserver();
          registerConnectionObserver();
          registerDeliveryReceiptObserver();
          registerChatInputStatusObserver();
          registerCTChatSyncObserver(); // 会话同步监听
          if (callBack != null) {
            callBack.onResult(code, result, e);
          }
        }
      });
    } else {
			LogUtils.e("ctchatclient not init");
      // The trace records which precondition failed. A non-main process with both flags true logs
      // an empty map.
      Map<String, String> strMap = new HashMap<String, String>();
      if (!isInited()) {
        strMap.put("isInited", "NO");
      }
      if (!CommonUtil.isLogin()) {
        strMap.put("isLogin", "NO");
      }
      CtripActionLogUtil.logTrace("o_im_connect_nouser", strMap);
    }
  }

  /**
   * Calls queued listeners in the order they were added, under the list lock, then empties the
   * list. Each listener fires at most once per login.
   */
  private static void notifyOnInitFinishedListeners() {
    synchronized (onInitFinisedListeners) {
      for (int i = 0; i < onInitFinisedListeners.size(); i++) {
        onInitFinisedListeners.get(i).onChatSDKinited();
      }
      onInitFinisedListeners.clear();
    }
  }

  /**
   * 保存用户信息
   * 
   */
  private static void saveUserInfo(CTLoginInfo loginInfo) {
    // Merges the login profile into the cached user row. A cached row keeps its id and nick. A new
    // row gets the id in lower case; for example, "User01" is stored as "user01".
    if (loginInfo != null) {
      long startTime = System.currentTimeMillis();
      String userId = loginInfo.getUserID();
      if (TextUtils.isEmpty(userId)) {
        return;
      }
      CTChatUserInfo userInfo =
          CTChatUserInfoDbStore.instance().userForID(userId);
      if(userInfo == null) {
        //如果没有缓存就新建
        userInfo = new CTChatUserInfo();
        userInfo.setUserID(userId.toLowerCase());
      }
      // The avatar is copied unconditionally, so an empty login avatar replaces a cached one.
      userInfo.setPortraitUrl(loginInfo.getAvatar());
      // When login info has no nickname, the nick becomes CommonUtil.encryptUID of the user id.
      if (TextUtils.isEmpty(loginInfo.getNickName())) {
        userInfo.setNick(CommonUtil.encryptUID(userId));
      }
      CTChatUserInfoDbStore.instance().insertUserInfo(userInfo);
      // 监控
      CTChatLogWriteUtil.logSDKApiPerformance("saveUserInfo", startTime, 1);
    }
  }

  /**
   * 退出登录
   */
  public static void logout() {
		// Requires both flags. A second logout stops here because the first one cleared isInited.
		if (!isInited() || !CommonUtil.isLogin()) {
			LogUtils.e("not init or not login");
			return;
		}
		long startTime = System.currentTimeMillis();
    // disconnect only queues the socket close on the tcp worker. That work may still be running
    // after this method returns and the flags below are reset.
    disconnect(); //离线
    // These listener maps are cleared but kept, so later set calls reuse them. The
    // conversation-deleted and connection-status lists are not touched by logout.
    if(receiveMessageMap != null){
      receiveMessageMap.clear();
    }
    if(onConversationChangedListenerMap != null){
      onConversationChangedListenerMap.clear();
    }
    if(sendMessageCallBackMap != null){
      sendMessageCallBackMap.clear();
    }
    if(singleChatMessageListenerMap != null){
      singleChatMessageListenerMap.clear();
    }
    // Each remote unregister passes false to getXmppServiceManager, while the register side passes
    // true. Each one nulls its field whether or not a service was found.
    unRegisterMessageObserver();
    unRegisterConversationObserver();
    unRegisterConnectionObserver();
    unRegisterCTChatSyncObserver();
    unRegisterDeliveryReceiptObserver();
    unRegisterChatInputStatusObserver();
    //关闭数据库
    CTChatDbStore.instance().close();
    //清除全局变量
    SyncDataManager.destroy();
    ConversationManager.destroy();
    MessageManager.destroy();
    CommonUtil.destroyCTLoginInfo();

    // Resetting all four flags lets a later init and login start from scratch. mWorkHandler and
    // the biz-code cache are kept.
    isInited = false;
    isLogin = false;
    isConnectionInited = false;
    isCompletedInited = false;
    //logout 监控
		CTChatLogWriteUtil.logSDKApiPerformance("logout", startTime, 1);

  }

  /**
   * 离线
   */
  public static void disconnect() {
		// Runs only while initialized and logged in. The close happens on the tcp worker; errors
		// there are logged, not rethrown, and the performance log is written only when a service
		// was found.
		if (isInited() && CommonUtil.isLogin()) {
			final long startTime = System.currentTimeMillis();
			ThreadUtils.tcpWork(new Runnable() {
				@Override
				public void run() {
					IXmppFacade service = null;
					try {
						service = ConnectManager.getInstance().getXmppServiceManager(true);
						if (service != null) {
							service.disconnect(); // 关闭socket连接
							service.resetConnection();
							CTChatLogWriteUtil.logSDKApiPerformance("disconnect", startTime, 1);
						}
					} catch (Exception e) {
						CTChatLogWriteUtil.logExceptionMessage(e,"disconnect");
						LogUtils.e("disconnect error; message = " + e.getMessage());
					}
				}
			});
		} else {
			LogUtils.e("not init");
		}
  }

  private static OnConnectionStatusChangedListener sConnectionListener;

  /**
   * Static, so listeners added through any biz-code instance are shared. notifyDeleteConversation
   * walks it after quitGroup and deleteConversationLocalData.
   */
  private static List<OnConversationDeletedListener> conversationDeletedListeners;

  /**
   * Static list that ConnectionObserver notifies on every state change.
   * setConnectionStatusChangedListener refuses duplicates.
   */
  private static List<OnConnectionStatusChangedListener> connectionStatusListenerList;

  private static OnConnectionStatusChangedListener.ConnectionStatus currentConnectStatus;

  /**
   * Null is ignored. Duplicates are not checked here, so a listener added twice hears each
   * deletion twice.
   */
  public void setOnConversationDeletedListener(OnConversationDeletedListener onDeletedListener) {
    if(onDeletedListener == null){
      return;
    }
    if (conversationDeletedListeners == null) {
      conversationDeletedListeners = new ArrayList<>();
    }
    conversationDeletedListeners.add(onDeletedListener);
  }

  /**
   * List.remove drops only the first matching entry, so a listener added twice needs two removals.
   */
  public void removeOnConversationDeletedListener(OnConversationDeletedListener onDeletedListener) {
    if (onDeletedListener != null) {
      if (conversationDeletedListeners != null && conversationDeletedListeners.contains(onDeletedListener)) {
        conversationDeletedListeners.remove(onDeletedListener);
      }
    }
  }

  /**
   * Adds the listener only if it is non-null and not already present.
   */
  public void setConnectionStatusChangedListener(OnConnectionStatusChangedListener listener) {
    if (listener == null) {
      return;
    }

    if (connectionStatusListenerList == null) {
      connectionStatusListenerList = new ArrayList<OnConnectionStatusChangedListener>();
    }
    if(!connectionStatusListenerList.contains(listener)) {
      connectionStatusListenerList.add(listener);
    }
  }

  public void removeConnectionStatusChangedListener(OnConnectionStatusChangedListener listener) {
    if (listener != null) {
      if (connectionStatusListenerList != null && connectionStatusListenerList.contains(listener)) {
        connectionStatusListenerList.remove(listener);
      }
    }

  }

  /**
   * Delegates to ConversationSyncManager. The setting applies to all biz codes, not just this
   * instance.
   */
  public void setSyncStatusChangedListener(OnSyncMessagsStatusChangedListener listener) {
    ConversationSyncManager.getIntance().setSyncStatusChangedListener(listener);
  }

  public void removeSyncStatusChangedListener(OnSyncMessagsStatusChangedListener listener) {
    ConversationSyncManager.getIntance().removeConnectionStatusChangedListener(listener);
  }

  /**
   * 设置同步会话消息监听器
   * 
   * @param partnerId
   * @param listener
   */
  public void setConversationMessageSyncListener(ConversationType conversationType, String partnerId,
      MessageManager.OnConversactionMessageSyncListener listener) {
    MessageManager.getInstance().addMessageSyncListener(conversationType, partnerId, listener);
  }

  /**
   * 移除同步会话消息监听器
   * 
   * @param partnerId
   */
  public void removeConversationMessageSyncListener(ConversationType conversationType,
      String partnerId) {
    MessageManager.getInstance().removeMessageSyncListener(conversationType, partnerId);

  }

  /**
   * Keyed by lowercased partner jid or by DEFAULT_LISTENER_KEY. Created on the first set and
   * cleared on logout. MessageObserver reads it from whichever thread delivers messages.
   */
  private static Map<String, OnReceiveMessageListener> receiveMessageMap;

  /**
   * Unlike the other listener maps, keys here are stored exactly as passed. ConversationObserver
   * looks up lowercased partner ids, so a partner listener must be registered with a lowercase id
   * to be found.
   */
  private static Map<String, OnConversationChangedListener> onConversationChangedListenerMap;

  /**
   * 增加监听器，为保证接收到消息，必须增加此监听器
   * 
   * @param who 监听者
   * @param listener
   */
  public void setOnReceiveMessageListener(String who, OnReceiveMessageListener listener) {
    // One listener per key, and registering again under the same key replaces the old one. For
    // example, who="User@Host" is stored as "user@host". An empty who becomes "default_key", which
    // receives every message.
    if (listener == null) {
      return;
    }
    if (receiveMessageMap == null) {
      receiveMessageMap = new HashMap<String, OnReceiveMessageListener>();
    }
    if (TextUtils.isEmpty(who)) {
      who = DEFAULT_LISTENER_KEY;
    }
    who = who.toLowerCase();
    receiveMessageMap.put(who, listener);
  }

  /**
   * Applies the same empty-to-default and lowercase mapping as the setter, so the same who removes
   * the same entry.
   */
  public void removeOnReceiveMessageListener(String who) {
    if (receiveMessageMap != null) {
      who = (TextUtils.isEmpty(who)) ? DEFAULT_LISTENER_KEY : who;
      who = who.toLowerCase();
      if (receiveMessageMap.containsKey(who)) {
        receiveMessageMap.remove(who);
      }
    }
  }

  /**
   * 会话更新监听器 使用该监听器可以监听到会话的新增和删除等操作，对开发者来讲方便使用
   * 
   * @param who 监听者
   */
  public void setOnConversationChangedListener(String who, OnConversationChangedListener listener) {
    // Unlike the other setters, a null listener throws IllegalArgumentException instead of being
    // ignored.
    if (listener == null) {
      throw new IllegalArgumentException("listener is null");
    }
    if (TextUtils.isEmpty(who)) {
      who = DEFAULT_LISTENER_KEY;
    }
    if (onConversationChangedListenerMap == null) {
      onConversationChangedListenerMap = new HashMap<String, OnConversationChangedListener>();
    }
    onConversationChangedListenerMap.put(who, listener);
  }

  /**
   * 删除 会话更新监听器
   * 
   * @param who 监听者
   */
  public void removeOnConversationChangedListener(String who) {
    // Uses the raw key, matching how the setter stores it. Only an empty who is mapped to the
    // default key.
    if (onConversationChangedListenerMap == null) {
      return;
    }
    if (TextUtils.isEmpty(who)) {
      who = DEFAULT_LISTENER_KEY;
    }
    if (onConversationChangedListenerMap.containsKey(who)) {
      onConversationChangedListenerMap.remove(who);
    }
  }

  /**
   * Receives read receipts and typing status. Keys are lowercased, as in receiveMessageMap.
   */
  private static Map<String, CTSingleChatMessageListener> singleChatMessageListenerMap;

  /**
   * 设置回执、输入状态等监听 可以不设置
   */
  public void setSingleChatMessageListener(String who, CTSingleChatMessageListener listener) {
    // A null listener is ignored without creating the map.
    if (listener != null) {
      if (singleChatMessageListenerMap == null) {
        singleChatMessageListenerMap = new HashMap<String, CTSingleChatMessageListener>();
      }
      if (TextUtils.isEmpty(who)) {
        who = DEFAULT_LISTENER_KEY;
      }
      who = who.toLowerCase();
      singleChatMessageListenerMap.put(who, listener);
    }
  }

  public void removeSingleChatMessageListener(String who) {
    if (singleChatMessageListenerMap != null) {
      who = (TextUtils.isEmpty(who)) ? DEFAULT_LISTENER_KEY : who;
      who = who.toLowerCase();
      if (singleChatMessageListenerMap.containsKey(who)) {
        singleChatMessageListenerMap.remove(who);
      }
    }
  }

  /**
   * Pending send callbacks keyed by local id. It is synchronized because sendMessage puts entries
   * from the caller thread, while DeliveryReceiptObserver reads and removes them from service
   * callbacks. An ack removes the entry after using it.
   */
  private static Map<String, CTChatSendMessageCallBack> sendMessageCallBackMap =
      Collections.synchronizedMap(new HashMap<String, CTChatSendMessageCallBack>());

  /**
   * Catch-all key. Each observer notifies this entry after the partner-specific one, so one
   * listener registered under both keys gets each event twice.
   */
  private static final String DEFAULT_LISTENER_KEY = "default_key";

  /**
   * Created by init. pullMessages and the other methods that post to it throw NullPointerException
   * if they run before the first init.
   */
  private static Handler mWorkHandler;

  /**
   * 发送消息
   *
   */
  public void sendMessage(final CTChatMessage msg, final boolean needInsert,
      final CTChatSendMessageCallBack callBack) {
    // Without a callback nothing happens at all, not even local storage.
    if (callBack == null) {
      return;
    }

    // A missing or "-1" local id is replaced by a fresh stanza id from Smack. That id links the
    // later server ack back to the callback stored below.
    if (TextUtils.isEmpty(msg.getLocalId()) || "-1".equals(msg.getLocalId())) {
      String uuid = StanzaIdUtil.newStanzaId();
      msg.setLocalId(uuid);
    }
    // The sender defaults to the logged-in user.
    if (TextUtils.isEmpty(msg.getSenderJId())) {
      msg.setSenderJId(CommonUtil.getUserId());
    }

    // If either timestamp is zero, both are set to the local clock. For example, sent 5000 with
    // received 0 becomes now for both.
    long localClientTime = DateUtil.getCurrentCalendar().getTimeInMillis();
    if (msg.getSentTime() == 0 || msg.getReceivedTime() == 0) {
      msg.setReceivedTime(localClientTime);
      msg.setSentTime(localClientTime);
    }

    // isInited(true) returns the state from before any re-init. A send that triggers init
    // therefore still fails here with ERROR, and a later send passes.
    if (!isInited(true)) {// 发消息的时候需要数据库初始化好
			LogUtils.e("not init");
      msg.setSendStatus(MessageSendStatus.ERROR);
      callBack.onSent(msg, MessageSendStatus.ERROR, "not init or not login");
			LogUtils.d("sendMessage & not init or not login");
      return;
    }

    // The callback is stored before the async work starts, so even a fast ack finds it.
    sendMessageCallBackMap.put(msg.getLocalId(), callBack);

    final long time = System.currentTimeMillis();
    // 耗时操作放入异步
    ThreadUtils.sendMsgWork(new Runnable() {
      @Override
      public void run() {
        try {

          CTChatMessageContent content = msg.getContent();
          IXmppFacade service = ConnectManager.getInstance().getXmppServiceManager(true);
          // Card, image and audio content go through CTChatFileMessageManager, which uploads
          // first. The conversation and insert steps below apply only to other content. Card is
          // tested before image, so content matching both is sent as a card.
          if (content instanceof CTChatCardMessage) {
            CTChatFileMessageManager.doCardMessageImageUpload(
                service,false,((CTChatCardMessage) content).getImageBase64(),msg,callBack,conversationObserver);
          } else if (content instanceof CTChatImageMessage) {
            CTChatFileMessageManager.doImageMessageUpload(service,false,msg,
                callBack,conversationObserver);
          } else if (content instanceof CTChatAudioMessage) {
            CTChatFileMessageManager.doVoiceMessageUpload(service,false,msg,callBack);
          }else{
            // type labels a new conversation row: group_chat gives "groupchat", chat gives "chat",
            // anything else "normal".
            String type = "normal";
            if (msg.getConversationType() == ConversationType.group_chat) {
              type = "groupchat";
            } else if (msg.getConversationType() == ConversationType.chat) {
              type = "chat";
            } else{
              type = "normal";
            }
          // Custom system messages whose isPresent is false are sent directly, with no local row
          // and no conversation update.
          if (!isMessageNeedInsert(msg)) {// 判断消息是否需要插入本地
						LogUtils.d("sendMessage & not needInsert");
            doSendMessage(msg,callBack);
          } else {
						LogUtils.d("sendMessage & try to insert local message in");
            // needInsert goes to the store unchanged. The row is then read back by local id, and
            // the send goes ahead only if the read succeeds.
            CTChatMessageDbStore.instance().insertMessage(msg, needInsert);// 发消息插入本地
						LogUtils.d("sendMessage & try to insert local message out");
            CTChatMessage messageTemp =
                CTChatMessageDbStore.instance().messageForLocalId(msg.getLocalId());
            if (messageTemp != null) {
							LogUtils.d("sendMessage & messageTemp not null");// 如果messageTemp不等于空,则更新或插入会话并发消息
              CTConversationInfo ctConversationInfo =
                  CTChatConversationDbStore.instance().conversationForId(msg.getPartnerJId());
              // An existing conversation only has its last-activity time set to the sent time in
              // milliseconds, stored as text.
              if (ctConversationInfo != null) {
								LogUtils.d("sendMessage & ctConversationInfo not null");
                // 更新会话
                CTChatConversationDbStore
                    .instance()
                    .updateLastMsgAtForConversationId(msg.getPartnerJId(),
                        msg.getSentTime() + "");
              } else {
								LogUtils.d("sendMessage & ctConversationInfo null");
                // A new row gets bizType parsed with default 0 and create time "0". Only chat rows
                // get blocking turned off and a title and avatar from the cached user.
                CTConversationInfo conversation = new CTConversationInfo();
                conversation.setPartnerId(msg.getPartnerJId());
                conversation.setOwnerId(msg.getSenderJId());
                conversation.setType(type);
                conversation.setBizType(StringUtils.toInt(msg.getBizType(), 0));
                conversation.setLastActivityTime(msg.getSentTime() + "");
                conversation.setCreateTime("0");
                if ("chat".equalsIgnoreCase(type)) {
                  conversation.setIsBlock(false);
                  CTChatUserInfo tempUserInfo =
                      CTChatUserInfoDbStore.instance().userForID(msg.getPartnerJId());
                  if (tempUserInfo != null) {
                    String nick = tempUserInfo.getNick();
                    // An empty cached nick falls back to CommonUtil.encryptUID of the partner id.
                    if (TextUtils.isEmpty(nick)) {
                      nick = CommonUtil.encryptUID(msg.getPartnerJId());
                    }
                    conversation.setTitle(nick);

                    String portraitUrl = tempUserInfo.getPortraitUrl();
                    if (!TextUtils.isEmpty(portraitUrl)) {
                      conversation.setAvatarUrl(portraitUrl);
                    }
                  } else {
                    // With no cached user, the row starts with empty title and avatar, and the
                    // partner info request below is what fills them in.
                    conversation.setAvatarUrl("");
                    conversation.setTitle("");
                  }
                }
                CTChatConversationDbStore.instance().insertConversation(conversation);

                // 插入conversation后修改会话名称和头像
                CTChatRequestAPI.requestPartnerInfo(type, msg.getPartnerJId(), null);
              }
              // 更新会话列表数据
              notifyConversation(msg);
							LogUtils.d("sendMessage & do sendMessage in");
              // Runs after notifyConversation, so the conversation list is refreshed before the
              // message is handed to the service.
              doSendMessage(msg,callBack);
							LogUtils.d("sendMessage & do sendMessage out");
            } else {
              // 监控
              CTChatLogWriteUtil.logSDKApiPerformance("sendMessage", time, 0);
              // When the stored row cannot be read back, the callback gets ERROR and the message
              // is never sent.
              msg.setSendStatus(MessageSendStatus.ERROR);
              callBack.onSent(msg, MessageSendStatus.ERROR, "insert local db failed");
							LogUtils.d("sendMessage & insert local db failed");
            }
          }
        }
        } catch (Exception e) {
          // 监控
          CTChatLogWriteUtil.logSDKApiPerformance("sendMessage", time, 0);
          msg.setSendStatus(MessageSendStatus.ERROR);
          callBack.onSent(msg, MessageSendStatus.ERROR, "sendMessage failed");
					LogUtils.d("sendMessage failed");
        }
      }
    });
  }

  /**
   * 插入本地消息并更新会话列表，不发送到服务端
   */
  public void insertAITextMessage(final CTChatMessage msg, final CTChatSendMessageCallBack callBack) {
    // Stores the message with needInsert false and refreshes the conversation the way sendMessage
    // does. It never sends, never creates a missing conversation row, and calls callBack only when
    // the read-back fails.
    final long time = System.currentTimeMillis();
    ThreadUtils.sendMsgWork(new Runnable() {
      @Override
      public void run() {
            CTChatMessageDbStore.instance().insertMessage(msg, false);
            CTChatMessage messageTemp =
                    CTChatMessageDbStore.instance().messageForLocalId(msg.getLocalId());
            if (messageTemp != null) {
                CTConversationInfo ctConversationInfo =
                        CTChatConversationDbStore.instance().conversationForId(msg.getPartnerJId());
                if (ctConversationInfo != null) {
                  // 更新会话
                  CTChatConversationDbStore
                          .instance()
                          .updateLastMsgAtForConversationId(msg.getPartnerJId(),
                                  msg.getSentTime() + "");
                }
                // 更新会话列表数据
                notifyConversation(msg);

            } else {
              // 监控
              CTChatLogWriteUtil.logSDKApiPerformance("insertAITextMessage", time, 0);
              msg.setSendStatus(MessageSendStatus.ERROR);
              callBack.onSent(msg, MessageSendStatus.ERROR, "insert local db failed");
							LogUtils.d("sendMessage & insert local db failed");
            }
      }
    });
  }

  /**
   * 更新本地消息内容及发送状态
   */
  public void updateATTextMessage(CTChatMessage msg,String bjson,String ext6,MessageSendStatus status){
    // Three values are passed in a fixed order: body JSON, ext6, then the status value as text.
    // The store applies them to the row matched by partner id and local id. For example, a status
    // value of 2 is written as "2".
    List<String> values = new ArrayList<>();
    values.add(bjson);
    values.add(ext6);
    values.add(status.getValue()+"");
    CTChatMessageDbStore.instance().updateRecordForConversationId(msg.getPartnerJId(),msg.getLocalId(),
            values);
  }
  /**
   * 正在输入
   * 
   * @param partnerJid
   * @param status
   */
  public void sendTypingMessageToUserId(final String partnerJid, @CTChatGlobalDefs.CTChatInputStatus final int status) {
    // Typing status goes straight to CTChatMessageManager, with no init or login check.
    CTChatMessageManager.getInstance(CommonUtil.getContext()).sendTypingMessageToUserId(partnerJid, status);
  }

  /**
   * Hands a stored message to the service. If the service is bound, the message goes out directly;
   * otherwise it goes out after mayBeInitConnnect. A failed connect or an exception sends it
   * through CTChatMessageManager with the callback instead. SENDING is reported right after the
   * hand-off starts, so on the connect path it comes before the connect result.
   */
  private void doSendMessage(final CTChatMessage msg, final CTChatSendMessageCallBack callBack) {
    try {
      Map<String, String> logMap = new HashMap<>();
      logMap.put("message", msg.getLocalId());
      CtripActionLogUtil.logTrace("o_im_doSendMessage", logMap);

      final IXmppFacade xmppFacade = ConnectManager.getInstance().getXmppServiceManager(true);
      if(ConnectManager.getInstance().isServiceConnected()){
        xmppFacade.sendMessage(msg);
      }else{
        mayBeInitConnnect(new CTChatResultCallBack() {
          @Override
          public void onResult(ErrorCode code, Object result, Exception e) {
            try {
              if(code == ErrorCode.SUCCESS){
                // Uses the facade fetched before connecting. If that was null, the
                // NullPointerException lands in the catch and CTChatMessageManager sends instead.
                xmppFacade.sendMessage(msg);
              }else{
                CTChatMessageManager.getInstance(CommonUtil.getContext()).sendMessage(msg, callBack);
              }
            } catch (Exception e1) {
              CTChatMessageManager.getInstance(CommonUtil.getContext()).sendMessage(msg, callBack);
            }
          }
        });
      }

      // 发送中改变此回调
      callBack.onSent(msg, MessageSendStatus.SENDING, "sending...");

    } catch (Exception e) {
      // 出现异常时交由 CTChatMessageManager 发送
      CTChatMessageManager.getInstance(CommonUtil.getContext()).sendMessage(msg, callBack);
    }

  }

  /**
   * 获取消息 从数据库中
   */
  public void getMessagesFromDB(final ConversationType conversationType, final String partnerJId,
      final int limit, final CTChatResultCallBack<List<CTChatMessage>> callBack) {
    LogUtil.e("imkit getMessagesFromDB start"+System.currentTimeMillis());
    // Everything runs on the caller thread: the checks, one database query, then the callback.
    if (callBack == null) {
      return;
    }
    if (!isInited() || !CommonUtil.isLogin()) {
			LogUtils.e("not init");
      callBack.onResult(CTChatResultCallBack.ErrorCode.LOGIN_FAILED, null,
          new CTChatMessageException("user info is null,please login"));
      return;
    }
    // limit must be at least 1. For example, limit 0 reports FAILED with the parameters in the
    // message.
    if (conversationType == null || TextUtils.isEmpty(partnerJId) || limit < 1) {
      callBack.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, new CTChatMessageException(
          "params error:conversationType=" + conversationType + ",partnerJid=" + partnerJId
              + ",limit=" + limit));
      return;
    }
    LogUtil.e("imkit getMessagesFromDB db start"+System.currentTimeMillis());
    // Queries the partner's latest messages only. conversationType is validated but not used in
    // the query.
    List<CTChatMessage> chatMessages =
        CTChatMessageDbStore.instance().latestMessagesForConversationAndLimit(partnerJId, limit);

    LogUtil.e("imkit getMessagesFromDB sort start"+System.currentTimeMillis());
    if (chatMessages != null) {
      // Sorting uses CTChatMessage's natural order. A null result still reaches the callback as
      // SUCCESS with null.
      Collections.sort(chatMessages);
    }
    LogUtil.e("imkit getMessagesFromDB sort end"+System.currentTimeMillis());
    callBack.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, chatMessages, null);
  }

  /**
   * 获取消息
   * 
   * @param conversationType
   * @param partnerJId
   * @param limit
   * @param chatMessage
   * @param callBack
   */
  public void getMessages(final ConversationType conversationType, final String partnerJId,
      final int limit, final CTChatMessage chatMessage,
      final CTChatResultCallBack<List<CTChatMessage>> callBack) {
    LogUtil.e("imkit getMessages start"+System.currentTimeMillis());
    // Pages backward. Without an anchor it returns the newest limit messages, then pulls newer
    // ones from the server. With an anchor it returns messages sent before the anchor's sent time.
    if (callBack == null) {
      return;
    }
    if (!isInited() || !CommonUtil.isLogin()) {
			LogUtils.e("not init");
      callBack.onResult(CTChatResultCallBack.ErrorCode.LOGIN_FAILED, null,
          new CTChatMessageException("user info is null,please login"));
      return;
    }
    if (conversationType == null || TextUtils.isEmpty(partnerJId) || limit < 1) {
      callBack.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, new CTChatMessageException(
          "params error:conversationType=" + conversationType + ",partnerJid=" + partnerJId
              + ",limit=" + limit + ",chatMessage=" + chatMessage));
      return;
    }
    final long time = System.currentTimeMillis();
    LogUtil.e("imkit getMessages db start"+System.currentTimeMillis());
    // First page. After the callback, pullMessages posts a server fetch to the work handler, and
    // its results reach listeners through the observers, not this callback.
    if (chatMessage == null) {
      List<CTChatMessage> chatMessages =
          CTChatMessageDbStore.instance().latestMessagesForConversationAndLimit(partnerJId, limit);
      LogUtil.e("imkit getMessages sort start"+System.currentTimeMillis());
      if (chatMessages != null) {
        Collections.sort(chatMessages);
      }
      LogUtil.e("imkit getMessages sort end"+System.currentTimeMillis());
      callBack.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, chatMessages, null);
      // 拉取该会话的最新消息
      pullMessages(partnerJId);
    } else {
      // Older page, bounded by the anchor's sent time.
      List<CTChatMessage> chatMessages =
          CTChatMessageDbStore.instance().messagesBeforeTimestampForConversationAndLimit(
              partnerJId, limit, chatMessage.getSentTime());
      // An empty local page may mean history was never fetched. The anchor's row is found by its
      // message id, or by its local id when the message id is "-1".
      if (chatMessages == null || chatMessages.size() == 0) {
        Message dbMessage = null;
        String msgId = chatMessage.getMessageId();
        String localId = chatMessage.getLocalId();
        if (!"-1".equalsIgnoreCase(msgId)) {
          dbMessage = CTChatMessageDbStore.instance().messageEntiyForId(msgId);
        } else if (!"-1".equalsIgnoreCase(localId)) {
          dbMessage = CTChatMessageDbStore.instance().messageEntiyForLocalId(localId);
        }
        // MessageSyncByActivityConManager then answers the same callback. The return skips the
        // performance log below.
        if (dbMessage != null && dbMessage.getNeedSync() == 1) {// 本地没有更早的消息且需要同步时，从服务端拉取历史消息
          MessageSyncByActivityConManager.getInstance().getHistoryMessage(dbMessage, limit,
              callBack);
          return;
        } else {
          LogUtil.e("imkit getMessages sort start"+System.currentTimeMillis());
          if (chatMessages != null) {
            Collections.sort(chatMessages);
          }
          LogUtil.e("imkit getMessages sort end"+System.currentTimeMillis());
          callBack.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, chatMessages, null);
        }
      } else {
        LogUtil.e("imkit getMessages sort start"+System.currentTimeMillis());
        if (chatMessages != null) {
          Collections.sort(chatMessages);
        }
        LogUtil.e("imkit getMessages sort end"+System.currentTimeMillis());
        callBack.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, chatMessages, null);
      }
    }
    // 监控
    CTChatLogWriteUtil.logSDKApiPerformance("getMessages", time, 1);

  }

  /**
   * 获取某一类型的bType下的消息
   * 
   * @param conversationType
   * @param partnerJId
   * @param scene
   * @param bType
   * @param msgtype
   * @param count
   *
   */
  public List<CTChatMessage> getMessagesByBType(ConversationType conversationType,
      String partnerJId, int scene, String bType, int msgtype, int count) {
    // Synchronous. It returns null instead of using a callback when not logged in or when the type
    // or partner is missing.
    if (!isInited() || !CommonUtil.isLogin()) {
			LogUtils.e("not init");
      return null;
    }

    List<CTChatMessage> chatMessages = null;
    // A bType other than empty or "-1" must parse as an int. For example, "12" passes, while "ab"
    // throws NumberFormatException to the caller before any query.
    if (!TextUtils.isEmpty(bType) && !"-1".equalsIgnoreCase(bType)) {
      Integer.parseInt(bType);
    }
    if (conversationType == null || TextUtils.isEmpty(partnerJId)) {
      return null;
    }
    // msgtype is passed as text and bType unchanged. The store decides how "-1" or an empty bType
    // filters.
    chatMessages =
        CTChatMessageDbStore.instance().messagesForMsgType(partnerJId, msgtype + "", bType,
            scene, count);
    return chatMessages;
  }

  /**
   * 根据用户获取消息
   * */
  public void getMessagesWithFromUid(final String fromUid, final CTConversationInfo conSwrationInfo,
      final CTChatMessage startMsg, final int pageSize,
      final CTChatResultCallBack<List<CTChatMessage>> callBack) {
    // Fetches one page of a sender's messages in a conversation from the server and merges each
    // into the local database. The callback gets the stored rows. Exceptions while building the
    // request report EXCEPTION synchronously.
    try {
      JSONObject param = new JSONObject();

      param.put("head", CtripHttpClient.buildRequestHead());
      param.put("pageSize", pageSize);
      // "prev" together with beginMsgTime asks for messages before the anchor. With no anchor, or
      // an anchor that is neither RECEIVE nor SEND, beginMsgTime stays 0.
      param.put("direction", "prev");
      long beginMsgTime = 0;
      if (startMsg != null) {
        if (startMsg.getMessageDirection() == MessageDirection.RECEIVE) {
          beginMsgTime = startMsg.getReceivedTime();
        } else if (startMsg.getMessageDirection() == MessageDirection.SEND) {
          beginMsgTime = startMsg.getSentTime();
        }
      }
      param.put("beginMsgTime", beginMsgTime);
      // conSwrationInfo must be non-null. Its partner id is read here, and a null throws and
      // reports EXCEPTION.
      param.put("partnerJid", conSwrationInfo.getPartnerId());
      param.put("fromUid", fromUid);

      String url = ChatRestConfig.getGroupMessagesByGidSentUid();
      // requestTime times the round trip for both monitors, which log seconds. For example, 1500
      // ms is logged as 1.5.
      final long requestTime = System.currentTimeMillis();
      final Map<String, String> monitorMap = new HashMap<String, String>();
      monitorMap.put("requestParams", param.toString());
      
      CtripHttpClient.asyncPostJson(url, param.toString(), new CtripHTTPCallback() {
        @Override
        public void onFailure(Request request, IOException e) {
          // A network failure reports FAILED with a null exception.
          if (callBack != null)
            callBack.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
        }

        @Override
        public void onResponse(Response response) {
          try {
            if (response != null && response.body() != null) {
              CTChatLogWriteUtil.logApiPerformance("getMessagesWithFromUid", requestTime, 1);
              CtripActionLogUtil.logMonitor("o_im_getMessagesWithFromUid_success", (System
                  .currentTimeMillis() - requestTime) / 1000.0, monitorMap);
              // The body is decoded as UTF-8 and must contain a "messages" array. If the key is
              // missing, getJSONArray throws and the page reports EXCEPTION.
              byte[] bytes = response.body().bytes();
              String allStr = new String(bytes, "utf-8");
              JSONObject jsonObject = new JSONObject(allStr);

              List<CTChatMessage> messages = new ArrayList<>();
              JSONArray array = jsonObject.getJSONArray("messages");
              // The batch is processed only when the conversation belongs to the logged-in user.
              // Otherwise FAILED is reported, and an empty "messages" array reports SUCCESS with
              // an empty list.
              if (conSwrationInfo != null && conSwrationInfo.getOwnerId().equalsIgnoreCase(CommonUtil.getUserId())) {
                if (null == array || array.length() == 0) {
                  if (callBack != null) {
                    callBack.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, messages, null);
                  }
                  return;
                }
                for (int i = 0; i < array.length(); i++) {
                  JSONObject msgObj = array.getJSONObject(i);
                  String msgId = msgObj.optString("msgId", "");
                  // The type starts as the numeric msgtype in text form, defaulting to UNKNOW's
                  // value. A JSON body with a btype key replaces it. For example, msgtype 1 with
                  // body {"btype":"77"} gives "77".
                  String portocolMsgType = "" + msgObj.optInt("msgtype", MessageType.UNKNOW.getValue());
                  String messageBody = msgObj.optString("messageBody", "");
                  try {
                    JSONObject jsonByMessageBody = new JSONObject(messageBody);
                    portocolMsgType = jsonByMessageBody.getString("btype"); // 优先取消息体中的bType
                  } catch (Exception e) {
                  }

                  // 消息重复判断
                  Message messageEntiy =
                      CTChatMessageDbStore.instance().messageEntiyForId(msgId);
                  // Both lookups use the same id. When a stored message is found it is returned as
                  // is, and the entity prepared here is not written.
                  if (messageEntiy == null) {
                    messageEntiy = new Message();
                  } else {
                    messageEntiy.setNeedSync(0); // 说明已经保存下来了，更新NeedSync为0
                  }
                  CTChatMessage chatMessage =
                      CTChatMessageDbStore.instance().messageForId(msgId);
                  if (chatMessage == null) {
                    String fromJid =
                        AccountUtil.parseBareName(msgObj.optString("fromJid", ""));
                    String toJid = AccountUtil.parseBareName(msgObj.optString("toJid", ""));
                    if ("groupchat".equals(conSwrationInfo.getType())) {// 群聊发送者从fromJid中单独解析
                      fromJid =
                          AccountUtil.parseGroupChatSender(msgObj.optString("fromJid", ""));
                    }
                    messageEntiy.setMsgFrom(fromJid);
                    messageEntiy.setMsgTo(toJid);
                    messageEntiy.setConversationID(conSwrationInfo.getPartnerId());
                    // bizType must be numeric. An absent or empty value makes Integer.parseInt
                    // throw, which ends the whole page as EXCEPTION.
                    messageEntiy.setBizType(Integer.parseInt(msgObj.optString("bizType", "")));
                    // Direction comes from comparing the conversation owner with the parsed
                    // sender, ignoring case.
                    boolean isMyselfMsg =
                        conSwrationInfo.getOwnerId().equalsIgnoreCase(fromJid) ? true : false;
                    messageEntiy.setIoType(isMyselfMsg ? MessageDirection.SEND.getValue()
                        : MessageDirection.RECEIVE.getValue());
                    boolean isRead = msgObj.optBoolean("isread", false);
                    // status holds the send status for own messages and the play status for
                    // received ones. Own messages become READ and SENT. Received messages marked
                    // read become READ and PLAY. Received unread messages become UNREAD and
                    // UNPLAY.
                    if (isMyselfMsg || isRead) {
                      messageEntiy.setIsRead(MessageReceivedStatus.READ.getValue());// 自己发的消息默认设置为已读，
                      messageEntiy.setStatus(isMyselfMsg ? MessageSendStatus.SENT.getValue()
                          : MessagePlayStatus.PLAY.getValue());// 语音会话判断状态
                    } else {
                      messageEntiy.setIsRead(MessageReceivedStatus.UNREAD.getValue());
                      messageEntiy.setStatus(MessagePlayStatus.UNPLAY.getValue());
                    }
                    // Server-fetched rows have no local id. "-1" is the marker other methods test
                    // before falling back to the message id.
                    messageEntiy.setLocalID("-1");
                    messageEntiy.setMessageID(msgId);
                    messageEntiy.setMsgBody(messageBody);
                    messageEntiy.setMsgType(portocolMsgType);
                    messageEntiy.setThreadID(msgObj.optString("threadId", ""));
                    // createTime must be a decimal string, and the current clock is used when it
                    // is absent. A non-numeric value throws and ends the page as EXCEPTION.
                    long createTime =
                        Long.parseLong(msgObj.optString("createTime", DateUtil
                            .getCurrentCalendar().getTimeInMillis()
                            + ""));
                    messageEntiy.setTimestamp(createTime);
                    messageEntiy.setDelFlag(0);
                    CTChatMessageDbStore.instance().insertMessageWithEntity(messageEntiy);// 插入本地
                    LogUtil.d("message: " + msgObj.optString("messageBody", ""));

                    // Reading the row back gives the fully built message. A row that cannot be
                    // read is logged and left out, so the list can be shorter than the page.
                    CTChatMessage lastedMessage =
                        CTChatMessageDbStore.instance().messageForId(msgId);// 从数据库重新读取完整消息
                    if (lastedMessage != null) {
                      messages.add(lastedMessage);
                    } else {
                      LogUtils.d("message = " + msgObj.toString());
                    }

                  } else {
                    messages.add(chatMessage);
                  }

                }
                if (callBack != null) {
                  callBack.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, messages, null);
                }
              } else if (callBack != null) {
                callBack.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
              }
            } else {
              if (callBack != null) {
                callBack.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);

              }
              CtripActionLogUtil.logMonitor("o_im_getMessagesWithFromUid_fail", (System
                  .currentTimeMillis() - requestTime) / 1000.0, monitorMap);
            }
          } catch (Exception e) {
            if (callBack != null) {
              callBack.onResult(CTChatResultCallBack.ErrorCode.EXCEPTION, null, e);
            }
          }
        }
      });
    } catch (Exception e) {
      if (callBack != null) {
        callBack.onResult(CTChatResultCallBack.ErrorCode.EXCEPTION, null, e);
      }
    }
  }

  /**
   * 消息观察者
   */
  private static MessageObserver messageObserver;

  /**
   * Fans incoming messages out, first to the partner's receive listener and then to the default
   * one. It is a plain local object that is handed to the managers, not attached to the service.
   */
  public static class MessageObserver implements IChatMessageObserver {
    @Override
    public void notifyMessage(final CTChatMessage message) {

			// message.getContent() must be non-null because it is logged before any routing.
			LogUtils.d("notifyMessage; message = " + message.getContent().toString());
      if (receiveMessageMap != null) {
        List<CTChatMessage> messageEntiys = new ArrayList<CTChatMessage>();
        messageEntiys.add(message);
        // A null partner id matches nothing in the map, so only the default listener hears the
        // message.
        String who = message.getPartnerJId();
        if (!TextUtils.isEmpty(who)) {
          who = who.toLowerCase();
        }
        if (receiveMessageMap.containsKey(who) && receiveMessageMap.get(who) != null) {
          receiveMessageMap.get(who).onReceived(messageEntiys);
        }
        if (receiveMessageMap.containsKey(DEFAULT_LISTENER_KEY)
            && receiveMessageMap.get(DEFAULT_LISTENER_KEY) != null) {
          receiveMessageMap.get(DEFAULT_LISTENER_KEY).onReceived(messageEntiys);
        }
      }

    }

    @Override
    public void notifyMessageList(final List<CTChatMessage> messages) {
      // The whole batch is routed by the first message's partner, so a list mixing conversations
      // goes entirely to that partner's listener. A null or empty list is ignored.
      if (receiveMessageMap != null && messages != null && messages.size() > 0) {
        String who = messages.get(0).getPartnerJId();
        if (!TextUtils.isEmpty(who)) {
          who = who.toLowerCase();
        }
        if (receiveMessageMap.containsKey(who) && receiveMessageMap.get(who) != null) {
          receiveMessageMap.get(who).onReceived(messages);
        }
        if (receiveMessageMap.containsKey(DEFAULT_LISTENER_KEY)
            && receiveMessageMap.get(DEFAULT_LISTENER_KEY) != null) {
          receiveMessageMap.get(DEFAULT_LISTENER_KEY).onReceived(messages);
        }
      }
    }

  }

  /**
   * 取消注册MessageObserver
   */
  private static void unRegisterMessageObserver() {
    // Only drops the local reference; nothing is detached from the service. doReceiveCTChatMessage
    // reads this field, so it must be recreated by registerMessageObserver or init before messages
    // arrive again.
    try {
      if (messageObserver != null) {
        messageObserver = null;
      }
    } catch (Exception e) {
			LogUtils.e("registerMessageObserver error; message = " + e.getMessage());
    }
  }

  /**
   * 注册MessageObserver
   *
   */
  private static void registerMessageObserver() {
    // Recreates the local observer after logout cleared it. mayBeInitConnnect calls this on every
    // connect result.
    try {
      if (messageObserver == null) {
        messageObserver = new MessageObserver();
      }
    } catch (Exception e) {
			LogUtils.e("registerMessageObserver error; message = " + e.getMessage());
    }
  }

  /**
   * 会话观察者
   */
  private static ConversationObserver conversationObserver;

  /**
   * Refreshes a conversation's last-message info and unread count from the database. It then
   * passes the conversation to listeners under the lowercased partner id, the default key and the
   * chat-list key, in that order.
   */
  public static class ConversationObserver implements IConversationObserver {

    @Override
    public void notifyConversation(final CTConversationInfo conversationInfo) {
			LogUtils.d("enter notifyConversation method");
      // Nothing happens until some conversation listener has been set, because the map is created
      // lazily by the setter.
      if (onConversationChangedListenerMap == null || conversationInfo == null) {
        return;
      }
      ConversationManager.getInstance().appendMessageInfo(conversationInfo); // 补充会话的消息信息
      String partnerId = conversationInfo.getPartnerId();
      List<CTConversationInfo> result = new ArrayList<CTConversationInfo>();
      conversationInfo.setUnReadCount(CTChatMessageDbStore.instance()
          .unReadCountMessageForConversation(partnerId));
      result.add(conversationInfo);
      // The partner id must be non-null, because it is lowercased to build the lookup key.
      String who = partnerId.toLowerCase();
      if (onConversationChangedListenerMap.containsKey(who)) {
        onConversationChangedListenerMap.get(who).onChanged(result);

      }
      if (onConversationChangedListenerMap.containsKey(DEFAULT_LISTENER_KEY)) {
        onConversationChangedListenerMap.get(DEFAULT_LISTENER_KEY).onChanged(result);
      }
      if (onConversationChangedListenerMap.containsKey(CHAT_LIST_LISTENER_KEY)) {
        onConversationChangedListenerMap.get(CHAT_LIST_LISTENER_KEY).onChanged(result);
      }
    }

    @Override
    public void notifyConversationList(List<CTConversationInfo> conversationInfos) {
			LogUtils.d("enter notifyConversation method");
      // Per-partner listeners get one-item lists. The default listener gets the caller's list and
      // the chat-list listener gets the filled copy; both hold the same updated objects.
      if (onConversationChangedListenerMap == null || conversationInfos == null
          || conversationInfos.size() == 0) {
        return;
      }
      List<CTConversationInfo> result = new ArrayList<>();
      for (CTConversationInfo info : conversationInfos) {
        ConversationManager.getInstance().appendMessageInfo(info); // 补充会话的消息信息
        // Unlike notifyConversation, the unread count here is queried with the lowercased id.
        String partnerId = info.getPartnerId().toLowerCase();
        info.setUnReadCount(CTChatMessageDbStore.instance().unReadCountMessageForConversation(
            partnerId));
        result.add(info);
        if (onConversationChangedListenerMap.containsKey(partnerId)) {
          onConversationChangedListenerMap.get(partnerId).onChanged(Arrays.asList(info));
        }
      }
      if (onConversationChangedListenerMap.containsKey(DEFAULT_LISTENER_KEY)) {
        onConversationChangedListenerMap.get(DEFAULT_LISTENER_KEY).onChanged(conversationInfos);
      }
      if (onConversationChangedListenerMap.containsKey(CHAT_LIST_LISTENER_KEY)) {
        onConversationChangedListenerMap.get(CHAT_LIST_LISTENER_KEY).onChanged(result);
      }

    }

  }

  /**
   * 取消注册ConversationObserver
   */
  private static void unRegisterConversationObserver() {
    // Only the local reference is dropped, as with the message observer.
    try {
      if (conversationObserver != null) {
        conversationObserver = null;
      }
    } catch (Exception e) {
			LogUtils.e("registerMessageObserver error; message = " + e.getMessage());
    }
  }

  /**
   * 注册ConversationObserver
   *
   */
  public static ConversationObserver registerConversationObserver() {
    // Returns the shared observer, creating it if needed. The null return is reached only if
    // construction throws.
    try {
      if (conversationObserver == null) {
        conversationObserver = new ConversationObserver();
      }
      return conversationObserver;
    } catch (Exception e) {
			LogUtils.e("registerMessageObserver error; message = " + e.getMessage());
    }
    return null;
  }

  /**
   * Connection observer, used for connection error notify
   */
  private static ConnectionObserver connectionObserver;

  /**
   * Service callback for connection changes. It keeps isLogin in step with the socket and passes
   * each state to connectionStatusListenerList. The two fields span one reconnect episode.
   */
  static class ConnectionObserver extends IConnectionListener.Stub {
    /**
     * Counts reconnectingIn calls since the last successful reconnect. For example, three retries
     * and then success log a count of 3 with the first retry's time, and the count goes back to 0.
     */
    int reconnectCount = 0;
    long reconnectStartTime = 0;

    @Override
    public void connectionClosed() {
			LogUtils.d("TCP ConnectionObserver connectionClosed");
      // Clearing isLogin lets a later login call run its worker again instead of answering SUCCESS
      // at once.
      isLogin = false;
      CTChatLogWriteUtil.logTcpDisconnect();
      if (null != connectionStatusListenerList) {
        for (OnConnectionStatusChangedListener connectionListener : connectionStatusListenerList) {
          connectionListener
              .onChanged(OnConnectionStatusChangedListener.ConnectionStatus.DISCONNECTED);

        }
      }
    }

    @Override
    public void connectionClosedOnError() {
			LogUtils.d("TCP ConnectionObserver connectionClosedOnError");
      isLogin = false;
      CTChatLogWriteUtil.logTcpDisconnect();
      if (null != connectionStatusListenerList) {
        for (OnConnectionStatusChangedListener connectionListener : connectionStatusListenerList) {
          connectionListener
              .onChanged(OnConnectionStatusChangedListener.ConnectionStatus.DISCONNECTED);
        }
      }
    }

    @Override
    public void reconnectingIn(int seconds) {
			LogUtils.d("TCP ConnectionObserver reconnectingIn");

      // The first retry of an episode stamps the start time. The seconds argument is not used;
      // listeners only see CONNECTING.
      if (reconnectCount == 0) {
        reconnectStartTime = System.currentTimeMillis();
      }
      reconnectCount++;
      if (null != connectionStatusListenerList) {
        for (OnConnectionStatusChangedListener connectionListener : connectionStatusListenerList) {
          connectionListener
              .onChanged(OnConnectionStatusChangedListener.ConnectionStatus.CONNECTING);
        }
      }
    }

    /**
     * reconnectCount is not reset here, so the next successful reconnect reports every retry since
     * the last success.
     */
    @Override
    public void reconnectionFailed() {
			LogUtils.d("TCP ConnectionObserver reconnectionFailed");
      isLogin = false;
      if (null != connectionStatusListenerList) {
        for (OnConnectionStatusChangedListener connectionListener : connectionStatusListenerList) {
          connectionListener
              .onChanged(OnConnectionStatusChangedListener.ConnectionStatus.DISCONNECTED);
        }
      }
    }

    @Override
    public void reconnectionSuccessful() {
			LogUtils.d("TCP ConnectionObserver reconnectionSuccessful");
      if (reconnectCount != 0) {
        CTChatLogWriteUtil.logTcpReconnect(reconnectCount, reconnectStartTime);
        reconnectCount = 0;
      }
      isLogin = true;
      if (null != connectionStatusListenerList) {
        for (OnConnectionStatusChangedListener connectionListener : connectionStatusListenerList) {
          connectionListener
              .onChanged(OnConnectionStatusChangedListener.ConnectionStatus.CONNECTED);
        }
      }
      // 重连成功一律同步一次消息
      pullConversationInfos(true, 7);
    }

    @Override
    public void connectionFailed(String exception) {
			LogUtils.d("TCP ConnectionObserver connectionFailed");
      isLogin = false;
      if (null != connectionStatusListenerList) {
        for (OnConnectionStatusChangedListener connectionListener : connectionStatusListenerList) {
          connectionListener
              .onChanged(OnConnectionStatusChangedListener.ConnectionStatus.DISCONNECTED);
        }
      }
    }

    @Override
    public void connectionSuccessful() {
			LogUtils.d("TCP ConnectionObserver connectionSuccessful");
      // Unlike reconnectionSuccessful, this touches no reconnect counters and starts no sync.
      isLogin = true;
      if (null != connectionStatusListenerList) {
        for (OnConnectionStatusChangedListener connectionListener : connectionStatusListenerList) {
          connectionListener
              .onChanged(OnConnectionStatusChangedListener.ConnectionStatus.CONNECTED);
        }
      }
    }

  }

  /**
   * 注册ConnectionObserver，用于接收连接状态变化
   *
   */
  private static void registerConnectionObserver() {
    // Double-checked under the class lock so that concurrent connects attach a single listener.
    // The field is set only when a service is found, so a missing service leaves it null and the
    // next connect tries again.
    try {
      if (connectionObserver == null) {
        synchronized (CTChatClient.class) {
          IXmppFacade service = ConnectManager.getInstance().getXmppServiceManager(true);
          if (service != null) {
            if (connectionObserver == null) {
              connectionObserver = new ConnectionObserver();
            }
            service.addConnectionListener(connectionObserver);
          }

        }
      }
    } catch (Exception e) {
			LogUtils.e("registerMessageObserver error; message = " + e.getMessage());
    }

  }

  /**
   * 取消注册ConnectionObserver
   */
  private static void unRegisterConnectionObserver() {
    try {
      if (connectionObserver != null) {

        IXmppFacade service = ConnectManager.getInstance().getXmppServiceManager(false);
        if (service != null) {
          service.removeConnectionListener(connectionObserver);
        }
        connectionObserver = null;
      }
    } catch (Exception e) {
			LogUtils.e("registerMessageObserver error; message = " + e.getMessage());
    }
  }

  /**
   * 消息送达观察者
   */
  private static DeliveryReceiptObserver deliveryReceiptObserver;

  /**
   * Service callback for send acks and for every received message. It completes pending send
   * callbacks and routes incoming messages by content type.
   */
  static class DeliveryReceiptObserver extends IDeliveryReceipt.Stub {

    @Override
    public void sendMessageAck(final CTChatMessage msg) {
      // The acked message is stored before any callback fires, under the same
      // custom-system-message rule sendMessage uses.
      final String localId = msg.getLocalId();
      // 消息插入数据库
      if (isMessageNeedInsert(msg)) {
        CTChatMessageDbStore.instance().insertMessage(msg);
      }
      if (msg.getSendStatus() == MessageSendStatus.TIMEOUT) {// 超时则交由 CTChatMessageManager 重新发送
        // A timed-out send is handed to CTChatMessageManager together with its callback, and the
        // entry is removed. If the hand-off throws, the callback hears the TIMEOUT status instead.
        if (sendMessageCallBackMap != null && sendMessageCallBackMap.containsKey(localId)) {
          CTChatSendMessageCallBack callBack = sendMessageCallBackMap.get(localId);
          try {
            CTChatMessageManager.getInstance(CommonUtil.getContext()).sendMessage(msg, callBack);
            sendMessageCallBackMap.remove(localId);
          } catch (Exception e) {
            callBack.onSent(msg, msg.getSendStatus(), null);
            sendMessageCallBackMap.remove(localId);
          }
        }
      } else {
        // 监控
        if (msg.getSendStatus() == MessageSendStatus.ERROR) {
          // Only ERROR results are sent to the monitor, tagged as tcp sends.
          Map<String, String> monitorMap = new HashMap<String, String>();
          monitorMap.put("msgId", msg.getLocalId());
          monitorMap.put("bizType", msg.getBizType());
          monitorMap.put("sendType", "tcp");
          monitorMap.put("msgFrom", msg.getSenderJId());
          monitorMap.put("msgTo", msg.getPartnerJId());
          monitorMap.put("type", CTChatMessageUtil.getChatMessageBTypeByCTChatMessage(msg));
          CtripActionLogUtil.logMonitor("o_imtcp_send_fail", 0.0, monitorMap);
        }
        // ACK消息回调
        if (sendMessageCallBackMap != null && sendMessageCallBackMap.containsKey(localId)) {
          // Any other status, SENT included, reaches the callback once and the entry is removed,
          // so a second ack for the same local id finds nothing.
          CTChatSendMessageCallBack callBack = sendMessageCallBackMap.get(localId);
          callBack.onSent(msg, msg.getSendStatus(), null);
          sendMessageCallBackMap.remove(localId);
        }
      }
    }

    @Override
    public void receviceMessage(final CTChatMessage msg) {
			LogUtils.d("TCP sendMessageAck" + msg.getMessageId());
      // VOIP system messages are handled as read receipts. Other system and custom system messages
      // go to doReceiveSysMessage. Everything else is a normal message and is stored.
      CTChatMessageContent content = msg.getContent();

      if (content instanceof CTChatSysMessage && ((CTChatSysMessage) (msg.getContent())).getType() == SysMessageType.SYS_VOIP) {
        doReceiveSingleChatSysMessage(msg);
      } else if (content instanceof CTChatSysMessage || content instanceof CTChatCustomSysMessage) {
        doReceiveSysMessage(msg);
      } else {
        // A single-chat message first tells input-status listeners JOININ for the partner.
        if (msg.getConversationType() == ConversationType.chat) {
          if (null != chatInputStatusObserver) {
            chatInputStatusObserver.receiveTypingMessage(CTChatGlobalDefs.JOININ, msg.getPartnerJId());
          }
        }
        doReceiveCTChatMessage(msg, true);
      }
    }
  }

  private static void unRegisterDeliveryReceiptObserver() {
    try {
      if (deliveryReceiptObserver != null) {
        IXmppFacade service = ConnectManager.getInstance().getXmppServiceManager(false);
        if (service != null) {
          service.removeDeliveryReceiptListener(deliveryReceiptObserver);
        }
        deliveryReceiptObserver = null;
      }
    } catch (Exception e) {
			LogUtils.e("sync unRegisterDeliveryReceiptObserver error; message = " + e.getMessage());
    }
  }

  private static void registerDeliveryReceiptObserver() {
    try {
      if (deliveryReceiptObserver == null) {
        synchronized (CTChatClient.class) {
          IXmppFacade service = ConnectManager.getInstance().getXmppServiceManager(true);
          if (service != null) {
            if (deliveryReceiptObserver == null) {
              deliveryReceiptObserver = new DeliveryReceiptObserver();
            }
            service.addDeliveryReceiptListener(deliveryReceiptObserver);
          }
        }
      }
    } catch (Exception e) {
			LogUtils.e("registerDeliveryReceiptObserver error; message = " + e.getMessage());
    }
  }



  /**
   * 会话消息同步观察者
   */
  private static CTChatSyncObserver syncObserver;

  /**
   * Each notifySync from the service reruns pullConversationInfos with the service's sync type and
   * a view refresh.
   */
  static class CTChatSyncObserver extends ICTChatSyncListener.Stub {
    @Override
    public void notifySync(final int syncType) {
			LogUtils.d("sync start sync ---------------------");
      pullConversationInfos(true, syncType);
    }
  }

  private static void unRegisterCTChatSyncObserver() {
    try {
      if (syncObserver != null) {

        IXmppFacade service = ConnectManager.getInstance().getXmppServiceManager(false);
        if (service != null) {
          service.removeCTChatSyncListener(syncObserver);
        }
        syncObserver = null;
      }
    } catch (Exception e) {
			LogUtils.e("sync unRegisterCTChatSyncObserver error; message = " + e.getMessage());
    }
  }

  private static void registerCTChatSyncObserver() {
    try {
      if (syncObserver == null) {
        synchronized (CTChatClient.class) {
          IXmppFacade service = ConnectManager.getInstance().getXmppServiceManager(true);
          if (service != null) {
            if (syncObserver == null) {
              syncObserver = new CTChatSyncObserver();
            }
            service.addCTChatSyncListner(syncObserver);
          }

        }
      }
    } catch (Exception e) {
			LogUtils.e("sync registerCTChatSyncObserver error; message = " + e.getMessage());
    }
  }

  /**
   * 尝试触发联系人列表刷新
   */
  public static void notifyConversation(final CTChatMessage msg) {
    // Re-reads the partner's conversation row and pushes it through ConversationObserver. A
    // missing row reaches the observer as null, which returns at once. Errors are only logged.
    try {
      if (conversationObserver == null) {
        registerConversationObserver();
      }
      if (conversationObserver != null) {
				LogUtils.d("sendMessage conversationObserver is not null");
        CTConversationInfo ctConversationInfo =
            CTChatConversationDbStore.instance().conversationForId(msg.getPartnerJId());// 发消息更新时间戳
        conversationObserver.notifyConversation(ctConversationInfo);
      } else {
				LogUtils.d("sendMessage conversationObserver is null");
      }
    } catch (Exception e) {
			LogUtils.d("send message notify conversation state change error; " + e.getMessage());
    }
  }

  /**
   * 处理单聊的回执消息
   * 
   */
  private static void doReceiveSingleChatSysMessage(final CTChatMessage ctChatMessage) {
    if (ctChatMessage == null) {
      return;
    }
    // Takes the id of the read message from content.tid in the JSON body and marks that stored
    // message RECEIPT_READED with the receipt time. A message not stored locally is ignored, and
    // no listener is told.
    try {
      CTChatSysMessage displayMessage = (CTChatSysMessage) ctChatMessage.getContent();
      JSONObject jsontemp = new JSONObject(displayMessage.getContent());
      JSONObject content = jsontemp.optJSONObject("content");
      String msgId = content.optString("tid");
      long receipts = ctChatMessage.getReceivedTime();
      // A 10-digit time is taken as seconds. For example, 1234567890 becomes 1234567890000 ms,
      // while 13-digit values pass unchanged.
      if (("" + receipts).length() == 10) {// 秒转为毫秒
        receipts = receipts * 1000;
      }
      Message messageEntity = CTChatMessageDbStore.instance().messageEntiyForId(msgId);
      if (messageEntity != null) {
        messageEntity.setReceiptStatus(CTChatGlobalDefs.RECEIPT_READED);
        messageEntity.setReceiptTime(receipts);
        CTChatMessageDbStore.instance().insertMessageWithEntity(messageEntity);// 插入本地
        // 调用监听器
        if (singleChatMessageListenerMap != null) {
          String who = ctChatMessage.getPartnerJId();
          if (!TextUtils.isEmpty(who)) {
            who = who.toLowerCase();
          }
          // The partner listener and the default one are both given the lowercased partner id.
          if (singleChatMessageListenerMap.containsKey(who)
              && singleChatMessageListenerMap.get(who) != null) {
            singleChatMessageListenerMap.get(who).onReceivedReceiptsMessage(who, msgId, receipts);
          }
          if (singleChatMessageListenerMap.containsKey(DEFAULT_LISTENER_KEY)
              && singleChatMessageListenerMap.get(DEFAULT_LISTENER_KEY) != null) {
            singleChatMessageListenerMap.get(DEFAULT_LISTENER_KEY).onReceivedReceiptsMessage(who, msgId, receipts);
          }
        }
      }
    } catch (Exception ec) {
      ec.printStackTrace();
    }
  }


  /**
   * 接收消息的统一处理
   */
  static void doReceiveCTChatMessage(final CTChatMessage ctChatMessage, final boolean needInsert) {

    // With needInsert, the message is stored and sent to receive listeners. Without it, only the
    // notification and conversation steps run. messageObserver must be set, as it is after init or
    // a connect.
    if (needInsert) {
      CTChatMessageDbStore.instance().insertMessage(ctChatMessage);
      messageObserver.notifyMessage(ctChatMessage);
    }
    CTConversationInfo ctConversationInfo =
        CTChatConversationDbStore.instance().conversationForId(ctChatMessage.getPartnerJId());
    if (ctChatMessage != null) {
      // MessageCenter is told on every call. The notification id is the partner id's hash, and the
      // block flag comes from the row, or false when there is no row.
      MessageCenter.notifyMessage(CommonUtil.getContext(), ctChatMessage.getPartnerJId().hashCode(),
          true, ctConversationInfo != null ? ctConversationInfo.getIsBlock() : false, ctChatMessage);
    }
    // An existing row is updated and notified. A missing one is built from the message and
    // announced after a partner info request.
    if (ctConversationInfo != null) {
      updateConversationInfo(ctChatMessage, ctConversationInfo);
    } else {
      insertConversationInfoByMessage(ctChatMessage);
    }
  }

  /**
   * Builds a new conversation row from an incoming message. The owner is the message's sender id.
   * Type, title and avatar come from the group or user cache, and last activity is the received
   * time.
   */
  private static void insertConversationInfoByMessage(CTChatMessage msg) {
    final CTConversationInfo conversationInfo = new CTConversationInfo();
    conversationInfo.setOwnerId(msg.getSenderJId());
    conversationInfo.setPartnerId(msg.getPartnerJId());

    String type = "normal";
    // bizType defaults to 1000 when the message's value is missing or not numeric. For a group
    // found in the cache, it is replaced by the group type parsed with default 0; for example,
    // group type "" gives 0.
    int bizType = StringUtils.toInt(msg.getBizType(), 1000);
    if (msg.getConversationType() == ConversationType.group_chat) {
      type = "groupchat";
      conversationInfo.setIsBlock(true); // 群会话默认设置为true
      GroupInfo tempGroupInfo =
          CTChatGroupInfoDbStore.instance().getGroupInfoByGroupId(msg.getPartnerJId());
      if (tempGroupInfo != null) {

        String groupName = tempGroupInfo.getGroupName();
        conversationInfo.setTitle(TextUtils.isEmpty(groupName) ? CommonUtil.encryptUID(msg.getPartnerJId()) : groupName);// 没有群名时用jid替代

        String groupAvatar = tempGroupInfo.getGroupAvatar();
        if (!TextUtils.isEmpty(groupAvatar)) {
          conversationInfo.setAvatarUrl(tempGroupInfo.getGroupAvatar());
        }
        bizType = StringUtils.toInt(tempGroupInfo.getGroupType(), 0);
      }

    } else if (msg.getConversationType() == ConversationType.chat) {
      type = "chat";
      CTChatUserInfo tempUserInfo =
          CTChatUserInfoDbStore.instance().userForID(msg.getPartnerJId());
      if (tempUserInfo != null) {
        String nick = tempUserInfo.getNick();
        if (TextUtils.isEmpty(nick)) {
          nick = CommonUtil.encryptUID(msg.getPartnerJId());
        }
        conversationInfo.setTitle(nick);

        String portraitUrl = tempUserInfo.getPortraitUrl();
        if (!TextUtils.isEmpty(portraitUrl)) {
          conversationInfo.setAvatarUrl(portraitUrl);
        }
      }

      conversationInfo.setIsBlock(false);
    } else {
      conversationInfo.setIsBlock(false);
    }
    conversationInfo.setType(type);
    conversationInfo.setBizType(bizType);
    conversationInfo.setCreateTime("0");
    conversationInfo.setLastActivityTime(msg.getReceivedTime() + "");

    // 本地数据库
    CTChatConversationDbStore.instance().insertConversation(conversationInfo);

    // The request result decides what is announced. A CTConversationInfo result is sent in place
    // of the local row; otherwise the row built here is sent. conversationObserver must be
    // non-null when the result arrives.
    CTChatRequestAPI.requestPartnerInfo(type, msg.getPartnerJId(), new CTChatResultCallBack<Object>() {
      @Override
      public void onResult(ErrorCode code, Object result, Exception e) {
        if (code == ErrorCode.SUCCESS && result instanceof CTConversationInfo) {
          CTConversationInfo partnerInfo = (CTConversationInfo) result;
          conversationObserver.notifyConversation(partnerInfo);
        } else {
          if (conversationInfo != null) {
            conversationObserver.notifyConversation(conversationInfo);
          }
        }
      }
    });
  }

  /**
   * Moves last activity to the received time. For groups, it copies only non-empty cached group
   * names and avatars onto the row, then saves and notifies.
   */
  private static void updateConversationInfo(CTChatMessage ctChatMessage,
      CTConversationInfo ctConversationInfo) {
    ctConversationInfo.setLastActivityTime(ctChatMessage.getReceivedTime() + "");
    if (ctChatMessage.getConversationType() == ConversationType.group_chat) {// 群组会话需要设置头像和名字
      GroupInfo tempGroupInfo =
          CTChatGroupInfoDbStore.instance().getGroupInfoByGroupId(
              ctChatMessage.getPartnerJId());
      if (tempGroupInfo != null) {
        String groupName = tempGroupInfo.getGroupName();
        String groupAvatar = tempGroupInfo.getGroupAvatar();
        if (!TextUtils.isEmpty(groupName)) {
          ctConversationInfo.setTitle(tempGroupInfo.getGroupName());
        }
        if (!TextUtils.isEmpty(groupAvatar)) {
          ctConversationInfo.setAvatarUrl(tempGroupInfo.getGroupAvatar());
        }
      }
    }
    // 本地数据库
    CTChatConversationDbStore.instance().insertConversation(ctConversationInfo);
    // 通知界面更新
    conversationObserver.notifyConversation(ctConversationInfo);
  }

  /**
   * 接收系统消息以及一般命令消息
   * 
   */
  static void doReceiveSysMessage(final CTChatMessage ctChatMessage) {
    // Custom system messages are marked read, and stored only when present with an action other
    // than "NBZ03". Plain system messages are dispatched by type, and several types store nothing.
    CTChatMessageContent contents = ctChatMessage.getContent();
    if (contents instanceof CTChatCustomSysMessage) {
      ctChatMessage.setReceivedStatus(MessageReceivedStatus.READ);
      CTChatCustomSysMessage customMessage = (CTChatCustomSysMessage) contents;
      doReceiveCTChatMessage(ctChatMessage, customMessage.isPresent() && !TextUtils.equals("NBZ03", customMessage.getAction()));// NBZ03 之外的命令消息插入本地
    } else {
      CTChatSysMessage displayMessage = (CTChatSysMessage) ctChatMessage.getContent();
      SysMessageType sysMessageType = displayMessage.getType();
      boolean needInsert = true; // 消息默认插入
      // The first four types are accepted and dropped, with no storage and no listeners.
      if (sysMessageType == SysMessageType.SYS_GROUP_MEMBER_MODIFY) {
        // 群成员变化消息
      } else if (sysMessageType == SysMessageType.SYS_MUC_QUIT) {
        // 退群消息
      } else if (sysMessageType == SysMessageType.SYS_OFFSITE_LOGIN) {
        // 异地登录信息提示
      } else if (sysMessageType == SysMessageType.SYS_TIME_DEFAULT) {
        // 初始化时间戳的消息不做处理
      } else if (sysMessageType == SysMessageType.SYS_GROUP_INFO_CONFIG) {
        // 群配置信息变更消息 更新会话信息和群配置信息
        CTChatRequestAPI.requestPartnerInfo("groupchat", ctChatMessage.getPartnerJId(),
            new CTChatResultCallBack<Object>() {

              @Override
              public void onResult(ErrorCode code, Object result, Exception e) {
                LogUtils.d("requestPartnerInfo--onResult--");
                // Only a successful CTConversationInfo result is announced. Failures are silent.
                if (code == ErrorCode.SUCCESS && result instanceof CTConversationInfo) {
                  CTConversationInfo partnerInfo = (CTConversationInfo) result;
                  LogUtils.d("requestPartnerInfo--SUCCESS--" + partnerInfo.getAvatarUrl());
                  conversationObserver.notifyConversation(partnerInfo);
                }
              }
            });
      } else if (sysMessageType == SysMessageType.SYS_MUC_INVITE) {
        // 被邀请进群的活动类型的群需要判断被邀请的是否是自己
        String loginedUserId = ctChatMessage.getSenderJId();
        String groupName = null;
        // 存下group信息
        String groupType = "1000";
        String extendType = "";
        try {
          JSONArray array = new JSONArray(displayMessage.getContent());
          // The array lists invited users. The loop keeps the fields of the entry whose user
          // equals the message's sender id, or of the last entry when none matches. For example,
          // entries for u1 then u2 with sender u1 keep u1's group name and type.
          for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            groupName = object.optString("gname", null);
            groupType = object.optString("gtype", "1000");
            extendType = object.optString("butype", "");
            String user = object.optString("user", null);
            if (!TextUtils.isEmpty(loginedUserId) && !TextUtils.isEmpty(user)
                && loginedUserId.equalsIgnoreCase(user)) {
              break;
            }
          }
          GroupInfo tempGroupInfo =
              CTChatGroupInfoDbStore.instance().getGroupInfoByGroupId(
                  ctChatMessage.getPartnerJId());
          // The group row is created if missing, and its type, name and extend JSON holding butype
          // are overwritten.
          if (tempGroupInfo == null) {
            tempGroupInfo = new GroupInfo();
          }
          tempGroupInfo.setConversationID(ctChatMessage.getPartnerJId());
          tempGroupInfo.setGroupType(groupType);
          tempGroupInfo.setGroupName(groupName);
          JSONObject otherFieldJson = new JSONObject();
          otherFieldJson.put("butype", extendType);
          tempGroupInfo.setExtend(otherFieldJson.toString());
          // 插入本地
          CTChatGroupInfoDbStore.instance().insertGroupInfoWithEntity(tempGroupInfo);

          // The message content is replaced by its default extend text. An empty extend means the
          // message is not stored and only the conversation is touched.
          String extentInfo = displayMessage.getDefaultExtend();
          displayMessage.setContent(displayMessage.getDefaultExtend());
          // 群被邀请
          doReceiveCTChatMessage(ctChatMessage, TextUtils.isEmpty(extentInfo) ? false : needInsert);
          // 获取新加群信息
          CTChatRequestAPI.getGroupSettingInfo(ctChatMessage.getPartnerJId(), 0, null);
        } catch (Exception e) {
        	CTChatLogWriteUtil.logExceptionMessage(e,"Invite");
					LogUtils.e("Invite error; message = " + e.getMessage());
        }
      } else if (sysMessageType == SysMessageType.SYS_MUC_DIMISS) {
        // 群组解散 删除成员
        CTChatGroupMemberDbStore.instance().deleteInfoForGroupId(ctChatMessage.getPartnerJId());
        String extentInfo = displayMessage.getDefaultExtend();
        displayMessage.setContent(displayMessage.getDefaultExtend());
        // Same extend rule as the invite case.
        doReceiveCTChatMessage(ctChatMessage, TextUtils.isEmpty(extentInfo) ? false : needInsert);
      } else if (sysMessageType == SysMessageType.SYS_MUC_KICK) {
        // 群成员被踢
        String memberId = displayMessage.getContent();
        String groupId = ctChatMessage.getPartnerJId();
        // 更新本地数据库 踢人状态
        CTChatGroupMember tempMember =
            CTChatGroupMemberDbStore.instance().getGrogupMember(groupId, memberId);
        // The content holds the kicked member's id, and kickState 2 is written for that member.
        // isInGroup counts only kickState 1 as membership.
        if (tempMember != null) {
          tempMember.setKickState(2);
          // 更新本地数据库
          CTChatGroupMemberDbStore.instance().insertGroupMember(tempMember);
        }
        String extentInfo = displayMessage.getDefaultExtend();
        displayMessage.setContent(displayMessage.getDefaultExtend());
        doReceiveCTChatMessage(ctChatMessage, TextUtils.isEmpty(extentInfo) ? false : needInsert);
      } else if (sysMessageType == SysMessageType.SYS_MAM_READ
          || sysMessageType == SysMessageType.SYS_MUC_READ) {
        // Read sync marks the message with flag 1, then re-announces the conversation so unread
        // counts refresh. The message itself is not stored.
        CTChatMessageDbStore.instance().markReadFlag(ctChatMessage.getPartnerJId(),
            ctChatMessage.getMessageId(), 1);

        CTConversationInfo conversationInfo =
            CTChatConversationDbStore.instance().conversationForId(ctChatMessage.getPartnerJId());
        // 通知界面更改
        conversationObserver.notifyConversation(conversationInfo);
      }
    }
  }

  /**
   * 获取会话消息，包括会话列表的消息
   * 
   */
  private void preloadData(final int syncType) {
		LogUtils.d("enter preloadData method");

    pullConversationInfos(true, syncType); // 获取会话消息
  }

  /**
   * Requests the first 20 normal conversations without a server refresh, on the conversation
   * worker. Results come through callBack, and the observers carry any changes to listeners.
   */
  public void getConversations(final boolean isneedBlock, final CTChatResultCallBack callBack) {
    if (callBack == null) {
      return;
    }
    if (!isInited() || !CommonUtil.isLogin()) {
			LogUtils.e("not init");
      callBack.onResult(CTChatResultCallBack.ErrorCode.LOGIN_FAILED, null,
          new CTChatMessageException("user info is null,please login"));
      return;
    }

    ThreadUtils.getCovWork(new Runnable() {
      @Override
      public void run() {
        ConversationManager.getInstance().getConversations(null, 20,
            false, ConversationType.normal, callBack, conversationObserver, messageObserver,
            0, isneedBlock);
      }
    });

  }

  /**
   * 获取会话列表 内部判断是否需要去拉取会话数据，
   * 
   * @param callBack
   */
  public void getConversations(final boolean refresh, final boolean isneedBlock,
      final CTChatResultCallBack callBack) {
    // Same as the two-argument form, but lets the caller ask for a server refresh. A null callback
    // is logged as a failed fetch.
    if (callBack == null) {
      CTChatLogWriteUtil.logGetConversation(0, false, "call back is null");
      return;
    }
    if (!CommonUtil.isLogin() || !isInited()) {
			LogUtils.e("not init");
      CTChatLogWriteUtil.logGetConversation(0, false, "not init");
      callBack.onResult(CTChatResultCallBack.ErrorCode.LOGIN_FAILED, null,
          new CTChatMessageException("user info is null,please login"));
      return;
    }
    ThreadUtils.getCovWork(new Runnable() {
      @Override
      public void run() {
        ConversationManager.getInstance().getConversations(null, 20,
            refresh, ConversationType.normal, callBack, conversationObserver, messageObserver,
            0, isneedBlock);
      }
    });

  }


  /**
   * 刷新会话及消息
   */
  public void refreshConversationAndMessages(final CTChatResultCallBack callBack){
    if (callBack == null) {
      CTChatLogWriteUtil.logGetConversation(0, false, "call back is null");
      return;
    }
    if (!CommonUtil.isLogin() || !isInited()) {
			LogUtils.e("not init");
      CTChatLogWriteUtil.logGetConversation(0, false, "not init");
      callBack.onResult(CTChatResultCallBack.ErrorCode.LOGIN_FAILED, null,
          new CTChatMessageException("user info is null,please login"));
      return;
    }

    // ConversationManager refreshes conversations and messages and reports through callBack. The
    // observers are passed so that new data also reaches the listeners.
    ThreadUtils.getCovWork(new Runnable() {
      @Override
      public void run() {
        ConversationManager.getInstance().refreshConversationAndMessages(conversationObserver, messageObserver,callBack);
      }
    });

  }

  /**
   * 按类型获取会话列表
   *
   * @param callBack
   */
  public void getConversationsByType(final ConversationType type, final boolean refresh, final boolean isneedBlock, final CTChatResultCallBack callBack) {
    if (callBack == null) {
      return;
    }
    if (!isInited() || !CommonUtil.isLogin()) {
			LogUtils.e("not init");
      callBack.onResult(CTChatResultCallBack.ErrorCode.LOGIN_FAILED, null,
          new CTChatMessageException("user info is null,please login"));
      return;
    }
    ThreadUtils.getCovWork(new Runnable() {
      @Override
      public void run() {
        // Passes limit 0 instead of 20; ConversationManager decides what that means.
        ConversationManager.getInstance().getConversations(null, 0,
            refresh, type, callBack, conversationObserver, messageObserver,
            0, isneedBlock);
      }
    });

  }

  /**
   * 获取会话
   *
   * @param conversationType
   * @param partnerJId
   * @param callBack
   */
  public CTConversationInfo getConversation(ConversationType conversationType,
      final String partnerJId, final CTChatResultCallBack callBack) {
    if (!isInited() || !CommonUtil.isLogin()) {
			LogUtils.e("not init");
      if (callBack != null) {
        callBack.onResult(CTChatResultCallBack.ErrorCode.LOGIN_FAILED, null,
            new CTChatMessageException("user info is null,please login"));
      }
      return null;
    }
    final long startTime = System.currentTimeMillis();
    // Starts a server lookup and returns the database row at once. On success the callback gets
    // SUCCESS with a null result, and the stored row is then pushed to conversation listeners.
    ConversationManager.getInstance().getConversationInfoByJid(partnerJId, new CTChatResultCallBack() {
      @Override
      public void onResult(ErrorCode code, Object result, Exception e) {
        if (code == ErrorCode.SUCCESS) {
          if (callBack != null) {
            callBack.onResult(ErrorCode.SUCCESS, null, null);
          }
          try {
            if (conversationObserver == null) {
              registerConversationObserver();
            }
            CTChatClient.getInstance(bizCode);
            if (conversationObserver != null) {
              CTConversationInfo serverConvInfo = ConversationManager.getInstance().getConversationByPartnerId(partnerJId,false);
              CTChatClient.getInstance(bizCode);
              conversationObserver.notifyConversation(serverConvInfo);
            }
          } catch (Exception e1) {
						LogUtils.e("send message notify conversation state change error; " + e1.getMessage());
          }
        } else if (callBack != null)
          callBack.onResult(ErrorCode.FAILED, null, e);
      }

    });
    // Whether this read reflects the server lookup depends on whether that lookup finished before
    // it. A new conversation can come back null.
    CTConversationInfo conversationInfo = ConversationManager.getInstance().queryConversationFromDB(partnerJId);
    CTChatLogWriteUtil.logSDKApiPerformance("getConversation", startTime, 1);
    return conversationInfo;
  }

  /**
   * 获取全部置顶会话
   */
  public List<CTConversationInfo> getAllTopConversations() {
    return CTChatConversationDbStore.instance().getAllTopConversations();
  }

  /**
   * 拉取会话 可以作为加载更多 接口
   * 
   * @param callBack
   */
  public void loadConversations(final ConversationType conversationType, boolean refresh,
      final int limit, String start, final boolean isNeedBlock, final CTChatResultCallBack callBack) {
    if (callBack == null) {
      return;
    }
    if (!isInited() || !CommonUtil.isLogin()) {
			LogUtils.e("not init or not login");
      CTChatLogWriteUtil.logGetConversation(0, false, "not init");
      callBack.onResult(CTChatResultCallBack.ErrorCode.LOGIN_FAILED, null,
          new CTChatMessageException("user info is null,please login"));
      return;
    }
    // start is passed to the manager as the anchor partner id. The other getConversations forms
    // pass null for the first page.
    final String partnerId = start;
    final boolean needServerGet = refresh;
    ThreadUtils.getCovWork(new Runnable() {
      @Override
      public void run() {
        ConversationManager.getInstance().getConversations(partnerId,
            limit, needServerGet, conversationType, callBack, conversationObserver,
            messageObserver, 0, isNeedBlock);
      }
    });

  }

  /**
   * Counts unread messages across conversations on a worker thread. Throwable is caught, not just
   * Exception, so every failure is reported through the callback.
   */
  public void getAllUnreadMessageCount(final CTChatResultCallBack callBack) {
    if (callBack == null) {
      return;
    }
    if (!isInited() || !CommonUtil.isLogin()) {
      callBack.onResult(CTChatResultCallBack.ErrorCode.LOGIN_FAILED, null,
          new CTChatMessageException("user info is null,please login"));
      CTChatLogWriteUtil.logApiAllUnreadMessageCount(0, false);
      return;
    }
    final long time = System.currentTimeMillis();
    ThreadUtils.threadWork(new Runnable() {

      @Override
      public void run() {
        int unreadCount;
        try {
          unreadCount = CTChatMessageDbStore.instance().unReadCountForAllConversation();
        } catch (Throwable e) {
          callBack.onResult(CTChatResultCallBack.ErrorCode.FAILED, 0,
              new CTChatMessageException("unread count query failed"));
          CTChatLogWriteUtil.logApiAllUnreadMessageCount(0, true);
          CTChatLogWriteUtil.logSDKApiPerformance("getAllUnreadMessageCount", time, 1);
          // On a database error the caller gets FAILED with 0, and the worker returns.
          return;
        }
        callBack.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, unreadCount, null);
        CTChatLogWriteUtil.logApiAllUnreadMessageCount(0, true);
        CTChatLogWriteUtil.logSDKApiPerformance("getAllUnreadMessageCount", time, 1);
      }
    });
  }


  /**
   * Same flow as getAllUnreadMessageCount. conversationId and flag are passed to the store
   * unchanged.
   */
  public void getAllUnreadMessageCountForUnblockConv(final CTChatResultCallBack callBack,final String conversationId,final  int flag) {
    if (callBack == null) {
      return;
    }
    if (!isInited() || !CommonUtil.isLogin()) {
      callBack.onResult(CTChatResultCallBack.ErrorCode.LOGIN_FAILED, null,
          new CTChatMessageException("user info is null,please login"));
      CTChatLogWriteUtil.logApiAllUnreadMessageCountForUnblockConv(0, false);
      return;
    }
    final long time = System.currentTimeMillis();
    ThreadUtils.threadWork(new Runnable() {

      @Override
      public void run() {
        int unreadCount;
        try {
          unreadCount = CTChatMessageDbStore.instance().unReadCountForUnBlockConversation(conversationId,flag);
        } catch (Throwable e) {
          // Same rule as getAllUnreadMessageCount: FAILED with 0, then return.
          callBack.onResult(CTChatResultCallBack.ErrorCode.FAILED, 0,
              new CTChatMessageException("unread count query failed"));
          CTChatLogWriteUtil.logApiAllUnreadMessageCountForUnblockConv(0, true);
          CTChatLogWriteUtil.logSDKApiPerformance("getAllUnreadMessageCountForUnblockConv", time, 1);
          return;
        }
        callBack.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, unreadCount, null);
        CTChatLogWriteUtil.logApiAllUnreadMessageCountForUnblockConv(0, true);
        CTChatLogWriteUtil.logSDKApiPerformance("getAllUnreadMessageCountForUnblockConv", time, 1);
      }
    });
  }

  /**
   * 指定会话中未读消息的多少
   */
  public int getUnreadMessageCountByConversationId(String partnerJid) {
    // Synchronous with no login check. An empty id gives 0.
    int unreadCount = 0;
    if (!TextUtils.isEmpty(partnerJid)) {
      unreadCount = CTChatMessageDbStore.instance().unReadCountMessageForConversation(partnerJid);
    }
    return unreadCount;
  }

  /**
   * 获取全部会话的未读消息数
   * 
   * @return
   */
  public int getAllUnreadMessageCount() {
    // Runs on the caller thread. Unlike the callback form, it has no init check and lets database
    // errors propagate.
    int unreadCount = CTChatMessageDbStore.instance().unReadCountForAllConversation();
    CTChatLogWriteUtil.logApiAllUnreadMessageCount(unreadCount, true);
    return unreadCount;
  }

  /**
   * 获取总的会话数量
   * 
   * @return
   */
  public int getConversationCount() {
    return CTChatConversationDbStore.instance().queryConversationCountByOwnerId();
  }

  public int getTotalMessageCount() {
    return CTChatMessageDbStore.instance().allMessagsCountForAllConversation();
  }

  /**
   * 获取指定会话中的全部未读消息
   * 
   * @param conversationType
   * @param partnerJId
   * @param callBack
   */
  public void getUnreadMessageCount(final ConversationType conversationType, final String partnerJId,
      final CTChatResultCallBack callBack) {
    // Validation failures pass 0 as the result, where most other methods pass null.
    if (callBack == null) {
      return;
    }
    if (!isInited() || !CommonUtil.isLogin()) {
      callBack.onResult(CTChatResultCallBack.ErrorCode.LOGIN_FAILED, 0,
          new CTChatMessageException("user info is null,please login"));
      return;
    }
    if (TextUtils.isEmpty(partnerJId)) {
      callBack.onResult(CTChatResultCallBack.ErrorCode.FAILED, 0,
          new CTChatMessageException("partnerId is null"));
      return;
    }
    final long time = System.currentTimeMillis();
    ThreadUtils.threadWork(new Runnable() {

      @Override
      public void run() {
        int unreadCount;
        try {
          unreadCount =
              CTChatMessageDbStore.instance().unReadCountMessageForConversation(partnerJId);
        } catch (Throwable e) {
          // Errors report FAILED with 0, and the worker returns.
          callBack.onResult(CTChatResultCallBack.ErrorCode.FAILED, 0,
              new CTChatMessageException("unread count query failed"));
          CTChatLogWriteUtil.logSDKApiPerformance("getUnreadMessageCount", time, 1);
          return;
        }
        callBack.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, unreadCount, null);
        CTChatLogWriteUtil.logSDKApiPerformance("getUnreadMessageCount", time, 1);
      }
    });
  }

  /**
   * 标记指定会话的消息为已读
   * 
   * @param conversationType
   * @param partnerJId
   */
  public void markMessageAsRead(final ConversationType conversationType,
      final String partnerJId, final CTChatResultCallBack back, final boolean isNeedNotifyObserver) {
    if (!isInited() || !CommonUtil.isLogin()) {
      if (back != null) {
        back.onResult(CTChatResultCallBack.ErrorCode.LOGIN_FAILED, null,
            new CTChatMessageException("user info is null,please login"));
      }
      return;
    }
    if (TextUtils.isEmpty(partnerJId)) {
      if (back != null) {
        back.onResult(CTChatResultCallBack.ErrorCode.FAILED, null,
            new CTChatMessageException("partnerId is null"));
      }
      return;
    }
    final long time = System.currentTimeMillis();
    LogUtil.d("ChatListPresenter", "markMessage on markMessageAsRead");
    // Runs on the caller thread, and the false argument keeps the change local. On success the
    // callback fires before the listeners are notified.
    if (CTChatMessageDbStore.instance()
        .updateAllMessageReadedForConversation(partnerJId, false)) {// 只更新本地，不发往服务端
      if (back != null) {
        back.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, null, null);
        CTChatLogWriteUtil.logSDKApiPerformance("markMessageAsRead", time, 1);
      }
      // 通知会话更新 会话列表中未读数的小红点
      if (isNeedNotifyObserver) {
        try {
          if (conversationObserver == null) {
            registerConversationObserver();
          }
          if (conversationObserver != null) {
            CTConversationInfo serverConvInfo = ConversationManager.getInstance().getConversationByPartnerId(partnerJId,false);
            conversationObserver.notifyConversation(serverConvInfo);
          } else {
						LogUtils.d("markMessageAsRead conversationObserver is null");
          }
        } catch (Exception e) {
					LogUtils.d("send message notify conversation state change error; " + e.getMessage());
        }
      }
    } else {
      if (back != null) {
        back.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
      }

    }
    CTChatLogWriteUtil.logSDKApiPerformance("markMessageAsRead", time, 0);
  }

  /**
   * 发送会话已读回执
   */
  public void doMessageReadReceipt(final ConversationType conversationType,
      final String selfUid, final String partnerJid, final CTChatResultCallBack callBack) {
    if (!isInited() || !CommonUtil.isLogin()) {
      if (callBack != null) {
        callBack.onResult(CTChatResultCallBack.ErrorCode.LOGIN_FAILED, null,
            new CTChatMessageException("user info is null,please login"));
      }
      return;
    }
    if (conversationType == null || TextUtils.isEmpty(selfUid) || TextUtils.isEmpty(partnerJid)) {
      if (callBack != null) {
        callBack.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, new CTChatMessageException(
            "params have null,please check:conversationType=" + conversationType + ",selfUid=" + selfUid + ",partnerId="
                + partnerJid));
      }
      return;
    }
    // selfUid must match the logged-in user, ignoring case. For example, "User1" passes for a
    // login id of "user1".
    if (!selfUid.equalsIgnoreCase(CommonUtil.getUserId())) {
      if (callBack != null) {
        callBack.onResult(CTChatResultCallBack.ErrorCode.FAILED, null,
            new CTChatMessageException("selfUid is not login user"));
      }
      return;
    }
    // The server request carries true, and its outcome reaches callBack through CTChatRequestAPI.
    CTChatRequestAPI.updateMessageReceiptStatus(conversationType, partnerJid, true, callBack);
  }


  /**
   * 指定删除会话
   * 
   * @param partnerJId
   * @param callBack
   */
  public void deleteConversation(final String partnerJId, final CTChatResultCallBack callBack) {
    // An empty id is logged and then throws instead of using the callback.
    if (TextUtils.isEmpty(partnerJId)) {
      CTChatLogWriteUtil.logDeleteConversation("", false);
      throw new IllegalArgumentException("partnerId is empty");
    }
    if (!isInited() || !CommonUtil.isLogin()) {
      CTChatLogWriteUtil.logDeleteConversation("", false);
      if (callBack != null) {
        callBack.onResult(CTChatResultCallBack.ErrorCode.FAILED, null,
            new CTChatMessageException("not init or not login"));
      }
      return;
    }
    final long startTime = System.currentTimeMillis();
    // Deletion and its callback run on a worker thread, so callBack is called off the caller
    // thread.
    ThreadUtils.threadWork(new Runnable() {
      @Override
      public void run() {
        ConversationManager.getInstance().deleteConversation(partnerJId, callBack);
        CTChatLogWriteUtil.logSDKApiPerformance("deleteConversation", startTime, 1);
      }
    });
  }

  /**
   * Posts a fetch of the partner's newer messages to the IPC_WORK handler, starting from the
   * conversation's msgIdSyncAt. Nothing happens if the conversation row is missing. Results reach
   * listeners through the observers.
   */
  public void pullMessages(final String partnerJId) {
    if (TextUtils.isEmpty(partnerJId)) {
      throw new IllegalArgumentException("partnerId is empty");
    }
    CTChatClient.getInstance(bizCode);
    mWorkHandler.post(new Runnable() {
      @Override
      public void run() {
        try {
          CTConversationInfo conversationInfo =
              CTChatConversationDbStore.instance().conversationForId(partnerJId);
          if (conversationInfo != null) {
            MessageSyncByActivityConManager.getInstance().getLatestMessage(conversationInfo, conversationInfo.getMsgIdSyncAt(),
                messageObserver, conversationObserver);
          }
        } catch (Exception e) {
					LogUtils.d("pullMessages error; message = " + e.getMessage());
        }
      }
    });
  }

  /**
   * Starts a conversation sync on the conversation worker when ConversationSyncManager allows this
   * sync type. The run is tagged with a random UUID shared by startSync and the manager call.
   * Types 4 to 7 also send the broadcast right away on the caller thread, whether or not the sync
   * was allowed.
   */
  public static void pullConversationInfos(final boolean isRefreshConversationView, final int syncType) {
    if (!isInited() || !CommonUtil.isLogin()) {
      return;
    }
    ThreadUtils.getCovWork(new Runnable() {
      @Override
      public void run() {

        try {
          ConversationSyncManager.getIntance();
          boolean canSync =
              ConversationSyncManager.isCanSync(syncType);
          if (canSync) {
            String uuid = UUID.randomUUID().toString();
            ConversationSyncManager.getIntance();
            ConversationSyncManager.startSync(uuid, syncType);
            // "0" is passed as the starting point, with no callback.
            ConversationManager.getInstance().syncLatestActivityConversations(conversationObserver, messageObserver, "0",isRefreshConversationView,syncType,null,uuid);
          }
        } catch (Exception e) {
					LogUtils.e("getConversationList error; message = " + e.getMessage());
        }
      }
    });

    // 这几种同步类型同时通知聊天助手入口刷新
    if (syncType == 4 || syncType == 5
            || syncType == 6 || syncType == 7) {
      sendNotifySync();
    }
  }

  /**
   * 发送通知去更新聊天助手
   */
  private static void sendNotifySync() {
    // Uses the stored context, so init must have run first.
    Intent intent = new Intent();
    intent.setAction("CHAT_NOTIFICATION_SYNC");
    CommonUtil.getContext().sendBroadcast(intent);
  }


  /**
   * 异步方式获取成员信息(可能有数据服务的请求)
   *
   * @param groupId
   * @param memberId
   * @param callBack
   */
  public void getGroupMemberAsync(final String groupId,
      final String memberId, final CTChatResultCallBack<CTChatGroupMember> callBack) {
    // A cached member is returned at once. Otherwise the first page of 100 members is fetched and
    // the database is checked again, so a member beyond that page gets FAILED. A group settings
    // refresh without a callback is started first.
    if (callBack == null) {
      return;
    }
    if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(memberId)) {
      if (callBack == null) {
        throw new IllegalArgumentException("params is invalid and callBack is null");
      }
      callBack.onResult(CTChatResultCallBack.ErrorCode.FAILED, null,
          new CTChatMessageException("params is invalid"));
      return;
    }
    if (!isInited() || !CommonUtil.isLogin()) {
      callBack.onResult(CTChatResultCallBack.ErrorCode.FAILED, null,
          new CTChatMessageException("not init or not login"));
      return;
    }
    CTChatRequestAPI.getGroupSettingInfo(groupId, 0, null);
    CTChatGroupMember groupMember =
        CTChatGroupMemberDbStore.instance().getGrogupMember(groupId, memberId);
    if (groupMember != null) {
      // SUCCESS comes with a CTChatMessageException reading "success", so callers must test the
      // code, not whether an exception is present.
      callBack.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, groupMember,
          new CTChatMessageException("success"));
    } else {
      CTChatRequestAPI.getGroupMembersSOA(groupId, 1, 100, new CTChatResultCallBack() {
        @Override
        public void onResult(ErrorCode code, Object result, Exception e) {
          List<CTChatGroupMember> groupMember = (List<CTChatGroupMember>) result;
          onGroupMembersResult(code, groupMember, e);
        }

        public void onGroupMembersResult(ErrorCode code, List<CTChatGroupMember> data,
            Exception e) {
          if (code == ErrorCode.SUCCESS) {
            CTChatGroupMember groupMember =
                CTChatGroupMemberDbStore.instance().getGrogupMember(groupId, memberId);
            if (groupMember != null) {
              callBack.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, groupMember,
                  new CTChatMessageException("success"));
            } else {
              callBack.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
            }
          } else {
            callBack.onResult(CTChatResultCallBack.ErrorCode.FAILED, null,
                new CTChatMessageException("service failed"));
          }
        }
      });
    }
  }

  /**
   * 同步群组 更新群成员信息
   */
  public void sycnGroupMembers(final String groupId, CTChatResultCallBack callBack) {
    // Invalid input or no login returns without calling callBack.
    if (TextUtils.isEmpty(groupId) || !isInited() || !CommonUtil.isLogin()) {
      return;
    }
    CTChatRequestAPI.getGroupMembersSOA(groupId, 1, 100, callBack);
  }

  /**
   * 批量获取组成员
   *
   * @param groupId
   * @param count
   * @param callBack
   */
  public void getGroupMembers(final String groupId, final int count,
      final CTChatResultCallBack<List<CTChatGroupMember>> callBack) {
    if (callBack == null) {
      return;
    }
    if (TextUtils.isEmpty(groupId) || count <= 0) {
      if (callBack == null) {
        throw new IllegalArgumentException("params is invalid and callBack is null");
      }
      callBack.onResult(CTChatResultCallBack.ErrorCode.FAILED, null,
          new CTChatMessageException("params is invalid"));
      return;
    }
    if (!isInited() || !CommonUtil.isLogin()) {
      callBack.onResult(CTChatResultCallBack.ErrorCode.FAILED, null,
          new CTChatMessageException("not init or not login"));
      return;
    }
    final long time = System.currentTimeMillis();
    CTChatClient.getInstance(bizCode);
    // On this path the callback is called twice: first with the cached members, then by
    // getGroupMembersSOA with the server page of up to 100. count is only checked, not passed on.
    mWorkHandler.post(new Runnable() {
      @Override
      public void run() {
        callBack.onResult(CTChatResultCallBack.ErrorCode.SUCCESS,
            CTChatGroupMemberDbStore.instance().allMembersForGroupId(groupId),
            new CTChatMessageException("success"));
        CTChatRequestAPI.getGroupMembersSOA(groupId, 1, 100, callBack);
        CTChatLogWriteUtil.logSDKApiPerformance("getGroupMembers", time, 1);
      }
    });
  }

  /**
   * 获取参与活动的群成员
   * @param groupId
   * @param activityType
   * @param callBack
   */
  public void getActivityGroupMembers(final String groupId, final int activityType,
      final CTChatResultCallBack<List<CTChatGroupMember>> callBack) {
    if (callBack == null) {
      return;
    }
    if (TextUtils.isEmpty(groupId) || activityType <= 0) {
      if (callBack == null) {
        throw new IllegalArgumentException("params is invalid and callBack is null");
      }
      callBack.onResult(CTChatResultCallBack.ErrorCode.FAILED, null,
          new CTChatMessageException("params is invalid"));
      return;
    }
    if (!isInited() || !CommonUtil.isLogin()) {
      callBack.onResult(CTChatResultCallBack.ErrorCode.FAILED, null,
          new CTChatMessageException("not init or not login"));
      return;
    }
    final long time = System.currentTimeMillis();
    CTChatClient.getInstance(bizCode);
    // Same cache-then-server pattern as getGroupMembers. Only the cached answer is filtered by
    // activityType; the server call does not take it.
    mWorkHandler.post(new Runnable() {
      @Override
      public void run() {
        callBack.onResult(CTChatResultCallBack.ErrorCode.SUCCESS,
            CTChatGroupMemberDbStore.instance().activityMembersForGroupId(groupId, activityType),
            new CTChatMessageException("success"));
        CTChatRequestAPI.getGroupMembersSOA(groupId, 1, 100, callBack);

        CTChatLogWriteUtil.logSDKApiPerformance("getGroupMembers", time, 1);
      }
    });
  }

  /**
   * 从数据库中获取群信息
   * 
   * @param groupId
   * @return
   */
  public CTChatGroupInfo getGroupInfo(String groupId) {
    // Synchronous database read. It returns null for an empty id or when not logged in.
    CTChatGroupInfo resultValues = null;
    if (TextUtils.isEmpty(groupId)) {
			LogUtils.d("getGroupInfo", "groupId is null");
      return resultValues;
    }
    if (!isInited() || !CommonUtil.isLogin()) {
			LogUtils.d("getGroupInfo", "not init or login");
      return resultValues;
    }

    final long time = System.currentTimeMillis();
    resultValues = CTChatGroupInfoDbStore.instance().recordForGroupId(groupId);
    CTChatLogWriteUtil.logSDKApiPerformance("getGroupInfo", time, 1);
    return resultValues;
  }



  /**
   * 先从网络获取群信息，失败时取数据库
   * @param groupId
   * @param callBack
   */
  public void getGroupInfo(final String groupId, final CTChatResultCallBack<CTChatGroupInfo> callBack) {
    // Network first. A successful non-null result is cast to CTChatGroupInfo. Otherwise the cached
    // row is returned as SUCCESS, and FAILED is reported only when neither exists. There is no
    // init check.
    if (TextUtils.isEmpty(groupId) || callBack == null) {
      return;
    }

    CTChatRequestAPI.getGroupSettingInfo(groupId, 0, new CTChatResultCallBack() {
      @Override
      public void onResult(ErrorCode code, Object result, Exception e) {
        if (code == ErrorCode.SUCCESS && result != null) {
          callBack.onResult(ErrorCode.SUCCESS, (CTChatGroupInfo) result, null);
        } else {
          CTChatGroupInfo resultValues = CTChatGroupInfoDbStore.instance().recordForGroupId(groupId);
          if (resultValues != null) {
            callBack.onResult(ErrorCode.SUCCESS, resultValues, null);
          } else {
            callBack.onResult(ErrorCode.FAILED, null, new CTChatMessageException("getGroupInfo error"));
          }
        }

      }
    });

  }

  /**
   * 从数据库获取群成员
   * @param groupId
   * @param memberId
   * @return
   */
  public CTChatGroupMember getGroupMember(String groupId, String memberId) {
    if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(memberId)) {
      return null;
    }
    if (!isInited() || !CommonUtil.isLogin()) {
      return null;
    }
    final long time = System.currentTimeMillis();
    CTChatGroupMember groupMember =
        CTChatGroupMemberDbStore.instance().getGrogupMember(groupId, memberId);
    CTChatLogWriteUtil.logSDKApiPerformance("getGroupMember", time, 1);
    return groupMember;
  }

  /**
   * 根据角色来返回群成员
   * @param groupId
   * @param role
   * @return
   */
  public CTChatGroupMember getGroupMemberForRole(String groupId, int role) {
    if (TextUtils.isEmpty(groupId) || role < 0) {
      return null;
    }
    if (!isInited() || !CommonUtil.isLogin()) {
      return null;
    }
    final long time = System.currentTimeMillis();
    CTChatGroupMember groupMember = CTChatGroupMemberDbStore.instance().getGrogupMemberForRole(groupId,role);
    CTChatLogWriteUtil.logSDKApiPerformance("getGroupMember", time, 1);
    return groupMember;
  }

  /**
   * 从数据库中获取用户信息
   * 
   * @param mChatUid 会话id
   * @param uid 用户id
   * @param conversationType
   * @return
   */
  public CTChatUserInfo getCTChatUserInfo(String mChatUid, String uid, ConversationType conversationType) {

    // Never returns null. Invalid input gives an empty object, and each branch fills only the nick
    // and avatar from its source.
    CTChatUserInfo chatUserInfo = new CTChatUserInfo();

    if (TextUtils.isEmpty(mChatUid) || TextUtils.isEmpty(uid) || conversationType == null) {
      return chatUserInfo;
    }
    chatUserInfo.setUserID(uid);

    // The current user is read from the login info, which must be non-null, as it is after login.
    if (StringUtil.equalsIgnoreCase(uid, CommonUtil.getUserId())) {// 如果要取自己
      CTLoginInfo loginInfo = CommonUtil.getCTLoginInfo();
      chatUserInfo.setNick(loginInfo.getNickName());
      chatUserInfo.setPortraitUrl(loginInfo.getAvatar());
      return chatUserInfo;

    } else if (ConversationType.chat == conversationType) {// 单聊返回会话信息中的头像名字
      // For single chat, mChatUid is the conversation id, and that row's title and avatar describe
      // the partner.
      CTConversationInfo chatConversationInfo =
          CTChatConversationDbStore.instance().conversationForId(mChatUid);
      if (chatConversationInfo != null) {
        chatUserInfo.setNick(chatConversationInfo.getTitle());
        chatUserInfo.setPortraitUrl(chatConversationInfo.getAvatarUrl());
      }
      return chatUserInfo;
    } else if (ConversationType.group_chat == conversationType) {// 返回群成员信息
      CTChatGroupMember groupMemberEntity =
          CTChatGroupMemberDbStore.instance().getGrogupMember(mChatUid, uid);
      if (groupMemberEntity != null) {
        chatUserInfo.setNick(groupMemberEntity.getNick());
        chatUserInfo.setPortraitUrl(groupMemberEntity.getPortraitUrl());
      }
      return chatUserInfo;
    } else {
      return chatUserInfo;
    }

  }

  /**
   * 同步返回本地的用户信息，同时请求网络更新
   * @param userID
   */
  public CTChatUserInfo getUserInfo(String userID) {
    // Returns the cached row at once and starts a partner info refresh without a callback. With no
    // cached row, a new object is filled from the login info for the current user or from the
    // conversation row for others.
    CTChatUserInfo chatUserInfo = null;
    if (TextUtils.isEmpty(userID)) {
      return chatUserInfo;
    }
    if (!isInited() || !CommonUtil.isLogin()) {
      return chatUserInfo;
    }
    final long time = System.currentTimeMillis();
    // 通知获取最新用户信息
    CTChatRequestAPI.requestPartnerInfo("chat", userID, null);

    chatUserInfo = CTChatUserInfoDbStore.instance().userForID(userID);
    if (chatUserInfo == null) {
      chatUserInfo = new CTChatUserInfo();
      chatUserInfo.setUserID(userID);

      if (StringUtil.equalsIgnoreCase(userID, CommonUtil.getUserId())) {// 如果要取自己
        CTLoginInfo loginInfo = CommonUtil.getCTLoginInfo();
        chatUserInfo.setNick(loginInfo.getNickName());
        chatUserInfo.setPortraitUrl(loginInfo.getAvatar());
        return chatUserInfo;

      } else {// 没有用户信息的话从会话中取。
        CTConversationInfo conversationInfo =
            CTChatConversationDbStore.instance().conversationForId(userID);
        if (conversationInfo != null) {
          chatUserInfo.setNick(conversationInfo.getTitle());
          chatUserInfo.setPortraitUrl(conversationInfo.getAvatarUrl());
        }
      }
    }
    CTChatLogWriteUtil.logSDKApiPerformance("getUserInfo", time, 1);
    return chatUserInfo;
  }


  /**
   * 异步方式获取用户信息（可能有数据服务的请求）
   *
   * @param userId
   * @param callBack
   */
  public void getUserInfo(final String userId, final boolean isNeedUpdate, final CTChatResultCallBack<CTChatUserInfo> callBack) {
    // With isNeedUpdate false, a cached row answers at once. Otherwise, or when nothing is cached,
    // the server is asked and the database is read again whatever the request result, so a cached
    // row gives SUCCESS even after a failed request.
    if (TextUtils.isEmpty(userId) || callBack == null) {
      return;
    }

    LogUtil.d("refreshTitle", "client getUserInfo");
    if (!isNeedUpdate) {
      CTChatUserInfo resultValues = CTChatUserInfoDbStore.instance().userForID(userId);
      if (resultValues != null) {
        callBack.onResult(CTChatResultCallBack.ErrorCode.SUCCESS, resultValues, null);
        return;
      }
    }
    CTChatRequestAPI.requestPartnerInfo("chat", userId, new CTChatResultCallBack<Object>() {
      @Override
      public void onResult(ErrorCode code, Object result, Exception e) {
        LogUtil.d("refreshTitle", "client getUserInfo Result");
        CTChatUserInfo resultValues = CTChatUserInfoDbStore.instance().userForID(userId);
        if (resultValues != null) {
          LogUtil.d("refreshTitle", "client getUserInfo Result Success");
          callBack.onResult(ErrorCode.SUCCESS, resultValues, null);
        } else {
          LogUtil.d("refreshTitle", "client getUserInfo Result Fail");
          callBack.onResult(ErrorCode.FAILED, null, null);
        }

      }
    });

  }

  /**
   * 设置用户信息
   * 
   * @param userInfo
   * @return
   */
  public boolean setUserInfo(CTChatUserInfo userInfo) {
    // Logs the call before the insert, then returns the store's result. Null gives false.
    if (userInfo != null) {
      final long time = System.currentTimeMillis();
      CTChatLogWriteUtil.logSDKApiPerformance("setUserInfo", time, 1);
      return (userInfo != null ? CTChatUserInfoDbStore.instance().insertUserInfo(userInfo)
          : false);
    }
    return false;
  }

  /**
   * 更新群成员nick
   *
   */
  public void updateGroupMemberNick(final String groupId, final String memberId,
      final String nick, final CTChatResultCallBack callBack) {
    // Throws on any empty argument or a null callback. The request itself runs on the IPC_WORK
    // handler.
    if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(memberId) || TextUtils.isEmpty(nick)
        || callBack == null) {
      throw new IllegalArgumentException("params is null");
    }
    if (!isInited() || !CommonUtil.isLogin()) {
      if (callBack != null) {
        callBack.onResult(CTChatResultCallBack.ErrorCode.FAILED, null,
            new CTChatMessageException("not init or not login"));
      }
      return;
    }
    CTChatClient.getInstance(bizCode);
    mWorkHandler.post(new Runnable() {
      @Override
      public void run() {
        CTChatRequestAPI.updateGroupMemberNick(groupId, memberId, nick, callBack);
      }
    });
  }

  /**
   * 是否在群中
   * 
   * @param groupId
   * @param memberUid
   * @return
   */
  public boolean isInGroup(String groupId, String memberUid) {
    // Only kickState 1 counts as membership. The kick handler writes 2, and a missing row gives
    // false. There is no init check.
    boolean isInGroup = false;
    final long time = System.currentTimeMillis();
    CTChatGroupMember groupMemberEntity =
        CTChatGroupMemberDbStore.instance().getGrogupMember(groupId, memberUid);
    CTChatLogWriteUtil.logSDKApiPerformance("isInGroup", time, 1);
    if (groupMemberEntity != null
        && (groupMemberEntity.getKickState() == 1)) {
      isInGroup = true;
    }
    return isInGroup;
  }

  /**
   * 离开群
   * 
   * @param groupId
   * @param callBack
   */
  public void quitGroup(final String groupId, final CTChatResultCallBack callBack) {
    if (TextUtils.isEmpty(groupId) || callBack == null) {
      throw new IllegalArgumentException("params is null");
    }
    if (!isInited() || !CommonUtil.isLogin()) {
      callBack.onResult(CTChatResultCallBack.ErrorCode.FAILED, null,
          new CTChatMessageException("not init or not login"));
      return;
    }
    final long time = System.currentTimeMillis();
    ThreadUtils.threadWork(new Runnable() {
      @Override
      public void run() {
        CTChatRequestAPI.quitGroup(groupId, new CTChatResultCallBack() {
          @Override
          public void onResult(ErrorCode code, Object result, Exception e) {
            // Messages, group info and the user's own member row are removed before the server
            // conversation is deleted, so they stay removed even when that later step reports
            // FAILED.
            if (code == ErrorCode.SUCCESS) {
              //1.删除群组消息 2.删除群组信息 3.删除自己的群成员信息 4.删除会话
              CTChatMessageDbStore.instance().deleteAllMessagesForConversation(groupId);// 退群删除此群消息
              CTChatGroupInfoDbStore.instance().deleteInfoForGroupId(groupId);// 删除群信息
              CTChatGroupMemberDbStore.instance().deleteMemberForGroupId(groupId,
                  CommonUtil.getUserId());// 删除自己的群成员信息
              if (ConversationManager.getInstance().delRemoteConversationFromNetSync(groupId)) {// 同步删除远程会话
                if (CTChatConversationDbStore.instance().deleteConversationForId(groupId)) {
                  callBack.onResult(ErrorCode.SUCCESS, null, null);
                  notifyDeleteConversation(groupId, ErrorCode.SUCCESS);
                } else {
                  callBack.onResult(ErrorCode.FAILED, null,
                      new CTChatMessageException("delete local conversation fail"));
                  notifyDeleteConversation(groupId, ErrorCode.FAILED);
                }
              } else {
                callBack.onResult(ErrorCode.FAILED, null, new CTChatMessageException("delete server conversation fail"));
                notifyDeleteConversation(groupId, ErrorCode.FAILED);
              }
            } else {
              callBack.onResult(ErrorCode.FAILED, null, new CTChatMessageException("quit group fail"));
              notifyDeleteConversation(groupId, ErrorCode.FAILED);
            }
            CTChatLogWriteUtil.logSDKApiPerformance("quitGroup", time, 1);
          }
        });


      }
    });

  }

  /**
   * Tells every deleted listener the partner id and the result. The listeners are shared by all
   * biz codes.
   */
  private void notifyDeleteConversation(String partnerJid, CTChatResultCallBack.ErrorCode code) {
    if (conversationDeletedListeners == null) {
      return;
    }
    for (OnConversationDeletedListener deletedListener : conversationDeletedListeners) {
      deletedListener.onDeleted(partnerJid, code);
    }
  }

  /**
   * 将其他成员从群中删除
   *
   */
  public void removeGroupMember(String groupId, String memberUid, CTChatResultCallBack callBack) {
  }

  /**
   * 群免打扰
   * 
   * @param groupId
   * @param mute
   * @param callBack
   */
  public void muteGroup(final String groupId, final boolean mute, final CTChatResultCallBack callBack) {
    if (TextUtils.isEmpty(groupId) || callBack == null) {
      throw new IllegalArgumentException("params is null");
    }
    if (!isInited() || !CommonUtil.isLogin()) {
      callBack.onResult(CTChatResultCallBack.ErrorCode.FAILED, null,
          new CTChatMessageException("not init or not login"));
      return;
    }
    final long time = System.currentTimeMillis();
    ThreadUtils.threadWork(new Runnable() {
      @Override
      public void run() {
        CTChatRequestAPI.muteGroup(groupId, mute, new CTChatResultCallBack() {
          @Override
          public void onResult(ErrorCode code, Object result, Exception e) {
            // The re-read row has isBlock set to mute before it is announced. A null row throws
            // there, and the exception is only logged after the callback has already had SUCCESS.
            if (code == ErrorCode.SUCCESS) {
              // 更新数据库会话
              CTChatConversationDbStore.instance().updateBlockForConversationId(groupId, mute);
              callBack.onResult(ErrorCode.SUCCESS, null, null);
              try {
                if (conversationObserver == null) {
                  registerConversationObserver();
                }
                if (conversationObserver != null) {
                  CTConversationInfo serverConvInfo =
                      ConversationManager.getInstance().getConversationByPartnerId(groupId,false);
                  serverConvInfo.setIsBlock(mute);
                  conversationObserver.notifyConversation(serverConvInfo);
                } else {
									LogUtils.d("muteGroup conversationObserver is null");
                }
              } catch (Exception e1) {
								LogUtils.d("send message notify conversation state change error; "
                    + e1.getMessage());
              }
            } else {
              callBack.onResult(ErrorCode.FAILED, null, e);
            }
            CTChatLogWriteUtil.logSDKApiPerformance("muteGroup", time, 1);
          }
        });
      }
    });
  }

  /**
   * 单聊消息免打扰
   * 
   * @param partnerId
   * @param mute
   * @param callBack
   */
  public void mutePrivate(final String partnerId, final boolean mute, final CTChatResultCallBack callBack) {
    if (TextUtils.isEmpty(partnerId) || callBack == null) {
      throw new IllegalArgumentException("params is null");
    }
    if (!isInited() || !CommonUtil.isLogin()) {
      callBack.onResult(CTChatResultCallBack.ErrorCode.FAILED, null,
          new CTChatMessageException("not init or not login"));
      return;
    }
    final long time = System.currentTimeMillis();
    ThreadUtils.threadWork(new Runnable() {
      @Override
      public void run() {
        CTChatRequestAPI.mutePrivate(partnerId, mute, new CTChatResultCallBack() {
          @Override
          public void onResult(ErrorCode code, Object result, Exception e) {
            // Same flow as muteGroup, except that a server failure passes a null exception.
            if (ErrorCode.SUCCESS == code) {
              // 更新数据库会话
              CTChatConversationDbStore.instance().updateBlockForConversationId(partnerId, mute);
              callBack.onResult(ErrorCode.SUCCESS, null, null);
              try {
                if (conversationObserver == null) {
                  registerConversationObserver();
                }
                if (conversationObserver != null) {

                  CTConversationInfo serverConvInfo =
                      ConversationManager.getInstance().getConversationByPartnerId(partnerId,false);
                  serverConvInfo.setIsBlock(mute);
                  conversationObserver.notifyConversation(serverConvInfo);
                } else {
									LogUtils.d("mutePrivate conversationObserver is null");
                }
              } catch (Exception e1) {
								LogUtils.d("send message notify conversation state change error; "
                    + e1.getMessage());
              }
            } else {
              callBack.onResult(ErrorCode.FAILED, null, null);
            }

            CTChatLogWriteUtil.logSDKApiPerformance("mutePrivate", time, 1);
          }
        });
      }
    });

  }

  /**
   * 创建消息子区
   * 
   * @param chatThreadInfo
   * @param callBack
   */
  public void createMessageThread(CTChatThreadInfo chatThreadInfo,
      CTChatResultCallBack<CTChatThreadInfo> callBack) {
    // Throws on null arguments and has no init check. The result comes from CTChatRequestAPI.
    if (chatThreadInfo == null || callBack == null) {
      throw new IllegalArgumentException("params is null");
    }
    CTChatRequestAPI.createMessageThread(chatThreadInfo, callBack);
  }

  /**
   * 查询消息子区详情
   * 
   * @param threadId
   * @param callBack
   */
  public static void requestMessageThreadInfo(String threadId,
      CTChatResultCallBack<CTChatThreadInfo> callBack) {
    if (TextUtils.isEmpty(threadId) || callBack == null) {
      throw new IllegalArgumentException("params is null");
    }
    CTChatRequestAPI.requestMessageThreadInfo(threadId, callBack);

  }

  /**
   * 查询会话最新消息所属的子区数据
   * 
   * @param conversationId
   * @param callBack
   */
  public void getLatestMessageThreadInfoForConversation(String conversationId,
      CTChatResultCallBack<CTChatThreadInfo> callBack) {
    if (TextUtils.isEmpty(conversationId)) {
      throw new IllegalArgumentException("conversationId is null");
    }
    CTChatMessage latestMessage =
        CTChatMessageDbStore.instance().latestMessageForConversation(conversationId);// 这个方式会阻塞当前调用的线程。
    // Reports FAILED when the conversation has no stored message or the latest one has no thread
    // id. callBack must be non-null on this path.
    if (latestMessage != null && !TextUtils.isEmpty(latestMessage.getThreadId())) {
      requestMessageThreadInfo(latestMessage.getThreadId(), callBack);
    } else {
      callBack.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
    }
  }

  // 监控
  public static void updateCTChatMessage(CTChatMessage ctChatMessage) {
    if (ctChatMessage != null) {
      long time = System.currentTimeMillis();
      // Writes the message only if its local id or message id is something other than empty or
      // "-1". For example, local "-1" with id "m1" is stored, while "-1" for both is skipped.
      String muuid = ctChatMessage.getLocalId();
      String msgid = ctChatMessage.getMessageId();
      if (!TextUtils.isEmpty(muuid) && !"-1".equalsIgnoreCase(muuid)
          || // uuid或msgid至少有一个！
          (!TextUtils.isEmpty(msgid) && !"-1".equalsIgnoreCase(msgid))) {
            CTChatMessageDbStore.instance().insertMessage(ctChatMessage);
      }
      CTChatLogWriteUtil.logSDKApiPerformance("updateCTChatMessage", time, 1);
    }

  }

  /**
   * delete chatmessage
   * 
   * @param chatMessage
   * @return
   */
  public static boolean deleteMessage(CTChatMessage chatMessage) {
    boolean deleteState = false;
    if (chatMessage == null) {
			LogUtils.w("deleteMessage chatmessage is null");
      return deleteState;
    }

    if (isInited() && CommonUtil.isLogin()) {
      // Deletes by message id unless it is "-1", then by local id. A null message id still takes
      // the message-id path.
      String msgId = chatMessage.getMessageId(); // 删除指定消息
      String uuId = chatMessage.getLocalId();
      if (!"-1".equalsIgnoreCase(msgId)) {// 有msgid那么用msgid删

        deleteState = CTChatMessageDbStore.instance().deleteMessageWithMessageId(msgId);
      } else {// 用localid来删除

        deleteState = CTChatMessageDbStore.instance().deleteMessageWithLocalId(uuId);
      }

      // type starts as "groupchat", so anything that is not chat is sent to the server as
      // groupchat.
      String type = "groupchat"; // 判断消息所属类型
      if (chatMessage.getConversationType() == ConversationType.group_chat) {
        type = "groupchat";
      } else if (chatMessage.getConversationType() == ConversationType.chat) {
        type = "chat";
      }

      String partnerJid = chatMessage.getPartnerJId();
      CTConversationInfo tempConversationInfo =
          CTChatConversationDbStore.instance().conversationForId(partnerJid);
      if (tempConversationInfo != null) {
        String lastActivityTime = tempConversationInfo.getLastActivityTime();
        if (!TextUtils.isEmpty(lastActivityTime)) {
          long lastActivityInLong = Long.parseLong(lastActivityTime);
          // If the deleted message was at or after the conversation's last activity, that time
          // moves to the newest remaining message; with none left it stays. lastActivityTime must
          // be numeric, or parseLong throws.
          if (chatMessage.getSentTime() >= lastActivityInLong) {// 删除的是会话最新消息则更新会话时间戳
            CTChatMessage message =
                CTChatMessageDbStore.instance().latestMessageForConversation(partnerJid);
            if (message != null) {
              String timeTemp = message.getSentTime() + "";
              if (!TextUtils.isEmpty(timeTemp)) {
                CTChatConversationDbStore.instance().updateLastMsgAtForConversationId(partnerJid,
                    timeTemp);
              }

            }
          }
        }
      }
      // 同步到服务端

      if (!TextUtils.isEmpty(msgId) && !"-1".equals(msgId)) {
        // Only messages with a server id are deleted remotely. Local-only messages never reach the
        // server.
        CTChatRequestAPI.deleteMessage(msgId, type);
      }
    } else {
			LogUtils.w("not init or not login");
    }
    return deleteState;
  }

  /**
   * 标记消息已播放
   * 
   */
  public static boolean markMessageAsPlay(CTChatMessage chatMessage) {
    boolean deleteState = false;
    if (chatMessage == null) {
			LogUtils.w("markMessageAsPlay chatmessage is null");
      return deleteState;
    }

    if (isInited() && CommonUtil.isLogin()) {
      // The row is matched by partner id and message id, not by local id.
      String msgId = chatMessage.getMessageId();
      CTChatMessageDbStore.instance().updateMesssageExtendStatusForConversationAndMsgId(
          chatMessage.getPartnerJId(), msgId, MessagePlayStatus.PLAY.getValue());
    } else {
			LogUtils.w("not init or not login");
    }
    return deleteState;
  }

  /**
   * 输入状态观察者
   * 
   */
  public static class CTChatInputStatusObserver extends IChatInputStatus.Stub {
    @Override
    public void receiveTypingMessage(final int status, final String partnerJId) {
      LogUtils.d("CTChatInputStatusObserver; status = " + status + " partnerJId = "
          + partnerJId);
      // Sends typing status to the partner's single-chat listener and to the default one, both
      // given the lowercased id.
      if (singleChatMessageListenerMap != null) {
        String who = partnerJId;
        if (!TextUtils.isEmpty(who)) {
          who = who.toLowerCase();
        }
        if (singleChatMessageListenerMap.containsKey(who)
            && singleChatMessageListenerMap.get(who) != null) {
          singleChatMessageListenerMap.get(who).onReceiveTypingMessage(status, who);

        }
        if (singleChatMessageListenerMap.containsKey(DEFAULT_LISTENER_KEY)
            && singleChatMessageListenerMap.get(DEFAULT_LISTENER_KEY) != null) {
          singleChatMessageListenerMap.get(DEFAULT_LISTENER_KEY).onReceiveTypingMessage(status, who);
        }
      }
    }
  }

  /**
   * DeliveryReceiptObserver also reads it to send JOININ on incoming chat messages. It is null
   * before connect and after logout.
   */
  private static CTChatInputStatusObserver chatInputStatusObserver;

  private static void unRegisterChatInputStatusObserver() {
    try {
      if (chatInputStatusObserver != null) {
        IXmppFacade service = ConnectManager.getInstance().getXmppServiceManager(false);
        if (service != null) {
          service.removeChatInputStatusListener(chatInputStatusObserver);
        }
        chatInputStatusObserver = null;
      }
    } catch (Exception e) {
			LogUtils.e("sync unRegisterChatInputStatusObserver error; message = " + e.getMessage());
    }
  }

  private static void registerChatInputStatusObserver() {
    try {
      if (chatInputStatusObserver == null) {
        synchronized (CTChatClient.class) {
          IXmppFacade service = ConnectManager.getInstance().getXmppServiceManager(true);
          if (service != null) {
            if (chatInputStatusObserver == null) {
              chatInputStatusObserver = new CTChatInputStatusObserver();
            }
            service.setChatInputStatusListener(chatInputStatusObserver);
          }
        }
      }
    } catch (Exception e) {
			LogUtils.e("registerChatInputStatusObserver error; message = " + e.getMessage());
    }
  }

  /**
   * True for every message except a custom system message whose isPresent is false. For example,
   * null content gives true.
   */
  private static boolean isMessageNeedInsert(CTChatMessage msg) {
    return msg.getContent() != null && msg.getContent() instanceof CTChatCustomSysMessage
        ? ((CTChatCustomSysMessage) msg.getContent()).isPresent() : true;
  }

  /**
   * 检查业务是否初始化
   * <p>如果没有初始化将尝试初始化
   * 
   * @return true 业务已经初始化<br>
   *         false 业务未初始化并且尝试初始化
   */
  private static boolean isInited(boolean isReInit) {
    // Captures the flag before any re-init, so a call that triggers init still returns false. For
    // example, with isInited false, isReInit true and a stored context, init runs, the metric is
    // logged, and false is returned.
    boolean canUserThisMethod = isInited;

    if (!isInited && isReInit && CommonUtil.getContext() != null) {
      init(CommonUtil.getContext());
      CtripActionLogUtil.logMetrics("o_im_reInit", 0.0, null);
    }

    return canUserThisMethod;
  }

  /**
   * Check if chat is initialized
   *
   * @return
   */
  public static boolean isInited() {
    return isInited;
  }

  /**
   * Delete conversation local info, not include data on server
   *
   * @param partnerId
   */
  public void deleteConversationLocalData(String partnerId) {
    // Local only, with no checks. It removes the row and its messages, then tells the deleted
    // listeners SUCCESS whatever the stores returned.
    CTChatConversationDbStore.instance().deleteConversationForId(partnerId);
    CTChatMessageDbStore.instance().deleteAllMessagesForConversation(partnerId);
    notifyDeleteConversation(partnerId, CTChatResultCallBack.ErrorCode.SUCCESS);
  }


}
