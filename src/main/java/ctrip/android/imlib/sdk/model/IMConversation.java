/*
 * Models one conversation entry and keeps its rules for ordering, identity and copying. Sorting a
 * list of these (for example with Collections.sort) uses compareTo, which puts the most recent
 * lastActivityTime first. Identity goes by partner id alone, with case ignored, so equals and
 * hashCode let a set or map hold one entry per partner. Timestamps are kept as Strings and turned
 * into numbers only when two conversations are compared.
 */
package ctrip.android.imlib.sdk.model;

import ctrip.android.imlib.sdk.utils.StringUtil;

import java.io.Serializable;

/**
 * A conversation (single chat or group chat) with its partner, title, state and, when loaded, its latest message and unread count.
 */
public class IMConversation implements Serializable, Cloneable, Comparable<IMConversation> {

    /**
     * The id is a boxed Long, so a conversation that has not been given an id holds null rather
     * than 0.
     */
    private Long id;
    private String partnerId;
    private String ownerId;
    private String type;
    private String title;
    private String avatarUrl;
    private int bizType;
    private boolean isBlock;
    /**
     * The times and sync marks are all Strings. Within this class, only lastActivityTime is
     * parsed, and only by compareTo.
     */
    private String createTime;
    private String updateAt;
    private String lastActivityTime;
    private String msgSyncAt;
    private String msgIdSyncAt;
    private String lastServerMsgId;
    private String topAtTime;
    private int unReadCount;
    private IMMessage chatMessage;
    private IMThreadInfo messageThreadInfo;

    public IMConversation() {
    }

    /**
     * The title, else the partner id masked.
     */
    public String getDisplayTitle() {
        // A null title and an empty title both count as missing. For example, an empty title with
        // partnerId set shows StringUtil.encryptUID(partnerId) instead.
        return title != null && !title.isEmpty() ? title : StringUtil.encryptUID(partnerId);
    }


    public void setId(Long id) {
        this.id = id;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public int getBizType() {
        return bizType;
    }

    public void setBizType(int bizType) {
        this.bizType = bizType;
    }

    public boolean getIsBlock() {
        return isBlock;
    }

    public void setIsBlock(boolean isBlock) {
        this.isBlock = isBlock;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getUpdateAt() {
        return updateAt;
    }

    public void setUpdateAt(String updateAt) {
        this.updateAt = updateAt;
    }

    public String getLastActivityTime() {
        return lastActivityTime;
    }

    public void setLastActivityTime(String lastActivityTime) {
        this.lastActivityTime = lastActivityTime;
    }

    public String getMsgSyncAt() {
        return msgSyncAt;
    }

    public void setMsgSyncAt(String msgSyncAt) {
        this.msgSyncAt = msgSyncAt;
    }

    public String getMsgIdSyncAt() {
        return msgIdSyncAt;
    }

    public void setMsgIdSyncAt(String msgIdSyncAt) {
        this.msgIdSyncAt = msgIdSyncAt;
    }

    public String getLastServerMsgId() {
        return lastServerMsgId;
    }

    public void setLastServerMsgId(String lastServerMsgId) {
        this.lastServerMsgId = lastServerMsgId;
    }

    public String getTopAtTime() {
        return topAtTime;
    }

    public void setTopAtTime(String topAtTime) {
        this.topAtTime = topAtTime;
    }

    public int getUnReadCount() {
        return unReadCount;
    }

    public void setUnReadCount(int unReadCount) {
        this.unReadCount = unReadCount;
    }

    public IMMessage getChatMessage() {
        return chatMessage;
    }

    public void setChatMessage(IMMessage chatMessage) {
        this.chatMessage = chatMessage;
    }

    public IMThreadInfo getMessageThreadInfo() {
        return messageThreadInfo;
    }

    public void setMessageThreadInfo(IMThreadInfo messageThreadInfo) {
        this.messageThreadInfo = messageThreadInfo;
    }


    /** Newest activity first, as the conversation lists show them. */
    @Override
    public int compareTo(IMConversation another) {
        // The arguments are swapped (another before this) to get descending order. If this time
        // parses to 200 and another's to 100, Long.compare(100, 200) is -1, so this one sorts
        // first. What an unparsable or null time becomes depends on StringUtil.toLong.
        return Long.compare(StringUtil.toLong(another.lastActivityTime), StringUtil.toLong(lastActivityTime));
    }

    /** Two conversations with the same partner id, ignoring case, are the same conversation. */
    @Override
    public boolean equals(Object o) {
        // With a non-null partnerId, another conversation is equal when its partnerId matches
        // ignoring case, as with "U123" and "u123". If the other conversation's partnerId is null,
        // equalsIgnoreCase returns false.
        if (o instanceof IMConversation && partnerId != null) {
            return partnerId.equalsIgnoreCase(((IMConversation) o).partnerId);
        }
        // Reached for objects that are not conversations and when this partnerId is null.
        // Object.equals then means the same instance only.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Lowercasing matches equalsIgnoreCase, so "U123" and "u123" get the same hash, as equals
        // requires. A null partnerId hashes to 0.
        return partnerId == null ? 0 : partnerId.toLowerCase().hashCode();
    }

    /** Shallow copy: the message and thread info are shared with the original. */
    @Override
    public IMConversation clone() {
        try {
            // The class implements Cloneable, so Object.clone succeeds here. The catch exists only
            // because the checked exception has to be handled.
            return (IMConversation) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
