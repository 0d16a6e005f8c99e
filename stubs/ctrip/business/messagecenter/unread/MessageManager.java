/* Stand-in for the host app's message centre ctrip.business.messagecenter.unread.MessageManager (not part of this module): whether the new IM contact list is switched on, a setting kept in the preferences file "ctrip_message_center" (key "im_new_list", off by default). */
package ctrip.business.messagecenter.unread;

import android.content.Context;

import ctrip.base.component.CtripBaseApplication;

public class MessageManager {

    public static boolean isIMNewList() {
        Context context = CtripBaseApplication.getInstance();
        return context != null && context.getSharedPreferences("ctrip_message_center", Context.MODE_PRIVATE).getBoolean("im_new_list", false);
    }
}
