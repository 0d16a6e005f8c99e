/*
 * Entity for one message group, holding its items, title, type ID, icon and unread counters.
 */
package ctrip.android.imkit.messagecenter.v3.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务消息实体
 */
public class ServiceMessage {

    /**
     * Starts as an empty list, so Items is non-null unless something assigns null to it.
     */
    public List<MsgItem> Items = new ArrayList<>(); // 消息条目

    public String Title; // 业务类型标题

    public long typeID; // 业务类型ID

    public String Icon; // 消息图标

    public int UnreadCount; // 未读消息条数

    public boolean UnreadCountNotificationTypeID;

    public String NonUnreadText;

    public int otherUnreadNumCount;//未读消息中包括的其他提示未读数

    public int otherUnreadDotCount;//未读消息中包括的小红点数量

}
