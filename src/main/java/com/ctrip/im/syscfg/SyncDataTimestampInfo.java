/*
 * Holds one sync timestamp record (item id, data type, timestamp, last sync time, owner) and moves
 * it between a database row and an Android Parcel. A record is built either by create from the
 * current Cursor row or by CREATOR through the private Parcel constructor. writeToParcel is the
 * exact reverse of that constructor. Both time values are kept as the strings that were read,
 * without parsing.
 */
package com.ctrip.im.syscfg;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class SyncDataTimestampInfo implements Parcelable {
    private long dataItemId;
    private int dataType;
    private String timestamp;
    private String lastSyncTime;
    private String ownerId;

    public long getDataItemId() {
        return dataItemId;
    }

    public void setDataItemId(long dataItemId) {
        this.dataItemId = dataItemId;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(String lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public SyncDataTimestampInfo(){}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order (long, int, then three strings) is the contract with the Parcel constructor.
        // Parcel reads are positional, so swapping two lines here without the matching change
        // there makes every later field read the wrong bytes.
        dest.writeLong(dataItemId);
        dest.writeInt(dataType);
        dest.writeString(timestamp);
        dest.writeString(lastSyncTime);
        dest.writeString(ownerId);
    }

    public static final Parcelable.Creator<SyncDataTimestampInfo> CREATOR = new Parcelable.Creator<SyncDataTimestampInfo>() {
        public SyncDataTimestampInfo createFromParcel(Parcel in) {
            return new SyncDataTimestampInfo(in);
        }

        public SyncDataTimestampInfo[] newArray(int size) {
            return new SyncDataTimestampInfo[size];
        }
    };

    /**
     * Reached only through CREATOR, and reads the fields in the same order writeToParcel writes
     * them.
     */
    private SyncDataTimestampInfo(Parcel in){
        this.dataItemId = in.readLong();
        this.dataType = in.readInt();
        this.timestamp = in.readString();
        this.lastSyncTime = in.readString();
        this.ownerId = in.readString();
    }

    /**
     * Reads only the row the cursor is currently on, and neither moves nor closes it.
     * getColumnIndexOrThrow raises IllegalArgumentException when a column is absent, so the query
     * must project all five columns.
     */
    public static SyncDataTimestampInfo create(Cursor cursor){
        SyncDataTimestampInfo info = new SyncDataTimestampInfo();
        info.dataItemId = cursor.getLong(cursor.getColumnIndexOrThrow("data_item_id"));
        info.dataType = cursor.getInt(cursor.getColumnIndexOrThrow("data_type"));
        info.timestamp = cursor.getString(cursor.getColumnIndexOrThrow("timestamp"));
        info.lastSyncTime = cursor.getString(cursor.getColumnIndexOrThrow("last_sync_time"));
        info.ownerId = cursor.getString(cursor.getColumnIndexOrThrow("owner_id"));
        return info;
    }

    public static Parcelable.Creator<SyncDataTimestampInfo> getCreator() {
        return CREATOR;
    }
}
