/*
 * Binds a custom chat message that carries an accept/reject request to a card with an optional
 * image, a title, a detail line and a row of action buttons. setData parses the message content's
 * JSON "ext" object, builds each button through createActionButton, and then decides from an
 * expiry time and a per-message stored status whether the buttons can still be pressed. A click
 * disables the buttons at once, logs the choice, and sends the response over HTTP. The callback
 * re-enables the buttons on failure, stores the chosen status on success, and posts an
 * ActionRespondeChatApply event. enableButton is the one place that updates both the acceptStatus
 * field and the button appearance.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.viewmodel.events.ActionRespondeChatApply;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.implus.ai.EBKRespondAPI;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.ColorUtil;
import ctrip.android.kit.widget.IMTextView;

import java.util.HashMap;
import java.util.Map;

public class ChatApplyingMessageHolder extends BaseChatNoticeMessageHolder<IMCustomMessage> {
    private IMTextView tvApplyDetail;
    private IMTextView tvApplyTitle;
    private ImageView ivApplyStatus;
    private Context context;
    private LinearLayout llActions;
    /**
     * Last status applied through enableButton: 0 while the buttons are enabled, otherwise the
     * status passed in (1 accept, 2 reject, 3 expired as used in this class).
     */
    private int acceptStatus = -1;
    private IMMessage mIMMessage;
    private IMCustomMessage mIMMessageContent;
    private JSONObject contentJson;

    // 7天
    private final static long DEFAULT_TIME_OUT = 7 * 24 * 60 * 60 * 1000;
    private final static String APPLYING_STATUS = "applyStatus";

    public ChatApplyingMessageHolder(Context context) {
        super(context, R.layout.imkit_chat_item_applying_card);
        this.context = context;
        ivApplyStatus = itemView.findViewById(R.id.ebk_applying_img);
        tvApplyTitle = itemView.findViewById(R.id.ebk_applying_title);
        tvApplyDetail = itemView.findViewById(R.id.ebk_applying_detail);
        llActions = itemView.findViewById(R.id.applying_action);
    }

    @Override
    public void setData(ImkitChatMessage chatMessage, IMCustomMessage customMessage) {
        super.setData(chatMessage, customMessage);
        mIMMessage = chatMessage;
        mIMMessageContent = customMessage;

        // Views are reset first so returning early does not show what an earlier binding put there.
        llActions.setVisibility(View.GONE);
        llActions.removeAllViews();
        if (tvApplyTitle != null) {
            tvApplyTitle.setText("");
        }
        if (tvApplyDetail != null) {
            tvApplyDetail.setText("");
        }
        // When parsing yields null, or "ext" is missing below, the early return leaves the cleared
        // title, detail and hidden action row.
        contentJson = JSONObject.parseObject(customMessage.getContent());
        if (contentJson == null) {
            return;
        }

        JSONObject ext = contentJson.getJSONObject("ext");
        if (ext == null) {
            return;
        }

        // A missing "isHideImg" key reads as null, which is not TRUE, so the image is shown by
        // default.
        if (Boolean.TRUE.equals(ext.getBoolean("isHideImg"))) {
            if (ivApplyStatus != null) {
                ivApplyStatus.setVisibility(View.GONE);
            }
        } else {
            if (ivApplyStatus != null) {
                ivApplyStatus.setVisibility(View.VISIBLE);
                IMImageLoaderUtil.displayImage(ext.getString("imgUrl"), ivApplyStatus, R.drawable.imkit_chat_applying_img);
            }
        }

        String passJson = ext.getString("passJson");
        JSONArray descArray = ext.getJSONArray("descList");

        if (descArray != null && descArray.size() > 0) {
            JSONObject itemObj = null;
            for (int i = 0; i < descArray.size(); i++) {
                itemObj = descArray.getJSONObject(i);

                if (itemObj == null) {
                    continue;
                }
                String text = itemObj.getString("text");
                if (TextUtils.isEmpty(text)) {
                    continue;
                }
                // Type "1" fills the title and type "2" fills the detail. Later entries of the
                // same type overwrite earlier ones, and other types are ignored.
                if (TextUtils.equals("1", itemObj.getString("textType"))) {
                    if (tvApplyTitle != null) {
                        tvApplyTitle.setText(text);
                    }
                } else if (TextUtils.equals("2", itemObj.getString("textType"))) {
                    if (tvApplyDetail != null) {
                        tvApplyDetail.setText(text);
                    }
                }
            }
        }

        JSONObject expireObject = null;
        JSONArray acitonArray = ext.getJSONArray("actionList");
        if (acitonArray != null && acitonArray.size() > 0) {
            llActions.setVisibility(View.VISIBLE);
            llActions.removeAllViews();
            int size = acitonArray.size();
            IMTextView acceptView = null;
            IMTextView rejectView = null;
            for (int i = 0; i < size; i++) {
                if (i == 0) {
                    // Only the first action entry is consulted for the expiry time.
                    expireObject = acitonArray.getJSONObject(i);
                }
                IMTextView actionTextView = createActionButton(acitonArray.getJSONObject(i), passJson, size);

                // A button whose tag is Boolean true becomes the accept view. Anything else,
                // including a null result, becomes the reject view. Later entries replace earlier
                // ones, so at most one of each is added, with reject placed before accept.
                if (actionTextView != null && actionTextView.getTag() != null && actionTextView.getTag() instanceof Boolean && (Boolean) actionTextView.getTag()) {
                    acceptView = actionTextView;
                } else {
                    rejectView = actionTextView;
                }

            }
            if (rejectView != null) {
                llActions.addView(rejectView);
            }
            if (acceptView != null) {
                llActions.addView(acceptView);
            }
        } else {
            llActions.setVisibility(View.GONE);
        }

        //  消息过期时间
        if (expireObject != null) {
            String expiredAt = expireObject.getString("expiredAt");
            long expiredTime = 0;
            try {
                // A missing or non-numeric value makes Long.valueOf throw NumberFormatException,
                // leaving expiredTime at 0.
                expiredTime = Long.valueOf(expiredAt);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (expiredTime == 0) {
                // With no usable expiry, the card expires seven days after receipt. For example, a
                // message received at 1,000 ms expires at 604,801,000 ms.
                expiredTime = this.mIMMessage.getReceivedTime() + DEFAULT_TIME_OUT;
            }

            if (expiredTime < System.currentTimeMillis()) {
                // Expired cards get status 3, which is persisted so later lookups agree. The
                // return skips the stored-status lookup below.
                enableButton(false, 3);
                EBKRespondAPI.saveAcceptStatus(context, chatMessage.getMessageId(), 3);
                return;
            }
        }

        acceptStatus = EBKRespondAPI.getAcceptStatus(context, chatMessage.getMessageId());

        // Stored values of 0 or below leave the buttons enabled. Any positive value disables them
        // and keeps that status.
        enableButton(acceptStatus <= 0, acceptStatus);

    }

    /**
     * Builds one styled button for an action entry, or returns null for a null entry. Its tag
     * records whether actionType is "1" (accept), and setData reads that tag to order the buttons.
     */
    private IMTextView createActionButton(JSONObject jsonObject, String passJson, int actionCount) {
        if (jsonObject == null) {
            return null;
        }
        int maxBtnWidth = DensityUtils.dp2px(context, 90);
        int btnWidth = maxBtnWidth;

        // One or two actions get 115dp wide buttons, and three or more get 90dp, all 27dp high
        // with 8dp side margins.
        if (actionCount <= 2) {
            btnWidth = DensityUtils.dp2px(context, 115);
        }

        String actionText = jsonObject.getString("actionButton");
        final boolean isAccept = "1".equals(jsonObject.getString("actionType"));

        IMTextView textView = new IMTextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        textView.setTextColor(context.getResources().getColor(R.color.imkit_new_msg_main_blue));
        textView.setBackgroundResource(R.drawable.imkit_new_common_button_stroke);
        textView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(btnWidth, DensityUtils.dp2px(context, 27));
        int margin = DensityUtils.dp2px(context, 8);
        params.setMargins(margin, 0, margin, 0);
        textView.setLayoutParams(params);

        textView.setText(actionText);

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accept maps to status 1 and reject to status 2.
                final int finalStatus = isAccept ? 1 : 2;
                // The message and chat id are captured at click time, because setData replaces
                // mIMMessage when the holder is rebound. Persistence and the event must refer to
                // the message that was actually clicked.
                final IMMessage boundMessage = mIMMessage;
                final String boundChatId = chatId;
                // Disabling before the request is sent blocks a second click while the response is
                // pending.
                enableButton(false, finalStatus);

                logAccept(isAccept);

                IMHttpClientManager.instance().sendRequest(new EBKRespondAPI.EBKRespondRequest(chatId, passJson, isAccept), EBKRespondAPI.EBKRespondResponse.class, new IMResultCallBack() {
                    @Override
                    public void onResult(ErrorCode code, Object responseObject, Exception e) {
                        EBKRespondAPI.EBKRespondResponse response = (EBKRespondAPI.EBKRespondResponse) responseObject;

                        onRespondResult(code, response, e);
                    }

                    public void onRespondResult(ErrorCode code, EBKRespondAPI.EBKRespondResponse response, Exception e) {
                        // A failed request re-enables the buttons so the user can retry. A
                        // successful one leaves them disabled with the chosen status.
                        enableButton(code != ErrorCode.SUCCESS, finalStatus);

                        ThreadUtils.runOnNetwork(new Runnable() {
                            @Override
                            public void run() {
                                if (code == ErrorCode.SUCCESS) {
                                    // The status is stored whenever the transport succeeds, even
                                    // if the server's status code is not 0.
                                    EBKRespondAPI.saveAcceptStatus(context, boundMessage.getMessageId(), finalStatus);
                                }

                                // The event reports success only when the transport succeeded and
                                // the response carries a status code of 0. The session id is null
                                // when no response object arrived.
                                boolean isSuccess = (code == ErrorCode.SUCCESS && response != null && response.status != null && response.status.code == 0);
                                EventBusManager.postOnUiThread(new ActionRespondeChatApply(boundChatId, isAccept, isSuccess, response != null ? response.sessionId : null));
                            }
                        });

                    }
                });

            }
        });
        textView.setTag(isAccept);
        return textView;
    }

    /**
     * Enabling resets acceptStatus to 0 and disabling records the given status. The change only
     * reaches buttons already added to llActions, so it must run after setData has added them.
     */
    private void enableButton(boolean enabled, int status) {
        acceptStatus = enabled ? 0 : status;

        if (llActions != null && llActions.getChildCount() > 0) {
            for (int i = 0; i < llActions.getChildCount(); i++) {
                View childView = llActions.getChildAt(i);
                if (childView != null && childView instanceof IMTextView) {
                    IMTextView btn = (IMTextView) childView;
                    btn.setEnabled(enabled);
                    // Enabled buttons use a fixed ARGB color literal, and disabled ones use the
                    // sub-description text color resource.
                    btn.setTextColor(enabled ? 0xFF287DFA : ColorUtil.getColor2(R.color.imkit_new_sub_desc_text));
                }
            }

        }
    }

    /**
     * Posts a click log off the UI thread with the message's bizType and id, using empty strings
     * when no message is bound. The event code differs between accept and reject.
     */
    private void logAccept(final boolean isAccept) {
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> logData = new HashMap<>();
                logData.put("bizType", mIMMessage != null ? mIMMessage.getBizType() : "");
                logData.put("messageid", mIMMessage != null ? mIMMessage.getMessageId() : "");

                IMActionLogUtil.logCode(isAccept ? "c_implus_ebksuf_request_confirm" : "c_implus_ebksuf_request_reject", logData);
            }
        });
    }

}
