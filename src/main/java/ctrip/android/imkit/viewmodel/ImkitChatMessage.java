/*
 * Wraps an IM SDK message with view-side state for the chat list: the bound session ID, timestamp
 * display flags, sender info, group and pinning flags, special-UI markers and a holder status
 * cache. Instances are built from a plain IMMessage by parse, or by copy, which only forwards to
 * parse. parse copies the SDK fields and leaves every view-side field at its default. Equality
 * defers to the parent type except for the same-reference case, and clone exposes the inherited
 * copy publicly.
 */
package ctrip.android.imkit.viewmodel;

import android.util.SparseArray;

import ctrip.android.imkit.dependent.ChatUserManager;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imlib.sdk.model.IMMessage;

public class ImkitChatMessage extends IMMessage implements Cloneable {
    private String bindSessionId;//会话ID
    /**
     * Defaults to true, so a message built by parse is a timestamp candidate until a caller clears
     * it; shouldShowTimeStamp below starts false and stays false until set.
     */
    private boolean needTimeStamp = true;//本条消息判断是否需要显示时间戳
    private boolean shouldShowTimeStamp = false;//本条消息判断是否显示时间戳的标记

    public void setBindSessionId(String sessionId) {
        this.bindSessionId = sessionId;
    }

    public String getBindSessionId() {
        return this.bindSessionId;
    }

    public boolean isNeedTimeStamp() {
        return needTimeStamp;
    }

    public void setNeedTimeStamp(boolean needTimeStamp) {
        this.needTimeStamp = needTimeStamp;
    }

    public boolean isShouldShowTimeStamp() {
        return shouldShowTimeStamp;
    }


    public void setShouldShowTimeStamp(boolean shouldShowTimeStamp) {
        this.shouldShowTimeStamp = shouldShowTimeStamp;
    }

    private ChatUserManager.ChatUserInfo userInfo;

    public void setUserInfo(ChatUserManager.ChatUserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public ChatUserManager.ChatUserInfo getUserInfo() {
        return userInfo;
    }

    private boolean isLeader;

    public boolean isLeader() {
        return this.isLeader;
    }

    public void setLeader(boolean leader) {
        isLeader = leader;
    }

    private boolean isGroupChat;
    public boolean isGroupChat() {
        return this.isGroupChat;
    }
    public void setGroupChat(boolean groupChat) {
        this.isGroupChat=groupChat;
    }

    private boolean stayOnTop;
    public boolean isStayOnTop() {
        return stayOnTop;
    }
    public void setStayOnTop(boolean stayOnTop) {
        this.stayOnTop=stayOnTop;
    }

    public enum SpecialUIMsgType {
        SPEECH,//机器人语音转写结果消息
        EBK_CARD// 换单卡片
    }

    //标志位,不为null表示此消息是特殊消息
    public SpecialUIMsgType msgType = null;
    //机器人语音转写状态
    public int speechStatus = -1;

    /**
     * Public and mutable. It starts at 0, and the cache below stays null until a caller assigns
     * one.
     */
    public int currentHolderStatus = 0;
    public SparseArray<Object> currentHolderStatusCache;

    public static ImkitChatMessage copy(IMMessage message) {
        return ImkitChatMessage.parse(message);
    }

    /**
     * Copies the SDK fields one by one from the given message into a new instance; a null message
     * throws NullPointerException at the log call. Fields not set here, including every view-side
     * one, keep their defaults, e.g. needTimeStamp true, speechStatus -1 and msgType null.
     */
    public static ImkitChatMessage parse(IMMessage message) {
        LogUtil.d("ImkitChatMessage parse & messageid = " + message.getMessageId());
        ImkitChatMessage chatMessage = new ImkitChatMessage();
        chatMessage.setId(message.getId());
        chatMessage.setSendStatus(message.getSendStatus());
        chatMessage.setReceivedTime(message.getReceivedTime());
        chatMessage.setContent(message.getContent());
        chatMessage.setConversationType(message.getConversationType());
        chatMessage.setExtend(message.getExtend());
        chatMessage.setLocalId(message.getLocalId());
        chatMessage.setMessageDirection(message.getMessageDirection());
        chatMessage.setMessageId(message.getMessageId());
        chatMessage.setPartnerJId(message.getPartnerJId());
        chatMessage.setPlayStatus(message.getPlayStatus());
        chatMessage.setReceivedStatus(message.getReceivedStatus());
        chatMessage.setSenderJId(message.getSenderJId());
        chatMessage.setThreadId(message.getThreadId());
        chatMessage.setSentTime(message.getSentTime());
        chatMessage.setBizType(message.getBizType());
        chatMessage.setInDb(message.getIsInDb());
        chatMessage.setFromTCP(message.getFromTCP());

        return chatMessage;
    }


    @Override
    public boolean equals(Object o) {
        // Returns true for the same reference without asking the parent; any other object is
        // judged by IMMessage equality.
        return o == this ? o == this : super.equals(o);
    }

    /**
     * Delegates to the parent's clone and makes it public, so callers outside the hierarchy can
     * copy a message.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }


}
