/*
 * Holds the process-wide IM login state and starts or tears down the other IM managers around it.
 * login stores the login info, then on the login worker thread starts the connection, navigation,
 * conversation, chat, sync, group, user and send managers. It then opens the per-account database,
 * saves the user's own record, checks whether the user has conversations, marks initialization
 * complete and starts a full sync before reporting success. logout runs the reverse: it
 * disconnects and resets those managers, clears the stored info, closes the database and clears
 * the completion flag. currentLoginInfo forces a logout when the host user helper reports its user
 * as logged out, so reading the account can have that side effect.
 */
package ctrip.android.imlib.sdk.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ctrip.android.imbridge.CTIMHelperHolder;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.xmpp.IMNaviManager;
import ctrip.android.imlib.sdk.conversation.IMConversationSyncManager;
import ctrip.android.imlib.sdk.db.store.CTChatConversationDbStore;
import ctrip.android.imlib.sdk.db.store.CTChatDbStore;
import ctrip.android.imlib.sdk.db.store.CTChatUserInfoDbStore;
import ctrip.android.imlib.sdk.db.util.CTChatLogger;
import ctrip.android.imlib.sdk.login.IMLoginInfo;
import ctrip.android.imlib.sdk.login.IMLoginService;
import ctrip.android.imlib.sdk.model.IMUserInfo;
import ctrip.android.imlib.sdk.msg.IMSendMessageManager;
import ctrip.android.imlib.sdk.ubt.CTChatLogWriteUtil;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;

import java.util.HashMap;
import java.util.Map;

public class IMLoginManager extends IMManager implements IMLoginService {

    private static CTChatLogger logger=CTChatLogger.getLogger(IMLoginManager.class);

    /**
     * Eager singleton; instance methods read and write inst's fields rather than this, so in
     * practice they act only on this one object.
     */
    private static IMLoginManager inst = new IMLoginManager();

    /**
     * Login info of the current account, null when logged out; isLogined and currentLoginInfo both
     * read it from inst.
     */
    private IMLoginInfo im_loginInfo;

    /**
     * 加载联系人列表、会话列表、群列表与用户信息表
     */
    private static boolean isCompletedInited = false;

    public static IMLoginManager instance() {
        return inst;
    }


    @Override
    public void doOnStart() {
        //noting to do
    }

    @Override
    public void reset() {
        im_loginInfo = null;
    }


    /**
     * Null or invalid info is rejected synchronously with FAILED. Otherwise the callback reports
     * SUCCESS later from the login worker, after every start-up step has run, not on the calling
     * thread.
     */
    @Override
    public void login(final IMLoginInfo loginInfo , final IMResultCallBack callBack){
        if (loginInfo == null || !loginInfo.valid()) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null,
                        new Exception("loginInfo or param cannot be null"));
            }

            return;
        }
        // 之前有登陆又不一致时，强制注销
        if (isLogined() && !TextUtils.equals(loginInfo.getAccount(), currentAccount()))
            logout(true, null);
        // Must be stored before the isLogined check below and before the worker starts, since
        // isLogined reads this field.
        inst.im_loginInfo = loginInfo;
        // The info passed valid() above, so this normally takes the worker path; the else branch
        // clears the field again so a rejected login leaves no info behind.
        if (isLogined()) {
            ThreadUtils.loginWork(new Runnable() {
                @Override
                public void run() {
                    logger.d("do onstart manager in ...");
                    //依赖于loginInfo的初始化。
                    IMConnectManager.instance().doOnStart();
                    IMNaviManager.instance().doOnStart();

                    //数据库相关的utils的初始化
                    IMConversationManager.instance().doOnStart();
                    IMChatManager.instance().doOnStart();
                    IMConversationSyncManager.instance().doOnStart();
                    IMGroupManager.instance().doOnStart();
                    IMUserManager.instance().doOnStart();

                    IMSendMessageManager.instance().doOnStart();


                    logger.d("do onstart manager out...");

                    if(null != loginInfo) {
                        // The account's database is opened before saveUserInfo and
                        // judgeAndCacheIMUser, which both read and write the store tables.
                        CTChatDbStore.instance().initDbStore(IMSDK.getContext(), loginInfo.getAccount());
                    }

                    saveUserInfo(loginInfo);

                    judgeAndCacheIMUser();
                    // Set only after the database and user caching are done; a non-forced logout
                    // refuses to run until this is true, and init listeners are told only after
                    // it.
                    isCompletedInited = true;
                    IMSDK.notifyInitStatusListener();

                    /**
                     * 登陆成功之后，立马同步一波全量数据。
                     */
                    IMConversationSyncManager.instance().syncAllConversationsInfoAndMessages(1, null);

                    if (null != callBack) {
                        // Reported after the full sync has been started, so callers see success
                        // once every start-up step on this thread has returned.
                        callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, "IM login success", null);
                    }
                }
            });
        } else {
            inst.im_loginInfo = null;
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.FAILED, "invalidate LoginInfo", null);
            }
        }
    }



    /**
     * Reuses the stored row for the account if one exists, otherwise creates one with the
     * lowercased account as id. The avatar is always overwritten from the login info. The nick is
     * set to StringUtil.encryptUID(account) only when the login info has no nickname; a given
     * nickname is not copied here.
     */
    private static void saveUserInfo(IMLoginInfo loginInfo) {
        if (null != loginInfo) {
            long start = System.currentTimeMillis() ;
            String account = loginInfo.getAccount();
            if (!TextUtils.isEmpty(account)) {
                IMUserInfo chatUserInfo = CTChatUserInfoDbStore.instance().userForID(account);
                if (null == chatUserInfo) {
                    /**
                     * 对这个uid做统一处理
                     */
                    String loginUid = StringUtil.toLowerCase(account);
                    chatUserInfo = new IMUserInfo();
                    chatUserInfo.setUserID(loginUid);
                }
                chatUserInfo.setPortraitUrl(loginInfo.getAvatar());

                if (TextUtils.isEmpty(loginInfo.getNickName())) {
                    chatUserInfo.setNick(StringUtil.encryptUID(account));
                }
                CTChatUserInfoDbStore.instance().insertUserInfo(chatUserInfo);
                // Logs the time spent since start under the name saveUserInfo.
                CTChatLogWriteUtil.logSDKApiPerformance("saveUserInfo", start, 1);
            }
        }
    }



    /**
     * 判定当前的用户是否是IM用户（是否含有会话）。
     * 当判定是IM用户的时候，需要进行初始化：
     * 1、初始化长链接
     */
    public static void judgeAndCacheIMUser() {
        logger.e("judgeAndCacheIMUser in");
        // The result is persisted through setIsIMUser, and a connection is attempted only when at
        // least one conversation is stored.
        if (CTChatConversationDbStore.instance().hasConversation()) {
            //真正意义上的判定是IM用户
            IMLoginManager.setIsIMUser(true);
            IMConnectManager.instance().mayBeInitConnnect(null);
            logger.e("judgeAndCacheIMUser out: try to connect");
        } else {
            IMLoginManager.setIsIMUser(false);
            logger.e("judgeAndCacheIMUser out: do nothing");
        }
    }


    /**
     * Does nothing when the context is null; commit() writes the "bIMUser" flag synchronously into
     * the "IMUser" preferences.
     */
    private static void setIsIMUser(boolean isIMUser) {
        if (null == inst || null == inst.ctx) return;
        SharedPreferences.Editor editor = inst.ctx.getSharedPreferences("IMUser", Context.MODE_PRIVATE).edit();
        editor.putBoolean("bIMUser", isIMUser);
        editor.commit();
    }

    public boolean isCompletedInited() {
        return isCompletedInited;
    }

    /**
     * 注销IM登录状态离线，清除加载过的会话资源
     */
    @Override
    public void logout(IMResultCallBack callBack) {
        // The public path is never forced, so it fails without resetting anything when not logged
        // in or not fully initialized.
        logout(false, callBack);
    }

    /**
     * 注销IM登录状态离线，清除加载过的会话资源
     *
     * @param ignoreLogined 是否判断已经登陆状态，true 强制注销
     */
    private void logout(boolean ignoreLogined, IMResultCallBack callBack) {
        // The logout broadcast goes out first, even when a non-forced logout then fails and when
        // login forces a logout on account change.
        sendLogoutBroadCast();
        if (!ignoreLogined) {
            boolean loginStatus = isLogined();
            boolean initCompleted = isCompletedInited;
            // For example, a logout while the login worker is still running sees loginStatus true
            // and initCompleted false, logs the trace, reports FAILED and resets nothing.
            if (!loginStatus || !initCompleted) {
                Map<String, Object> data = new HashMap<>();
                data.put("isLogin", loginStatus);
                data.put("initCompleted", initCompleted);
                IMActionLogUtil.logDevTrace("dev_im_logout_failed", data);
                if (null != callBack) {
                    callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, null);
                }
                return;
            }
        } else {
            // 注销相关意外情况跟踪
            IMActionLogUtil.logDevTrace("dev_im_logout_forced", null);
        }
        // The connection is dropped before the managers reset, and IMConnectManager itself is
        // reset last.
        IMConnectManager.instance().disconnect();
        IMConversationManager.instance().reset();
        IMChatManager.instance().reset();
        IMConversationSyncManager.instance().reset();
        IMGroupManager.instance().reset();
        IMUserManager.instance().reset();
        IMSendMessageManager.instance().reset();


        IMConnectManager.instance().reset();

        //标记当前用户不是IM用户，下次登陆时即便有ImSession这里模块依然不做初始化
        setIsIMUser(false);
        // From here isLogined is false and currentLoginInfo returns null until the next login
        // reopens the database through initDbStore.
        inst.im_loginInfo = null;
        CTChatDbStore.instance().close();
        isCompletedInited = false;
        if (null != callBack) {
            callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, null, null);
        }

    }



    /**
     * Checks the host user helper on every call. If the host user is logged out while IM info
     * remains, it forces a full logout, with broadcast and resets, and returns null.
     * currentAccount and anything calling it can therefore trigger a logout.
     */
    @Override
    public IMLoginInfo currentLoginInfo(){
        if (CTIMHelperHolder.getUserHelper().isUserLogOut() && inst != null && inst.im_loginInfo != null) {
            logout(true, null);
            logger.d("logoutIM for invalid loginInfo");
            return null;
        }
        return inst == null ? null : inst.im_loginInfo;
    }

    @Override
    public String currentAccount() {
        IMLoginInfo loginInfo  = currentLoginInfo();
        // The account is lowercased, e.g. "Abc" becomes "abc"; null when there is no login info.
        return loginInfo == null ? null : StringUtil.toLowerCase(loginInfo.getAccount());
    }



    /**
     * 判断是否是已经登录的IM的用户
     *
     * @return
     */
    @Override
    public boolean isLogined() {
        // Only the stored info and its valid() are consulted, not the host user helper that
        // currentLoginInfo checks.
        return inst == null ? false : (inst.im_loginInfo == null ? false : inst.im_loginInfo.valid());
    }

    /**
     * 更新登录信息
     * @param loginInfo
     */
    public void updateLoginInfo(IMLoginInfo loginInfo) {
        // Replaces the stored info without restarting managers or reopening the database; passing
        // null makes isLogined false without any reset.
        logger.d("updateLoginInfo in...");
        if (null != inst) {
            inst.im_loginInfo = loginInfo;
        }
    }

    /**
     * 退出登陆
     */
    private void sendLogoutBroadCast() {
        Intent intent = new Intent("com.ctrip.messagebox.logout");
        // Local broadcast, so only receivers registered with LocalBroadcastManager in this process
        // get it.
        LocalBroadcastManager.getInstance(BaseContextUtil.getApplicationContext()).sendBroadcast(intent);
    }


}
