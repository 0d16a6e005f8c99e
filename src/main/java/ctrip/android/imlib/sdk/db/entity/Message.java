package ctrip.android.imlib.sdk.db.entity;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;

/**
 * A stored chat message: ids, conversation, sender and receiver, type, body, time and its read, send and sync state.
 */
@Entity(nameInDb = "MESSAGE")
public class Message {

    @Id(autoincrement = true)
    private Long id;
    private String name;
    private String conversationID;
    private String localID;
    private String messageID;
    private String msgFrom;
    private String msgTo;
    private int bizType;
    private long timestamp;
    private String msgType;
    private int isRead;
    private int status;
    private int ioType;
    private String msgBody;
    private String subject;
    private String threadID;
    private String mediaOriginPath;
    private String mediaThumbPath;
    private String mediaThumbWidth;
    private String mediaThumbHeight;
    private int needSync;
    private int delFlag;
    private int receiptStatus;
    private long receiptTime;

    @Generated
    public Message(Long id, String name, String conversationID, String localID, String messageID, String msgFrom, String msgTo, int bizType, long timestamp, String msgType, int isRead, int status, int ioType, String msgBody, String subject, String threadID, String mediaOriginPath, String mediaThumbPath, String mediaThumbWidth, String mediaThumbHeight, int needSync, int delFlag, int receiptStatus, long receiptTime) {
        this.id = id;
        this.name = name;
        this.conversationID = conversationID;
        this.localID = localID;
        this.messageID = messageID;
        this.msgFrom = msgFrom;
        this.msgTo = msgTo;
        this.bizType = bizType;
        this.timestamp = timestamp;
        this.msgType = msgType;
        this.isRead = isRead;
        this.status = status;
        this.ioType = ioType;
        this.msgBody = msgBody;
        this.subject = subject;
        this.threadID = threadID;
        this.mediaOriginPath = mediaOriginPath;
        this.mediaThumbPath = mediaThumbPath;
        this.mediaThumbWidth = mediaThumbWidth;
        this.mediaThumbHeight = mediaThumbHeight;
        this.needSync = needSync;
        this.delFlag = delFlag;
        this.receiptStatus = receiptStatus;
        this.receiptTime = receiptTime;
    }

    @Generated
    public Message() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getConversationID() {
        return this.conversationID;
    }

    public void setConversationID(String conversationID) {
        this.conversationID = conversationID;
    }

    public String getLocalID() {
        return this.localID;
    }

    public void setLocalID(String localID) {
        this.localID = localID;
    }

    public String getMessageID() {
        return this.messageID;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    public String getMsgFrom() {
        return this.msgFrom;
    }

    public void setMsgFrom(String msgFrom) {
        this.msgFrom = msgFrom;
    }

    public String getMsgTo() {
        return this.msgTo;
    }

    public void setMsgTo(String msgTo) {
        this.msgTo = msgTo;
    }

    public int getBizType() {
        return this.bizType;
    }

    public void setBizType(int bizType) {
        this.bizType = bizType;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getMsgType() {
        return this.msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public int getIsRead() {
        return this.isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getIoType() {
        return this.ioType;
    }

    public void setIoType(int ioType) {
        this.ioType = ioType;
    }

    public String getMsgBody() {
        return this.msgBody;
    }

    public void setMsgBody(String msgBody) {
        this.msgBody = msgBody;
    }

    public String getSubject() {
        return this.subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getThreadID() {
        return this.threadID;
    }

    public void setThreadID(String threadID) {
        this.threadID = threadID;
    }

    public String getMediaOriginPath() {
        return this.mediaOriginPath;
    }

    public void setMediaOriginPath(String mediaOriginPath) {
        this.mediaOriginPath = mediaOriginPath;
    }

    public String getMediaThumbPath() {
        return this.mediaThumbPath;
    }

    public void setMediaThumbPath(String mediaThumbPath) {
        this.mediaThumbPath = mediaThumbPath;
    }

    public String getMediaThumbWidth() {
        return this.mediaThumbWidth;
    }

    public void setMediaThumbWidth(String mediaThumbWidth) {
        this.mediaThumbWidth = mediaThumbWidth;
    }

    public String getMediaThumbHeight() {
        return this.mediaThumbHeight;
    }

    public void setMediaThumbHeight(String mediaThumbHeight) {
        this.mediaThumbHeight = mediaThumbHeight;
    }

    public int getNeedSync() {
        return this.needSync;
    }

    public void setNeedSync(int needSync) {
        this.needSync = needSync;
    }

    public int getDelFlag() {
        return this.delFlag;
    }

    public void setDelFlag(int delFlag) {
        this.delFlag = delFlag;
    }

    public int getReceiptStatus() {
        return this.receiptStatus;
    }

    public void setReceiptStatus(int receiptStatus) {
        this.receiptStatus = receiptStatus;
    }

    public long getReceiptTime() {
        return this.receiptTime;
    }

    public void setReceiptTime(long receiptTime) {
        this.receiptTime = receiptTime;
    }
}
