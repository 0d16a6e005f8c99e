/*
 * Private one-to-one chat screen built on BaseChatFragment. It loads the partner's user info for
 * chatId, shows the partner's name as the title, opens ChatSettingFragment from the settings icon
 * and forwards any sharedMessage to the presenter. When a ChatUsersSyncFinishEvent brings a
 * changed nick or portrait, it reloads messages and redraws the title.
 */
package ctrip.android.imkit.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.utils.NoDoubleClickListener;
import ctrip.android.imkit.viewmodel.events.ChatUsersSyncFinishEvent;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.model.IMUserInfo;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.user.IMUserService;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.kit.utils.IconFont;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

public class SingleChatFragment extends BaseChatFragment {
    /**
     * Creation time in milliseconds, fixed per instance and used in generateTag; two instances
     * created in the same millisecond would get the same tag.
     */
    final private long FRAGMENT_ID = System.currentTimeMillis();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public String generateTag() {
        return this.getClass().getName() + "_chat_" + FRAGMENT_ID;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The partner's info is loaded for chatId before the base setup runs, and the title is
        // drawn from it right after.
        partnerUserInfo = IMSDK.getService(IMUserService.class).userInfo(this.chatId);
        super.onActivityCreated(savedInstanceState);
        updateTitle(partnerUserInfo);
        settingView.setCode(IconFont.iconSetting);
        // NoDoubleClickListener is used for the settings icon, and each accepted click adds a new
        // ChatSettingFragment and logs the click.
        settingView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                ChatSettingFragment fragment = ChatSettingFragment.newInstance(chatId);
                addFragment(fragment);
                logActionForSettingClick();
            }
        });
        // A message handed to this chat is passed to the presenter once the base setup has run.
        if (sharedMessage != null) {
            mPresenter.shareChatMessage(sharedMessage);
        }
    }

    private void logActionForSettingClick() {
        Map<String, Object> extendInfo = new HashMap<>();
        extendInfo.put("ChannelCode", "im");
        IMActionLogUtil.logCode("im_privatechat_clicksetting", extendInfo);
    }

    @Subscribe
    public void onEvent(ChatUsersSyncFinishEvent event) {
        LogUtil.d("refreshTitle", "UserInfoSyncFinish");
        if (event != null && event.userInfo != null) {
            // Refreshes only when there is no cached partner info, or when the nick or portrait
            // URL differs ignoring case; partnerUserInfo itself is not replaced here.
            if (partnerUserInfo == null
                    || !StringUtil.equalsIgnoreCase(partnerUserInfo.getNick(), event.userInfo.getNick())
                    || !StringUtil.equalsIgnoreCase(partnerUserInfo.getPortraitUrl(), event.userInfo.getPortraitUrl())){
                LogUtil.d("refreshTitle", "UserInfoSyncFinish refreshtitle");
                // Order: the presenter reloads messages, the title takes the new info, then
                // onMessageReload runs, then the reLoadMessages hook.
                mPresenter.reLoadChatMessages();
                updateTitle(event.userInfo);
                onMessageReload();
                reLoadMessages();
            }
        }
    }

    @Override
    protected boolean isSendTypingMessage() {
        return true;
    }

    /**
     * Does nothing here; it is the last step of the refresh in onEvent and can be overridden by
     * subclasses.
     */
    protected void reLoadMessages() {
    }

    @Override
    public String generateChatId() {
        return chatId;
    }

    @Override
    public ConversationType generateConversationType() {
        return ConversationType.CHAT;
    }

    @Override
    protected String generatePageCode() {
        return "IM_privatechat";
    }

    /**
     * 刷新标题
     *
     * @param userInfo 用户信息
     */
    private void updateTitle(IMUserInfo userInfo) {
        LogUtil.d("refreshTitle", "update title");
        // A null user info leaves the current title unchanged.
        if (userInfo != null) {
            updateTitleText(userInfo.getDisPlayPersonName());
        }
    }
}
