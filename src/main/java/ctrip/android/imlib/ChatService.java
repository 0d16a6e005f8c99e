/*
 * Android service that owns the chat connection. onCreate builds the XmppFacade binder that onBind
 * hands to clients and gives the application context to CommonUtil and ChatConfig. The connection
 * adapter and sync manager are created lazily on request and reused until reset or destroy.
 * onDestroy clears notifications, disconnects and shuts the sync manager down.
 */
package ctrip.android.imlib;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import ctrip.android.imlib.service.CTChatSyncManager;
import ctrip.android.imlib.service.XmppConnectionAdapter;
import ctrip.android.imlib.service.XmppFacade;
import ctrip.android.imlib.service.aidl.IXmppFacade;
import ctrip.android.imlib.utils.CommonUtil;
import ctrip.android.imlib.utils.ConnectivityUtil;
import ctrip.foundation.util.LogUtil;

/** XMPP连接服务 */
public class ChatService extends Service {

    /** XMPP门面 */
    private IXmppFacade.Stub mBind;

    /** XMPP通讯连接 */
    private XmppConnectionAdapter mConnection;

    /** 状态栏通知管理 */
    private NotificationManager mNotificationManager;
    private CTChatSyncManager chatSyncManager;


    @Override
    public void onCreate() {
        super.onCreate();
        
        // 初始化Bind参数
        mBind = new XmppFacade(this);

        // 初始化变量
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Both utility classes need a context before use; setting it here makes them ready as soon
        // as the service exists.
        CommonUtil.setContext(getApplicationContext());
        ChatConfig.setContext(getApplicationContext());
        LogUtil.e("imlib ChatService on Create ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.e("imlib ChatService on onDestroy ");
        mNotificationManager.cancelAll();
        // Disconnects only an authenticated connection while the network is up; otherwise the
        // adapter is left as it is.
        if (mConnection != null
            && mConnection.isAuthentificated()
            && ConnectivityUtil.isNetworkAvailable(this)) {
            mConnection.disconnect();
        }
        if(chatSyncManager != null){
            chatSyncManager.destory();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The incoming flags are replaced by 1, and the base class's return value decides how the
        // system restarts the service.
        return super.onStartCommand(intent, 1, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return (IBinder) mBind;
    }

    /** 创建通讯连接 */
    public XmppConnectionAdapter createConnection() {
        // Reuses one adapter until resetConnection clears the reference.
        if (mConnection == null) {
            mConnection = new XmppConnectionAdapter(this);
        }
        return mConnection;
    }

    /** 创建同步管理器 */
    public synchronized CTChatSyncManager createChatSyncManager() {
        if(chatSyncManager == null){
            chatSyncManager = new CTChatSyncManager(this);
        }
        return chatSyncManager;
    }
    /** 重设通讯连接 */
    public void resetConnection() {
        // Only drops the reference; the old adapter isn't disconnected here, and the next
        // createConnection builds a new one.
        this.mConnection = null;
    }

    /** 删除通知栏 */
    public void deleteNotification(int notifyId) {
        mNotificationManager.cancel(notifyId);
    }
}
