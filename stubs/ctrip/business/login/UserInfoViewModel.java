/* Stand-in for the host app's ctrip.business.login.UserInfoViewModel (not part of this module): the signed-in user as the sign-in stand-in holds it; empty fields mean signed out. */
package ctrip.business.login;

import ctrip.android.basebusiness.sotp.models.BasicItemSettingModel;

import java.util.ArrayList;

public class UserInfoViewModel {
    public String userID = "";
    public String authentication = "";
    public String nickName = "";
    public ArrayList<BasicItemSettingModel> userIconList = new ArrayList<>();
}
