/*
 * IMRemindMessage is message content for a reminder. It carries the reminder text, the sender's
 * nickname and the reminded JIDs, all held as plain strings. obtain fills all three values.
 * Parcelling writes content, then nickname, then JID list, and the Parcel constructor reads them
 * in that same order.
 */
package ctrip.android.imlib.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import ctrip.android.imlib.sdk.utils.ParcelUtil;

public class IMRemindMessage extends IMMessageContent {

    private static final String TAG = "IMRemindMessage";
    /**
     * Holds the reminded JIDs as one string; the getter and setter below name it the remind user
     * list.
     */
    private String remindJidList;
    private String senderNickName;
    /**
     * This String field hides nothing in the base class, which has no content field. It is
     * separate from IMMessage's content, which holds this object.
     */
    private String content;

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

    /**
     * Protected so that callers outside the class hierarchy and package build instances through
     * obtain or CREATOR.
     */
    protected IMRemindMessage() {
    }

    public static IMRemindMessage obtain(String content, String senderNickName, String remindJidList) {

        IMRemindMessage message = new IMRemindMessage();
        message.setContent(content);
        message.setSenderNickName(senderNickName);
        message.setRemindUserList(remindJidList);

        return message;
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

    /**
     * Writes three strings in a fixed order that IMRemindMessage(Parcel) reads back position for
     * position; changing one side alone swaps the values around.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtil.writeToParcel(dest, content);
        ParcelUtil.writeToParcel(dest, senderNickName);
        ParcelUtil.writeToParcel(dest, remindJidList);
    }

    public static final Parcelable.Creator<IMRemindMessage> CREATOR = new Creator<IMRemindMessage>() {

        @Override
        public IMRemindMessage createFromParcel(Parcel source) {
            return new IMRemindMessage(source);
        }

        @Override
        public IMRemindMessage[] newArray(int size) {
            return new IMRemindMessage[size];
        }
    };

    /**
     * Uses the setters rather than the fields, in the same content, nickname, list order as
     * writeToParcel.
     */
    public IMRemindMessage(Parcel in) {
        this.setContent(ParcelUtil.readFromParcel(in));
        this.setSenderNickName(ParcelUtil.readFromParcel(in));
        this.setRemindUserList(ParcelUtil.readFromParcel(in));
    }
}
