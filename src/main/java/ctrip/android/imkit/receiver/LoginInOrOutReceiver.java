/*
 * Reacts to global login and logout broadcasts. On login it sets up the chat SDK environment and
 * starts the chat login through LoginInOrOutManager. On logout it logs out and passes false to
 * CTChatRequestAPI.saveIMUserToSP. A static counter decides which login broadcasts are acted on.
 */
package ctrip.android.imkit.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import ctrip.android.basebusiness.env.Env;
import ctrip.android.imkit.manager.LoginInOrOutManager;
import ctrip.android.imkit.utils.ChatLoginUtil;
import ctrip.android.imlib.network.request.CTChatRequestAPI;

/*
 * 监听登录成功与否的广播
 * */
public class LoginInOrOutReceiver extends BroadcastReceiver {
    /**
     * Static, so it is shared by every receiver instance: 1 means the next login broadcast is
     * handled, and 2 means it is skipped.
     */
    private static int times = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        String loginInAction = intent.getAction();
        if (!TextUtils.isEmpty(loginInAction) && loginInAction.equals("GLOABLE_LOGIN_SUCCESS_NOTIFICATION")) {
            if (Env.isTestEnv()) {
                Log.e("LoginInOrOutReceiver", "--------------LoginInOrOutReceiver-------------");
            }
            // Back-to-back login broadcasts alternate. The first runs setup and login and moves
            // times to 2, the second only resets it to 1, and the third is handled again.
            if (times <= 1) {
                ChatLoginUtil.setupEnvironment();
                LoginInOrOutManager.getInstance().doLoginIn(null);
                times++;
            } else {
                times = 1;
            }
        } else if (!TextUtils.isEmpty(loginInAction) && loginInAction.equals("GLOABLE_LOGOUT_SUCCESS_NOTIFICATION")) {
            LoginInOrOutManager.getInstance().doLogout();
            CTChatRequestAPI.saveIMUserToSP(context, false);
            // Resetting here makes sure the first login broadcast after a logout is always
            // handled.
            times = 1;
        }
    }
}
