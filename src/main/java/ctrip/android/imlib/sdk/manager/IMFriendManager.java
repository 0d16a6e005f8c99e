/*
 * Friend and blacklist service whose methods all do nothing: lifecycle hooks and blacklist changes
 * are empty, isInBlackList returns false and getBlackList returns null.
 */
package ctrip.android.imlib.sdk.manager;

import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.friend.IMFriendService;

import java.util.List;

/**
 * 好友能力
 */
public class IMFriendManager extends IMManager implements IMFriendService{

  @Override
  public void doOnStart() {

  }

  @Override
  public void reset() {

  }

  @Override
  public void addToBlackList(String uid, IMResultCallBack callBack) {
    
  }

  @Override
  public void removeFromBlackList(String uid, IMResultCallBack callBack) {
    
  }

  @Override
  public boolean isInBlackList(String uid) {
    return false;
  }

  @Override
  public List<String> getBlackList() {
    return null;
  }

}
