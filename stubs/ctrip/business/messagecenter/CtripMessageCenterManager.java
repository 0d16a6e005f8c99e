/* Stand-in for the host app's message centre ctrip.business.messagecenter.CtripMessageCenterManager (not part of this module; the message-centre service is not rebuilt): the read state the user left on each message-centre message, kept in the preferences file "ctrip_message_center_access" (message id -> "state@postTime"). */
package ctrip.business.messagecenter;

import android.content.Context;

import ctrip.base.component.CtripBaseApplication;

public class CtripMessageCenterManager {

    private static final CtripMessageCenterManager instance = new CtripMessageCenterManager();

    public static CtripMessageCenterManager getInstance() {
        return instance;
    }

    public void setUserAccessState(String postTime, String msgId, String state) {
        Context context = CtripBaseApplication.getInstance();
        if (context != null && msgId != null) {
            context.getSharedPreferences("ctrip_message_center_access", Context.MODE_PRIVATE)
                    .edit().putString(msgId, state + "@" + postTime).apply();
        }
    }
}
