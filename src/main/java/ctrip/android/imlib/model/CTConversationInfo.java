/*
 * Models one entry in a conversation list: owner and partner ids, type, title, avatar, timestamps
 * kept as strings, a block flag, an unread count, sync markers, and a nested thread info and chat
 * message. It parcels every field directly through Parcel in one fixed order, nesting the thread
 * info and message as Parcelables. compareTo sorts entries newest first by lastActivityTime and
 * holds message_center entries for partners "3" and "5" ahead of all others. equals and hashCode
 * treat two entries as the same when their partner ids match ignoring case, and clone makes a
 * shallow copy.
 */
package ctrip.android.imlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import ctrip.android.imlib.service.CTChatMessage;
import ctrip.android.imlib.utils.StringUtils;

public class CTConversationInfo implements Parcelable, Cloneable, Comparable<CTConversationInfo> {

    private long id;             //!<  引擎内部id ,主要用于数据库操作

    private String ownerId;      //!<  会话拥有者id

    private String partnerId;    //!<  会话对象 id

    private String type;         //!<  会话类型

    private String title;        //!<  会话title

    private String avatarUrl;    //!<  会话头像地址

    private String createTime;   //!<  会话创建时间

    private String lastActivityTime; //!<  最后一条消息时间戳

    private boolean isBlock;  //!< 是否屏蔽当前会话

    private int unReadCount; //!< 会话未读数

    private int bizType;

    private String updateAt;

    private String msgSyncAt;

    private String msgIdSyncAt;

    private String lastServerMsgId;

    private String topAtTime;

    private CTChatThreadInfo messageThreadInfo;

    private CTChatMessage chatMessage;

    public CTConversationInfo() {
    }

    public String getMsgIdSyncAt() {
        return msgIdSyncAt;
    }

    public void setMsgIdSyncAt(String msgIdSyncAt) {
        this.msgIdSyncAt = msgIdSyncAt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The writes here must match the reads in the private Parcel constructor one for one,
        // because inserting a field on only one side would shift every value after it.
        dest.writeLong(id);
        dest.writeString(ownerId);
        dest.writeString(partnerId);
        dest.writeString(type);
        dest.writeString(title);
        dest.writeString(avatarUrl);
        dest.writeString(createTime);
        dest.writeString(lastActivityTime);
        // The boolean travels as an int, 1 for true and 0 for false.
        dest.writeInt(isBlock ? 1 : 0);
        dest.writeInt(unReadCount);
        dest.writeInt(bizType);
        dest.writeString(updateAt);
        dest.writeString(msgSyncAt);
        dest.writeString(msgIdSyncAt);
        dest.writeString(lastServerMsgId);
        dest.writeString(topAtTime);
        // Parcel.writeParcelable passes this flag down to each nested object's own writeToParcel.
        // A null thread info or message is written as a null marker and read back as null.
        dest.writeParcelable(messageThreadInfo, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeParcelable(chatMessage, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
    }


    /**
     * Private, so instances are built from a Parcel only through CREATOR.
     */
    private CTConversationInfo(Parcel in) {
        id = in.readLong();
        ownerId = in.readString();
        partnerId = in.readString();
        type = in.readString();
        title = in.readString();
        avatarUrl = in.readString();
        createTime = in.readString();
        lastActivityTime = in.readString();
        // Only the value 1 restores true, and any other int, including the 0 written for false,
        // gives false.
        isBlock = in.readInt() == 1 ? true : false;
        unReadCount = in.readInt();
        bizType = in.readInt();
        updateAt = in.readString();
        msgSyncAt = in.readString();
        msgIdSyncAt = in.readString();
        lastServerMsgId = in.readString();
        topAtTime = in.readString();
        // Each nested type's class loader is passed so that the Parcel can find that type's
        // CREATOR when it rebuilds the object.
        messageThreadInfo = in.readParcelable(CTChatThreadInfo.class.getClassLoader());
        chatMessage = in.readParcelable(CTChatMessage.class.getClassLoader());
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
     * Returns the same static CREATOR instance on every call.
     */
    public static Creator<CTConversationInfo> getCreator() {
        return CREATOR;
    }

    public boolean getIsBlock() {
        return isBlock;
    }

    public void setIsBlock(boolean isBlock) {
        this.isBlock = isBlock;
    }

    public int getBizType() {
        return bizType;
    }

    public void setBizType(int bizType) {
        this.bizType = bizType;
    }

    public String getUpdateAt() {
        return updateAt;
    }

    public void setUpdateAt(String updateAt) {
        this.updateAt = updateAt;
    }

    public String getMsgSyncAt() {
        return msgSyncAt;
    }

    public void setLastServerMsgId(String lastServerMsgId) {
        this.lastServerMsgId = lastServerMsgId;
    }

    public String getLastServerMsgId() {
        return lastServerMsgId;
    }

    public void setTopAtTime(String topAtTime) {
        this.topAtTime = topAtTime;
    }

    public String getTopAtTime() {
        return topAtTime;
    }

    public void setMsgSyncAt(String msgSyncAt) {
        this.msgSyncAt = msgSyncAt;
    }

    public int getUnReadCount() {
        return unReadCount;
    }

    public void setUnReadCount(int unReadCount) {
        this.unReadCount = unReadCount;
    }

    public CTChatThreadInfo getMessageThreadInfo() {
        return messageThreadInfo;
    }

    public void setMessageThreadInfo(CTChatThreadInfo messageThreadInfo) {
        this.messageThreadInfo = messageThreadInfo;
    }

    public CTChatMessage getChatMessage() {
        return chatMessage;
    }

    public void setChatMessage(CTChatMessage chatMessage) {
        this.chatMessage = chatMessage;
    }


    // "message_center" conversations with partner "3" or "5" are ordered ahead of the others
    @Override
    public int compareTo(CTConversationInfo another) {
        // Each side gets two flags, one per pinned kind: message_center with partner "3" sets the
        // Nukeless flag, and message_center with partner "5" sets the SysMsg flag.
        boolean isAnotherNukeless = "message_center".equals(another.type) && "3".equals(another.partnerId);
        boolean isThisNukeless = "message_center".equals(type) && "3".equals(partnerId);
        boolean isAnotherSysMsg = !isAnotherNukeless && ("message_center".equals(another.type) && "5".equals(another.partnerId));
        boolean isThisSysMsg = !isThisNukeless && ("message_center".equals(type) && "5".equals(partnerId));

        // Starts at 1, so any path below that leaves it unassigned places this entry after the
        // other.
        int result = 1;
        // Both timestamps are turned into longs through StringUtils.toLong, so the comparison is
        // numeric, not by string.
        long thisTime = StringUtils.toLong(lastActivityTime);
        long anoTime = StringUtils.toLong(another.lastActivityTime);
        // A pinned entry compared with any unpinned one returns -1. Between two pinned entries,
        // the newer lastActivityTime goes first, and a tie gives 0.
        if (isThisNukeless) {
            // Example: this is partner "3" at time 100 and the other is partner "5" at time 200;
            // since 100 < 200 the result is 1, and the partner "5" entry sorts first. The two
            // pinned kinds do not outrank each other, and only time orders them.
            if (isAnotherSysMsg || isAnotherNukeless) {
                if (thisTime < anoTime) {
                    result = 1;
                } else if (thisTime > anoTime) {
                    result = -1;
                } else {
                    result = 0;
                }
            } else {
                result = -1;
            }
        } else if (isThisSysMsg) {
            if (isAnotherNukeless || isAnotherSysMsg) {
                if (thisTime < anoTime) {
                    result = 1;
                } else if (thisTime > anoTime) {
                    result = -1;
                } else {
                    result = 0;
                }
            } else {
                result = -1;
            }
        } else if (isAnotherNukeless) {
            if (isThisSysMsg && thisTime > anoTime) {
                result = -1;
            }
        } else if (isAnotherSysMsg) {
            if (isThisNukeless && thisTime > anoTime) {
                result = -1;
            }
        } else {
            // Two unpinned entries sort newest first: times 500 against 300 give -1, 300 against
            // 500 give 1, and equal times give 0.
            result = thisTime >= anoTime ? (thisTime > anoTime ? -1 : 0) : 1;
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Partner ids "AbC" and "abc" make two entries equal whatever their other fields hold. A
        // null or any other kind of object reaches Object.equals and so compares unequal.
        if (o instanceof CTConversationInfo) {
            CTConversationInfo target = (CTConversationInfo) o;
            return this.getPartnerId().equalsIgnoreCase(target.getPartnerId());
        } else {
            return super.equals(o);
        }

    }

    @Override
    public int hashCode() {
        // Folds case per character as equalsIgnoreCase does, so equal partner ids hash alike.
        int h = 0;
        if (partnerId != null) {
            // A null partner id leaves h at 0. For "Ab" or "aB" the loop folds to 'a' and then
            // 'b', giving h = 31*97 + 98 = 3105 for both.
            for (int i = 0; i < partnerId.length(); i++) {
                h = 31 * h + Character.toLowerCase(Character.toUpperCase(partnerId.charAt(i)));
            }
        }
        return h;
    }

    @Override
    public CTConversationInfo clone() {
        CTConversationInfo o = null;
        try {
            // Object.clone copies field values, so the copy shares the same CTChatThreadInfo and
            // CTChatMessage objects with the original, and a change made through one is seen
            // through the other. The class implements Cloneable, so the catch is not expected to
            // run, and the result would stay null only if it did.
            o = (CTConversationInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }

    /**
     * Android finds this through the field name CREATOR when unparceling, and each call rebuilds
     * an entry through the private Parcel constructor.
     */
    public static final Creator<CTConversationInfo> CREATOR = new Creator() {
        public CTConversationInfo createFromParcel(Parcel source) {
            return new CTConversationInfo(source);
        }

        public CTConversationInfo[] newArray(int size) {
            return new CTConversationInfo[size];
        }
    };
}
