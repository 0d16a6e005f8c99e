package ctrip.android.imlib.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import ctrip.android.chat.ChatTestSupport;
import ctrip.android.chat.helper.appinfo.AppInfoHelper;
import ctrip.android.chat.helper.event.EventHelper;
import ctrip.android.chat.helper.mobileconfig.MobileConfigHelper;
import ctrip.android.chat.helper.ubt.UbtHelper;
import ctrip.android.chat.helper.user.UserHelper;
import ctrip.android.imbridge.CTIMHelperHolder;
import ctrip.android.imlib.sdk.config.IMSDKOptions;
import ctrip.android.imlib.sdk.conversation.IMConversationService;
import ctrip.android.imlib.sdk.manager.IMLoginManager;
import ctrip.android.imlib.sdk.socket.IMConnectionService;
import ctrip.business.login.CtripLoginManager;
import imserver.IMServer;

/**
 * The host's part for the SDK tests: the IM server stand-in (ChatTestSupport's users and group), the app's own
 * helpers registered with CTIMHelperHolder, the mobile config that turns on server navigation, the user signed in
 * through the sign-in stand-in, the IMService binding that Android would make, and IMSDK.init with that user.
 * The SDK is process-wide, so it starts once and later tests reuse it.
 */
final class IMSDKTestSupport {

    static final String USER = ChatTestSupport.USER;
    static final String PARTNER = ChatTestSupport.PARTNER;
    static final String GROUP = ChatTestSupport.GROUP;
    static final String THIRD = "user03";

    private IMSDKTestSupport() {
    }

    static IMServer server() throws Exception {
        IMServer server = ChatTestSupport.server();
        if (server.store().user(THIRD) == null) {
            server.addUser(THIRD, "token03", "User Three");
        }
        return server;
    }

    /** Starts the SDK signed in as USER (once) and waits until it is logged in, synced and connected over XMPP. */
    static IMServer startSignedIn() throws Exception {
        IMServer server = server();
        if (!IMSDK.isInited()) {
            Application app = RuntimeEnvironment.getApplication();
            CTIMHelperHolder.setEventHelper(new EventHelper());
            CTIMHelperHolder.setUbtHelper(new UbtHelper());
            CTIMHelperHolder.setMobileConfigHelper(new MobileConfigHelper());
            CTIMHelperHolder.setAppInfoHelper(new AppInfoHelper());
            CTIMHelperHolder.setUserHelper(new UserHelper());
            app.getSharedPreferences("ctrip_mobile_config", Context.MODE_PRIVATE).edit()
                    .putString("IMReconnectConfig", "{\"newIMVersion\":1}").commit();
            CtripLoginManager.login(USER, server.store().user(USER).token, server.store().user(USER).nickName, null);

            IMService service = Robolectric.buildService(IMService.class).create().get();
            Intent intent = new Intent(app, IMService.class);
            IBinder binder = service.onBind(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, IMService.class), binder);

            IMSDKOptions options = new IMSDKOptions();
            options.enableLog = Boolean.getBoolean("imsdk.log");
            if (options.enableLog) org.robolectric.shadows.ShadowLog.stream = System.out;
            IMSDK.init(app, options, "99999999", CTIMHelperHolder.getUserHelper().getLoginInfo());
        }
        waitFor("the IM login, first sync and XMPP connection", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return IMLoginManager.instance().isCompletedInited()
                        && IMSDK.getService(IMConnectionService.class).isConnected()
                        && IMSDK.getService(IMConversationService.class).getSyncStatus() == 1;
            }
        });
        return server;
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        ChatTestSupport.waitFor(what, condition);
    }
}
