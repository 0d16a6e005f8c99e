/* Stand-in for the host app's ctrip.business.notification.innernotify.InAppNotificationUtil (not part of this module): an in-app notice is sent as a local broadcast ACTION_INNER_NOTIFY (extras type, title, body, url) for the host's banner to show. */
package ctrip.business.notification.innernotify;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ctrip.base.component.CtripBaseApplication;

public class InAppNotificationUtil {

    public static final String ACTION_INNER_NOTIFY = "ctrip.business.notification.INNER_NOTIFY";

    public static void sendOpenIdentifyBroadcast(InnerNotifyModel model) {
        Context context = CtripBaseApplication.getInstance();
        if (context == null || model == null) {
            return;
        }
        Intent intent = new Intent(ACTION_INNER_NOTIFY);
        intent.putExtra("type", model.titleType == null ? null : model.titleType.name());
        intent.putExtra("title", model.title);
        intent.putExtra("body", model.body);
        intent.putExtra("url", model.url);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
