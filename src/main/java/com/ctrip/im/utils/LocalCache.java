/*
 * Keeps, per account, the highest message id seen in three slots (plain, from and to), each split
 * into a single-chat file and a group file, six preference files in all. Getters return the stored
 * string or null. Setters only raise the value: they parse the stored and the new id as long and
 * write only when nothing is stored yet or the new id is larger. Keys are the account lowercased,
 * so accounts that differ only in case share one entry. Every method is static synchronized, so a
 * read-compare-write in one setter cannot interleave with another call.
 */
package com.ctrip.im.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class LocalCache {

	public static final String PREFERENCE_FROM_FILE_NAME = "local_deleted_max_from_message_id";
	public static final String PREFERENCE_TO_FILE_NAME = "local_deleted_max_to_message_id";
	public static final String PREFERENCE_FILE_NAME = "local_deleted_max_message_id";
	public static final String GROUP_PREFERENCE_FROM_FILE_NAME = "group_local_deleted_max_from_message_id";
	public static final String GROUP_PREFERENCE_TO_FILE_NAME = "group_local_deleted_max_to_message_id";
	public static final String GROUP_PREFERENCE_FILE_NAME = "group_local_deleted_max_message_id";

	/**
	 * Returns null when nothing is stored for this account in the chosen file. A null account
	 * throws NullPointerException at toLowerCase.
	 */
	public synchronized static String getMaxDeleted(final Context context,
			String account, boolean isGroup) {
		String msgId = null;
		SharedPreferences sp;
		if (!isGroup) {
			sp = context.getSharedPreferences(PREFERENCE_FILE_NAME,
					Context.MODE_PRIVATE);
		} else {
			sp = context.getSharedPreferences(GROUP_PREFERENCE_FILE_NAME,
					Context.MODE_PRIVATE);
		}
		// The key must be lowercased exactly as the setters lowercase it, or reads would miss
		// values written under a mixed-case account.
		String accountLower = account.toLowerCase();
		msgId = sp.getString(accountLower, null);
		return msgId;
	}

	/**
	 * Same lookup as getMaxDeleted, against the "from" files that setMaxFromDeleted writes.
	 */
	public synchronized static String getMaxFromDeleted(final Context context,
			String account, boolean isGroup) {
		String msgId = null;
		SharedPreferences sp;
		if (!isGroup) {
			sp = context.getSharedPreferences(PREFERENCE_FROM_FILE_NAME,
					Context.MODE_PRIVATE);
		} else {
			sp = context.getSharedPreferences(GROUP_PREFERENCE_FROM_FILE_NAME,
					Context.MODE_PRIVATE);
		}
		String accountLower = account.toLowerCase();
		msgId = sp.getString(accountLower, null);
		return msgId;
	}

	/**
	 * Same lookup as getMaxDeleted, against the "to" files that setMaxToDeleted writes.
	 */
	public synchronized static String getMaxToDeleted(final Context context,
			String account, boolean isGroup) {
		String msgId = null;
		SharedPreferences sp;
		if (!isGroup) {
			sp = context.getSharedPreferences(PREFERENCE_TO_FILE_NAME,
					Context.MODE_PRIVATE);
		} else {
			sp = context.getSharedPreferences(GROUP_PREFERENCE_TO_FILE_NAME,
					Context.MODE_PRIVATE);
		}
		String accountLower = account.toLowerCase();
		msgId = sp.getString(accountLower, null);
		return msgId;
	}

	/**
	 * A null or empty messageId is ignored. The comparison is numeric, not textual. Example: with
	 * "120" stored, "95" is dropped because 95 < 120, and "130" replaces it.
	 */
	public synchronized static void setMaxDeleted(final Context context,
			String account, String messageId, boolean isGroup) {
		if (!TextUtils.isEmpty(messageId)) {
			SharedPreferences sp;
			if (!isGroup) {
				sp = context.getSharedPreferences(PREFERENCE_FILE_NAME,
						Context.MODE_PRIVATE);
			} else {
				sp = context.getSharedPreferences(GROUP_PREFERENCE_FILE_NAME,
						Context.MODE_PRIVATE);
			}
			SharedPreferences.Editor spEd = sp.edit();
			String accountLower = account.toLowerCase();
			String msgId = sp.getString(accountLower, null);
			if (TextUtils.isEmpty(msgId)) {
				spEd.putString(accountLower, messageId);
				// commit writes synchronously, so the new value is on disk before the class lock
				// is released.
				spEd.commit();
			} else {
				// oldId holds the incoming messageId. A non-numeric id, either here or in storage,
				// makes Long.valueOf throw NumberFormatException.
				long oldId = Long.valueOf(messageId);
				if (oldId > Long.valueOf(msgId)) {
					spEd.putString(accountLower, messageId);
					spEd.commit();
				}
			}
		}
	}

	/**
	 * Same raise-only rule as setMaxDeleted, applied to the "from" files.
	 */
	public synchronized static void setMaxFromDeleted(final Context context,
			String account, String messageId, boolean isGroup) {
		if (!TextUtils.isEmpty(messageId)) {
			SharedPreferences sp;
			if (!isGroup) {
				sp = context.getSharedPreferences(PREFERENCE_FROM_FILE_NAME,
						Context.MODE_PRIVATE);
			} else {
				sp = context.getSharedPreferences(
						GROUP_PREFERENCE_FROM_FILE_NAME, Context.MODE_PRIVATE);
			}
			SharedPreferences.Editor spEd = sp.edit();
			String accountLower = account.toLowerCase();
			String msgId = sp.getString(accountLower, null);
			if (TextUtils.isEmpty(msgId)) {
				spEd.putString(accountLower, messageId);
				spEd.commit();
			} else {
				long oldId = Long.valueOf(messageId);
				if (oldId > Long.valueOf(msgId)) {
					spEd.putString(accountLower, messageId);
					spEd.commit();
				}
			}
		}
	}

	/**
	 * Same raise-only rule as setMaxDeleted, applied to the "to" files.
	 */
	public synchronized static void setMaxToDeleted(final Context context,
			String account, String messageId, boolean isGroup) {
		if (!TextUtils.isEmpty(messageId)) {
			SharedPreferences sp;
			if (!isGroup) {
				sp = context.getSharedPreferences(PREFERENCE_TO_FILE_NAME,
						Context.MODE_PRIVATE);
			} else {
				sp = context.getSharedPreferences(GROUP_PREFERENCE_TO_FILE_NAME,
						Context.MODE_PRIVATE);
			}
			SharedPreferences.Editor spEd = sp.edit();
			String accountLower = account.toLowerCase();
			String msgId = sp.getString(accountLower, null);
			if (TextUtils.isEmpty(msgId)) {
				spEd.putString(accountLower, messageId);
				spEd.commit();
			} else {
				long oldId = Long.valueOf(messageId);
				if (oldId > Long.valueOf(msgId)) {
					spEd.putString(accountLower, messageId);
					spEd.commit();
				}
			}
		}
	}
}
