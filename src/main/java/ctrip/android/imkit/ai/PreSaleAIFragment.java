/*
 * Sets up a pre-sale chat screen on top of BaseAIFragment in one of two modes, chosen by
 * isApplyingChat, which setupSubClassChatOptions copies from the launch options. In applying mode
 * it restores a per-chat enabled flag and session id from EBKRespondAPI storage and wires the
 * complaint and close buttons. It also handles ActionRespondeChatApply events for this chat by
 * saving the new session and turning input on or off. In the other mode it hides both buttons and,
 * in robot mode, asks for the common FAQ. enableChat keeps the input bar, the two buttons and the
 * stored flag in step.
 */
package ctrip.android.imkit.ai;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.viewmodel.events.ActionRespondeChatApply;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.implus.ai.EBKRespondAPI;
import ctrip.android.imlib.sdk.utils.StringUtil;

import org.greenrobot.eventbus.Subscribe;

/**
 * Pre-Sale AI message fragment
 **/
public class PreSaleAIFragment extends BaseAIFragment {
    /**
     * Read by onActivityCreated, finishedByAgent and needStartPollingManagerWhenCreate to pick the
     * mode; set here from the launch options in setupSubClassChatOptions.
     */
    public boolean isApplyingChat = false;

    public static PreSaleAIFragment newInstance(ChatActivity.Options options) {
        PreSaleAIFragment fragment = new PreSaleAIFragment();
        fragment.setArguments(options);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        customTitleLayout = false;
        isEbk = true;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (isApplyingChat) {
            if (aiRateButton != null) {
                aiRateButton.setVisibility(View.GONE);
            }
            // The flag is stored under chatId plus "enableChat"; any stored value other than 1
            // restores the chat as disabled.
            enableChat(EBKRespondAPI.getChatEnableStatus(getContext(), chatId +
                            "enableChat") == 1 ? true : false);
            // Restores the session id that onEvent saved under chatId plus "session".
            super.updateSessionId(EBKRespondAPI.getChatSession(getContext(), chatId +
                    "session"));
            userComplaint.setColorFilter(0xFF31ABF0);
            userComplaint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String URL;
                    // The complaint page host follows the SDK environment type: FAT and UAT each
                    // have their own host, and every other type uses the production one.
                    switch (IMSDK.getSDKOptions().envType) {
                        case FAT:
                            URL = "https://m.fat.qa.travel.example/webApp/Complaintsv2/ComplaintsCreate?backNative=1";
                            break;
                        case UAT:
                            URL = "http://m.uat.qa.travel.example/webApp/Complaintsv2/ComplaintsCreate?backNative=1";
                            break;
                        default:
                            URL = "https://m.travel.example/webApp/Complaintsv2/ComplaintsCreate?backNative=1";
                            break;
                    }
                    ChatH5Util.openUrl(getContext(), URL, null);
                }
            });
            closeCustomer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On success the chat is disabled, which also stores the flag as 0, before the
                    // toast and leaving the page; on failure only a toast is shown and the buttons
                    // stay.
                    closeCustomerChat(false, new IMResultCallBack() {
                        @Override
                        public void onResult(ErrorCode errorCode, Object o, Exception e) {
                            if (errorCode == ErrorCode.SUCCESS) {
                                enableChat(false);
                                ChatCommonUtil.showToast("\u60a8\u7ed3\u675f\u4e86\u672c\u6b21\u670d\u52a1");
                                PreSaleAIFragment.this.directBack();
                            } else {
                                ChatCommonUtil.showToast("\u7ed3\u675f\u670d\u52a1\u5931\u8d25\u4e86\uff0c\u8bf7\u7a0d\u5019\u91cd\u8bd5");
                            }
                        }
                    });
                }
            });
        } else {
            closeCustomer.setVisibility(View.GONE);
            userComplaint.setVisibility(View.GONE);
            if (isChatRobotMode) {
                sendGetCommonFAQ(null, null);
            }
        }
    }

    /**
     * Left empty so this screen makes no action menu update.
     */
    @Override
    protected void asyncUpdateActionMenu() {

    }

    @Override
    protected void setupSubClassChatOptions(ChatActivity.Options options) {
        super.setupSubClassChatOptions(options);
        if (options != null) {
            isApplyingChat = options.isApplyingChat;
        }
    }

    @Override
    protected void generateInputOptions() {
        super.generateInputOptions();
        if (inputOptions != null) {
            // Turns the gift option off after the base class has built the input options.
            inputOptions.needGift = false;
        }
    }

    @Override
    protected String generatePageCode() {
        return "implus_service_preSale";
    }

    @Subscribe
    public void onEvent(ActionRespondeChatApply event) {
        // Ignores null events, events without a chatId, and events for another chat; chat ids are
        // compared ignoring case.
        if (event == null || TextUtils.isEmpty(event.chatId) ||
                !StringUtil.equalsIgnoreCase(chatId, event.chatId)) {
            return;
        }
        // A failed application changes nothing.
        if (event.success) {
            updateSessionId(event.sessionId);
            // updateSessionId gets the id even when empty, but only a non-empty id is saved, so a
            // later restore keeps the last non-empty one.
            if (!TextUtils.isEmpty(event.sessionId)) {
                EBKRespondAPI.saveChatSession(getContext(), chatId + "session", event.sessionId);
            }
            if (event.isAccept) {
                enableChat(true);
            } else {
                // A rejected application only turns the input bar off; the stored flag and the
                // buttons stay as they were.
                enableInputBar(false);
            }
        }
    }

    /**
     * Saves 1 or 0 under chatId plus "enableChat", the same key onActivityCreated reads, so the
     * state is restored when the fragment is set up again.
     */
    private void enableChat(boolean enable) {
        enableInputBar(enable);
        if (enable) {
            EBKRespondAPI.saveChatEnableStatus(getContext(), chatId + "enableChat", 1);
            userComplaint.setVisibility(View.VISIBLE);
            closeCustomer.setVisibility(View.VISIBLE);
        } else {
            EBKRespondAPI.saveChatEnableStatus(getContext(), chatId + "enableChat", 0);
            userComplaint.setVisibility(View.GONE);
            closeCustomer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void finishedByAgent() {
        // In applying mode an agent ending the chat only disables input and the buttons, in place
        // of the base behaviour.
        if (isApplyingChat) {
            enableChat(false);
        } else {
            super.finishedByAgent();
        }
    }

    @Override
    protected boolean needStartPollingManagerWhenCreate() {
        // Polling starts at creation only outside applying mode.
        return isApplyingChat ? false : true;

    }

    @Override
    public boolean specializeMsgSenderNick() {
        return true;
    }
    /**
     * disable order entrance.
     */
    @Override
    protected boolean needOrderEntrance() {
        return false;
    }
}
