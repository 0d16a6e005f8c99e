package ctrip.android.imlib.sdk.db.entity;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Generated;
import org.greenrobot.greendao.annotation.Id;

/**
 * A stored contact: nick name, avatar and the memo name and note the signed-in user gave the contact.
 */
@Entity(nameInDb = "CONTACT_INFO")
public class ContactInfo {

    @Id(autoincrement = true)
    private Long id;
    private String contactId;
    private String nickName;
    private String avatar;
    private String memoName;
    private String memoNote;
    private String gender;
    private String location;
    private String orig;
    private String tags;

    @Generated
    public ContactInfo(Long id, String contactId, String nickName, String avatar, String memoName, String memoNote, String gender, String location, String orig, String tags) {
        this.id = id;
        this.contactId = contactId;
        this.nickName = nickName;
        this.avatar = avatar;
        this.memoName = memoName;
        this.memoNote = memoNote;
        this.gender = gender;
        this.location = location;
        this.orig = orig;
        this.tags = tags;
    }

    @Generated
    public ContactInfo() {
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getContactId() {
        return this.contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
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

    public String getMemoName() {
        return this.memoName;
    }

    public void setMemoName(String memoName) {
        this.memoName = memoName;
    }

    public String getMemoNote() {
        return this.memoNote;
    }

    public void setMemoNote(String memoNote) {
        this.memoNote = memoNote;
    }

    public String getGender() {
        return this.gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getLocation() {
        return this.location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getOrig() {
        return this.orig;
    }

    public void setOrig(String orig) {
        this.orig = orig;
    }

    public String getTags() {
        return this.tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }
}
