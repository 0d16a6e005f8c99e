/*
 * Supplies fallback implementations for each helper type that CTIMHelperHolder keeps, each as a
 * static nested subclass handed out while no real helper has been set. Most methods do nothing and
 * return false or null, so a caller gets a harmless answer rather than a crash when the host app
 * has not wired a feature in. A few do real work: the app-info default reads the application
 * instance and the version name, and the analytics default forwards every log call to
 * UBTMobileAgent. Callback-style defaults either never call back or answer at once with a negative
 * result, as noted on each class.
 */
package ctrip.android.imbridge;

import android.app.Activity;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.ctrip.ubt.mobile.UBTMobileAgent;

import ctrip.android.imbridge.callback.CTIMDownloadCallback;
import ctrip.android.imbridge.callback.CTIMDrawableLoadCallback;
import ctrip.android.imbridge.callback.CTIMImagePickCallback;
import ctrip.android.imbridge.callback.CTIMMapCallback;
import ctrip.android.imbridge.callback.CTIMMobileConfigCallback;
import ctrip.android.imbridge.callback.CTIMPermissionCallback;
import ctrip.android.imbridge.callback.CTIMPermissionListener;
import ctrip.android.imbridge.callback.CTIMPlusSelfHelpCallback;
import ctrip.android.imbridge.callback.CTIMWXStateCallback;
import ctrip.android.imbridge.callback.CTIMRNEventCallback;
import ctrip.android.imbridge.callback.CTIMVoIPCallback;
import ctrip.android.imbridge.helper.CTIMAPPInfoHelper;
import ctrip.android.imbridge.helper.CTIMEventHelper;
import ctrip.android.imbridge.helper.CTIMFileDownloadHelper;
import ctrip.android.imbridge.helper.CTIMImageDisplayHelper;
import ctrip.android.imbridge.helper.CTIMImagePickHelper;
import ctrip.android.imbridge.helper.CTIMMapHelper;
import ctrip.android.imbridge.helper.CTIMMobileConfigHelper;
import ctrip.android.imbridge.helper.CTIMPermissionHelper;
import ctrip.android.imbridge.helper.CTIMPlusSelfHelpMenuHelper;
import ctrip.android.imbridge.helper.CTIMPushHelper;
import ctrip.android.imbridge.helper.CTIMUBTHelper;
import ctrip.android.imbridge.helper.CTIMUrlHelper;
import ctrip.android.imbridge.helper.CTIMUserHelper;
import ctrip.android.imbridge.helper.CTIMVoIPHelper;
import ctrip.android.imbridge.model.ErrorCode;
import ctrip.android.imbridge.model.image.CTIMImageDisplayOption;
import ctrip.android.imbridge.model.map.MapModel;
import ctrip.android.imbridge.model.mobileconfig.ConfigModel;
import ctrip.android.imbridge.model.selfmenu.DataRequestModel;
import ctrip.android.imbridge.model.selfmenu.FAQDataModel;
import ctrip.android.imbridge.model.selfmenu.MenuDescModel;
import ctrip.android.imbridge.model.selfmenu.OrderDataModel;
import ctrip.android.imlib.sdk.login.IMLoginInfo;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;
import ctrip.android.imlib.sdk.utils.APPUtil;
import ctrip.base.component.CtripBaseApplication;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CTIMDefaultHelper {
    /**
     * Album and camera picks are dropped: the callback is never invoked, so a caller waiting on it
     * gets no result at all.
     */
    public static class DefaultImagePicker extends CTIMImagePickHelper {

        @Override
        public void pickFromAlbum(Activity context, int maxCount, CTIMImagePickCallback callback) {
        }

        @Override
        public void pickFromCamera(Activity context, CTIMImagePickCallback callback) {

        }
    }

    /**
     * Requests are ignored and no callback or listener fires; hasSelfPermissions reports false, so
     * any code that gates on it treats every permission as missing.
     */
    public static class DefaultPermissionHelper extends CTIMPermissionHelper {

        @Override
        public void requestPermissions(Activity activity, String[] permission, boolean singlePermission, CTIMPermissionCallback callback) {
        }

        @Override
        public void checkAndRequestPermissions(Activity activity, int requestCode, CTIMPermissionListener listener, String... permissions) {
        }

        @Override
        public void requestPermissions(Activity activity, int requestCode, String... permissions) {
        }

        @Override
        public boolean hasSelfPermissions(Context context, String... permissions) {
            return false;
        }
    }

    /**
     * No download starts and the callback never fires; isFileDownloading is always false and
     * generateFilePath returns null, so callers must cope with a null path.
     */
    public static class DefaultFileLoader extends CTIMFileDownloadHelper {

        @Override
        public void downloadFile(String fileUrl, String savePath, long fileSize, CTIMDownloadCallback callback) {
        }

        @Override
        public void cancelFileDownload(String fileUrl) {
        }

        @Override
        public boolean isFileDownloading(String fileUrl) {
            return false;
        }

        @Override
        public String generateFilePath(String fileUrl, String fileName) {
            return null;
        }
    }

    /**
     * Nothing is displayed and the drawable callback is never invoked; both cache lookups report
     * no file, so callers see every URL as uncached.
     */
    public static class DefaultImageLoader extends CTIMImageDisplayHelper {

        @Override
        public void displayImage(CTIMImageDisplayOption option, CTIMDrawableLoadCallback callback) {
        }

        @Override
        public File getFileFromCache(String fileUrl) {
            return null;
        }

        @Override
        public boolean isInDiskCache(String fileUrl) {
            return false;
        }
    }

    /**
     * openUrl returns false for any URL, signalling that nothing was opened.
     */
    public static class DefaultUrlHandler extends CTIMUrlHelper {

        @Override
        public boolean openUrl(Context context, String url, String rawUrl, boolean isNewTrace, boolean isNewWindow) {
            return false;
        }
    }

    /**
     * VoIP is reported as unsupported with no call in progress; the call methods do nothing and
     * never invoke the VoIP callback.
     */
    public static class DefaultVoIPCaller extends CTIMVoIPHelper {

        @Override
        public boolean isSupportVoIP(Context context) {
            return false;
        }

        @Override
        public boolean isP2PCalling(Context context) {
            return false;
        }

        @Override
        public boolean isGroupCalling(Context context, String chatId) {
            return false;
        }

        @Override
        public void makeCallOnChat(Activity activity, String sid, String chatId, String title, String sourceType, CTIMVoIPCallback callback) {
        }

        @Override
        public void makeCallOnGroupChat(Activity activity, String sid, String chatId, String title, CTIMVoIPCallback callback) {
        }

        @Override
        public void makePhoneCall(Activity activity, String phoneString) {
        }
    }

    /**
     * Push is inert: no notification is shown or cancelled, push permission is reported absent,
     * isAllowNotification is false, and both the notification builder and the scheme class are
     * null, so callers must null-check them before use.
     */
    public static class DefaultPushManager extends CTIMPushHelper {

        @Override
        public void showInAPPNotify(Context context, String title, String content, String schema) {
        }

        @Override
        public boolean hasPushPermission() {
            return false;
        }

        @Override
        public NotificationCompat.Builder getNotifyBuildWithChannel(Context context) {
            return null;
        }

        @Override
        public Class handlePushSchemeClass() {
            return null;
        }

        @Override
        public boolean isAllowNotification(Context context, String partnerJId, boolean isGroupMsg, boolean isRepeat, boolean isFirstMsg, IMMessageContent content, String bizType, boolean isForeground) {
            return false;
        }

        @Override
        public void notificationChatMessage(Context context, IMMessage message, String messageTitle, String messageBody, boolean isForeground, String source, String receiverId) {
        }

        @Override
        public void cancelNotification(Context context, String pairId) {
        }

        @Override
        public void cancelAll(Context context) {
        }
    }

    /**
     * Binding, logout and login navigation do nothing; isUserLogOut returns false yet getSAuth and
     * getLoginInfo return null, so a caller cannot get credentials from this default.
     */
    public static class DefaultUserManager extends CTIMUserHelper {

        @Override
        public void bindWeChat(Activity activity, boolean isBind, boolean isSubscribed) {
        }

        /**
         * Answers at once on the caller's thread with all three flags false, so a caller waiting
         * on the callback is not left hanging; a null callback is skipped.
         */
        @Override
        public void checkWXState(CTIMWXStateCallback callback) {
            if (callback != null) {
                callback.onBack(false, false, false);
            }
        }

        @Override
        public void logoutAPP(Context context, String message) {
        }

        @Override
        public boolean isUserLogOut() {
            return false;
        }

        @Override
        public void jumpToLogin(Activity activity) {
        }

        @Override
        public String getSAuth() {
            return null;
        }

        @Override
        public IMLoginInfo getLoginInfo() {
            return null;
        }
    }

    /**
     * Register, unregister and both post calls are dropped, so no subscriber receives anything;
     * registerRNEvent returns false to show the registration did not take effect.
     */
    public static class DefaultEventManager extends CTIMEventHelper {

        @Override
        public void register(Object object) {
        }

        @Override
        public void unregister(Object object) {
        }

        @Override
        public void postOnUiThread(Object object) {
        }

        @Override
        public void post(Object object) {
        }

        @Override
        public boolean registerRNEvent(Object object, String eventName,
                                       CTIMRNEventCallback function) {
            return false;
        }

        @Override
        public void unregisterRNEvent(Object object, String eventName) {
        }

        @Override
        public void sendRNEventMsg(String eventName, JSONObject params) {
        }
    }

    /**
     * Mixes fixed answers with pass-throughs: currentHttpVersion and currentSourceID return their
     * argument unchanged, for example "2" in gives "2" out.
     */
    public static class DefaultAPPInfo extends CTIMAPPInfoHelper {

        @Override
        public void jumpToAPPDetail() {
        }

        @Override
        public boolean isAPPNotifyEnabled() {
            // Reports notifications as enabled, unlike the push default, whose permission check
            // returns false.
            return true;
        }

        @Override
        public String getClientID() {
            return null;
        }

        @Override
        public String currentHttpVersion(String httpVersion) {
            return httpVersion;
        }

        @Override
        public String currentSourceID(String sourceID) {
            return sourceID;
        }

        @Override
        public Context getApplicationContext() {
            // Returns the host's base application singleton, so this default still yields a usable
            // Context.
            return CtripBaseApplication.getInstance();
        }

        @Override
        public boolean useNewIMList() {
            return false;
        }

        @Override
        public String getVersionName(Context context) {
            // Delegates to APPUtil, so the version name is read through the given context rather
            // than being fixed.
            return APPUtil.getVersionName(context);
        }

        @Override
        public boolean isAPPForeground(Context context) {
            return false;
        }
    }

    /**
     * Forwards each log call to the UBTMobileAgent singleton and swallows any Exception it throws,
     * so analytics failures never reach the IM caller.
     */
    public static class DefaultUBTUtil extends CTIMUBTHelper {

        @Override
        public void logCode(String key, Map<String, Object> values) {
            try {
                // Sends the key as an event with the fixed type strings control and click, passing
                // the values map as given.
                UBTMobileAgent.getInstance().sendEvent(key, "control", "click", values);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void logMetrics(String key, Double value, Map<String, ?> tags) {
            try {
                UBTMobileAgent.getInstance().sendMetric(key, value, tags);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void logMonitor(String key, Double value, Map<String, ?> tags) {
            try {
                UBTMobileAgent.getInstance().trackMonitor(key, value, tags);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void logTrace(String key, Map<String, ?> values) {
            try {
                UBTMobileAgent.getInstance().trace(key, values);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void logDevTrace(String key, Map<String, ?> values) {
            // Copies the wildcard-typed map into a Map<String, Object>; the copy runs before the
            // try, so a null values map throws NullPointerException to the caller instead of being
            // swallowed.
            Map<String, Object> tag = new HashMap<>();
            tag.putAll(values);
            try {
                UBTMobileAgent.getInstance().debugTrace(key, tag, null);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void logPrivateTrace(String key, Map<String, String> values) {
            try {
                UBTMobileAgent.getInstance().privateTrace(key, values, null);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Config lookups find nothing: the synchronous form returns null and the WhenReady form never
     * invokes its callback.
     */
    public static class DefaultConfigHelper extends CTIMMobileConfigHelper {

        @Override
        public ConfigModel getMobileConfigModelByCategory(String categoryName) {
            return null;
        }

        @Override
        public void getMobileConfigModelByCategoryWhenReady(String categoryName,
                                                            CTIMMobileConfigCallback callback) {
        }
    }

    /**
     * Choosing and showing a location do nothing; chooseLocation never calls back.
     */
    public static class DefaultMapHelper extends CTIMMapHelper {

        @Override
        public void chooseLocation(Context context, CTIMMapCallback callback) {
        }

        @Override
        public void showLocation(Context context, MapModel model) {
        }
    }

    /**
     * Each request fails at once by passing ErrorCode.FAILED with null data, so callers take their
     * error path immediately; null callbacks are skipped.
     */
    public static class DefaultSelfMenuHelper extends CTIMPlusSelfHelpMenuHelper {

        @Override
        public void getMenuModel(int menuType, CTIMPlusSelfHelpCallback<MenuDescModel> callback) {
            if (callback != null)
                callback.onResult(ErrorCode.FAILED, null);
        }

        @Override
        public void getOrderMenuData(DataRequestModel requestModel, CTIMPlusSelfHelpCallback<OrderDataModel> callback) {
            if (callback != null)
                callback.onResult(ErrorCode.FAILED, null);
        }

        @Override
        public void getFAQMenuData(DataRequestModel requestModel, CTIMPlusSelfHelpCallback<FAQDataModel> callback) {
            if (callback != null)
                callback.onResult(ErrorCode.FAILED, null);
        }
    }
}
