/*
 * A plain Serializable holder for one group's profile, filled through setters and read through
 * getters, with no logic of its own.
 */
package ctrip.android.imlib.sdk.model;

import java.io.Serializable;

/**
 * A group's profile: id, name, avatar, type, member count, description, bulletin and extension JSON.
 */
public class IMGroupInfo implements Serializable {

    /**
     * No serialVersionUID is declared, so the JVM derives one from the class's shape. Adding,
     * removing or retyping fields changes that value, and copies serialized under the old shape no
     * longer read back.
     */
    private String groupId;
    private String groupName;
    private String portraitUri;
    private String groupType;
    /**
     * memberCount is a stored number set by whoever loads the group; nothing in this class counts
     * members.
     */
    private int memberCount;
    private String desc;
    private String bulletin;
    private String bulletinTitle;
    /**
     * The extend string is kept as given; nothing in this class parses it.
     */
    private String extend;
    /**
     * isPush is an int rather than a boolean. This class neither limits nor interprets its values.
     */
    private int isPush;

    public IMGroupInfo() {
    }


    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getPortraitUri() {
        return portraitUri;
    }

    public void setPortraitUri(String portraitUri) {
        this.portraitUri = portraitUri;
    }

    public String getGroupType() {
        return groupType;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getBulletin() {
        return bulletin;
    }

    public void setBulletin(String bulletin) {
        this.bulletin = bulletin;
    }

    public String getBulletinTitle() {
        return bulletinTitle;
    }

    public void setBulletinTitle(String bulletinTitle) {
        this.bulletinTitle = bulletinTitle;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public int getIsPush() {
        return isPush;
    }

    public void setIsPush(int isPush) {
        this.isPush = isPush;
    }

}
