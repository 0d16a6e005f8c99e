/*
 * Receives dialog button clicks, along with the tag of the clicked dialog.
 */
package ctrip.android.imkit.widget.dialog;

public interface IMKitHandleInfoDialogEvent {

    void onPositiveBtnClick(String tag);

    void onNegtiveBtnClick(String tag);

}
