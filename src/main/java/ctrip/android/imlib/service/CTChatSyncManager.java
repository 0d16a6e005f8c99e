/*
 * Turns screen-on and connectivity-change broadcasts into sync signals for two listeners: a static
 * in-process LocalNetWorkListener and a remote ICTChatSyncListener reached through AIDL. The
 * constructor registers the receiver on the service straight away and destory unregisters it, so
 * one instance listens from creation until destory. Screen-on sends sync event 5. A connectivity
 * change with an available network sends event 4, while a change with no available network sends
 * nothing.
 */
package ctrip.android.imlib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.RemoteException;

import ctrip.android.imlib.ChatService;
import ctrip.android.imlib.service.aidl.ICTChatSyncListener;
import ctrip.android.imlib.utils.LogUtils;

public class CTChatSyncManager {

    /**
     * Static, so every instance shares it; unregistering sets it to null, so callers must set it
     * again after a re-register.
     */
    private static LocalNetWorkListener netWorkListeners;
    /**
     * Static, and set to true after the first connectivity broadcast is handled, so the local
     * listener misses that first one; the remote listener is not gated by it.
     */
    private static boolean isRealNetWorkChange = false;
    private final ChatService mService;
    /**
     * Guards against registering twice, and against unregistering a receiver that is not
     * registered, which Context.unregisterReceiver rejects with an exception.
     */
    private boolean isRegisterReceiver = false;
    private ConnectivityManager connectivityManager;
    private SyncReceiver syncReceiver;
    private ICTChatSyncListener mRemoteSyncListener;

    public CTChatSyncManager(ChatService service) {
        mService = service;
        LogUtils.d("sync CTChatSyncManager; s");
        syncReceiver = new SyncReceiver();
        registerSyncReceiver(mService);
    }

    public static void setNetWorkChangeListener(LocalNetWorkListener listener) {
        netWorkListeners = listener;
    }

    public void setCTChatSyncListener(ICTChatSyncListener ctChatSyncListener) {
        mRemoteSyncListener = ctChatSyncListener;
    }

    /**
     * Clears the single listener slot, whichever listener is passed.
     */
    public void removeCTChatSyncListener(ICTChatSyncListener ctChatSyncListener) {
        mRemoteSyncListener = null;
    }

    public void destory() {
        LogUtils.d("sync CTChatSyncManager; destory");
        unRegisterSyncReceiver(mService);
    }

    public void registerSyncReceiver(Context context) {
        if (!isRegisterReceiver) {
            isRegisterReceiver = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.SCREEN_ON");
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

            LogUtils.d("sync 注册屏幕解锁、加锁广播接收者...");
            LogUtils.d("sync 注册网络连接切换...");
            context.registerReceiver(syncReceiver, intentFilter);
        }
    }

    public void unRegisterSyncReceiver(Context context) {
        if (isRegisterReceiver) {
            isRegisterReceiver = false;
            LogUtils.d("sync 注销屏幕解锁、加锁广播接收者...");
            LogUtils.d("sync 网络连接切换注销...");
            netWorkListeners = null;
            context.unregisterReceiver(syncReceiver);
        }
    }

    /**
     * @param eventAction 同步事件的动作<br>
     *                    4: 网络切换 <br>
     *                    5: 屏幕激活 <br>
     */
    private void notifySync(int eventAction) {
        // Remote failures are logged and swallowed, so a dead remote listener cannot break
        // broadcast handling.
        try {
            if (mRemoteSyncListener != null) {
                mRemoteSyncListener.notifySync(eventAction);
            }
        } catch (RemoteException e) {
            LogUtils.e("processPacket RemoteException");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    class SyncReceiver extends BroadcastReceiver {
        SyncReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.intent.action.SCREEN_ON")) {
                LogUtils.d("sync 屏幕解锁广播...");
                if (netWorkListeners != null) {
                    netWorkListeners.onScreenOn();
                }
                notifySync(5);
            } else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                LogUtils.d("sync 网络状态已经改变");
                connectivityManager = (ConnectivityManager) mService.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                // Without an active, available network neither listener is told anything; the flag
                // below is still set.
                if (info != null && info.isAvailable()) {
                    String name = info.getTypeName();
                    if (netWorkListeners != null && isRealNetWorkChange) {
                        netWorkListeners.onNetWorkChange(name);
                    }
                    LogUtils.d("sync 当前网络名称：" + name);
                    notifySync(4);
                } else {
                    LogUtils.d("sync 没有可用网络");
                }
                isRealNetWorkChange = true;
            }
        }
    }
}
