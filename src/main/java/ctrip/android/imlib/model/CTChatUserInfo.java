/*
 * Holds a chat user's profile: id, nick, portrait URL, age, gender, business type, extend and
 * location. writeToParcel writes the eight values in a fixed order, mixing strings and ints. The
 * Parcel constructor that CREATOR calls reads them back in the same order, using the matching
 * string or int reader for each.
 */
package ctrip.android.imlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import ctrip.android.imlib.chatenum.GenderType;
import ctrip.android.imlib.utils.ParcelUtils;

public class CTChatUserInfo implements Parcelable {


    private String userID;     //!< 用户ID

    private String nick;       //!< 用户nick

    private String portraitUrl;     //!< 用户头像

    private int age;

    private GenderType gender;

    private int bizType;

    private String extend;

    private String location;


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
     * Each read must match its write in both order and kind: the fourth to sixth values (age,
     * gender value, bizType) are ints and the rest are strings. A mismatch would misread every
     * later field.
     */
    public CTChatUserInfo(Parcel in) {
        setUserID(ParcelUtils.readFromParcel(in));
        setNick(ParcelUtils.readFromParcel(in));
        setPortraitUrl(ParcelUtils.readFromParcel(in));
        setAge(ParcelUtils.readIntFromParcel(in));
        // The int stored for gender is turned back into a GenderType by GenderType.fromValue.
        setGender(GenderType.fromValue(ParcelUtils.readIntFromParcel(in)));
        setBizType(ParcelUtils.readIntFromParcel(in));
        setExtend(ParcelUtils.readFromParcel(in));
        setLocation(ParcelUtils.readFromParcel(in));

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
        // A null gender is written as GenderType.FEMALE's value, so a user with no gender set
        // comes back holding whatever fromValue returns for that value.
        ParcelUtils.writeToParcel(dest, gender == null ? GenderType.FEMALE.getValue() : gender.getValue());
        ParcelUtils.writeToParcel(dest, bizType);
        ParcelUtils.writeToParcel(dest, extend);
        ParcelUtils.writeToParcel(dest, location);
    }

    public static final Parcelable.Creator<CTChatUserInfo> CREATOR = new Creator() {
        public CTChatUserInfo createFromParcel(Parcel source) {
            return new CTChatUserInfo(source);
        }

        public CTChatUserInfo[] newArray(int size) {
            return new CTChatUserInfo[size];
        }
    };

}
