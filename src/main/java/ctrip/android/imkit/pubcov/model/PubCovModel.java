package ctrip.android.imkit.pubcov.model;

/**
 * One public-account conversation as the server returns it. Times are epoch milliseconds; a
 * lastTimestamp of 0 means the conversation has no message yet.
 */
public class PubCovModel {

    public String pubCode; // 公众号编码

    public String name; // 公众号名称

    public String avatar; // 头像

    public int bizType; // 业务类型

    public long createTime;

    public long lastTimestamp; // 最后一条消息时间

    public String lastMessage; // 最后一条消息内容

    public int unreadCount;

    /**
     * false shows a dot instead of the unread number.
     */
    public boolean showUnreadCnt;

    public boolean isBlock; // 免打扰
}
