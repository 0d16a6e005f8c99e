/*
 * Callback contract for conversation events: a changed list of conversations, the removal of one
 * conversation by cuid together with its error code, and changes in sync status.
 */
package ctrip.android.imlib.sdk.listener;

import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.model.IMConversation;

import java.util.List;

/**
 * 会话状态改变时回调
 */
public interface IMConversationManagerListener {
  /**
   * 会话状态改变回调到这
   * @param conversations
   */
  void onConversationChanged(List<IMConversation> conversations);

  void onConversationRemove(String cuid,IMResultCallBack.ErrorCode errorCode);

  /**
   * 会话同步状态回调
   * @param type
   * @param finished
   */
  void onConversationSyncStatusChange(int type, boolean finished);
}
