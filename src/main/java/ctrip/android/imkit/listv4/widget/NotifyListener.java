/*
 * Callback contract through which NotifyView reports taps on notification types or pushed message
 * items.
 */
package ctrip.android.imkit.listv4.widget;

import ctrip.android.imkit.messagecenter.v3.model.MsgItem;
import ctrip.android.imkit.messagecenter.v3.model.ServiceMessage;

/**
 * 通知、消息推送监听器
 */
public interface NotifyListener {
    void onNotifyClick(ServiceMessage message);

    void onMessageClick(MsgItem item);
}
