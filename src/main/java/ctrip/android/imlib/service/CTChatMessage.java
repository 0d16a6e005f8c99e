/*
 * Chat message model that carries its ids, the partner and sender JIDs, receive and send times,
 * status enums and a content object of varying type across process boundaries as a Parcelable. The
 * Parcel constructor and writeToParcel form one wire format. The content's runtime class name goes
 * first so the reader can load that class before reading the content itself, and both sides must
 * keep the same field order. equals matches messages by server messageId or, when that is "-1", by
 * localId, which is why hashCode is a constant. compareTo orders messages by receivedTime.
 */
package ctrip.android.imlib.service;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import ctrip.android.imlib.chatenum.ConversationType;
import ctrip.android.imlib.chatenum.MessageDirection;
import ctrip.android.imlib.chatenum.MessagePlayStatus;
import ctrip.android.imlib.chatenum.MessageReceivedStatus;
import ctrip.android.imlib.chatenum.MessageSendStatus;
import ctrip.android.imlib.model.CTChatMessageContent;
import ctrip.android.imlib.utils.ParcelUtils;

/**
 * IM MessageBean
 */
public class CTChatMessage implements Parcelable,Comparable<CTChatMessage> {

    /**
     * Android calls createFromParcel to rebuild a message on the receiving side; all of the
     * decoding lives in the Parcel constructor.
     */
    public static final Parcelable.Creator<CTChatMessage> CREATOR = new Parcelable.Creator<CTChatMessage>() {

        public CTChatMessage createFromParcel(Parcel in) {
            return new CTChatMessage(in);
        }

        public CTChatMessage[] newArray(int size) {
            return new CTChatMessage[size];
        }
    };
    private String bizType;
    private MessageReceivedStatus receivedStatus;
    private MessageSendStatus sendStatus;
    private String id;
    private String localId;
    private String messageId;
    private String partnerJId;
    private String senderJId;
    private long receivedTime;
    private long sentTime;
    private CTChatMessageContent content;
    private ConversationType conversationType;
    private MessageDirection messageDirection;
    private String threadId;
    /**
     * Stored and parcelled as a plain int; it is set through setInDb and read through getIsInDb.
     */
    private int isInDb;
    private MessagePlayStatus playStatus;
    private String extend;

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public MessageReceivedStatus getReceivedStatus() {
        return receivedStatus;
    }

    public void setReceivedStatus(MessageReceivedStatus receivedStatus) {
        this.receivedStatus = receivedStatus;
    }

    public MessageSendStatus getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(MessageSendStatus sendStatus) {
        this.sendStatus = sendStatus;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getPartnerJId() {
        return partnerJId;
    }

    public void setPartnerJId(String partnerJId) {
        this.partnerJId = partnerJId;
    }

    public String getSenderJId() {
        return senderJId;
    }

    public void setSenderJId(String senderJId) {
        this.senderJId = senderJId;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public CTChatMessage(){

    }

    /**
     * Builds a message with only the partner, conversation type and content set; every other field
     * keeps its default, which is null for references and 0 for the times and isInDb.
     */
    public static CTChatMessage obtain(String TargetJId, ConversationType type, CTChatMessageContent content) {
        CTChatMessage object = new CTChatMessage();
        object.setPartnerJId(TargetJId);
        object.setConversationType(type);
        object.setContent(content);
        return object;

    }

    public ConversationType getConversationType() {
        return conversationType;
    }

    public void setConversationType(ConversationType conversationType) {
        this.conversationType = conversationType;
    }

    public MessageDirection getMessageDirection() {
        return messageDirection;
    }

    public void setMessageDirection(MessageDirection messageDirection) {
        this.messageDirection = messageDirection;
    }

    public long getReceivedTime() {
        return receivedTime;
    }

    public void setReceivedTime(long receivedTime) {
        this.receivedTime = receivedTime;
    }

    public long getSentTime() {
        return sentTime;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    public CTChatMessageContent getContent() {
        return content;
    }

    public void setContent(CTChatMessageContent content) {
        this.content = content;
    }

    /**
     * Returns 0 because the parcelled form holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public MessagePlayStatus getPlayStatus() {
        return playStatus;
    }

    public void setPlayStatus(MessagePlayStatus playStatus) {
        this.playStatus = playStatus;
    }

    public void setInDb(int isInDb) {
        this.isInDb = isInDb;
    }

    public int getIsInDb() {
        return isInDb;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field on one side without the other shifts every later read onto the wrong data.
     */
    public CTChatMessage(Parcel in) {
        // 先读取 content 的类名，用于还原 content
        String contentName = ParcelUtils.readFromParcel(in);
        Class contentClass = null;

        try {
            if (contentName != null) {
                contentClass = Class.forName(contentName);

            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        this.setId(ParcelUtils.readFromParcel(in));
        this.setMessageId(ParcelUtils.readFromParcel(in));
        this.setLocalId(ParcelUtils.readFromParcel(in));
        this.setPartnerJId(ParcelUtils.readFromParcel(in));
        this.setSenderJId(ParcelUtils.readFromParcel(in));
        this.setReceivedTime(ParcelUtils.readLongFromParcel(in));
        this.setSentTime(ParcelUtils.readLongFromParcel(in));
        // contentClass, taken from the leading class name, tells ParcelUtils which type to rebuild
        // the content as.
        this.setContent((CTChatMessageContent) ParcelUtils.readFromParcel(in, contentClass));
        // Enums travel as ints and are mapped back with each enum's fromValue.
        this.setConversationType(ConversationType.fromValue(ParcelUtils.readIntFromParcel(in)));
        this.setMessageDirection(MessageDirection.fromValue(ParcelUtils.readIntFromParcel(in)));
        this.setReceivedStatus(MessageReceivedStatus.fromValue(ParcelUtils.readIntFromParcel(in)));
        this.setSendStatus(MessageSendStatus.fromValue(ParcelUtils.readIntFromParcel(in)));
        this.setThreadId(ParcelUtils.readFromParcel(in));
        this.setExtend(ParcelUtils.readFromParcel(in));
        this.setPlayStatus(MessagePlayStatus.fromValue(ParcelUtils.readIntFromParcel(in)));
        this.setBizType(ParcelUtils.readFromParcel(in));
        this.setInDb(ParcelUtils.readIntFromParcel(in));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // 先写入 content 的类名，读取时据此还原 content
        ParcelUtils.writeToParcel(dest, this.getContent() != null ? this.getContent().getClass().getName() : null);
        ParcelUtils.writeToParcel(dest, this.getId());
        ParcelUtils.writeToParcel(dest, this.getMessageId());
        ParcelUtils.writeToParcel(dest, this.getLocalId());
        ParcelUtils.writeToParcel(dest, this.getPartnerJId());
        ParcelUtils.writeToParcel(dest, this.getSenderJId());
        ParcelUtils.writeToParcel(dest, this.getReceivedTime());
        ParcelUtils.writeToParcel(dest, this.getSentTime());
        ParcelUtils.writeToParcel(dest, this.getContent());
        // Null enum fields are written as a default value (normal, UNKNOW, UNREAD, UNKNOWN and
        // UNPLAY in turn). After a round trip, a null field therefore comes back as whatever
        // fromValue returns for that default, not as null.
        ParcelUtils.writeToParcel(dest, this.getConversationType() == null ? ConversationType.normal.getValue() : this.getConversationType().getValue());
        ParcelUtils.writeToParcel(dest, this.getMessageDirection() == null ? MessageDirection.UNKNOW.getValue() : this.getMessageDirection().getValue());
        ParcelUtils.writeToParcel(dest, this.getReceivedStatus() == null ? MessageReceivedStatus.UNREAD.getValue() : this.getReceivedStatus().getValue());
        ParcelUtils.writeToParcel(dest, this.getSendStatus() == null ? MessageSendStatus.UNKNOWN.getValue() : this.getSendStatus().getValue());
        ParcelUtils.writeToParcel(dest, this.getThreadId());
        ParcelUtils.writeToParcel(dest, this.getExtend());
        ParcelUtils.writeToParcel(dest, this.getPlayStatus() == null ? MessagePlayStatus.UNPLAY.getValue() : this.getPlayStatus().getValue());
        ParcelUtils.writeToParcel(dest, this.getBizType());
        ParcelUtils.writeToParcel(dest, this.getIsInDb());
    }

    /**
     * The match is driven by the other message's ids. If its messageId is "-1", its localId is
     * compared case-insensitively with this localId; otherwise a non-empty messageId is compared
     * case-insensitively with this messageId. For example, other {messageId "-1", localId "ab12"}
     * equals this {localId "AB12"}.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof CTChatMessage) {
            if ("-1".equals(((CTChatMessage) o).getMessageId())) {
                if (!TextUtils.isEmpty(((CTChatMessage) o).getLocalId())) {
                    return ((CTChatMessage) o).getLocalId().equalsIgnoreCase(localId);
                }
            } else if (!TextUtils.isEmpty(((CTChatMessage) o).getMessageId())) {
                return ((CTChatMessage) o).getMessageId().equalsIgnoreCase(messageId);
            }
        }
        // Falls back to Object identity for non-messages, for an empty localId under messageId
        // "-1", and for an empty messageId.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Equal messages may share only their localId or only their messageId, so neither id can
        // go into the hash: every message hashes the same.
        return 0;
    }

    /**
     * Orders by receivedTime only. With this at 100 and o at 40, the difference 60 is positive and
     * gives 1; equal times give 0; a smaller time gives -1. A null argument also yields -1, so
     * this sorts before null.
     */
    @Override
    public int compareTo(CTChatMessage o) {
        int result = -1;
        if(o == null){
            return result;
        }

        if((receivedTime - o.getReceivedTime()) > 0){
            result = 1;
        }else if((receivedTime - o.getReceivedTime()) == 0){
            result = 0;
        }
        return result;
    }
}
