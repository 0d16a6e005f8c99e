package ctrip.android.imlib.sdk.listener;

/**
 * im sdk 初始化回调
 *
 */
public interface IMSDKInitStatusListener {
  /**
   * 初始化结果回调
   * @param success true 表示初始化sdk成功
   *                false 表示初始化sdk失败
   */
  void finishInited(boolean success);
}
