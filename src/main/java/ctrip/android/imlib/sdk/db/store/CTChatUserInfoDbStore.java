/*
 * Persists chat user profiles and reads them back, converting between the IMUserInfo model and the
 * UserInfo database row. Writes go through insertionRecordForUserInfo, which lowercases the ID and
 * unpacks the extend JSON into columns. They then go through insertUserInfoWithEntity, which
 * updates the row with the same ID or inserts a new one, and the public insert methods also upsert
 * any attached contact through IMContactInfoDbStore. Reads query by lowercased ID and, in
 * userInfoWithEntity, repack type, home and extend into one JSON string and attach the stored
 * contact or one built from the user's nick and avatar. Database failures are caught, printed and
 * turned into null or a skipped write.
 */
package ctrip.android.imlib.sdk.db.store;

import android.text.TextUtils;

import ctrip.android.imlib.chatenum.GenderType;
import ctrip.android.imlib.sdk.db.dao.UserInfoDao;
import ctrip.android.imlib.sdk.db.entity.ContactInfo;
import ctrip.android.imlib.sdk.db.entity.UserInfo;
import ctrip.android.imlib.sdk.model.IMUserInfo;
import ctrip.android.imlib.sdk.utils.StringUtil;

import java.util.List;

import org.json.JSONObject;

public class CTChatUserInfoDbStore extends CTChatDbStoreTool {
    /**
     * Shared instance, created on the first instance() call.
     */
    private static CTChatUserInfoDbStore userInfoDbStore = null;

    /**
     * Double-checked creation: the outer test skips locking once the instance exists, and the
     * inner test keeps two threads that both saw null from each creating one.
     */
    public static CTChatUserInfoDbStore instance() {
        if (userInfoDbStore == null) {
            synchronized (CTChatUserInfoDbStore.class) {
                if (userInfoDbStore == null) {
                    userInfoDbStore = new CTChatUserInfoDbStore();
                }
            }
        }
        return userInfoDbStore;
    }

    /**
     * Returns null when the ID is empty, which insertUserInfoWithEntity then ignores, so nothing
     * is written. The ID is lowercased because every lookup lowercases too, so "ABC" and "abc"
     * name the same row. BizID is always 0 and a missing gender becomes 0.
     */
    private UserInfo insertionRecordForUserInfo(IMUserInfo userInfo) {
        if (!TextUtils.isEmpty(userInfo.getUserID())) {
            String userId = StringUtil.toLowerCase(userInfo.getUserID());
            int gender = userInfo.getGender() == null ? 0 : userInfo.getGender().getValue();
            UserInfo record = new UserInfo();
            record.setUserID(userId);
            record.setAge(userInfo.getAge());
            record.setAvatar(userInfo.getPortraitUrl());
            record.setBizID(0);
            record.setBizType(userInfo.getBizType());
            record.setGender(gender);
            record.setLcoation(userInfo.getLocation());
            record.setNickName(userInfo.getNick());
            try {
                // extend is parsed as a JSON object and only present keys are copied, with home
                // and extend copied only when non-empty. For example {"type":2,"home":""} sets
                // userType 2 and leaves home as new UserInfo() left it. Bad JSON is printed and
                // the row is still returned without these fields.
                if (!TextUtils.isEmpty(userInfo.getExtend())) {
                    JSONObject obj = new JSONObject(userInfo.getExtend());
                    if (obj.has("type")) {
                        record.setUserType(obj.optInt("type", 0));
                    }
                    if (obj.has("home") && !TextUtils.isEmpty(obj.optString("home", ""))) {
                        record.setHome(obj.optString("home", ""));
                    }
                    if (obj.has("extend") && !TextUtils.isEmpty(obj.optString("extend", ""))) {
                        record.setExtend(obj.optString("extend", ""));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return record;
        }
        return null;
    }

    /**
     * Upsert keyed on the lowercased user ID; the passed entity itself gets the lowercased ID. A
     * null entity is ignored, and query or write failures are printed and dropped.
     */
    private void insertUserInfoWithEntity(UserInfo info) {
        if (info != null) {
            try {
                String userId = StringUtil.toLowerCase(info.getUserID());
                info.setUserID(userId);
                UserInfo record = getOpenReadableDb().getUserInfoDao().queryBuilder().where(UserInfoDao.Properties.UserID.eq(userId)).unique();
                UserInfoDao dao = this.getOpenWritableDb().getUserInfoDao();
                if (record != null) {
                    // Copying the existing primary key makes update overwrite that row instead of
                    // adding a second row for the same user.
                    info.setId(record.getId());
                    dao.update(info);
                } else {
                    dao.insert(info);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Upserts each user in list order; entries with an empty ID become null entities and are
     * skipped. Attached contact info is not stored here, unlike insertUserInfo.
     */
    public void insertUserInfos(List<IMUserInfo> userInfos) {
        if (userInfos != null && userInfos.size() != 0) {
            int size = userInfos.size();
            for (int index = 0; index < size; ++index) {
                IMUserInfo record = userInfos.get(index);
                UserInfo entity = insertionRecordForUserInfo(record);
                insertUserInfoWithEntity(entity);
            }
        }
    }

    /**
     * Returns false only for an empty ID. True does not prove the row was written, because
     * insertUserInfoWithEntity swallows write failures.
     */
    public boolean insertUserInfo(IMUserInfo userInfo) {
        if (TextUtils.isEmpty(userInfo.getUserID())) {
            return false;
        }

        // 插入UserInfo记录
        UserInfo entity = insertionRecordForUserInfo(userInfo);
        insertUserInfoWithEntity(entity);
        // The contact goes to its own table through IMContactInfoDbStore, keyed by its own contact
        // ID.
        if (userInfo.getContactInfo() != null) {
            IMContactInfoDbStore.instance().insertContactInfo(userInfo.getContactInfo());
        }
        return true;
    }

    /**
     * Same steps as the IMUserInfo overload, but takes a ready row. insertUserInfoWithEntity
     * mutates that row, lowercasing its ID and, on update, setting its primary key.
     */
    public boolean insertUserInfo(UserInfo userInfo) {
        if (TextUtils.isEmpty(userInfo.getUserID())) {
            return false;
        }

        // 插入UserInfo记录
        insertUserInfoWithEntity(userInfo);
        if (userInfo.getContactInfo() != null) {
            IMContactInfoDbStore.instance().insertContactInfo(userInfo.getContactInfo());
        }
        return true;
    }

    /**
     * A row that is missing and a query that fails both count as absent.
     */
    public boolean containUser(String userId) {
        return (userForID(userId) != null);
    }

    /**
     * Returns a fresh model built from the stored row, not the argument. Returns null for a null
     * user or empty ID, when no row exists, or when the query fails.
     */
    public IMUserInfo recordForUser(IMUserInfo user) {
        if (user != null && !TextUtils.isEmpty(user.getUserID())) {
            try {
                String userId = StringUtil.toLowerCase(user.getUserID());
                UserInfo info = getOpenReadableDb().getUserInfoDao().queryBuilder().where(UserInfoDao.Properties.UserID.eq(userId)).unique();
                if (info != null) {
                    return userInfoWithEntity(info);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }


    /**
     * Same lookup as recordForUser, keyed by a raw ID string, so "ABC" finds the row stored as
     * "abc".
     */
    public IMUserInfo userForID(String userID) {
        if (TextUtils.isEmpty(userID)) {
            return null;
        } else {
            try {
                String userId = StringUtil.toLowerCase(userID);
                UserInfo record = getOpenReadableDb().getUserInfoDao().queryBuilder().where(UserInfoDao.Properties.UserID.eq(userId)).unique();
                if (record != null) {
                    return userInfoWithEntity(record);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the raw row rather than a model, with a contact attached; when none is stored, the
     * contact is built from the row's ID, nick and avatar. Returns null for an empty ID, no row,
     * or a failed query.
     */
    public UserInfo userInfoForID(String userID) {
        if (TextUtils.isEmpty(userID)) {
            return null;
        } else {
            try {
                String userId = StringUtil.toLowerCase(userID);
                UserInfo info = getOpenReadableDb().getUserInfoDao().queryBuilder().where(UserInfoDao.Properties.UserID.eq(userId)).unique();
                if (info != null) {
                    ContactInfo contactInfo = IMContactInfoDbStore.instance().contactInfoForId(userID);
                    if (contactInfo == null) {
                        contactInfo = new ContactInfo();
                        contactInfo.setContactId(info.getUserID());
                        contactInfo.setNickName(info.getNickName());
                        contactInfo.setAvatar(info.getAvatar());
                    }
                    info.setContactInfo(contactInfo);
                }
                return info;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Builds a new model from a row, the reverse of insertionRecordForUserInfo; a null row gives
     * null.
     */
    private IMUserInfo userInfoWithEntity(UserInfo dbInfo) {
        if (dbInfo == null) {
            return null;
        } else {
            IMUserInfo userInfo = new IMUserInfo();
            userInfo.setUserID(dbInfo.getUserID());
            userInfo.setAge(dbInfo.getAge());
            userInfo.setPortraitUrl(dbInfo.getAvatar());
            userInfo.setBizType(dbInfo.getBizType());
            // Stored 0 maps to MALE and any other value to FEMALE.
            userInfo.setGender(dbInfo.getGender() == 0 ? GenderType.MALE : GenderType.FEMALE);
            userInfo.setLocation(dbInfo.getLcoation());
            userInfo.setNick(dbInfo.getNickName());
            // type, home and extend are packed back into one JSON string. org.json drops a key
            // whose value is null, so an unset home or extend is simply absent. Failures here
            // leave extend unset.
            try {
                JSONObject obj = new JSONObject();
                obj.put("type", dbInfo.getUserType());
                obj.put("home", dbInfo.getHome());
                obj.put("extend", dbInfo.getExtend());
                userInfo.setExtend(obj.toString());
            } catch (Exception e) {
            }
            // The attached contact is the stored one if present; otherwise a new one is built from
            // the row's ID, nick and avatar.
            ContactInfo contactInfo = IMContactInfoDbStore.instance().contactInfoForId(dbInfo.getUserID());
            if (contactInfo == null) {
                contactInfo = new ContactInfo();
                contactInfo.setContactId(dbInfo.getUserID());
                contactInfo.setNickName(dbInfo.getNickName());
                contactInfo.setAvatar(dbInfo.getAvatar());
            }
            userInfo.setContactInfo(contactInfo);
            return userInfo;
        }
    }


}
