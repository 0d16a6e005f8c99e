package ctrip.android.imkit.widget.dialog;

/**
 * Two callbacks, for a cancel and a space click, each passed a reason string.
 */
public interface ImkitDialogSpaceAndCancelEvent {
    void onCanceled(String reason);

    void onSpaceClick(String reason);
}
