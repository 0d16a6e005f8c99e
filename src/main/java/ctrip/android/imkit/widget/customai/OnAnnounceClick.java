/*
 * Callbacks for an announcement: tapping its item or closing it.
 */
package ctrip.android.imkit.widget.customai;

public interface OnAnnounceClick {
    void onClickItem();
    void onClickClose();
}
