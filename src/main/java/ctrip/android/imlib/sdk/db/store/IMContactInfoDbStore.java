/*
 * Stores and finds contact rows keyed by contact ID through one shared instance. insertContactInfo
 * upserts by first looking the ID up with contactInfoForId and reusing the found row's primary
 * key. Failures are logged at debug level through CTChatLogger and reported as false or null.
 */
package ctrip.android.imlib.sdk.db.store;

import android.text.TextUtils;

import ctrip.android.imlib.sdk.db.dao.ContactInfoDao;
import ctrip.android.imlib.sdk.db.entity.ContactInfo;
import ctrip.android.imlib.sdk.db.util.CTChatLogger;

public class IMContactInfoDbStore extends CTChatDbStoreTool {

    private static volatile IMContactInfoDbStore contactInfoDbStore = null;
    private CTChatLogger logger = CTChatLogger.getLogger(IMContactInfoDbStore.class);

    public static IMContactInfoDbStore instance() {
        if (contactInfoDbStore == null) {
            synchronized (IMContactInfoDbStore.class) {
                if (contactInfoDbStore == null) {
                    contactInfoDbStore = new IMContactInfoDbStore();
                }
            }
        }
        return contactInfoDbStore;
    }

    /**
     * Returns false for null, an empty ID, or a failed write. The ID is matched exactly, with no
     * case change, and an existing row is overwritten by taking its primary key.
     */
    public boolean insertContactInfo(ContactInfo info) {
        if (info == null || TextUtils.isEmpty(info.getContactId())) {
            return false;
        }

        try {
            ContactInfoDao dao = this.getOpenWritableDb().getContactInfoDao();
            ContactInfo oldRecord = contactInfoForId(info.getContactId());
            if (oldRecord != null) {
                info.setId(oldRecord.getId());
                dao.update(info);
            } else {
                dao.insert(info);
            }
            return true;
        } catch (Exception e) {
            logger.d(e.getMessage());
        }
        return false;
    }

    /**
     * Returns null for an empty ID, no match, or a failed query.
     */
    public ContactInfo contactInfoForId(String contactId) {
        try {
            if (!TextUtils.isEmpty(contactId)) {
                return getOpenReadableDb().getContactInfoDao().queryBuilder().where(ContactInfoDao.Properties.ContactId.eq(contactId)).unique();
            }
        } catch (Exception e) {
            logger.d(e.getMessage());
        }
        return null;
    }

}
