/*
 * Holds one user's IM login identity and session credentials and flattens them into an Android
 * Parcel so they can travel in one. Getters and setters manage twelve string fields. writeToParcel
 * writes them through ParcelUtils in a fixed order, and the Parcel constructor reads them back in
 * that same order. CREATOR calls that constructor to rebuild instances.
 */
package ctrip.android.imlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import ctrip.android.imlib.utils.ParcelUtils;

public class CTLoginInfo implements Parcelable {

    /**
     * The parcel order differs from this declaration order; writeToParcel defines the order that
     * counts.
     */
    private String userID;
    private String nickName;
    private String avatar;
    private String lang;
    private String auth;
    private String syscode;
    private String cid;
    private String sid;
    private String ctok;
    private String cver;
    private String sauth;

    /**
     * Although declared last, it is written to the parcel second, right after userID.
     */
    private String password;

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

    @Override
    public int describeContents() {
        // Returns 0 because only strings are written and no file descriptors are embedded.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This sequence is the wire format: userID, password, auth, avatar, nickName, syscode,
        // lang, cid, ctok, cver, sid, sauth. The Parcel constructor must read in exactly this
        // order. Adding, removing or reordering a field here without the same change there shifts
        // every later value into the wrong field.
        ParcelUtils.writeToParcel(dest, this.userID);
        ParcelUtils.writeToParcel(dest, this.password);
        ParcelUtils.writeToParcel(dest, this.auth);
        ParcelUtils.writeToParcel(dest, this.avatar);
        ParcelUtils.writeToParcel(dest, this.nickName);
        ParcelUtils.writeToParcel(dest, this.syscode);
        ParcelUtils.writeToParcel(dest, this.lang);
        ParcelUtils.writeToParcel(dest, this.cid);
        ParcelUtils.writeToParcel(dest, this.ctok);
        ParcelUtils.writeToParcel(dest, this.cver);
        ParcelUtils.writeToParcel(dest, this.sid);
        ParcelUtils.writeToParcel(dest, this.sauth);
    }

    /**
     * Every field stays null until set.
     */
    public CTLoginInfo() {
    }

    public CTLoginInfo(Parcel in) {
        // Each read takes the next value in the parcel, so these calls must mirror writeToParcel
        // one for one.
        this.setUserID(ParcelUtils.readFromParcel(in));
        this.setPassword(ParcelUtils.readFromParcel(in));
        this.setAuth(ParcelUtils.readFromParcel(in));
        this.setAvatar(ParcelUtils.readFromParcel(in));
        this.setNickName(ParcelUtils.readFromParcel(in));
        this.setSyscode(ParcelUtils.readFromParcel(in));
        this.setLang(ParcelUtils.readFromParcel(in));
        this.setCid(ParcelUtils.readFromParcel(in));
        this.setCtok(ParcelUtils.readFromParcel(in));
        this.setCver(ParcelUtils.readFromParcel(in));
        this.setSid(ParcelUtils.readFromParcel(in));
        this.setSauth(ParcelUtils.readFromParcel(in));
    }

    /**
     * Required by the Parcelable contract. createFromParcel and newArray delegate to readLoginInfo
     * and newLoginInfoArray, which build through the Parcel constructor and allocate an array of
     * null slots.
     */
    public static final Parcelable.Creator<CTLoginInfo> CREATOR = new Parcelable.Creator<CTLoginInfo>() {
        public CTLoginInfo readLoginInfo(Parcel source) {
            return new CTLoginInfo(source);
        }

        public CTLoginInfo[] newLoginInfoArray(int size) {
            return new CTLoginInfo[size];
        }

        @Override
        public CTLoginInfo createFromParcel(Parcel source) {
            return readLoginInfo(source);
        }

        @Override
        public CTLoginInfo[] newArray(int size) {
            return newLoginInfoArray(size);
        }

    };
}
