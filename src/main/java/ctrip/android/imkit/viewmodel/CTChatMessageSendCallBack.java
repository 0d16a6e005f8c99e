/*
 * Declares one callback, prepareSend, that hands an IMMessage to whoever implements it.
 */
package ctrip.android.imkit.viewmodel;

import ctrip.android.imlib.sdk.model.IMMessage;

public interface CTChatMessageSendCallBack {
    void prepareSend(IMMessage message);
}
