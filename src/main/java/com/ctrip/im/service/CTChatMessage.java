/*
 * Models one chat message and moves it through Android Parcels. The message holds server, local
 * and row ids, partner and sender ids, two timestamps, a content object, four enum states and an
 * extend string. writeToParcel first writes the runtime class name of the content; the Parcel
 * constructor loads that class by name before the other fields so ParcelUtils can rebuild the
 * content as that class. The two methods must keep the same field order. Equality treats "-1" as
 * an unassigned id and then matches on the other id.
 */
package com.ctrip.im.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.ctrip.im.chatenum.ConversationType;
import com.ctrip.im.chatenum.MessageDirection;
import com.ctrip.im.chatenum.MessageReceivedStatus;
import com.ctrip.im.chatenum.MessageSendStatus;
import com.ctrip.im.model.CTChatMessageContent;
import com.ctrip.im.utils.ParcelUtils;

public class CTChatMessage implements Parcelable {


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

    private String id;
    private String messageId;
    private String localId;
    private String partnerJId;
    private String senderJId;
    private ConversationType conversationType;
    private MessageDirection messageDirection;
    private long receivedTime;
    private long sentTime;
    private CTChatMessageContent content;
    private MessageSendStatus sendStatus;
    private MessageReceivedStatus receivedStatus;
    private String extend;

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

    public CTChatMessage() {
    }

    /**
     * Fills only the partner id, conversation type and content. The ids, extend and sender stay
     * null and both times stay 0. When the message is parcelled, the null direction and statuses
     * are written as their default values.
     */
    public static CTChatMessage obtain(String partnerJId, ConversationType conversationType, CTChatMessageContent content) {
        CTChatMessage message = new CTChatMessage();
        message.setPartnerJId(partnerJId);
        message.setConversationType(conversationType);
        message.setContent(content);
        return message;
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
     * The framework calls createFromParcel and newArray, which forward to the typed helpers
     * readFromParcel and arrayOf.
     */
    public static final Creator<CTChatMessage> CREATOR = new Creator() {
        public CTChatMessage readFromParcel(Parcel in) {
            return new CTChatMessage(in);
        }

        public CTChatMessage[] arrayOf(int size) {
            return new CTChatMessage[size];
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

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Reads in the exact order writeToParcel writes. The leading class name must be consumed first
     * so that the content, read later, can be rebuilt as that class.
     */
    public CTChatMessage(Parcel in) {
        // This string is null when the sender had no content.
        String className = ParcelUtils.readFromParcel(in);
        Class clazz = null;

        if (className != null) {
            try {
                // If the class cannot be loaded, the stack trace is printed, clazz stays null and
                // reading continues with the remaining fields.
                clazz = Class.forName(className);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        setId(ParcelUtils.readFromParcel(in));
        setMessageId(ParcelUtils.readFromParcel(in));
        setLocalId(ParcelUtils.readFromParcel(in));
        setPartnerJId(ParcelUtils.readFromParcel(in));
        setSenderJId(ParcelUtils.readFromParcel(in));
        // The two times are read with readLongFromParcel, matching the long values written for
        // them.
        setReceivedTime(ParcelUtils.readLongFromParcel(in));
        setSentTime(ParcelUtils.readLongFromParcel(in));
        // The content is read with the class resolved above; the cast assumes that class is a
        // CTChatMessageContent.
        setContent((CTChatMessageContent) (ParcelUtils.readFromParcel(in, clazz)));
        // Enums travel as their int values and are mapped back with fromValue. A state that was
        // null when written arrives as its default's value, for example the value of
        // ConversationType.normal, never as a null marker.
        setConversationType(ConversationType.fromValue(ParcelUtils.readIntFromParcel(in)));
        setMessageDirection(MessageDirection.fromValue(ParcelUtils.readIntFromParcel(in)));
        setReceivedStatus(MessageReceivedStatus.fromValue(ParcelUtils.readIntFromParcel(in)));
        setSendStatus(MessageSendStatus.fromValue(ParcelUtils.readIntFromParcel(in)));
        setExtend(ParcelUtils.readFromParcel(in));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Takes the runtime class, so a subclass of CTChatMessageContent is recorded by its own
        // name. It is written before every other field so the reader can resolve the class before
        // it reaches the content.
        String className = getContent() != null ? getContent().getClass().getName() : null;
        ParcelUtils.writeToParcel(dest, className);
        ParcelUtils.writeToParcel(dest, getId());
        ParcelUtils.writeToParcel(dest, getMessageId());
        ParcelUtils.writeToParcel(dest, getLocalId());
        ParcelUtils.writeToParcel(dest, getPartnerJId());
        ParcelUtils.writeToParcel(dest, getSenderJId());
        ParcelUtils.writeToParcel(dest, getReceivedTime());
        ParcelUtils.writeToParcel(dest, getSentTime());
        // The content goes after the two times, at the position where the constructor reads it
        // with the resolved class.
        ParcelUtils.writeToParcel(dest, getContent());
        // Each enum is written as an int. A null state is replaced by a default: normal, UNKNOW,
        // UNREAD or UNKNOWN respectively.
        ParcelUtils.writeToParcel(dest, getConversationType() == null ? ConversationType.normal.getValue() : getConversationType().getValue());
        ParcelUtils.writeToParcel(dest, getMessageDirection() == null ? MessageDirection.UNKNOW.getValue() : getMessageDirection().getValue());
        ParcelUtils.writeToParcel(dest, getReceivedStatus() == null ? MessageReceivedStatus.UNREAD.getValue() : getReceivedStatus().getValue());
        ParcelUtils.writeToParcel(dest, getSendStatus() == null ? MessageSendStatus.UNKNOWN.getValue() : getSendStatus().getValue());
        ParcelUtils.writeToParcel(dest, getExtend());

    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (o == null) return false;
        if (o instanceof CTChatMessage) {
            CTChatMessage other = (CTChatMessage) o;
            // "-1" marks an id that has not been assigned yet
            if ("-1".equals(other.getMessageId()) || "-1".equals(this.messageId))
                return other.getLocalId() != null && other.getLocalId().equalsIgnoreCase(this.localId);
            // Reached only when neither message id is "-1".
            if ("-1".equals(other.getLocalId()) || "-1".equals(this.localId))
                return other.getMessageId() != null && other.getMessageId().equalsIgnoreCase(this.messageId);
        }
        // Neither id is "-1", or o is not a message. Object.equals here is identity, which was
        // already ruled out above, so this yields false.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Equality may rest on either id, compared ignoring case, so no single field gives a
        // hash that stays consistent with equals.
        return 0;
    }

}
