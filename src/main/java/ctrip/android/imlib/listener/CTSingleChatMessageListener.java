package ctrip.android.imlib.listener;

/**
 * Per-chat callbacks for the peer's typing state and for message receipts, each tagged with its
 * chatId.
 */
public interface CTSingleChatMessageListener {
    /**
     *
     * @param statusType  输入状态
     * @param chatId  产生该会话事件的chatId
     */
    void onReceiveTypingMessage(int statusType, String chatId);

    /**
     * 消息回执监听接口
     *
     * @param chatId    会话id
     * @param messageId 消息id
     * @param type      回执类型
     */
    void onReceivedReceiptsMessage(String chatId, String messageId, long type);
}
