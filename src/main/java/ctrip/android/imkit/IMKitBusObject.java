/*
 * Handles bus calls sent to the IM kit and turns them into page launches. doDataJob handles app
 * quit first, sends users who are not logged in to login, and otherwise maps the call name to a
 * chat page. If the IM SDK is not yet initialised, it registers an init listener, asks the bus to
 * run the init, and opens the page from that listener. Only the chat list and share list names
 * open a page here; the URL and async entry points return null or do nothing.
 */
package ctrip.android.imkit;

import android.app.Activity;
import android.content.Context;

import ctrip.android.bus.Bus;
import ctrip.android.bus.BusObject;
import ctrip.android.imkit.dependent.ChatUserManager;
import ctrip.android.imkit.manager.ShareActionManager;
import ctrip.android.imkit.utils.NotificationUtil;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.listener.IMSDKInitStatusListener;
import ctrip.android.imlib.sdk.manager.IMLoginManager;
import ctrip.android.imlib.sdk.utils.StringUtil;

public class IMKitBusObject extends BusObject{
    /**
     *　チャットリストのページ
     */
    public static final String CHAT_LIST = "imkit/chatlist";
    /**
     * チャットエントリの詳細ページ
     */
    public static final String SINGLE_CHAT_DETAIL = "imkit/singleChatDetail";
    /**
     * グループディスカッション詳細ページ
     */
    public static final String GROUP_CHAT_DETAIL = "imkit/groupChatDetail";
    /**
     *　シングルチャットの設定ページへ
     */
    public static final String CHAT_SETTING = "imkit/goChatSettingPage";
    /**
     *　グループチャットの設定ページへ
     */
    public static final String GROUP_CHAT_SETTING = "imkit/goGroupChatSettingPage";
    /**
     * 共有ページを選択してください
     */
    public static final String SHARE_LIST = "imkit/goShareListPage";
    /**
     *　アプリ終了
     */
    public static final String APP_QUIT = "imkit/appQuit";

    public IMKitBusObject(String string) {
        super(string);
    }

    @Override
    public void onBundleCreate() {
    }

    @Override
    public Object doDataJob(final Context context,String callName,final Object... params) {
        // Call names are compared ignoring case; app quit only clears notifications and needs no
        // login.
        if (StringUtil.equalsIgnoreCase(callName, APP_QUIT)) {
            NotificationUtil.cancelAll(context);
        } else if (!ChatUserManager.isLogin()) {
            // The context is cast to Activity, so callers that reach this branch must pass an
            // Activity.
            ChatUserManager.jumpToLogin((Activity) context);
        } else {
            ChatActivity.PAGE pageToOpen = ChatActivity.PAGE.UNKNOWN;
            if (StringUtil.equalsIgnoreCase(callName, CHAT_LIST)) {
                pageToOpen = ChatActivity.PAGE.CHAT_LIST;
            }else if(StringUtil.equalsIgnoreCase(callName, SHARE_LIST)){
                pageToOpen = ChatActivity.PAGE.CHAT_SHARE_LIST;
            }
            // Other names, including the detail and setting constants, leave the page UNKNOWN, so
            // nothing opens.
            if (pageToOpen != ChatActivity.PAGE.UNKNOWN) {
                if (!IMSDK.isInited()) {
                    final ChatActivity.PAGE pageToOpenTemp = pageToOpen;
                    // The listener opens the page whether or not init succeeded; the bus call
                    // below starts the init it waits for.
                    IMSDK.addIMSDKInitStatusListener(new IMSDKInitStatusListener() {
                        @Override
                        public void finishInited(boolean success) {
                            gotoChatPage(context, pageToOpenTemp, params);
                        }
                    });
                    Bus.callData(context, "chat/initSDK");
                } else {
                    gotoChatPage(context, pageToOpen, params);
                }
            }
        }
        // Every branch returns null, so callers get no result back.
        return null;
    }

    public Object doURLJob(final Context context,String callName){
        return null;
    }
    @Override
    public void doAsyncDataJob(final Context context,String callName,final AsyncCallResultListener listener, Object... params) {
    }
    @Override
    public void doAsyncURLJob(final Context context,String callName,final AsyncCallResultListener listener) {
    }

    /**
     * チャットのリストを開きます
     */
    private void gotoChatPage(Context context, ChatActivity.PAGE pageToOpen, Object... params) {
        // A share call with its parameters (model, listener, optional conversation id) shares that model.
        if (pageToOpen == ChatActivity.PAGE.CHAT_SHARE_LIST && params != null && params.length > 0) {
            ShareActionManager.handleShareBus(context, params);
        } else {
            ChatActivity.startList(context, pageToOpen);
        }
        // Runs after either kind of launch, checking and caching the IM user through
        // IMLoginManager.
        IMLoginManager.judgeAndCacheIMUser();
    }
}
