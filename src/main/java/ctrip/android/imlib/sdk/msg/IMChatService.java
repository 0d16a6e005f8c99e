package ctrip.android.imlib.sdk.msg;

import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.callback.IMSendMessageCallBack;
import ctrip.android.imlib.sdk.listener.IMChatManagerListener;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMThreadInfo;

/**
 * Messages of one chat: sending, revoking, typing state, threads and listening for what arrives.
 */
public interface IMChatService {

    void sendMessage(IMMessage message, IMSendMessageCallBack callBack);

    /**
     * With waitUtilSuccess the message is stored only once the server has taken it.
     */
    void sendMessage(IMMessage message, boolean waitUtilSuccess, IMSendMessageCallBack callBack);

    void revokeMessage(IMMessage message, IMResultCallBack<IMMessage> callBack);

    void sendTypingStatus(int inputStatus, String partnerId);

    void createThread(IMThreadInfo threadInfo, IMResultCallBack<IMThreadInfo> callBack);

    /**
     * key is a partner id, or one of IMSDK's listener keys to hear about every chat.
     */
    void addChatListener(IMChatManagerListener listener, String key);

    void removeChatListener(IMChatManagerListener listener, String key);
}
