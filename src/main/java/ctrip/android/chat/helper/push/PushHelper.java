/*
 * Implements the IM bridge's push hooks on top of the host app's notification code. In-app banners
 * go out as a broadcast built from an inner-notify model, and the push switch is read from stored
 * user settings. System notifications use a fixed channel id, with the app's boot activity as the
 * scheme target. The message-level checks, posting and cancelling are forwarded to the IM kit's
 * own notification utility.
 */
package ctrip.android.chat.helper.push;

import android.content.Context;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import ctrip.android.imbridge.helper.CTIMPushHelper;
import ctrip.android.imlib.R;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.view.view.CtripBootActivity;
import ctrip.business.database.UserSettingUtil;
import ctrip.business.notification.NotificationUtil;
import ctrip.business.notification.innernotify.InAppNotificationUtil;
import ctrip.business.notification.innernotify.InnerNotifyModel;
import ctrip.business.notification.innernotify.InnerNotifyType;

public class PushHelper extends CTIMPushHelper {

    @Override
    public void showInAPPNotify(Context context, String title, String body, String openDeepLink) {
        InnerNotifyModel notifyModel = new InnerNotifyModel();
        notifyModel.titleType = InnerNotifyType.IM_SINGLE_MESSAGE;
        // A null or empty title is replaced by a localized string resource, while the body and
        // deep link are passed as given, even when empty.
        notifyModel.title = TextUtils.isEmpty(title) ? StringResUtil.getString3(context, R.string.chat_ctrip) : title;
        notifyModel.body = body;
        notifyModel.url = openDeepLink;
        InAppNotificationUtil.sendOpenIdentifyBroadcast(notifyModel);
    }

    @Override
    public boolean hasPushPermission() {
        // Comparing from the literal side makes a missing (null) setting read as false, and only
        // the exact stored value "T" counts as enabled.
        return "T".equals(UserSettingUtil.getUserSetting(UserSettingUtil.OPTION_PUSH_OPEN));
    }

    @Override
    public NotificationCompat.Builder getNotifyBuildWithChannel(Context context) {
        return NotificationUtil.createNotificationBuilder(context, "ctrip_im_channel");
    }

    @Override
    public Class handlePushSchemeClass() {
        return CtripBootActivity.class;
    }

    @Override
    public boolean isAllowNotification(Context context, String partnerJId, boolean isGroupMsg, boolean isRepeat, boolean isFirstMsg, IMMessageContent content, String bizType, boolean isForeground) {
        // The name is fully qualified because the imported NotificationUtil is the business one,
        // and these four methods use the IM kit's class of the same simple name.
        return ctrip.android.imkit.utils.NotificationUtil.isAllowNotification(context, partnerJId, isGroupMsg, isRepeat, isFirstMsg, content, bizType, isForeground);
    }

    @Override
    public void notificationChatMessage(Context context, IMMessage message, String messageTitle, String messageBody, boolean isForeground, String source, String receiverId) {
        ctrip.android.imkit.utils.NotificationUtil.notificationChatMessage(context, message, messageTitle, messageBody, isForeground, source, receiverId);
    }

    @Override
    public void cancelNotification(Context context, String pairId) {
        ctrip.android.imkit.utils.NotificationUtil.cancelNotification(context, pairId);
    }

    @Override
    public void cancelAll(Context context) {
        ctrip.android.imkit.utils.NotificationUtil.cancelAll(context);
    }
}
