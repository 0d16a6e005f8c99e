/*
 * Holds process-wide IM SDK settings in static fields: the app id, the service code that
 * IMUrlConfig puts into request paths, the account type, and the openim hosts for each
 * environment. Fixed protocol versions and codes sit beside them. The app version and
 * ACTION_CHAT_MESSAGE are read from the application context when the class loads, so that context
 * must be ready before first use. The setters change shared state at once, with no locking.
 * Getters called later see the new values.
 */
package ctrip.android.imlib.sdk.config;

import android.content.pm.PackageManager;
import android.text.TextUtils;

import ctrip.android.imbridge.CTIMHelperHolder;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;

public class IMSDKConfig {
    private static String CTCHAT_APP_VERSION = "1.0";
    /**
     * MAIN_APP_ID is a compile-time constant, so this forward reference still yields "99999999"
     * rather than null.
     */
    private static String CTCHAT_APP_ID = IMSDKConfig.MAIN_APP_ID;
    public static final String MAIN_APP_ID = "99999999";
    public static final String IBU_APP_ID = "37";
    private static final String CTCHAT_XMPP_ORIGINAL_VERSION = "1.0.0";
    private static final String CTCHAT_XMPP_CURRENT_VERSION = "1.3.0";
    private static final String CTCHAT_HTTP_CURRENT_VERSION = "818.000";
    private static final String CTCHAT_HTTP_SYSTEMCODE = "32";
    private static final String CTCHAT_HTTP_SOURCEID = "8890";
    private static final String CTCHAT_APP_PLATFORM = "ANDROID";
    private static int SERVICE_CODE = 11679;
    // 0 C端, 1 B端, 2 openim
    private static int ACCOUNT_TYPE = 0;

    /**
     * Derived once at class load, e.g. package "com.example.app" gives
     * "com.example.app.im.message"; later context changes do not affect it.
     */
    public static final String ACTION_CHAT_MESSAGE =
            BaseContextUtil.getApplicationContext().getPackageName() + ".im.message";
    private static String ENV_HOST_FAT_FOR_OPENIM = "im.fat.example";
    private static String ENV_HOST_UAT_FOR_OPENIM = "im.uat.example";
    private static String ENV_HOST_PRD_FOR_OPENIM = "im.prd.example";

    static {
        // Replaces the "1.0" default with the installed versionName; if the lookup throws
        // NameNotFoundException the default stays.
        PackageManager pm = BaseContextUtil.getApplicationContext().getPackageManager();
        try {
            CTCHAT_APP_VERSION = pm.getPackageInfo(BaseContextUtil.getApplicationContext()
                    .getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static String getChatAppID() {
        return CTCHAT_APP_ID;
    }

    public static void setChatAppID(String id) {
        // Null or empty ids are ignored, so the app id can never be cleared through this setter.
        if (!TextUtils.isEmpty(id)) {
            IMSDKConfig.CTCHAT_APP_ID = id;
        }
    }

    // app version name, like 4.6.0
    public static String getChatAppVersion() {
        return CTCHAT_APP_VERSION;
    }

    // App platform，like Android
    public static String getChatAppPlatform() {
        return CTCHAT_APP_PLATFORM;
    }

    public static boolean isMainApp() {
        // Case-insensitive match against the fixed id; any other id, including IBU_APP_ID, gives
        // false.
        return CTCHAT_APP_ID.equalsIgnoreCase(MAIN_APP_ID);
    }

    public static boolean isIBUApp() {
        return CTCHAT_APP_ID.equalsIgnoreCase(IBU_APP_ID);
    }

    // communication original xmpp version，like 1.0.0

    public static String originalXmppVersion() {
        return CTCHAT_XMPP_ORIGINAL_VERSION;
    }

    // communication current xmpp version，like 1.3.0
    public static String currentXmppVersion() {
        return CTCHAT_XMPP_CURRENT_VERSION;
    }

    // communication current httpSoa version，like 8.0.0
    public static String currentHttpVersion() {
        // The built-in "818.000" is handed to the app info helper, and the helper's answer is what
        // gets returned.
        return CTIMHelperHolder.getAppInfoHelper().currentHttpVersion(CTCHAT_HTTP_CURRENT_VERSION);
    }

    // communication http SoacurrentSystemCode, 32
    public static String currentSystemCode() {
        return CTCHAT_HTTP_SYSTEMCODE;
    }

    // communication current soaSourceID，like 6218
    public static String currentSourceID() {
        return CTIMHelperHolder.getAppInfoHelper().currentSourceID(CTCHAT_HTTP_SOURCEID);
    }

    public static int getServiceCode() {
        return SERVICE_CODE;
    }

    public static void setServiceCode(int serviceCode) {
        // Every URL IMUrlConfig builds through getBaseSOAUrl uses this value from the next call
        // on; there is no range check.
        SERVICE_CODE = serviceCode;
    }

    public static int getAccountType() {
        return ACCOUNT_TYPE;
    }

    public static void setAccountType(int accountType) {
        // Not validated; a value other than 0, 1 or 2 makes all three account-type checks below
        // return false.
        ACCOUNT_TYPE = accountType;
    }

    public static String getEnvHostFatForOpenim() {
        return ENV_HOST_FAT_FOR_OPENIM;
    }

    public static void setEnvHostFatForOpenim(String envHostFat) {
        // Accepts null or empty; IMXmppConfig only reads the PRD host, falling back to it when
        // navigation gives no host or domain.
        IMSDKConfig.ENV_HOST_FAT_FOR_OPENIM = envHostFat;
    }

    public static String getEnvHostUatForOpenim() {
        return ENV_HOST_UAT_FOR_OPENIM;
    }

    public static void setEnvHostUatForOpenim(String envHostUat) {
        IMSDKConfig.ENV_HOST_UAT_FOR_OPENIM = envHostUat;
    }

    public static String getEnvHostPrdForOpenim() {
        return ENV_HOST_PRD_FOR_OPENIM;
    }

    public static void setEnvHostPrdForOpenim(String envHostPrd) {
        IMSDKConfig.ENV_HOST_PRD_FOR_OPENIM = envHostPrd;
    }

    public static boolean isOpenIMAccount() {
        // Matches the "2 openim" code noted on ACCOUNT_TYPE.
        return ACCOUNT_TYPE == 2;
    }

    public static boolean isCtripCustomerAccount() {
        return ACCOUNT_TYPE == 0;
    }

    public static boolean isCtripBizAccount() {
        return ACCOUNT_TYPE == 1;
    }
}
