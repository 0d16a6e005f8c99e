/*
 * Callbacks CTChatSyncManager fires for available-network changes and screen-on.
 */
package ctrip.android.imlib.service;

public interface LocalNetWorkListener
{
  public abstract void onNetWorkChange(String type);

  public abstract void onScreenOn();
}
