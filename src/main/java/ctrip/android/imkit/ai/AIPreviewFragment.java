/*
 * A read-only preview variant of the AI chat page. It turns off related questions, the entrance
 * FAQ, the announcement, typing messages, quick input tips and polling at creation. After the
 * activity is created, it disables the input bar and requests one previewed answer by the preview
 * token in the chat options. The answer's JSON is shown as a locally added custom message.
 * Outgoing text reuses a message that is passed in. When none is passed, it builds one from the
 * model, marks it sent and hands it to the presenter's sendMessageOnUI.
 */
package ctrip.android.imkit.ai;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.contract.ChatDetailContact;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.constant.MessageSendStatus;
import ctrip.android.imlib.sdk.implus.AIMsgModel;
import ctrip.android.imlib.sdk.implus.ai.AIPreviewAPI;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.utils.LogUtils;
import ctrip.android.imlib.sdk.utils.MessageUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.kit.utils.KitUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AIPreviewFragment extends BaseAIFragment {
    @Override
    protected String customTitle() {
        return "答案预览";
    }

    @Override
    protected boolean needRelQ() {
        return false;
    }

    @Override
    protected boolean needEntranceFAQ() {
        return false;
    }


    @Override
    protected boolean needAIAnnouncement() {
        return false;
    }

    @Override
    public boolean isSendTypingMessage() {
        return false;
    }

    @Override
    public boolean isPreviewChat() {
        return true;
    }

    @Override
    protected boolean needStartPollingManagerWhenCreate() {
        return false;
    }

    /**
     * The options carry previewQToken, which sendGetAIAnswer sends as the preview key.
     */
    public static AIPreviewFragment newInstance(ChatActivity.Options chatOptions) {
        AIPreviewFragment fragment = new AIPreviewFragment();
        fragment.setArguments(chatOptions);
        return fragment;
    }

    @Override
    protected void startPrepareAIPage(boolean showWelcomeMsg) {
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // super runs first so the base page is set up before the input bar is disabled and the
        // answer is requested.
        enableInputBar(false);
        sendGetAIAnswer();
    }

    private void sendGetAIAnswer() {
        // The request is built from the preview token, the current uid, bizType and the shared
        // request parameters from KitUtils.
        AIPreviewAPI.AIPreviewRequest request = new AIPreviewAPI.AIPreviewRequest(chatOptions.previewQToken,
                myUID, bizType, KitUtils.getRequestParam());
        IMHttpClientManager.instance().sendRequest(request, AIPreviewAPI.AIPreviewResponse.class, new IMResultCallBack() {
            @Override
            public void onResult(ErrorCode errorCode, Object o, Exception e) {
                // The response class passed to sendRequest is AIPreviewResponse, so the cast
                // matches; a null result stays null.
                handleResponse(errorCode, (AIPreviewAPI.AIPreviewResponse) o, e);
            }

            public void handleResponse(ErrorCode errorCode, AIPreviewAPI.AIPreviewResponse response, Exception e) {
                // Neither errorCode nor the exception is inspected; a null response or an empty
                // message simply shows nothing.
                if (response != null && !TextUtils.isEmpty(response.message)) {
                    try {
                        // The message must be a JSON object string. A parse failure is printed and
                        // no answer appears; otherwise the object becomes the payload of a custom
                        // message with a fixed local id.
                        JSONObject res = new JSONObject(response.message);
                        ((ChatDetailContact.IPresenter) mPresenter).addUICustomMessage("答案预览", "CBZ04", false, "_imbot123456789", "android_fake_welcome_message_local_id", res, true);
                    } catch (JSONException excetion) {
                        excetion.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    protected void sendGetQuickInputTip() {

    }

    @Override
    protected void internalSendAITextMessage(AIMsgModel aiMsgModel, IMMessage imMessage, boolean agent) {
        preSendMessage(agent);
        agentChatFinished = false;
        try {
            // The type starts from generateAIMessageType and is replaced by the message's XMPP
            // type when present. StringUtil.toInt gets the generated type as its fallback, so a
            // type of "1002" gives 1002.
            int messageMsgType = generateAIMessageType();
            IMMessage imTextMessage = imMessage;
            if (imTextMessage != null) {
                String cMsgType = MessageUtil.getXmppMessageType(imTextMessage);
                if (!TextUtils.isEmpty(cMsgType)) {
                    messageMsgType = StringUtil.toInt(cMsgType, messageMsgType);
                }
            }
            // labelCode is always 0 for preview sends.
            buildAndSendMessageToUIAndDBB(aiMsgModel, imMessage, messageMsgType, 0, generateProfile());
        } catch (Exception exception) {
            // Any failure is logged with its message only, and nothing is sent.
            LogUtils.e("sendTextMessage failed:", exception.getMessage());
        }
    }

    @Override
    protected IMMessage buildAndSendMessageToUIAndDBB(AIMsgModel model, IMMessage message, int messageMsgType, int labelCode, String profile) {
        // A message passed in is returned unchanged and nothing is sent here; only a null message
        // causes one to be built from the model.
        IMMessage cui = message;
        if (cui == null) {
            cui = buildCustomMessageB(model, message, messageMsgType, labelCode, profile);
            // For specialNoneQusQ models the built message is returned without parameters, status
            // or a UI send.
            if (model.specialNoneQusQ) {
                return cui;
            }
            setMessageParams(cui);
            // Status is set to SENT before the UI send, and the message the presenter returns
            // replaces the local one as the result.
            cui.setSendStatus(MessageSendStatus.SENT);
            cui = mPresenter.sendMessageOnUI(cui, true, false);
        }
        return cui;
    }
}
