/* Stand-in for the host app's two-button dialog callback (not part of this module): told the tag of an EXCUTE dialog and which button was pressed. */
package ctrip.base.component.dialog;

public interface CtripExcuteDialogCallback {
    void onPositiveBtnClick(String tag);

    void onNegtiveBtnClick(String tag);
}
