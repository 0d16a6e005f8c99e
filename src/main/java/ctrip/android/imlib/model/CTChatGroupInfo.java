package ctrip.android.imlib.model;

import android.os.Parcel;
import android.os.Parcelable;

import ctrip.android.imlib.utils.ParcelUtils;

/**
 * Group profile holding id, name, type, member count, portrait, description, bulletin and an
 * extension string. It is passed between components as a Parcelable.
 */
public class CTChatGroupInfo implements Parcelable {

    /**
     * 群id
     */
    private String groupId;
    /**
     * 群名称
     */

    private String groupName;
    /**
     * 群类型
     */
    private String groupType;
    /**
     * 群成员数量
     */
    private int memberCount;

    /**
     * 群头像
     */
    private String portraitUri;


    /**
     * 群简介
     */
    private String desc;
    /**
     * 公告内容
     */
    private String bulletin;
    /**
     * 公告标题
     */
    private String bulletinTitle;

    /**
     * 扩展信息
     */
    private String extend;


    public CTChatGroupInfo() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Fields go through the getters in a fixed order: id, name, type, member count, portrait,
        // description, bulletin, bulletin title, extend. memberCount is the only int and sits
        // fourth; the Parcel constructor must read the same sequence.
        ParcelUtils.writeToParcel(dest, getGroupId());
        ParcelUtils.writeToParcel(dest, getGroupName());
        ParcelUtils.writeToParcel(dest, getGroupType());
        ParcelUtils.writeToParcel(dest, getMemberCount());
        ParcelUtils.writeToParcel(dest, getPortraitUri());
        ParcelUtils.writeToParcel(dest, getDesc());
        ParcelUtils.writeToParcel(dest, getBulletin());
        ParcelUtils.writeToParcel(dest, getBulletinTitle());
        ParcelUtils.writeToParcel(dest, getExtend());
    }

    public static final Creator<CTChatGroupInfo> CREATOR = new Creator<CTChatGroupInfo>() {

        @Override
        public CTChatGroupInfo createFromParcel(Parcel source) {
            return new CTChatGroupInfo(source);
        }

        @Override
        public CTChatGroupInfo[] newArray(int size) {
            return new CTChatGroupInfo[size];
        }
    };

    /**
     * Reads by position. memberCount must be read with readIntFromParcel in the fourth slot, or
     * every later field shifts. Values pass through the setters, so any logic added to them also
     * runs when unparceling.
     */
    public CTChatGroupInfo(Parcel source) {

        setGroupId(ParcelUtils.readFromParcel(source));
        setGroupName(ParcelUtils.readFromParcel(source));
        setGroupType(ParcelUtils.readFromParcel(source));
        setMemberCount(ParcelUtils.readIntFromParcel(source));
        setPortraitUri(ParcelUtils.readFromParcel(source));
        setDesc(ParcelUtils.readFromParcel(source));
        setBulletin(ParcelUtils.readFromParcel(source));
        setBulletinTitle(ParcelUtils.readFromParcel(source));
        setExtend(ParcelUtils.readFromParcel(source));
    }

    /**
     * 取得群id
     */
    public String getGroupId() {
        return groupId;
    }

    /**
     * 设置群id
     */
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * 取得群名称
     */
    public String getGroupName() {
        return groupName;
    }

    /**
     * 设置群名称
     */
    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * 取得群类型
     */
    public String getGroupType() {
        return groupType;
    }

    /**
     * 设置群类型
     */
    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }


    /**
     * 取得群成员数量
     */
    public int getMemberCount() {
        return memberCount;
    }

    /**
     * 设置群成员数量
     */
    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }


    /**
     * 取得群头像
     */
    public String getPortraitUri() {
        return portraitUri;
    }

    /**
     * 设置群头像
     */
    public void setPortraitUri(String portraitUri) {
        this.portraitUri = portraitUri;
    }

    /**
     * 取得群简介
     */
    public String getDesc() {
        return desc;
    }

    /**
     * 设置群简介
     */
    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * 取得公告内容
     */
    public String getBulletin() {
        return bulletin;
    }

    /**
     * 设置公告内容
     */
    public void setBulletin(String bulletin) {
        this.bulletin = bulletin;
    }


    /**
     * 取得公告标题
     */
    public String getBulletinTitle() {
        return bulletinTitle;
    }

    /**
     * 设置公告标题
     */
    public void setBulletinTitle(String bulletinTitle) {
        this.bulletinTitle = bulletinTitle;
    }

    /**
     * 扩展信息
     */
    public String getExtend() {
        return extend;
    }

    /**
     * 扩展信息
     */
    public void setExtend(String extend) {
        this.extend = extend;
    }
}
