/*
 * Chat user profile: id, nickname, portrait URL, gender, age, business type, extension and
 * location. It is filled with setters or rebuilt from a Parcel. The Parcel constructor and
 * writeToParcel share a fixed eight-value sequence, with gender carried as an int through
 * GenderType's getValue and fromValue.
 */
package com.ctrip.im.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ctrip.im.user.GenderType;
import com.ctrip.im.utils.ParcelUtils;

public class CTChatUserInfo implements Parcelable {

    private String userID;
    private String nick;
    private String portraitUrl;
    /**
     * May be null in memory, but writeToParcel never writes a null marker for it.
     */
    private GenderType gender;
    private int age;
    private int bizType;
    private String extend;
    private String location;

    /**
     * Leaves the strings and gender null and age and bizType at 0.
     */
    public CTChatUserInfo() {

    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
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

    public int getBizType() {
        return bizType;
    }

    public void setBizType(int bizType) {
        this.bizType = bizType;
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

    /**
     * Reads in writeToParcel's order: three strings, then age, gender and bizType as ints, then
     * extend and location. Because the three ints sit together, swapping two of them on one side
     * alone would feed the age into GenderType.fromValue.
     */
    public CTChatUserInfo(Parcel source) {
        setUserID(ParcelUtils.readFromParcel(source));
        setNick(ParcelUtils.readFromParcel(source));
        setPortraitUrl(ParcelUtils.readFromParcel(source));
        setAge(ParcelUtils.readIntFromParcel(source));
        setGender(GenderType.fromValue(ParcelUtils.readIntFromParcel(source)));
        setBizType(ParcelUtils.readIntFromParcel(source));
        setExtend(ParcelUtils.readFromParcel(source));
        setLocation(ParcelUtils.readFromParcel(source));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, userID);
        ParcelUtils.writeToParcel(dest, nick);
        ParcelUtils.writeToParcel(dest, portraitUrl);
        ParcelUtils.writeToParcel(dest, age);
        // A null gender is written as FEMALE's value, so the reader cannot tell an unset gender
        // from a stored FEMALE.
        ParcelUtils.writeToParcel(dest, gender == null ? GenderType.FEMALE.getValue() : gender.getValue());
        ParcelUtils.writeToParcel(dest, bizType);
        ParcelUtils.writeToParcel(dest, extend);
        ParcelUtils.writeToParcel(dest, location);
    }

    public static final Parcelable.Creator<CTChatUserInfo> CREATOR = new Parcelable.Creator<CTChatUserInfo>() {

        @Override
        public CTChatUserInfo createFromParcel(Parcel source) {
            return new CTChatUserInfo(source);
        }

        @Override
        public CTChatUserInfo[] newArray(int size) {
            return new CTChatUserInfo[size];
        }
    };

}
