/*
 * Plain data holders for the message center: a list of services with their titles, icons and
 * new-message counts, plus the last message received.
 */
package ctrip.android.imkit.viewmodel;

import java.util.List;

public class MessageCenterInfoModel {
    public List<MessageInfo> messageInfoList;
    public Message lastMessage;

    public static class MessageInfo {
        public long MsgServiceID;
        public String MsgServiceTitle;
        public String MsgServiceIcon;
        public int NewCount;
        //特殊的MessageCenterBrand
        public int resId;

        public MessageInfo(){
        }

        /**
         * Each argument is copied into the field of the same meaning. The no-argument constructor
         * leaves all fields at their defaults.
         */
        public MessageInfo(long msgServiceID,String msgServiceTitle,String msgServiceIcon,int newCount,int resId){
            this.MsgServiceID = msgServiceID;
            this.MsgServiceTitle = msgServiceTitle;
            this.MsgServiceIcon = msgServiceIcon;
            this.NewCount = newCount;
            this.resId = resId;

        }
    }

    /**
     * Holds one message's service id, title, content, post time, id and business type.
     */
    public static class Message {
        public long MsgServiceID;
        public String Title;
        public String Content;
        public String PostTime;
        public long MsgID;
        public String BizType;
    }
}
