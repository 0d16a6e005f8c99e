package ctrip.android.imlib.sdk.listener;

/**
 * 建连状态回调
 *
 */
public interface IMConnectionStatusListener {
  /**
   * 状态改变时回调状态
   * @param connected
   */
  void onChanged(int connected);
}
