/*
 * IMMessageContent is the base type for message content and is Parcelable on its own. It writes
 * and reads only defaultExtend, a single string. The content subclasses shown parcel their own
 * fields through their own writeToParcel and Parcel constructors.
 */
package ctrip.android.imlib.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import ctrip.android.imlib.sdk.utils.ParcelUtil;

public class IMMessageContent implements Parcelable {

    private static final String TAG = "IMMessageContent";

    private String defaultExtend;

    public String getDefaultExtend() {
        return defaultExtend;
    }

    public void setDefaultExtend(String extend) {
        this.defaultExtend = extend;
    }

    /**
     * Protected, so plain instances are made by subclasses or by CREATOR from a Parcel.
     */
    protected IMMessageContent() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtil.writeToParcel(dest, defaultExtend);
    }

    /**
     * Returns false here; none of the subclasses shown override it.
     */
    public boolean canTranslate() {
        return false;
    }

    public static final Creator<IMMessageContent> CREATOR = new Creator<IMMessageContent>() {

        @Override
        public IMMessageContent createFromParcel(Parcel source) {
            return new IMMessageContent(source);
        }

        @Override
        public IMMessageContent[] newArray(int size) {
            return new IMMessageContent[size];
        }
    };

    /**
     * Reads back the single string that writeToParcel wrote.
     */
    public IMMessageContent(Parcel in) {
        this.setDefaultExtend(ParcelUtil.readFromParcel(in));
    }
}
