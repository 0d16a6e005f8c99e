/*
 * Holds one optional extra string for a chat message body and moves it through an Android Parcel:
 * writeToParcel writes it, and the Parcel constructor that CREATOR calls reads it back. The
 * remind, system and text message classes extend it but parcel only their own fields, so this
 * string travels only when a plain instance is parceled.
 */
package ctrip.android.imlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import ctrip.android.imlib.utils.ParcelUtils;

public class CTChatMessageContent implements Parcelable {
    private static final String TAG = CTChatMessageContent.class.getSimpleName();


    private String mDefaultExtend; //!< 附加字段



    public String getDefaultExtend() {
        return mDefaultExtend;
    }

    public void setDefaultExtend(String mDefaultExtend) {
        this.mDefaultExtend = mDefaultExtend;
    }

    /**
     * Protected, so only subclasses and this package can create an empty instance.
     */
    protected CTChatMessageContent() {

    }

    public CTChatMessageContent(Parcel in) {
        setDefaultExtend(ParcelUtils.readFromParcel(in));
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, mDefaultExtend);
    }
    public static final Creator<CTChatMessageContent> CREATOR = new Creator<CTChatMessageContent>() {

        public CTChatMessageContent createFromParcel(Parcel source) {
            return new CTChatMessageContent(source);
        }

        public CTChatMessageContent[] newArray(int size) {
            return new CTChatMessageContent[size];
        }
    };

}
