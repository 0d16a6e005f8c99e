/*
 * Adapts the chat bridge's app-info hooks to the host app by delegating each one to a single host
 * call: config constants, the client ID, the application singleton or app utilities. The class
 * keeps no state. The settings-page and notification methods both go through
 * getApplicationContext, so they depend on the application singleton being available.
 */
package ctrip.android.chat.helper.appinfo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import ctrip.android.imbridge.helper.CTIMAPPInfoHelper;
import ctrip.android.service.clientinfo.ClientID;
import ctrip.base.component.CtripBaseApplication;
import ctrip.business.config.CtripConfig;
import ctrip.business.messagecenter.unread.MessageManager;
import ctrip.business.util.AppInfoUtil;

/**
 * 获取App信息，SourceID等相关操作
 */
public class AppInfoHelper extends CTIMAPPInfoHelper {
    /**
     * @return 当前版本
     */
    @Override
    public String currentHttpVersion(String div) {
        // The div argument is ignored; the same configured version constant is always returned.
        return CtripConfig.VERSION;
    }
    /**
     *
     * @return 当前SourceID
     */
    @Override
    public String currentSourceID(String div) {
        // The div argument is ignored here as well.
        return CtripConfig.SOURCEID;
    }

    /**
     * 获取 ClientID
     */
    @Override
    public String getClientID() {
        return ClientID.getClientID();
    }

    /**
     * 获取 ApplicationContext
     */
    @Override
    public Context getApplicationContext() {
        return CtripBaseApplication.getInstance();
    }

    /**
     * 获取版本名
     */
    @Override
    public String getVersionName(Context context) {
        return AppInfoUtil.getVersionName(context);
    }

    /**
     * 是否使用新版消息中心
     */
    @Override
    public boolean useNewIMList() {
        return MessageManager.isIMNewList();
    }

    /**
     * 应用是否在前台
     */
    @Override
    public boolean isAPPForeground(Context context) {
        // The context argument is unused; foreground state comes from the host utility alone.
        return AppInfoUtil.isAppOnForeground();
    }

    /**
     * 打开应用的系统设置页
     */
    @Override
    public void jumpToAPPDetail() {
        Context context = getApplicationContext();
        // A "package:<this app's package name>" URI makes the system settings screen open this
        // app's own detail page.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
        // The new-task flag is needed because the activity is started from the application context
        // rather than from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 应用通知是否打开
     */
    @Override
    public boolean isAPPNotifyEnabled() {
        // The check uses the application context, so the result reflects the whole app's
        // notification setting.
        return NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled();
    }
}
