/*
 * Plain text chat message holding one content string, built through obtain and parcelled as that
 * single string.
 */
package com.ctrip.im.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ctrip.im.utils.ParcelUtils;

public class CTChatTextMessage extends CTChatMessageContent {

    private String content;

    /**
     * Protected, so code outside this package and its subclasses creates instances through obtain.
     */
    protected CTChatTextMessage() {

    }

    public static CTChatTextMessage obtain(String content) {

        CTChatTextMessage retObj = new CTChatTextMessage();
        retObj.setContent(content);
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
        // The content string is the entire parcel payload; the Parcel constructor reads it back
        // through setContent.
        ParcelUtils.writeToParcel(dest, content);
    }

    public static final Parcelable.Creator<CTChatTextMessage> CREATOR = new Parcelable.Creator<CTChatTextMessage>() {
        @Override
        public CTChatTextMessage createFromParcel(Parcel source) {
            return new CTChatTextMessage(source);
        }

        @Override
        public CTChatTextMessage[] newArray(int size) {
            return new CTChatTextMessage[size];
        }
    };

    /**
     * Public, unlike the no-argument constructor, so any code holding a Parcel positioned at this
     * payload can build one directly.
     */
    public CTChatTextMessage(Parcel source) {
        setContent(ParcelUtils.readFromParcel(source));
    }

}
