package ctrip.android.imlib.sdk.db.entity;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Transient;

/**
 * A stored user profile.
 */
@Entity(nameInDb = "USER_INFO")
public class UserInfo {

    @Id(autoincrement = true)
    private Long id;
    private String userID;
    private String nickName;
    private String avatar;
    private int gender;
    private int age;
    private String lcoation;
    private String home;
    private String extend;
    private int userType;
    private int bizType;
    private int bizID;

    @Transient
    private ContactInfo contactInfo;

    @Generated
    public UserInfo(Long id, String userID, String nickName, String avatar, int gender, int age, String lcoation, String home, String extend, int userType, int bizType, int bizID) {
        this.id = id;
        this.userID = userID;
        this.nickName = nickName;
        this.avatar = avatar;
        this.gender = gender;
        this.age = age;
        this.lcoation = lcoation;
        this.home = home;
        this.extend = extend;
        this.userType = userType;
        this.bizType = bizType;
        this.bizID = bizID;
    }

    @Generated
    public UserInfo() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserID() {
        return this.userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getNickName() {
        return this.nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAvatar() {
        return this.avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getGender() {
        return this.gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getAge() {
        return this.age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getLcoation() {
        return this.lcoation;
    }

    public void setLcoation(String lcoation) {
        this.lcoation = lcoation;
    }

    public String getHome() {
        return this.home;
    }

    public void setHome(String home) {
        this.home = home;
    }

    public String getExtend() {
        return this.extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public int getUserType() {
        return this.userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public int getBizType() {
        return this.bizType;
    }

    public void setBizType(int bizType) {
        this.bizType = bizType;
    }

    public int getBizID() {
        return this.bizID;
    }

    public void setBizID(int bizID) {
        this.bizID = bizID;
    }

    public ContactInfo getContactInfo() {
        return this.contactInfo;
    }

    public void setContactInfo(ContactInfo contactInfo) {
        this.contactInfo = contactInfo;
    }
}
