package ctrip.android.imlib.sdk.callback;

import ctrip.android.imlib.sdk.constant.MessageSendStatus;
import ctrip.android.imlib.sdk.model.IMMessage;

/**
 * Feature : Callback Feature , Used by some listeners
 *
 */
public interface IMSendMessageCallBack {

    /**
     * This method will be callback no matter success or failure
     *
     * @param message
     * @param sendStatus
     */
    void onSent(IMMessage message, MessageSendStatus sendStatus, String byte2HexStr);
}
