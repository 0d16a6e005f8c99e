/*
 * Callback that receives the message list once handling finishes.
 */
package ctrip.android.imkit.viewmodel;

import java.util.List;

public interface HandleMessageCallback {
    void onFinished(List<ImkitChatMessage> messageList);
}
