/*
 * Holds one conversation row plus a summary of its latest message, and carries it between
 * processes as a Parcelable. writeToParcel and the Parcel constructor must list the same fields in
 * the same order and types, because a Parcel stores no field names. create builds an instance from
 * a database cursor but fills only the conversation columns, leaving the message summary at null
 * or zero until the setters fill it.
 */
package com.ctrip.im.conversation;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class ConversationInfo implements Parcelable{

    private long id;
    private String ownerId;
    private String partnerId;
    private String type;
    private String title;
    private String avatarUrl;
    private String createTime;
    private String lastActivityTime;
    /**
     * Encoded as 1 or 0 both in the Parcel and in the is_block column.
     */
    private boolean isBlock;
    private String message;
    private String messageTimestamp;
    private int    unReadCount;
    private String messageFrom;
    private String messageTo;
    /**
     * These ints travel through the Parcel but create never sets them, so a cursor-built instance
     * has them at 0.
     */
    private int    messageReadState;
    private int    messageType;
    private int    messageBType;
    private int    messageBizType;

    /**
     * Reads in exactly the order writeToParcel writes; adding, removing or reordering a field on
     * one side only shifts every later read onto the wrong value.
     */
    private ConversationInfo(Parcel in) {
        this.id = in.readLong();
        this.ownerId = in.readString();
        this.partnerId = in.readString();
        this.type = in.readString();
        this.title = in.readString();
        this.avatarUrl = in.readString();
        this.createTime = in.readString();
        this.lastActivityTime = in.readString();
        // Any value other than 1 reads as false, matching the 1/0 written by writeToParcel.
        this.isBlock = in.readInt() == 1 ? true : false;
        this.message = in.readString();
        this.messageTimestamp = in.readString();
        this.unReadCount = in.readInt();
        this.messageFrom = in.readString();
        this.messageTo = in.readString();
        this.messageReadState = in.readInt();
        this.messageType = in.readInt();
        this.messageBType = in.readInt();
        this.messageBizType = in.readInt();
    }

    /**
     * Android looks this field up by the name CREATOR when unmarshalling, so it must stay public,
     * static and named this way.
     */
    public static final Creator<ConversationInfo> CREATOR = new Creator<ConversationInfo>() {
        @Override
        public ConversationInfo createFromParcel(Parcel in) {
            return new ConversationInfo(in);
        }

        @Override
        public ConversationInfo[] newArray(int size) {
            return new ConversationInfo[size];
        }
    };

    /**
     * Leaves every field at its default (null strings, 0, false) until create or the setters fill
     * it.
     */
    public ConversationInfo() {}

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(ownerId);
        dest.writeString(partnerId);
        dest.writeString(type);
        dest.writeString(title);
        dest.writeString(avatarUrl);
        dest.writeString(createTime);
        dest.writeString(lastActivityTime);
        dest.writeInt(isBlock ? 1 : 0);
        dest.writeString(message);
        dest.writeString(messageTimestamp);
        dest.writeInt(unReadCount);
        dest.writeString(messageFrom);
        dest.writeString(messageTo);
        dest.writeInt(messageReadState);
        dest.writeInt(messageType);
        dest.writeInt(messageBType);
        dest.writeInt(messageBizType);
    }

    /**
     * The cursor must already sit on a row; getColumnIndexOrThrow throws IllegalArgumentException
     * if any of the nine named columns, including the one spelled pertner_id, is missing from the
     * query.
     */
    public static ConversationInfo create(Cursor c) {

        ConversationInfo conversationInfo = new ConversationInfo();
        conversationInfo.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
        conversationInfo.setOwnerId(c.getString(c.getColumnIndexOrThrow("owner_id")));
        conversationInfo.setPartnerId(c.getString(c.getColumnIndexOrThrow("pertner_id")));
        conversationInfo.setType(c.getString(c.getColumnIndexOrThrow("type")));
        conversationInfo.setTitle(c.getString(c.getColumnIndexOrThrow("title")));
        conversationInfo.setAvatarUrl(c.getString(c.getColumnIndexOrThrow("avatar_url")));
        conversationInfo.setCreateTime(c.getString(c.getColumnIndexOrThrow("create_time")));
        conversationInfo.setLastActivityTime(c.getString(c.getColumnIndexOrThrow("last_activity_time")));
        // A stored 1 means blocked; 0 or any other number gives false.
        boolean isBlock = c.getInt(c.getColumnIndexOrThrow("is_block")) == 1 ? true : false;
        conversationInfo.setIsBlock(isBlock);
        return conversationInfo;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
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
        return this.avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getLastActivityTime() {
        return lastActivityTime;
    }

    public void setLastActivityTime(String lastActivityTime) {
        this.lastActivityTime = lastActivityTime;
    }

    public static Creator<ConversationInfo> getCreator() {
        return CREATOR;
    }

    public boolean getIsBlock() {
        return isBlock;
    }

    public void setIsBlock(boolean isBlock) {
        this.isBlock = isBlock;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageTimestamp() {
        return messageTimestamp;
    }

    public void setMessageTimestamp(String messageTimestamp) {
        this.messageTimestamp  = messageTimestamp;
    }

    public int getUnReadCount() {
        return unReadCount;
    }

    public void setUnReadCount(int unReadCount) {
        this.unReadCount = unReadCount;
    }

    public String getMessageFrom() {
        return messageFrom;
    }

    public void setMessageFrom(String messageFrom) {
        this.messageFrom  = messageFrom;
    }

    public String getMessageTo() {
        return messageTo;
    }

    public void setMessageTo(String messageTo) {
        this.messageTo  = messageTo;
    }

    public int getMessageReadState() {
        return messageReadState;
    }

    public void setMessageReadState(int messageReadState) {
        this.messageReadState  = messageReadState;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType  = messageType;
    }

    public int getMessageBType() {
        return messageBType;
    }

    public void setMessageBType(int messageBType) {
        this.messageBType  = messageBType;
    }

    public int getMessageBizType() {
        return messageBizType;
    }

    public void setMessageBizType(int messageBizType) {
        this.messageBizType  = messageBizType;
    }
}
