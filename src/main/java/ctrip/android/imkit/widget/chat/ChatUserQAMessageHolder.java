/*
 * Renders an AI answer bubble from a custom message whose JSON content holds an action, a title
 * and an "ext" object. getQaModel resets the recycled views, then parses "ext" into a
 * ChatQAMessageModel or reuses one from a static per-message-id cache. setData reads qaModel after
 * super.setData returns, so it relies on getQaModel having run for the same message. setAnswer
 * then fills answerLayout with text and image views, a like view and a source tag. Like state is
 * written back into the message's own "ext" JSON, and evaluations go to the robot evaluate API.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ctrip.android.imkit.R;
import ctrip.android.imkit.ai.manager.PollingManager;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.mbconfig.SpecialNickConfig;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.viewmodel.ChatQADecorate;
import ctrip.android.imkit.viewmodel.ChatQAMessageModel;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.viewmodel.events.AIChatQuestionEvent;
import ctrip.android.imkit.viewmodel.events.ActionAIRecHotel;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.implus.AIMsgModel;
import ctrip.android.imlib.sdk.implus.ai.EvaluateRobotAPI;
import ctrip.android.imlib.sdk.implus.ai.RobotMessageAPI;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.APPUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.LocaleUtil;
import ctrip.android.kit.widget.IMTextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class ChatUserQAMessageHolder extends ChatBaseFaqHolder<ChatQAMessageModel> {

        public static final int ITEMS_PER_PAGE = 8; //每页显示的问题个数

        private Context context;
        private LayoutInflater inflate;
        private String messageTitle;
        private String action;
        private ChatQAMessageModel qaModel;
        private IMCustomMessage messageContent;
        private IMTextView qaListTitle;
        private IMTextView answerSource;
        private LinearLayout answerLayout;
        private ViewGroup likeViewGroup;
        private View faqDivider;
        private IMTextView faqAction;

        private boolean hasRun = false;
        /**
         * Parsed models keyed by message id, shared by every holder instance; it is created lazily
         * on the first parse, and clearCacheModels sets it back to null.
         */
        private static Map<String, ChatQAMessageModel> cacheModel;

        @SuppressWarnings("WeakerAccess")
        public ChatUserQAMessageHolder(Context context, boolean isSelf) {
                super(context, isSelf);
                this.context = context;
                inflate = LayoutInflater.from(context);

                qaListTitle = (IMTextView) itemView.findViewById(R.id.chat_qa_list_title);
                answerSource = (IMTextView) itemView.findViewById(R.id.chat_qa_answer_source);
                answerLayout = (LinearLayout) itemView.findViewById(R.id.chat_qa_answers);
                faqDivider = itemView.findViewById(R.id.chat_qa_faq_divider);
                faqAction = (IMTextView) itemView.findViewById(R.id.chat_qa_faq_action);
        }

        @Override
        protected ChatQAMessageModel getQaModel(ImkitChatMessage baseMessage, IMCustomMessage baseMessageContent) {
                qaModel = null;
                likeViewGroup = getLikeLayout();
                // A holder is reused for different messages, so child views from the previous bind
                // must go before new ones are appended; otherwise answers and like views would
                // pile up.
                answerLayout.removeAllViews();
                likeViewGroup.removeAllViews();
                this.baseMessage = baseMessage;
                this.baseMessageContent = baseMessageContent;
                isGroupChat = baseMessage.isGroupChat();
                messageContent = baseMessageContent;
                if (messageContent == null) {
                        return qaModel;
                }
                String content = messageContent.getContent();


                try {
                        JSONObject jsonObject = new JSONObject(content);
                        action = jsonObject.optString("action");
                        messageTitle = jsonObject.optString("title");
                        // On a cache hit the image list is emptied because createImageView appends
                        // every image URL again while rendering. Without this, a second bind of a
                        // two-image answer would leave four entries and the browser would show
                        // duplicates.
                        if (cacheModel != null && cacheModel.containsKey(baseMessage.getMessageId())) {
                                qaModel = cacheModel.get(baseMessage.getMessageId());
                                if(qaModel!=null && qaModel.imagesUrl!=null){
                                        qaModel.imagesUrl.clear();
                                }
                                LogUtil.d("refreshChatRecyclerViewAdapter_ChatUserQAMessageHolder", "hasCache, msgId = "+baseMessage.getMessageId());
                        }

                        // A cached null entry also lands here: get returns null, so the message is
                        // parsed again rather than staying blank.
                        if (qaModel == null) {
                                qaModel = ChatQAMessageModel.parseJson(BaseContextUtil.getApplicationContext(), baseMessage, presenter, mMsgSessionId, jsonObject.optJSONObject("ext"));
                                LogUtil.d("refreshChatRecyclerViewAdapter_ChatUserQAMessageHolder", "parseModel, msgId = "+baseMessage.getMessageId());
                                if (cacheModel == null) cacheModel = new HashMap<>();
                                // These side effects run only when a message is parsed, not on
                                // cache hits. So the token update, the polling call and the hotel
                                // recommendation event happen once per message id until the cache
                                // is cleared.
                                if (qaModel != null) {
                                        // Applies only to messages whose getFromTCP() is 1.
                                        if (this.baseMessage.getFromTCP() == 1) {
                                                PollingManager.tryGetRateStatusOnce(1000L);
                                        }
                                        presenter.updateAIToken(qaModel.aiToken, qaModel.thirdPartyToken);
                                        // Stored in the cached model, so a later change in the
                                        // presenter's stay-on-question status does not reach
                                        // messages that were already parsed.
                                        qaModel.showAskMoreButton = presenter.checkStayOnQStatus();
                                        if(this.baseMessage.getFromTCP() == 1){
                                                // The recommendation event is posted only when the
                                                // flag is set and both the URL and the parameter are
                                                // non-empty.
                                                if (qaModel.hasRecommendation && !TextUtils.isEmpty(qaModel.recUrl) && !TextUtils.isEmpty(qaModel.recParam)) {
                                                        EventBusManager.post(new ActionAIRecHotel(this.baseMessage.getPartnerJId(), qaModel.recUrl, qaModel.recParam, true, true));
                                                }
                                        }
                                }
                                // The entry is stored even when parsing produced null.
                                cacheModel.put(baseMessage.getMessageId(), qaModel);
                        }
                } catch (JSONException e) {
                        e.printStackTrace();
                }


                // The fallback hides the question list and the guess title, and shows only the
                // message title as a single text line when it is non-empty.
                if (qaModel == null) {
                        //qaModel解析错误，则直接显示title
                        qaView.setVisibility(View.GONE);
                        guessTitle.setVisibility(View.GONE);
                        qaListTitle.setVisibility(View.GONE);

                        if (!TextUtils.isEmpty(messageTitle)) {
                                SpannableString spannableString = new SpannableString(messageTitle);
                                View view = createTextView(spannableString);
                                if (view != null) {
                                        answerLayout.addView(view);
                                }
                        }
                }


                return qaModel;
        }

        @Override
        public void setData(ImkitChatMessage baseMessage, IMCustomMessage messageContent) {
                long startTime = System.currentTimeMillis();
                // After this call, qaModel is null if getQaModel found nothing to render.
                // Returning early leaves the fallback views as they are.
                super.setData(baseMessage, messageContent);
                if (qaModel == null) {
                        return;
                }
                subPassStr = qaModel.aiAgentSource;

                // The question-list title is never shown in the IBU app, whatever qasTitle holds.
                boolean ibu = APPUtil.isIBUAPP();
                if (!ibu && !TextUtils.isEmpty(qaModel.qasTitle)) {
                        qaListTitle.setVisibility(View.VISIBLE);
                        qaListTitle.setText(qaModel.qasTitle);
                } else {
                        qaListTitle.setVisibility(View.GONE);
                }

                // hasPartButton ends up true if any of these is present: an agent, order or
                // ask-more button, a non-empty question list, or a passThrough value. setAnswer
                // uses it only to keep the title from being drawn as answer text when other parts
                // already fill the bubble.
                boolean hasPartButton = qaModel.showAgentTransferButton || qaModel.showOrderButton || qaModel.showAskMoreButton;
                if ((qaModel.qasList != null && qaModel.qasList.size() > 0) || hasPartButton) {
                        hasPartButton = true;
                }

                if (!TextUtils.isEmpty(qaModel.passThrough)) {
                        hasPartButton = true;
                        faqDivider.setVisibility(View.VISIBLE);
                        faqAction.setVisibility(View.VISIBLE);
                        // When tapped, sends the button's current label as an FAQ question. The
                        // tokens come from whichever model the holder holds at click time.
                        faqAction.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                        AIMsgModel msgModel = new AIMsgModel();
                                        msgModel.currentQAIToken = qaModel.aiToken;
                                        msgModel.currentQTPToken = qaModel.thirdPartyToken;
                                        msgModel.questionKey = "FAQ";
                                        msgModel.aiCmd = RobotMessageAPI.AICMD.getCmdFromKey(msgModel.questionKey);
                                        msgModel.questionValue = faqAction.getText().toString();
                                        msgModel.msgScene = AIMsgModel.MsgScene.ALL_FAQ.getScene();
                                        EventBusManager.post(new AIChatQuestionEvent(msgModel, AIChatQuestionEvent.QSource.COM_FAQ));
                                }
                        });
                } else {
                        faqDivider.setVisibility(View.GONE);
                        faqAction.setVisibility(View.GONE);
                }
                // Runs after the button flags are known, because the title-only case depends on
                // hasPartButton.
                setAnswer(baseMessage, hasPartButton);
                LogUtil.d("ChatQAMessageSetData", "time = " + (System.currentTimeMillis() - startTime));
        }

        /**
         * Each answer becomes one child view, kept in the model's order. Null answers, image
         * answers with an empty URL and text answers whose text is empty are skipped without
         * leaving a gap.
         */
        private void setAnswer(ImkitChatMessage baseMessage, boolean hasPartButton) {

                if (qaModel.wholeAnswers != null && qaModel.wholeAnswers.size() > 0) {
                        for (ChatQAMessageModel.Answer answer : qaModel.wholeAnswers) {
                                if (answer == null) {
                                        continue;
                                }
                                View view = null;
                                if (answer.type == ChatQADecorate.DCType.IMAGE) {
                                        // 图片
                                        view = createImageView(answer.imgUrl);
                                } else if (answer.partAnswer != null && !TextUtils.isEmpty(answer.partAnswer.toString())) {
                                        // 超链接 & 富文本
                                        view = createTextView(answer.partAnswer);
                                }
                                if (view != null) {
                                        answerLayout.addView(view);
                                }
                        }

                        // Leisure answers get no like/dislike row.
                        if (!qaModel.isLeisure) {
                                likeViewGroup.addView(createLikeView(context, baseMessage));
                                likeViewGroup.setVisibility(View.VISIBLE);
                        } else {
                                likeViewGroup.setVisibility(View.GONE);
                        }

                        // When the answer does not come from Ctrip, the tag shows the presenter's
                        // special sender nick. If there is no such nick, the tag is an empty
                        // string but still visible.
                        if (qaModel.aiFromCtrip) {
                                // 不展示答案来源
                                answerSource.setVisibility(View.GONE);
                        } else {
                                // 展示发送者的来源标签
                                SpecialNickConfig.SpecialNickModel senderNick = presenter.specializeMsgSenderNick();
                                String sourceStr = senderNick != null ? senderNick.fromTag : "";
                                answerSource.setText(sourceStr);
                                answerSource.setVisibility(View.VISIBLE);
                        }
                        answerLayout.setVisibility(View.VISIBLE);
                } else {
                        // With no whole answers, the title is shown only when it is non-empty and
                        // no question list, button or passThrough exists. Example: title "X" with
                        // three questions gives no title text, because the list carries the
                        // content.
                        if (TextUtils.isEmpty(messageTitle)) {
                                // title为空, 直接隐藏
                                answerLayout.setVisibility(View.GONE);
                        } else {
                                // 显示title, 除出下挂按钮
                                if (!hasPartButton) {
                                        SpannableString spannableString = new SpannableString(messageTitle);
                                        answerLayout.setVisibility(View.VISIBLE);
                                        answerLayout.addView(createTextView(spannableString));
                                }
                        }
                        // Like view and source tag make sense only next to a real answer, so they
                        // are hidden in this branch.
                        likeViewGroup.setVisibility(View.GONE);
                        answerSource.setVisibility(View.GONE);
                }
        }


        @Override
        protected List<ChatMessageManager.PopActions> getPopActions() {
                // Only delete is offered; these bubbles cannot be copied or forwarded.
                return Arrays.asList(ChatMessageManager.PopActions.DELETE);
        }

        @Override
        protected int contentResId() {
                // The right-side layout is used for the holder's own messages, the left-side one
                // otherwise.
                return isSelf ? R.layout.imkit_chat_item_qa_right : R.layout.imkit_chat_item_qa_left;
        }

        @Override
        public boolean shouldTranslate() {
                return true;
        }

        @Override
        protected void onMsgSessionCanNotShow(ImkitChatMessage baseMessage, IMCustomMessage messageContent) {
                setData(baseMessage, messageContent);
                boolean show = answerLayout.getVisibility() == View.VISIBLE && answerLayout.getChildCount() > 0;
                if (show) {
                        setVisibility(true);
                        boolean ibu = APPUtil.isIBUAPP();
                        // qaModel can be null here because setData returns early on a failed parse
                        // while the title fallback may still have added a child.
                        if (!ibu && qaModel != null && !TextUtils.isEmpty(qaModel.qasTitle)) {
                                qaListTitle.setVisibility(View.VISIBLE);
                                qaListTitle.setText(qaModel.qasTitle);
                        } else {
                                qaListTitle.setVisibility(View.GONE);
                        }
                        getLikeLayout().setVisibility(View.GONE);

                        guessTitle.setVisibility(View.GONE);
                        qaView.setVisibility(View.GONE);
                        agentAction.setVisibility(View.GONE);
                        agentDivider.setVisibility(View.GONE);
                        moreDivider.setVisibility(View.GONE);
                        moreAction.setVisibility(View.GONE);
                        orderDivider.setVisibility(View.GONE);
                        orderAction.setVisibility(View.GONE);
                        menuLayout.setVisibility(View.GONE);

                        faqAction.setVisibility(View.GONE);
                        faqDivider.setVisibility(View.GONE);
                } else {
                        setVisibility(false);
                }
        }


        @Override
        protected void sendQaQuestion(AIMsgModel msgModel) {
                // Questions tapped in the question list are posted with the same COM_FAQ source as
                // the FAQ button.
                EventBusManager.post(new AIChatQuestionEvent(msgModel, AIChatQuestionEvent.QSource.COM_FAQ));
        }


        /**
         * Returns null for null input, and callers add a view only when one is returned. The item
         * is inflated without a parent, so its layout parameters come from answerLayout when it is
         * added. The link movement method makes URL spans in the text clickable.
         */
        private View createTextView(Spannable spannable) {
                if (spannable == null) return null;

                View view = inflate.inflate(R.layout.imkit_chat_item_ai_item_text, null);
                IMTextView textView = (IMTextView) view;
                textView.setText(spannable);
                textView.setMovementMethod(LinkTextViewMovementMethod.getInstance());
                return view;
        }

        /**
         * Returns null for an empty URL, so nothing is drawn and nothing is recorded. Otherwise it
         * records the URL in rendering order, so a tap opens the browser at that image. Example:
         * answers [image A, text, image B] give imagesUrl [A, B], and tapping B opens index 1.
         */
        private View createImageView(final String imgUrl) {
                if (TextUtils.isEmpty(imgUrl)) {
                        return null;
                }

                qaModel.addImageUrl(imgUrl);

                ImageView imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Fixed 170dp height with FIT_CENTER, so images of any aspect ratio fit the row
                // without cropping.
                imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        DensityUtils.dp2px(context, 170)));
                int px = DensityUtils.dp2px(context, 1.5d);
                imageView.setPadding(0, px, 0, px);
                imageView.setBackgroundColor(Color.parseColor("#FFFEFEFE"));
                IMImageLoaderUtil.displayCommonImg(imgUrl, imageView);

                imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                // Guards against a list emptied by a re-bind or a model that was
                                // cleared.
                                if (qaModel != null && qaModel.imagesUrl != null && qaModel.imagesUrl.size() > 0) {
                                        presenter.browseImages(v, qaModel.imagesUrl, qaModel.imagesUrl.indexOf(imgUrl));
                                }
                        }
                });

                return imageView;
        }

        /**
         * After this, the next bind of any message parses it again and repeats the first-parse
         * side effects, such as the token update and the recommendation event.
         */
        public static void clearCacheModels(){
                if(cacheModel!=null){
                        cacheModel.clear();
                        cacheModel = null;
                }
        }

        @Override
        protected boolean loadLikeStatus(IMMessage message) {
                boolean hasLikeStatus = true;
                IMMessageContent messageContent = message.getContent();
                if (messageContent != null && messageContent instanceof IMCustomMessage) {
                        String content = ((IMCustomMessage) messageContent).getContent();
                        try {
                                JSONObject jsonObject = new JSONObject(content);
                                JSONObject extend = jsonObject.optJSONObject("ext");
                                if (extend != null && extend.has("like_status")) {
                                        itemLikeStatus = extend.optInt("like_status", 0);
                                } else {
                                        hasLikeStatus = false;
                                }
                        } catch (JSONException e) {
                                e.printStackTrace();
                                hasLikeStatus = false;
                        }
                } else {
                        hasLikeStatus = false;
                }

                if (!hasLikeStatus) {
                        itemLikeStatus = 0;
                }

                return hasLikeStatus;
        }

        @Override
        protected boolean saveLikeStatus(IMMessage message, int thumbAction) {
                boolean isOK = false;
                IMMessageContent messageContent = message.getContent();
                if (messageContent != null && messageContent instanceof IMCustomMessage) {
                        String content = ((IMCustomMessage) messageContent).getContent();
                        try {
                                JSONObject jsonObject = new JSONObject(content);
                                JSONObject extend = jsonObject.optJSONObject("ext");
                                if (extend == null) {
                                        extend = new JSONObject();
                                }
                                extend.put("like_status", thumbAction);
                                // Needed when "ext" was newly created. For an existing object it
                                // simply replaces the entry with itself.
                                jsonObject.put("ext", extend);
                                ((IMCustomMessage) messageContent).setContent(jsonObject.toString());
                        } catch (JSONException e) {
                                e.printStackTrace();
                                return isOK;
                        }
                } else {
                        return isOK;
                }
                return isOK = super.saveLikeStatus(message, thumbAction);
        }

        @Override
        protected void logLikeAction(final IMMessage message, final int thumbAction) {
                // Logged on the network thread. The token is read when the task is queued, not
                // when it runs.
                final String aiToken = qaModel != null ? qaModel.aiToken : null;
                ThreadUtils.runOnNetwork(new Runnable() {
                        @Override
                        public void run() {
                                Map<String, Object> map = new HashMap<>();
                                map.put("bizType", message.getBizType());
                                map.put("messageid", message.getMessageId());
                                map.put("thumbAction", thumbAction);
                                map.put("aiToken", aiToken);
                                map.put("abversion", "B");

                                IMActionLogUtil.logCode("c_implus_aianswermsg_thumb_action", map);
                        }
                });
        }

        @Override
        protected void sendEvaluate(boolean isLike) {
                String sessionId = LocaleUtil.getPlaceholder();

                com.alibaba.fastjson.JSONObject content = new com.alibaba.fastjson.JSONObject();
                content.put("ctype", "ORD");
                content.put("cid", String.valueOf(qaModel.answerOrd));
                EvaluateRobotAPI.EvaluateRobotRequest request = new EvaluateRobotAPI.EvaluateRobotRequest(
                        chatId, baseMessage.getBizType(), isLike, baseMessage.getMessageId(), baseMessage.getThreadId(), sessionId, content
                );
                IMHttpClientManager.instance().sendRequest(request, EvaluateRobotAPI.EvaluateRobotResponse.class, new IMResultCallBack() {
                        @Override
                        public void onResult(ErrorCode errorCode, Object response, Exception e) {
                                handleEvaluateResponse(errorCode, (EvaluateRobotAPI.EvaluateRobotResponse) response, e);
                        }

                        public void handleEvaluateResponse(
                                ErrorCode errorCode,
                                EvaluateRobotAPI.EvaluateRobotResponse response,
                                Exception e
                        ) {
                                // Only a SUCCESS code with a non-null status whose code is 0
                                // updates the view's session id; every other outcome is ignored.
                                if (errorCode == ErrorCode.SUCCESS && response != null && response.status != null &&
                                        response.status.code == 0) {
                                        presenter.getView().updateSessionId(response.sessionId);
                                }
                        }
                });
        }
}
