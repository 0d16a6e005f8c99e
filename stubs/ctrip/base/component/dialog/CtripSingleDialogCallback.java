/* Stand-in for the host app's single-button dialog callback (not part of this module): told the tag of a SINGLE dialog whose button was pressed. */
package ctrip.base.component.dialog;

public interface CtripSingleDialogCallback {
    void onSingleBtnClick(String tag);
}
