/*
 * Holds one user's login and session values as twelve strings and carries them across Android
 * Parcels. Both directions go through ParcelUtils one field at a time. The Parcel constructor must
 * read the fields in exactly the order writeToParcel writes them, from userID first to sauth last.
 * CREATOR gives the framework a way to rebuild an instance from that constructor and to allocate
 * typed arrays.
 */
package com.ctrip.im.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ctrip.im.utils.ParcelUtils;

public class CTLoginInfo implements Parcelable {

    private String userID;

    private String password;

    private String auth;

    private String avatar;

    private String nickName;

    private String syscode;

    private String lang;

    private String cid;

    private String ctok;

    private String cver;

    private String sid;

    private String sauth;

    public CTLoginInfo() {
    }

    /**
     * Rebuilds an instance from a parcel produced by writeToParcel. Each readFromParcel call
     * consumes the next string in the stream, so a new field must be added at the same position
     * here and in writeToParcel. Otherwise every later field lands in the wrong setter.
     */
    public CTLoginInfo(Parcel in) {
        setUserID(ParcelUtils.readFromParcel(in));
        setPassword(ParcelUtils.readFromParcel(in));
        setAuth(ParcelUtils.readFromParcel(in));
        setAvatar(ParcelUtils.readFromParcel(in));
        setNickName(ParcelUtils.readFromParcel(in));
        setSyscode(ParcelUtils.readFromParcel(in));
        setLang(ParcelUtils.readFromParcel(in));
        setCid(ParcelUtils.readFromParcel(in));
        setCtok(ParcelUtils.readFromParcel(in));
        setCver(ParcelUtils.readFromParcel(in));
        setSid(ParcelUtils.readFromParcel(in));
        setSauth(ParcelUtils.readFromParcel(in));
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAuth() {
        return auth;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getSyscode() {
        return syscode;
    }

    public void setSyscode(String syscode) {
        this.syscode = syscode;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }


    public String getCtok() {
        return ctok;
    }

    public void setCtok(String ctok) {
        this.ctok = ctok;
    }

    public String getCver() {
        return cver;
    }

    public void setCver(String cver) {
        this.cver = cver;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getSauth() {
        return sauth;
    }

    public void setSauth(String sauth) {
        this.sauth = sauth;
    }

    /**
     * The framework calls createFromParcel and newArray, which forward to the typed helpers
     * readFromParcel and arrayOf. The helpers are ordinary methods of the anonymous class, not
     * part of the Creator interface.
     */
    public static final Creator<CTLoginInfo> CREATOR = new Creator() {
        public CTLoginInfo readFromParcel(Parcel in) {
            return new CTLoginInfo(in);
        }

        public CTLoginInfo[] arrayOf(int size) {
            return new CTLoginInfo[size];
        }

        @Override
        public Object createFromParcel(Parcel source) {
            return readFromParcel(source);
        }

        @Override
        public Object[] newArray(int size) {
            return arrayOf(size);
        }
    };

    @Override
    public int describeContents() {
        // Returns zero because only strings are written, with no file descriptors among them.
        return  0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, getUserID());
        ParcelUtils.writeToParcel(dest, getPassword());
        ParcelUtils.writeToParcel(dest, getAuth());
        ParcelUtils.writeToParcel(dest, getAvatar());
        ParcelUtils.writeToParcel(dest, getNickName());
        ParcelUtils.writeToParcel(dest, getSyscode());
        ParcelUtils.writeToParcel(dest, getLang());
        ParcelUtils.writeToParcel(dest, getCid());
        ParcelUtils.writeToParcel(dest, getCtok());
        ParcelUtils.writeToParcel(dest, getCver());
        ParcelUtils.writeToParcel(dest, getSid());
        ParcelUtils.writeToParcel(dest, getSauth());

    }
}
