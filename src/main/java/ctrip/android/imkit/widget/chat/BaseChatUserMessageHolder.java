/*
 * Builds chat bubbles that show a sender's avatar, name and send state around content inflated by
 * a subclass. The constructor picks the left or right frame from isSelf, inflates contentResId()
 * into the content slot, and wires avatar clicks, resend taps and a delayed progress indicator. On
 * each bind, setData stores the message and resolves the sender's name, avatar and role tag for
 * group chats. It then refreshes the send status for the user's own messages and binds the
 * translation state. Subclasses supply the content layout and the long-press menu actions, and may
 * override the width, copy-text, recall and like hooks; the like view keeps its state in
 * itemLikeStatus between taps.
 */
package ctrip.android.imkit.widget.chat;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.airbnb.lottie.LottieAnimationView;

import ctrip.android.imkit.R;
import ctrip.android.imkit.contract.OnAvatarLongClickedListener;
import ctrip.android.imkit.contract.OnReSendClickedListener;
import ctrip.android.imkit.dependent.ChatUserManager;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.mbconfig.SpecialNickConfig;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.utils.IMPlusUtil;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.utils.TimeUtil;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.viewmodel.events.ChatAvatarClickEvent;
import ctrip.android.imkit.widget.IMKitFontView;
import ctrip.android.imkit.widget.RoundImageView;
import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.constant.MessageSendStatus;
import ctrip.android.imlib.sdk.db.store.CTChatGroupMemberDbStore;
import ctrip.android.imlib.sdk.implus.ai.Member;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.manager.IMConversationManager;
import ctrip.android.imlib.sdk.model.IMGroupMember;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.imlib.sdk.utils.UserRoleV2Util;
import ctrip.android.kit.utils.ColorUtil;
import ctrip.android.kit.utils.IconFont;
import ctrip.android.kit.widget.IMTextView;

import java.util.HashMap;
import java.util.List;

/**
 * 能设置user头像和昵称的基类
 *
 */
public abstract class BaseChatUserMessageHolder<T extends IMMessageContent> extends BaseChatHolder<T> implements View.OnClickListener {
    protected Context baseContext;
    private ViewGroup ffContent;
    protected IMTextView tvTitle;
    protected IMTextView tvTitleTag;
    protected ImageView ivSendStatus;
    protected ImageView ivLeader;
    protected ProgressBar progressBar;
    public IMTextView readTag;
    public IMTextView tvTimeStamp;
    /**
     * Static, so every holder in the process shares it. The first constructor that sees zero
     * computes it, and later holders reuse it even if the screen width changes, unless something
     * resets it to zero.
     */
    public static int holderWidth = 0;
    /**
     * Padding on both horizontal sides, so it is twice the dimension. It is subtracted from a
     * holder width to get the matching content width.
     */
    public int holderPadding = 0;
    protected boolean showProgress;
    /**
     * Posted with a delay while a message is sending. When it runs it checks showProgress, so a
     * status change in the meantime keeps the bar hidden.
     */
    protected Runnable showProgressRunnable;
    private OnReSendClickedListener onReSendClickedListener;
    private OnAvatarLongClickedListener onAvatarLongClickedListener;
    protected LinearLayout likeLayoutNew;
    protected static final String CHAT_ITEM_LIKE_STATUS = "like_status";
    protected static final int  CHAT_ITEM_LIKE_DEFAULT = 0;
    protected static final int  CHAT_ITEM_LIKED = 1;
    protected static final int  CHAT_ITEM_UNLIKED = 2;
    /**
     * Holds one of the three CHAT_ITEM_ values. The like view's click handlers read and change it.
     */
    protected int itemLikeStatus = CHAT_ITEM_LIKE_DEFAULT;
    /**
     * Static flag read by setupHolderWidth. While it is true, every bind applies the width again,
     * not only creation.
     */
    public static boolean configurationChanged = false;
    private MessageSendStatus currentSendStatus = MessageSendStatus.SENT;
    protected View llAvatarLayout;
    protected RoundImageView ivAvatar;
    protected boolean isSelf;
    protected String userNick;
    protected String userAvatar;
    protected String subPassStr;
    protected ImkitChatMessage baseMessage;
    protected T baseMessageContent;
    protected TranslateStatusHelper mTranslateHolder;
    /**
     * Package-private and set through setChildHolder. When true, a long press opens no menu and
     * updateUserInfoWithChildHolder hides the avatar, title and status views.
     */
    boolean isChildHolder = false;
    protected boolean isGroupChat;

    protected int generateMaxHolderWidth(Context context) {
        // Example: a 1080px screen at density 3 reserves 390px, which gives 1080 - 390 = 690px. A
        // screen narrower than the reserve yields zero or less, and setupHolderWidth then skips
        // it.
        int reservedDp = 130;
        return DensityUtils.getScreenWidth() - DensityUtils.dp2px(context, reservedDp);
    }

    public BaseChatUserMessageHolder(Context context, boolean isSelf) {
        // The user's own messages use the right-hand frame and others the left. Both frames must
        // contain chat_title, chat_image and avatar_layout, because the code below uses them
        // without null checks.
        super(LayoutInflater.from(context).inflate(isSelf ? R.layout.imkit_chat_item_base_right : R.layout.imkit_chat_item_base_left, null));
        this.isSelf = isSelf;
        this.baseContext = context;

        // Created before any view is looked up, with the runtime subclass passed along.
        mTranslateHolder = new TranslateStatusHelper(this, getClass());

        // Computed only while the shared static is still zero.
        if (holderWidth == 0) {
            holderWidth = generateMaxHolderWidth(baseContext);
        }
        holderPadding = context.getResources().getDimensionPixelSize(R.dimen.imkit_new_msg_horizontal_padding) * 2;

        ffContent = itemView.findViewById(R.id.chat_content_layout);
        likeLayoutNew = itemView.findViewById(R.id.chat_extend_operation);

        //填充消息内容
        LayoutInflater.from(context).inflate(contentResId(), ffContent);

        tvTitle = itemView.findViewById(R.id.chat_title);
        tvTitleTag = itemView.findViewById(R.id.chat_title_tag);
        ivSendStatus = itemView.findViewById(R.id.chat_message_status);
        ivLeader = itemView.findViewById(R.id.chat_image_avatar_director_image);
        progressBar = itemView.findViewById(R.id.chat_message_status_progress);
        readTag = itemView.findViewById(R.id.chat_read);
        tvTimeStamp = itemView.findViewById(R.id.chat_time_stamp);

        // The status icon is optional. Its click goes to onClick below, which resends only a
        // failed message.
        if (ivSendStatus != null) {
            ivSendStatus.setOnClickListener(this);
        }
        // Own messages never show a name. updateUserInfo sets this visibility again on every bind.
        tvTitle.setVisibility(this.isSelf ? View.GONE : View.VISIBLE);
        llAvatarLayout = itemView.findViewById(R.id.avatar_layout);
        ivAvatar = itemView.findViewById(R.id.chat_image);
        ivAvatar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Acts only when a listener is set and a bound message has user info. It returns
                // true even when it does nothing, so the long press is always consumed.
                if (null != onAvatarLongClickedListener && null != baseMessage && null != baseMessage.getUserInfo()) {
                    onAvatarLongClickedListener.onAvatarLongClicked(
                            baseMessage.getUserInfo().nickName, baseMessage);
                }
                return true;
            }
        });
        ivAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts on the UI-thread event bus with the partner and sender ids, the side, and
                // the avatar view. The last argument is "chat" for one-to-one conversations and
                // "groupchat" for any other conversation type.
                EventBusManager.postOnUiThread(new ChatAvatarClickEvent(baseMessage,
                        baseMessage.getPartnerJId(),
                        baseMessage.getSenderJId(),
                        isSelf,
                        ivAvatar,
                        baseMessage.getConversationType() == ConversationType.CHAT ? "chat" : "groupchat"));
            }
        });


        // A plain runnable, so progressBar.removeCallbacks in updateSendStatus can cancel a
        // pending show.
        showProgressRunnable = new Runnable() {
            @Override
            public void run() {
                if (progressBar != null && BaseChatUserMessageHolder.this.showProgress) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    /**
     * The layout inflated into chat_content_layout by the constructor.
     */
    protected abstract int contentResId();

    /**
     * Holders whose content needs the room of the other side's avatar too (cards, tag lists)
     * return true and get the large width.
     */
    protected boolean largeWidthHolder() {
        return false;
    }

    /** The small width leaves room for both avatars; the large one is 40dp wider. */
    protected int getSmallHolderWidth() {
        return holderWidth;
    }

    protected int getLargeHolderWidth() {
        // Example: 690px plus 40dp (120px at density 3) gives 810px.
        return holderWidth + DensityUtils.dp2px(baseContext, 40);
    }

    protected int getSmallContentWidth() {
        // Example: with holderWidth 690 and a padding dimension of 16px, the padding is 32 and the
        // content width is 658.
        return getSmallHolderWidth() - holderPadding;
    }

    protected int getLargeContentWidth() {
        return getLargeHolderWidth() - holderPadding;
    }

    /**
     * Gives the content view the holder's width, large or small. Called on creation (init true)
     * and on each bind, where it is applied again after a configuration change.
     */
    protected void setupHolderWidth(View view, boolean init) {
        // Does nothing for a null view. On a rebind it acts only while configurationChanged is
        // set.
        if (view == null || (!init && !configurationChanged)) {
            return;
        }
        int width = largeWidthHolder() ? getLargeHolderWidth() : getSmallHolderWidth();
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // A zero or negative width leaves the layout params as they were, as does a view that has
        // no params yet.
        if (width > 0 && lp != null) {
            lp.width = width;
            view.setLayoutParams(lp);
        }
    }

    @Override
    public void setData(ImkitChatMessage message, T messageContent) {
        updateUserMessageData(message, messageContent);
        mTranslateHolder.bindTranslation(message);
    }

    protected void updateUserMessageData(ImkitChatMessage baseMessage, T messageContent) {
        // These fields feed the long-press menu, the avatar click event and the subclasses.
        this.baseMessage = baseMessage;
        this.baseMessageContent = messageContent;
        // Cached so the long-press handler can choose its log code without the message.
        isGroupChat = baseMessage.isGroupChat();
        updateUserInfo(baseMessage);
        // Send status is tracked only for own messages. Other messages never change the status
        // icon or the progress bar here.
        if (isSelf) {
            updateSendStatus(this.baseMessage.getSendStatus());
        }
    }

    public ImkitChatMessage getBindMessage() {
        return baseMessage;
    }

    protected void updateUserInfo(final ImkitChatMessage imMessage) {
        // Without user info nothing below runs, including the avatar and leader mark, so the views
        // keep whatever the previous bind left.
        ChatUserManager.ChatUserInfo cui = imMessage.getUserInfo();
        if (cui == null) {
            return;
        }

        boolean isBot = false;

        // Only other people's messages in a group chat get a title. The name starts as the
        // encrypted sender uid and is then replaced by a member nick when one is found.
        if (imMessage.isGroupChat() && !isSelf) {
            tvTitle.setVisibility(View.VISIBLE);

            cui.userName = StringUtil.encryptUID(imMessage.getSenderJId());

            boolean hasNick = false;
            boolean isAgent = false;
            boolean isBotOut = false;

            // The live member list from the page view is tried first. The group member database
            // store is the fallback.
            Member senderMember = presenter.getView().getMemberForUid(imMessage.getSenderJId());

            if (null != senderMember) {
                cui.avatar = senderMember.avatar;
                // The bot check comes first, and the agent check is skipped for bots, so a bot is
                // never also treated as an agent.
                isBotOut = UserRoleV2Util.isMaybeBot(senderMember.uid, senderMember.rolesv2);
                if (!isBotOut) {
                    isAgent = UserRoleV2Util.isSupplierAgent(senderMember.rolesv2);
                }

                // The nick replaces the name only while the name still equals the encrypted uid,
                // and only when the nick is non-empty.
                if (StringUtil.equalsIgnoreCase(cui.userName, StringUtil.encryptUID(imMessage.getSenderJId()))) {
                    LogUtil.d("refreshTitle", "reload ai nick");
                    if (!TextUtils.isEmpty(senderMember.nick)) {
                        cui.userName = senderMember.nick;
                    }
                    LogUtil.d("refreshTitle", "reload ai nick = " + cui.userName + " avatar = " + cui.avatar);
                }
                hasNick = true;
            } else {
                // Fallback lookup keyed by the conversation's partner id and the sender id.
                IMGroupMember member = CTChatGroupMemberDbStore.instance().getGrogupMember(imMessage.getPartnerJId(), imMessage.getSenderJId());
                if (null != member) {
                    cui.avatar = member.getPortraitUrl();
                    isBotOut = UserRoleV2Util.isMaybeBot(member.getUserId(), member.getUserRole());
                    if (!isBotOut) {
                        isAgent = UserRoleV2Util.isSupplierAgent(member.getUserRole());
                    }

                    if (StringUtil.equalsIgnoreCase(cui.userName, StringUtil.encryptUID(imMessage.getSenderJId()))) {
                        LogUtil.d("refreshTitle", "reload nick");
                        if (!TextUtils.isEmpty(member.getDisPlayPersonName())) {
                            cui.userName = member.getDisPlayPersonName();
                        }
                        LogUtil.d("refreshTitle", "reload nick = " + cui.userName + " avatar = " + cui.avatar);
                    }

                    hasNick = true;
                }

            }

            isBot = isBotOut;

            // The tag appears only on IM-plus pages, and only for senders that one of the two
            // lookups found. In every other case it is hidden, so a recycled view drops a previous
            // tag.
            if (presenter.getView().isIMPlusPage() && hasNick && tvTitleTag != null) {
                SpecialNickConfig.SpecialNickModel model = presenter.specializeMsgSenderNick();
                String specialNick = "";
                if (null != model) {
                    // Bots get no tag, agents get agentPrefix and all other senders get
                    // defaultAgent. Without a config the tag stays empty and is hidden.
                    if (!isBot) {
                        specialNick = isAgent ? model.agentPrefix : model.defaultAgent;
                    }
                }

                // Example: with agentPrefix "Host", an agent named "Host Amy" gets no tag because
                // the name already starts with it, while "Amy" is shown as "Host:". A non-agent
                // shows its tag whenever the tag is non-empty.
                if (!TextUtils.isEmpty(specialNick) && (!isAgent || TextUtils.isEmpty(cui.userName) || !cui.userName.startsWith(specialNick))) {
                    tvTitleTag.setVisibility(View.VISIBLE);
                    // Agents get a plain 12dp prefix with a colon. Others get an 11dp white badge
                    // on a background drawable.
                    if (isAgent) {
                        tvTitleTag.setText(specialNick + ":");
                        tvTitleTag.setBackgroundResource(R.color.chat_color_transparent);
                        tvTitleTag.setTextColor(ColorUtil.getColor2(R.color.imkit_new_desc_text));
                        tvTitleTag.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                    } else {
                        tvTitleTag.setText(specialNick);
                        tvTitleTag.setBackgroundResource(R.drawable.chat_title_tag_ctrip_bg);
                        tvTitleTag.setTextColor(Color.WHITE);
                        tvTitleTag.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                    }
                } else {
                    tvTitleTag.setVisibility(View.GONE);
                }
            } else if (tvTitleTag != null) {
                tvTitleTag.setVisibility(View.GONE);
            }
            // Set even when it is still the encrypted uid because neither source had a nick.
            tvTitle.setText(cui.userName);
        } else {
            tvTitle.setVisibility(View.GONE);
        }

        // Runs for every chat type. The fields below keep the resolved values for subclasses.
        IMImageLoaderUtil.displayChatAvatar(cui.avatar, ivAvatar, isBot);
        userAvatar = cui.avatar;
        userNick = cui.userName;

        if (ivSendStatus != null) {
            // Attaching the message to the icon lets onClick find it without reading baseMessage.
            ivSendStatus.setTag(R.id.chat_status_tag, imMessage);
        }
        // Read again from the message, not from cui. The leader view is used without a null check,
        // so both frames must contain it.
        ivLeader.setVisibility(imMessage.getUserInfo().isLeader ? View.VISIBLE : View.GONE);
    }

    protected void updateSendStatus(MessageSendStatus sendStatus) {
        // Recorded even when the status views are absent.
        currentSendStatus = sendStatus;
        if (ivSendStatus != null && progressBar != null) {
            if (showProgressRunnable != null) {
                // Clears any pending show first, so an earlier SENDING cannot reveal the bar after
                // an ERROR or SENT.
                progressBar.removeCallbacks(showProgressRunnable);
            }
            if (sendStatus == MessageSendStatus.ERROR) {
                ivSendStatus.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                showProgress = false;
            } else if (sendStatus == MessageSendStatus.SENDING) {
                ivSendStatus.setVisibility(View.GONE);
                if (showProgressRunnable != null) {
                    // Example: if a send reaches SENT within 300ms, the callback is removed before
                    // it runs and the bar never appears.
                    progressBar.postDelayed(showProgressRunnable, 300);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
                showProgress = true;
            } else {
                // Every status other than ERROR and SENDING hides both the icon and the bar.
                showProgress = false;
                ivSendStatus.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        Object value = v.getTag(R.id.chat_status_tag);
        // instanceof already rejects null, so a tag that was never set does nothing.
        if (value != null && value instanceof IMMessage) {
            IMMessage msg = (IMMessage) value;
            // The status is read from the tagged message at tap time, so a message that has since
            // been sent is not resent.
            if (msg.getSendStatus() == MessageSendStatus.ERROR && onReSendClickedListener != null) {
                onReSendClickedListener.onReSend(msg);
            }
        }
    }

    public void setOnReSendClickedListener(OnReSendClickedListener listener) {
        onReSendClickedListener = listener;
    }

    public void setOnAvatarLongClickedListener(OnAvatarLongClickedListener listener) {
        onAvatarLongClickedListener = listener;
    }

    /**
     * 内容框长按弹出操作菜单的锚点，子类可重写以设定特别的位置
     */
    protected View popAnchorView() {
        return null;
    }

    protected View.OnLongClickListener onPopWindowLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            // A child holder reports the long press as not consumed and opens no menu.
            if (!isChildHolder) {
                HashMap<String, Object> info = new HashMap<String, Object>();
                info.put("ChannelCode", "im");
                // The log code uses the cached isGroupChat from the last bind.
                IMActionLogUtil.logCode(isGroupChat ? "im_groupchat_longpress" : "im_privatechat_longpress", info);
                View popAnchor = popAnchorView();
                // Anchored at popAnchorView when a subclass gives one, otherwise at the pressed
                // view. The translate action is offered only when the page and the global setting
                // allow it and no translation is already visible.
                ChatMessageManager.instance().showOperationWindowNew(popAnchor != null ? popAnchor : v,
                        baseMessage, getPopActions(), presenter.getView().isIMPlusPage(),
                        presenter.getView().needTransTextMsg() && IMPlusUtil.isNeedTransAction() && !mTranslateHolder.isTranslationVisible(),
                        getCopiedText(),
                        presenter.getView(), mTranslateHolder.isTranslationVisible(), needRecall());
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * 长按弹出菜单的操作项，由子类提供
     */
    protected abstract List<ChatMessageManager.PopActions> getPopActions();

    /*
     * 长按菜单复制时使用的文本
     */
    protected String getCopiedText() {
        return null;
    }

    protected boolean needRecall() {
        return true;
    }

    @Override
    public void enableTimeStamp(long timestamp, boolean enable) {
        // A timestamp of zero or less leaves the view as it is.
        if (tvTimeStamp != null && timestamp > 0) {
            if (!enable) {
                // Comparing visibility first avoids calling setVisibility when nothing would
                // change.
                if (tvTimeStamp.getVisibility() != View.GONE) {
                    tvTimeStamp.setVisibility(View.GONE);
                }
            } else {
                if (tvTimeStamp.getVisibility() != View.VISIBLE) {
                    tvTimeStamp.setVisibility(View.VISIBLE);
                }
                // The text is formatted again on every enabled call, so a recycled view shows the
                // new time.
                String timeStr = TimeUtil.buildSimpleTimeStringForChat(baseContext, timestamp);
                tvTimeStamp.setText(timeStr);
            }
        }

    }

    protected View createLikeView(final Context context, final IMMessage message) {
        // Subclasses can override this to supply a different like view.
        return createTestLikeView(context, message);
    }

    private View createTestLikeView(final Context context, final IMMessage message) {
        // 点赞点踩视图
        View likeViewTest = LayoutInflater.from(context).inflate(R.layout.imkit_chat_item_ai_item_likeview_test, null);
        final IMKitFontView unlikeImg = likeViewTest.findViewById(R.id.chatitem_unlike_img);
        unlikeImg.setCode(IconFont.iconGlyph20);
        final IMKitFontView likeImg = likeViewTest.findViewById(R.id.chatitem_like_img);
        likeImg.setCode(IconFont.iconGlyph19);
        final LottieAnimationView likeBoom = likeViewTest.findViewById(R.id.chatitem_like_boom);
        final LottieAnimationView unlikeBoom = likeViewTest.findViewById(R.id.chatitem_unlike_boom);
        // 已经点击点赞点踩
        if (loadLikeStatus(message)) {
            if (itemLikeStatus == CHAT_ITEM_LIKED) {
                likeImg.setCode(IconFont.iconGlyph17);
                likeImg.setTextColor(0xFFFF8B26);
                unlikeImg.setVisibility(View.GONE);
            } else if (itemLikeStatus == CHAT_ITEM_UNLIKED) {
                unlikeImg.setCode(IconFont.iconGlyph18);
                unlikeImg.setTextColor(0xFFFF8B26);
                likeImg.setVisibility(View.GONE);
            }
        } else { // 没有点击过
            // Reset so that taps on this freshly built view start from the default state.
            itemLikeStatus = CHAT_ITEM_LIKE_DEFAULT;
            unlikeImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The state change and animation happen only from the default state. The
                    // evaluation, log and save calls below run on every tap that reaches this
                    // handler.
                    if (itemLikeStatus == CHAT_ITEM_LIKE_DEFAULT) {
                        unlikeImg.setCode(IconFont.iconGlyph18);
                        likeImg.setVisibility(View.GONE);
                        unlikeImg.setVisibility(View.GONE);
                        itemLikeStatus = CHAT_ITEM_UNLIKED;
                        // When the animation ends, the filled icon returns in the highlight colour
                        // and the listener is removed, so later taps do nothing.
                        unlikeBoom.addAnimatorListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                unlikeImg.setVisibility(View.VISIBLE);
                                unlikeImg.setCode(IconFont.iconGlyph18);
                                unlikeImg.setTextColor(0xFFFF8B26);
                                unlikeBoom.clearAnimation();
                                unlikeBoom.setVisibility(View.GONE);
                                unlikeImg.setOnClickListener(null);
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        });
                        unlikeBoom.setImageAssetsFolder("lottie/chat_qa_unlike.json");
                        unlikeBoom.playAnimation();
                        unlikeBoom.setVisibility(View.VISIBLE);
                    }
                    // The evaluation is posted to the UI thread 300ms later.
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendEvaluate(false);
                        }
                    }, 300);
                    // Both calls receive the status as it is after the change above.
                    logLikeAction(message, itemLikeStatus);
                    saveLikeStatus(message, itemLikeStatus);
                }
            });
            likeImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mirrors the unlike handler, with the like icon, animation and status.
                    if (itemLikeStatus == CHAT_ITEM_LIKE_DEFAULT) {
                        likeImg.setCode(IconFont.iconGlyph17);
                        unlikeImg.setVisibility(View.GONE);
                        likeImg.setVisibility(View.GONE);
                        itemLikeStatus = CHAT_ITEM_LIKED;
                        likeBoom.addAnimatorListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                likeImg.setVisibility(View.VISIBLE);
                                likeImg.setCode(IconFont.iconGlyph17);
                                likeImg.setTextColor(0xFFFF8B26);
                                likeBoom.clearAnimation();
                                likeBoom.setVisibility(View.GONE);
                                likeImg.setOnClickListener(null);
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        });
                        likeBoom.setImageAssetsFolder("lottie/chat_qa_like.json");
                        likeBoom.playAnimation();
                        likeBoom.setVisibility(View.VISIBLE);
                    }
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendEvaluate(true);
                        }
                    }, 300);
                    logLikeAction(message, itemLikeStatus);
                    saveLikeStatus(message, itemLikeStatus);
                }
            });
        }
        return likeViewTest;
    }

    protected ViewGroup getLikeLayout() {
        // Exposed so subclasses can place the like view inside the extended-operation area.
        return likeLayoutNew;
    }

    protected boolean loadLikeStatus(IMMessage message) {
        // Hook. Returning true tells createTestLikeView to draw a finished state from
        // itemLikeStatus.
        return false;
    }

    protected boolean saveLikeStatus(final IMMessage message, int status) {
        // The update runs on the message-loading worker, and the method returns true without
        // waiting for it.
        ThreadUtils.getLoadMsgWork(new Runnable() {
            @Override
            public void run() {
                IMConversationManager.instance().updateMsgLocalExtLikeStatusInConversation(message);
            }
        });
        return true;
    }

    /**
     * Empty hook, called after each like or unlike tap with the current status.
     */
    protected void logLikeAction(IMMessage message, int status) {

    }

    /**
     * Empty hook, called on the UI thread 300ms after a tap, with true for like and false for
     * unlike.
     */
    protected void sendEvaluate(boolean iLike) {

    }

    void setChildHolder(boolean childHolder) {
        // Read by the long-press listener and by updateUserInfoWithChildHolder.
        isChildHolder = childHolder;
    }

    void updateUserInfoWithChildHolder() {
        // All the surrounding views are shown or hidden together, based only on isChildHolder.
        boolean show = !isChildHolder;
        tvTitle.setVisibility(show ? View.VISIBLE : View.GONE);
        llAvatarLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        if (tvTitleTag != null) tvTitleTag.setVisibility(show ? View.VISIBLE : View.GONE);
        if (ivSendStatus != null) ivSendStatus.setVisibility(show ? View.VISIBLE : View.GONE);
        if (ivLeader != null) ivLeader.setVisibility(show ? View.VISIBLE : View.GONE);
        if (progressBar != null) progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        if (tvTimeStamp != null) tvTimeStamp.setVisibility(show ? View.VISIBLE : View.GONE);
        if (readTag != null) readTag.setVisibility(show ? View.VISIBLE : View.GONE);
        if (likeLayoutNew != null) likeLayoutNew.setVisibility(show ? View.VISIBLE : View.GONE);
        // For a child holder, margins and padding are zeroed so its content sits flush inside the
        // parent bubble. Showing the views again does not restore them.
        if (!show) {
            ViewGroup.LayoutParams lp = itemView.getLayoutParams();
            if (lp != null && lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                mlp.bottomMargin = 0;
                mlp.topMargin = 0;
                mlp.leftMargin = 0;
                mlp.rightMargin = 0;
            }
            itemView.setPadding(0,0,0,0);
        }

    }

}
