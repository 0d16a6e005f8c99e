/*
 * Carries one system configuration entry (numeric type, string value, description, last update
 * time) between a database row and an Android Parcel. create fills it from the current Cursor row
 * and writeToParcel flattens it. CREATOR rebuilds it through the private constructor, which reads
 * the fields back in the same order.
 */
package com.ctrip.im.syscfg;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class SystemConfigurationInfo implements Parcelable {
    private int type;
    private String value;
    private String description;
    private String lastUpdateTime;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(String lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
    
    public SystemConfigurationInfo(){}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order int, string, string, string must stay identical to the private Parcel
        // constructor, because any mismatch shifts every following value.
        dest.writeInt(type);
        dest.writeString(value);
        dest.writeString(description);
        dest.writeString(lastUpdateTime);
    }

    public static final Parcelable.Creator<SystemConfigurationInfo> CREATOR = new Parcelable.Creator<SystemConfigurationInfo>() {
        public SystemConfigurationInfo createFromParcel(Parcel in) {
            return new SystemConfigurationInfo(in);
        }

        public SystemConfigurationInfo[] newArray(int size) {
            return new SystemConfigurationInfo[size];
        }
    };

    private SystemConfigurationInfo(Parcel in){
        this.type = in.readInt();
        this.value = in.readString();
        this.description = in.readString();
        this.lastUpdateTime = in.readString();
    }

    /**
     * Expects the cursor to be positioned on a row already, and leaves it there. All four columns
     * must be in the projection; otherwise getColumnIndexOrThrow throws IllegalArgumentException
     * before any object is returned.
     */
    public static SystemConfigurationInfo create(Cursor cursor){
        SystemConfigurationInfo info = new SystemConfigurationInfo();
        info.type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
        info.value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
        info.description = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        info.lastUpdateTime = cursor.getString(cursor.getColumnIndexOrThrow("last_update_time"));
        return info;
    }

    /**
     * Returns the same static CREATOR instance each time, not a new one.
     */
    public static Parcelable.Creator<SystemConfigurationInfo> getCreator() {
        return CREATOR;
    }
}
