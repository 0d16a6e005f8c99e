/*
 * Registers the kit's network, online-message and push broadcast receivers on the application
 * context. A static flag guards the registration, so repeated calls register nothing new. The two
 * app-level receivers go through registerAppReceiver, which chooses the registration call by
 * Android version.
 */
package ctrip.android.imkit.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;

import ctrip.android.imkit.receiver.MessageReceiver;
import ctrip.android.imkit.receiver.NetworkConnectReceiver;
import ctrip.android.imkit.receiver.PushReceiver;
import ctrip.android.imkit.utils.Constants;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;

/**
 * 网络、消息、push类信号广播接收器
 */
public class ChatReceiverManager {
    /**
     * Set only after all three registrations finish; if any throws, the exception is printed and
     * the flag stays false, so a later call starts again from the first receiver.
     */
    private static boolean receiverRegistered = false;


    public static void registerReceivers() {
        if (!receiverRegistered) {
            try {
                LogUtil.d("Imkit Receivers Registered!");
                // 注册网络变化广播接收器
                NetworkConnectReceiver netWorkReceiver = new NetworkConnectReceiver();
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                BaseContextUtil.getApplicationContext().registerReceiver(netWorkReceiver, filter);

                MessageReceiver messageReceiver = new MessageReceiver();
                IntentFilter messageFilter = new IntentFilter();
                messageFilter.addAction(Constants.ACTION_ONLINE_MESSAGE);
                registerAppReceiver(BaseContextUtil.getApplicationContext(), messageReceiver, messageFilter);

                PushReceiver pushReceiver = new PushReceiver();
                IntentFilter pushFilter = new IntentFilter();
                pushFilter.addAction("ctrip.business.push.receiver.1.2043");
                registerAppReceiver(BaseContextUtil.getApplicationContext(), pushReceiver, pushFilter);
                receiverRegistered = true;
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
    }

    /**
     * From Android 13 (TIRAMISU) the receiver is registered as not exported, so other apps cannot
     * send to it; older versions use the plain two-argument call.
     */
    private static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }
}
