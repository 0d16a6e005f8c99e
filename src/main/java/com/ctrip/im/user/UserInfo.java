/*
 * Describes one chat user and moves it between a database row, an Android Parcel and callers. The
 * public constructor fills in defaults, and create overwrites them from the current Cursor row.
 * writeToParcel and the private Parcel constructor mirror each other field by field, with the two
 * enums stored as ints. The account string is set only at construction and is exposed through
 * getUserName, which passes it through AccountUtil.
 */
package com.ctrip.im.user;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.ctrip.im.user.GenderType;
import com.ctrip.im.utils.AccountUtil;

public class UserInfo implements Parcelable {
    /**
     * Age assigned by the name-only constructor; create replaces it with the stored column value.
     */
    public static final int DEFAULT_AGE = 99;
    private String account;
    private String avatar;
    private String nickName;
    private int age;
    private GenderType gender;
    private UserType type;
    private int bizType;
    private String homePage;
    private String location;
    private String extend;
    private int bizId;

    /**
     * Sets age 99, MALE, UserType.NORMAL and BizType.NORMAL (0). nickName, avatar and the other
     * strings stay null, and bizId stays 0.
     */
    public UserInfo(String name) {
        account = name;
        age = DEFAULT_AGE;
        gender = GenderType.MALE;
        type = UserType.NORMAL;
        bizType = BizType.NORMAL;
    }


    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * Returns the account after AccountUtil.parseBareName, not the raw stored value. There is no
     * setter for account.
     */
    public String getUserName() {
        return AccountUtil.parseBareName(account);
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public GenderType getGender() {
        return gender;
    }

    public void setGender(GenderType gender) {
        this.gender = gender;
    }

    public UserType getType() {
        return type;
    }

    public void setType(UserType type) {
        this.type = type;
    }

    public int getBizType() {
        return bizType;
    }

    public void setBizType(int bizType) {
        this.bizType = bizType;
    }

    public String getHomePage() {
        return homePage;
    }

    public void setHomePage(String homePage) {
        this.homePage = homePage;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor.
        dest.writeString(account);
        dest.writeString(nickName);
        dest.writeString(avatar);
        dest.writeInt(age);
        // Enums are written by ordinal and read back with fromValue. For UserType this round-trips
        // only because the declaration order matches the codes (NORMAL 0, AUTH 1, SYSTEM 2), so
        // reordering the constants would change the decoded type. A null gender or type throws
        // NullPointerException here.
        dest.writeInt(gender.ordinal());
        dest.writeInt(type.ordinal());
        dest.writeInt(bizType);
        dest.writeInt(bizId);
        dest.writeString(homePage);
        dest.writeString(location);
        dest.writeString(extend);
    }

    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    private UserInfo(Parcel in) {
        account = in.readString();
        nickName = in.readString();
        avatar = in.readString();
        age = in.readInt();
        gender = GenderType.fromValue(in.readInt());
        type = UserType.fromValue(in.readInt());
        bizType = in.readInt();
        bizId = in.readInt();
        homePage = in.readString();
        location = in.readString();
        extend = in.readString();
    }

    public static UserInfo create(Cursor cursor) {
        // The constructor defaults are overwritten by the columns below, and the account comes
        // from the name column. Column biz feeds bizId and biztype feeds bizType. Any absent
        // column throws IllegalArgumentException.
        UserInfo userInfo = new UserInfo(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        userInfo.nickName = cursor.getString(cursor.getColumnIndexOrThrow("nick"));
        userInfo.avatar = cursor.getString(cursor.getColumnIndexOrThrow("avatar"));
        userInfo.age = cursor.getInt(cursor.getColumnIndexOrThrow("age"));
        userInfo.gender = GenderType.fromValue(cursor.getInt(cursor.getColumnIndexOrThrow("gender")));
        userInfo.type = UserType.fromValue(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
        userInfo.bizId = cursor.getInt(cursor.getColumnIndexOrThrow("biz"));
        userInfo.bizType = cursor.getInt(cursor.getColumnIndexOrThrow("biztype"));
        userInfo.homePage = cursor.getString(cursor.getColumnIndexOrThrow("home"));
        userInfo.location = cursor.getString(cursor.getColumnIndexOrThrow("location"));
        userInfo.extend = cursor.getString(cursor.getColumnIndexOrThrow("extend"));

        return userInfo;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public int getBizID() {
        return bizId;
    }

    public void setBizID(int bizID) {
        this.bizId = bizID;
    }
}
