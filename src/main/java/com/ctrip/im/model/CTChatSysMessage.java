/*
 * System chat message pairing a content string with a SysMessageType. The type is parcelled as its
 * int value and rebuilt with SysMessageType.fromValue, and a null type is written as the
 * SYS_DEFAULT value.
 */
package com.ctrip.im.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ctrip.im.chatenum.SysMessageType;
import com.ctrip.im.utils.ParcelUtils;

public class CTChatSysMessage extends CTChatMessageContent {

    private String content;

    private SysMessageType type;

    protected CTChatSysMessage() {

    }

    public static CTChatSysMessage obtain(String content, SysMessageType type) {

        CTChatSysMessage retObj = new CTChatSysMessage();
        retObj.setContent(content);
        retObj.setType(type);
        return retObj;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public SysMessageType getType() {
        return type;
    }

    public void setType(SysMessageType type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, content);
        // A null type is replaced by SYS_DEFAULT's value. After unparcelling, the type is whatever
        // fromValue maps that value to, rather than null.
        ParcelUtils.writeToParcel(dest, getType() == null ? SysMessageType.SYS_DEFAULT.getValue() : getType().getValue());
    }

    public static final Parcelable.Creator<CTChatSysMessage> CREATOR = new Parcelable.Creator<CTChatSysMessage>() {
        @Override
        public CTChatSysMessage createFromParcel(Parcel source) {
            return new CTChatSysMessage(source);
        }

        @Override
        public CTChatSysMessage[] newArray(int size) {
            return new CTChatSysMessage[size];
        }
    };

    public CTChatSysMessage(Parcel source) {
        setContent(ParcelUtils.readFromParcel(source));
        // Reads the int written second by writeToParcel and turns it back into an enum constant.
        setType(SysMessageType.fromValue(ParcelUtils.readIntFromParcel(source)));
    }
}
