/*
 * Wraps one message that matched a search query as a result row and derives each shown value from
 * that message when asked. Session id and type come from the message's partner and conversation
 * type. Title and avatar are looked up through the user manager for single chats and through the
 * group manager for group chats. Hit ranges come from scanning the rendered body text for the
 * query, and records sort newest first by message timestamp.
 */
package ctrip.android.imlib.sdk.search;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.constant.MessageDirection;
import ctrip.android.imlib.sdk.manager.IMGroupManager;
import ctrip.android.imlib.sdk.manager.IMUserManager;
import ctrip.android.imlib.sdk.model.IMGroupInfo;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMUserInfo;
import ctrip.android.imlib.sdk.utils.IMLibUtil;
import ctrip.android.imlib.sdk.utils.MessageUtil;

import java.util.ArrayList;
import java.util.List;

public class IMMsgIndexRecord implements Comparable<IMMsgIndexRecord> {
    private String sessionId;
    /**
     * Hit count for this record; it is only written by setCount and read by getCount, not derived
     * from the message.
     */
    private long count;
    private ConversationType sessionType;
    private String displayText;
    private String displayTitle;
    private String displayAvatar;
    private long displayTime;
    /**
     * Cached hit ranges filled by getRecordHitInfo; a null or empty list counts as not yet
     * computed, so a query with no hits is rescanned on every call.
     */
    private List<IMRecordHitInfo> recordHitInfo;
    private IMMessage lastMessage;
    private String query;

    public IMMsgIndexRecord(IMMessage message, String query) {
        this.lastMessage = message;
        this.query = query;
    }

    public void setCount(long count) {
        this.count = count;
    }

    /**
     * record hit info (start:end), you can bold the text start to end of your spannable.
     */
    public List<IMRecordHitInfo> getRecordHitInfo() {
        // Body text is rebuilt on each call, so ranges are measured against the same string that
        // getDisplayText returns.
        String content = this.getDisplayText();
        if (TextUtils.isEmpty(this.getDisplayText())) {
            return null;
        }

        if (recordHitInfo == null || recordHitInfo.size() == 0) {
            recordHitInfo = new ArrayList<>();
            int lastIdx = 0;
            // Each search resumes at the end of the previous hit, so matches never overlap:
            // content "aaa" with query "aa" yields only [0,2].
            int index = content.indexOf(query);
            // The length check ends the loop at once for an empty query, which would otherwise
            // match at the same index forever.
            while (index != -1 && query.length() > 0) {
                // End is exclusive: content "IM and IM" with query "IM" gives [0,2] and [7,9].
                IMRecordHitInfo hitInfo = new IMRecordHitInfo(index, index + query.length());
                recordHitInfo.add(hitInfo);
                lastIdx = index + query.length();
                index = content.indexOf(query, lastIdx);
            }
        }
        return recordHitInfo;
    }

    /**
     * when query modified, you can call this method to clone the record hit infos.
     */
    public List<IMRecordHitInfo> cloneHitInfo() {
        List<IMRecordHitInfo> oldInfos = getRecordHitInfo();
        // A null result means the display text was empty; an empty list is returned instead so
        // callers need no null check.
        if (oldInfos == null) {
            return new ArrayList<>();
        }
        // Each range is copied into a new object, so callers can shift starts and ends for an
        // edited query without touching the cached list.
        List<IMRecordHitInfo> copyInfos = new ArrayList<>(oldInfos.size());
        for (IMRecordHitInfo info : getRecordHitInfo()) {
            copyInfos.add(new IMRecordHitInfo(info.start, info.end));
        }
        return copyInfos;
    }

    /**
     * hit record count
     */
    public long getCount() {
        return count;
    }

    /**
     * record hit lastMessage
     *
     */
    public IMMessage getLastMessage() {
        return lastMessage;
    }

    /**
     * record hit conversation's session id
     */
    public String getSessionId() {
        // Without a message the session id is an empty string.
        return lastMessage == null ? "" : lastMessage.getPartnerJId();
    }

    /**
     * record hit conversation type
     *
     */
    public ConversationType getSessionType() {
        // Without a message the type falls back to CHAT.
        return lastMessage == null ? ConversationType.CHAT : lastMessage.getConversationType();
    }

    /**
     * record hit display text
     */
    public String getDisplayText() {
        String displayText = "";
        if (lastMessage != null && lastMessage.getContent() != null) {
            // A SEND direction is passed to body rendering as the mine flag.
            boolean isMine = (lastMessage.getMessageDirection() == MessageDirection.SEND);
            displayText = MessageUtil.getXmppMessageBody(lastMessage, isMine);
        }
        return displayText;
    }

    /**
     * record hit conversation display title
     */
    public String getDisplayTitle() {
        // Only CHAT and GROUP_CHAT have a lookup; any other type, or a user or group not found,
        // gives an empty title.
        if (this.getSessionType() == ConversationType.CHAT) {
            IMUserInfo userInfo = IMUserManager.instance().userInfo(this.getSessionId());
            if (userInfo != null)
                return userInfo.getDisPlayPersonName();
        } else if (this.getSessionType() == ConversationType.GROUP_CHAT) {
            IMGroupInfo groupInfo = IMGroupManager.instance().groupInfoById(this.getSessionId());
            if (groupInfo != null)
                return groupInfo.getGroupName();
        }
        return "";
    }

    /**
     * record hit conversation display avatar
     */
    public String getDisplayAvatar() {
        // Same lookup as getDisplayTitle, returning the portrait URL of the user or group, or an
        // empty string.
        if (this.getSessionType() == ConversationType.CHAT) {
            IMUserInfo userInfo = IMUserManager.instance().userInfo(this.getSessionId());
            if (userInfo != null)
                return userInfo.getPortraitUrl();
        } else if (this.getSessionType() == ConversationType.GROUP_CHAT) {
            IMGroupInfo groupInfo = IMGroupManager.instance().groupInfoById(this.getSessionId());
            if (groupInfo != null)
                return groupInfo.getPortraitUri();
        }
        return "";
    }

    /**
     * record hit display time
     */
    public long getDisplayTime() {
        return lastMessage != null ? IMLibUtil.messageTimeStamp(lastMessage) : 0;
    }

    /**
     * query string
     */
    public String getQuery() {
        return query;
    }

    @Override
    public int compareTo(@NonNull IMMsgIndexRecord another) {
        // Arguments are swapped so newer messages come first: this at 200 and another at 100 gives
        // compare(100, 200) = -1, placing this before another.
        return Long.compare(IMLibUtil.messageTimeStamp(another.lastMessage), IMLibUtil.messageTimeStamp(lastMessage));
    }
}
