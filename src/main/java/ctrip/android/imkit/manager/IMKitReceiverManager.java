/*
 * Registers, once per process, application-context broadcast receivers for connectivity changes
 * and for online-message broadcasts. A static flag records success, so repeated calls return at
 * once.
 */
package ctrip.android.imkit.manager;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import ctrip.android.imkit.receiver.MessageReceiver;
import ctrip.android.imkit.receiver.NetworkConnectReceiver;
import ctrip.android.imkit.utils.Constants;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;

public class IMKitReceiverManager {
    /**
     * Set only after both registrations finish. If any step throws, it stays false and the next
     * call runs the whole sequence again.
     */
    private static boolean receiverRegistered = false;

    public static void registerReceivers(){
        if (receiverRegistered) return;
        try {
            LogUtil.d("Imkit Receivers Registered!");
            // 注册网络状态监听广播接收器
            NetworkConnectReceiver networkConnectReceiver = new NetworkConnectReceiver();
            IntentFilter filterConnectReceiver = new IntentFilter();
            filterConnectReceiver.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            // Uses the application context, so the registration is not tied to any activity's
            // lifetime.
            BaseContextUtil.getApplicationContext().registerReceiver(networkConnectReceiver, filterConnectReceiver);

            // 注册在线消息监听广播接收器
            MessageReceiver messageReceiver = new MessageReceiver();
            IntentFilter filterMessageReceiver = new IntentFilter();
            filterMessageReceiver.addAction(Constants.ACTION_ONLINE_MESSAGE);
            // From API 33 the receiver is registered not exported, so only broadcasts from this
            // app reach it.
            if (Build.VERSION.SDK_INT >= 33) {
                BaseContextUtil.getApplicationContext().registerReceiver(messageReceiver, filterMessageReceiver, Context.RECEIVER_NOT_EXPORTED);
            } else {
                BaseContextUtil.getApplicationContext().registerReceiver(messageReceiver, filterMessageReceiver);
            }
            receiverRegistered = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
