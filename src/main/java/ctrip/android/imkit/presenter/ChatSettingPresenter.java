/*
 * Drives the settings screen for a one-to-one chat with a single user id. loadUserInfo reads the
 * user and conversation from the IM services into a view model and shows it. The block toggle
 * needs that model first, since messageBlockChanged does nothing while it is null. Blocking is
 * sent to the server, and the switch, the model and a DisturbSettingEvent are updated on the UI
 * thread only after the result. Pinning is written straight to the local conversation store.
 */
package ctrip.android.imkit.presenter;

import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import ctrip.android.imkit.R;
import ctrip.android.imkit.contract.ChatSettingContract;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.viewmodel.ChatSettingViewModel;
import ctrip.android.imkit.viewmodel.events.DisturbSettingEvent;
import ctrip.android.imkit.viewmodel.events.TopConversationEvent;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.conversation.IMConversationService;
import ctrip.android.imlib.sdk.db.store.CTChatConversationDbStore;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMConversation;
import ctrip.android.imlib.sdk.model.IMUserInfo;
import ctrip.android.imlib.sdk.user.IMUserService;
import ctrip.android.imlib.sdk.utils.NetworkUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;

public class ChatSettingPresenter extends BasePresenter<ChatSettingContract.View> implements ChatSettingContract.Presenter {

    @NonNull
    private String uid;
    /**
     * Null until loadUserInfo runs; it holds the state that the toggles flip.
     */
    private ChatSettingViewModel model;

    public ChatSettingPresenter(String uid, ChatSettingContract.View view) {
        super(view);
        this.uid = uid;
    }

    @Override
    public void messageBlockChanged(final View view) {
        if (model != null) {
            // The requested state is the opposite of the model, not of the switch, so a failed
            // toggle is undone by setting the switch back to the model value.
            final boolean finalBlock = !model.getMessageBlock();
            // When offline, the switch is reset to the current state and no request is sent.
            if (!NetworkUtil.isNetworkAvailable(view.getContext().getApplicationContext())) {
                mView.setBlockChecked(!finalBlock);
                ChatCommonUtil.showToast(R.string.please_check_network);
            } else {
                // Shows a busy dialog, which the callback hides after both success and failure.
                mView.refreshDialog(true);

                IMSDK.getService(IMUserService.class).muteUser(uid, finalBlock, new IMResultCallBack() {
                    @Override
                    public void onResult(final IMResultCallBack.ErrorCode code, Object result, Exception exception) {
                        // The result is handled on the UI thread because it touches the view and
                        // the model.
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (IMResultCallBack.ErrorCode.SUCCESS != code) {

                                    mView.setBlockChecked(!finalBlock);
                                    ChatCommonUtil.showToast(finalBlock ? R.string.add_black_fail : R.string.rm_black_fail);
                                } else {
                                    model.setMessageBlock(finalBlock);
                                    mView.setBlockChecked(finalBlock);
                                    EventBusManager.post(new DisturbSettingEvent(finalBlock, uid, false));
                                }
                                LogUtil.d("MuteBlock", "service Back");
                                mView.refreshDialog(false);
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    public void topBlockChanged(View view, boolean topState) {
        // Pinning stores the current time in milliseconds as the top time; unpinning stores null,
        // which loadUserInfo reads as not pinned through TextUtils.isEmpty.
        String topAtTime = topState ? String.valueOf(System.currentTimeMillis()) : null;
        CTChatConversationDbStore.instance().updateTopTimeForConversationId(uid, topAtTime);
        EventBusManager.postOnUiThread(new TopConversationEvent(uid, topState));
    }

    @Override
    public String getEncryptUid(String uid) {
        return StringUtil.encryptUID(uid);
    }

    @Override
    public void loadUserInfo() {

        IMUserInfo userInfo = IMSDK.getService(IMUserService.class).userInfo(uid);
        IMConversation conversation = IMSDK.getService(IMConversationService.class).converstaionInfo(uid, false);

        boolean isBlock = conversation == null ? false : conversation.getIsBlock();
        // A missing conversation counts as neither blocked nor pinned.
        boolean isTopTime = conversation == null ? false : !TextUtils.isEmpty(conversation.getTopAtTime());

        if (userInfo == null) {
            // Without cached user info, the model still gets the uid but no avatar or name.
            model = new ChatSettingViewModel(uid, null, null);
        } else {
            model = new ChatSettingViewModel(uid, userInfo.getPortraitUrl(), userInfo.getDisPlayPersonName());

        }
        model.setMessageBlock(isBlock);
        model.setTop(isTopTime);

        mView.showUserInfo(model);
    }

    @Override
    public void back(View view) {
        mView.back();
    }
}
