package ctrip.android.imlib.sdk.listener;

import ctrip.android.imlib.sdk.db.entity.ContactInfo;

import java.util.List;

/**
 * 联系人回调
 */
public interface IMContactInfoListener {
  /**
   * 收取联系人信息后会回调此接口
   * @param connInfos
   */
  void onContactInfoUpdate(List<ContactInfo> connInfos);
}
