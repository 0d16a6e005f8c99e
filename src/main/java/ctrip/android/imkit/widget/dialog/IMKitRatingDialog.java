/*
 * Shows a bottom-anchored dialog where the user rates a chat service from one to five stars, picks
 * tags or types feedback in a pluggable content view, and sends the score to the server. The
 * constructor picks the tag set and default score; onCreate then inflates the layout, fills the
 * title, avatar and default rating, and wires the listeners. Star changes and content changes both
 * decide whether the submit button is checked, and only a checked button sends the request. A
 * nested observer resizes the scroll area when the host activity's height changes, and show,
 * close, cancel and submit events are logged.
 */
package ctrip.android.imkit.widget.dialog;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.manager.IMLoadingManager;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.utils.IMPlusUtil;
import ctrip.android.imkit.viewmodel.ChatAnimatorAdapter;
import ctrip.android.imkit.viewmodel.IMKitRatingInfoModel;
import ctrip.android.imkit.viewmodel.IMKitRatingStarTags;
import ctrip.android.imkit.viewmodel.events.ActionDeleteMessageEvent;
import ctrip.android.imkit.viewmodel.events.ActionRateFinishEvent;
import ctrip.android.imkit.widget.ChatScoreScrollView;
import ctrip.android.imkit.widget.IMKitRatingBar;
import ctrip.android.imkit.widget.RoundImageView;
import ctrip.android.imkit.widget.customai.IMKitRateDialog;
import ctrip.android.imkit.widget.customai.IMKitRateDialog.ServiceUser;
import ctrip.android.imkit.widget.customai.IMKitRateDialog.SubmitRateModel;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.implus.AIMsgModel;
import ctrip.android.imlib.sdk.implus.ai.ChatScoreAPI;
import ctrip.android.imlib.sdk.implus.ai.RobotMessageAPI;
import ctrip.android.imlib.sdk.implus.ai.Status;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.widget.IMTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dialog that owns the rating UI, acts as the event channel the content view reports back to, and
 * keeps the current score in the shared submit model held by dialogParams.
 */
public class IMKitRatingDialog extends Dialog
        implements View.OnLayoutChangeListener, IMKitRatingEventChannel {

    private IMKitRatingBar ratingBar;
    /**
     * Swappable content block built by IMKitRatingContentWrapper; it supplies the view that goes
     * into the tag frame, the feedback map and whether submit is allowed.
     */
    private IMKitRatingTest ratingContentTest;

    private IMTextView scoreDescTextView;
    private CheckedTextView submitTextView;
    private ConstraintLayout rateContentLayout;
    private ScrollView contentView;

    /**
     * Context passed to the constructor; used to show and hide the loading dialog around the score
     * request.
     */
    private Context bindContext;

    /**
     * Keeps the scroll area small enough that the submit bar, the close button and half the avatar
     * still fit on screen. Its input is the host activity's content height, which shrinks when the
     * soft keyboard opens. It is created only after the content view is set, because it looks up
     * its views through the window's decor view.
     */
    private static class SoftWindowStateObserver implements View.OnLayoutChangeListener, ChatMeasureFinish {

        private Dialog dialog;
        private View activityContentView;
        private ImageView avatarBackground;
        private FrameLayout submitContainer;
        /**
         * Available height in pixels; seeded from the activity or the screen, then replaced on
         * each layout change of the activity content view.
         */
        private int activityHeight = 0;

        private ChatMeasureFrameLayout measureFrameLayout;
        private ChatScoreScrollView chatScoreScrollView;
        private ImageView closeButton;

        public SoftWindowStateObserver(Dialog dialog) {
            this.dialog = dialog;
            this.activityHeight = getActivityHeight(dialog.getContext());
            View content = dialog.getWindow().getDecorView();
            measureFrameLayout = content.findViewById(R.id.fl_root);

            avatarBackground = content.findViewById(R.id.rate_avatar_bg);
            chatScoreScrollView = content.findViewById(R.id.sv_content);
            closeButton = content.findViewById(R.id.rate_close);
            submitContainer = content.findViewById(R.id.fl_submit);

            // Registers this observer on the activity content view; without an Activity base
            // context no listener is added and activityHeight stays at its first value.
            observeActivityLayout(dialog.getContext());
            // One-shot pre-draw hook: the first time the scroll view is about to draw, its
            // children are measured, so the max height can be computed from real sizes.
            chatScoreScrollView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {

                    // Removed first so later draws do not recompute the height on every frame.
                    chatScoreScrollView.getViewTreeObserver().removeOnPreDrawListener(this);
                    updateScrollMaxHeight();
                    return true;
                }
            });

            // Also checks after each measure pass of the root frame, which covers content taller
            // than the dialog before any keyboard change.
            measureFrameLayout.setOnMeasureFinish(this);
        }

        private void observeActivityLayout(Context context) {
            // Dialog contexts are often theme wrappers around the activity; only one wrapper level
            // is unwrapped before the Activity check.
            if (context instanceof ContextThemeWrapper) {
                context = ((ContextThemeWrapper) context).getBaseContext();
            }
            if (context instanceof Activity) {
                activityContentView = ((Activity) context).findViewById(android.R.id.content);
                activityContentView.addOnLayoutChangeListener(this);
            }
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                int oldLeft, int oldTop, int oldRight, int oldBottom) {
            //键盘弹出后高度会发生变化，接此判断键盘是否弹出
            activityHeight = bottom - top;
            // Recompute the cap with the new height, then pin the window to the bottom so the
            // dialog sits above the keyboard.
            updateScrollMaxHeight();
            setBottomGravity();
        }

        /**
         * Posted to the scroll view's queue so the window attributes change after the current
         * layout pass finishes.
         */
        private void setBottomGravity() {
            chatScoreScrollView.post(new Runnable() {
                @Override
                public void run() {
                    WindowManager.LayoutParams windowAttributes = dialog.getWindow().getAttributes();
                    if (windowAttributes != null) {
                        windowAttributes.gravity = Gravity.BOTTOM;
                        dialog.getWindow().setAttributes(windowAttributes);
                    }
                }
            });
        }

        /**
         * Skipped until the scroll view has been measured at least once, since before that the
         * child heights below are zero. Example: activity 1800 px, submit 150, close 100, avatar
         * 200 gives a max height of 1800 - 150 - 100 - 100 = 1450 px.
         */
        private void updateScrollMaxHeight() {
            if (chatScoreScrollView.getMeasuredHeight() > 0) {
                chatScoreScrollView.needScrollToBottom(true);
                // Integer division halves the avatar height, so an odd height such as 201 counts
                // as 100.
                chatScoreScrollView.setMaxHeight(activityHeight - submitContainer
                        .getMeasuredHeight() - closeButton.getMeasuredHeight()
                        - avatarBackground.getMeasuredHeight() / 2);
            }
        }

        /**
         * Must run on dismiss, since the activity view keeps a reference to this observer, and
         * through it to the dialog, until the listener is removed.
         */
        public void detachLayoutListener() {
            if (activityContentView != null) {
                activityContentView.removeOnLayoutChangeListener(this);
            }
        }

        /**
         * Runs each time the root frame finishes measuring. It subtracts the scroll view, submit
         * bar, close button and half the avatar from the root height, and only when the result is
         * negative does it cap the scroll view to the root height minus the fixed parts. Example:
         * root 1600, scroll 1500, submit 150, close 100, avatar 200 gives -250, so the cap becomes
         * 1600 - 150 - 100 - 100 = 1250.
         */
        @Override
        public void onMeasureFinish() {
            //内容超出可用高度时限制滚动区域的最大高度
            int space = measureFrameLayout.getMeasuredHeight()
                    - chatScoreScrollView.getMeasuredHeight()
                    - submitContainer.getMeasuredHeight()
                    - closeButton.getMeasuredHeight()
                    - avatarBackground.getMeasuredHeight() / 2;
            if (space < 0) {
                chatScoreScrollView.setMaxHeight(measureFrameLayout.getMeasuredHeight()
                        - submitContainer.getMeasuredHeight()
                        - closeButton.getMeasuredHeight()
                        - avatarBackground.getMeasuredHeight() / 2);
            }
        }
    }

    /**
     * Created at the end of initListeners and detached in the dismiss listener.
     */
    private SoftWindowStateObserver softWindowStateObserver;

    /**
     * Root layout that animateOut slides downward.
     */
    private View contentRootView;

    /**
     * 评价弹框参数，按机器人、供应商、人工客服区分评价标签
     */
    public static class IMKitRatingDialogParams {

        /**
         * The service user decides which tag list applies, gives the agent id, and supplies the
         * name and avatar for the title.
         */
        private IMKitRateDialog.ServiceUser serviceUser;
        /**
         * Rating-request card that is deleted after a successful submit; when it is set, its
         * received time also limits how late a rating can be sent.
         */
        private IMMessage delMessage;
        /**
         * Star tags for the chosen role; null when the user, the rating info or its tags are
         * missing, in which case built-in star texts are used.
         */
        private ArrayList<IMKitRatingStarTags> rateMap;
        /**
         * Mutable request body shared with the dialog; the score, tags and suggestions are written
         * into it before sending.
         */
        private SubmitRateModel submitRateModel;
        private boolean isEbk;
        private final String abVersion;
        private int defaultScore;

        /**
         * Chooses the tag list by role: bots use robot tags, suppliers use vendor tags and fall
         * back to agent tags when those are null, and everyone else uses agent tags.
         */
        public IMKitRatingDialogParams(ServiceUser serviceUser,
                IMMessage delMessage,
                IMKitRatingInfoModel ratingInfo,
                SubmitRateModel submitRateModel,
                boolean isEbk, String abVersion
        ) {
            this.serviceUser = serviceUser;
            this.abVersion = abVersion;
            this.isEbk = isEbk;
            this.delMessage = delMessage;
            // A missing submit model is replaced with an empty one, so later code can write fields
            // into it without null checks.
            this.submitRateModel = submitRateModel == null ? new SubmitRateModel()
                    : submitRateModel;
            if (serviceUser != null && ratingInfo != null
                    && ratingInfo.getTags() != null) {
                if (serviceUser.isBot) {
                    this.rateMap = ratingInfo.getTags().getRobot();
                } else if (serviceUser.isSupplier) {
                    ArrayList<IMKitRatingStarTags> vender = ratingInfo.getTags().getVender();
                    this.rateMap =
                            vender == null ? ratingInfo.getTags().getAgent() : vender;
                } else {
                    this.rateMap = ratingInfo.getTags().getAgent();
                }
            }

            // agentId is always assigned, and becomes an empty string when there is no service
            // user.
            this.submitRateModel.agentId = (serviceUser != null ? serviceUser.uid : "");
        }

        public String getAbVersion() {
            return abVersion;
        }

        public void setDefaultScore(int defaultScore) {
            this.defaultScore = defaultScore;
        }

        public ServiceUser getServiceUser() {
            return serviceUser;
        }

        public IMMessage getDelMessage() {
            return delMessage;
        }

        public ArrayList<IMKitRatingStarTags> getRateMap() {
            return rateMap;
        }

        public SubmitRateModel getSubmitRateModel() {
            return submitRateModel;
        }

        public boolean isEbk() {
            return isEbk;
        }

        public int getDefaultScore() {
            return defaultScore;
        }
    }

    private IMKitRatingDialogParams dialogParams;

    /**
     * The steps run in a fixed order: views are looked up, the content block is built and
     * attached, values fill them, and listeners plus the keyboard observer come last, once every
     * view exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog takes the full screen width and wraps its height; since the layout is
        // inflated without a parent, these params are passed to setContentView directly.
        int width = getContext().getResources().getDisplayMetrics().widthPixels;
        ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(width,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.imkit_chat_rating, null);
        contentRootView = view.findViewById(R.id.cl_root);
        setContentView(view, vlp);

        initViews(view);
        initRatingTest(view);
        initValues(view);
        initListeners(view);

    }

    /**
     * Measured height of the activity's first content child, or the screen height when the context
     * does not resolve to an Activity. The child may report 0 if it has not been measured yet.
     */
    private static int getActivityHeight(Context context) {
        if (context instanceof ContextThemeWrapper) {
            context = ((ContextThemeWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            ViewGroup viewGroup = (ViewGroup) (((Activity) context).findViewById(android.R.id.content));
            return viewGroup.getChildAt(0).getMeasuredHeight();
        }
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Creating ratingContentTest here relies on dialogParams, which the constructor set before
     * onCreate runs.
     */
    private void initViews(View view) {

        scoreDescTextView = getView(view, R.id.rate_description);
        ratingBar = getView(view, R.id.rate_score);
        contentView = getView(view, R.id.sv_content);
        rateContentLayout = getView(view, R.id.cl_content);
        ratingContentTest = IMKitRatingContentWrapper.getRatingContent(view.getContext(), this, dialogParams);

        submitTextView = getView(view, R.id.rate_done);
        submitTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checked state stands for submit-ready: it is set from the star count
                // together with ratingContentTest.canSubmit().
                if (submitTextView.isChecked()) {
                    submitRateInfo();
                } else {
                    //否则提示评星
                    ChatCommonUtil.showToast(R.string.imkit_ai_rate_choose_satisfaction);
                }
            }
        });
    }

    /**
     * Puts the content block's view into the tag frame at full width, with its height wrapping the
     * content.
     */
    private void initRatingTest(View view) {
        View ratingContent = ratingContentTest.getTestView();
        FrameLayout contentFl = getView(view, R.id.fl_tag);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        contentFl.addView(ratingContent, lp);
    }

    /**
     * Limits the prompt to about two lines of maxDrawLength pixels by keeping the start of the
     * first line and the end of the text. Text narrower than two lines comes back unchanged.
     * Otherwise the text is split into lines with breakText, the first line loses its last three
     * characters in favour of "...", and the last line is kept whole. From the line before it, the
     * leading part as wide as the last line is dropped, so the rest plus the last line add up to
     * about one line width.
     */
    private String ellipsizeString(IMTextView textView, String content, int maxDrawLength) {
        Paint textPaint = textView.getPaint();
        //当一行绘制不完的时候显示省略号
        if (textPaint.measureText(content) < (maxDrawLength * 2)) {
            return content;
        }
        // Each pass takes as many characters as fit in maxDrawLength measured forward from start,
        // so the pieces join back into the full text.
        List<String> lines = new ArrayList<>();
        int length = content.length();
        int start = 0;
        while (start < length) {
            //通过 breakText 测量画笔一行能显示的字符，得到本行结束位置
            int end = textPaint.breakText(content, start, length, true, maxDrawLength, null) + start;
            //截取字串
            lines.add(content.substring(start, end));
            //下一行从本行结束位置开始
            start = end;
        }

        String firstLine = lines.get(0);
        String firstRet = firstLine.substring(0, firstLine.length() - 3) + "...";
        //取最后一行全部，然后倒数第二行截取
        String lastLine = lines.get(lines.size() - 1);
        // Pixel width of the final line, used below as the width to trim from the line before it.
        int ellipsisIndex = (int) textPaint.measureText(lastLine);

        String suffix = lines.get(lines.size() - 2);
        String lastHeader = suffix.substring(
                textPaint.breakText(suffix, 0, suffix.length(), true, ellipsisIndex, null),
                suffix.length());
        String lastRet = lastHeader + lastLine;
        return firstRet + lastRet;
    }

    /**
     * Applies the default score and fills the title; a score outside 1 to 5 leaves the bar empty
     * and the description hidden.
     */
    private void initValues(View view) {
        int defaultScore = dialogParams.defaultScore;
        if (defaultScore > 0 && defaultScore <= 5) {
            ratingBar.setRating(defaultScore);
            scoreDescTextView.setVisibility(View.VISIBLE);
            String descText = getScoreDes(defaultScore);
            scoreDescTextView.setText(descText);
            // Writing the score into the submit model lets the user submit the default rating
            // without touching the bar.
            dialogParams.getSubmitRateModel().score = defaultScore;
            // Submit is enabled only when the content block also allows it; the block is then told
            // the score so it can show the tags for that star level.
            submitTextView.setChecked(ratingContentTest.canSubmit());

            //当根据ab实验走实验功能，走这里

            ratingContentTest.onScoreChanged(defaultScore);
        }
        // Without a service user, the avatar and title keep their layout defaults.
        ServiceUser serviceUser = dialogParams.serviceUser;
        if (serviceUser != null) {
            //加载头像
            RoundImageView avatar = getView(view, R.id.rate_avatar);
            // The last flag is true only for bots that are not exclusive.
            IMImageLoaderUtil.displayChatAvatar(serviceUser.avatar, avatar,
                    serviceUser.isBot && !serviceUser.isExclusive);
            //生成本次对话服务机器人 + xxx
            String srcName = StringResUtil.getString2(R.string.key_im_servicechat_ratepromptnew);
            String roleName = serviceUser.name;
            String prompt = String.format(srcName, roleName);
            // Lines are limited to 270 dp, converted to pixels for the paint measurements.
            int maxLength = DensityUtils.dp2px(getContext(), 270);
            IMTextView titleView = getView(view, R.id.rate_title);
            String ellipsizePrompt = ellipsizeString(titleView, prompt, maxLength);
            // The name is looked up in the possibly shortened prompt; if ellipsizing cut into it,
            // indexOf returns -1 and the plain text is shown.
            int nameIndex = ellipsizePrompt.indexOf(serviceUser.name);
            // Index 0 is also skipped, so only a name found after the start of the prompt gets the
            // span.
            if (nameIndex > 0) {
                SpannableStringBuilder ss = new SpannableStringBuilder(ellipsizePrompt);
                int color = titleView.getCurrentTextColor();
                IMKitRatingNameSpan span = new IMKitRatingNameSpan(color);
                ss.setSpan(span, nameIndex, nameIndex + serviceUser.name.length(),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                titleView.setText(ss);
            } else {
                titleView.setText(ellipsizePrompt);
            }
        }

    }

    /**
     * Returns the description of the first tag group whose index equals the score, if one exists;
     * otherwise a built-in string for 1 to 5, and an empty string for any other score.
     */
    private String getScoreDes(int score) {
        String descText = "";
        ArrayList<IMKitRatingStarTags> rateTags = dialogParams.rateMap;
        if (rateTags != null) {
            for (IMKitRatingStarTags tags : rateTags) {
                if (tags.getIndex() == score) {
                    return tags.getDesc();
                }
            }
        }
        switch (score) {
            case 1:
                descText = StringResUtil
                        .getString2(R.string.key_im_servicechat_commentlevelstar1desc);
                break;
            case 2:
                descText = StringResUtil
                        .getString2(R.string.key_im_servicechat_commentlevelstar2desc);
                break;
            case 3:
                descText = StringResUtil
                        .getString2(R.string.key_im_servicechat_commentlevelstar3desc);
                break;
            case 4:
                descText = StringResUtil
                        .getString2(R.string.key_im_servicechat_commentlevelstar4desc);
                break;
            case 5:
                descText = StringResUtil
                        .getString2(R.string.key_im_servicechat_commentlevelstar5desc);
                break;
        }
        return descText;
    }

    /**
     * Wires the close button, star changes, dismiss and show, and builds the keyboard observer
     * last, because it looks views up through the decor view.
     */
    private void initListeners(View view) {
        View rateClose = getView(view, R.id.rate_close);
        rateClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //关闭弹框
                animateOut();
            }
        });

        // Every change writes the score into the submit model and then tells the content block,
        // including when the rating is cleared to 0.
        ratingBar.setOnRatingChangedListener(new IMKitRatingBar.OnRatingChangedListener() {
            @Override
            public void onRatingChanged(int ratingNum) {
                dialogParams.getSubmitRateModel().score = ratingNum;
                // A positive score shows its description and enables submit only if the content
                // block agrees; zero hides the description and always disables submit.
                if (ratingNum > 0) {
                    scoreDescTextView.setVisibility(View.VISIBLE);
                    submitTextView.setChecked(ratingContentTest.canSubmit());
                    String descText = getScoreDes(ratingNum);
                    scoreDescTextView.setText(descText);
                } else if (ratingNum == 0) {
                    scoreDescTextView.setVisibility(View.GONE);
                    scoreDescTextView.setText("");
                    submitTextView.setChecked(false);
                }
                ratingContentTest.onScoreChanged(ratingNum);

            }
        });
        contentView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                contentView.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }

        });

        // Fires for close(), cancel() and outside taps alike; the flag set in close() keeps a
        // button close from also being logged as an outside close.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                //记录关闭评分弹框的行为
                if (softWindowStateObserver != null) {
                    softWindowStateObserver.detachLayoutListener();
                }
                if (!closeButtonDismiss) {
                    logClose(false);
                }
                if (ratingContentTest != null) {
                    ratingContentTest.onDismiss();
                }
            }
        });
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                logShow();
            }
        });

        // Built here rather than earlier, after setContentView, because its constructor reads
        // child views and the window.
        softWindowStateObserver = new SoftWindowStateObserver(this);

    }

    private <T extends View> T getView(View parent, int id) {
        return parent.findViewById(id);
    }

    /**
     * Sets the flag before dismiss() so the dismiss listener skips its own close log; it then logs
     * a button close and notifies the listener of a cancel.
     */
    public void close() {
        closeButtonDismiss = true;
        logClose(true);
        dismiss();
        if (mRateListener != null) {
            mRateListener.onCancel();
        }
    }

    private boolean closeButtonDismiss = false;
    /**
     * Receives cancel and submit outcomes; may be null, and every call is guarded.
     */
    private IMKitRateDialog.OnRateListener mRateListener;

    /**
     * Short label for the bot result message; any score other than 2 to 5, 0 included, falls to
     * the one-star label.
     */
    private String getScoreSimpleDes(int score) {
        String simpleDesc = null;
        if (score == 5) {
            simpleDesc = StringResUtil
                    .getString2(R.string.key_im_servicechat_commentlevelstar5);
        } else if (score == 4) {
            simpleDesc = StringResUtil
                    .getString2(R.string.key_im_servicechat_commentlevelstar4);
        } else if (score == 3) {
            simpleDesc = StringResUtil
                    .getString2(R.string.key_im_servicechat_commentlevelstar3);
        } else if (score == 2) {
            simpleDesc = StringResUtil
                    .getString2(R.string.key_im_servicechat_commentlevelstar2);
        } else {
            simpleDesc = StringResUtil
                    .getString2(R.string.key_im_servicechat_commentlevelstar1);
        }
        return simpleDesc;
    }

    /**
     * 添加服务评分
     */
    private void addScoreToServer() {
        // A rating is refused once the card is more than 24 hours old in either direction: 24 * 60
        // * 60 * 1000 = 86,400,000 ms, so a card received 25 hours ago shows the expired toast and
        // sends nothing.
        final IMMessage delMessage = dialogParams.delMessage;
        if (delMessage != null) {
            long receivedTime = delMessage.getReceivedTime();
            long now = System.currentTimeMillis();
            long differ = Math.abs(now - receivedTime);
            if (differ > 24 * 60 * 60 * 1000) {
                ChatCommonUtil.showToast(R.string.key_commons_popup_tip_comments_expired);
                return;
            }
        }

        final SubmitRateModel submitRateModel = dialogParams.getSubmitRateModel();
        final ServiceUser serviceUser = dialogParams.getServiceUser();

        // The content block returns its selection as strings under the keys "tags", "input" and
        // "server".
        HashMap<String, String> data = ratingContentTest.getUserFeedback();
        submitRateModel.tags = data.get("tags");
        // The loading dialog shown here is hidden only in the UI-thread runnable at the end of the
        // response callback.
        IMLoadingManager.instance().refreshLoadingDialog(bindContext, true);

        submitRateModel.suggestions = data.get("input");
        String serverId = data.get("server");
        // An empty server value is sent as an empty JSON-style array.
        if (TextUtils.isEmpty(serverId)) {
            serverId = "[]";
        }
        // Non-bot services count as interface evaluations; the flag goes to the server and also
        // chooses whether a result message is posted below.
        final boolean isInterfaceEvaluation = !serviceUser.isBot;

        ChatScoreAPI.PostScoreRequest chatScoreRequest = new ChatScoreAPI.PostScoreRequest(
                submitRateModel.scoreType,
                submitRateModel.agentId,
                submitRateModel.groupId,
                submitRateModel.sessionId,
                submitRateModel.messageId,
                submitRateModel.workSheetId,
                submitRateModel.score,
                submitRateModel.suggestions,
                submitRateModel.tags,
                submitRateModel.solved,
                isInterfaceEvaluation,
                submitRateModel.triggerSource,
                serverId
        );

        // The callback re-enables the submit button, builds the log extras, maps the response to a
        // result, and at the end hands a single error code to the listener on the UI thread.
        IMHttpClientManager.instance()
                .sendRequest(chatScoreRequest, ChatScoreAPI.PostScoreResponse.class,
                        new IMResultCallBack<ChatScoreAPI.PostScoreResponse>() {
                            @Override
                            public void onResult(ErrorCode errorCode,
                                    ChatScoreAPI.PostScoreResponse response, Exception e) {
                                submitTextView.setClickable(true);
                                HashMap<String, Object> extras = new HashMap<>();
                                extras.put("score", submitRateModel.score);
                                // "Y" only when the score is below 3 and text was entered: score 2
                                // with text gives Y, while score 3 with text gives N.
                                extras.put("fillinreason", submitRateModel.score < NO_SUGGESTION_LIMIT_SCORE && !TextUtils.isEmpty(submitRateModel.suggestions) ? "Y" : "N");
                                // The dialog is dismissed only when a status came back; network or
                                // parse failures keep it open so the user can retry.
                                if (errorCode == IMResultCallBack.ErrorCode.SUCCESS
                                        && response != null && response.status != null) {
                                    dismiss();
                                    Status status = response.status;
                                    // Status 0 is success, 1 means already rated, and any other
                                    // code is a failure; the last two overwrite errorCode with
                                    // FAILED so the listener sees a failure.
                                    if (status.code == 0) {
                                        //分数提交成功
                                        extras.put("result", "success");
                                        ChatCommonUtil.showToast(R.string.key_im_servicechat_submitsuccess);

                                        //删除请求评分卡片
                                        if (delMessage != null) {
                                            EventBusManager.postOnUiThread(new ActionDeleteMessageEvent(delMessage,
                                                            delMessage.getPartnerJId()));
                                        }

                                        //机器人服务：发送评价结果消息
                                        if (!isInterfaceEvaluation) {

                                            // For bots, the rating is echoed into the chat as an
                                            // AI question message: the name, the short score
                                            // label, then the tags and suggestions when present,
                                            // joined with full-width commas.
                                            AIMsgModel aiMsgModel = new AIMsgModel();
                                            StringBuffer buffer = new StringBuffer(
                                                    serviceUser.name + "的服务"
                                                            + getScoreSimpleDes(submitRateModel
                                                            .score));
                                            if (!TextUtils.isEmpty(submitRateModel.tags)) {
                                                buffer.append(
                                                        "，" + submitRateModel.tags);
                                            }
                                            if (!TextUtils
                                                    .isEmpty(submitRateModel.suggestions)) {
                                                buffer.append(
                                                        "，" + submitRateModel.suggestions);
                                            }
                                            aiMsgModel.questionValue = buffer.toString();
                                            aiMsgModel.questionKey = "AI";
                                            aiMsgModel.qType = 1;
                                            aiMsgModel.rateTags = submitRateModel.tags;
                                            aiMsgModel.solvedCode = submitRateModel.solvedCode;

                                            aiMsgModel.aiCmd = RobotMessageAPI.AICMD
                                                    .getCmdFromKey(aiMsgModel.questionKey);
                                            aiMsgModel.msgScene =
                                                    AIMsgModel.MsgScene.COMMENT.getScene();
                                            ActionRateFinishEvent event = new ActionRateFinishEvent(
                                                    serviceUser.chatId,
                                                    aiMsgModel,
                                                    serviceUser.isBot
                                            );
                                            EventBusManager.postOnUiThread(event);
                                        }
                                    } else if (status.code == 1) {
                                        //重复评价
                                        extras.put("result", "has been scored.");
                                        errorCode = IMResultCallBack.ErrorCode.FAILED;
                                        ChatCommonUtil.showToast(R.string.imkit_ai_rate_duplicate);
                                    } else {
                                        extras.put("result", "fail");
                                        errorCode = IMResultCallBack.ErrorCode.FAILED;
                                        ChatCommonUtil.showToast(R.string.key_im_servicechat_submitfail);
                                    }
                                } else {
                                    extras.put("result", "fail");
                                    ChatCommonUtil.showToast(R.string.key_im_servicechat_submitfail);
                                    errorCode = IMResultCallBack.ErrorCode.FAILED;
                                }

                                IMActionLogUtil.logCode("im_commitscore", extras);

                                // Copied into an effectively final local so the runnable below can
                                // read it.
                                ErrorCode finalErrorCode = errorCode;
                                ThreadUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Passed to the listener as success only above three
                                        // stars: 4 gives true, 3 gives false.
                                        boolean ebkSuccess = (submitRateModel.score > 3);
                                        IMLoadingManager.instance().refreshLoadingDialog(bindContext, false);
                                        if (mRateListener != null) {
                                            mRateListener.onSubmit(finalErrorCode, ebkSuccess);
                                        }
                                    }
                                });
                            }
                        });
    }

    /**
     * The button stays unclickable until the response callback runs, which blocks double submits
     * while a request is in flight.
     */
    private void submitRateInfo() {
        submitTextView.setClickable(false);
        logSubmit();
        addScoreToServer();
    }


    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
            int oldTop, int oldRight, int oldBottom) {

    }


    /**
     * Only stores inputs; views are built later in onCreate. The experiment version chooses the
     * tag source: "B" or "C" use rateMapAlternative, and anything else uses ratingInfo.
     */
    public IMKitRatingDialog(@NonNull Context context, ServiceUser serviceUser,
            IMMessage delMessage, int score, IMKitRatingInfoModel ratingInfo,
            IMKitRatingInfoModel rateMapAlternative, SubmitRateModel submitRateModel,
            IMKitRateDialog.OnRateListener mRateListener, boolean isEbk) {
        super(context, R.style.imkitBottomDialog);

        this.mRateListener = mRateListener;
        bindContext = context;

        String version = IMPlusUtil.getChatRatingTest();
        if (TextUtils.equals("B", version) || TextUtils.equals("C", version)) {
            dialogParams = new IMKitRatingDialogParams(serviceUser, delMessage,
                    rateMapAlternative, submitRateModel, isEbk,version);
        } else {
            dialogParams = new IMKitRatingDialogParams(serviceUser, delMessage,
                    ratingInfo, submitRateModel, isEbk,version);
        }
        //defaultScore
        dialogParams.setDefaultScore(score);

    }

    /**
     * Scores below this threshold count as low ratings for the fillinreason log field.
     */
    private final int NO_SUGGESTION_LIMIT_SCORE = 3;


    /**
     * Called by the content block when its selection changes; the submit state is recomputed from
     * the current score, and with no stars it is always unchecked.
     */
    @Override
    public void onRatingStateChanged() {
        if (dialogParams.getSubmitRateModel().score > 0) {
            submitTextView.setChecked(ratingContentTest.canSubmit());
        } else {
            submitTextView.setChecked(false);
        }
    }

    /**
     * Gravity is set on the window attributes before show, so the first layout is already
     * bottom-aligned.
     */
    public void showAtBottom() {
        getWindow().getAttributes().gravity = Gravity.BOTTOM;
        super.show();
    }

    /**
     * Tells the content block whether the dialog is currently on screen.
     */
    @Override
    public boolean isReady() {
        return this.isShowing();
    }



    /**
     * The extras are built on the calling thread from the current feedback, and only the log call
     * runs on the network thread.
     */
    private void logClose(boolean byButton) {
        HashMap<String, Object> extras = buildLogParams();
        String mode = byButton ? "clickclose" : "clickotherarea";
        extras.put("closemode", mode);
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                IMActionLogUtil.logCode("c_implus_rateclose", extras);
            }
        });
    }

    private void logSubmit() {
        HashMap<String, Object> extras = buildLogParams();
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                IMActionLogUtil.logCode("c_implus_ratesubmit", extras);
            }
        });

    }

    /**
     * Feedback entries are added after the simple params, so a feedback key with the same name
     * replaces the earlier value.
     */
    protected HashMap<String, Object> buildLogParams() {
        HashMap<String, Object> extras = buildSimpleParams();
        HashMap<String, String> feedbackData = ratingContentTest.getUserFeedback();
        extras.putAll(feedbackData);
        return extras;
    }

    /**
     * Shared log fields: the session, the business type as a string, the experiment version, the
     * role being rated, and the trigger source.
     */
    private HashMap<String, Object> buildSimpleParams() {

        SubmitRateModel submitRateModel = dialogParams.getSubmitRateModel();
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("sessionid", submitRateModel.sessionId);
        extras.put("biztype", submitRateModel.bizType + "");
        extras.put("abversion", dialogParams.getAbVersion());
        ServiceUser serviceUser = dialogParams.getServiceUser();
        // The role is checked as bot first, then supplier, so a user flagged as both is logged as
        // robot.
        if (serviceUser.isBot) {
            extras.put("object", "robot");
        } else if (serviceUser.isSupplier) {
            extras.put("object", "supplier");
        } else {
            extras.put("object", "acmetravel");
        }
        extras.put("source", submitRateModel.triggerSource);
        return extras;
    }

    private void logShow() {
        HashMap<String, Object> extras = buildSimpleParams();

        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                IMActionLogUtil.logTrace("o_implus_rate", extras);
            }
        });


    }

    /**
     * super.cancel() dismisses the dialog, so the dismiss listener also logs an outside close;
     * after that a cancel event with the agent id is logged and the listener is told.
     */
    @Override
    public void cancel() {
        super.cancel();
        Map<String, Object> extras = new HashMap<String, Object>();
        if (dialogParams != null && dialogParams.getSubmitRateModel() != null) {
            extras.put("agentId", dialogParams.
                    getSubmitRateModel().agentId);
        }
        IMActionLogUtil.logCode("c_implus_rate_cancel", extras);
        if (mRateListener != null) {
            mRateListener.onCancel();
        }
    }

    /**
     * Slides the root layout down by its own measured height over 300 ms, then calls close(), so
     * the button path logs and notifies only after the animation ends.
     */
    private void animateOut() {
        contentRootView.animate()
                .translationY(contentRootView.getMeasuredHeight())
                //高度已经获取到了
                .setDuration(300)
                .setListener(new ChatAnimatorAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        close();
                    }
                })
                .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {

                    }
                }).start();
    }
}
