package ctrip.android.imkit.manager;

import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import ctrip.android.imkit.receiver.MessageReceiver;
import ctrip.android.imkit.receiver.NetworkConnectReceiver;
import ctrip.android.imkit.utils.Constants;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;

/**
 * Registers process-wide broadcast receivers on the application context, so they outlive any
 * single screen.
 */
public class IMKitReceiverManager {
    private static boolean receiverRegistered = false;

    public static void registerReceivers(){
        // The static flag keeps repeat calls from registering a second set of receivers.
        if (receiverRegistered) return;
        try {
            LogUtil.d("Imkit Receivers Registered!");
            // 注册网络状态监听广播接收器
            NetworkConnectReceiver networkConnectReceiver = new NetworkConnectReceiver();
            IntentFilter filterConnectReceiver = new IntentFilter();
            filterConnectReceiver.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            BaseContextUtil.getApplicationContext().registerReceiver(networkConnectReceiver, filterConnectReceiver);

            // 注册在线消息监听广播接收器
            MessageReceiver messageReceiver = new MessageReceiver();
            IntentFilter filterMessageReceiver = new IntentFilter();
            filterMessageReceiver.addAction(Constants.ACTION_ONLINE_MESSAGE);
            // ContextCompat applies the not-exported flag across API levels, so only broadcasts
            // from this app reach the receiver.
            ContextCompat.registerReceiver(BaseContextUtil.getApplicationContext(), messageReceiver, filterMessageReceiver, ContextCompat.RECEIVER_NOT_EXPORTED);
            // Set only after both registrations return, so an exception leaves the flag false and
            // a later call tries again.
            receiverRegistered = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
