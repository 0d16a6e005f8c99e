/*
 * Enumerates message kinds with the integer codes read from msgtype and btype fields and from the
 * _btype column: 0 to 10, 1001 to 1007, 1021, 1022, and -1 for UNKNOW. fromValue turns a code back
 * into a constant and fromName turns a constant name back. Both fall back to UNKNOW instead of
 * failing, which lets MessageFactory route unrecognised kinds to its default TextMessage branch.
 */
package com.ctrip.im.message;

/**
 * 消息类型枚举
 */
public enum MessageType {
    /**
     * 文本消息
     */
    TEXT(0),
    /**
     * 图片消息
     */
    IMAGE(1),
    /**
     * 图文卡片消息
     */
    MIXED(2),
    /**
     * 视频消息
     */
    VIDEO(3),
    /**
     * 语音消息
     */
    AUDIO(4),
    /**
     * 文件消息
     */
    FILE(5),
    /**
     * 位置信息
     */
    LOCATION(6),
    /**
     * 开发者自定义消息
     */
    CUSTOM(7),
    /**
     * 自定义的表情
     */
    EMOJI(8),
    /**
     * 提醒消息
     */
    REMIND(9),
    /**
     * 模板消息
     */
    TEMPLETE(10),

    /**
     * 聊天室邀请消息
     */
    MUC_INVITE(1001),
    /**
     * 有成员退出讨论组
     */
    MUC_QUIT(1002),
    /**
     * 有成员被踢出了讨论组
     */
    MUC_KICK(1003),
    /**
     * 聊天室资料配置修改
     */
    MUC_CONFIG(1004),
    /**
     * 聊天室成员资料修改
     */
    MUC_MEMBER(1005),
    /**
     * 聊天室解散
     */
    MUC_DIMISS(1006),
    /**
     * 服务端发送的自定义消息类型
     */
    SYS_CUSTOM(1007),
    /**
     * 持久化消息的已读回执
     */
    MAM_READ(1021),
    /**
     * 群的已读回执
     */
    MUC_READ(1022),

    /**
     * 未知
     */
    UNKNOW(-1);

    /**
     * The code returned by getValue; the codes are not contiguous, so ordinal() cannot stand in
     * for it.
     */
    int value;

    MessageType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * An explicit switch: any code without a case, such as 11 or 1008, and -1 itself yield UNKNOW.
     * A new constant needs a case here too, or it can never be parsed from a code.
     */
    public static MessageType fromValue(int value){
        MessageType type = UNKNOW;

        switch( value ) {
            case 0:
                type = TEXT;
                break;
            case 1:
                type = IMAGE;
                break;
            case 2:
                type = MIXED;
                break;
            case 3:
                type = VIDEO;
                break;
            case 4:
                type = AUDIO;
                break;
            case 5:
                type = FILE;
                break;
            case 6:
                type = LOCATION;
                break;
            case 7:
                type = CUSTOM;
                break;
            case 8:
                type = EMOJI;
                break;
            case 9:
                type = REMIND;
                break;
            case 10:
                type = TEMPLETE;
                break;
            case 1001:
                type = MUC_INVITE;
                break;
            case 1002:
                type = MUC_QUIT;
                break;
            case 1003:
                type = MUC_KICK;
                break;
            case 1004:
                type = MUC_CONFIG;
                break;
            case 1005:
                type = MUC_MEMBER;
                break;
            case 1006:
                type = MUC_DIMISS;
                break;
            case 1007:
                type = SYS_CUSTOM;
                break;
            case 1021:
                type = MAM_READ;
                break;
            case 1022:
                type = MUC_READ;
                break;
            default:
                type = UNKNOW;
                break;
        }

        return type;
    }

    /**
     * valueOf matches exact, case-sensitive constant names: "TEXT" gives TEXT, while "text" or
     * null gives UNKNOW because the exception is caught.
     */
    public static MessageType fromName(String name){
        MessageType messageType = UNKNOW;

        try {
            messageType = MessageType.valueOf(name);
        } catch (Exception e) {
            messageType = UNKNOW;
        }

        return messageType;
    }
}
