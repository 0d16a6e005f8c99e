/*
 * Sends a trace event whose text is info followed by "|uid:<user id>|network:<network type>", with
 * info left out when empty.
 */
package ctrip.android.chat.utils;

import android.text.TextUtils;

import ctrip.base.logical.component.CtripBaseApplication;
import ctrip.base.logical.util.CtripActionLogUtil;

public class TraceLogger {
	public static void logTrace(String key,String info){
		String logInfo = "|uid:" + UserSession.getUserId();
		if(!TextUtils.isEmpty(info)){
			logInfo = info+logInfo;
		}
		logInfo += "|network:"+NetworkUtil.getNetworkType(CtripBaseApplication.getInstance().getApplicationContext());
		CtripActionLogUtil.logTrace(key, logInfo);
	}
}
