/*
 * Shows a bottom dialog where a user gives a chat service one to five stars, adds feedback through
 * a separate content view, and submits the score to the server. IMKitRatingDialogParams picks the
 * star tag list for the kind of service user and holds the SubmitRateModel. The rating bar, the
 * content view and the submit path all read and write that shared model. onCreate inflates the
 * layout and then runs initViews, initRatingTest, initValues and initListeners in that order,
 * because each later step uses views or the content object made by an earlier one. Submitting
 * sends a score request whose callback dismisses the dialog, shows a toast, posts events and
 * reports the result to the OnRateListener, while a nested WindowLayoutObserver keeps the scroll
 * area within the host activity's height and pins the window to the bottom.
 */
package ctrip.android.imkit.widget.dialog.rating;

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
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.manager.IMLoadingManager;
import ctrip.android.imkit.mbconfig.RateTagsConfig;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.utils.ResourceUtil;
import ctrip.android.imkit.viewmodel.ChatAnimatorAdapter;
import ctrip.android.imkit.viewmodel.IMKitRateParams;
import ctrip.android.imkit.viewmodel.events.ActionDeleteMessageEvent;
import ctrip.android.imkit.viewmodel.events.ActionRateFinishEvent;
import ctrip.android.imkit.widget.ChatScoreScrollView;
import ctrip.android.imkit.widget.RoundImageView;
import ctrip.android.imkit.widget.chat.ChatScoreMessageHolder;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.implus.AIMsgModel;
import ctrip.android.imlib.sdk.implus.ai.ChatScoreAPI;
import ctrip.android.imlib.sdk.implus.ai.RobotMessageAPI;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.IMLocaleUtil;
import ctrip.android.kit.widget.IMTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The dialog passes itself to the content wrapper as the event channel. Through it, isReady
 * reports isShowing and onRatingStateChanged recomputes whether submit is allowed. The
 * OnLayoutChangeListener callback here does nothing.
 */
public class IMKitRatingDialog extends Dialog implements View.OnLayoutChangeListener, IMKitRatingEventChannel {

    /**
     * Context given to the constructor, kept for showing and hiding the loading dialog around the
     * submit request.
     */
    private Context bindContext;
    private IMKitRateParams.OnRateListener mRateListener;

    /**
     * Immutable-by-convention bundle of what the dialog and its content view need: who is rated,
     * which message to delete after success, the model that is submitted, and the star tag list
     * for this user kind.
     */
    public static class IMKitRatingDialogParams {
        private IMKitRateParams.ServiceUser serviceUser;
        private IMMessage delMessage;
        private IMKitRateParams.SubmitRateModel submitRateModel;
        private ArrayList<IMKitRatingStarTags> rateMap;
        private boolean isEbk;
        private final String abVersion;
        private int defaultScore;

        /**
         * Tag selection depends on the user kind: bots use robot tags, suppliers use vendor tags,
         * and everyone else uses agent tags. rateMap stays null when the user, the info model or
         * its tags are missing, and getScoreDes then falls back to localized strings.
         */
        public IMKitRatingDialogParams(IMKitRateParams.ServiceUser serviceUser, IMMessage msg, IMKitRatingInfoModel rateInfoModel,
                                       IMKitRateParams.SubmitRateModel submitRateModel, boolean isEbk, String abVersion) {
            this.serviceUser = serviceUser;
            this.abVersion = abVersion;
            this.isEbk = isEbk;
            this.delMessage = msg;
            // A null model is replaced by a fresh one, so getSubmitRateModel never returns null
            // afterwards.
            this.submitRateModel = (submitRateModel == null ? new IMKitRateParams.SubmitRateModel() : submitRateModel);
            if (serviceUser != null && rateInfoModel != null && rateInfoModel.getTags() != null) {
                if (serviceUser.isBot) {
                    rateMap = rateInfoModel.getTags().getRobot();
                } else if (serviceUser.isSupplier) {
                    ArrayList<IMKitRatingStarTags> list = rateInfoModel.getTags().getVender();
                    // Suppliers with no vendor-specific list reuse the agent list.
                    if (list == null) {
                        list = rateInfoModel.getTags().getAgent();
                    }
                    rateMap = list;
                } else {
                    rateMap = rateInfoModel.getTags().getAgent();
                }
            }
            // agentId comes from the service user's uid, or an empty string without a user. It is
            // set after the null replacement, so it always lands on the model that is used.
            this.submitRateModel.agentId = (serviceUser != null ? serviceUser.uid : "");
        }

        public String getAbVersion() {
            return abVersion;
        }

        /**
         * Only values from 1 to 5 take effect; initValues ignores anything else and leaves the bar
         * empty.
         */
        public void setDefaultScore(int defaultScore) {
            this.defaultScore = defaultScore;
        }

        public IMKitRateParams.ServiceUser getServiceUser() {
            return serviceUser;
        }

        public IMMessage getDelMessage() {
            return delMessage;
        }

        public ArrayList<IMKitRatingStarTags> getRateMap() {
            return rateMap;
        }

        public IMKitRateParams.SubmitRateModel getSubmitRateModel() {
            return submitRateModel;
        }

        public boolean isEbk() {
            return isEbk;
        }

        public int getDefaultScore() {
            return defaultScore;
        }
    }

    private final int NO_SUGGESTION_LIMIT_SCORE = 3;    //不填服务评价的最大限制分数
    private IMKitRatingDialogParams dialogParams;
    private ConstraintLayout rateContentLayout;
    private View contentRootView;
    private IMTextView scoreDescTextView;
    private IMKitRatingBar ratingBar;
    private CheckedTextView submitTextView;
    private ScrollView contentView;
    private IMKitRatingTest ratingContentTest;
    private boolean closeButtonDismiss = false;
    private WindowLayoutObserver softWindowStateObserver;

    /**
     * submitRateModel must be non-null here, because its bizType is read to fetch the tag config
     * before the params class applies its own null fallback.
     */
    public IMKitRatingDialog(@NonNull Context context, IMKitRateParams.ServiceUser serviceUser, IMMessage msg, int defaultScore,
                             IMKitRateParams.SubmitRateModel submitRateModel, IMKitRateParams.OnRateListener listener, boolean isEbk) {
        super(context, R.style.imkitBottomDialog);
        mRateListener = listener;
        bindContext = context;
        // Star tags and descriptions are loaded from the rate tag config for this business type.
        // The params then choose robot, vendor or agent tags from it.
        IMKitRatingInfoModel rateData = RateTagsConfig.getRateData822(submitRateModel.bizType);
        // The fixed string passed here becomes the params' abVersion and is read back through
        // getAbVersion.
        dialogParams = new IMKitRatingDialogParams(serviceUser, msg, rateData, submitRateModel, isEbk, "B");
        dialogParams.setDefaultScore(defaultScore);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content is laid out at full screen width with wrapped height, so the dialog spans
        // the screen horizontally.
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        ViewGroup.LayoutParams  contentLayoutParams = new ViewGroup.LayoutParams(screenWidth,  ViewGroup.LayoutParams.WRAP_CONTENT);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.imkit_chat_rating, null);
        contentRootView = view.findViewById(R.id.cl_root);
        setContentView(view, contentLayoutParams);
        // Order matters. initViews creates ratingContentTest, initRatingTest adds its view,
        // initValues calls it for the default score, and initListeners builds the
        // WindowLayoutObserver, which looks views up in the window's decor view.
        initViews(view);
        initRatingTest(view);
        initValues(view);
        initListeners(view);
    }

    /**
     * Unwraps one ContextThemeWrapper layer to reach an Activity. For an activity, it returns the
     * measured height of the first child of its content frame. For any other context, it falls
     * back to the full screen height from display metrics.
     */
    private static int getActivityHeight(Context context) {
        if (context instanceof ContextThemeWrapper) {
            context = ((ContextThemeWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            return content.getChildAt(0).getMeasuredHeight();
        }
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    private void initViews(View view) {
        scoreDescTextView = getView(view, R.id.rate_description);
        ratingBar = getView(view, R.id.rate_score);
        contentView = getView(view, R.id.sv_content);
        rateContentLayout = getView(view, R.id.cl_content);
        // The wrapper builds the content object from the dialog params, with this dialog as its
        // event channel; that object provides the tag view, the feedback map and canSubmit.
        ratingContentTest = IMKitRatingContentWrapper.getRatingContent(view.getContext(), this, dialogParams);
        submitTextView = getView(view, R.id.rate_done);
        submitTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checked state works as the submit gate. It is set only when a score above
                // zero is chosen and the content reports canSubmit, so an unchecked button shows a
                // toast instead of sending.
                if(submitTextView.isChecked()) {
                    submitRateInfo();
                } else {
                    //未选择评价，提示评价
                    ChatCommonUtil.showToast(R.string.imkit_ai_rate_choose_satisfaction);
                }
            }
        });
    }

    /**
     * Puts the content view into the fl_tag frame at full width and wrapped height, so its height
     * follows the tags and input it shows.
     */
    private void initRatingTest(View view) {
        View ratingTestView = ratingContentTest.getTestView();
        FrameLayout tagFrameLayout = getView(view, R.id.fl_tag);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        tagFrameLayout.addView(ratingTestView, layoutParams);
    }


    /**
     * 中间省略号显示
     */
    private String ellipsizeString(IMTextView textView, String content, int maxWidth) {
        Paint paint = textView.getPaint();
        int strWidth = (int) paint.measureText(content);
        // Text that measures narrower than two full lines is returned unchanged. Only longer text
        // is shortened to about two lines, keeping its start and end with "..." between them.
        if (strWidth < maxWidth * 2) {
            return content;
        }
        List<String> lines = new ArrayList<>();
        int checkedPos = 0;
        int lastPos = 0;
        // paint.breakText returns how many characters fit in maxWidth pixels from lastPos, so this
        // loop splits the text into lines no wider than maxWidth.
        while (checkedPos < content.length()) {
            int count = paint.breakText(content, lastPos, content.length(), true, maxWidth, null);
            lines.add(content.substring(lastPos, lastPos + count));
            lastPos += count;
            checkedPos = lastPos;
        }
        String firstLine = lines.get(0);
        // The first line keeps all but its last three characters, and "..." takes their place.
        firstLine = firstLine.substring(0, firstLine.length() - 3) + "...";
        String lastLine = lines.get(lines.size() - 1);
        int emptyWidth = (int) paint.measureText(lastLine);
        String middleLastLine = lines.get(lines.size() - 2);
        // Counts how many leading characters of the second-to-last line fit in the last line's
        // pixel width. Those characters are dropped, so the remainder plus the last line fills
        // about one full line.
        int middleLastLineBreakCount = paint.breakText(middleLastLine, 0, middleLastLine.length(), true, emptyWidth, null);
        middleLastLine = middleLastLine.substring(middleLastLineBreakCount) + lastLine;
        // Example: with maxWidth 100px and text measuring 280px, the lines measure about 100, 100
        // and 80px. The 80px of leading text on line two is dropped and its roughly 20px tail is
        // joined to the last line, so the result is line one with "...", then about one line of
        // ending text.
        return firstLine + middleLastLine;
    }

    private void initValues(View view) {
        // A default score from 1 to 5 is applied here by hand. The rating listener is registered
        // only later in initListeners, so it would not run for this value.
        int dScore = dialogParams.defaultScore;
        if (dScore > 0 && dScore <= 5) {
            ratingBar.setRating(dScore);
            scoreDescTextView.setVisibility(View.VISIBLE);
            String scoreDes = getScoreDes(dScore);
            scoreDescTextView.setText(scoreDes);
            scoreDescTextView.setTextColor(ResourceUtil.getColor(getScoreDesColor(dScore)));

            IMKitRateParams.SubmitRateModel submitRateModel = dialogParams.getSubmitRateModel();
            // Writes the score into the shared model before asking canSubmit and informing the
            // content, matching the order the rating listener uses.
            submitRateModel.score = dScore;
            submitTextView.setChecked(ratingContentTest.canSubmit());
            ratingContentTest.onScoreChanged(dScore);
        }

        IMKitRateParams.ServiceUser serviceUser = dialogParams.serviceUser;
        if (serviceUser != null) {
            RoundImageView avatarView = getView(view, R.id.rate_avatar);
            // The last argument to displayChatAvatar is true only for a bot that is not exclusive,
            // and false for every other user.
            if (serviceUser.isBot && !serviceUser.isExclusive) {
                IMImageLoaderUtil.displayChatAvatar(serviceUser.avatar, avatarView, true);
            } else {
                IMImageLoaderUtil.displayChatAvatar(serviceUser.avatar, avatarView, false);
            }
            // The title is a localized template with the service user's name substituted in, so
            // the name appears inside the text and can be found again for styling.
            String titleText = String.format(IMLocaleUtil.getString(R.string.key_im_servicechat_ratepromptnew), serviceUser.name);
            // Each title line may be at most 270dp, converted to pixels for the Paint measurements
            // in ellipsizeString.
            int maxWidth = DensityUtils.dp2px(getContext(), 270);
            IMTextView textView = getView(view, R.id.rate_title);
            //超过两行，中间省略号
            String ellipsizeStr = ellipsizeString(textView, titleText, maxWidth);
            int nameIndex = ellipsizeStr.indexOf(serviceUser.name);
            // The name gets its own span only when it is found after the start of the string. If
            // the shortening cut into the name, indexOf returns -1 and plain text is set; a name
            // at index 0 also gets no span.
            if (nameIndex > 0) {
                //名称单独设置样式
                SpannableStringBuilder ss = new SpannableStringBuilder(ellipsizeStr);
                // The span covers exactly the name's characters and takes the text view's current
                // color.
                ss.setSpan(new IMKitRatingNameSpan(textView.getCurrentTextColor()), nameIndex, nameIndex + serviceUser.name.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                textView.setText(ss);
            } else {
                textView.setText(ellipsizeStr);
            }
        }
    }

    /**
     * A config tag whose index equals the score supplies the description. Without one, scores 1 to
     * 5 use localized fallback strings, and any other score returns an empty string.
     */
    private String getScoreDes(int score) {
        ArrayList<IMKitRatingStarTags> rateMap = dialogParams.rateMap;
        if (rateMap != null) {
            for (IMKitRatingStarTags tags : rateMap) {
                if (tags.getIndex() == score) {
                    String des = tags.getDesc();
                    return des;
                }
            }
        }

        switch (score) {
            case 1:
                return IMLocaleUtil.getString(R.string.key_im_servicechat_commentlevelstar1desc);
            case 2:
                return IMLocaleUtil.getString(R.string.key_im_servicechat_commentlevelstar2desc);
            case 3:
                return IMLocaleUtil.getString(R.string.key_im_servicechat_commentlevelstar3desc);
            case 4:
                return IMLocaleUtil.getString(R.string.key_im_servicechat_commentlevelstar4desc);
            case 5:
                return IMLocaleUtil.getString(R.string.key_im_servicechat_commentlevelstar5desc);
        }

        return "";
    }

    /**
     * Scores 1 and 2 share one color, 4 and 5 share another, 3 has its own, and any other value
     * keeps the default color.
     */
    private @ColorRes int getScoreDesColor(int score) {
        int resId = R.color.imkit_666666;
        switch (score) {
            case 1:
                resId = R.color.imkit_f5190a;
                break;
            case 2:
                resId = R.color.imkit_f5190a;
                break;
            case 3:
                resId = R.color.imkit_00B87A;
                break;
            case 4:
                resId = R.color.imkit_FF6600;
                break;
            case 5:
                resId = R.color.imkit_FF6600;
                break;
        }
        return resId;
    }

    private void initListeners(View view) {
        // The close button slides the dialog out first. close() runs only when the animation ends,
        // which then logs, dismisses and notifies the listener.
        getView(view, R.id.rate_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IMKitRatingDialog.this.animateOut();
            }
        });
        ratingBar.setOnRatingChangedListener(new IMKitRatingBar.OnRatingChangedListener() {
            @Override
            public void onRatingChanged(int newScore) {
                // Every change is stored in the model, zero included, so onRatingStateChanged and
                // the submit request always see the latest score.
                dialogParams.getSubmitRateModel().score = newScore;
                if (newScore > 0) {
                    scoreDescTextView.setVisibility(View.VISIBLE);
                    submitTextView.setChecked(ratingContentTest.canSubmit());
                    String descText = getScoreDes(newScore);
                    scoreDescTextView.setText(descText);
                    scoreDescTextView.setTextColor(ResourceUtil.getColor(getScoreDesColor(newScore)));
                } else if (newScore == 0) {
                    scoreDescTextView.setVisibility(View.GONE);
                    scoreDescTextView.setText("");
                    submitTextView.setChecked(false);
                }
                // The content is told about every score, zero included, after the dialog has
                // updated its own views.
                ratingContentTest.onScoreChanged(newScore);
            }
        });
        contentView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                contentView.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });

        // Runs on every dismissal: after a successful submit, after close(), and after cancel().
        // It removes the activity layout listener and tells the content object the dialog is gone.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (softWindowStateObserver != null) {
                    softWindowStateObserver.removeLayoutListener();
                }
                // closeButtonDismiss is set only by close(), which logs its own close event. Any
                // other dismissal is logged here as a close by tapping outside.
                if (!closeButtonDismiss) {
                    logClose(false);
                }
                if (ratingContentTest != null) {
                    ratingContentTest.onDismiss();
                }
            }
        });
        // Built last, after setContentView, because its constructor looks up the inflated views
        // through the window's decor view and registers on the host activity's content view.
        softWindowStateObserver = new WindowLayoutObserver(this);
    }

    private <T extends View> T getView(View view, int id) {
        return (T) view.findViewById(id);
    }

    @Override
    public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
    }

    /**
     * Back presses and outside taps end up here. super.cancel dismisses the dialog and so triggers
     * the dismiss listener's outside-close log. This method then logs a cancel event with agentId
     * and notifies the listener.
     */
    @Override public void cancel() {
        super.cancel();
        Map<String, Object> logMap = new HashMap<>();
        if (dialogParams != null && dialogParams.getSubmitRateModel() != null) {
            logMap.put("agentId", dialogParams.getSubmitRateModel().agentId);
        }
        IMActionLogUtil.logCode("c_implus_rate_cancel", logMap);
        if (mRateListener != null) {
            mRateListener.onCancel();
        }
    }

    /**
     * Setting the flag before dismiss keeps the dismiss listener from logging a second close
     * event. The click-close event is logged here instead.
     */
    public void close() {
        closeButtonDismiss = true;
        logClose(true);
        dismiss();
        if (mRateListener != null) {
            mRateListener.onCancel();
        }
    }

    /**
     * Short star label used in the bot follow-up message. Any score outside 2 to 5, including 0,
     * falls through to the one-star label.
     */
    private String getScoreSimpleDes(int score) {
        String des = "";
        switch (score) {
            case 1:
            default:
                des = IMLocaleUtil.getString(R.string.key_im_servicechat_commentlevelstar1);
                break;
            case 2:
                des = IMLocaleUtil.getString(R.string.key_im_servicechat_commentlevelstar2);
                break;
            case 3:
                des = IMLocaleUtil.getString(R.string.key_im_servicechat_commentlevelstar3);
                break;
            case 4:
                des = IMLocaleUtil.getString(R.string.key_im_servicechat_commentlevelstar4);
                break;
            case 5:
                des = IMLocaleUtil.getString(R.string.key_im_servicechat_commentlevelstar5);
                break;
        }
        return des;
    }

    /**
     * 1. 提交用户评价
     * 2. 根据用户评价生成AI人工用户字符串并发起请求， 请求成功在页面上显示评价提示
     */
    private void addScoreToServer() {
        final IMMessage msg = dialogParams.getDelMessage();
        if (msg != null) {
            // Messages received more than 24 hours ago (86,400,000 ms either way, since the
            // difference is absolute) cannot be scored. The method returns before any request or
            // loading dialog.
            long diff = Math.abs(System.currentTimeMillis() - msg.getReceivedTime());
            if (diff > 24 * 60 * 60 * 1000) {
                //超过24小时, 不能进行评分
                ChatCommonUtil.showToast(R.string.key_commons_popup_tip_comments_expired);
                return;
            }
        }
        final IMKitRateParams.SubmitRateModel submitRateModel = dialogParams.getSubmitRateModel();
        final IMKitRateParams.ServiceUser serviceUser = dialogParams.getServiceUser();
        // The content's feedback map supplies tags, free-text input and the experiment data under
        // the keys "tags", "input" and "server". Tags and input are also copied into the model for
        // the follow-up message and logging.
        final HashMap<String, String> userFeedback = ratingContentTest.getUserFeedback();
        String tags = userFeedback.get("tags");
        submitRateModel.tags = tags;
        // The loading dialog shown here is hidden only in the request callback, on the UI thread.
        IMLoadingManager.instance().refreshLoadingDialog(bindContext, true);
        String input = userFeedback.get("input");
        String experimentUser = userFeedback.get("server");
        // Missing or empty experiment data is sent as an empty JSON array.
        experimentUser = TextUtils.isEmpty(experimentUser) ? "[]" : experimentUser;
        submitRateModel.suggestions = input;
        // serviceUser must be non-null here, because isBot is read directly. Bots are sent as not
        // a user, and only bots get the follow-up AI message after success.
        final boolean isUser = !serviceUser.isBot;

        IMHttpClientManager.instance().sendRequest(new ChatScoreAPI.PostScoreRequest(submitRateModel.scoreType, submitRateModel.agentId,
            submitRateModel.groupId, submitRateModel.sessionId, submitRateModel.messageId, submitRateModel.workSheetId, submitRateModel.score, input, tags,
            submitRateModel.solved, isUser, submitRateModel.triggerSource, experimentUser), ChatScoreAPI.PostScoreResponse.class, new IMResultCallBack<ChatScoreAPI.PostScoreResponse>() {
            @Override public void onResult(ErrorCode errorCode, ChatScoreAPI.PostScoreResponse response, Exception e) {
                // Re-enables the submit button that submitRateInfo disabled, so the user can retry
                // after a failure.
                submitTextView.setClickable(true);
                ErrorCode resultCode = errorCode;
                Map<String, Object> logData = new HashMap<>();
                logData.put("score", submitRateModel.score);
                // "Y" only when the score is below 3 and the user typed a reason. For example,
                // score 2 with input gives "Y", and score 3 with input gives "N".
                logData.put("fillinreason", submitRateModel.score < 3 && !TextUtils.isEmpty(input) ? "Y" : "N");
                if (errorCode == ErrorCode.SUCCESS && response != null && response.status != null) {
                    // Any response with a status dismisses the dialog, whatever the status code. A
                    // transport failure or missing status leaves it open with a failure toast.
                    dismiss();
                    if (response.status.code == 0) {
                        //提交成功, 通知删除该条消息
                        logData.put("result", "success");
                        ChatCommonUtil.showToast(R.string.key_im_servicechat_submitsuccess);
                        if (msg != null) {
                            // The deletion event carries the message and its partner id, so the
                            // rating prompt message can be removed from the chat.
                            EventBusManager.postOnUiThread(new ActionDeleteMessageEvent(msg, msg.getPartnerJId()));
                        }
                        if (!isUser) {
                            AIMsgModel message = new AIMsgModel();
                            // The follow-up text is the service user's name, a fixed phrase and
                            // the short star label, then tags and suggestions each added after a
                            // full-width comma when they are present.
                            StringBuffer stringBuffer = new StringBuffer(serviceUser.name + "的服务" + getScoreSimpleDes(submitRateModel.score));
                            if (!TextUtils.isEmpty(submitRateModel.tags)) {
                                stringBuffer.append("，" + submitRateModel.tags);
                            }
                            if (!TextUtils.isEmpty(submitRateModel.suggestions)) {
                                stringBuffer.append("，" + submitRateModel.suggestions);
                            }
                            message.questionValue = stringBuffer.toString();
                            message.questionKey = "AI";
                            message.qType = 1;
                            message.rateTags = submitRateModel.tags;
                            message.solvedCode = submitRateModel.solvedCode;
                            // The command and scene are derived from the fixed "AI" question key
                            // and the comment scene. The event carries the chat id so the result
                            // reaches the right conversation.
                            message.aiCmd = RobotMessageAPI.AICMD.getCmdFromKey(message.questionKey);
                            message.msgScene = AIMsgModel.MsgScene.COMMENT.getScene();
                            EventBusManager.postOnUiThread(new ActionRateFinishEvent(serviceUser.chatId, message, serviceUser.isBot));
                        }
                    } else if (response.status.code == 1) {
                        //重复评分
                        logData.put("result", "has been scored.");
                        // Duplicate scoring is reported to the listener as FAILED, the same as any
                        // other non-zero status.
                        resultCode = ErrorCode.FAILED;
                        ChatCommonUtil.showToast(R.string.imkit_ai_rate_duplicate);
                    } else {
                        logData.put("result", "fail");
                        resultCode = ErrorCode.FAILED;
                        ChatCommonUtil.showToast(R.string.key_im_servicechat_submitfail);
                    }
                } else {
                    logData.put("result", "fail");
                    resultCode = ErrorCode.FAILED;
                    ChatCommonUtil.showToast(R.string.key_im_servicechat_submitfail);
                }
                IMActionLogUtil.logCode("im_commitscore", logData);
                ErrorCode finalResultCode = resultCode;
                // The listener is called on the UI thread with the final code, and with true only
                // for scores above 3. For example, 4 gives true and 3 gives false.
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        IMLoadingManager.instance().refreshLoadingDialog(bindContext, false);
                        if (mRateListener != null) {
                            mRateListener.onSubmit(finalResultCode, submitRateModel.score > 3);
                        }
                    }
                });
            }
        });

    }

    /**
     * Disables the button first so repeated taps cannot send duplicate requests, and logs the
     * submit before sending.
     */
    private void submitRateInfo() {
        submitTextView.setClickable(false);
        logSubmit();
        addScoreToServer();
    }

    /**
     * Called through the event channel. It keeps the submit gate in step with the content: checked
     * only when a score is set and canSubmit holds.
     */
    @Override public void onRatingStateChanged() {
        if (dialogParams.getSubmitRateModel().score > 0) {
            submitTextView.setChecked(ratingContentTest.canSubmit());
        } else {
            submitTextView.setChecked(false);
        }
    }

    /**
     * Watches the host activity's content layout, for example when it shrinks for a keyboard. It
     * caps the scroll view's height so the submit bar, close button and half of the avatar
     * background stay on screen, and keeps the window at the bottom.
     */
    private static class WindowLayoutObserver implements View.OnLayoutChangeListener, ChatMeasureFinish {

        private int activityHeight = 0;
        private Dialog dialog;
        private View activityContentView;
        private ChatScoreScrollView contentScrollView;
        private ImageView closeView;
        private ImageView avatarBg;
        private FrameLayout submitLayout;
        private ChatMeasureFrameLayout measureFrame;

        public WindowLayoutObserver(Dialog dialog) {
            this.dialog = dialog;
            // The starting height comes from the activity's measured content child. Later layout
            // changes replace it with the content view's new height.
            activityHeight = getActivityHeight(dialog.getContext());
            View contentView = dialog.getWindow().getDecorView();
            measureFrame = contentView.findViewById(R.id.fl_root);
            avatarBg = contentView.findViewById(R.id.rate_avatar_bg);
            contentScrollView = contentView.findViewById(R.id.sv_content);
            closeView = contentView.findViewById(R.id.rate_close);
            submitLayout = contentView.findViewById(R.id.fl_submit);
            // Registers only when the context resolves to an Activity. Otherwise
            // activityContentView stays null, and removeLayoutListener has nothing to remove.
            listenActivityLayout(dialog.getContext());
            // Runs one time on the first draw, when the views have measured sizes, to apply the
            // first height cap; the listener removes itself so it does not run on every frame.
            contentScrollView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override public boolean onPreDraw() {
                    contentScrollView.getViewTreeObserver().removeOnPreDrawListener(this);
                    updateScrollMaxHeight();
                    return true;
                }
            });
            // A second cap is applied whenever the root frame finishes measuring; see
            // onMeasureFinish.
            measureFrame.setOnMeasureFinish(this);
        }

        private void listenActivityLayout(Context context) {
            if (context instanceof ContextThemeWrapper) {
                context = ((ContextThemeWrapper) context).getBaseContext();
            }
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                activityContentView = activity.findViewById(android.R.id.content);
                activityContentView.addOnLayoutChangeListener(this);
            }
        }

        @Override public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // The activity content's height is recomputed from the new bounds and the cap is
            // applied again. For example, a keyboard that shrinks the content from 2000 to 1200px
            // lowers the cap by 800px.
            activityHeight = bottom - top;
            updateScrollMaxHeight();
            setWindowGravityBottom();

        }

        private void setWindowGravityBottom() {
            // Posted to the scroll view so the gravity change runs after the current layout pass
            // instead of inside it.
            contentScrollView.post(new Runnable() {
                @Override
                public void run() {
                    WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                    if (lp != null) {
                        lp.gravity = Gravity.BOTTOM;
                        dialog.getWindow().setAttributes(lp);
                    }
                }
            });
        }

        private void updateScrollMaxHeight() {
            // Does nothing until the scroll view has been measured. Example: activity 2000px,
            // submit 150, close 100 and avatar background 120 give a max height of 2000 - 150 -
            // 100 - 60 = 1690px.
            if (contentScrollView.getMeasuredHeight() > 0) {
                contentScrollView.needScrollToBottom(true);
                contentScrollView.setMaxHeight(activityHeight - submitLayout.getMeasuredHeight() - closeView.getMeasuredHeight() - avatarBg.getMeasuredHeight() / 2);
            }
        }

        /**
         * Called from the dialog's dismiss listener so the activity's content view stops calling
         * this observer once the dialog is gone.
         */
        public void removeLayoutListener() {
            if (activityContentView != null) {
                activityContentView.removeOnLayoutChangeListener(this);
            }
        }

        @Override public void onMeasureFinish() {
            // If the scroll view plus the fixed parts overflow the measured frame, the scroll view
            // is capped to the space left. Example: frame 1000, scroll 800, submit 150, close 100
            // and avatar 120 give -110, so the max becomes 1000 - 150 - 100 - 60 = 690px.
            if (measureFrame.getMeasuredHeight() - contentScrollView.getMeasuredHeight() - submitLayout.getMeasuredHeight() - closeView.getMeasuredHeight() - avatarBg.getMeasuredHeight() / 2 < 0) {
                contentScrollView.setMaxHeight(measureFrame.getMeasuredHeight() - submitLayout.getMeasuredHeight() - closeView.getMeasuredHeight() - avatarBg.getMeasuredHeight() / 2);
            }
        }
    }

    /**
     * The window attributes get bottom gravity before the dialog is shown, so it opens anchored to
     * the screen bottom.
     */
    public void showAtBottom() {
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        super.show();
    }

    @Override
    public boolean isReady() {
        return isShowing();
    }

    private void logClose(boolean isClickClose) {
        // The log map is built on the calling thread from the current model and feedback. Only the
        // logging call runs on the network thread.
        final HashMap<String, Object> paramsMap = buildLogParams();
        paramsMap.put("closemode", isClickClose ? "clickclose" : "clickotherarea");
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override public void run() {
                IMActionLogUtil.logCode("c_implus_rateclose", paramsMap);
            }
        });
    }

    private void logSubmit() {
        final HashMap<String, Object> paramsMap = buildLogParams();
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override public void run() {
                IMActionLogUtil.logCode("c_implus_ratesubmit", paramsMap);
            }
        });
    }

    /**
     * Feedback entries are added after the basic fields, so a feedback key that matches a basic
     * key replaces its value.
     */
    protected HashMap<String, Object> buildLogParams() {
        HashMap<String, Object> params = buildSimpleParams();
        HashMap<String, String> userRateParam = ratingContentTest.getUserFeedback();
        params.putAll(userRateParam);
        return params;
    }

    private HashMap<String, Object> buildSimpleParams() {
        IMKitRateParams.SubmitRateModel submitRateModel = dialogParams.getSubmitRateModel();
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("sessionid", submitRateModel.sessionId);
        // bizType is turned into a string by concatenation, and the version field is a fixed
        // value.
        params.put("biztype", submitRateModel.bizType + "");
        params.put("object", ChatScoreMessageHolder.getRateObject(dialogParams.getServiceUser()));
        params.put("source", submitRateModel.triggerSource);
        params.put("version", "1.0");
        params.put("agentid", submitRateModel.agentId);
        return params;
    }


    private void animateOut() {
        // Slides the content down by its own measured height over 300 ms, so it leaves the screen
        // before close() dismisses the dialog.
        contentRootView.animate().translationY(contentRootView.getMeasuredHeight()).setDuration(300).setListener(new ChatAnimatorAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                close();
            }
        }).setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
            }
        }).start();
    }
}
