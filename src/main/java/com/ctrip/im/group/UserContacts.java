/*
 * Holds one user-contact row, built from a Cursor by create or passed between processes as a
 * Parcel of five strings. writeToParcel and the private Parcel constructor share the order uid,
 * contactId, type, maxmtime, ext. create maps the userid and contacterid columns onto uid and
 * contactId.
 */
package com.ctrip.im.group;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class UserContacts implements Parcelable {

    private String uid;
    private String contactId;
    private String type;
    private String maxmtime;
    private String ext;

    /**
     * The Parcel constructor reads these five strings in this exact order, so any change must be
     * made in both places together.
     */
    public void writeToParcel(Parcel aDest, int aFlags) {
        aDest.writeString(this.uid);
        aDest.writeString(this.contactId);
        aDest.writeString(this.type);
        aDest.writeString(this.maxmtime);
        aDest.writeString(this.ext);
    }

    /**
     * A raw Creator, so createFromParcel and newArray return Object and delegate to the typed
     * helpers above them.
     */
    public static final Parcelable.Creator<UserContacts> CREATOR = new Parcelable.Creator() {
        public UserContacts readFromParcel(Parcel aIn) {
            return new UserContacts(aIn);
        }

        public UserContacts[] createArray(int i) {
            return new UserContacts[i];
        }

        @Override
        public Object createFromParcel(Parcel aIn) {
            return readFromParcel(aIn);
        }

        @Override
        public Object[] newArray(int aSize) {
            return createArray(aSize);
        }
    };

    /**
     * Reads the strings in writeToParcel's order; a mismatch would shift every later value into
     * the wrong field.
     */
    private UserContacts(Parcel aIn) {
        uid = aIn.readString();
        contactId = aIn.readString();
        type = aIn.readString();
        maxmtime = aIn.readString();
        ext = aIn.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the cursor's current row, so the caller must position it first; a missing column makes
     * getColumnIndexOrThrow throw IllegalArgumentException. Values are copied as strings with no
     * conversion.
     */
    public static UserContacts create(Cursor aCursor) {
        UserContacts userContact = new UserContacts();
        userContact.uid = aCursor.getString(aCursor
                .getColumnIndexOrThrow("userid"));
        userContact.contactId = aCursor.getString(aCursor
                .getColumnIndexOrThrow("contacterid"));
        userContact.type = aCursor.getString(aCursor.getColumnIndexOrThrow("type"));
        userContact.maxmtime = aCursor.getString(aCursor
                .getColumnIndexOrThrow("maxmtime"));
        userContact.ext = aCursor.getString(aCursor.getColumnIndexOrThrow("ext"));
        return userContact;
    }

    /**
     * Leaves every field null until it is set or filled by create.
     */
    public UserContacts() {
    }

    public String getUID() {
        return uid;
    }

    public void setUID(String aUID) {
        uid = aUID;
    }

    public String get_type() {
        return type;
    }

    public void set_type(String aType) {
        type = aType;
    }

    public String get_maxmtime() {
        return maxmtime;
    }

    public void set_maxmtime(String aMaxmtime) {
        maxmtime = aMaxmtime;
    }

    public String getcontactID() {
        return contactId;
    }

    public void setcontactID(String aContactId) {
        contactId = aContactId;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String aExt) {
        ext = aExt;
    }
}
