/*
 * Lets rating content report state changes to its host and ask the host whether it is ready.
 */
package ctrip.android.imkit.widget.dialog;

public interface IMKitRatingEventChannel {
    public void onRatingStateChanged();

    boolean isReady();
}
