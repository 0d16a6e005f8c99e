/*
 * Carries a connection status code as a raw int.
 */
package ctrip.android.imkit.viewmodel.events;

public class ConnectStatusChangeEvent {

    public int connectionStatus;

    public ConnectStatusChangeEvent(int connectionStatus) {
        this.connectionStatus = connectionStatus;
    }
}
