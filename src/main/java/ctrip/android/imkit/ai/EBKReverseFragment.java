/*
 * Merchant chat page for sessions in which a customer's chat request must be accepted before
 * messages flow. The enabled flag and session id are saved per chat through EBKRespondAPI under
 * the keys chatId+"enableChat" and chatId+"session", and read back in onActivityCreated, so
 * reopening the page restores the last state. An ActionRespondeChatApply event for the same chat
 * updates the session and unlocks or locks input. enableChat is the one place that keeps the
 * field, input bar, complaint button, close button and stored flag in step. Polling does not start
 * on create and the action menu is never refreshed.
 */
package ctrip.android.imkit.ai;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;

import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.viewmodel.events.ActionRecallMessageReEditEvent;
import ctrip.android.imkit.viewmodel.events.ActionRespondeChatApply;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.implus.ai.EBKRespondAPI;
import ctrip.android.imlib.sdk.utils.StringUtil;

import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class EBKReverseFragment extends EBKBaseFragment {

    /**
     * Codes checked by isHotelReverse, which also turns on message translation in
     * needTransTextMsg.
     */
    protected List<Integer> hotelReverse = Arrays.asList(1357); // 喵喵首评

    public static EBKReverseFragment newInstance(ChatActivity.Options options) {
        EBKReverseFragment fragment = new EBKReverseFragment();
        // Arguments are attached before the fragment is returned, so they exist before any
        // lifecycle callback runs.
        fragment.setArguments(options);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, so base code running inside super.onCreate sees the value it
        // had before.
        isApplyingChatFromEBKHotel = true;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only a stored value of exactly 1 restores an enabled chat; any other value leaves the
        // page locked and the complaint button hidden.
        enableChat(EBKRespondAPI.getChatEnableStatus(getContext(), chatId + "enableChat") == 1);
        // Calls the base implementation directly, bypassing any override of updateSessionId.
        super.updateSessionId(EBKRespondAPI.getChatSession(getContext(), chatId + "session"));

        userComplaint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://m.travel.example/webApp/Complaintsv2/ComplaintsCreate?backNative=1";
                // The complaint page address follows the SDK environment type; FAT and UAT get
                // their own hosts, and any other environment keeps the default set above.
                switch (IMSDK.getSDKOptions().envType) {
                    default:
                        break;
                    case FAT:
                        url = "https://m.fat.travel.example/webApp/Complaintsv2/ComplaintsCreate?backNative=1";
                        break;
                    case UAT:
                        url = "http://m.uat.travel.example/webApp/Complaintsv2/ComplaintsCreate?backNative=1";
                        break;
                }
                ChatH5Util.openUrl(getContext(), url, null);
            }
        });
        closeCustomer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On success the chat is disabled, which also stores 0, then a toast is shown and
                // the page closes. On failure only an error toast appears and the state is
                // unchanged.
                closeCustomerChat(true, new IMResultCallBack() {
                    @Override
                    public void onResult(final ErrorCode errType, final Object callBackData, Exception exception) {
                        if (errType == ErrorCode.SUCCESS) {
                            //关闭im chat成功，点击后，结束chat页面
                            enableChat(false);
                            ChatCommonUtil.showToast(R.string.key_im_servicechat_endservice_byyou);
                            directBack();
                        } else {
                            ChatCommonUtil.showCommonErrorToast();
                        }
                    }
                }, false);
            }
        });
    }

    @Override
    protected boolean needCommentEntrance() {
        return false;
    }

    @Subscribe
    public void onEvent(ActionRespondeChatApply event) {
        // Events for another chat, with an empty chatId, or with success false are ignored; the
        // chatId match ignores case.
        if (event != null
                && !TextUtils.isEmpty(event.chatId)
                && StringUtil.equalsIgnoreCase(chatId, event.chatId)
                && event.success) {

            // The in-memory session id is updated even when empty, but only a non-empty id is
            // persisted, so an empty one never overwrites the stored session.
            updateSessionId(event.sessionId);
            if (!TextUtils.isEmpty(event.sessionId)) {
                EBKRespondAPI.saveChatSession(getContext(), chatId + "session", event.sessionId);
            }
            // Acceptance goes through enableChat. Rejection only locks the input bar and leaves
            // chatEnabled and the stored flag unchanged.
            if (event.isAccept) {
                enableChat(true);
            } else {
                //不让顾客发送消息了
                enableInputBar(false);
            }
        }
    }

    /**
     * 可以开始聊天
     *
     * @param enable
     */
    protected void enableChat(boolean enable) {
        chatEnabled = enable;
        enableInputBar(chatEnabled);
        // The stored flag is written on every call, 1 or 0, so the next onActivityCreated restores
        // exactly this state.
        if (enable) {
            EBKRespondAPI.saveChatEnableStatus(getContext(), chatId + "enableChat", 1);
            userComplaint.setVisibility(View.VISIBLE);
        } else {
            EBKRespondAPI.saveChatEnableStatus(getContext(), chatId + "enableChat", 0);
            userComplaint.setVisibility(View.GONE);
        }
        enableCloseCustomBTN(chatEnabled);
    }

    //-----------------------------自身私有-------------------------------
    private boolean chatEnabled = false; // 顾问是否响应了

    /**
     * 是否是酒店首评业务
     *
     * @return
     */
    protected boolean isHotelReverse() {
        // The int bizType is autoboxed before the list lookup.
        return hotelReverse.contains(bizType);
    }

    @Override
    protected void reEditRecallMsg(ActionRecallMessageReEditEvent event) {
        // A recalled message can be re-edited only while chat is enabled; otherwise the event is
        // dropped.
        if (chatEnabled) {
            super.reEditRecallMsg(event);
        }
    }

    //------------------------override自身-----------------------------

    @Override
    public boolean needTransTextMsg() {
        // Same as a logical OR: true if the base requests translation or the session is a hotel
        // reverse one.
        return super.needTransTextMsg() ? true : isHotelReverse();
    }

    @Override
    protected boolean needCloseBTN() {
        // The close button is always requested here, while the parent shows it only for rental-car
        // sessions.
        return true;
    }

    //------------------------override Base-----------------------------

    @Override
    protected void asyncUpdateActionMenu() {
        // Nothing
    }

    @Override
    protected void finishedByAgent() {
        // When the agent ends the session, chat is disabled and 0 is stored, so reopening the page
        // starts locked.
        enableChat(false);
    }

    @Override
    protected boolean needStartPollingManagerWhenCreate() {
        return false;
    }
}
