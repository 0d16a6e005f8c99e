/*
 * Carries a plain text message body as one string: obtain builds it from the text, writeToParcel
 * writes that string, and the Parcel constructor reached through CREATOR reads it back.
 */
package ctrip.android.imlib.model;

import android.os.Parcel;

import ctrip.android.imlib.utils.ParcelUtils;

public class CTChatTextMessage extends CTChatMessageContent {
    private static final String TAG = CTChatTextMessage.class.getSimpleName();


    private String content;


    protected CTChatTextMessage() {

    }

    protected CTChatTextMessage(String content) {
        setContent(content);
    }

    /**
     * Builds through the empty constructor and the setter, so a null text is kept as is.
     */
    public static CTChatTextMessage obtain(String content) {
        CTChatTextMessage textMessage = new CTChatTextMessage();
        textMessage.setContent(content);
        return textMessage;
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
        ParcelUtils.writeToParcel(dest, content);
    }

    /**
     * Android finds this through the field name CREATOR on the concrete class, so it shadows the
     * base class's creator and rebuilds a text message, not a plain content object.
     */
    public static final Creator<CTChatTextMessage> CREATOR = new Creator() {
        public CTChatTextMessage createFromParcel(Parcel source) {
            return new CTChatTextMessage(source);
        }

        public CTChatTextMessage[] newArray(int size) {
            return new CTChatTextMessage[size];
        }
    };

    public CTChatTextMessage(Parcel in) {
        setContent(ParcelUtils.readFromParcel(in));
    }

}
