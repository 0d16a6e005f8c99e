/*
 * Represents one block-list entry between two accounts (from, to) with an integer status, and
 * converts it to and from a database row and an Android Parcel. create reads the current Cursor
 * row and writeToParcel flattens the three fields. CREATOR rebuilds them through the private
 * constructor.
 */
package com.ctrip.im.user;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class UserBlackList implements Parcelable{
    private String from;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    private String to;
    private int status;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order from, to, status must match the private Parcel constructor exactly.
        dest.writeString(from);
        dest.writeString(to);
        dest.writeInt(status);
    }

    public static final Parcelable.Creator<UserBlackList> CREATOR = new Parcelable.Creator<UserBlackList>() {
        public UserBlackList createFromParcel(Parcel in) {
            return new UserBlackList(in);
        }

        public UserBlackList[] newArray(int size) {
            return new UserBlackList[size];
        }
    };

    private UserBlackList(Parcel in){
        this.from = in.readString();
        this.to = in.readString();
        this.status = in.readInt();
    }

    public UserBlackList(){

    }

    /**
     * Column names carry a leading underscore, so a query must project _from, _to and _status; a
     * missing one throws IllegalArgumentException.
     */
    public static UserBlackList create(Cursor cursor){
        UserBlackList blackList = new UserBlackList();
        blackList.from = cursor.getString(cursor.getColumnIndexOrThrow("_from"));
        blackList.to = cursor.getString(cursor.getColumnIndexOrThrow("_to"));
        blackList.status = cursor.getInt(cursor.getColumnIndexOrThrow("_status"));
        return blackList;
    }
}
