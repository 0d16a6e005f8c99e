/*
 * Static accessors over the app's session and login caches for the current user, plus a launcher
 * for the login screen.
 */
package ctrip.android.chat.utils;

import android.app.Activity;

import ctrip.android.activity.manager.CtripLoginManager;
import ctrip.base.logical.model.exchangeModel.CtripLoginModel;
import ctrip.business.cache.ApplicationCache;
import ctrip.business.cache.SessionCache;
import ctrip.foundation.util.LogUtil;

public class UserSession {

	public static String getUserId(){
		return SessionCache.getInstance().getUserInfoViewModel().userID;
	}
	
	public static String getAuthentication(){
		return SessionCache.getInstance().getUserInfoViewModel().authentication;
	}
	
	/**
	 * Member and non-member logins both count as logged in; any other status returns false.
	 */
	public static boolean isLoggedIn(){
		if(ApplicationCache.getInstance().getLoginStatus() == ApplicationCache.LoginStatusEnum.MemberLogin ||
				ApplicationCache.getInstance().getLoginStatus() == ApplicationCache.LoginStatusEnum.NonMemberLogin){
				return true;
			}else{
				return false;
			}
	}
	
	/**
	 * Builds a login request that hides the member option and opens the login flow from activity;
	 * any exception is only logged at debug level.
	 */
	public static void goToLogin(Activity activity){
		try {
			CtripLoginModel.LoginModelBuilder builder = new CtripLoginModel.LoginModelBuilder(3, "just_login");
			builder.setShowMemberOrNot(false);
			CtripLoginModel model = builder.creat();
			CtripLoginManager.goLogin(model, activity);
		} catch (Exception e) {
			LogUtil.d("Error", e.toString());
		}
	}
}
