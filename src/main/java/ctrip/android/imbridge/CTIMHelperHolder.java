/*
 * Keeps one static slot per IM bridge helper type, which the host app fills through the setters
 * and reads back through the getters. When a slot is still null, its getter calls reInit, which
 * asks the Bus for the chat/imInitHelper action, and then returns a fresh instance of the matching
 * default from CTIMDefaultHelper. The default is not stored, so every call made while a slot is
 * empty repeats the Bus request and builds a new object; once a setter has run, later getters
 * return that helper. The fields are plain statics with no synchronization between threads.
 */
package ctrip.android.imbridge;

import ctrip.android.bus.Bus;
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

public class CTIMHelperHolder {
    private static CTIMImageDisplayHelper imageDisplayHelper;

    private static CTIMImagePickHelper imagePickHelper;

    private static CTIMFileDownloadHelper fileDownloadHelper;

    private static CTIMUrlHelper urlHelper;

    private static CTIMVoIPHelper voIPHelper;

    private static CTIMPermissionHelper permissionHelper;

    private static CTIMPlusSelfHelpMenuHelper selfHelpMenuHelper;

    private static CTIMMapHelper mapHelper;

    private static CTIMMobileConfigHelper mobileConfigHelper;

    /**
     * Backs both getEventBusHelper and getEventHelper; it is filled through setEventHelper.
     */
    private static CTIMEventHelper eventBusHelper;

    private static CTIMAPPInfoHelper appInfoHelper;

    private static CTIMUserHelper userHelper;

    private static CTIMPushHelper pushHelper;

    private static CTIMUBTHelper ubtHelper;

    /**
     * 重新使用业务方提供的Helper
     */
    private static void reInit() {
        // Passes a null context and ignores the result, so the calling getter goes on to return
        // its default whatever this call does.
        Bus.callData(null, "chat/imInitHelper");
    }

    public static CTIMImageDisplayHelper getImageDisplayHelper() {
        // Example: before any setter, each call here goes through reInit and gets a new
        // DefaultImageLoader, so two calls give two distinct objects; after
        // setImageDisplayHelper(h), the same call returns h.
        if (imageDisplayHelper == null) {
            reInit();
            return new CTIMDefaultHelper.DefaultImageLoader();
        }
        return imageDisplayHelper;
    }

    /**
     * Accepts null, which sends later getter calls back to the default path above.
     */
    public static void setImageDisplayHelper(CTIMImageDisplayHelper helper) {
        CTIMHelperHolder.imageDisplayHelper = helper;
    }

    public static CTIMImagePickHelper getImagePickHelper() {
        if (imagePickHelper == null) {
            reInit();
            return new CTIMDefaultHelper.DefaultImagePicker();
        }
        return imagePickHelper;
    }

    public static void setImagePickHelper(CTIMImagePickHelper helper) {
        CTIMHelperHolder.imagePickHelper = helper;
    }

    public static CTIMFileDownloadHelper getFileDownloadHelper() {
        if (fileDownloadHelper == null) {
            reInit();
            return new CTIMDefaultHelper.DefaultFileLoader();
        }
        return fileDownloadHelper;
    }

    public static void setFileDownloadHelper(CTIMFileDownloadHelper helper) {
        CTIMHelperHolder.fileDownloadHelper = helper;
    }

    public static CTIMUrlHelper getUrlHelper() {
        if (urlHelper == null) {
            reInit();
            return new CTIMDefaultHelper.DefaultUrlHandler();
        }
        return urlHelper;
    }

    public static void setUrlHelper(CTIMUrlHelper helper) {
        CTIMHelperHolder.urlHelper = helper;
    }

    public static CTIMVoIPHelper getVoIPHelper() {
        if (voIPHelper == null) {
            reInit();
            return new CTIMDefaultHelper.DefaultVoIPCaller();
        }
        return voIPHelper;
    }

    public static void setVoIPHelper(CTIMVoIPHelper helper) {
        CTIMHelperHolder.voIPHelper = helper;
    }

    public static CTIMPermissionHelper getPermissionHelper() {
        if (permissionHelper == null) {
            reInit();
            return new CTIMDefaultHelper.DefaultPermissionHelper();
        }
        return permissionHelper;
    }

    public static void setPermissionHelper(CTIMPermissionHelper helper) {
        CTIMHelperHolder.permissionHelper = helper;
    }

    public static CTIMPlusSelfHelpMenuHelper getSelfHelpMenuHelper() {
        if (selfHelpMenuHelper == null) {
            reInit();
            return new CTIMDefaultHelper.DefaultSelfMenuHelper();
        }
        return selfHelpMenuHelper;
    }

    public static void setSelfHelpMenuHelper(CTIMPlusSelfHelpMenuHelper helper) {
        CTIMHelperHolder.selfHelpMenuHelper = helper;
    }

    public static CTIMMapHelper getMapHelper() {
        if (mapHelper == null) {
            reInit();
            return new CTIMDefaultHelper.DefaultMapHelper();
        }
        return mapHelper;
    }

    public static void setMapHelper(CTIMMapHelper helper) {
        CTIMHelperHolder.mapHelper = helper;
    }

    public static CTIMMobileConfigHelper getMobileConfigHelper() {
        if (mobileConfigHelper == null) {
            reInit();
            return new CTIMDefaultHelper.DefaultConfigHelper();
        }
        return mobileConfigHelper;
    }

    public static void setMobileConfigHelper(CTIMMobileConfigHelper helper) {
        CTIMHelperHolder.mobileConfigHelper = helper;
    }

    public static CTIMEventHelper getEventBusHelper() {
        // Alias of getEventHelper; both read the eventBusHelper slot.
        return getEventHelper();
    }

    public static CTIMEventHelper getEventHelper() {
        if (eventBusHelper == null) {
            reInit();
            return new CTIMDefaultHelper.DefaultEventManager();
        }
        return eventBusHelper;
    }

    public static void setEventHelper(CTIMEventHelper helper) {
        CTIMHelperHolder.eventBusHelper = helper;
    }

    public static CTIMAPPInfoHelper getAppInfoHelper() {
        // When unset, callers still get a working Context and version name through DefaultAPPInfo,
        // but the client ID is null and the foreground check is false.
        if (appInfoHelper == null) {
            reInit();
            return new CTIMDefaultHelper.DefaultAPPInfo();
        }
        return appInfoHelper;
    }

    public static void setAppInfoHelper(CTIMAPPInfoHelper helper) {
        CTIMHelperHolder.appInfoHelper = helper;
    }

    public static CTIMUserHelper getUserHelper() {
        if (userHelper == null) {
            reInit();
            return new CTIMDefaultHelper.DefaultUserManager();
        }
        return userHelper;
    }

    public static void setUserHelper(CTIMUserHelper userHelper) {
        CTIMHelperHolder.userHelper = userHelper;
    }

    public static CTIMPushHelper getPushHelper() {
        if (pushHelper == null) {
            reInit();
            return new CTIMDefaultHelper.DefaultPushManager();
        }
        return pushHelper;
    }

    public static void setPushHelper(CTIMPushHelper pushHelper) {
        CTIMHelperHolder.pushHelper = pushHelper;
    }

    public static CTIMUBTHelper getUbtHelper() {
        // The UBT default is one of the fallbacks that still does real work, so analytics reach
        // UBTMobileAgent even before setUbtHelper is called.
        if (ubtHelper == null) {
            reInit();
            return new CTIMDefaultHelper.DefaultUBTUtil();
        }
        return ubtHelper;
    }

    public static void setUbtHelper(CTIMUBTHelper ubtHelper) {
        CTIMHelperHolder.ubtHelper = ubtHelper;
    }
}
