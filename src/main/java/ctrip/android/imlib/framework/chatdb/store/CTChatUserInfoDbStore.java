/*
 * Stores chat user profiles in the chat database, keyed by user id in lower case.
 * insertionRecordForUserInfo turns a CTChatUserInfo into a UserInfo entity, lowercasing the id and
 * unpacking type, home and extend from the caller's extend JSON. insertUserInfoWithEntity then
 * updates the row with that id, reusing its primary key, or inserts a new row. Reads look up by
 * the lowercased id and rebuild a CTChatUserInfo through userInfoWithEntity, which packs those
 * three fields back into a JSON string. One lazily created instance is shared, and database errors
 * are printed rather than thrown.
 */
package ctrip.android.imlib.framework.chatdb.store;

import android.text.TextUtils;

import ctrip.android.imlib.chatenum.GenderType;
import ctrip.android.imlib.sdk.db.dao.UserInfoDao;
import ctrip.android.imlib.sdk.db.entity.UserInfo;
import ctrip.android.imlib.model.CTChatUserInfo;

import java.util.List;

import org.json.JSONObject;

/**
 * Descriptions: This is user info store
 */
public class CTChatUserInfoDbStore extends CTChatDbStoreTool {
    /**
     * Shared instance, created on the first instance() call under a lock on the class.
     */
    private static CTChatUserInfoDbStore userInfoDbStore = null;

    public static CTChatUserInfoDbStore instance()
    {
        if (userInfoDbStore == null) {
            synchronized (CTChatUserInfoDbStore.class)
            {
                if (userInfoDbStore == null) {
                    userInfoDbStore = new CTChatUserInfoDbStore();
                }
            }
        }

        return userInfoDbStore;
    }

    /**
     * chatUserInfo must be non-null; an empty user id gives null, and an id such as "AbC" is
     * stored as "abc", so every lookup must also lowercase.
     */
    private UserInfo insertionRecordForUserInfo(CTChatUserInfo chatUserInfo)
    {
        if (TextUtils.isEmpty(chatUserInfo.getUserID())) {
            return null;
        }

        UserInfo userInfo = new UserInfo();
        userInfo.setUserID(chatUserInfo.getUserID().toLowerCase());
        userInfo.setAge(chatUserInfo.getAge());
        userInfo.setAvatar(chatUserInfo.getPortraitUrl());
        // BizID is always written as 0, whatever the caller's object holds.
        userInfo.setBizID(0);
        userInfo.setBizType(chatUserInfo.getBizType());
        // A null gender is stored as 0, the same value that userInfoWithEntity reads back as MALE.
        userInfo.setGender(chatUserInfo.getGender() != null ? chatUserInfo.getGender().getValue() : 0);
        userInfo.setLcoation(chatUserInfo.getLocation());
        userInfo.setNickName(chatUserInfo.getNick());

        // Reads up to three keys from the extend JSON; for example {"type":2,"home":"x"} sets
        // userType 2 and home "x" and leaves extend unset. Empty home or extend strings are
        // skipped, and malformed JSON is printed while the entity is still returned with its other
        // fields.
        try {
            if (!TextUtils.isEmpty(chatUserInfo.getExtend())) {
                JSONObject extend = new JSONObject(chatUserInfo.getExtend());
                if (extend.has("type")) {
                    userInfo.setUserType(extend.optInt("type", 0));
                }

                if (extend.has("home") && !TextUtils.isEmpty(extend.optString("home", ""))) {
                    userInfo.setHome(extend.optString("home", ""));
                }

                if (extend.has("extend") && !TextUtils.isEmpty(extend.optString("extend", ""))) {
                    userInfo.setExtend(extend.optString("extend", ""));
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        return userInfo;
    }

    private void insertUserInfoWithEntity(UserInfo userInfo)
    {
        if (userInfo == null) {
            return;
        }

        try {
            UserInfo findUserInfo = getOpenReadableDb()
                    .getUserInfoDao()
                    .queryBuilder()
                    .where(UserInfoDao.Properties.UserID.eq(userInfo.getUserID().toLowerCase()))
                    .unique();

            UserInfoDao userInfoDao = getOpenWritableDb().getUserInfoDao();
            if (findUserInfo != null) {
                userInfo.setId(findUserInfo.getId());
                userInfoDao.update(userInfo);
            } else {
                userInfoDao.insert(userInfo);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    public void insertUserInfos(List<CTChatUserInfo> chatUserInfos)
    {
        if (chatUserInfos == null || chatUserInfos.size() == 0) {
            return;
        }

        int size = chatUserInfos.size();
        for (int i = 0; i < size; i++)
        {
            CTChatUserInfo userInfo = chatUserInfos.get(i);
            // An element with an empty id yields null and is skipped by insertUserInfoWithEntity;
            // a failed write for one element does not stop the rest.
            insertUserInfoWithEntity(insertionRecordForUserInfo(userInfo));
        }
    }

    /**
     * Returns false only for an empty id; true means a write was attempted, not that it succeeded.
     */
    public boolean insertUserInfo(CTChatUserInfo chatUserInfo)
    {
        if (TextUtils.isEmpty(chatUserInfo.getUserID())) {
            return false;
        }

        insertUserInfoWithEntity(insertionRecordForUserInfo(chatUserInfo));
        return true;
    }

    /**
     * Existence is checked with a full read, so an empty id or a failed query counts as not
     * contained.
     */
    public boolean containUser(String userId)
    {
        CTChatUserInfo rsp= userForID(userId);
        return rsp != null;
    }

    /**
     * Same lookup as userForID but takes the id from the given object; null object, empty id, no
     * match or a failed query all give null.
     */
    public CTChatUserInfo recordForUser(CTChatUserInfo userInfo)
    {
        if (userInfo == null) {
            return null;
        }

        if (TextUtils.isEmpty(userInfo.getUserID())) {
            return null;
        }

        CTChatUserInfo chatUserInfo = null;
        try {
            UserInfo entity = getOpenReadableDb()
                    .getUserInfoDao()
                    .queryBuilder()
                    .where(UserInfoDao.Properties.UserID.eq(userInfo.getUserID().toLowerCase()))
                    .unique();
            if (entity != null) {
                chatUserInfo = userInfoWithEntity(entity);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        return chatUserInfo;
    }

    public CTChatUserInfo userForID(String userID)
    {
        if (TextUtils.isEmpty(userID)) {
            return null;
        }

        CTChatUserInfo userInfo = null;
        try {
            UserInfo entity = getOpenReadableDb()
                    .getUserInfoDao()
                    .queryBuilder()
                    .where(UserInfoDao.Properties.UserID.eq(userID.toLowerCase()))
                    .unique();
            if (entity != null) {
                userInfo = userInfoWithEntity(entity);
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        return userInfo;
    }

    private CTChatUserInfo userInfoWithEntity(UserInfo userInfo)
    {
        if (userInfo == null) {
            return null;
        }

        CTChatUserInfo info = new CTChatUserInfo();
        info.setUserID(userInfo.getUserID());
        info.setAge(userInfo.getAge());
        info.setPortraitUrl(userInfo.getAvatar());
        info.setBizType(userInfo.getBizType());
        // Only 0 maps to MALE and any other stored value maps to FEMALE, so an unset gender comes
        // back as MALE.
        info.setGender(userInfo.getGender() == 0 ? GenderType.MALE : GenderType.FEMALE);
        info.setLocation(userInfo.getLcoation());
        info.setNick(userInfo.getNickName());

        // Rebuilds extend as JSON from the stored columns; a null value drops its key, so userType
        // 2, home "x" and extend null give {"type":2,"home":"x"}, not the caller's original
        // string.
        try {
            JSONObject obj = new JSONObject();
            obj.put("type", userInfo.getUserType());
            obj.put("home", userInfo.getHome());
            obj.put("extend", userInfo.getExtend());
            info.setExtend(obj.toString());
        } catch (Exception exp) {
            // extend stays unset if the JSON can't be built
        }

        return info;
    }
}
