package ctrip.android.imkit.contract;

import ctrip.android.imlib.sdk.model.IMMessage;

/**
 * Called when the resend mark of a failed message is clicked.
 */
public interface OnReSendClickedListener {

    void onReSend(IMMessage chatMessage);
}
