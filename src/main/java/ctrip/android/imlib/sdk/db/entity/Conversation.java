package ctrip.android.imlib.sdk.db.entity;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;

/**
 * A stored conversation: partner id, chat type, name, avatar, business type, mute and pin state, last message and sync marks.
 */
@Entity(nameInDb = "CONVERSATION")
public class Conversation {

    @Id(autoincrement = true)
    private Long id;
    private String conversationID;
    private int chatType;
    private String name;
    private String avatar;
    private int bizType;
    private boolean isBlock;
    private String lastMsg;
    private String lastMsgAt;
    private String createAt;
    private String updateAt;
    private String msgSyncAt;
    private String msgIdSyncAt;
    private String lastServerMsgId;
    private String topAtTime;

    @Generated
    public Conversation(Long id, String conversationID, int chatType, String name, String avatar, int bizType, boolean isBlock, String lastMsg, String lastMsgAt, String createAt, String updateAt, String msgSyncAt, String msgIdSyncAt, String lastServerMsgId, String topAtTime) {
        this.id = id;
        this.conversationID = conversationID;
        this.chatType = chatType;
        this.name = name;
        this.avatar = avatar;
        this.bizType = bizType;
        this.isBlock = isBlock;
        this.lastMsg = lastMsg;
        this.lastMsgAt = lastMsgAt;
        this.createAt = createAt;
        this.updateAt = updateAt;
        this.msgSyncAt = msgSyncAt;
        this.msgIdSyncAt = msgIdSyncAt;
        this.lastServerMsgId = lastServerMsgId;
        this.topAtTime = topAtTime;
    }

    @Generated
    public Conversation() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getConversationID() {
        return this.conversationID;
    }

    public void setConversationID(String conversationID) {
        this.conversationID = conversationID;
    }

    public int getChatType() {
        return this.chatType;
    }

    public void setChatType(int chatType) {
        this.chatType = chatType;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return this.avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getBizType() {
        return this.bizType;
    }

    public void setBizType(int bizType) {
        this.bizType = bizType;
    }

    public boolean getIsBlock() {
        return this.isBlock;
    }

    public void setIsBlock(boolean isBlock) {
        this.isBlock = isBlock;
    }

    public String getLastMsg() {
        return this.lastMsg;
    }

    public void setLastMsg(String lastMsg) {
        this.lastMsg = lastMsg;
    }

    public String getLastMsgAt() {
        return this.lastMsgAt;
    }

    public void setLastMsgAt(String lastMsgAt) {
        this.lastMsgAt = lastMsgAt;
    }

    public String getCreateAt() {
        return this.createAt;
    }

    public void setCreateAt(String createAt) {
        this.createAt = createAt;
    }

    public String getUpdateAt() {
        return this.updateAt;
    }

    public void setUpdateAt(String updateAt) {
        this.updateAt = updateAt;
    }

    public String getMsgSyncAt() {
        return this.msgSyncAt;
    }

    public void setMsgSyncAt(String msgSyncAt) {
        this.msgSyncAt = msgSyncAt;
    }

    public String getMsgIdSyncAt() {
        return this.msgIdSyncAt;
    }

    public void setMsgIdSyncAt(String msgIdSyncAt) {
        this.msgIdSyncAt = msgIdSyncAt;
    }

    public String getLastServerMsgId() {
        return this.lastServerMsgId;
    }

    public void setLastServerMsgId(String lastServerMsgId) {
        this.lastServerMsgId = lastServerMsgId;
    }

    public String getTopAtTime() {
        return this.topAtTime;
    }

    public void setTopAtTime(String topAtTime) {
        this.topAtTime = topAtTime;
    }
}
