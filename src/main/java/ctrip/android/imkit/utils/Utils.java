/*
 * Helpers for the chat kit: display names and masked user ids, link and image URL choice, network
 * and click checks, phone calls, email, regex escaping, integer parsing, PCM-to-AMR file
 * conversion and a one-time preference flag. A call runs from makeCall with seven arguments,
 * through an optional DIDNum number lookup, to makeCall with five. From there it goes to a confirm
 * dialog, then checkCallPermission, then doCallWithoutPermissionReq. A non-Activity context, a
 * platform level below 23, a rationale that need not run, and either permission result all end in
 * that dial step. isFastClick keeps the last accepted click time in a static field shared by all
 * callers.
 */
package ctrip.android.imkit.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.AmrInputStream;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;

import androidx.annotation.StringRes;

import ctrip.android.imbridge.callback.CTIMPermissionListener;
import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.permission.PermissionUtils;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.implus.ai.DIDNumAPI;
import ctrip.android.imlib.sdk.login.IMLoginService;
import ctrip.android.imlib.sdk.model.IMGroupMember;
import ctrip.android.imlib.sdk.model.IMThreadInfo;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.SharedPreferencesUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.kit.utils.IMDialogHelper;
import ctrip.android.kit.utils.StringResUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Utils {
    /**
     * 对UID做掩码处理
     *
     * @return 掩码后的uid
     */
    public static String encryptUID(String uid) {
        if (TextUtils.isEmpty(uid) || uid.length() == 1) {
            return uid;
        }
        if (uid.length() == 2) {
            return uid.charAt(0) + "*";
        }
        // 保留前三分之一，随后的若干位用*替换，其余保留
        int begin = uid.length() / 3;
        int end = begin;
        int astrisk = Math.min(begin + 1, uid.length() - end);
        StringBuilder sb = new StringBuilder();
        sb.append(uid.subSequence(0, begin));
        for (int i = 0; i < astrisk; i++) {
            sb.append('*');
        }
        // Skips the tail when the asterisks already reach the end, as they do for length 3.
        if (begin + astrisk != uid.length()) {
            sb.append(uid.subSequence(begin + astrisk, uid.length()));
        }
        return sb.toString();
    }

    /**
     * userName为空时返回掩码后的userId
     */
    public static String getUserName(String userId, String userName) {
        if (StringUtil.isEmpty(userName)) {
            userName = encryptUID(userId);
        }
        return userName;
    }

    /**
     * Prefers the nick, then the user name, then the masked user id; a null member gives an empty
     * string.
     */
    public static String getATUserName(IMGroupMember groupMember) {
        String name = "";
        if (groupMember == null) {
            return name;
        }

        if (!TextUtils.isEmpty(groupMember.getNick())) {
            name = groupMember.getNick();
        } else if (!TextUtils.isEmpty(groupMember.getUserName())) {
            name = groupMember.getUserName();
        } else {
            name = encryptUID(groupMember.getUserId());
        }


        return name;
    }

    /**
     * Picks the first non-empty link in the order native, hybrid, H5; returns null when the thread
     * is null or no link is set.
     */
    public static String getThreadUrl(IMThreadInfo imThreadInfo) {
        String url = null;
        if (imThreadInfo != null) {
            if (!TextUtils.isEmpty(imThreadInfo.getNativeLink())) {
                url = imThreadInfo.getNativeLink();
            } else if (!TextUtils.isEmpty(imThreadInfo.getHybridLink())) {
                url = imThreadInfo.getHybridLink();
            } else if (!TextUtils.isEmpty(imThreadInfo.getH5Link())) {
                url = imThreadInfo.getH5Link();
            }
        }
        return url;
    }

    /**
     * Appends the query parameters param ("a=1&b=2") to url, after "?" or "&" as the url needs,
     * ahead of any "#" fragment. An empty url or param returns url unchanged.
     */
    public static String urlAppendParam(String url, String param) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(param)) {
            return url;
        }
        String fragment = "";
        int hash = url.indexOf('#');
        if (hash >= 0) {
            fragment = url.substring(hash);
            url = url.substring(0, hash);
        }
        // Example: "a?x=1" with "y=2" gives "a?x=1&y=2", "a?" gives "a?y=2", and "a#top" gives
        // "a?y=2#top".
        String separator = url.indexOf('?') < 0 ? "?" : (url.endsWith("?") || url.endsWith("&") ? "" : "&");
        return url + separator + param + fragment;
    }

    public static String getImageMessageUrl(String localUrl, String originUrl, String userId) {
        String userIdFromCache = IMSDK.getService(IMLoginService.class).currentAccount();
        // 消息类型为Send的消息直接使用本地的地址显示. 通过当前登录账号判断是否为发送
        if (!TextUtils.isEmpty(userId) && userId.equalsIgnoreCase(userIdFromCache)) {
            if (!StringUtil.isEmpty(localUrl)) {
                File localFile = new File(localUrl);
                if (localFile != null && localFile.exists()) {
                    return "file://" + localUrl;
                }
            }
        }
        return originUrl;
    }

    /**
     * Tries, in order, the sender's own local thumbnail, then the image loader's disk-cached file
     * for originThumbUrl, then getImageMessageUrl for the full image. originThumbUrl itself is
     * never returned.
     */
    public static String getImageMessageThumbUrl(String localThumbUrl, String originThumbUrl, String localUrl, String originUrl, String userId) {
        String userIdFromCache = IMSDK.getService(IMLoginService.class).currentAccount();
        // 消息类型为Send的消息直接使用本地的地址显示. 通过当前登录账号判断是否为发送
        if (!TextUtils.isEmpty(localThumbUrl) && !TextUtils.isEmpty(userId) && userId.equalsIgnoreCase(userIdFromCache)) {
            File localFile = new File(localThumbUrl);
            if (localFile != null && localFile.exists()) {
                return "file://" + localThumbUrl;
            }
        }
        if (!TextUtils.isEmpty(originThumbUrl) && IMImageLoaderUtil.isInDiskCache(originThumbUrl)) {
            File localFile = IMImageLoaderUtil.getFileFromCache(originThumbUrl);
            if (localFile != null && localFile.exists()) {
                return "file://" + localFile.getAbsolutePath();
            }
        }
        return getImageMessageUrl(localUrl, originUrl, userId);
    }

    /**
     * Reads the application context's ConnectivityManager, so no caller context is needed; true
     * only when an active network exists and reports itself available.
     */
    public static boolean isNetAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) BaseContextUtil.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.isAvailable()) {
            return true;
        }
        return false;
    }

    public static String getSystemBrand() {
        return Build.BRAND;
    }

    /**
     * Takes showName first, then remark, then nickName, and only then the user id masked by
     * StringUtil.encryptUID rather than this class's encryptUID.
     */
    public static String getShowName(String showName, String remark, String nickName, String userId) {
        String targetShowName = showName;
        if (TextUtils.isEmpty(targetShowName)) {
            if (!TextUtils.isEmpty(remark)) {
                targetShowName = remark;
            } else if (!TextUtils.isEmpty(nickName)) {
                targetShowName = nickName;
            } else {
                targetShowName = StringUtil.encryptUID(userId);
            }
        }
        return targetShowName;
    }

    /**
     * Time of the last click that was let through, shared by all callers of isFastClick.
     */
    private static long lastClickTime;

    /**
     * True when at least 800 ms have passed since the last accepted click.
     */
    public static boolean checkClickValidate() {
        return !isFastClick(800L);
    }

    /**
     * Returns true for a click within threshold ms of the last accepted one, and records only
     * accepted clicks, so a burst of rapid clicks cannot push the window forward. With delay 800
     * and clicks at 0, 500 and 900 ms, the second is rejected and the third accepted. A delay of
     * zero or less uses 800, and Math.abs also rejects a click when the clock has moved back by
     * less than the threshold.
     */
    public static boolean isFastClick(long delay) {
        long now = System.currentTimeMillis();
        long threshold = (delay <= 0L ? 800L : delay);
        boolean status = Math.abs(now - lastClickTime) < threshold ? true : false;
        if (!status) lastClickTime = now;
        return status;
    }

    /**
     * 发送邮件
     */
    public static void makeEmail(Context context, String email) {
        // Opens a chooser over apps that handle mailto; when none is found, the
        // ActivityNotFoundException is only logged.
        Uri uri = Uri.parse("mailto:" + email);
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(uri);
        try {
            context.startActivity(Intent.createChooser(intent, "留言"));
        } catch (ActivityNotFoundException e) {
            LogUtil.d("makeEmail", e);
        }
    }

    /**
     * Call system call app or show confirm dialog
     */
    public static void makeCall(final Context context, final String num, final String msgId, final String localId, final String callerNum, final boolean showConfirm, final String clientId) {
        // Without clientId, the given num is used directly; otherwise the DIDNum request for
        // callerNum may supply a replacement number.
        if (TextUtils.isEmpty(clientId)) {
            makeCall(context, num, msgId, localId, showConfirm);
        } else {
            IMHttpClientManager.instance().sendRequest(new DIDNumAPI.DIDNumRequest(callerNum, clientId), DIDNumAPI.DIDNumResponse.class, new IMResultCallBack<DIDNumAPI.DIDNumResponse>() {
                @Override
                public void onResult(ErrorCode code, DIDNumAPI.DIDNumResponse response, Exception e) {
                    // Falls back to num on any error, missing response or status, non-zero status
                    // code, or empty number.
                    if (code == ErrorCode.SUCCESS && response != null && response.status != null && response.status.code == 0 && !TextUtils.isEmpty(response.number)) {
                        makeCall(context, response.number, msgId, localId, showConfirm);
                    } else {
                        makeCall(context, num, msgId, localId, showConfirm);
                    }
                }
            });
        }
    }

    public static void makeCall(final Context context, final String num) {
        makeCall(context, num, null, null);
    }

    /**
     * Call system call app or show confirm dialog
     */
    public static void makeCall(final Context context, final String num, final String msgId, final String localId) {
        makeCall(context, num, msgId, localId, true);
    }

    /**
     * Returns at once on a null context. A non-empty msgId or localId marks the call as an IM
     * message, which decides whether the action logs are written.
     */
    public static void makeCall(final Context context, final String num, final String msgId, final String localId, final boolean showConfirm) {
        if (null == context) {
            return;
        }

        final boolean isIMMessage = !TextUtils.isEmpty(msgId) || !TextUtils.isEmpty(localId);

        // Non-Activity contexts cannot host the dialog, and checkCallPermission casts to Activity.
        // So they, like platform levels below 23 where no runtime permission request exists, dial
        // directly without confirmation.
        if (!(context instanceof Activity)) {// dialog necessary
            doCallWithoutPermissionReq(context, num, msgId, localId);
            return;
        } else if (Build.VERSION.SDK_INT < 23) {
            doCallWithoutPermissionReq(context, num, msgId, localId);
            return;
        }

        if (showConfirm) {
            IMDialogHelper.createDialog(
                    context,
                    StringResUtil.getString(context, R.string.imkit_confirm_call_phone),
                    new SpannableString(num),
                    StringResUtil.getString(context, R.string.imkit_call),
                    StringResUtil.getString(context, R.string.key_common_tip_hotelchat_cancel),
                    new IMDialogHelper.MultiClickCallback() {
                        // This side only logs. The call proceeds only through onRightClick2.
                        @Override
                        public void onLeftClick2() {
                            if (isIMMessage) {
                                Map<String, Object> backArgu = new HashMap<>();
                                backArgu.put("messageid", msgId);
                                backArgu.put("localid", localId);
                                IMActionLogUtil.logCode("c_im_didcancel", backArgu);
                            }
                        }

                        @Override
                        public void onRightClick2() {
                            // Permission is checked only after the user confirms.
                            checkCallPermission(context, num, msgId, localId);
                        }
                    }
            );
        } else {
            checkCallPermission(context, num, msgId, localId);
        }
    }

    private static void checkCallPermission(final Context context, final String num, final String msgId, final String localId) {
        // Request code 104 ties the results to this request; each callback ignores other codes.
        String[] permissionList = new String[]{Manifest.permission.CALL_PHONE};
        IMPermissionUtils.checkPermissions((Activity) context, 104, new CTIMPermissionListener() {
            @Override
            public void onPermissionsGranted(int requestCode, int[] grantResults, String... permission) {
                if (requestCode == 104) {
                    // Denial also proceeds, because doCallWithoutPermissionReq then opens the
                    // dialer instead of placing the call.
                    doCallWithoutPermissionReq(context, num, msgId, localId);
                }
            }

            @Override
            public void onPermissionsDenied(int requestCode, int[] grantResults, String... permission) {
                if (requestCode == 104) {
                    doCallWithoutPermissionReq(context, num, msgId, localId);
                }
            }

            @Override
            public void onShowRequestPermissionRationale(int requestCode, boolean mustRun, String... permission) {
                if (mustRun) {
                    if (permission != null && permission.length > 0) {
                        // The number and ids are stored in Constants before the system permission
                        // request is made.
                        Constants.preCallNum = num;
                        Constants.preCallLocalId = localId;
                        Constants.preCallMsgId = msgId;
                        IMPermissionUtils.requestPermissions((Activity) context, requestCode, permission);
                    }
                } else {
                    // When the rationale does not require the request to run, the dial proceeds
                    // without asking.
                    doCallWithoutPermissionReq(context, num, msgId, localId);
                }
            }

            @Override
            public void onPermissionsError(int requestCode, int[] grantResults, String errorMsg, String... permission) {

            }
        }, permissionList);
    }

    @SuppressLint("MissingPermission")
    public static void doCallWithoutPermissionReq(Context context, String num, String msgId, String localId) {
        String action;
        if (PermissionUtils.hasSelfPermissions(context, Manifest.permission.CALL_PHONE)) {
            action = Intent.ACTION_CALL;
        } else {
            action = Intent.ACTION_DIAL;
        }
        Intent phoneIntent = new Intent(action);
        phoneIntent.setData(Uri.parse("tel:" + num));
        phoneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(phoneIntent);
        boolean isIMMessage = !TextUtils.isEmpty(msgId) || !TextUtils.isEmpty(localId);
        if (isIMMessage) {
            Map<String, Object> backArgu = new HashMap<>();
            backArgu.put("messageid", msgId);
            backArgu.put("localid", localId);
            IMActionLogUtil.logCode("c_im_didcall", backArgu);
        }
    }

    @SuppressLint("MissingPermission")
    public static void doCallWithoutPermissionReq(Context context, String num) {
        String action;
        if (PermissionUtils.hasSelfPermissions(context, Manifest.permission.CALL_PHONE)) {
            action = Intent.ACTION_CALL;
        } else {
            action = Intent.ACTION_DIAL;
        }
        Intent phoneIntent = new Intent(action);
        phoneIntent.setData(Uri.parse("tel:" + num));
        phoneIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (isNetAvailable()) {
            context.startActivity(phoneIntent);
        } else {
            ChatCommonUtil.showToast(R.string.imkit_file_choose_no_app);
        }
    }

    /**
     * 转义正则表达式中的特殊字符
     *
     * @param str
     * @return \\ \$ ( ) * + . [ ] ? ^ { } |
     */
    public static String escapeExprSpecialWord(String str) {
        // The backslash is escaped first, so the backslashes added for later characters are not
        // doubled. For example, "a.b(c)" becomes "a\.b\(c\)". Null and empty input come back
        // unchanged.
        if (!TextUtils.isEmpty(str)) {
            String[] chars = new String[]{"\\", "$", "(", ")", "*", "+", ".", "[", "]", "?", "^", "{", "}", "|"};
            for (String c : chars) {
                if (str.contains(c)) {
                    str = str.replace(c, "\\" + c);
                }
            }
        }
        return str;
    }

    /**
     * Returns defaultReturn when str is null, empty, not a number or outside the int range, since
     * Integer.valueOf throws NumberFormatException in each case; "12" gives 12.
     */
    public static int valueOf(String str, int defaultReturn) {
        int result = defaultReturn;
        try {
            result = Integer.valueOf(str);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * pcm转为amr
     *
     * @param pcmPath
     * @param amrPath
     * @return 是否转换成功
     */
    public static boolean pcm2Amr(String pcmPath, String amrPath) {
        // success turns true only after every byte is written and both streams are closed, so a
        // false result means amrPath may hold a partial file.
        boolean success = false;
        AmrInputStream encoder = null;
        OutputStream amrOutputStream = null;
        try {
            // Reading from AmrInputStream yields AMR frames encoded from the PCM read from
            // pcmPath.
            encoder = new AmrInputStream(new FileInputStream(pcmPath));
            LogUtil.d("SpeechView", "pcm2Amr step1");
            amrOutputStream = new FileOutputStream(amrPath);
            LogUtil.d("SpeechView", "pcm2Amr step2");
            byte[] buffer = new byte[4096];
            int len = -1;
            LogUtil.d("SpeechView", "pcm2Amr step3");
            // These six bytes go ahead of all frame data, so they are written before the copy loop
            // starts.
            amrOutputStream.write(0x23);	//先写AMR头
            amrOutputStream.write(0x21);
            amrOutputStream.write(0x41);
            amrOutputStream.write(0x4D);
            amrOutputStream.write(0x52);
            amrOutputStream.write(0x0A);

            LogUtil.d("SpeechView", "pcm2Amr step4 len = " + len);
            // Copies in 4,096-byte chunks until read returns -1 at the end of the stream.
            while ((len = encoder.read(buffer)) > -1) {
                amrOutputStream.write(buffer, 0, len);
            }
            LogUtil.d("SpeechView", "pcm2Amr step6");
            amrOutputStream.close();
            encoder.close();
            success = true;
        } catch (FileNotFoundException e) {
            LogUtil.d("SpeechView", "pcm2Amr exception: " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            LogUtil.d("SpeechView", "pcm2Amr exception: " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // On success the streams were already closed in the try block; on failure, whichever
            // streams were opened are closed here without raising new errors.
            if (!success) {
                closeQuietly(amrOutputStream);
                closeQuietly(encoder);
            }
        }
        return success;
    }

    /**
     * Ignores null and only prints an exception thrown by close, so a cleanup failure never
     * replaces the original outcome.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 辅助方法
     */
    public static boolean emptyList(List listItem) { return listItem == null || listItem.size() <= 0; }

    /**
     * A null list counts as empty in both checks.
     */
    public static boolean notEmptyList(List listItem) { return listItem != null && listItem.size() > 0; }

    /**
     * 从string.xml获取string.
     *
     * @param context the context
     * @param sRes    the string resource id
     * @return the text corresponding to the string resource id
     */
    public static String getStringRes(Context context, @StringRes int sRes) {
        return StringResUtil.getString(context, sRes);
    }

    /**
     * Returns the flag as it was before this call and, when it was false, stores true under key.
     * So the first call for a key gives false and later calls give true.
     */
    public static boolean checkAndSaveDialogShownFlag(String key) {
        boolean result = SharedPreferencesUtil.getCPBoolean(key, false);
        if (!result) {
            SharedPreferencesUtil.putCPBoolean(key, true);
        }
        return result;
    }

}
