/*
 * Reads the active network through ConnectivityManager and reports whether it is connected and
 * which class it falls in. Both public checks go through activeNetwork, so a null context, a
 * missing service or no active network reads as no network.
 */
package ctrip.android.imlib.sdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Network state of the device.
 */
public class NetworkUtil {

    /**
     * These are the class codes that getNetworkClassByType returns; NETWORK_NONE also covers a
     * network that exists but isn't connected.
     */
    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_2G = 2;
    public static final int NETWORK_3G = 3;
    public static final int NETWORK_4G = 4;

    private static NetworkInfo activeNetwork(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * 0 none, 1 WiFi, 2/3/4 for 2G/3G/4G mobile data.
     */
    public static int getNetworkClassByType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        // Any other connected type is classed by its mobile subtype below, so a type without one
        // ends in the default.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NETWORK_WIFI;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NETWORK_2G;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return NETWORK_4G;
            // Every subtype not listed above, including unknown ones and any later than LTE,
            // counts as 3G.
            default:
                return NETWORK_3G;
        }
    }
}
