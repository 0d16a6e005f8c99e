/*
 * Holds one group's record, moving it between processes as a Parcel or building it from a database
 * Cursor row. writeToParcel and the private Parcel constructor must write and read the same fields
 * in the same order, since the Parcel carries no field names. CREATOR connects the framework to
 * that constructor. create copies each column by name, and a Cursor row overwrites the owner and
 * type defaults that the public constructor supplies. The rest are plain accessors with no
 * validation.
 */
package com.ctrip.im.group;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class GroupInfo implements Parcelable {

    /**
     * The owner set by the public constructor until create or setOwner replaces it.
     */
    public static final String DEFAULT_OWNER = "ImWebAdmin";

    /**
     * Writes 22 values. This order is the format the Parcel constructor expects, so a new field
     * must be added at the same position in both. aFlags is not used.
     */
    public void writeToParcel(Parcel aDest, int aFlags) {
        aDest.writeString(this.owner);
        aDest.writeString(this.gid);
        aDest.writeString(this.gname);
        aDest.writeInt(this.gtype);
        aDest.writeString(this.nick);
        aDest.writeInt(this.privacy);
        aDest.writeInt(this.role);
        aDest.writeInt(this.memberCount);
        aDest.writeString(this.gavatar);
        aDest.writeString(this.desc);
        // strategy goes before recomm here, unlike in the field declarations; the Parcel
        // constructor reads them in this same order.
        aDest.writeString(this.strategy);
        aDest.writeString(this.recomm);
        aDest.writeInt(this.oversea);
        aDest.writeString(this.director);
        aDest.writeString(this.destination);
        aDest.writeString(this.currency);
        aDest.writeString(this.bulletin);
        aDest.writeString(this.bulletinTitle);
        aDest.writeInt(this.groupConfig);
        aDest.writeInt(this.gDestType);
        aDest.writeInt(this.gThemeType);
        // Written as the int 1 or 0, because Parcel gets it through writeInt here.
        aDest.writeInt(this.isBlock ? 1 : 0);
    }

    /**
     * A raw Creator, so the overridden methods return Object; createFromParcel and newArray
     * delegate to the typed helpers above them.
     */
    public static final Parcelable.Creator<GroupInfo> CREATOR = new Parcelable.Creator()

    {
        public GroupInfo readFromParcel(Parcel aIn) {
            return new GroupInfo(aIn);
        }

        public GroupInfo[] createArray(int i) {
            return new GroupInfo[i];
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
     * Skips the public constructor's defaults, so owner and gtype come only from the Parcel.
     */
    private GroupInfo(Parcel aIn) {
        owner = aIn.readString();
        gid = aIn.readString();
        gname = aIn.readString();
        gtype = aIn.readInt();
        nick = aIn.readString();
        privacy = aIn.readInt();
        role = aIn.readInt();
        memberCount = aIn.readInt();
        gavatar = aIn.readString();
        desc = aIn.readString();
        strategy = aIn.readString();
        recomm = aIn.readString();
        oversea = aIn.readInt();
        director = aIn.readString();
        destination = aIn.readString();
        currency = aIn.readString();
        bulletin = aIn.readString();
        bulletinTitle = aIn.readString();
        groupConfig = aIn.readInt();
        gDestType = aIn.readInt();
        gThemeType = aIn.readInt();
        // Only 1 reads as true; any other int gives false.
        isBlock = aIn.readInt() == 1 ? true : false;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Reads the cursor's current row, so the caller must position it first; getColumnIndexOrThrow
     * throws IllegalArgumentException when a column is missing. The object is built through the
     * public constructor, so the default owner and gtype are set first and then overwritten by the
     * owner and gtype columns. Some column names differ from field names, such as member_count and
     * bulletin_title.
     */
    public static GroupInfo create(Cursor aCursor) {
        String groupId = aCursor.getString(aCursor.getColumnIndexOrThrow("gid"));
        GroupInfo groupInfo = new GroupInfo(groupId);
        groupInfo.owner = aCursor.getString(aCursor.getColumnIndexOrThrow("owner"));
        groupInfo.gname = aCursor.getString(aCursor.getColumnIndexOrThrow("gname"));
        groupInfo.gtype = aCursor.getInt(aCursor.getColumnIndexOrThrow("gtype"));
        groupInfo.nick = aCursor.getString(aCursor.getColumnIndexOrThrow("nick"));
        groupInfo.privacy = aCursor
                .getInt(aCursor.getColumnIndexOrThrow("privacy"));
        groupInfo.role = aCursor.getInt(aCursor.getColumnIndexOrThrow("role"));
        groupInfo.memberCount = aCursor.getInt(aCursor.getColumnIndexOrThrow("member_count"));
        groupInfo.gavatar = aCursor.getString(aCursor.getColumnIndexOrThrow("gavatar"));
        groupInfo.desc = aCursor.getString(aCursor.getColumnIndexOrThrow("desc"));
        groupInfo.recomm = aCursor.getString(aCursor.getColumnIndexOrThrow("recomm"));
        groupInfo.strategy = aCursor
                .getString(aCursor.getColumnIndexOrThrow("strategy"));
        groupInfo.oversea = aCursor.getInt(aCursor.getColumnIndexOrThrow("oversea"));
        groupInfo.director = aCursor.getString(aCursor.getColumnIndexOrThrow("director"));
        groupInfo.destination = aCursor
                .getString(aCursor.getColumnIndexOrThrow("destination"));
        groupInfo.currency = aCursor
                .getString(aCursor.getColumnIndexOrThrow("currency"));
        groupInfo.bulletin = aCursor
                .getString(aCursor.getColumnIndexOrThrow("bulletin"));
        groupInfo.bulletinTitle = aCursor
                .getString(aCursor.getColumnIndexOrThrow("bulletin_title"));
        groupInfo.groupConfig = aCursor
                .getInt(aCursor.getColumnIndexOrThrow("groupconfig"));
        groupInfo.gDestType = aCursor
                .getInt(aCursor.getColumnIndexOrThrow("gdesttype"));
        groupInfo.gThemeType = aCursor
                .getInt(aCursor.getColumnIndexOrThrow("gthemetype"));
        // An is_block value of 1 becomes true; 0 or any other value becomes false.
        groupInfo.isBlock = aCursor
                .getInt(aCursor.getColumnIndexOrThrow("is_block")) == 1;
        return groupInfo;
    }

    private String owner;
    private String gid;
    private String gname;
    private int gtype;
    private String nick;
    private int privacy;
    private int role;
    /**
     * Filled from the member_count column in create.
     */
    private int memberCount;
    private String gavatar;
    private String desc;
    private String recomm;
    private String strategy;

    /**
     * Sets gid, an owner of DEFAULT_OWNER and a gtype of 1000; every other field keeps its Java
     * default of null, 0 or false.
     */
    public GroupInfo(String aGroupId) {
        this.gid = aGroupId;
        this.owner = DEFAULT_OWNER;
        this.gtype = 1000;
    }

    private int oversea;
    private String director;
    private String destination;
    private String currency;
    private String bulletin;
    /**
     * Filled from the bulletin_title column in create.
     */
    private String bulletinTitle;
    /**
     * Filled from the groupconfig column and carried through the Parcel as an int.
     */
    private int groupConfig;
    private int gDestType;
    private int gThemeType;
    /**
     * Read from the is_block int column, and carried through the Parcel as a 1/0 int.
     */
    private boolean isBlock;

    public String getOwner() {
        return owner;
    }

    /**
     * Like every setter here, stores the value as given, without checks.
     */
    public void setOwner(String aOwner) {
        owner = aOwner;
    }

    public String getGID() {
        return gid;
    }

    public void setGID(String aGID) {
        gid = aGID;
    }

    public String getGName() {
        return gname;
    }

    public void setGName(String aGName) {
        gname = aGName;
    }

    public int getGType() {
        return gtype;
    }

    public void setGType(int aGType) {
        gtype = aGType;
    }

    public String getNickName() {
        return nick;
    }

    public void setNickName(String aNickName) {
        nick = aNickName;
    }

    public int getPrivacy() {
        return privacy;
    }

    public void setPrivacy(int aPrivacy) {
        privacy = aPrivacy;
    }

    public int getRole() {
        return role;
    }

    public void setRole(int aRole) {
        role = aRole;
    }

    /**
     * Returns the member_count value last read or set; no shown code updates it automatically.
     */
    public int getMembercount() {
        return memberCount;
    }

    public void setMembercount(int aMemberCount) {
        memberCount = aMemberCount;
    }

    public String getGAvatar() {
        return gavatar;
    }

    public void setGAvatar(String aGAvatar) {
        gavatar = aGAvatar;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String aDesc) {
        desc = aDesc;
    }

    public String getRecomm() {
        return recomm;
    }

    public void setRecomm(String aRecom) {
        recomm = aRecom;
    }

    public String getStrategy() {
        return strategy;
    }

    public void setStrategy(String aStrategy) {
        strategy = aStrategy;
    }

    public int getOversea() {
        return oversea;
    }

    public void setOversea(int aOversea) {
        oversea = aOversea;
    }

    public String getDirector() {
        return director;
    }

    public void setDirector(String aDirector) {
        director = aDirector;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String aDestination) {
        destination = aDestination;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String aCurrency) {
        currency = aCurrency;
    }

    public String getBulletin() {
        return bulletin;
    }

    public void setBulletin(String aBulletin) {
        bulletin = aBulletin;
    }

    public String getBulletinTitle() {
        return bulletinTitle;
    }

    public void setBulletinTitle(String aBulletinTitle) {
        bulletinTitle = aBulletinTitle;
    }

    public void setGroupConfig(int groupConfig) {
        this.groupConfig = groupConfig;
    }

    public int getGroupConfig() {
        return groupConfig;
    }

    public int getGDestType() {
        return gDestType;
    }

    public void setGDestType(int gDestType) {
        this.gDestType = gDestType;
    }

    public int getGThemeType() {
        return gThemeType;
    }

    public void setGThemeType(int gThemeType) {
        this.gThemeType = gThemeType;
    }

    /**
     * Returns the flag decoded from 1/0 by create or the Parcel constructor, or the last value
     * given to setIsBlock.
     */
    public boolean getIsBlock() {
        return this.isBlock;
    }

    public void setIsBlock(boolean isBlock) {
        this.isBlock = isBlock;
    }
}
