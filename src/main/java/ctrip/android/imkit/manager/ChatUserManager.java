/*
 * Collects the logged-in user's data for the chat layer. getLoginUserInfo assembles a CTLoginInfo
 * from the login user model, the login session, device and app config values and the default
 * shared preferences. updateLoginUserInfo hands that result to CommonUtil. Other members read
 * single fields of the user model, open a user profile page in the H5 container, or turn chat user
 * info into a display name and avatar.
 */
package ctrip.android.imkit.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ctrip.android.basebusiness.sotp.models.BasicItemSettingModel;
import ctrip.android.imkit.utils.ChatLoginUtil;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imlib.model.CTChatUserInfo;
import ctrip.android.imlib.model.CTLoginInfo;
import ctrip.android.imlib.network.request.ChatRestConfig;
import ctrip.android.imlib.utils.CommonUtil;
import ctrip.android.service.clientinfo.ClientID;
import ctrip.android.view.h5.CtripH5Manager;
import ctrip.business.config.CtripConfig;
import ctrip.business.login.CtripLoginManager;
import ctrip.business.login.UserInfoViewModel;
import ctrip.business.util.DeviceInfoUtil;
import ctrip.foundation.FoundationContextHolder;
import ctrip.foundation.util.LogUtil;

import java.util.ArrayList;

public class ChatUserManager {
    private static ChatUserManager instance;

    /**
     * Creates the shared instance on the first call and returns that same instance afterward.
     */
    public static ChatUserManager instance(){
        if (instance == null){
            instance = new ChatUserManager();
        }
        return instance;
    }

    public void getUserInfoByUID(String uid, final String channelSource, final GetUserInfoCallback callback){
    }

    /**
     * The user model and its icon list must be non-null, or the icon loop throws. The uid and
     * password come from ChatLoginUtil, auth from the "auth_ticket" session key, and sauth from
     * preferences with "" as the default. The language is fixed to "01".
     */
    public CTLoginInfo getLoginUserInfo() {
        UserInfoViewModel userModel = CtripLoginManager.getUserModel();
        CTLoginInfo ctLoginInfo = new CTLoginInfo();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(FoundationContextHolder.getApplication());
        ctLoginInfo.setUserID(ChatLoginUtil.getLoginUid());
        ctLoginInfo.setPassword(ChatLoginUtil.getLoginPwd());
        ctLoginInfo.setAuth(CtripLoginManager.getLoginSessionForKey("auth_ticket"));
        ctLoginInfo.setSyscode(CtripConfig.SYSTEMCODE);
        ctLoginInfo.setLang("01");
        ctLoginInfo.setCid(ClientID.getClientID());
        ctLoginInfo.setCtok(DeviceInfoUtil.getAndroidID());
        ctLoginInfo.setCver(CtripConfig.VERSION);
        ctLoginInfo.setSid(CtripConfig.SOURCEID);
        ctLoginInfo.setSauth(preferences.getString("sauth", ""));
        ArrayList<BasicItemSettingModel> userIconList = userModel.userIconList;
        // Uses the first icon with itemType 4 as the avatar and stops there. If no icon matches,
        // the avatar is never set.
        for (BasicItemSettingModel basicItem : userIconList) {
            if (basicItem.itemType == 4) {
                ctLoginInfo.setAvatar(basicItem.itemValue);
                break;
            }
        }
        ctLoginInfo.setNickName(userModel.nickName);
        return ctLoginInfo;
    }

    public String getLoginUid() {
        UserInfoViewModel userModel = CtripLoginManager.getUserModel();
        // Logs the user id at debug level before returning it.
        LogUtil.d("userid = " + userModel.userID);
        return userModel.userID;
    }

    public String getLoginPwd() {
        UserInfoViewModel userModel = CtripLoginManager.getUserModel();
        // the credential itself is never written to the log
        LogUtil.d("authentication = " + (userModel.authentication == null ? "null" : "***"));
        return userModel.authentication;
    }

    public String getLoginNiceName() {
        UserInfoViewModel userModel = CtripLoginManager.getUserModel();
        return userModel.nickName;
    }

    public void updateLoginUserInfo() {
        // Rebuilds the login info on every call, so later changes to the user model are picked up.
        CommonUtil.setCTLoginInfo(getLoginUserInfo());
    }




    public interface GetUserInfoCallback{
        public void onResult(CTChatUserInfo notUsefulLeaderModel);
    }

    /**
     * For the user's own messages, opens the fixed own-profile URL. Otherwise it appends the uid
     * and "&bizType=" plus biztype, so "u1" and "1000" give the base URL followed by
     * "u1&bizType=1000".
     */
    public static void jumpUserChatPage(Context context, String ctripuid, String biztype, boolean isSelfSend) {
        if (isSelfSend) {
            CtripH5Manager.goToH5AdvContainerWithWebviewHistoryBack(context, ChatRestConfig.getUserDataUrl(), null);
        } else {
            CtripH5Manager.goToH5AdvContainerWithWebviewHistoryBack(context, ChatRestConfig.getUserDataOtherUrl() + ctripuid + "&bizType=" + biztype, null);
        }
    }

    public static class ChatUserInfo{
        public String userName;
        public String avatar;
        /**
         * 是否是掌柜
         */
        public boolean isLeader;
        public ChatUserInfo(String userName, String avatar) {
            this.userName = userName;
            this.avatar = avatar;
        }

        /**
         * parse never sets isLeader, so it stays false.
         */
        public static ChatUserInfo parse(String userId, CTChatUserInfo ctChatUserInfo){
            // Without user info, the name is derived from userId with an empty nick, and the
            // avatar is empty.
            if (ctChatUserInfo == null){
                return new ChatUserInfo(Utils.getUserName(userId,""), "");
            }
            return new ChatUserInfo(Utils.getUserName(ctChatUserInfo.getUserID(), ctChatUserInfo.getNick()), ctChatUserInfo.getPortraitUrl());
        }
    }
}
