/*
 * Holds one string payload and moves it across a Parcel: writeToParcel writes the single field,
 * and the Parcel constructor, reached through CREATOR, reads it back into the same field.
 */
package ctrip.android.imlib.model;

import android.os.Parcel;

import ctrip.android.imlib.utils.ParcelUtils;

/**
 * Custom payload: a JSON string that the UI interprets (cards, AI answers, orders, ...).
 */
public class CTChatCustomMessage extends CTChatMessageContent {

    private String content;

    /**
     * Leaves content null; obtain or the Parcel constructor fills it.
     */
    protected CTChatCustomMessage() {
    }

    /**
     * Factory. The content is stored as given and may be null.
     */
    public static CTChatCustomMessage obtain(String content) {
        CTChatCustomMessage customMessage = new CTChatCustomMessage();
        customMessage.setContent(content);
        return customMessage;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This is the only item in the parcel, so the Parcel constructor must read exactly one
        // value back.
        ParcelUtils.writeToParcel(dest, content);
    }

    public static final Creator<CTChatCustomMessage> CREATOR = new Creator<CTChatCustomMessage>() {
        public CTChatCustomMessage createFromParcel(Parcel source) {
            return new CTChatCustomMessage(source);
        }

        public CTChatCustomMessage[] newArray(int size) {
            return new CTChatCustomMessage[size];
        }
    };

    public CTChatCustomMessage(Parcel in) {
        // Reads back the one value that writeToParcel wrote; the generic return type of
        // readFromParcel is inferred from the String parameter of setContent.
        setContent(ParcelUtils.readFromParcel(in));
    }
}
