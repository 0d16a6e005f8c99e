/*
 * Plain data holders for the message center: per-service entries with new-item counts plus one
 * latest message, filled by fastjson from the server response by matching field names.
 */
package ctrip.android.imkit.messagecenter;

import java.util.List;

public class MessageCenterInfoModel {
    public static class MessageInfo {
        public long MsgServiceID;
        public String MsgServiceIcon;
        public String MsgServiceTitle;
        public int NewCount;
        public int resId;

        public MessageInfo() {
        }

        public MessageInfo(long id, String title, String icon, int count, int resId) {
            this.MsgServiceID = id;
            this.MsgServiceTitle = title;
            this.MsgServiceIcon = icon;
            this.NewCount = count;
            this.resId = resId;
        }
    }

    public static class Message {
        public String BizType;
        public String Content;
        public long MsgID;
        public long MsgServiceID;
        public String PostTime;
        public String Title;
    }

    public MessageCenterInfoModel() {
    }

    /**
     * Both stay null when the response lacks the matching array; lastMessage is also left null
     * when the parser rejects it.
     */
    public List<MessageInfo> messageInfoList;
    public Message lastMessage;
}
