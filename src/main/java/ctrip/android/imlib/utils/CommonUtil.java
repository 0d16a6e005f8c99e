package ctrip.android.imlib.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.text.TextUtils;

import ctrip.android.imlib.model.CTLoginInfo;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.login.IMLoginInfo;
import ctrip.android.imlib.sdk.manager.IMLoginManager;

import java.io.File;
import java.util.List;

/**
 * Context and login user of the imlib classes outside the sdk package. The login info is kept in
 * memory and in the private preferences "chat_config", so the chat service finds it too. Until
 * this package logs in on its own, both come from the SDK: its context and its login, whose
 * token is the auth of the request heads built here.
 */
public class CommonUtil {
    private static final String PREFS = "chat_config";

    private static Context context;
    private static CTLoginInfo loginInfo;

    public static Context getContext() {
        return context != null ? context : IMSDK.getContext();
    }

    /**
     * Keeps the application context, so no Activity is held here.
     */
    public static void setContext(Context context) {
        CommonUtil.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized void setCTLoginInfo(CTLoginInfo info) {
        loginInfo = info;
        Context context = getContext();
        if (info == null || context == null) {
            return;
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("userId", info.getUserID())
                .putString("password", info.getPassword())
                .putString("auth", info.getAuth())
                .putString("avatar", info.getAvatar())
                .putString("nickName", info.getNickName())
                .putString("syscode", info.getSyscode())
                .putString("lang", info.getLang())
                .putString("cid", info.getCid())
                .putString("ctok", info.getCtok())
                .putString("cver", info.getCver())
                .putString("sid", info.getSid())
                .putString("sauth", info.getSauth())
                .commit();
    }

    /**
     * The login info set last, else the stored one, else the SDK's login; an empty one when there
     * is none.
     */
    public static synchronized CTLoginInfo getCTLoginInfo() {
        Context context = getContext();
        if (loginInfo == null && context != null) {
            SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (sp.contains("userId")) {
                CTLoginInfo info = new CTLoginInfo();
                info.setUserID(sp.getString("userId", ""));
                info.setPassword(sp.getString("password", ""));
                info.setAuth(sp.getString("auth", ""));
                info.setAvatar(sp.getString("avatar", ""));
                info.setNickName(sp.getString("nickName", ""));
                info.setSyscode(sp.getString("syscode", ""));
                info.setLang(sp.getString("lang", ""));
                info.setCid(sp.getString("cid", ""));
                info.setCtok(sp.getString("ctok", ""));
                info.setCver(sp.getString("cver", ""));
                info.setSid(sp.getString("sid", ""));
                info.setSauth(sp.getString("sauth", ""));
                loginInfo = info;
            }
        }
        return loginInfo != null ? loginInfo : sdkLoginInfo();
    }

    private static CTLoginInfo sdkLoginInfo() {
        CTLoginInfo info = new CTLoginInfo();
        IMLoginInfo sdkLogin = IMLoginManager.instance().currentLoginInfo();
        if (sdkLogin != null) {
            info.setUserID(sdkLogin.getAccount());
            info.setPassword(sdkLogin.getToken());
            info.setAuth(sdkLogin.getToken());
            info.setAvatar(sdkLogin.getAvatar());
            info.setNickName(sdkLogin.getNickName());
        }
        return info;
    }

    public static synchronized void destroyCTLoginInfo() {
        loginInfo = null;
        Context context = getContext();
        if (context != null) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
        }
    }

    public static String getUserId() {
        String userId = getCTLoginInfo().getUserID();
        return userId == null ? "" : userId;
    }

    /**
     * Logged in means both the user id and the password are non-empty.
     */
    public static boolean isLogin() {
        CTLoginInfo info = getCTLoginInfo();
        return !TextUtils.isEmpty(info.getUserID()) && !TextUtils.isEmpty(info.getPassword());
    }

    /**
     * True when this runs in the process named after the package (or the name is unknown).
     */
    public static boolean isMainProcess(Context context) {
        if (context == null) {
            return false;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager == null ? null : manager.getRunningAppProcesses();
        if (processes == null) {
            return true;
        }
        int pid = Process.myPid();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid == pid) {
                return context.getPackageName().equals(process.processName);
            }
        }
        return true;
    }

    /**
     * Null, empty and non-numeric text give 0.
     */
    public static long getLastSyncTimestampServer(String cacheTimestampString) {
        if (TextUtils.isEmpty(cacheTimestampString)) {
            return 0;
        }
        try {
            return Long.parseLong(cacheTimestampString);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteFolderAndFile(File f) {
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteFolderAndFile(child);
                }
            }
        }
        f.delete();
    }

    /**
     * Masks about a third of the uid after its first third: "abcdefg" gives "ab***fg", "ab" gives
     * "a*"; empty and one-character uids are returned as they are.
     */
    public static String encryptUID(String uid) {
        if (TextUtils.isEmpty(uid) || uid.length() == 1) {
            return uid;
        }
        if (uid.length() == 2) {
            return uid.charAt(0) + "*";
        }
        int offset = uid.length() / 3;
        int paddingLen = Math.min(offset + 1, uid.length() - offset);
        StringBuilder sb = new StringBuilder(uid.substring(0, offset));
        for (int i = 0; i < paddingLen; i++) {
            sb.append('*');
        }
        sb.append(uid.substring(offset + paddingLen));
        return sb.toString();
    }
}
