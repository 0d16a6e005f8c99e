/*
 * Holds one conversation row of a chat list: participant IDs, title and avatar, unread count, last
 * message, and flags such as blocked, top and reminder. It also holds the operator's status and
 * category. compareTo puts top conversations first and then sorts each group by last activity
 * time, newest first. getAreaType uses the same two inputs to pick a section name. Equality goes
 * by partner ID alone, and clone gives a shallow copy, so copies share the same string and enum
 * values.
 */
package ctrip.android.imkit.viewmodel;

import android.text.TextUtils;

import ctrip.android.imlib.sdk.utils.StringUtil;

import java.util.Calendar;

public class ChatListModel implements Cloneable, Comparable<ChatListModel>
{
    /**
     * 会话类型
     */
    private String type;

    private String title;
    private String nickName;
    private String avatarUrl;

    /**
     * createTime is stored as given; only lastActivityTime drives ordering and sections.
     */
    private String createTime;
    /**
     * Kept as a string but read as epoch milliseconds through StringUtil.toLong by compareTo and
     * getAreaType.
     */
    private String lastActivityTime;
    private boolean isBlock = false;
    /**
     * 未读信息的条数
     */
    private int unReadCount = 0;
    private String message;
    /**
     * 会话标签
     */
    private String conversationTag;
    /**
     * 主用户ID
     */
    private String ownerId;
    /**
     * 子用户ID
     */
    private String partnerId;

    private boolean remindMe = false;

    /**
     * Read by compareTo and getAreaType; setting it moves the row into the top group and the
     * "topchat" section.
     */
    private boolean isTop = false;

    private boolean needSender = true;

    /**
     * These string fields start as empty strings rather than null, unlike title, message, msgID or
     * threadId.
     */
    private String trace_code ="";

    private String serviceTitle ="";

    private String batchCode ="";

    private String requestID ="";

    private String msgID;

    private String threadId;
    private String threadLinkUrl;
    private String threadSubTitle;

    private String bizType ="";
    /**
     * conversationBizType is an int kept separately from the string bizType; both are stored as
     * given.
     */
    private int conversationBizType;

    private String linkUrl ="";
    private String postTime = "";

    /**
     * Both display flags default to true until a setter turns them off.
     */
    private boolean showUnreadDot = true;
    private boolean listV3DividerShow = true;
    /**
     * Both stay null until set; nothing in this class derives them from other fields.
     */
    private ChatOPStatus opStatus;
    private ChatOPCategory opCategory;

    public ChatOPStatus getOpStatus() {
        return opStatus;
    }

    public void setOpStatus(ChatOPStatus opStatus) {
        this.opStatus = opStatus;
    }

    public ChatOPCategory getOpCategory() {
        return opCategory;
    }

    public void setOpCategory(ChatOPCategory opCategory) {
        this.opCategory = opCategory;
    }


    public boolean isShowUnreadDot() {
        return showUnreadDot;
    }

    public void setShowUnreadDot(boolean showUnreadDot) {
        this.showUnreadDot = showUnreadDot;
    }

    public boolean isListV3DividerShow() {
        return listV3DividerShow;
    }

    public void setListV3DividerShow(boolean listV3DividerShow) {
        this.listV3DividerShow = listV3DividerShow;
    }


    /**
     * 会话标签
     */
    public String getConversationTag()
    {
        return conversationTag;
    }

    /**
     * 会话标签
     * 
     * @param conversationTag
     */
    public void setConversationTag(String conversationTag)
    {
        this.conversationTag = conversationTag;
    }

    /**
     * 主用户ID
     */
    public String getOwnerId()
    {
        return ownerId;
    }

    /**
     * 主用户ID
     * 
     * @param ownerId
     */
    public void setOwnerId(String ownerId)
    {
        this.ownerId = ownerId;
    }

    /**
     * 子用户ID
     */
    public String getPartnerId()
    {
        return partnerId;
    }

    /**
     * 子用户ID
     * 
     * @param partnerId
     */
    public void setPartnerId(String partnerId)
    {
        this.partnerId = partnerId;
    }

    /**
     * 会话类型
     */
    public String getType()
    {
        return type;
    }

    /**
     * 会话类型
     * 
     * @param type
     */
    public void setType(String type)
    {
        this.type = type;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getAvatarUrl()
    {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl)
    {
        this.avatarUrl = avatarUrl;
    }

    public String getCreateTime()
    {
        return createTime;
    }

    public void setCreateTime(String createTime)
    {
        this.createTime = createTime;
    }

    /**
     * 对话最后的活跃时间
     */
    public String getLastActivityTime()
    {
        return lastActivityTime;
    }

    /**
     * 对话最后的活跃时间
     * 
     * @param lastActivityTime
     */
    public void setLastActivityTime(String lastActivityTime)
    {
        this.lastActivityTime = lastActivityTime;
    }

    /**
     * 是否被拉黑
     */
    public boolean isBlock()
    {
        return isBlock;
    }

    /**
     * 是否被拉黑
     * 
     * @param isBlock
     */
    public void setBlock(boolean isBlock)
    {
        this.isBlock = isBlock;
    }

    /**
     * 未读信息的条数
     */
    public int getUnReadCount()
    {
        return unReadCount;
    }

    /**
     * 未读信息的条数
     * 
     * @param unReadCount
     */
    public void setUnReadCount(int unReadCount)
    {
        this.unReadCount = unReadCount;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getThreadLinkUrl() {
        return threadLinkUrl;
    }

    public void setThreadLinkUrl(String threadLinkUrl) {
        this.threadLinkUrl = threadLinkUrl;
    }

    public String getThreadSubTitle() {
        return threadSubTitle;
    }

    /**
     * Wraps non-empty input in parentheses, so "abc" is stored as "(abc)"; null or empty input is
     * stored unchanged. The wrapping is not idempotent: passing the stored value back in gives
     * "((abc))".
     */
    public void setThreadSubTitle(String threadSubTitle) {
        if(!TextUtils.isEmpty(threadSubTitle)){
            threadSubTitle = "(" + threadSubTitle + ")";
        }
        this.threadSubTitle = threadSubTitle;
    }

    /**
     * Two models are equal when their partner IDs match ignoring case, for example "P1" and "p1".
     * This model's partnerId must be non-null. Any other object falls back to identity comparison.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof ChatListModel)
        {
            ChatListModel compare = (ChatListModel) obj;
            return this.getPartnerId().equalsIgnoreCase(compare.getPartnerId());
        }
        else
        {
            return super.equals(obj);
        }
    }

    /**
     * Object.clone copies every field shallowly, so the copy shares strings and enum references.
     * Since the class implements Cloneable, Object.clone does not throw here.
     */
    @Override
    public ChatListModel clone() throws CloneNotSupportedException
    {
        ChatListModel chatListModel = null;
        try
        {
            chatListModel = (ChatListModel) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
        }
        // Returns null if cloning failed; the declared exception never leaves this method.
        return chatListModel;
    }

    /**
     * 置顶优先，其次按最后活跃时间倒序
     */
    @Override
    public int compareTo(ChatListModel another) {
        // Top rows come first; within the top and non-top groups, a larger lastActivityTime sorts
        // earlier. Example: both not top, this = 200 and another = 100 gives Long.compare(100,
        // 200) = -1, so this row comes first.
        if (isTop()) {
            if (another.isTop()) {
                // The arguments are reversed, with another first, to give newest-first order.
                return Long.compare(StringUtil.toLong(another.lastActivityTime),
                        StringUtil.toLong(lastActivityTime));
            } else {
                // A top row always precedes a non-top row, whatever the times.
                return -1;
            }
        } else if (another.isTop()) {
            return 1;
        } else {
            return Long.compare(StringUtil.toLong(another.lastActivityTime),
                    StringUtil.toLong(lastActivityTime));
        }
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public boolean isRemindMe() {
        return remindMe;
    }

    public void setRemindMe(boolean remindMe) {
        this.remindMe = remindMe;
    }

    public boolean isNeedSender() {
        return needSender;
    }

    public void setNeedSender(boolean needSender) {
        this.needSender = needSender;
    }

    public String getTrace_code() {
        return trace_code;
    }

    public void setTrace_code(String trace_code) {
        this.trace_code = trace_code;
    }

    public String getBatchCode() {
        return batchCode;
    }

    public void setBatchCode(String batchCode) {
        this.batchCode = batchCode;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getBizType() {
        return bizType;
    }

    public void setBizType(String bizType) {
        this.bizType = bizType;
    }

    public String getRequestID() {
        return requestID;
    }

    public void setRequestID(String requestID) {
        this.requestID = requestID;
    }

    public String getMsgID() {
        return msgID;
    }

    public void setMsgID(String msgID) {
        this.msgID = msgID;
    }

    public String getPostTime() {
        return postTime;
    }

    public void setPostTime(String postTime) {
        this.postTime = postTime;
    }

    public String getServiceTitle() {
        return serviceTitle;
    }

    public void setServiceTitle(String serviceTitle) {
        this.serviceTitle = serviceTitle;
    }

    public int getConversationBizType() {
        return conversationBizType;
    }

    /**
     * Business type of the session
     */
    public void setConversationBizType(int conversationBizType) {
        this.conversationBizType = conversationBizType;
    }


    public boolean isTop() {
        return isTop;
    }

    public void setTop(boolean top) {
        isTop = top;
    }



    /**
     * Picks a section name: "topchat" for top rows, and "lastestchat" when the last activity is
     * strictly later than one calendar month before now. Otherwise it returns "otherchat". The
     * local variable type shadows the conversation-type field.
     */
    public String getAreaType() {
        String type = "otherchat";

        if (isTop) {
            type = "topchat";
        } else {
            Calendar calendar = Calendar.getInstance();
            // Calendar.add moves back one calendar month, not a fixed number of days, using the
            // default time zone.
            calendar.add(Calendar.MONTH, -1);
            long startTimmStamp = calendar.getTimeInMillis();
            if (StringUtil.toLong(getLastActivityTime()) > startTimmStamp) {
                type = "lastestchat";
            } else {
                type = "otherchat";
            }
        }
        return type;
    }

}
