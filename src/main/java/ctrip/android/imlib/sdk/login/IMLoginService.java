package ctrip.android.imlib.sdk.login;

import ctrip.android.imlib.sdk.callback.IMResultCallBack;

/**
 * 登陆登出能力
 */
public interface IMLoginService {

  /**
   * 登陆传入loginInfo
   * @param loginInfo
   * @param callBack
   */
  void login(IMLoginInfo loginInfo, IMResultCallBack callBack);

  /**
   * 退出登陆
   * @param callBack
   */
  void logout(IMResultCallBack callBack);

  /**
   * 当前用户登陆状态
   * @return
   */
  boolean isLogined();

  /**
   * 当前账号
   * @return
   */
  String currentAccount();

  /**
   * 获取当前{@link IMLoginInfo}
   * @return
   */
  IMLoginInfo currentLoginInfo();
}
