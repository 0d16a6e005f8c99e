/*
 * Carries a reminder message body made of three strings: the text, the sender's nick name, and a
 * remind list kept in remindJidList. Callers build one with obtain, and Android rebuilds a copy
 * through CREATOR, which calls the Parcel constructor. That constructor must read the three
 * strings in the same order that writeToParcel writes them.
 */
package ctrip.android.imlib.model;

import android.os.Parcel;

import ctrip.android.imlib.utils.ParcelUtils;

public class CTChatRemindMessage extends CTChatMessageContent {
    private static final String TAG = CTChatRemindMessage.class.getSimpleName();


    private String content;
    private String senderNickName;
    /**
     * Read and written through getRemindUserList and setRemindUserList, and kept as one string
     * that nothing here splits.
     */
    private String remindJidList;

    public String getRemindUserList() {
        return remindJidList;
    }

    public void setRemindUserList(String remindUserList) {
        this.remindJidList = remindUserList;
    }

    public String getSenderNickName() {
        return senderNickName;
    }

    public void setSenderNickName(String senderNickName) {
        this.senderNickName = senderNickName;
    }

    protected CTChatRemindMessage() {

    }

    /**
     * Fills an empty instance through the setters, and nothing checks the arguments, so a null is
     * stored as given.
     */
    public static CTChatRemindMessage obtain(String content, String senderNickName, String remindUserList) {
        CTChatRemindMessage remindMessage = new CTChatRemindMessage();
        remindMessage.setContent(content);
        remindMessage.setSenderNickName(senderNickName);
        remindMessage.setRemindUserList(remindUserList);
        return remindMessage;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The order content, senderNickName, remindJidList is the wire order, so adding or moving
        // a field means changing the Parcel constructor to match.
        ParcelUtils.writeToParcel(dest, content);
        ParcelUtils.writeToParcel(dest, senderNickName);
        ParcelUtils.writeToParcel(dest, remindJidList);

    }

    public static final Creator<CTChatRemindMessage> CREATOR = new Creator<CTChatRemindMessage>() {
        public CTChatRemindMessage createFromParcel(Parcel source) {
            return new CTChatRemindMessage(source);
        }

        public CTChatRemindMessage[] newArray(int size) {
            return new CTChatRemindMessage[size];
        }
    };

    public CTChatRemindMessage(Parcel in) {
        setContent(ParcelUtils.readFromParcel(in));
        setSenderNickName(ParcelUtils.readFromParcel(in));
        setRemindUserList(ParcelUtils.readFromParcel(in));
    }

}
