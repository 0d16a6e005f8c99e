package ctrip.business.chat;

import ctrip.android.basebusiness.env.Env;
import ctrip.android.imbridge.CTIMHelperHolder;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.config.IMSDKOptions;
import ctrip.android.imlib.sdk.constant.EnvType;
import ctrip.android.imlib.sdk.conversation.IMConversationService;
import ctrip.android.imlib.sdk.login.IMLoginInfo;
import ctrip.android.imlib.sdk.login.IMLoginService;
import ctrip.business.login.UserInfoViewModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chat module's entry values for the host: SDK options, the login info of the signed-in user,
 * and unread counts for React Native pages.
 */
public class ChatUtil {

    /**
     * Options for the app's IM SDK: the C-side account type, the SDK environment that matches the
     * app's network environment, and logging in test environments.
     */
    public static IMSDKOptions getDefaultIMSDKOption() {
        IMSDKOptions options = new IMSDKOptions();
        options.accountType = 0;
        if (Env.isFAT() || Env.isBaolei()) {
            options.envType = EnvType.FAT;
        } else if (Env.isUAT()) {
            options.envType = EnvType.UAT;
        } else {
            options.envType = EnvType.PRD;
        }
        options.enableLog = Env.isTestEnv();
        return options;
    }

    /**
     * Login info of the given user; null takes the user signed in to the app, through the
     * registered user helper. Null when that user has no id or ticket.
     */
    public static IMLoginInfo getLoginInfo(UserInfoViewModel user) {
        if (user == null) {
            return CTIMHelperHolder.getUserHelper().getLoginInfo();
        }
        if (user.userID == null || user.userID.isEmpty() || user.authentication == null || user.authentication.isEmpty()) {
            return null;
        }
        IMLoginInfo loginInfo = new IMLoginInfo(user.userID, user.authentication);
        loginInfo.setNickName(user.nickName);
        return loginInfo;
    }

    /**
     * {"hasMessage": whether any conversation has unread messages, "count": all unread messages}.
     * Nothing is unread while no IM user is logged in.
     */
    public static JSONObject returnChatHasMessage() {
        int count = isIMLogined() ? IMSDK.getService(IMConversationService.class).allUnreadMessageCount(true) : 0;
        JSONObject result = new JSONObject();
        try {
            result.put("hasMessage", count > 0);
            result.put("count", count);
        } catch (JSONException ignored) {
        }
        return result;
    }

    /**
     * {"conversationId": the id asked for, "count": its unread messages}.
     */
    public static JSONObject getUnreadMessageCntForConversation(String conversationId) {
        int count = isIMLogined() && conversationId != null && !conversationId.isEmpty()
                ? IMSDK.getService(IMConversationService.class).unReadMessageCountInConversation(conversationId) : 0;
        JSONObject result = new JSONObject();
        try {
            result.put("conversationId", conversationId);
            result.put("count", count);
        } catch (JSONException ignored) {
        }
        return result;
    }

    private static boolean isIMLogined() {
        return IMSDK.isInited() && IMSDK.getService(IMLoginService.class).isLogined();
    }
}
