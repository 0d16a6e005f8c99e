/*
 * Turns connectivity-change broadcasts into NetworkEvent posts on the IM event bus, classing the
 * active network as Wi-Fi, mobile or not connected. getNetworkStatus can also be called directly
 * to read the current state.
 */
package ctrip.android.imkit.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ctrip.android.imlib.sdk.manager.EventBusManager;

/**
 * Posts a NetworkEvent with the new network status whenever connectivity changes.
 */
public class NetworkConnectReceiver extends BroadcastReceiver {

    public enum NetworkStatus {
        WIFI,
        MOBILE,
        NOT_CONNECTED
    }

    public static class NetworkEvent {
        public NetworkStatus networkStatus;

        public NetworkEvent(NetworkStatus networkStatus) {
            this.networkStatus = networkStatus;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent and any other action are ignored, so registering the receiver for more
        // actions posts nothing extra.
        if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            EventBusManager.post(new NetworkEvent(getNetworkStatus(context)));
        }
    }

    public static NetworkStatus getNetworkStatus(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetworkStatus.NOT_CONNECTED;
        }
        // Any connected type other than Wi-Fi, such as Ethernet, is reported as MOBILE.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkStatus.WIFI : NetworkStatus.MOBILE;
    }
}
