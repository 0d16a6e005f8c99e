/* Stand-in for the host app's ctrip.base.component.dialog.CtripDialogType (not part of this module): a dialog with one button (SINGLE) or with a positive and a negative one (EXCUTE). */
package ctrip.base.component.dialog;

public enum CtripDialogType {
    SINGLE,
    EXCUTE
}
