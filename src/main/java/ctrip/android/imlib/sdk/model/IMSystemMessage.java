/*
 * IMSystemMessage is system message content: text, a MessageType, a "see" string and a session id
 * (sid). It serves as IMSessionMessageContent by returning sid from getSessionId. obtain sets the
 * text and type. Parcelling writes content, the type's int value, see and sid in that order, and
 * the Parcel constructor reads them back in the same order.
 */
package ctrip.android.imlib.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import ctrip.android.imlib.sdk.constant.MessageType;
import ctrip.android.imlib.sdk.utils.ParcelUtil;

public class IMSystemMessage extends IMMessageContent implements IMSessionMessageContent {

    private static final String TAG = "IMTextMessage";
    private String content;
    private MessageType type;
    private String see;
    private String sid;

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    /**
     * Returns the same value as getSid.
     */
    @Override
    public String getSessionId() {
        return sid;
    }

    @Override
    public String getSee() {
        return see;
    }

    public void setSee(String see) {
        this.see = see;
    }

    protected IMSystemMessage() {
    }

    /**
     * Sets the text only; type, see and sid stay null.
     */
    protected IMSystemMessage(String content) {
        setContent(content);
    }

    public static IMSystemMessage obtain(String content, MessageType type) {

        IMSystemMessage message = new IMSystemMessage();
        message.setContent(content);
        message.setType(type);

        return message;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public MessageType getType() {
        return type;
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A null type is written as the value of MessageType.UNKNOW, so the reader always finds an int
     * in the second position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtil.writeToParcel(dest, content);
        ParcelUtil.writeToParcel(dest,
                getType() == null ? MessageType.UNKNOW.getValue() : getType()
                        .getValue());
        ParcelUtil.writeToParcel(dest, see);
        ParcelUtil.writeToParcel(dest, sid);
    }

    public static final Creator<IMSystemMessage> CREATOR = new Creator<IMSystemMessage>() {

        @Override
        public IMSystemMessage createFromParcel(Parcel source) {
            return new IMSystemMessage(source);
        }

        @Override
        public IMSystemMessage[] newArray(int size) {
            return new IMSystemMessage[size];
        }
    };

    /**
     * Reads in the order writeToParcel wrote: content, type, see, sid.
     */
    public IMSystemMessage(Parcel in) {
        this.setContent(ParcelUtil.readFromParcel(in));

        Integer typeVal = ParcelUtil.readIntFromParcel(in);
        // A null int from the parcel becomes 0 before lookup, so typeOfValue always gets a
        // primitive value.
        this.setType(MessageType.typeOfValue(typeVal == null ? 0 : typeVal));
        this.setSee(ParcelUtil.readFromParcel(in));
        this.setSid(ParcelUtil.readFromParcel(in));
    }
}
