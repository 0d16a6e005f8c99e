/*
 * Reminder chat message carrying body text, the sender's nickname and a remindUserList string
 * whose format this class does not parse. It is built via obtain and parcelled as those three
 * strings in a fixed order.
 */
package com.ctrip.im.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ctrip.im.utils.ParcelUtils;

public class CTChatRemindMessage extends CTChatMessageContent {

    private String content;
    private String senderNickName;
    /**
     * Stored and parcelled as a single opaque string; no splitting or validation happens here.
     */
    private String remindUserList;

    public String getRemindUserList() {
        return remindUserList;
    }

    public void setRemindUserList(String remindUserList) {
        this.remindUserList = remindUserList;
    }

    public String getSenderNickName() {
        return senderNickName;
    }

    public void setSenderNickName(String senderNickName) {
        this.senderNickName = senderNickName;
    }

    /**
     * Protected, so code outside this package and its subclasses creates instances through obtain.
     */
    protected CTChatRemindMessage() {

    }

    /**
     * Sets all three fields through the setters; any argument may be null, since none is checked.
     */
    public static CTChatRemindMessage obtain(String content, String senderNickName, String remindUserList) {

        CTChatRemindMessage retObj = new CTChatRemindMessage();
        retObj.setContent(content);
        retObj.setSenderNickName(senderNickName);
        retObj.setRemindUserList(remindUserList);
        return retObj;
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

        // The Parcel constructor reads these three back in the same order. Reordering one side
        // alone would swap the nickname and the user list.
        ParcelUtils.writeToParcel(dest, content);
        ParcelUtils.writeToParcel(dest, senderNickName);
        ParcelUtils.writeToParcel(dest, remindUserList);
    }

    public static final Parcelable.Creator<CTChatRemindMessage> CREATOR = new Parcelable.Creator<CTChatRemindMessage>() {
        @Override
        public CTChatRemindMessage createFromParcel(Parcel source) {
            return new CTChatRemindMessage(source);
        }

        @Override
        public CTChatRemindMessage[] newArray(int size) {
            return new CTChatRemindMessage[size];
        }
    };

    public CTChatRemindMessage(Parcel source) {

        setContent(ParcelUtils.readFromParcel(source));
        setSenderNickName(ParcelUtils.readFromParcel(source));
        setRemindUserList(ParcelUtils.readFromParcel(source));

    }
}
