/*
 * Holds one user's settings within one group, built from a Cursor row by create or passed between
 * processes as a Parcel. writeToParcel and the private Parcel constructor must keep the same
 * 13-value order. That order starts with uid and then gid, although the fields are declared the
 * other way round. Flags such as shield and isTop stay raw ints rather than booleans, and the ext
 * field is reached through get_extend and set_extend.
 */
package com.ctrip.im.group;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class UserGroupInfo implements Parcelable {
    private String gid;
    private String uid;
    private String userGroupName;
    private int shield;
    private int showMemberName;
    private int isTop;
    private String chatBackground;
    private int kickState;
    private String ext;

    /**
     * Leaves the strings null and the ints 0 until they are set or filled by create.
     */
    public UserGroupInfo() {
    }

    /**
     * The order is uid, gid, name, three flag ints, chatBackground, kickState, role, weight, order
     * id, join time and ext; the Parcel constructor must match it exactly.
     */
    public void writeToParcel(Parcel aDest, int aFlags) {
        aDest.writeString(this.uid);
        aDest.writeString(this.gid);
        aDest.writeString(this.userGroupName);
        aDest.writeInt(this.shield);
        aDest.writeInt(this.showMemberName);
        aDest.writeInt(this.isTop);
        aDest.writeString(this.chatBackground);
        aDest.writeInt(this.kickState);
        aDest.writeInt(this.userRole);
        aDest.writeInt(this.userWeight);
        aDest.writeString(this.userOrderId);
        aDest.writeString(this.userJoinTime);
        aDest.writeString(this.ext);
    }

    /**
     * A raw Creator, so createFromParcel and newArray return Object and delegate to the typed
     * helpers above them.
     */
    public static final Parcelable.Creator<UserGroupInfo> CREATOR = new Parcelable.Creator() {

        public UserGroupInfo readFromParcel(Parcel aIn) {
            return new UserGroupInfo(aIn);
        }

        public UserGroupInfo[] createArray(int i) {
            return new UserGroupInfo[i];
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
     * Reads in writeToParcel's order, so adding a field means inserting it at the same position in
     * both.
     */
    private UserGroupInfo(Parcel aIn) {
        uid = aIn.readString();
        gid = aIn.readString();
        userGroupName = aIn.readString();
        shield = aIn.readInt();
        showMemberName = aIn.readInt();
        isTop = aIn.readInt();
        chatBackground = aIn.readString();
        kickState = aIn.readInt();
        userRole = aIn.readInt();
        userWeight = aIn.readInt();
        userOrderId = aIn.readString();
        userJoinTime = aIn.readString();
        ext = aIn.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the cursor's current row, so the caller must position it first; a missing column makes
     * getColumnIndexOrThrow throw IllegalArgumentException. The columns use lowercase names such
     * as usergname, showmembername and userjointime, and no value is converted or checked.
     */
    public static UserGroupInfo create(Cursor aCursor) {
        UserGroupInfo userGroupInfo = new UserGroupInfo();
        userGroupInfo.uid = aCursor.getString(aCursor.getColumnIndexOrThrow("uid"));
        userGroupInfo.gid = aCursor.getString(aCursor.getColumnIndexOrThrow("gid"));
        userGroupInfo.userGroupName = aCursor.getString(aCursor
                .getColumnIndexOrThrow("usergname"));
        userGroupInfo.shield = aCursor
                .getInt(aCursor.getColumnIndexOrThrow("shield"));
        userGroupInfo.showMemberName = aCursor.getInt(aCursor
                .getColumnIndexOrThrow("showmembername"));
        userGroupInfo.isTop = aCursor
                .getInt(aCursor.getColumnIndexOrThrow("istop"));
        userGroupInfo.chatBackground = aCursor.getString(aCursor
                .getColumnIndexOrThrow("chatbackground"));
        userGroupInfo.kickState = aCursor.getInt(aCursor
                .getColumnIndexOrThrow("kickstate"));
        userGroupInfo.userRole = aCursor.getInt(aCursor
                .getColumnIndexOrThrow("userrole"));
        userGroupInfo.userWeight = aCursor.getInt(aCursor
                .getColumnIndexOrThrow("userweight"));
        userGroupInfo.userOrderId = aCursor.getString(aCursor
                .getColumnIndexOrThrow("userorderid"));
        userGroupInfo.userJoinTime = aCursor.getString(aCursor
                .getColumnIndexOrThrow("userjointime"));
        userGroupInfo.ext = aCursor.getString(aCursor.getColumnIndexOrThrow("ext"));

        return userGroupInfo;
    }

    /**
     * Declared below create, but still written to and read from the Parcel and filled by create.
     */
    private int userRole;
    private int userWeight;
    private String userOrderId;
    /**
     * Kept as a String exactly as the column holds it; it is not parsed as a time.
     */
    private String userJoinTime;

    public int get_userrole() {
        return userRole;
    }

    public void set_userrole(int userRole) {
        this.userRole = userRole;
    }

    public int get_userweight() {
        return userWeight;
    }

    public void set_userweight(int userWeight) {
        this.userWeight = userWeight;
    }

    public String get_userorderid() {
        return userOrderId;
    }

    public void set_userorderid(String userOrderId) {
        this.userOrderId = userOrderId;
    }

    public String get_userjointime() {
        return userJoinTime;
    }

    public void set_userjointime(String userJoinTime) {
        this.userJoinTime = userJoinTime;
    }

    public String get_uid() {
        return uid;
    }

    public void set_uid(String uid) {
        this.uid = uid;
    }

    public String get_gid() {
        return gid;
    }

    public void set_gid(String gid) {
        this.gid = gid;
    }

    public String get_usergname() {
        return userGroupName;
    }

    public void set_usergname(String userGroupName) {
        this.userGroupName = userGroupName;
    }

    public int get_shield() {
        return shield;
    }

    public void set_shield(int shield) {
        this.shield = shield;
    }

    public int get_showmembername() {
        return showMemberName;
    }

    public void set_showmembername(int showMemberName) {
        this.showMemberName = showMemberName;
    }

    /**
     * The raw int from the istop column; no mapping to true or false is applied here.
     */
    public int get_istop() {
        return isTop;
    }

    public void set_istop(int isTop) {
        this.isTop = isTop;
    }

    public String get_chatbackground() {
        return chatBackground;
    }

    public void set_chatbackground(String chatBackground) {
        this.chatBackground = chatBackground;
    }

    public int get_kickstate() {
        return kickState;
    }

    public void set_kickstate(int kickState) {
        this.kickState = kickState;
    }

    /**
     * The accessor pair for the ext field, which create fills from the ext column.
     */
    public String get_extend() {
        return ext;
    }

    public void set_extend(String ext) {
        this.ext = ext;
    }
}
