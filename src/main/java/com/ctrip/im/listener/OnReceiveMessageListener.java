/*
 * Callback that receives newly arrived chat messages delivered together as one list.
 */
package com.ctrip.im.listener;

import com.ctrip.im.service.CTChatMessage;

import java.util.List;

public interface OnReceiveMessageListener {

	/**
	 * 收到消息广播
	 * @param list
	 */
	public void onReceived(List<CTChatMessage> list);
}
