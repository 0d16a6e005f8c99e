/*
 * Describes one entry of a conversation list. It holds owner and partner ids, display data and a
 * block flag, plus a summary of the latest message with its unread count and int state codes.
 * Instances come either from a database row through create, which fills only the first nine
 * fields, or from a Parcel. compareTo orders entries with the most recent lastActivityTime first.
 * equals and hashCode both use only the partner id, ignoring case, so a hashed set keeps one entry
 * per partner.
 */
package com.ctrip.im.service;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.ctrip.im.utils.StringUtil;

public class CTConversationInfo implements Parcelable, Comparable<CTConversationInfo> {
    /**
     * Row key, read from the "_id" column by create.
     */
    private long id;

    private String ownerId;

    private String partnerId;

    private String type;

    private String title;

    private String avatarUrl;

    private String createTime;

    /**
     * Kept as a string and converted to a number only when compareTo sorts entries.
     */
    private String lastActivityTime;

    private boolean isBlock;

    private String message;

    private String messageTimestamp;

    /**
     * Never set by create, so it is 0 for entries built from a cursor until setUnReadCount is
     * called.
     */
    private int unReadCount;


    public String getMessageFrom() {
        return messageFrom;
    }

    public void setMessageFrom(String messageFrom) {
        this.messageFrom = messageFrom;
    }

    public String getMessageTo() {
        return messageTo;
    }

    public void setMessageTo(String messageTo) {
        this.messageTo = messageTo;
    }

    private String messageFrom;

    private String messageTo;

    private int messageReadState;

    private int messageType;

    private int messageBType;

    private int messageBizType;

    public int getMessageReadState() {
        return messageReadState;
    }

    public void setMessageReadState(int messageReadState) {
        this.messageReadState = messageReadState;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public int getMessageBType() {
        return messageBType;
    }

    public void setMessageBType(int messageBType) {
        this.messageBType = messageBType;
    }

    public int getMessageBizType() {
        return messageBizType;
    }

    public void setMessageBizType(int messageBizType) {
        this.messageBizType = messageBizType;
    }

    /**
     * Private, so parcels are turned back into entries only through CREATOR. Fields are read
     * directly from the Parcel in the order writeToParcel writes them, and any change must be
     * mirrored there.
     */
    private CTConversationInfo(Parcel in) {
        this.id = in.readLong();
        this.ownerId = in.readString();
        this.partnerId = in.readString();
        this.type = in.readString();
        this.title = in.readString();
        this.avatarUrl = in.readString();
        this.createTime = in.readString();
        this.lastActivityTime = in.readString();
        // isBlock is written as 1 or 0; any value other than 1 reads back as false.
        this.isBlock = (1 == in.readInt());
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

    public CTConversationInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.ownerId);
        dest.writeString(this.partnerId);
        dest.writeString(this.type);
        dest.writeString(this.title);
        dest.writeString(this.avatarUrl);
        dest.writeString(this.createTime);
        dest.writeString(this.lastActivityTime);
        dest.writeInt(this.isBlock ? 1 : 0);
        dest.writeString(this.message);
        dest.writeString(this.messageTimestamp);
        dest.writeInt(this.unReadCount);
        dest.writeString(this.messageFrom);
        dest.writeString(this.messageTo);
        dest.writeInt(this.messageReadState);
        dest.writeInt(this.messageType);
        dest.writeInt(this.messageBType);
        dest.writeInt(this.messageBizType);
    }

    /**
     * Reads the cursor's current row, so the cursor must already be positioned on one.
     * getColumnIndexOrThrow throws IllegalArgumentException if any of the nine columns is missing.
     * The partner column name must match "pertner_id" exactly as spelled here. Message fields, the
     * unread count and the state ints keep their defaults of null and 0.
     */
    public static CTConversationInfo create(Cursor cursor){
        CTConversationInfo cursorEntry = new CTConversationInfo();
        cursorEntry.id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        cursorEntry.ownerId = cursor.getString(cursor.getColumnIndexOrThrow("owner_id"));
        cursorEntry.partnerId = cursor.getString(cursor.getColumnIndexOrThrow("pertner_id"));
        cursorEntry.type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
        cursorEntry.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        cursorEntry.avatarUrl = cursor.getString(cursor.getColumnIndexOrThrow("avatar_url"));
        cursorEntry.createTime = cursor.getString(cursor.getColumnIndexOrThrow("create_time"));
        cursorEntry.lastActivityTime = cursor.getString(cursor.getColumnIndexOrThrow("last_activity_time"));
        // Only a stored 1 counts as blocked; 0 or any other value means not blocked.
        cursorEntry.isBlock = cursor.getInt(cursor.getColumnIndexOrThrow("is_block")) == 1;
        return cursorEntry;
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
        return avatarUrl;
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

    /**
     * Returns the same CREATOR instance used by the framework.
     */
    public static Creator<CTConversationInfo> getCreator() {
        return CREATOR;
    }

    /**
     * The framework calls createFromParcel and newArray, which forward to the typed helpers.
     */
    public static final Creator<CTConversationInfo> CREATOR = new Creator() {
        public CTConversationInfo readFromParcel(Parcel in) {
            return new CTConversationInfo(in);
        }

        public CTConversationInfo[] arrayOf(int size) {
            return new CTConversationInfo[size];
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public Object[] newArray(int size) {
            return arrayOf(size);
        }
    };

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
        this.messageTimestamp = messageTimestamp;
    }

    public int getUnReadCount() {
        return unReadCount;
    }

    public void setUnReadCount(int unReadCount) {
        this.unReadCount = unReadCount;
    }

    @Override
    public int compareTo(CTConversationInfo another) {

        long time1 = StringUtil.toLong(this.lastActivityTime);
        long time2 = StringUtil.toLong(another.lastActivityTime);
        return time1 < time2 ? 1 : (time1 > time2 ? -1 : 0);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof CTConversationInfo) {
            CTConversationInfo target = (CTConversationInfo) o;
            return getPartnerId().equalsIgnoreCase(target.getPartnerId());
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Folds case per character as equalsIgnoreCase does, so equal partner ids hash alike.
        int h = 0;
        // A null partner id hashes to 0.
        if (partnerId != null) {
            for (int i = 0; i < partnerId.length(); i++) {
                // For example, "Ab" and "aB" both fold to 'a','b', giving 31*97+98 = 3105 for
                // both.
                h = 31 * h + Character.toLowerCase(Character.toUpperCase(partnerId.charAt(i)));
            }
        }
        return h;
    }
}
