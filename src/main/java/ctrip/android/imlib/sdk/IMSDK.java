/*
 * Process-wide entry point for the IM SDK, built around one lazily created instance that holds the
 * application context, login info, options and a map from service interfaces to implementations.
 * init creates that instance once and applies the options and chat app id. It then starts the
 * connection manager, and when the login info is valid it also starts the other managers,
 * registers them and logs in, before adding a foreground listener. getService returns registered
 * instances or builds cached proxies through IMInvocationHandler, and before setup it runs init
 * with the host's login info and retries. Init-status listeners are queued until
 * notifyInitStatusListener gives each one true.
 */
package ctrip.android.imlib.sdk;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import ctrip.android.imbridge.CTIMHelperHolder;
import ctrip.android.imbridge.model.mobileconfig.ConfigModel;
import ctrip.android.imlib.sdk.callback.LifecycleManager;
import ctrip.android.imlib.sdk.config.IMSDKConfig;
import ctrip.android.imlib.sdk.config.IMSDKOptions;
import ctrip.android.imlib.sdk.constant.EnvType;
import ctrip.android.imlib.sdk.conversation.IMConversationService;
import ctrip.android.imlib.sdk.conversation.IMConversationSyncManager;
import ctrip.android.imlib.sdk.db.util.CTChatLogger;
import ctrip.android.imlib.sdk.group.IMGroupService;
import ctrip.android.imlib.sdk.listener.IMSDKInitStatusListener;
import ctrip.android.imlib.sdk.login.IMLoginInfo;
import ctrip.android.imlib.sdk.login.IMLoginService;
import ctrip.android.imlib.sdk.manager.IMChatManager;
import ctrip.android.imlib.sdk.manager.IMConnectManager;
import ctrip.android.imlib.sdk.manager.IMConversationManager;
import ctrip.android.imlib.sdk.manager.IMCoreConfigManager;
import ctrip.android.imlib.sdk.manager.IMGroupManager;
import ctrip.android.imlib.sdk.manager.IMLoginManager;
import ctrip.android.imlib.sdk.manager.IMManager;
import ctrip.android.imlib.sdk.manager.IMUserManager;
import ctrip.android.imlib.sdk.msg.IMChatService;
import ctrip.android.imlib.sdk.msg.IMSendMessageManager;
import ctrip.android.imlib.sdk.socket.IMConnectionService;
import ctrip.android.imlib.sdk.user.IMUserService;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.LogUtils;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.foundation.FoundationContextHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * IM SDK
 */
public class IMSDK {

    // conversation key for listen
    public static final String DEFAULT_LISTENER_KEY = "default_key";
    public static final String CHAT_LIST_LISTENER_KEY = "chat_list_key";
    public static final String CHAT_TAB_LIST_LISTENER_KEY = "chat_tab_list_key";

    private static CTChatLogger logger = CTChatLogger.getLogger(IMSDK.class);


    /**
     * Read outside any lock in init and getService; volatile makes the assignment visible to other
     * threads. Its fields are set after this reference is assigned, so callers also test
     * serviceMap, as isInited does.
     */
    private static volatile IMSDK imsdk = null;

    /**
     * Listeners waiting for init to finish; every access synchronizes on the list itself.
     */
    private static List<IMSDKInitStatusListener> imsdkInitStatusListeners = new ArrayList<>();

    /**
     * Stays true until the first foreground event connects; after that, foreground events sync
     * conversations instead.
     */
    public static boolean firstConnect = true;

    /**
     * service map
     */
    private Map<Class<?>, Object> serviceMap = null;

    /**
     * The application context, not the caller's context, so the singleton does not hold on to a
     * short-lived component.
     */
    private Context context = null;

    private IMLoginInfo loginInfo = null;

    /**
     * Set by setSDKOptions; stays null when init got no options, and getSDKOptions then returns
     * defaults.
     */
    private IMSDKOptions imsdkOptions = null;

    /**
     * init IMSDK
     */
    public static void init(Context context, IMSDKOptions options, String chatAppID, IMLoginInfo imLoginInfo) {

        // Double-checked creation: the outer test skips the lock once the instance exists, and the
        // inner test repeats it because another thread may have created it while this one waited.
        if (imsdk == null) {
            synchronized (IMSDK.class) {
                if (imsdk == null) {
                    imsdk = new IMSDK(context, imLoginInfo, chatAppID, options);
                    logger.d("IM SDK init start");
                    imsdk.context = context.getApplicationContext();
                    BaseContextUtil.setAppContext(imsdk.context);
                    FoundationContextHolder.setContext(imsdk.context);
                    // The cast assumes the application context is an Application, which
                    // LifecycleManager.init also needs later.
                    FoundationContextHolder.setApplication((Application) imsdk.context);
                    imsdk.loginInfo = imLoginInfo;
                    // From here isInited reports true, even though options and managers are
                    // applied afterwards.
                    imsdk.serviceMap = new HashMap<>();
                    // setSDKOptions writes through imsdk, so it can only run after the assignment
                    // above.
                    if (options != null) {
                        setSDKOptions(options);
                    }
                    if (!TextUtils.isEmpty(chatAppID)) {
                        IMSDKConfig.setChatAppID(chatAppID);
                    }
                    logger.e("start im service + is main thread : %b", ThreadUtils.isMainThread());
                    // The connection manager starts even without a valid login; with a valid
                    // login, doOnStartIMManagers calls these two steps again.
                    IMConnectManager.instance().onStartIMManager(imsdk.context);
                    IMConnectManager.instance().startIMService();
                    logger.e("end im service + is main thread : %b", ThreadUtils.isMainThread());
                    // Only a valid login starts the remaining managers, registers them and logs
                    // in; otherwise getService builds proxies on demand.
                    if (imsdk != null && imsdk.loginInfo != null && imsdk.loginInfo.valid()) {
                        doOnStartIMManagers();
                        IMLoginManager.instance().login(imsdk.loginInfo, null);
                    }

                    addLifecycleListener();
                }
            }
        }
    }

    private static void addLifecycleListener() {
        LifecycleManager lc = LifecycleManager.init((Application) IMSDK.getContext());
        lc.addListener(new LifecycleManager.Listener() {
            @Override
            public void onBecameForeground() {
                logger.d("LifecycleCallback onBecameForeground----");
                // The first foreground event connects through the connection service; each later
                // one syncs all conversations and their messages.
                if (firstConnect) {
                    getService(IMConnectionService.class).connect(false, null);
                    firstConnect = false;
                } else {
                    IMConversationSyncManager.instance().syncAllConversationsInfoAndMessages(6, null);
                }
            }

            @Override
            public void onBecameBackground() {
                logger.d("ApplicationStateonBecameBackground----");
            }
        });
    }

    /**
     * Starts the managers with the application context in a fixed order, then puts six of them
     * into serviceMap. It reads imsdk.context before any null check, so it must be called only
     * after init has created the instance.
     */
    private static void doOnStartIMManagers() {
        logger.d("doOnStartIMManagers in...");
        //===================== start manager====
        IMConnectManager.instance().onStartIMManager(imsdk.context);
        IMConnectManager.instance().startIMService();
        IMConversationManager.instance().onStartIMManager(imsdk.context);
        IMChatManager.instance().onStartIMManager(imsdk.context);
        IMConversationSyncManager.instance().onStartIMManager(imsdk.context);
        IMGroupManager.instance().onStartIMManager(imsdk.context);
        IMUserManager.instance().onStartIMManager(imsdk.context);
        IMSendMessageManager.instance().onStartIMManager(imsdk.context);
        IMLoginManager.instance().onStartIMManager(imsdk.context);

        // add manager
        if (imsdk != null) {
            if (imsdk.serviceMap == null) {
                imsdk.serviceMap = new HashMap<>();
            }
            // IMFriendService is not registered here, so getService reaches it only through the
            // proxy path.
            imsdk.serviceMap.put(IMConversationService.class, IMConversationManager.instance());
            imsdk.serviceMap.put(IMChatService.class, IMChatManager.instance());
            imsdk.serviceMap.put(IMGroupService.class, IMGroupManager.instance());
            imsdk.serviceMap.put(IMUserService.class, IMUserManager.instance());
            imsdk.serviceMap.put(IMLoginService.class, IMLoginManager.instance());
            imsdk.serviceMap.put(IMConnectionService.class, IMConnectManager.instance());
        }
    }

    /**
     * get service
     */
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        T service;
        if (imsdk != null && imsdk.serviceMap != null) {
            // Proxy.newProxyInstance accepts only interfaces, so a class argument is rejected
            // before anything is built.
            if (!clazz.isInterface()) {
                throw new IllegalArgumentException("Only accept interface: " + clazz);
            }
            // Locking the map keeps two threads from building and storing two proxies for the same
            // interface.
            synchronized (imsdk.serviceMap) {
                try {
                    service = (T) imsdk.serviceMap.get(clazz);
                    if (service == null) {
                        IMInvocationHandler<T> invocationHandler = new IMInvocationHandler<>(clazz);
                        Object object = invocationHandler.getProxy();
                        service = (T) object;

                        if (object instanceof IMManager) {
                            ((IMManager) object).setContext(getContext());
                            ((IMManager) object).doOnStart();
                        }

                        LogUtils.d("IMSDK getService", "currentManager = " + service.getClass());

                        // Caching means later calls for the same interface reuse this proxy and
                        // its single implementation instance.
                        imsdk.serviceMap.put(clazz, object);
                    }
                } catch (Exception e) {
                    // Any exception while building the proxy, for example from newInstance,
                    // becomes this message, and the original exception is not attached.
                    throw new IllegalArgumentException("unRegister interface: " + clazz);
                }
            }
        } else {
            // Before setup, a half-built instance (reference set but map missing) is cleared so
            // init can run again. getSDKOptions then returns fresh defaults because imsdk is null,
            // init runs with the host's login info and a fixed chat app id, and the recursive call
            // takes the initialized branch.
            synchronized (IMSDK.class) {
                if (imsdk != null && imsdk.serviceMap == null) {
                    imsdk = null;
                }
            }
            IMLoginInfo imLoginInfo = CTIMHelperHolder.getUserHelper().getLoginInfo();
            IMSDK.init(BaseContextUtil.getApplicationContext(), IMSDK.getSDKOptions(), "99999999", imLoginInfo);

            return getService(clazz);
        }

        return service;
    }

    /**
     * get context
     */
    public static Context getContext() {
        // Before init, or if init left no context, this falls back to the application context from
        // BaseContextUtil.
        return imsdk != null && imsdk.context != null ? imsdk.context : BaseContextUtil.getApplicationContext();
    }

    /**
     * get login info
     */
    public static IMLoginInfo getLoginInfo() {
        return imsdk != null && imsdk.loginInfo != null ? imsdk.loginInfo : null;
    }


    private IMSDK() {
    }

    /**
     * Ignores its arguments; init assigns every field itself after construction.
     */
    private IMSDK(Context context, IMLoginInfo imLoginInfo, String chatAppID, IMSDKOptions options) {
    }


    /**
     * judge imsdk is init success
     */
    public static boolean isInited() {
        return imsdk != null && imsdk.serviceMap != null;
    }

    /**
     * Reads the open_log integer from the core config JSON; only the value 1 turns logging on. A
     * missing key, missing config or parse error gives false.
     */
    private static boolean isOpenDebugLog() {

        try {
            ConfigModel configModel = IMCoreConfigManager.instance().getIMCoreConfig();
            if (configModel != null) {
                JSONObject configJson = new JSONObject(configModel.configContent);
                int isopen = configJson.optInt("open_log", 0);
                if (isopen == 1) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Writes through imsdk, so it needs the instance to exist first; the host's options override
     * the account type, service code and the three open-IM host settings in IMSDKConfig.
     */
    public static void setSDKOptions(IMSDKOptions options) {
        // 宿主Options覆盖config中的accountType
        imsdk.imsdkOptions = options;
        IMSDKConfig.setAccountType(options.accountType);
        IMSDKConfig.setServiceCode(options.serviceCode);
        IMSDKConfig.setEnvHostFatForOpenim(options.ENV_HOST_FAT_FOR_OPENIM);
        IMSDKConfig.setEnvHostUatForOpenim(options.ENV_HOST_UAT_FOR_OPENIM);
        IMSDKConfig.setEnvHostPrdForOpenim(options.ENV_HOST_PRD_FOR_OPENIM);

        // A marker file on external storage turns debug logging on whatever the options say.
        File file = new File("/sdcard/d.x");
        boolean isOpenDebugLocalLog = false;
        if (file != null && file.exists()) {
            isOpenDebugLocalLog = true;
        }

        // Remote config can only force enableLog on, and it changes the caller's options object;
        // it never turns logging off.
        if (isOpenDebugLog()) {
            options.enableLog = true;
        }

        // Logging is on if either source enables it: for example, enableLog false with the marker
        // file present still gives true.
        LogUtils.setIsDebug(options.enableLog || isOpenDebugLocalLog);
        logger.setEnableLog(options.enableLog || isOpenDebugLocalLog);

    }

    public static IMSDKOptions getSDKOptions() {
        // When nothing is stored, each call returns a new default object, so changes made to it
        // are not kept.
        return imsdk != null && imsdk.imsdkOptions != null ? imsdk.imsdkOptions : new IMSDKOptions();
    }

    public static boolean isTest() {
        // Any environment other than PRD counts as test, including the default options used before
        // init.
        return IMSDK.getSDKOptions().envType != EnvType.PRD;
    }

    public static void addIMSDKInitStatusListener(IMSDKInitStatusListener listener) {
        // If the login manager has already finished initializing, the listener is called at once
        // and never queued.
        if (IMLoginManager.instance().isCompletedInited() && listener != null) {
            listener.finishInited(true);
        } else {
            if (listener == null || imsdkInitStatusListeners == null) {
                return;
            }
            synchronized (imsdkInitStatusListeners) {
                imsdkInitStatusListeners.add(listener);
            }
        }
    }

    public static void removeIMSDKInitStatusListener(IMSDKInitStatusListener listener) {
        if (listener == null || imsdkInitStatusListeners == null) {
            return;
        }
        synchronized (imsdkInitStatusListeners) {
            imsdkInitStatusListeners.remove(listener);
        }
    }

    public static void notifyInitStatusListener() {
        List<IMSDKInitStatusListener> pending = new ArrayList<>();
        if (imsdkInitStatusListeners != null) {
            // Waiting listeners are taken and the list is cleared under the lock, then each gets
            // true exactly once; listeners added later need another notify.
            synchronized (imsdkInitStatusListeners) {
                pending.addAll(imsdkInitStatusListeners);
                imsdkInitStatusListeners.clear();
            }
        }
        // Listeners are called outside the lock, so one may add or remove listeners during its
        // callback without blocking on the list.
        for (int i = 0; i < pending.size(); i++) {
            pending.get(i).finishInited(true);
        }
    }

}
