/*
 * Keeps the chat service running and clears old message records in response to system and app
 * broadcasts. Boot completion and connectivity changes both go through ensureChatServiceRunning,
 * which starts ChatService only when the running-services list does not already show it. The
 * MessageCenter recycle action deletes expired UserMessageRecord rows.
 */
package com.ctrip.im.receiver;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.ctrip.im.ChatService;
import com.ctrip.im.orm.UserMessageRecord;
import com.ctrip.im.utils.MessageCenter;

import java.util.List;

import org.jivesoftware.smack.util.LogUtils;

/**
 * 监听开机、网络变化及消息回收广播的广播接收器，用以保证Service运行并清理过期消息。
 */
public class DaemonReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent carries no action, so the broadcast is ignored.
        if (intent != null) {
            String action = intent.getAction();
            if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                // 开机启动
                ensureChatServiceRunning(context);
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // 网络状态改变时
                ensureChatServiceRunning(context);
            } else if (MessageCenter.ACTION_RECYCLE.equals(action)) {
                UserMessageRecord.deleteExpired(context);
            }
        }
    }

    /**
     * 若ChatService未在运行，则启动它。
     *
     * @param context 用于查询运行中服务和启动服务的上下文
     */
    private void ensureChatServiceRunning(Context context) {
        // 若ChatService已经在运行，则不会重复启动
        boolean alive = false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The query is capped at 100 entries. If ChatService is beyond that cap, it counts as not
        // running and startService is called again; for an already running service, that only
        // delivers another start command.
        List<RunningServiceInfo> serviceInfoList = manager.getRunningServices(100);
        for (RunningServiceInfo serviceInfo : serviceInfoList) {
            if (ChatService.class.getName().equals(serviceInfo.service.getClassName())) {
                LogUtils.d("ChatService", "ChatService is still alive");
                alive = true;
                break;
            }
        }
        if (!alive) {
            LogUtils.d("ChatService", "try to restart ChatService");
            context.startService(new Intent(context, ChatService.class));
        }
    }
}
