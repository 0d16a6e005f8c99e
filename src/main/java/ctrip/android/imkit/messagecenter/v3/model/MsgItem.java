package ctrip.android.imkit.messagecenter.v3.model;

/**
 * 消息条目
 */
public class MsgItem {

    /**
     * Lists of these items are the Messages sent by ClearMsgRequest and SetStatusRequest.
     */
    public String MsgType; // 消息类型

    public String MsgID; // 消息ID

    public long MsgServiceID; // 业务线ID

    public String MsgServiceTitle; // 业务线标题

    public String Title; // 消息标题

    public String Content; // 消息内容

    public String Icon; // 消息图标

    public String RedirectUrl; // 跳转地址

    public long PostTime; // 发送时间（time）

    public String BizType; // 业务类型

    public String Status; // 消息已读状态

    public String BatchCode;


}
