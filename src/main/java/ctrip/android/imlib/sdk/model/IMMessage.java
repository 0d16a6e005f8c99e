/*
 * IMMessage holds one chat message: its ids, the partner and sender, times, content, and the
 * direction, send, receive and play statuses. It moves between components as a Parcelable.
 * writeToParcel writes the content's class name first and then every field in a fixed order. The
 * Parcel constructor reads the same order back and uses that class name to rebuild the right
 * IMMessageContent subclass. Two messages are equal when they share a usable localId or messageId.
 * compareTo orders messages by messageId when both have one, and by receivedTime otherwise.
 */
package ctrip.android.imlib.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.constant.MessageDirection;
import ctrip.android.imlib.sdk.constant.MessagePlayStatus;
import ctrip.android.imlib.sdk.constant.MessageReceivedStatus;
import ctrip.android.imlib.sdk.constant.MessageSendStatus;
import ctrip.android.imlib.sdk.utils.IMLibUtil;
import ctrip.android.imlib.sdk.utils.ParcelUtil;

public class IMMessage implements Parcelable, Comparable<IMMessage> {

    public void setNeedSync(int needSync) {
        this.needSync = needSync;
    }

    public int getNeedSync() {
        return needSync;
    }

    private String localId;

    private String id;

    private String messageId;

    private String partnerJId;

    private String senderJId;

    private long receivedTime;

    private long sentTime;

    private String threadId;

    private String extend;

    private IMMessageContent content;

    private ConversationType conversationType;

    private MessageDirection messageDirection;

    private MessageSendStatus sendStatus;

    private MessageReceivedStatus receivedStatus;

    private MessagePlayStatus playStatus;

    private String bizType;
    /**
     * isInDb, isFromTCP and needSync are plain ints set and read through their accessors and
     * carried through the parcel; the shown code gives them no meaning beyond that.
     */
    private int isInDb;
    private int isFromTCP;

    private long tcpSendTime;

    /**
     * Starts at 0 and is the last value written to and read from the parcel.
     */
    private int needSync = 0;

    private long httpInQueueTime;

    public int getFromTCP() {
        return isFromTCP;
    }

    public void setFromTCP(int isFromTCP) {
        this.isFromTCP = isFromTCP;
    }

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

    /**
     * Only the partner, conversation type and content are set here; every other field stays null
     * or zero until a setter fills it.
     */
    public static IMMessage obtain(String targetId, ConversationType type,
                                   IMMessageContent content) {

        IMMessage message = new IMMessage();
        message.setPartnerJId(targetId);
        message.setConversationType(type);
        message.setContent(content);

        return message;
    }

    /**
     * get conversation type
     *
     * @return conversation type
     */
    public ConversationType getConversationType() {
        return conversationType;
    }

    /**
     * set conversation type
     *
     * @param conversationType
     */
    public void setConversationType(ConversationType conversationType) {
        this.conversationType = conversationType;
    }

    /**
     * get message direction
     *
     * @return messageDirection
     */
    public MessageDirection getMessageDirection() {
        return messageDirection;
    }

    /**
     * set message direction
     *
     * @param messageDirection
     */
    public void setMessageDirection(MessageDirection messageDirection) {
        this.messageDirection = messageDirection;
    }

    /**
     * when message received , get time of receiving message
     *
     * @return receive message time
     */
    public long getReceivedTime() {
        return receivedTime;
    }

    /**
     * when message received , set time of receiving message
     *
     * @param receivedTime
     */
    public void setReceivedTime(long receivedTime) {
        this.receivedTime = receivedTime;
    }

    /**
     * when message sended , get time of sending message
     *
     * @return send message time
     */
    public long getSentTime() {
        return sentTime;
    }

    /**
     * when message sended , set time of sending message
     *
     * @param sentTime
     */
    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    /**
     * get message content
     *
     * @return IMMessageContent
     */
    public IMMessageContent getContent() {
        return content;
    }

    /**
     * set message content
     *
     * @param content
     */
    public void setContent(IMMessageContent content) {
        this.content = content;
    }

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

    public long getTcpSendTimeTime() {
        return tcpSendTime;
    }

    public void setTcpSendTimeTime(long tcpSendTime) {
        this.tcpSendTime = tcpSendTime;
    }

    public long getHttpInQueueTime() {
        return httpInQueueTime;
    }

    public void setHttpInQueueTime(long httpInQueueTime) {
        this.httpInQueueTime = httpInQueueTime;
    }

    /**
     * The order of writes here must match the order of reads in IMMessage(Parcel) exactly; a new
     * field has to go in at the same position in both, or every later value is read into the wrong
     * field.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The content's class name goes first so the reader can load that class before it reaches
        // the content itself; a message without content writes null here.
        ParcelUtil.writeToParcel(out, getContent() != null ? getContent()
                .getClass().getName() : null);

        ParcelUtil.writeToParcel(out, getId());

        ParcelUtil.writeToParcel(out, getMessageId());

        ParcelUtil.writeToParcel(out, getLocalId());

        ParcelUtil.writeToParcel(out, getPartnerJId());

        ParcelUtil.writeToParcel(out, getSenderJId());

        ParcelUtil.writeToParcel(out, getReceivedTime());

        ParcelUtil.writeToParcel(out, getSentTime());

        // Content is written in the ninth position, after the two times, and is read back in the
        // same place.
        ParcelUtil.writeToParcel(out, getContent());

        // Null enum fields are not written as null; each is written as the value of a default
        // constant (NORMAL, UNKNOW, UNREAD, UNKNOWN, UNPLAY) and read back through that enum's
        // lookup method.
        ParcelUtil.writeToParcel(out,
                getConversationType() == null ? ConversationType.NORMAL
                        .getValue()
                        : getConversationType().getValue());

        ParcelUtil.writeToParcel(out,
                getMessageDirection() == null ? MessageDirection.UNKNOW
                        .getValue() : getMessageDirection().getValue());

        ParcelUtil.writeToParcel(out,
                getReceivedStatus() == null ? MessageReceivedStatus.UNREAD
                        .getValue() : getReceivedStatus().getValue());

        ParcelUtil.writeToParcel(out,
                getSendStatus() == null ? MessageSendStatus.UNKNOWN.getValue()
                        : getSendStatus().getValue());

        ParcelUtil.writeToParcel(out, getThreadId());

        ParcelUtil.writeToParcel(out, getExtend());

        ParcelUtil.writeToParcel(out,
                getPlayStatus() == null ? MessagePlayStatus.UNPLAY.getValue()
                        : getPlayStatus().getValue());

        ParcelUtil.writeToParcel(out, getBizType());
        ParcelUtil.writeToParcel(out, getIsInDb());
        ParcelUtil.writeToParcel(out, getFromTCP());
        ParcelUtil.writeToParcel(out, getNeedSync());
    }

    /**
     * Used by obtain and by code that fills the fields through setters; needSync is the only field
     * given a value here.
     */
    public IMMessage() {

    }

    /**
     * Android uses this creator to rebuild messages and message arrays from a Parcel.
     */
    public static final Parcelable.Creator<IMMessage> CREATOR = new Creator<IMMessage>() {

        @Override
        public IMMessage createFromParcel(Parcel source) {
            return new IMMessage(source);
        }

        @Override
        public IMMessage[] newArray(int size) {
            return new IMMessage[size];
        }
    };

    /**
     * Reads the values in the order writeToParcel wrote them, starting with the content class
     * name.
     */
    public IMMessage(Parcel in) {
        String contentName = ParcelUtil.readFromParcel(in);
        Class<?> contentClass = null;
        // If the named class cannot be loaded, the stack trace is printed, contentClass stays null
        // and reading goes on with the remaining fields.
        try {
            contentClass = (contentName == null ? null : Class
                    .forName(contentName));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        this.setId(ParcelUtil.readFromParcel(in));

        this.setMessageId(ParcelUtil.readFromParcel(in));

        this.setLocalId(ParcelUtil.readFromParcel(in));

        this.setPartnerJId(ParcelUtil.readFromParcel(in));

        this.setSenderJId(ParcelUtil.readFromParcel(in));

        this.setReceivedTime(ParcelUtil.readLongFromParcel(in));

        this.setSentTime(ParcelUtil.readLongFromParcel(in));

        // The content is read with the class loaded above and cast to IMMessageContent.
        this.setContent((IMMessageContent) ParcelUtil
                .readFromParcel(in, contentClass));

        // Each status arrives as an int and is turned back into its enum by that enum's lookup
        // method.
        this.setConversationType(ConversationType.typeOfValue(ParcelUtil
                .readIntFromParcel(in)));

        this.setMessageDirection(MessageDirection.directionOfValue(ParcelUtil
                .readIntFromParcel(in)));

        this.setReceivedStatus(MessageReceivedStatus
                .statusOfValue(ParcelUtil.readIntFromParcel(in)));

        this.setSendStatus(MessageSendStatus.statusOfValue(ParcelUtil
                .readIntFromParcel(in)));

        this.setThreadId(ParcelUtil.readFromParcel(in));

        this.setExtend(ParcelUtil.readFromParcel(in));

        this.setPlayStatus(MessagePlayStatus.statusOfValue(ParcelUtil
                .readIntFromParcel(in)));

        this.setBizType(ParcelUtil.readFromParcel(in));

        this.setInDb(ParcelUtil.readIntFromParcel(in));

        this.setFromTCP(ParcelUtil.readIntFromParcel(in));
        this.setNeedSync(ParcelUtil.readIntFromParcel(in));
    }

    /**
     * Equality holds if both localIds pass IMLibUtil.effectiveID and match ignoring case, or if
     * both messageIds do. For example, localIds "ab1" and "AB1" make two messages equal even when
     * their messageIds differ. In any other case Object.equals decides, so the result is true only
     * for the same instance.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;

        if (obj instanceof IMMessage) {
            IMMessage msg = (IMMessage) obj;
            if ((IMLibUtil.effectiveID(msg.getLocalId()) && IMLibUtil.effectiveID(localId) && msg.getLocalId().equalsIgnoreCase(localId))
                    || (IMLibUtil.effectiveID(msg.getMessageId()) && IMLibUtil.effectiveID(messageId) && msg.getMessageId().equalsIgnoreCase(messageId)))
                return true;
        }

        return super.equals(obj);
    }

    /**
     * Because of this, hash-based collections put every message in the same bucket, and each
     * lookup falls back to calling equals on each entry.
     */
    @Override
    public int hashCode() {
        // Equal messages may share only their localId or only their messageId, so neither id can
        // go into the hash: every message hashes the same.
        return 0;
    }

    /**
     * Returns -1 for a null argument, so this message sorts ahead of null.
     */
    @Override
    public int compareTo(IMMessage another) {
        int result = -1;
        if (another == null) return result;

        // When both messageIds are usable, the shorter id sorts first and ids of equal length
        // compare as strings. For example, "99" against "100" gives 2 - 3 = -1, the same order as
        // their numbers.
        if (IMLibUtil.effectiveID(messageId) && IMLibUtil.effectiveID(another.messageId)) {
            result = messageId.length() == another.messageId.length() ? messageId.compareTo(another.messageId) : messageId.length() - another.messageId.length();
        } else {
            // Without two usable messageIds, order falls to receivedTime: later gives 1, equal
            // gives 0, and earlier keeps the starting -1.
            if (receivedTime - another.getReceivedTime() > 0)
                result = 1;
            else if (receivedTime - another.getReceivedTime() == 0)
                result = 0;
        }

        return result;
    }
}
