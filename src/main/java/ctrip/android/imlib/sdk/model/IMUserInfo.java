/*
 * A serializable bean for one user's profile, combined with the signed-in user's own contact entry
 * for that user. Callers set fields one by one. getDisPlayPersonName is the only logic: it chooses
 * between the contact's memo name, the nick name and a masked form of the id to produce the label
 * shown for the user.
 */
package ctrip.android.imlib.sdk.model;

import ctrip.android.imlib.chatenum.GenderType;
import ctrip.android.imlib.sdk.db.entity.ContactInfo;
import ctrip.android.imlib.sdk.utils.StringUtil;

import java.io.Serializable;

/**
 * A user's profile: id, nick name, avatar, gender, age, location and extension JSON, with the user's contact info (memo name and note).
 */
public class IMUserInfo implements Serializable {

    private String userID;
    private String nick;
    private String portraitUrl;
    private GenderType gender;
    private int age;
    private String location;
    private int bizType;
    private String extend;
    /**
     * Null unless a caller attaches the contact record; getDisPlayPersonName tolerates null here.
     */
    private ContactInfo contactInfo;

    public IMUserInfo() {
    }

    /**
     * The memo name the signed-in user gave this user, else the nick name, else the user id masked.
     */
    public String getDisPlayPersonName() {
        // A memo name counts only when it is non-null and non-empty. For example, memo "" with
        // nick "Ann" falls through and returns "Ann".
        if (contactInfo != null && contactInfo.getMemoName() != null && !contactInfo.getMemoName().isEmpty()) {
            return contactInfo.getMemoName();
        }
        // With no memo and a null or empty nick, the raw id is never shown; it goes through
        // StringUtil.encryptUID instead, even when userID itself is null.
        return nick != null && !nick.isEmpty() ? nick : StringUtil.encryptUID(userID);
    }


    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getPortraitUrl() {
        return portraitUrl;
    }

    public void setPortraitUrl(String portraitUrl) {
        this.portraitUrl = portraitUrl;
    }

    public GenderType getGender() {
        return gender;
    }

    public void setGender(GenderType gender) {
        this.gender = gender;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getBizType() {
        return bizType;
    }

    public void setBizType(int bizType) {
        this.bizType = bizType;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public ContactInfo getContactInfo() {
        return contactInfo;
    }

    public void setContactInfo(ContactInfo contactInfo) {
        this.contactInfo = contactInfo;
    }

}
