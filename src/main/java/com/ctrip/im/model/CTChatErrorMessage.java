/*
 * Error chat message holding a single content string. obtain is the public way to build one, and
 * its Parcelable form is just that one string.
 */
package com.ctrip.im.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ctrip.im.utils.ParcelUtils;

public class CTChatErrorMessage extends CTChatMessageContent {

    private String content;

    /**
     * Protected, so code outside this package and its subclasses must use obtain.
     */
    protected CTChatErrorMessage() {

    }

    public static CTChatErrorMessage obtain(String content) {

        CTChatErrorMessage retObj = new CTChatErrorMessage();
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
        // This one value is the whole parcel payload; the Parcel constructor reads it back through
        // setContent.
        ParcelUtils.writeToParcel(dest, content);
    }

    public static final Parcelable.Creator<CTChatErrorMessage> CREATOR = new Parcelable.Creator<CTChatErrorMessage>() {
        @Override
        public CTChatErrorMessage createFromParcel(Parcel source) {
            return new CTChatErrorMessage(source);
        }

        @Override
        public CTChatErrorMessage[] newArray(int size) {
            return new CTChatErrorMessage[size];
        }
    };

    public CTChatErrorMessage(Parcel source) {
        setContent(ParcelUtils.readFromParcel(source));
    }
}
