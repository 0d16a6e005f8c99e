package com.ctrip.im.callback;

import com.ctrip.im.chatenum.MessageSendStatus;
import com.ctrip.im.service.CTChatMessage;

/**
 * Send callback; errorCode arrives as a plain String, not one of the error enums.
 */
public interface CTChatSendMessageCallBack {

	/**
	 * 发送消息回调
	 * @param model CTChatMessage
	 * @param sendstatus MessageSendStatus
	 * @param errorCode
	 */
	public void onSent(CTChatMessage model, MessageSendStatus sendstatus,String errorCode);
}
