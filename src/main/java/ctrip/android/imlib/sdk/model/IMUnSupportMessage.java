/*
 * Stands in for a message whose type has no dedicated content class, so the raw body and numeric
 * type survive storage and transport. obtain builds one in memory. writeToParcel and the Parcel
 * constructor move it across process boundaries, and the two must agree on field order.
 */
package ctrip.android.imlib.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import ctrip.android.imlib.sdk.utils.ParcelUtil;

/**
 * Content of a message type this version can't show; keeps the raw body and type code.
 */
public class IMUnSupportMessage extends IMMessageContent {

    private String content;
    private int messageType;

    public IMUnSupportMessage() {
    }

    /**
     * Fills both fields in one call; there is no check, so content may be null and messageType any
     * int.
     */
    public static IMUnSupportMessage obtain(String content, int messageType) {
        IMUnSupportMessage message = new IMUnSupportMessage();
        message.setContent(content);
        message.setMessageType(messageType);
        return message;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order written here is the default extension, content, then the type. The Parcel
        // constructor reads the same three in the same order, so a field added to one method must
        // be added at the same position in the other.
        ParcelUtil.writeToParcel(dest, getDefaultExtend());
        ParcelUtil.writeToParcel(dest, content);
        ParcelUtil.writeToParcel(dest, messageType);
    }

    public static final Parcelable.Creator<IMUnSupportMessage> CREATOR = new Creator<IMUnSupportMessage>() {

        @Override
        public IMUnSupportMessage createFromParcel(Parcel source) {
            return new IMUnSupportMessage(source);
        }

        @Override
        public IMUnSupportMessage[] newArray(int size) {
            return new IMUnSupportMessage[size];
        }
    };

    public IMUnSupportMessage(Parcel in) {
        setDefaultExtend(ParcelUtil.readFromParcel(in));
        content = ParcelUtil.readFromParcel(in);
        // The type is read back with the int reader, matching the int written last in
        // writeToParcel.
        messageType = ParcelUtil.readIntFromParcel(in);
    }
}
