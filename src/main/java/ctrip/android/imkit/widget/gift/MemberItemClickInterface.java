/*
 * Callback that reports the position of a tapped member in the picker list.
 */
package ctrip.android.imkit.widget.gift;

public interface MemberItemClickInterface {
    void onClick(int position);
}
