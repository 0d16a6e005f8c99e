/*
 * Runs the chat-server login on a background thread and passes the result to registered callbacks.
 * addLoginCallback starts a login unless one is already marked in progress. doLogin connects
 * through the SDK facade, and notifyLoginResult records the status and gives each waiting callback
 * the outcome once. cancelLogin interrupts the login thread and starts a logout thread that
 * disconnects and sets the status back to none.
 */
package ctrip.android.chat.utils;

import com.ctrip.im.ChatSDK;
import com.ctrip.im.callback.LoginCallBack;
import com.ctrip.im.service.aidl.IXmppFacade;

import java.util.ArrayList;
import java.util.List;

public class ChatLoginManager {

	private static ChatLoginManager	instance;
	private Thread					loginThread;
	private Thread					logoutThread;
	private List<LoginCallBack>		loginCallbacks		= new ArrayList<LoginCallBack>(8);
	private CtripChatStatusManager.UserLoginStatus	loginStatus	= CtripChatStatusManager.UserLoginStatus.none;

	private ChatLoginManager() {
	}

	public static ChatLoginManager getInstance() {
		if (instance == null) {
			synchronized (ChatLoginManager.class) {
				if (instance == null) {
					instance = new ChatLoginManager();
				}
			}
		}
		return instance;
	}

	private void startLogin() {
		loginThread = new Thread(new Runnable() {

			@Override
			public void run() {
				doLogin();
			}
		});
		loginThread.start();
	}
	
	private void startLogout(){
		logoutThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				doLogout();
				loginStatus = CtripChatStatusManager.UserLoginStatus.none;
			}
		});
		logoutThread.start();
	}

	/**
	 * Any status other than logining, including loginsuccess or loginfail, starts a new login
	 * thread; if the facade is already connected, that run reports success at once. Null callbacks
	 * are ignored, and a callback that is already waiting is not added twice.
	 */
	public synchronized void addLoginCallback(LoginCallBack callback) {
		if (loginStatus != CtripChatStatusManager.UserLoginStatus.logining) {
			loginStatus = CtripChatStatusManager.UserLoginStatus.logining;
			startLogin();
		}

		if (loginCallbacks == null) {
			loginCallbacks = new ArrayList<LoginCallBack>(8);
		}

		if (callback != null) {
			if (!loginCallbacks.contains(callback)) {
				loginCallbacks.add(callback);
			}
		}
	}

	/**
	 * Acts only while a login thread reference exists; the logout thread it starts sets the status
	 * to none after disconnecting.
	 */
	public void cancelLogin() {
		try {
			if (loginThread != null) {
				loginThread.interrupt();
				loginThread = null;
				startLogout();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports failure when there is no facade or a facade call throws. When not connected, it
	 * first tells each waiting callback that the status changed, then logs in synchronously with
	 * the session user id and authentication, tracing a timestamp before and the elapsed time and
	 * result after.
	 */
	private void doLogin() {
		IXmppFacade xmppFacade = ChatSDK.getSdkManager();
		if (xmppFacade == null) {
			TraceLogger.logTrace("o_chat_login", "facade is null");
			notifyLoginResult(false);
			return;
		}

		try {
			if (!xmppFacade.isConnected()) {
				synchronized (this) {
					loginStatus = CtripChatStatusManager.UserLoginStatus.logining;
					if (loginCallbacks != null) {
						for (int i = 0; i < loginCallbacks.size(); i++) {
							LoginCallBack callback = loginCallbacks.get(i);
							if (callback != null) {
								callback.onStatusChanged();
							}
						}
					}
				}
				
				
				long start = System.currentTimeMillis();
				TraceLogger.logTrace("o_chat_before_login", "ts:"+String.valueOf(start));
				boolean result = xmppFacade.loginSync(UserSession.getUserId(), UserSession.getAuthentication(), null);
				TraceLogger.logTrace("o_chat_after_login", "cost:"+String.valueOf(System.currentTimeMillis() - start)+"|result:"+String.valueOf(result));

				notifyLoginResult(result);
			} else {
				notifyLoginResult(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			notifyLoginResult(false);
		}
	}

	/**
	 * Shares the monitor with addLoginCallback, so no callback can be added during delivery. Each
	 * non-null callback is called once and removed, and i-- keeps the index on the element that
	 * shifted into its slot; null entries are skipped and stay in the list.
	 */
	private synchronized void notifyLoginResult(boolean result) {
		loginStatus = result ? CtripChatStatusManager.UserLoginStatus.loginsuccess : CtripChatStatusManager.UserLoginStatus.loginfail;
		// 登录结果回调
		if (loginCallbacks != null) {
			for (int i = 0; i < loginCallbacks.size(); i++) {
				LoginCallBack callback = loginCallbacks.get(i);
				boolean needRemove = false;
				if (callback != null) {
					needRemove = true;
					if (result) {
						callback.onSuccess();
					} else {
						callback.onFailure(null);
					}
				}
				if(needRemove){
					loginCallbacks.remove(callback);
					i--;
				}
			}
		}
	}

	private void doLogout() {
		try {
			IXmppFacade xmppFacade = ChatSDK.getSdkManager();
			if (xmppFacade != null) {
				if (xmppFacade.isConnected()) {
					xmppFacade.disconnect();
				}
				xmppFacade.resetConnection();
			}
		} catch (Exception e) {
		}
	}

	public CtripChatStatusManager.UserLoginStatus getLoginStatus() {
		return loginStatus;
	}
}
