/*
 * Wires chat into the app in a fixed order. Helper implementations are installed into
 * CTIMHelperHolder first, so they are already set when the IM SDK is initialized with default
 * options and login info. Broadcast receivers and the AB-result callback are registered after
 * that. registerHelpers is public and can also be called on its own to install a fresh set of
 * helpers.
 */
package ctrip.android.chat;

import android.content.Context;

import ctrip.android.chat.helper.appinfo.AppInfoHelper;
import ctrip.android.chat.helper.event.EventHelper;
import ctrip.android.chat.helper.download.FileDownloadHelper;
import ctrip.android.chat.helper.image.ImageDisplayHelper;
import ctrip.android.chat.helper.image.ImagePickHelper;
import ctrip.android.chat.helper.mobileconfig.MobileConfigHelper;
import ctrip.android.chat.helper.permission.PermissionHelper;
import ctrip.android.chat.helper.push.PushHelper;
import ctrip.android.chat.helper.selfmenu.SelfMenuHelper;
import ctrip.android.chat.helper.ubt.UbtHelper;
import ctrip.android.chat.helper.user.UserHelper;
import ctrip.android.chat.helper.map.MapHelper;
import ctrip.android.chat.helper.url.H5UrlHelper;
import ctrip.android.chat.helper.voip.VoIPCallHelper;
import ctrip.android.imbridge.CTIMHelperHolder;
import ctrip.android.imkit.manager.ChatReceiverManager;
import ctrip.android.imkit.manager.IMSDKManager;
import ctrip.business.chat.ChatUtil;

public class ChatInitializer {

    public static void initChat(Context context) {
        // Helpers that need a context get the application context, which lives as long as the
        // process, rather than the passed context, which may be an Activity.
        Context appContext = context.getApplicationContext();

        registerHelpers(appContext);

        // Unlike the helpers, initIMSDK receives the context exactly as it was passed in.
        IMSDKManager.initIMSDK(ChatUtil.getDefaultIMSDKOption(), ChatUtil.getLoginInfo(null), context);
        ChatReceiverManager.registerReceivers();
        // Registers the callback that later copies the chat experiment versions into
        // SharedPreferences.
        ChatAbTestRecorder.registerAbTestCallback();
    }

    /**
     * Each call builds new helper instances and passes them to the holder's setters; only the VoIP
     * and map helpers receive the context.
     */
    public static void registerHelpers(Context appContext) {
        CTIMHelperHolder.setEventHelper(new EventHelper());
        CTIMHelperHolder.setUbtHelper(new UbtHelper());
        CTIMHelperHolder.setUrlHelper(new H5UrlHelper());
        CTIMHelperHolder.setVoIPHelper(new VoIPCallHelper(appContext));
        CTIMHelperHolder.setFileDownloadHelper(new FileDownloadHelper());
        CTIMHelperHolder.setImageDisplayHelper(new ImageDisplayHelper());
        CTIMHelperHolder.setImagePickHelper(new ImagePickHelper());
        CTIMHelperHolder.setPermissionHelper(new PermissionHelper());
        CTIMHelperHolder.setSelfHelpMenuHelper(new SelfMenuHelper());
        CTIMHelperHolder.setMobileConfigHelper(new MobileConfigHelper());
        CTIMHelperHolder.setAppInfoHelper(new AppInfoHelper());
        CTIMHelperHolder.setUserHelper(new UserHelper());
        CTIMHelperHolder.setMapHelper(new MapHelper(appContext));
        CTIMHelperHolder.setPushHelper(new PushHelper());
    }
}
