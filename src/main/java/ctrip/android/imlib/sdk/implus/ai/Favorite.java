/*
 * Holds one favorited agent and lets Android pass it between components as a Parcelable.
 * writeToParcel writes the six fields in a fixed order, and the Parcel constructor reads them back
 * in that same order; CREATOR calls that constructor to rebuild instances. Reordering either side
 * without the other would put values into the wrong fields.
 */
package ctrip.android.imlib.sdk.implus.ai;

import android.os.Parcel;
import android.os.Parcelable;

public class Favorite implements Parcelable {

    /***** 收藏的客服信息接口响应 ******/
    public String agentUid;
    public String empCode;
    public String avator;
    public String nickName;
    public String agentStatus;
    public double positiveRate;

    public Favorite() {
    }

    /**
     * The order must match writeToParcel: five strings, then the double.
     */
    public Favorite(Parcel source) {
        agentUid = source.readString();
        empCode = source.readString();
        avator = source.readString();
        nickName = source.readString();
        agentStatus = source.readString();
        positiveRate = source.readDouble();
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(agentUid);
        parcel.writeString(empCode);
        parcel.writeString(avator);
        parcel.writeString(nickName);
        parcel.writeString(agentStatus);
        parcel.writeDouble(positiveRate);
    }

    /**
     * Android uses this to rebuild a Favorite from a parcel and to allocate arrays of them.
     */
    public static final Creator<Favorite> CREATOR = new Creator<Favorite>() {
        public Favorite createFromParcel(Parcel source) {
            return new Favorite(source);
        }
        public Favorite[] newArray(int size) {
            return new Favorite[size];
        }
    };
}
