/*
 * Static helpers for the chat module: a process-wide application Context, persistence of login
 * fields in the chat_config preferences, login checks, timestamp normalisation, recursive file
 * deletion, UID masking and a test-user check. setContext must be called before saveLogingInfo or
 * destroyUserInfo, because both dereference the stored context. Reads of login fields go through
 * SharedPreferencesUtil.getCPString with empty-string defaults.
 */
package com.ctrip.im.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ctrip.im.model.CTLoginInfo;

import java.io.File;

public class CommonUtil {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    /**
     * Keeps the application context rather than the given one, so an activity passed here is not
     * held for the process lifetime. A null argument throws NullPointerException.
     */
    public static void setContext(Context context) {
        CommonUtil.context = context.getApplicationContext();
    }

    public static final long BEGIN_TIMESSTAMP = 0l;
    //audio 测试用户
    public static final String CHAT_TEST_UIDS = ("1000000001,e10000002,testuser_a,M10000004,testuser_b,e10000006,10000000007,1000000008"
            + ",M100000009,M100000010,M100000011,M10000012,M100000013,E100000014,M00000015,M00000016,M00000017,M00000018,M00000019"
            + ",M00000020,M00000021,M00000019,M00000020,M00000021,M00000019,M00000026").toUpperCase();

    /**
     * 保存用户的信息到本地
     *
     * @param userInfo
     */
    public static void saveLogingInfo(CTLoginInfo userInfo) {
        if (userInfo != null) {
            // commit writes synchronously and blocks the calling thread. A null userInfo is
            // ignored and leaves the stored values untouched.
            SharedPreferences.Editor edit = context.getSharedPreferences("chat_config", Context.MODE_PRIVATE)
                    .edit();
            edit.putString("userId", userInfo.getUserID());
            edit.putString("password", userInfo.getPassword());
            edit.putString("auth", userInfo.getAuth());
            edit.putString("syscode", userInfo.getSyscode());
            edit.putString("lang", userInfo.getLang());
            edit.putString("cid", userInfo.getCid());
            edit.putString("ctok", userInfo.getCtok());
            edit.putString("cver", userInfo.getCver());
            edit.putString("sid", userInfo.getSid());
            edit.putString("sauth", userInfo.getSauth());
            edit.commit();
        }
    }

    public static void destroyUserInfo() {
        SharedPreferences sp = context.getSharedPreferences("chat_config", Context.MODE_PRIVATE);
        // The test environment choice is read before clearing so it can survive logout. It is
        // written back only when it was non-empty.
        String environment = sp.getString("test_environment", "");
        SharedPreferences.Editor edit = sp.edit();
        edit.clear().commit();
        if (!TextUtils.isEmpty(environment)) {
            // Reuses the same editor after clear(); this second commit applies only this single
            // key.
            edit.putString("test_environment", environment).commit();
        }
    }

    /**
     * 获取用户登录信息
     */
    public static CTLoginInfo getLogingInfo() {
        CTLoginInfo loginInfo = new CTLoginInfo();
        loginInfo.setUserID(SharedPreferencesUtil.getCPString("userId", ""));
        loginInfo.setPassword(SharedPreferencesUtil.getCPString("password", ""));
        loginInfo.setAuth(SharedPreferencesUtil.getCPString("auth", ""));
        loginInfo.setSyscode(SharedPreferencesUtil.getCPString("syscode", ""));
        loginInfo.setLang(SharedPreferencesUtil.getCPString("lang", ""));
        loginInfo.setCid(SharedPreferencesUtil.getCPString("cid", ""));
        loginInfo.setCtok(SharedPreferencesUtil.getCPString("ctok", ""));
        loginInfo.setCver(SharedPreferencesUtil.getCPString("cver", ""));
        loginInfo.setSid(SharedPreferencesUtil.getCPString("sid", ""));
        loginInfo.setSauth(SharedPreferencesUtil.getCPString("sauth", ""));
        return loginInfo;
    }

    public static boolean isLogin() {
        // Logged in means only that both the stored user id and the stored password are non-empty;
        // no token or expiry is checked.
        if (!TextUtils.isEmpty(CommonUtil.getUserId()) && !TextUtils.isEmpty(CommonUtil.getPassword()))
            return true;
        return false;
    }

    public static String getUserId() {
        return SharedPreferencesUtil.getCPString("userId", "");
    }

    public static String getPassword() {
        return SharedPreferencesUtil.getCPString("password", "");
    }

    /**
     * Strict comparison: returns true only when one is earlier than two, so equal values give
     * false.
     */
    public static boolean isAfter(long one, long two) {
        if (one < two)
            return true;
        return false;
    }

    public static long timestampToMills(long timestamp) {
        // "1453360524" 10
        // "1453360524000" 13
        String timestampStr = "" + timestamp;
        // Fewer than 13 digits is taken as seconds: 1453360524 (10 digits) becomes 1453360524000.
        // A value with 13 or more digits is returned unchanged.
        if (timestampStr.length() < 13) {
            return timestamp * 1000;
        }
        return timestamp;
    }

    /**
     * 删除文件夹以及目录下的文件
     *
     * @param f
     */
    public static void deleteFolderAndFile(File f) {
        // Works depth-first: children are removed before their directory, because File.delete
        // fails on a non-empty directory. A path that is neither a file nor a directory, such as a
        // missing one, is left alone.
        if (f.isFile()) {
            // 如果是文件，直接删除
            f.delete();
        } else if (f.isDirectory()) {
            // 如果是目录，递归每个子目录
            File[] files = f.listFiles();
            // listFiles returns null on an I/O error. In that case, as with an empty directory,
            // the directory itself is deleted directly.
            if (files == null || files.length == 0) {
                f.delete();
                return;
            }
            for (File tmpFile : files) {
                // 删除子文件夹
                deleteFolderAndFile(tmpFile);
            }
            // 删除当前文件夹
            f.delete();
        }
    }

    public static long getLastSyncTimestampServer(String cacheTimestampString) {
        // Null, empty or non-numeric input yields 0 instead of throwing.
        if (TextUtils.isEmpty(cacheTimestampString)) {
            return 0;
        } else {
            try {
                return Long.parseLong(cacheTimestampString);
            } catch (Exception e) {
                return 0;
            }
        }
    }

    /**
     * 对UID加密
     *
     * @param uid
     * @return
     */
    public static String encryptUID(String uid) {

        if (TextUtils.isEmpty(uid))
            return uid;

        // Short IDs take fixed forms: one character is returned as is, and "ab" becomes "a*".
        if (uid.length() == 1)
            return uid;

        if (uid.length() == 2)
            return uid.charAt(0) + "*";

        // The first third is kept, then up to offset+1 stars, then the rest. For "abcdefg" (length
        // 7), offset is 2, paddingLen is min(3,5)=3 and start is 5, giving "ab***fg". For "abc",
        // offset 1 and paddingLen 2 give start 3, which equals the length, so the result is "a**".
        int offset = uid.length() / 3;
        StringBuilder sb = new StringBuilder();
        sb.append(uid.subSequence(0, offset));
        int paddingLen = Math.min(offset + 1, uid.length() - offset);
        for (int i = 0; i < paddingLen; i++) {
            sb.append('*');
        }
        int start = offset + paddingLen;
        if (start == uid.length()) {
            return sb.toString();
        } else {
            sb.append(uid.subSequence(start, uid.length()));
        }
        return sb.toString();
    }

    public static boolean isAudioTestUser() {

        String uids = CHAT_TEST_UIDS;
        String userId = getUserId();

        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(uids))
            return false;

        // Commas on both sides let only whole entries match, and both sides are upper-cased. So
        // "testuser_a" matches TESTUSER_A, but "testuser" alone does not.
        if (("," + uids + ",").contains("," + userId.toUpperCase() + ","))
            return true;

        return false;
    }


}
