/* Stand-in for the host app's ctrip.android.httpv2.badnetwork.BadNetworkConfig (not part of this module): retry count and background-send switch of one request. */
package ctrip.android.httpv2.badnetwork;

public class BadNetworkConfig {

    public boolean sendWhenAppIsBackground;
    public int retryCount;

    public BadNetworkConfig(boolean sendWhenAppIsBackground) {
        this.sendWhenAppIsBackground = sendWhenAppIsBackground;
    }
}
