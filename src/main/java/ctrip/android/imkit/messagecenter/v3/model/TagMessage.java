/*
 * Identifies one message by its send time and message ID.
 */
package ctrip.android.imkit.messagecenter.v3.model;

/**
 * 消息标识
 */
public class TagMessage {

    public long PostTime; // 发送时间（time）

    public String MsgID; // 消息ID
}
