/*
 * Runs the translation area under a chat message bubble: a status row shows the translation
 * source, a spinner or a failure notice, and a nested message holder displays the translated
 * message. The owning holder builds this helper with itself and a holder class, then calls
 * bindTranslation on each bind; that call asks the presenter for the translation state and
 * switches visibility accordingly. For a finished translation, a child holder of the given class
 * is created by reflection, added once into the translate content frame, and reused. As the
 * content layout's measure listener, the helper also pads the visible status text so the status
 * row matches the wider of the original and translated content.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import ctrip.android.imkit.R;
import ctrip.android.imkit.contract.ChatDetailContact;
import ctrip.android.imkit.manager.ChatTranslateManager;
import ctrip.android.imkit.mbconfig.ShowTransOriginConfig;
import ctrip.android.imkit.utils.ResourceUtil;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.widget.ChatLinearLayout;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.LocaleUtil;
import ctrip.android.kit.widget.IMTextView;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

class TranslateStatusHelper implements View.OnClickListener, ChatLinearLayout.OnMeasureListener {
    /**
     * Must expose a public constructor taking (Context, boolean), because createChildHolder looks
     * it up with getConstructor.
     */
    private Class childHolderClass;
    /**
     * Stays null until the first translated bind, and again whenever creation fails. Once created,
     * it is reused and its itemView stays inside translateContent, so every show or hide method
     * null-checks it.
     */
    private BaseChatUserMessageHolder childHolder;
    private BaseChatUserMessageHolder userHolder;
    private View rootView;
    private View translateDivider;
    private FrameLayout translateContent;
    private ChatLinearLayout contentLayout;
    private View translateStatusView;
    private View chatContentLayout;
    private LinearLayout translateFromLayout;
    private LinearLayout translateFailedLayout;
    private LinearLayout translatingLayout;
    private IMTextView translateFromText;
    private IMTextView translateFailedText;
    private IMTextView translatingText;
    private ImageView likeButton;
    private ImageView unlikeButton;

    /**
     * Every view is looked up under userHolder.itemView. translateStatusView is dereferenced
     * straight away, so the layout must contain ll_translate_status.
     */
    public TranslateStatusHelper(BaseChatUserMessageHolder userHolder, Class childHolderClass) {
        this.userHolder = userHolder;
        rootView = this.userHolder.itemView;
        translateDivider = rootView.findViewById(R.id.view_translate_divider);
        translateContent = rootView.findViewById(R.id.fl_translate_content);
        chatContentLayout = rootView.findViewById(R.id.chat_content_layout);
        contentLayout = rootView.findViewById(R.id.ll_content);
        translateStatusView = rootView.findViewById(R.id.ll_translate_status);
        translateFromLayout = translateStatusView.findViewById(R.id.ll_translate_from);
        translateFailedLayout = translateStatusView.findViewById(R.id.ll_translate_failed);
        translatingLayout = translateStatusView.findViewById(R.id.ll_translating);
        translateFromText = translateStatusView.findViewById(R.id.tv_translate_from);
        translateFailedText = translateStatusView.findViewById(R.id.tv_translate_failed);
        translatingText = translateStatusView.findViewById(R.id.tv_translate_translating);
        likeButton = translateStatusView.findViewById(R.id.img_translate_like);
        unlikeButton = translateStatusView.findViewById(R.id.img_translate_unlike);

        // applyTextStyle reads userHolder.isSelf, so the holder's isSelf must already be set when
        // this helper is constructed.
        applyTextStyle();
        contentLayout.setOnMeasureListener(this);
        this.childHolderClass = childHolderClass;
    }

    private void applyTextStyle() {
        Context context = rootView.getContext();
        // The failure text is a format string with one placeholder, filled with the word that acts
        // as the retry link.
        String content = ResourceUtil.getStringFromRes(R.string.key_im_servicechat_translatefail);
        final String underlineText = ResourceUtil.getStringFromRes(R.string.key_im_servicechat_transferfail1);
        try {
            content = String.format(content, underlineText);
        } catch (Exception e) {
            // keep the unformatted text
        }

        // If the format throws, or the link word is absent, index is -1 and no span is set, so
        // translateFailedText keeps the text from its layout. Example: for 25 characters of
        // content ending in a 5-character link word, index is 20 and the span covers 20 to 25.
        final int index = content.indexOf(underlineText);
        // Self messages get white text, a white spinner and an underlined link word. The other
        // side instead colours the link word.
        if (userHolder.isSelf) {
            int color = context.getResources().getColor(R.color.white);
            translateFromText.setTextColor(color);
            translateFailedText.setTextColor(color);
            translatingText.setTextColor(color);
            ProgressBar pbTranslate = translateStatusView.findViewById(R.id.pb_chat_translate);
            pbTranslate.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.imkit_loading_progress_white));
            if (index > -1) {
                SpannableStringBuilder ssb = new SpannableStringBuilder(content);
                ssb.setSpan(new UnderlineSpan(), index, index + underlineText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                translateFailedText.setText(ssb);
            }
        } else {

            if (index > -1) {
                SpannableStringBuilder ssb = new SpannableStringBuilder(content);
                ssb.setSpan(new ForegroundColorSpan(translateFailedText.getContext().getResources().getColor(R.color.imkit_0086F6)), index, index + underlineText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                translateFailedText.setText(ssb);
            }

        }

    }

    private ChatDetailContact.IPresenter getPresenter() {
        return userHolder.presenter;
    }


    /**
     * The checks run in order. A child holder never shows its own translation, then missing data
     * or shouldTranslate false hides the area, then a missing presenter does; only after all that
     * is the presenter asked for the translation.
     */
    protected void bindTranslation(ImkitChatMessage data) {

        if (userHolder.isChildHolder) {
            hideTranslation();
        } else if (data == null || !userHolder.shouldTranslate()) {
            hideTranslation();
        } else if (getPresenter() == null) {
            hideTranslation();
        } else {
            ChatTranslateManager.ChatTranslatedMessage translatedMessage = getPresenter().getTranslatedMessage(data);

            if (translatedMessage == null) {
                hideTranslation();
            } else if (translatedMessage.translatedMessage == null) {
                // An entry with no translated message means either work in progress (spinner) or a
                // failed attempt (retry notice).
                if (translatedMessage.isTranslating()) {
                    showTranslating();
                } else
                    showTranslateFailed(data);
            } else {
                // The child holder is bound before the status row is shown, so the divider and
                // translated content are in place when showTranslated makes them visible.
                bindTranslatedHolder(translatedMessage);
                showTranslated(translatedMessage);
            }
        }
    }

    private void updateBubbleBackground() {
        if (userHolder.isSelf) {
            contentLayout.setBackgroundResource(R.drawable.imkit_new_msg_right_blue_bg);
        } else {
            contentLayout.setBackgroundResource(R.drawable.imkit_new_msg_left_white_bg);
        }
    }


    private void reportTranslationCorrect(final String messageId, final String source) {

        logTranslationAction("c_implus_transcorrect", messageId, source);

    }

    private void reportTranslationWrong(final String messageId, final String source) {

        logTranslationAction("c_implus_transwrong", messageId, source);
    }

    /**
     * The event is posted to the network thread. getPresenter() is read when the runnable runs,
     * not when it is posted.
     */
    private void logTranslationAction(final String code, final String messageId, final String source) {

        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> map = new HashMap<>();

                map.put("locale", getLocale());
                map.put("source", source);
                map.put("msgid", messageId);
                map.put("sessionid", getPresenter().getSessionId());
                IMActionLogUtil.logCode(code, map);
            }
        });

    }


    /**
     * Logged each time a translated or failed state is shown, so one message is logged again on
     * every rebind.
     */
    private void logTranslationResult(final String messageId, final String source, final boolean success) {

        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> map = new HashMap<>();
                map.put("locale", getLocale());
                map.put("source", source);
                map.put("issuccessful", success);
                map.put("msgid", messageId);
                map.put("sessionid", getPresenter().getSessionId());
                IMActionLogUtil.logTrace("o_implus_transresult", map);
            }
        });

    }

    private String getLocale() {
        return LocaleUtil.getPlaceholder();
    }

    /**
     * currentHolderStatus is stored on the translated message and means 0 for no vote, 1 for liked
     * and 2 for disliked. Keeping it on the message, not the view, lets the vote survive view
     * recycling.
     */
    private void showTranslated(final ChatTranslateManager.ChatTranslatedMessage chatTranslatedMessage) {
        updateBubbleBackground();
        translateDivider.setVisibility(View.VISIBLE);
        if (childHolder != null) {
            childHolder.itemView.setVisibility(View.VISIBLE);
        }
        translateStatusView.setVisibility(View.VISIBLE);
        translateFromLayout.setVisibility(View.VISIBLE);
        translateFromText.setText(ShowTransOriginConfig.getTransSourceName(chatTranslatedMessage.getFrom()));
        translateFailedLayout.setVisibility(View.GONE);
        translatingLayout.setVisibility(View.GONE);


        final ImkitChatMessage message = chatTranslatedMessage.translatedMessage;
        // This is the status as of this bind; it only sets the initial icons below.
        final int status = message.currentHolderStatus;

        // A new listener is created on every bind, bound to this bind's translated message.
        MessageClickListener buttonClickListener = new MessageClickListener(chatTranslatedMessage.translatedMessage) {
            @Override
            public void onTranslateAction(View v, ImkitChatMessage message) {
                // The status is re-read at click time. A click acts only while it is 0, so each
                // message accepts a single vote, and a second tap on either button does nothing.
                final int status = message.currentHolderStatus;
                boolean isSelf = userHolder.isSelf;
                if (v.getId() == R.id.img_translate_like && status == 0) {
                    likeButton.setImageResource(isSelf ? R.drawable.imkit_icon_like_white_solid : R.drawable.imkit_translate_like_pressed);
                    unlikeButton.setImageResource(isSelf ? R.drawable.imkit_icon_unlike_white_stroke : R.drawable.imkit_translate_unlike_normal);
                    message.currentHolderStatus = 1;
                    reportTranslationCorrect(message.getMessageId(), chatTranslatedMessage.getFrom());
                } else if (v.getId() == R.id.img_translate_unlike && status == 0) {
                    likeButton.setImageResource(isSelf ? R.drawable.imkit_icon_like_white_stroke : R.drawable.imkit_translate_like_normal);
                    unlikeButton.setImageResource(isSelf ? R.drawable.imkit_icon_unlike_white_solid : R.drawable.imkit_translate_unlike_pressed);
                    message.currentHolderStatus = 2;
                    reportTranslationWrong(message.getMessageId(), chatTranslatedMessage.getFrom());
                }

            }
        };

        // One listener serves both buttons and tells them apart by view id.
        likeButton.setOnClickListener(buttonClickListener);
        unlikeButton.setOnClickListener(buttonClickListener);


        final boolean isSelf = userHolder.isSelf;
        // Icons are set explicitly in every branch because recycled views may still show a
        // previous message's vote.
        if (status == 1) {
            likeButton.setImageResource(isSelf ? R.drawable.imkit_icon_like_white_solid : R.drawable.imkit_translate_like_pressed);
            unlikeButton.setImageResource(isSelf ? R.drawable.imkit_icon_unlike_white_stroke : R.drawable.imkit_translate_unlike_normal);
        } else if (status == 2) {
            likeButton.setImageResource(isSelf ? R.drawable.imkit_icon_like_white_stroke : R.drawable.imkit_translate_like_normal);
            unlikeButton.setImageResource(isSelf ? R.drawable.imkit_icon_unlike_white_solid : R.drawable.imkit_translate_unlike_pressed);
        } else {
            unlikeButton.setImageResource(isSelf ? R.drawable.imkit_icon_unlike_white_stroke : R.drawable.imkit_translate_unlike_normal);
            likeButton.setImageResource(isSelf ? R.drawable.imkit_icon_like_white_stroke : R.drawable.imkit_translate_like_normal);

        }


        logTranslationResult(message.getMessageId(), chatTranslatedMessage.getFrom(), true);
    }


    /**
     * The divider and child holder are hidden because no translated content exists yet.
     */
    private void showTranslating() {
        updateBubbleBackground();
        translateStatusView.setVisibility(View.VISIBLE);
        translateDivider.setVisibility(View.GONE);
        if (childHolder != null) {
            childHolder.itemView.setVisibility(View.GONE);
        }
        translateFailedLayout.setVisibility(View.GONE);
        translatingLayout.setVisibility(View.VISIBLE);
        translateFromLayout.setVisibility(View.GONE);


    }

    /**
     * The whole failed row becomes clickable; onClick routes a click on it to retryTranslation.
     */
    private void showTranslateFailed(ImkitChatMessage data) {
        updateBubbleBackground();
        if (childHolder != null) {
            childHolder.itemView.setVisibility(View.GONE);
        }
        translateDivider.setVisibility(View.VISIBLE);
        translateStatusView.setVisibility(View.VISIBLE);
        translateFromLayout.setVisibility(View.GONE);
        translatingLayout.setVisibility(View.GONE);
        translateFailedLayout.setVisibility(View.VISIBLE);
        translateFailedLayout.setOnClickListener(this);

        // No translation source exists on failure, so an empty source is logged with issuccessful
        // false.
        logTranslationResult(data.getMessageId(), "", false);
    }


    /**
     * The child holder's view is only hidden, not removed, so it can be reused on a later
     * translated bind.
     */
    private void hideTranslation() {
        translateDivider.setVisibility(View.GONE);
        if (childHolder != null) {
            childHolder.itemView.setVisibility(View.GONE);
        }
        if (translateStatusView != null)
            translateStatusView.setVisibility(View.GONE);
    }


    /**
     * The child holder is created lazily. If creation fails, the translation area is hidden;
     * otherwise the child is filled with the translated message and its content.
     */
    private void bindTranslatedHolder(ChatTranslateManager.ChatTranslatedMessage chatTranslatedMessage) {
        if (childHolder == null) {
            createChildHolder();
        }
        if (childHolder == null) {
            hideTranslation();
        } else {
            childHolder.setHolderData(chatTranslatedMessage.translatedMessage, chatTranslatedMessage.translatedMessage.getContent());
            translateDivider.setVisibility(View.VISIBLE);
            childHolder.updateUserInfoWithChildHolder();
        }
    }

    /**
     * Any reflection or construction exception is printed and leaves childHolder null, so the next
     * translated bind tries to create it again.
     */
    private void createChildHolder() {
        if (childHolder == null) {
            try {
                Constructor constructor = childHolderClass.getConstructor(Context.class, boolean.class);
                if (constructor != null) {
                    childHolder = (BaseChatUserMessageHolder) constructor.newInstance(rootView.getContext(), userHolder.isSelf);
                    childHolder.setPresenter(getPresenter());
                    childHolder.setChatId(userHolder.chatId);
                    // Marks the holder as a child; bindTranslation hides the translation area for
                    // any holder whose isChildHolder is set, so translations do not nest.
                    childHolder.setChildHolder(true);
                    addChildHolderView();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void addChildHolderView() {
        if (childHolder != null) {
            // Wrap-content sizing lets translateContent's measured width reflect the translated
            // message, which onMeasure compares with the original content.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            translateContent.addView(childHolder.itemView, layoutParams);
        }
    }

    /**
     * True in all three states (translated, translating or failed), not only when a translation is
     * shown.
     */
    public boolean isTranslationVisible() {
        return translateStatusView != null && translateStatusView.getVisibility() == View.VISIBLE;
    }

    /**
     * An INVISIBLE status row still takes part in measuring; only GONE skips it. Child holders
     * never adjust padding.
     */
    private boolean canMeasure() {
        return translateStatusView != null && !userHolder.isChildHolder && translateStatusView.getVisibility() != View.GONE;
    }

    /**
     * Picks the text of the visible state and changes its right padding so the status row spans
     * the wider of the original and translated content. It returns true only when it changed
     * padding. Example: original 300, translation 200, status 220 with padding 0 gives padding 80.
     * If the wrap width later drops to 250 while the status is 300, padding resets to 0; the next
     * pass measures the status at 220 and sets padding 30.
     */
    @Override
    public boolean onMeasure(View contentWrapView) {
        if (canMeasure()) {
            View views = null;
            if (translateFromLayout.getVisibility() == View.VISIBLE) {
                views = translateFromText;
            } else if (translateFailedLayout.getVisibility() == View.VISIBLE) {
                views = translateFailedText;
            } else if (translatingLayout.getVisibility() == View.VISIBLE) {
                views = translatingText;
            }

            if (views != null) {
                int origin = chatContentLayout.getMeasuredWidth();
                int contentWidth = translateContent.getMeasuredWidth();
                // The wider of the original bubble content and the translated content.
                int contentWrapWidth = origin > contentWidth ? origin : contentWidth;
                int statusWidth = translateStatusView.getMeasuredWidth();
                int paddingRight = views.getPaddingRight();
                if (paddingRight > 0) {
                    // When the status row is wider, padding is dropped to 0 rather than reduced,
                    // and the next measure pass recomputes it from the unpadded width.
                    if (contentWrapWidth < statusWidth) {
                        views.setPadding(views.getPaddingLeft(), views.getPaddingTop(), 0, views.getPaddingBottom());
                        return true;
                    } else if (contentWrapWidth > statusWidth) {
                        views.setPadding(views.getPaddingLeft(), views.getPaddingTop(), paddingRight + (contentWrapWidth - statusWidth), views.getPaddingBottom());
                        return true;
                    }
                } else if (statusWidth > 0 && contentWrapWidth > statusWidth) {
                    views.setPadding(views.getPaddingLeft(), views.getPaddingTop(), (contentWrapWidth - statusWidth), views.getPaddingBottom());
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        // Only translateFailedLayout has this helper as its click listener.
        if (v.getId() == R.id.ll_translate_failed) {
            retryTranslation();
        }
    }

    /**
     * The spinner is shown before the request so the row changes at once. getPresenter() must be
     * non-null here, and the message sent is the owning holder's base message, not the translated
     * one.
     */
    public void retryTranslation() {
        showTranslating();
        getPresenter().translateSingleMessage(userHolder.baseMessage);
    }


    /**
     * Captures the message at creation, so a click acts on the message bound when the listener was
     * set, not whatever the view shows later.
     */
    private static abstract class MessageClickListener implements View.OnClickListener {
        private ImkitChatMessage message;

        public MessageClickListener(ImkitChatMessage message) {
            this.message = message;
        }

        @Override
        public void onClick(View v) {
            onTranslateAction(v, message);
        }

        public abstract void onTranslateAction(View view, ImkitChatMessage message);
    }
}
