package ctrip.android.imbridge.helper;

import android.content.Context;

/**
 * To get app info
 */
public abstract class CTIMAPPInfoHelper {

    /**
     * Every value comes from the subclass; this class keeps no state of its own.
     */
    public abstract Context getApplicationContext();

    /*
    * current http version
    * */
    public abstract String currentHttpVersion(String clientId);

    /**
     * Takes the Context explicitly instead of using getApplicationContext().
     */
    public abstract String getVersionName(Context context);

    /*
    * 取得 clientID
    * */
    public abstract String getClientID();

    /*
    * SourceID
    * */
    public abstract String currentSourceID(String flag);

    /*
    * 是否启用新版IM在线联系人列表
    * */
    public abstract boolean useNewIMList();

    public abstract boolean isAPPForeground(Context context);

    /** Opens the system settings page of this app (where its notifications are switched on). */
    public abstract void jumpToAPPDetail();

    /** Whether the user allows this app's notifications. */
    public abstract boolean isAPPNotifyEnabled();
}
