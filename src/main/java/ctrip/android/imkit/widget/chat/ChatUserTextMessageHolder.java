/*
 * Shows a user's text message bubble and lets the user translate it and rate the translation.
 * setData sizes the bubble from the holder width and renders the text through URLUtils, while
 * keeping the raw text for copying. Translation starts from an ActionBaseTransMsgEvent that every
 * registered holder receives and filters by message id. refreshLoading switches the translation
 * area between numbered states 0 to 4, storing the state on the message itself. refreshFeedback
 * draws the like and unlike buttons, and sendTransTextMsg and logCode handle the network request
 * and action logging on behalf of the translation flow.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.R;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.IMPlusUtil;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.utils.URLUtils;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.viewmodel.events.ActionBaseTransMsgEvent;
import ctrip.android.imkit.widget.ChatClickableSpan;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.db.store.CTChatMessageDbStore;
import ctrip.android.imlib.sdk.implus.ai.MsgTransLateAPI;
import ctrip.android.imlib.sdk.implus.ai.Translate;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMTextMessage;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.SharedPreferencesUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.IMDialogHelper;
import ctrip.android.kit.utils.LocaleUtil;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.widget.IMTextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

public class ChatUserTextMessageHolder extends BaseChatUserMessageHolder<IMTextMessage>{

    private IMTextView messageText;
    /**
     * Static, so every holder shares it: the first setData that finds it at 0 copies that holder's
     * holderWidth into it, and it stays 0 if that width was 0.
     */
    public static int minLayoutWidth = 0;
    /**
     * Raw text from the message content, kept apart from what URLUtils renders into messageText
     * and returned by getCopiedText.
     */
    private String origText; // 保存原始数据
    private Context context;
    /** 消息体两边的显示边距 */
    private int holderPadding;

    /**
     * Extension JSON that the feedback buttons write feedbackCode into; it is created on the first
     * click and serialized into the message ext.
     */
    public JSONObject extJ;

    public ChatUserTextMessageHolder(Context context, boolean isSelf) {
        super(context, isSelf);
        this.context = context;
        // Doubled because the padding applies on both sides of the bubble; the bubble's maximum
        // width is holderWidth minus this value.
        holderPadding = context.getResources().getDimensionPixelSize(R.dimen.imkit_new_msg_horizontal_padding) * 2;
        vWhole = itemView.findViewById(R.id.text_layout);
        messageText = itemView.findViewById(R.id.chat_text);

        tvTransText = itemView.findViewById(R.id.text_trans_result);
        tvOrigin = itemView.findViewById(R.id.text_trans_origin);
        tvLoadingTip = itemView.findViewById(R.id.text_trans_tip);
        ivLoadingError = itemView.findViewById(R.id.text_trans_status_error);
        ivTransLike = itemView.findViewById(R.id.chat_trans_like);
        ivTransUnlike = itemView.findViewById(R.id.chat_trans_unlike);
        pvTransLoading = itemView.findViewById(R.id.text_trans_status_loading);
        vTransLayout = itemView.findViewById(R.id.text_trans_layout);
        vLoadingLayout = itemView.findViewById(R.id.text_trans_loading);
        messageText.setTextColor(
                itemView.getResources().getColor(isSelf ? R.color.chat_color_ffffff : R.color.imkit_new_msg_txt_main_color_left));
        // Long press on the text opens the pop menu, and popAnchorView anchors that menu to the
        // whole text layout.
        messageText.setOnLongClickListener(onPopWindowLongClickListener);
        // Every instance is registered, so each one receives every translate event; onEvent drops
        // events whose message id is not the bound message's.
        EventBusManager.register(this);
    }

    @Override
    protected View popAnchorView() {
        return vWhole;
    }

    @Override
    public boolean shouldTranslate() {
        return true;
    }

    /**
     * Views of the translation area: the result and origin texts, the loading or failure tip, the
     * status icons, the feedback buttons, and the two containers that refreshLoading shows and
     * hides.
     */
    private IMTextView tvTransText, tvOrigin, tvLoadingTip;
    private ImageView ivLoadingError, ivTransLike, ivTransUnlike;
    private ProgressBar pvTransLoading;
    private View vTransLayout, vLoadingLayout;
    private View vWhole;

    @Override
    public void setData(ImkitChatMessage message, IMTextMessage content) {
        super.setData(message, content);
        if (holderWidth > 0) {
            // Example: with holderWidth 600 and a padding dimension of 12px, holderPadding is 24,
            // so the text wraps at 576px; a width of 0 leaves the limit unchanged.
            messageText.setMaxWidth(holderWidth - holderPadding);
        }
        if (minLayoutWidth == 0) {
            minLayoutWidth = holderWidth;
        }
        origText = content.getText();
        URLUtils.changeHttpOrTelURLView(messageText, origText, message.getMessageId(), message.getLocalId(), !isSelf);
    }

    /**
     * feedbackCode 0 means no vote yet, so both buttons are enabled; 1 is liked and 2 is disliked,
     * and each of those removes both listeners. Any other code leaves the buttons as they are.
     */
    private void refreshFeedback(int feedbackCode, final IMTextMessage message, final String translateid) {
        if (feedbackCode == 0) {
            ivTransLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logCode(baseMessage, "c_implus_transcorrect", translateid, false);
                    // Redrawing with code 1 clears both listeners, so only one vote is taken while
                    // this bind lasts.
                    refreshFeedback(1, message, translateid);
                    if (extJ == null) {
                        extJ = new JSONObject();
                    }
                    extJ.put("feedbackCode", 1);
                    message.setExt(extJ.toString());
                    baseMessage.setContent(message);
                    // Persists the new ext through the message database, so the vote is still
                    // there when the message is loaded again.
                    CTChatMessageDbStore.instance().updateMsgExtendForConversationAndMsgId(baseMessage);
                }
            });

            ivTransUnlike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logCode(baseMessage, "c_implus_transwrong", translateid, false);
                    // Same sequence as the like button, but it records code 2.
                    refreshFeedback(2, message, translateid);
                    if (extJ == null) {
                        extJ = new JSONObject();
                    }
                    extJ.put("feedbackCode", 2);
                    message.setExt(extJ.toString());
                    baseMessage.setContent(message);
                    CTChatMessageDbStore.instance().updateMsgExtendForConversationAndMsgId(baseMessage);
                }
            });

            ivTransLike.setImageResource(R.drawable.imkit_translate_like_normal);
            ivTransUnlike.setImageResource(R.drawable.imkit_translate_unlike_normal);
            ivTransLike.setAlpha(1.0f);
            ivTransUnlike.setAlpha(1.0f);
        } else if (feedbackCode == 1) {
            ivTransLike.setOnClickListener(null);
            ivTransUnlike.setOnClickListener(null);
            ivTransLike.setImageResource(R.drawable.imkit_translate_like_pressed);
            ivTransUnlike.setImageResource(R.drawable.imkit_translate_unlike_normal);
            ivTransLike.setAlpha(1.0f);
            ivTransUnlike.setAlpha(0.5f);
        } else if (feedbackCode == 2) {
            ivTransLike.setOnClickListener(null);
            ivTransUnlike.setOnClickListener(null);
            ivTransLike.setImageResource(R.drawable.imkit_translate_like_normal);
            ivTransUnlike.setImageResource(R.drawable.imkit_translate_unlike_pressed);
            ivTransLike.setAlpha(0.5f);
            ivTransUnlike.setAlpha(1.0f);
        }
    }

    /**
     * Status 0 hides everything, 1 is translating, 2 is failed with retry, 3 is no result found
     * and 4 shows the translation; any other value hides both containers.
     */
    private void refreshLoading(ImkitChatMessage baseChatMsg, int status) {
        // Stored on the message before the id check, so a result that arrives after the holder is
        // rebound still records the message's state, and only the view update is skipped.
        baseChatMsg.currentHolderStatus = status;
        if (!TextUtils.equals(baseChatMsg.getMessageId(), baseMessage.getMessageId())) return;

        // Cleared on every refresh, so the tip is tappable only in the failed state, which sets it
        // again below.
        tvLoadingTip.setOnClickListener(null);

        if (status == 4) {
            String text = tvOrigin.getText().toString();
            float textWidth = TextUtils.isEmpty(text) ? 0 : tvOrigin.getPaint().measureText(text);
            // textWidth + "显示预留宽度"
            int minWidth = (int) (textWidth + DensityUtils.dp2px(context, 55));
            tvTransText.setMinWidth(minWidth);
            tvTransText.setMaxWidth(holderWidth - holderPadding);
        }

        switch (status) {
            case 0:
                vLoadingLayout.setVisibility(View.GONE);
                vTransLayout.setVisibility(View.GONE);
                break;
            case 1:
                vLoadingLayout.setVisibility(View.VISIBLE);
                vTransLayout.setVisibility(View.GONE);
                tvLoadingTip.setText(StringResUtil.getString2(R.string.key_im_servicechat_translating));
                pvTransLoading.setVisibility(View.VISIBLE);
                ivLoadingError.setVisibility(View.GONE);
                break;
            case 2:
                vLoadingLayout.setVisibility(View.VISIBLE);
                vTransLayout.setVisibility(View.GONE);
                String fail = StringResUtil.getString2(R.string.key_im_servicechat_translatefail);
                String retry = StringResUtil.getString2(R.string.key_im_servicechat_transferfail1);
                // The retry label is inserted into the failure sentence through the format
                // placeholder.
                String formatFail = String.format(fail, retry);

                SpannableString spanFail = new SpannableString(formatFail);
                if (isSelf) {
                    UnderlineSpan span = new UnderlineSpan();
                    // The span covers the last retry.length() characters of the formatted text,
                    // which marks the retry label when the format places it at the end.
                    spanFail.setSpan(span, spanFail.length() - retry.length(), spanFail.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }else {
                    ClickableSpan span = new ChatClickableSpan(null);
                    spanFail.setSpan(span, spanFail.length() - retry.length(), spanFail.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                tvLoadingTip.setText(spanFail);
                pvTransLoading.setVisibility(View.GONE);
                ivLoadingError.setVisibility(View.VISIBLE);
                tvLoadingTip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping anywhere on the tip re-sends the translate event for the bound
                        // message with retry set to true.
                        onEvent(new ActionBaseTransMsgEvent(baseMessage, ChatMessageManager.PopActions.TRANSLATE, true));
                    }
                });
                break;
            case 3:
                vLoadingLayout.setVisibility(View.VISIBLE);
                vTransLayout.setVisibility(View.GONE);
                tvLoadingTip.setText(StringResUtil.getString2(R.string.key_im_servicechat_translationresultnotfind));
                pvTransLoading.setVisibility(View.GONE);
                ivLoadingError.setVisibility(View.VISIBLE);
                break;
            case 4:
                vLoadingLayout.setVisibility(View.GONE);
                vTransLayout.setVisibility(View.VISIBLE);
                break;
            default:
                vLoadingLayout.setVisibility(View.GONE);
                vTransLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected List<ChatMessageManager.PopActions> getPopActions() {
        // Only copy, forward and delete are offered; translation is started by the event, not from
        // this list.
        return Arrays.asList(ChatMessageManager.PopActions.COPY, ChatMessageManager.PopActions.FORWARD, ChatMessageManager.PopActions.DELETE);
    }

    @Override
    protected String getCopiedText() {
        return origText;
    }

    @Override
    protected int contentResId() {
        return isSelf ? R.layout.imkit_chat_item_text_right : R.layout.imkit_chat_item_text_left;
    }

    @Subscribe
    public void onEvent(ActionBaseTransMsgEvent event) {
        if (!presenter.getView().needTransTextMsg() || !IMPlusUtil.isNeedTransAction() || event == null || event.message == null) return;
        if (!TextUtils.equals(event.message.getMessageId(), baseMessage.getMessageId())) return;
        LogUtil.d("translateMsg", "onEvent");
        // The first time, only the notice dialog is shown; confirming it calls onEvent again to
        // continue.
        if (showTranslateDialog(event)) return;
        logCode(baseMessage, "c_implus_translate", null, event.retry);
        mTranslateHolder.retryTranslation();
    }

    /**
     * Returns true when the notice is shown, which happens only while the IMPlusTransDialog
     * preference is still false. In that case the caller must stop, because the translation
     * resumes from the dialog callback.
     */
    protected boolean showTranslateDialog(final ActionBaseTransMsgEvent event) {
        boolean showDialog = false;
        if (!SharedPreferencesUtil.getCPBoolean("IMPlusTransDialog", false)) {
            showDialog = true;
            String content = StringResUtil.getString2(R.string.key_im_servicechat_translateinstruction);
            String name = LocaleUtil.getLocaleName2();
            IMDialogHelper.showNotify(context, String.format(content, name), new IMDialogHelper.NotifyCallback() {
                @Override
                public void onClick2() {
                    SharedPreferencesUtil.putCPBoolean("IMPlusTransDialog", true);
                    // The flag is now true, so the repeated onEvent skips the dialog and goes on
                    // to log and translate.
                    onEvent(event);
                }
            }, false);
        }
        return showDialog;
    }

    /**
     * 消息体翻译
     *
     * @param content 原文
     * @param isRetry 是否重试
     * @param callBack 回调
     */
    protected void sendTransTextMsg(final String content, final boolean isRetry, final String translateid, final IMResultCallBack<Translate> callBack) {
        logCode(baseMessage, "c_implus_translate", null, isRetry);
        final String sessionId = presenter.getView().getSessionId();
        // Falls back to chatId as the session id when the view has no session id; translateid and
        // the text to translate are sent with it.
        IMHttpClientManager.instance().sendRequest(new MsgTransLateAPI.MsgTransLateRequest(TextUtils.isEmpty(sessionId) ? chatId : sessionId, chatId, translateid, content), MsgTransLateAPI.MsgTransLateResponse.class, new IMResultCallBack<MsgTransLateAPI.MsgTransLateResponse>() {
            @Override
            public void onResult(ErrorCode errorCode, MsgTransLateAPI.MsgTransLateResponse response, Exception exception) {
                // Success requires a SUCCESS code, a status code of 0, a non-null translate with
                // status 0, and an echoed messageId equal to translateid; any other reply reaches
                // the callback as FAILED with the exception, which may be null.
                if (errorCode == ErrorCode.SUCCESS
                        && response != null
                        && response.status != null
                        && response.status.code == 0
                        && response.translate != null
                        && response.translate.status == 0
                        && TextUtils.equals(translateid, response.translate.messageId)) {
                    if (callBack != null) {
                        callBack.onResult(ErrorCode.SUCCESS, response.translate, null);
                    }
                } else {
                    if (callBack != null) {
                        callBack.onResult(ErrorCode.FAILED, null, exception);
                    }
                }
            }
        });
    }

    /**
     * Builds the action-log map with the translate id (null when not known), the retry flag, the
     * message id and the presenter session id, then logs it under the given code on the network
     * thread.
     */
    protected void logCode(final IMMessage message, final String code, final String translateid, final boolean isRetry) {
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> map = new HashMap<>();
                map.put("translateid", translateid);
                map.put("isRetry", isRetry);
                map.put("msgid", message.getMessageId());
                map.put("sessionid", presenter.getSessionId());
                IMActionLogUtil.logCode(code, map);
            }
        });
    }
}
