/*
 * Keeps chat screens connected to the chat service through an IXmppFacade handle, registers the
 * subclass's chatEventObserver on it, and forwards network, login and logout events to hooks that
 * subclasses override. onStart takes the facade from ChatSDK when its SDK manager exists, and
 * otherwise binds ChatService, whose connection callback fills the handle and adds the observer;
 * onStop removes the observer and unbinds. onResume registers the connectivity receiver and the
 * login callback and reports the current login status at once, and onPause unregisters that
 * receiver. The logout receiver lives from onCreate to onDestroy and closes the screen when a
 * logout broadcast arrives.
 */
package ctrip.android.chat.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.WindowManager;

import com.ctrip.im.ChatSDK;
import com.ctrip.im.ChatService;
import com.ctrip.im.callback.ChatCallBack;
import com.ctrip.im.callback.LoginCallBack;
import com.ctrip.im.service.aidl.IChatEventObserver;
import com.ctrip.im.service.aidl.IXmppFacade;
import com.ctrip.im.utils.ConnectivityUtil;

import ctrip.android.activity.CtripBaseActivityV2;
import ctrip.android.chat.R;
import ctrip.android.chat.utils.ChatLoginManager;
import ctrip.android.chat.utils.CtripChatStatusManager;
import ctrip.android.chat.utils.StatusBarHelper;
import ctrip.android.chat.utils.UserSession;
import ctrip.base.logical.component.CtripBaseApplication;

public abstract class BaseActivity extends CtripBaseActivityV2 {
    /**
     * Activity的Handler
     */
    protected Handler handler = new Handler();

    /**
     * Activity绑定的服务Binder对象
     */
    protected IXmppFacade xmppFacade = null;

    /**
     * 登出通知接收者
     */
    protected BroadcastReceiver loginOutReceiver = new LoginOutReceiver();

    /**
     * Set only by bindChatService and cleared in onStop, so onStop unbinds only when this activity
     * actually bound the service.
     */
    private Context boundContext = null;

    protected void bindChatService(Context ctx) {

        Intent intent = new Intent(ctx, ChatService.class);
        // Binding and also starting the service means it keeps running after onStop unbinds,
        // instead of stopping with its last client.
        ctx.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        boundContext = ctx;
        ctx.startService(intent);
    }

    /**
     * 绑定chatservice的ServiceConnection
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Until this callback runs, xmppFacade stays null after a bind, so code reading it in
            // between must handle null.
            xmppFacade = IXmppFacade.Stub.asInterface(service);

            try {
                xmppFacade.addChatEventObserver(chatEventObserver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            try {
                // This runs when the service process goes away, so the remote call may throw; the
                // handle is cleared either way, and the next onStart fetches or binds again.
                xmppFacade.removeChatEventObserver(chatEventObserver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            xmppFacade = null;
        }
    };

    /**
     * 网络变化监听窗口
     */
    protected ConnectionChangeReceiver connectionChangeReceiver = new ConnectionChangeReceiver();

    /**
     * 聊天事件监听者
     */
    protected IChatEventObserver chatEventObserver;

    /**
     * Maps the login outcome onto three statuses: success gives loginsuccess, a status change
     * gives logining, and both timeout and failure give loginfail.
     */
    protected LoginCallBack loginCallBack = new LoginCallBack() {

        @Override
        public void onSuccess() {
            onLoginStatusChanged(CtripChatStatusManager.UserLoginStatus.loginsuccess);

        }

        @Override
        public void onStatusChanged() {
            onLoginStatusChanged(CtripChatStatusManager.UserLoginStatus.logining);
        }

        @Override
        public void onTimeout() {
            onLoginStatusChanged(CtripChatStatusManager.UserLoginStatus.loginfail);
        }

        @Override
        public void onFailure(String error) {
            onLoginStatusChanged(CtripChatStatusManager.UserLoginStatus.loginfail);
        }

    };

    protected void onNetworkAvailable() {

    }

    protected void onNetworkUnavailable() {

    }

    /**
     * Called from onResume with the current status as well as from loginCallBack, so overrides
     * must accept the same status more than once.
     */
    protected void onLoginStatusChanged(CtripChatStatusManager.UserLoginStatus loginStatus) {

    }

    /**
     * 网络变化监听窗口
     */
    public class ConnectionChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // The state is read again through ConnectivityUtil instead of from the broadcast
                // extras, so each change reports the device's state at that moment.
                boolean isAvailable = ConnectivityUtil.isNetworkAvailable(getApplicationContext());
                if (isAvailable == false) {
                    onNetworkUnavailable();
                } else {
                    onNetworkAvailable();
                }
            }
        }
    }

    public class LoginOutReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action must match the string registered in onCreate character for character.
            if ("GLOABLE_LOGOUT_SUCCESS_NOTIFICATION".equals(intent.getAction())) {
                // A login still in progress is cancelled before the screen closes, so it cannot
                // report into a finished activity.
                ChatLoginManager.getInstance().cancelLogin();
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Translucent status and navigation bars need API 19; the helper then paints the title
        // colour behind the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); // 透明状态栏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            StatusBarHelper statusBarHelper = new StatusBarHelper(this);
            statusBarHelper.setTintEnabled(true);
            statusBarHelper.setTintColorRes(R.color.chat_activity_title_color);
        }

        try {
            // getSdkManager is called twice; a null result skips the reset, and any exception from
            // it is only logged.
            if (ChatSDK.getSdkManager() != null) {
                ChatSDK.getSdkManager().resetConnection();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // onCreate keeps going after sending the user to log in, so the logout receiver is still
        // registered.
        if (UserSession.isLoggedIn() == false) { // 未登录，直接通向登录页面
            UserSession.goToLogin(this);
        }

        try {
            IntentFilter successfulRecevier = new IntentFilter();
            successfulRecevier.addAction("GLOABLE_LOGOUT_SUCCESS_NOTIFICATION");
            // A failed registration is ignored; onDestroy's unregister is wrapped the same way, so
            // a missing receiver cannot crash the screen.
            registerReceiver(loginOutReceiver, successfulRecevier);
        } catch (Exception ex) {

        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Prefers the SDK's facade; only when it is null does the activity bind the service
        // itself, and then boundContext marks that bind for onStop.
        xmppFacade = ChatSDK.getSdkManager();
        if (xmppFacade != null) {
            // 注册服务的消息事件监听者
            try {
                xmppFacade.addChatEventObserver(chatEventObserver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            bindChatService(this);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        CtripBaseApplication.getInstance().setCurrentActivity(this);
        // 注册网络连接状态变化广播接收者
        try {
            IntentFilter connectionFilter = new IntentFilter();
            connectionFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectionChangeReceiver, connectionFilter);
        } catch (Exception ex) {

        }
        ChatLoginManager.getInstance().addLoginCallback(loginCallBack);
        // Pushes the status right away, so a login that finished while the screen was paused still
        // reaches the UI.
        onLoginStatusChanged(ChatLoginManager.getInstance().getLoginStatus());

    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // The try guards the case where registration in onResume failed, since unregistering a
            // receiver that is not registered throws.
            unregisterReceiver(connectionChangeReceiver);
        } catch (Exception ex) {

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (xmppFacade != null) {
            try {
                xmppFacade.removeChatEventObserver(chatEventObserver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Cleared even if it was already null, so the next onStart always fetches the facade
        // again.
        xmppFacade = null;
        if (boundContext != null) {
            try {
                boundContext.unbindService(serviceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
            boundContext = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            unregisterReceiver(loginOutReceiver);
        } catch (Exception ex) {

        }

    }

    /**
     * If no facade can be found, or it is already connected, callBack.onSuccess is called at once;
     * for example, a null from getSdkManager takes the else branch and reports success. Otherwise
     * a wrapper is added to ChatLoginManager and forwards the next login outcome, and this method
     * does not start a login itself.
     */
    protected void loginThenNotify(final ChatCallBack callBack) {
        try {
            if (xmppFacade == null) {
                xmppFacade = ChatSDK.getSdkManager();
            }
            if (xmppFacade != null && !xmppFacade.isConnected()) {
                LoginCallBack loginCallBack = new LoginCallBack() {

                    @Override
                    public void onSuccess() {
                        if (callBack != null)
                            callBack.onSuccess();
                    }

                    @Override
                    public void onStatusChanged() {
                        if (callBack != null)
                            try {
                                // ChatCallBack.onStatusChanged declares RemoteException, so only
                                // this branch needs its own catch.
                                callBack.onStatusChanged();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                    }

                    @Override
                    public void onTimeout() {
                        if (callBack != null)
                            callBack.onTimeout();
                    }

                    @Override
                    public void onFailure(String error) {
                        if (callBack != null)
                            callBack.onFailure(error);
                    }

                };

                ChatLoginManager.getInstance().addLoginCallback(loginCallBack);

            } else {
                if (callBack != null)
                    callBack.onSuccess();
            }

        } catch (Exception e) {
            // Any exception here, for example from isConnected, is logged, and callBack then gets
            // no notification at all.
            e.printStackTrace();
        }

    }
}
