/*
 * Runs chat login and logout on background threads and tracks login and connection status.
 * doLoginIn marks the status as logining, starts a thread running imLoginIn and queues the
 * caller's callback. imLoginIn clears cached tops and sync tasks, registers a connection listener,
 * initializes the client, waits two seconds, then logs in. The login result updates both statuses
 * and drains the queued callbacks. doLogout acts only when a login thread exists: it interrupts
 * that thread and starts a logout thread, which unregisters the listener and resets the status to
 * none. The status fields are written from the calling thread, both worker threads and client
 * callbacks.
 */
package ctrip.android.imkit.manager;

import ctrip.android.imkit.utils.Constants;
import ctrip.android.imlib.CTChatClient;
import ctrip.android.imlib.callback.CTChatResultCallBack;
import ctrip.android.imlib.listener.OnConnectionStatusChangedListener;
import ctrip.android.imlib.manager.ConversationSyncManager;
import ctrip.android.imlib.model.CTLoginInfo;
import ctrip.android.imlib.utils.LogUtils;
import ctrip.foundation.FoundationContextHolder;

import java.util.ArrayList;
import java.util.List;

public class LoginInOrOutManager {
    /**
     * Business code used to fetch the client instance for adding and removing the connection
     * listener.
     */
    public static final String CHAT_BIZ_CODE = "ct_chat";

    private Thread mLoginInThread;
    private Thread mLoginOutThread;

    /**
     * Callbacks waiting for the next login result. Each one is notified once and then removed.
     */
    private List<CTChatResultCallBack> mCallBackList = new ArrayList<CTChatResultCallBack>(8);
    private CtripChatStatusManager.UserLoginStatus mCurrentLoginStatus = CtripChatStatusManager.UserLoginStatus.none;
    private OnConnectionStatusChangedListener.ConnectionStatus mCurrentConnectionStatus = OnConnectionStatusChangedListener.ConnectionStatus.DISCONNECTED;

    private ConnectionStatusChangedListener connectionStatus;

    private static LoginInOrOutManager mLoginInOrOutModel;

    private LoginInOrOutManager() {
    }

    /**
     * Re-checks under the class lock, so concurrent first calls create only one instance.
     */
    public static LoginInOrOutManager getInstance() {
        if (mLoginInOrOutModel == null) {
            synchronized (LoginInOrOutManager.class) {
                if (mLoginInOrOutModel == null) {
                    mLoginInOrOutModel = new LoginInOrOutManager();
                }
            }
        }
        return mLoginInOrOutModel;
    }

    private void runLoginInThread() {
        mLoginInThread = new Thread(new Runnable() {
            @Override
            public void run() {
                imLoginIn();
            }
        });
        mLoginInThread.start();
    }

    private void runLoginOutThread() {
        mLoginOutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                imLoginOut();
                // Runs after imLoginOut, which swallows its exceptions, so the status becomes none
                // even when logout fails.
                mCurrentLoginStatus = CtripChatStatusManager.UserLoginStatus.none;
            }
        });
        mLoginOutThread.start();
    }

    public void doLoginIn(CTChatResultCallBack CTChatCallBack) {
        // Only the logining state blocks a new thread. That state is set here before the thread
        // starts, so a second call while it runs starts no other thread. A call after loginsuccess
        // logs in again.
        if (mCurrentLoginStatus != CtripChatStatusManager.UserLoginStatus.logining) {
            mCurrentLoginStatus = CtripChatStatusManager.UserLoginStatus.logining;
            runLoginInThread();
        }
        // Null callbacks are skipped, and the same instance is not queued twice.
        if (mCallBackList == null) {
            mCallBackList = new ArrayList<CTChatResultCallBack>(8);
        }
        if (CTChatCallBack != null && !mCallBackList.contains(CTChatCallBack)) {
            mCallBackList.add(CTChatCallBack);
        }
    }

    /**
     * Does nothing unless a login thread is recorded, and clearing the field makes a repeated
     * logout a no-op until the next login. The interrupt ends the two-second wait in imLoginIn if
     * that wait is still running.
     */
    public void doLogout() {
        try {
            if (mLoginInThread != null) {
                mLoginInThread.interrupt();
                mLoginInThread = null;
                runLoginOutThread();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void imLoginIn() {
        LogUtils.d("enter imLoginIn method");
        // Clears cached tops and pending sync tasks before each login, as logout also does.
        Constants.clearAllTops();
        ConversationSyncManager.clearSyncTasks();
        mCurrentLoginStatus = CtripChatStatusManager.UserLoginStatus.logining;
        mCurrentConnectionStatus = OnConnectionStatusChangedListener.ConnectionStatus.CONNECTING;
        // Reuses one listener, so the instance unregistered in imLoginOut is the same one
        // registered here.
        if (connectionStatus == null) {
            connectionStatus = new ConnectionStatusChangedListener();
        }
        CTChatClient.getInstance(CHAT_BIZ_CODE).setConnectionStatusChangedListener(connectionStatus);
        // Reads login info before init and registers the listener before login, so status changes
        // during connecting reach mCurrentConnectionStatus.
        CTLoginInfo loginInfo = getLoginInfo();
        CTChatClient.init(FoundationContextHolder.getApplication());

        try {
            // Waits 2000 ms between init and login. An interrupt from doLogout ends the wait
            // early and login does not proceed.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            // An interrupted wait skips login and returns without notifying callbacks. Queued
            // callbacks stay queued for a later result.
            mCurrentLoginStatus = CtripChatStatusManager.UserLoginStatus.none;
            return;
        }
        CTChatClient.login(loginInfo, new CTChatResultCallBack() {
            @Override
            public void onResult(ErrorCode code,
                                 Object o, Exception message) {
                if (code == CTChatResultCallBack.ErrorCode.SUCCESS) {
                    LogUtils.d("enter onSuccess method");
                    mCurrentLoginStatus = CtripChatStatusManager.UserLoginStatus.loginsuccess;
                    mCurrentConnectionStatus = OnConnectionStatusChangedListener.ConnectionStatus.CONNECTED;
                } else {
                    // A null exception is logged as an empty message.
                    String exError = message == null? "" : message.getMessage();
                    LogUtils.d("enter onFailure method; message = " + exError);
                    mCurrentLoginStatus = CtripChatStatusManager.UserLoginStatus.loginfail;
                    mCurrentConnectionStatus = OnConnectionStatusChangedListener.ConnectionStatus.DISCONNECTED;
                }
                // Notifies from a copy and removes only the copied callbacks. A callback added
                // during notification, for example via doLoginIn, stays for the next result, and
                // the loop causes no concurrent modification.
                List<CTChatResultCallBack> callBacks = new ArrayList<CTChatResultCallBack>(mCallBackList);
                mCallBackList.removeAll(callBacks);
                for (CTChatResultCallBack callBack : callBacks) {
                    callBack.onResult(code, o, message);
                }
            }
        });
    }

    private void imLoginOut() {
        try {
            CTChatClient.logout();
            // Unregisters the same listener instance that imLoginIn registered. Any exception from
            // these steps is ignored.
            CTChatClient.getInstance(CHAT_BIZ_CODE).removeConnectionStatusChangedListener(connectionStatus);
            Constants.clearAllTops();
            ConversationSyncManager.clearSyncTasks();
        } catch (Exception e) {
        }
    }

    public CtripChatStatusManager.UserLoginStatus getCurrentLoginStatus() {
        return mCurrentLoginStatus;
    }

    private CTLoginInfo getLoginInfo() {
        // Delegates to ChatUserManager, so login uses the user model as it is when imLoginIn runs.
        return ChatUserManager.instance().getLoginUserInfo();
    };

    public OnConnectionStatusChangedListener.ConnectionStatus getCurrentConnectionStatus() {
        return mCurrentConnectionStatus;
    }

    /**
     * Copies every status reported by the client into mCurrentConnectionStatus. The status must be
     * non-null, because its message is logged first.
     */
    class ConnectionStatusChangedListener implements OnConnectionStatusChangedListener {

        @Override
        public void onChanged(ConnectionStatus status) {
            LogUtils.d("enter connection status changed = " + status.getMessage());
            mCurrentConnectionStatus = status;
        }

    };

}
