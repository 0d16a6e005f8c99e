/*
 * Singleton heart-beat manager with empty start and reset hooks, reached through instance().
 */
package ctrip.android.imlib.sdk.manager;

import ctrip.android.imlib.sdk.db.util.CTChatLogger;

/**
 * 心跳管理
 */
public class IMHeartBeatManager extends IMManager{

  public static IMHeartBeatManager instance(){
    return inst;
  }
  
  private static IMHeartBeatManager inst=new IMHeartBeatManager();
  
  private CTChatLogger logger=CTChatLogger.getLogger(IMHeartBeatManager.class);

  @Override
  public void doOnStart() {

  }

  @Override
  public void reset() {

  }

}
