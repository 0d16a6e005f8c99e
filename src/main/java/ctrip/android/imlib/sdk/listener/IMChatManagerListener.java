package ctrip.android.imlib.sdk.listener;

import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMRevokeMessageNotification;

import java.util.List;

/**
 * im聊天相关回调
 */
public interface IMChatManagerListener {
  
  /**
   * 收取消息后同步返回
   * @param msgList
   */
  void onReceiveMessage(List<IMMessage> msgList);

  /**
   * 消息撤回通知回调
   * @param notifitions
   */
  void onRecvRevokeMessageNotification(IMRevokeMessageNotification notifitions);
  /**
   * 消息同步状态回调
   * @param code
   * @param finished
   */
  void onMessageSyncStatusChange(int code,boolean finished);

  /**
   * 输入消息回调
   * @param source
   * @param to
   * @param message
   */
  void onReceiveTypingMessage(int source,String to,String message);


  /**
   * Called when a receipt arrives for toAccount; the receipt's kind is in eventName and its time
   * in time.
   */
  void onReceiveMessageReceipt(String toAccount,String eventName,long time);
}
