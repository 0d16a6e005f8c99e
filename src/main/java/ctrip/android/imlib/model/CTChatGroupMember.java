package ctrip.android.imlib.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Per-member state within a group: identity, display and chat settings, role, join time and
 * weight. Int fields such as msgBlock, isTop and kickState are stored as given, with no range
 * check. The join time is kept as a string and not parsed.
 */
public class CTChatGroupMember implements Parcelable {

    /**
     * 用户id
     */
    private String userId;
    /**
     * 用户昵称
     */
    private String nick;
    /**
     * 用户头像
     */
    private String portraitUrl;

    /**
     * 群id
     */
    private String groupId;

    /**
     * 群成员消息屏蔽
     */
    private int msgBlock;

    /**
     * 群成员显示群成员昵称
     */
    private int showMemberName;

    /**
     * 群成员聊天置顶
     */
    private int isTop;

    /**
     * 群成员聊天背景设置
     */
    private String chatBackGround;

    /**
     * 群成员是否被踢
     */
    private int kickState;

    /**
     * 群成员身份
     */
    private int userRole;


    /**
     * 成员入群时间
     */
    private String userJoinTime;

    /**
     * 成员权重
     */
    private int userWeight;


    /**
     * 扩展栏位
     */
    private String extend;

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public int getMsgBlock() {
        return msgBlock;
    }

    public void setMsgBlock(int msgBlock) {
        this.msgBlock = msgBlock;
    }

    public int getShowMemberName() {
        return showMemberName;
    }

    public void setShowMemberName(int showMemberName) {
        this.showMemberName = showMemberName;
    }

    public int getIsTop() {
        return isTop;
    }

    public void setIsTop(int isTop) {
        this.isTop = isTop;
    }

    public String getChatBackGround() {
        return chatBackGround;
    }

    public void setChatBackGround(String chatBackGround) {
        this.chatBackGround = chatBackGround;
    }

    public int getKickState() {
        return kickState;
    }

    public void setKickState(int kickState) {
        this.kickState = kickState;
    }

    public int getUserRole() {
        return userRole;
    }

    public void setUserRole(int userRole) {
        this.userRole = userRole;
    }

    public String getUserJoinTime() {
        return userJoinTime;
    }

    public void setUserJoinTime(String userJoinTime) {
        this.userJoinTime = userJoinTime;
    }


    public int getUserWeight() {
        return userWeight;
    }

    public void setUserWeight(int userWeight) {
        this.userWeight = userWeight;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Uses Parcel directly rather than ParcelUtils. Thirteen values are written in a fixed
        // order with strings and ints interleaved. createFromParcel must read the same type at
        // each position, or every following field is misread.
        dest.writeString(userId);
        dest.writeString(nick);
        dest.writeString(portraitUrl);
        dest.writeString(groupId);
        dest.writeInt(msgBlock);
        dest.writeInt(showMemberName);
        dest.writeInt(isTop);
        dest.writeString(chatBackGround);
        dest.writeInt(kickState);
        dest.writeInt(userRole);
        dest.writeString(userJoinTime);
        dest.writeInt(userWeight);
        dest.writeString(extend);
    }

    public static final Creator<CTChatGroupMember> CREATOR = new Creator<CTChatGroupMember>() {
        @Override
        public CTChatGroupMember createFromParcel(Parcel source) {
            // Built with the default constructor and fields assigned directly, so no setter runs
            // here. The read order mirrors writeToParcel line for line.
            CTChatGroupMember item = new CTChatGroupMember();
            item.userId = source.readString();
            item.nick = source.readString();
            item.portraitUrl = source.readString();
            item.groupId = source.readString();
            item.msgBlock = source.readInt();
            item.showMemberName = source.readInt();
            item.isTop = source.readInt();
            item.chatBackGround = source.readString();
            item.kickState = source.readInt();
            item.userRole = source.readInt();
            item.userJoinTime = source.readString();
            item.userWeight = source.readInt();
            item.extend = source.readString();


            return item;
        }

        @Override
        public CTChatGroupMember[] newArray(int size) {
            return new CTChatGroupMember[size];
        }
    };

}
