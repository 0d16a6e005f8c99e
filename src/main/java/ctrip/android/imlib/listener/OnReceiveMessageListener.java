/*
 * Callback that receives each batch of newly arrived chat messages.
 */
package ctrip.android.imlib.listener;

import ctrip.android.imlib.service.CTChatMessage;

import java.util.List;

public interface OnReceiveMessageListener {
    void onReceived(List<CTChatMessage> messages);
}
