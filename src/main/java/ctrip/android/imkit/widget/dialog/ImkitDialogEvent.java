package ctrip.android.imkit.widget.dialog;

/**
 * Single no-argument callback that a dialog invokes through callBack().
 */
public interface ImkitDialogEvent {
    void callBack();

}
