/*
 * Callback that reports the outcome of deleting a conversation as a status and error code.
 */
package ctrip.android.imlib.listener;

import ctrip.android.imlib.callback.CTChatResultCallBack;

/**
 * 删除会话回调
 */

public interface OnConversationDeletedListener {
    public void onDeleted(String status, CTChatResultCallBack.ErrorCode errorCode);
}
