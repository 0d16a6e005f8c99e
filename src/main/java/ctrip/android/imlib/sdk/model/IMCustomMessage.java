/*
 * Wraps a custom message's content string and passes it through an Android Parcel, writing the
 * default extend value first and the content second, and reading them back in that same order.
 */
package ctrip.android.imlib.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import ctrip.android.imlib.sdk.utils.ParcelUtil;

/**
 * Custom content: a JSON string that the UI interprets (cards, AI answers, orders, ...).
 */
public class IMCustomMessage extends IMMessageContent {

    private String content;

    public IMCustomMessage() {
    }

    /**
     * The string is stored as given; nothing here parses or checks the JSON.
     */
    public static IMCustomMessage obtain(String content) {
        IMCustomMessage message = new IMCustomMessage();
        message.setContent(content);
        return message;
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
        ParcelUtil.writeToParcel(dest, getDefaultExtend());
        ParcelUtil.writeToParcel(dest, content);
    }

    public static final Parcelable.Creator<IMCustomMessage> CREATOR = new Creator<IMCustomMessage>() {

        @Override
        public IMCustomMessage createFromParcel(Parcel source) {
            return new IMCustomMessage(source);
        }

        @Override
        public IMCustomMessage[] newArray(int size) {
            return new IMCustomMessage[size];
        }
    };

    /**
     * Reads must follow writeToParcel's order. Reading content before the default extend value
     * would swap the two strings.
     */
    public IMCustomMessage(Parcel in) {
        setDefaultExtend(ParcelUtil.readFromParcel(in));
        content = ParcelUtil.readFromParcel(in);
    }
}
