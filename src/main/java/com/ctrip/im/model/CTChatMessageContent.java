/*
 * Base type for every chat message payload. It has no fields and writes nothing to a Parcel, so
 * each subclass supplies its own writeToParcel, Parcel constructor and CREATOR.
 */
package com.ctrip.im.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CTChatMessageContent implements Parcelable {

    protected CTChatMessageContent() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    /**
     * Unparcelling through this CREATOR yields an empty base instance, never a subclass.
     */
    public static final Parcelable.Creator<CTChatMessageContent> CREATOR = new Parcelable.Creator<CTChatMessageContent>() {
        @Override
        public CTChatMessageContent createFromParcel(Parcel source) {
            return new CTChatMessageContent(source);
        }

        @Override
        public CTChatMessageContent[] newArray(int size) {
            return new CTChatMessageContent[size];
        }
    };

    public CTChatMessageContent(Parcel source) {
    }
}
