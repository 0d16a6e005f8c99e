/*
 * Stores and reads chat thread metadata through a ContentResolver at the ChatThreadColumns content
 * URI, keyed by thread_id. Every lookup, update and delete matches thread_id with COLLATE NOCASE,
 * so ids that differ only in letter case address the same row. insertThreadInfo works as an
 * upsert: it checks for an existing row first and hands off to updateThreadInfo if one is found.
 * The write methods swallow exceptions and report false, while the read methods log them through
 * LogUtils.
 */
package com.ctrip.im.orm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.ctrip.im.model.CTChatThreadInfo;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.LogUtils;

public class ChatThreadRecord {

    /**
     * Synchronized on the class, so two concurrent calls of this method cannot both see the thread
     * as absent and each insert it. updateThreadInfo and delThreadInfo do not take this lock.
     * Returns false for null input, an empty thread id, a null insert Uri or any exception.
     */
    public synchronized static boolean insertThreadInfo(Context ctx, CTChatThreadInfo threadInfo) {
        if (ctx == null || threadInfo == null || TextUtils.isEmpty(threadInfo.getThreadId())) {
            return false;
        }
        boolean result = false;
        try {
            // An existing row keeps its stored thread_id casing, because the update path writes
            // only the other five columns.
            if (isThreadInfoExist(ctx, threadInfo.getThreadId())) {
                result = updateThreadInfo(ctx, threadInfo);
            } else {
                ContentValues values = new ContentValues();
                values.put("thread_id", threadInfo.getThreadId());
                values.put("subject", threadInfo.getSubject());
                values.put("native_link", threadInfo.getNativeLink());
                values.put("hybrid_link", threadInfo.getHybridLink());
                values.put("h5_link", threadInfo.getH5Link());
                values.put("extend", threadInfo.getExtend());

                Uri uri = ctx.getContentResolver()
                        .insert(ChatThreadColumns.getContentUri(), values);
                result = uri != null;
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static boolean isThreadInfoExist(Context ctx, String threadId) {
        if (TextUtils.isEmpty(threadId) || ctx == null) {
            return false;
        }
        Cursor cursor = null;
        boolean exist = false;
        try {
            // Only _id is projected, since just the row count matters.
            cursor = ctx.getContentResolver().query(ChatThreadColumns.getContentUri(),
                    new String[]{"_id"}, "thread_id=? COLLATE NOCASE"
                    , new String[]{threadId}, null);
            exist = cursor != null && cursor.getCount() > 0;
        } catch (Exception e) {
            LogUtils.e("isThreadInfoExist throw exception; message = " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exist;
    }

    /**
     * Returns null when ctx is null, the cursor is null or the query throws, and an empty list
     * when the table has no rows. If CTChatThreadInfo.create throws partway through, the rows read
     * so far are still returned.
     */
    public static List<CTChatThreadInfo> queryThreadInfos(Context ctx) {
        if (ctx == null) {
            return null;
        }
        Cursor cursor = null;
        List<CTChatThreadInfo> threadInfos = null;
        try {
            cursor = ctx.getContentResolver().query(ChatThreadColumns.getContentUri(),
                    null, null, null, null);
            if (cursor != null) {
                threadInfos = new ArrayList<>();
                while (cursor.moveToNext()) {
                    CTChatThreadInfo threadInfo = CTChatThreadInfo.create(cursor);
                    threadInfos.add(threadInfo);
                }
            }
        } catch (Exception e) {
            LogUtils.e("queryThreadInfos throw exception; message = " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return threadInfos;
    }

    public static CTChatThreadInfo queryThreadInfosByThreadId(Context ctx, String threadId) {
        if (TextUtils.isEmpty(threadId) || ctx == null) {
            return null;
        }
        Cursor cursor = null;
        CTChatThreadInfo threadInfo = null;
        try {
            // When several case-variant rows match, only the first row returned is used. No sort
            // order is given, so which row comes first is up to the provider.
            cursor = ctx.getContentResolver().query(ChatThreadColumns.getContentUri(),
                    null, "thread_id=? COLLATE NOCASE",
                    new String[]{threadId}, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToPosition(0);
                threadInfo = CTChatThreadInfo.create(cursor);
            }
        } catch (Exception e) {
            LogUtils.e("queryThreadInfosByThreadId throw exception; message = " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return threadInfo;
    }

    public static boolean updateThreadInfo(Context ctx, CTChatThreadInfo threadInfo) {
        if (ctx == null || threadInfo == null || TextUtils.isEmpty(threadInfo.getThreadId())) {
            return false;
        }
        boolean result = false;
        try {
            ContentValues values = new ContentValues();
            values.put("subject", threadInfo.getSubject());
            values.put("native_link", threadInfo.getNativeLink());
            values.put("hybrid_link", threadInfo.getHybridLink());
            values.put("h5_link", threadInfo.getH5Link());
            values.put("extend", threadInfo.getExtend());
            // Fields are written as given, so a null getter value overwrites the stored column
            // with null.
            int updateCount = ctx.getContentResolver().update(ChatThreadColumns.getContentUri(), values,
                    "thread_id=? COLLATE NOCASE",
                    new String[]{threadInfo.getThreadId()});
            result = updateCount > 0;
        } catch (Exception e) {
        }
        return result;
    }

    public static boolean delThreadInfo(Context ctx, String threadId) {
        if (ctx == null || TextUtils.isEmpty(threadId)) {
            return false;
        }
        boolean result = false;
        try {
            // Removes every case-insensitive match and reports true when at least one row was
            // deleted.
            int delCount = ctx.getContentResolver().delete(ChatThreadColumns.getContentUri(),
                    "thread_id=? COLLATE NOCASE", new String[]{threadId});
            result = delCount >= 1;
        } catch (Exception e) {
        }
        return result;
    }
}
