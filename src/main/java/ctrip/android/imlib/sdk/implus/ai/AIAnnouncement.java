package ctrip.android.imlib.sdk.implus.ai;

// 服务公告
public class AIAnnouncement {
    // 公告ID
    public long id;
    // 公告标题
    public String title = "群内禁止打广告违规账号会被禁用";
    // 公告内容
    public String content = "公告内容公告内容公告内容公告内容公告内容公告内容公告内容公告内容公告内容公告内容"
            + "公告内容公告内容公告内容公告内容公告内容公告内容公告内容公告内容公告内容公告内容 ";
    // 业务单元
    public String bizType;
    // 公告开始有效时间
    public long effectiveTime;
    // 公告结束有效时间
    public long expireTime;
    // 公告状态
    public int status;
}
