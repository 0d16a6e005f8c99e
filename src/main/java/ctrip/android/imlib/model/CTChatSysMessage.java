/*
 * Carries a system message body made of a text and a SysMessageType. obtain builds one in memory,
 * and writeToParcel stores the text and then the type's int value. The Parcel constructor reads
 * them back in that order and turns the int back into a type through SysMessageType.fromValue.
 */
package ctrip.android.imlib.model;

import android.os.Parcel;

import ctrip.android.imlib.chatenum.SysMessageType;
import ctrip.android.imlib.utils.ParcelUtils;

public class CTChatSysMessage extends CTChatMessageContent {
    private static final String TAG = "CTChatTextMessage";


    private String content;
    private SysMessageType type;

    protected CTChatSysMessage() {

    }

    /**
     * Sets only the text, so the type stays null until setType is called.
     */
    protected CTChatSysMessage(String content) {
        setContent(content);
    }

    public static CTChatSysMessage obtain(String content, SysMessageType type) {
        CTChatSysMessage sysMessage = new CTChatSysMessage();
        sysMessage.setContent(content);
        sysMessage.setType(type);
        return sysMessage;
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
        // A null type is written as SysMessageType.SYS_DEFAULT's value, so after a round trip the
        // copy holds whatever fromValue returns for that value instead of null.
        ParcelUtils.writeToParcel(dest, getType() == null ? SysMessageType.SYS_DEFAULT.getValue() : getType().getValue());
    }

    public static final Creator<CTChatSysMessage> CREATOR = new Creator() {
        public Object createFromParcel(Parcel source) {
            return new CTChatSysMessage(source);
        }

        public Object[] newArray(int size) {
            return new CTChatSysMessage[size];
        }
    };

    public CTChatSysMessage(Parcel in) {
        setContent(ParcelUtils.readFromParcel(in));
        setType(SysMessageType.fromValue(ParcelUtils.readIntFromParcel(in)));
    }
}
