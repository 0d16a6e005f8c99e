package ctrip.android.imkit.contract;

import ctrip.android.imlib.sdk.model.IMMessage;

/**
 * Called when the avatar of a message's sender is long pressed.
 */
public interface OnAvatarLongClickedListener {

    void onAvatarLongClicked(String senderName, IMMessage message);
}
