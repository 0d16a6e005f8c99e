package ctrip.android.imlib.sdk.manager;

import ctrip.android.imlib.sdk.db.util.IMLogger;

/**
 * 心跳管理
 */
public class IMHeartBeatManager extends IMManager{

  public static IMHeartBeatManager instance(){
    return inst;
  }
  
  /**
   * Eager singleton. Start and reset do nothing, so it holds no state beyond its logger.
   */
  private static IMHeartBeatManager inst=new IMHeartBeatManager();
  
  private IMLogger logger=IMLogger.getLogger(IMHeartBeatManager.class);

  @Override
  public void doOnStart() {

  }

  @Override
  public void reset() {

  }

}
