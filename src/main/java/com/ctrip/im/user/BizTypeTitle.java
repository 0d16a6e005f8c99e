/*
 * Holds constant display strings for group chat notices: two for leaving a group and four group
 * welcome messages. There is no logic here; callers read the fields directly.
 */
package com.ctrip.im.user;

public class BizTypeTitle {
    public static final String LeaveGroupChat = "你被领队移出群聊";
    public static final String AutoLeaveGroupChat = "您的行程已结束并退出了群聊，微领队期待再次为您服务";
    public static final String ULeaderThemeGroup = "欢迎入群，这里的都是有着共同兴趣的自由行小伙伴哦，先跟大家打个招呼吧";
    public static final String LeaderThemeGroup = "欢迎加入微领队主题服务群，有任何问题可以直接跟群里的同行小伙伴交流或是@微领队哦，先跟大家打个招呼吧";
    public static final String ULeaderTravelGroup = "欢迎入群，这里的都是对同一个目的地感兴趣的自由行小伙伴哦，先跟大家打个招呼吧";
    public static final String LeaderTravelGroup = "欢迎加入微领队服务群，有任何问题可以直接跟群里的同行小伙伴交流或是@微领队哦，先跟大家打个招呼吧";
}
