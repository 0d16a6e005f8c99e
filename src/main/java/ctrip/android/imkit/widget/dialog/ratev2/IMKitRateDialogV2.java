/*
 * Runs a bottom-sheet dialog that rates a service chat in three stages: the user picks one of
 * three score levels, then solved or unsolved, then suggestion tags and/or free text, and finally
 * submits. A positive pre-score from the constructor skips the score picker and goes straight to
 * the solved stage. The fields selectedScore, isSolved, suggestTags and the suggestion text build
 * up the answer, and setupSubmit re-checks them after every change to decide whether submitting is
 * allowed. Submitting fills submitRateModel and posts it over HTTP. The result handler dismisses
 * the dialog or keeps it open, shows a toast, logs, posts chat events and tells the listener on
 * the UI thread. Cancelling logs a close and calls the listener's onCancel.
 */
package ctrip.android.imkit.widget.dialog.ratev2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;

import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.manager.IMLoadingManager;
import ctrip.android.imkit.mbconfig.RateTagsNewConfig;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.utils.InputMethodUtils;
import ctrip.android.imkit.utils.ResourceUtil;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.viewmodel.IMKitRateParams;
import ctrip.android.imkit.viewmodel.events.ActionDeleteMessageEvent;
import ctrip.android.imkit.viewmodel.events.ActionRateFinishEvent;
import ctrip.android.imkit.widget.FixedLinearLayoutManager;
import ctrip.android.imkit.widget.IMKitFlexBoxLayout;
import ctrip.android.imkit.widget.chat.ChatScoreMessageHolder;
import ctrip.android.imkit.widget.dialog.IMKitBaseBottomDialog;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.implus.AIMsgModel;
import ctrip.android.imlib.sdk.implus.ai.ChatScoreAPI;
import ctrip.android.imlib.sdk.implus.ai.RobotMessageAPI;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.widget.IMEditText;
import ctrip.android.kit.widget.IMTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements TextWatcher so that each edit of the suggestion box re-checks the submit button and
 * redraws the length counter.
 */
public class IMKitRateDialogV2 extends IMKitBaseBottomDialog implements TextWatcher {

    private static final boolean autoSetSolved = true;

    private ImageView rateAvatar;
    private IMKitRateParams.ServiceUser rateUser;
    private List<String> suggestTags;
    private View rateClose;
    private IMTextView rateTitle;
    private RecyclerView rvScore;
    private IMKitRateScoreAdapter rateScoreAdapter;
    private IMTextView rateSubmit;
    private IMTextView rateSugLength;
    private IMEditText rateSuggest;
    private View contentView;
    private IMKitFlexBoxLayout fbSolveTags, fbSuggestTags;

    /**
     * A value of 0 or less means no score is chosen yet. After a pick it is 1 to 3, and it is
     * turned back into a five-point score for logging and submitting.
     */
    private int selectedScore; // 用户选择的星级（三档）
    /**
     * Stays null until processSolveTags sets a default. onSolved and processSolveBtnClick return
     * at once while it is null.
     */
    private Boolean isSolved;
    /**
     * May be null. When it is set, its received time limits submission to one day, and it is
     * removed from the chat after a success or a duplicate reply.
     */
    private IMMessage delMessage;
    private IMKitRateParams.SubmitRateModel submitRateModel;
    private IMKitRateParams.OnRateListener rateListener;

    /**
     * Limit on suggestion length, enforced by the input filter and shown by the counter.
     */
    private int MAX_LENGTH = 200;

    public IMKitRateDialogV2(@NonNull Context context,
                             IMKitRateParams.ServiceUser rateUser,
                             IMMessage delMessage,
                             int preScore,
                             IMKitRateParams.SubmitRateModel submitRateModel,
                             IMKitRateParams.OnRateListener rateListener) {
        super(context);
        this.rateUser = rateUser;
        this.delMessage = delMessage;
        // preScore is on the five-point scale. A positive merged value makes initViews skip the
        // score picker.
        this.selectedScore = ChatScoreMessageHolder.mergeScoreFiveToThree(preScore);
        this.submitRateModel = submitRateModel;
        this.rateListener = rateListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a service user there is no avatar or name to show. The dialog cancels itself,
        // which runs the overridden cancel (close log and onCancel).
        if (rateUser == null) {
            this.cancel();
            return;
        }
        contentView = LayoutInflater.from(this.mContext).inflate(R.layout.imkit_dialog_ai_rate, null);
        
        // 滚动中需要收起键盘
        contentView.findViewById(R.id.score_scroll).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hides the keyboard while the user drags. Returning false lets the scroll view
                // keep handling the gesture.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    InputMethodUtils.hideSoftKeyboard(contentView, true);
                }
                return false;
            }
        });
        
        // contentView must be set and attached before initViews looks up its children.
        this.setContentView(contentView);
        rateClose = contentView.findViewById(R.id.rate_close);
        rateClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        // initViews comes first because, for a pre-score, onScored already sets the
        // solved-question title. initData then sets the invitation title only when no score is
        // chosen.
        initViews();
        initData();

    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {

        rateTitle = contentView.findViewById(R.id.rate_title);
        rateSubmit = contentView.findViewById(R.id.rate_submit);
        rateSugLength = contentView.findViewById(R.id.rate_suggest_length);
        rateSuggest = contentView.findViewById(R.id.rate_suggest);
        fbSolveTags = contentView.findViewById(R.id.rate_solve_tags);
        fbSuggestTags = contentView.findViewById(R.id.rate_suggest_tags);
        rateAvatar = contentView.findViewById(R.id.rate_avatar);
        rvScore = contentView.findViewById(R.id.rate_score);

        // Cuts typed or pasted text to MAX_LENGTH characters. The override only defers to the
        // stock length filter.
        InputFilter[] filters = {new InputFilter.LengthFilter(MAX_LENGTH) {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                return super.filter(source, start, end, dest, dstart, dend);
            }
        }};
        rateSuggest.setFilters(filters);
        rateSuggest.addTextChangedListener(this);
        
        // 处理scrollview里滑动问题
        rateSuggest.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (v.getId() ==  R.id.rate_suggest){
			        if (canVerticalScroll(rateSuggest)){
			            v.getParent().requestDisallowInterceptTouchEvent(true);
			            if (event.getAction() == MotionEvent.ACTION_UP){
			                v.getParent().requestDisallowInterceptTouchEvent(false);
			            }
			        }
				}
		        return false;
			}
        	
        });
        // A known score opens the solved stage at once. Otherwise a horizontal picker with three
        // items is built.
        if (selectedScore > 0){
            onScored();
        }
        else {
            LinearLayoutManager linearLayoutManager = new FixedLinearLayoutManager(mContext);
            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            rvScore.setLayoutManager(linearLayoutManager);
            rateScoreAdapter = new IMKitRateScoreAdapter(mContext, true);
            rateScoreAdapter.setScoreClickListener(new IMKitRateScoreAdapter.ScoreClickListener() {
                @Override
                public void onClick(int score) {
                   // The adapter's value is shifted by one, so selectedScore becomes 1 to 3 and 0
                   // still means not scored.
                   selectedScore = score + 1;
                   onScored();
                }
            });
            rvScore.setAdapter(rateScoreAdapter);
            rateScoreAdapter.updateData(selectedScore, true);

            //当屏幕过宽时，流式布局显示的时候，list左右间隔会被拉开，但是滑动显示有问题。这里计算padding，使得显示的时候看起来在段落中间
            int screenWidth = DensityUtils.getScreenWidth();
            // Example: a 1080px-wide screen at density 3 gives 85dp = 255px and content 765px, so
            // each side gets (1080 - 765) / 2 = 157px of padding, which centres the three items.
            int contentWidth = DensityUtils.dp2px(85) * 3; //总共显示3个星星，星星宽度写死为85dp
            rvScore.setPadding((screenWidth - contentWidth) / 2, 0,(screenWidth - contentWidth) / 2, rvScore.getPaddingBottom());
        }
    }

    private void initData() {
        // The third argument is true only for a bot service user that is not exclusive.
        IMImageLoaderUtil.displayChatAvatar(rateUser.avatar,
                rateAvatar, rateUser.isBot && !rateUser.isExclusive);
        // Set only for the unscored case, because onScored has already set its own title when a
        // score exists.
        if (selectedScore <= 0) {
            // The format string takes the service user's name, and the name is passed again to
            // getRateTitle together with the formatted text.
            String rateTitleString = String.format(StringResUtil.getString2(R.string.key_im_servicechat_rate_invitecard), rateUser.name);
            rateTitle.setText(ChatScoreMessageHolder.getRateTitle(rateTitleString, rateUser.name));
        }
    }

    /**
     * Logs the five-point score, builds the solved choices and hides the picker. processSolveTags
     * then picks a default and moves on into the suggestion stage without waiting for a tap.
     */
    private void onScored() {
        logClick("attitude", ChatScoreMessageHolder.mergeScoreThreeToFive(selectedScore), true);
        processSolveTags();
        rvScore.setVisibility(View.GONE);
        fbSolveTags.setVisibility(View.VISIBLE);
        String rateTitleString = String.format(StringResUtil.getString2(R.string.imkit_dialog_rate_q_whether_solved), rateUser.name);
        rateTitle.setText(ChatScoreMessageHolder.getRateTitle(rateTitleString, rateUser.name));
    }

    /**
     * Opens the third stage. It rebuilds the suggestion tags for the current solved state,
     * re-checks submit and picks the hint that matches solved or unsolved.
     */
    private void onSolved(){
        if (isSolved == null){
            return;
        }
        logClick("solved", isSolved ? "solved": "unsolved", true);
        processSuggestTags();
        setupSubmit();
        fbSuggestTags.setVisibility(View.VISIBLE);
        rateSuggest.setVisibility(View.VISIBLE);
        rateSuggest.setHint(StringResUtil.getString2(isSolved ? R.string.imkit_dialog_rate_good_hint : R.string.imkit_dialog_rate_bad_hint));
        rateSubmit.setVisibility(View.VISIBLE);
        // Adds 20dp below the solved row to separate it from the tags and text box that are now
        // shown.
        fbSolveTags.setPadding(0, 0, 0, DensityUtils.dp2px(20));
    }

    private void processSolveTags() {
        if (fbSolveTags == null){
            return;
        }



        // Builds exactly two options. Each view's tag holds its Boolean, so the click handler
        // reads the choice from the view itself.
        for (int i = 0; i < 2; i++){
            boolean isTagSolved = i == 1; // i=0,false, 未解决;i=1,true,已解决;
            String content = StringResUtil.getString2(isTagSolved ? R.string.imkit_dialog_rate_solved: R.string.imkit_dialog_rate_unsolved);

                IMTextView tagView = new IMTextView(mContext);

                tagView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                tagView.setTextColor(ResourceUtil.getColorStateList(R.color.imkit_chat_rating_solved_item));
                tagView.setGravity(Gravity.CENTER);
                tagView.setMaxLines(1);
                tagView.setEllipsize(TextUtils.TruncateAt.END);
            tagView.setIncludeFontPadding(false);
                FlexboxLayout.LayoutParams tagLayoutParams = new FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, DensityUtils.dp2px(36));
                tagView.setPadding(DensityUtils.dp2px(40), 0, DensityUtils.dp2px(40), 0);
                tagView.setBackgroundResource(R.drawable.imkit_rate_solve_item_bg);
                tagView.setText(content);
                tagView.setTag(isTagSolved);
                tagView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Takes the choice from the tapped view. processSolveBtnClick then updates
                        // highlighting and runs onSolved, which rebuilds the suggestion tags for
                        // the new state.
                        isSolved = (Boolean)v.getTag();
                        processSolveBtnClick();
                    }
                });

                fbSolveTags.addView(tagView, tagLayoutParams);
        }

        // Default choice: a score above 1 (levels 2 or 3) preselects solved and level 1 preselects
        // unsolved. For example, selectedScore 2 gives true.
        isSolved = selectedScore > 1? true :false;


        // Applies the default highlight and opens the suggestion stage immediately.
        processSolveBtnClick();
    }

    private void processSolveBtnClick() {
        if (isSolved == null)
            return;
        for (int i = 0; i < fbSolveTags.getChildCount(); i++){
            IMTextView tagView = (IMTextView)fbSolveTags.getChildAt(i);
            // A view is selected only when its Boolean tag equals the current isSolved.
            tagView.setSelected(isSolved.booleanValue() == (Boolean)tagView.getTag());
        }

        onSolved();

    }

    private void processSuggestTags() {
        if (fbSuggestTags == null)
            return;
        // The tag list depends on business type, the solved state and whether the service user is
        // a bot. isSolved is non-null here because the caller is onSolved.
        List<RateTagsNewConfig.RateTag> rateTags = RateTagsNewConfig.getRateTags(submitRateModel.bizType, isSolved, rateUser.isBot);
        // When there are no tags for this combination, the tag row is hidden and nothing is
        // rebuilt.
        if (Utils.emptyList(rateTags)){
            fbSuggestTags.setVisibility(View.GONE);
            return;
        }
        // Rebuilding clears both the chosen tags and the old views, so switching between solved
        // and unsolved drops earlier tag picks.
        suggestTags = null;
        fbSuggestTags.removeAllViews();
        for (RateTagsNewConfig.RateTag tag : rateTags){
            if (tag == null)
                continue;
            IMTextView tagView = new IMTextView(mContext);

            tagView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            tagView.setTextColor(ResourceUtil.getColorStateList(R.color.imkit_rate_tag_text));
            tagView.setGravity(Gravity.CENTER);
            tagView.setMaxLines(1);
            tagView.setEllipsize(TextUtils.TruncateAt.END);
            tagView.setIncludeFontPadding(false);

            FlexboxLayout.LayoutParams tagLayoutParams = new FlexboxLayout.LayoutParams(FlexboxLayout.LayoutParams.WRAP_CONTENT, DensityUtils.dp2px(32));
            tagView.setPadding(DensityUtils.dp2px(15), 0, DensityUtils.dp2px(15), 0);
            tagView.setBackgroundResource(R.drawable.imkit_rate_tag_item_bg);
            tagView.setText(tag.tagContent);
            tagView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The list is created on the first tap. Membership is toggled by the tag text,
                    // so each text appears at most once and a second tap removes it.
                    if (suggestTags == null){
                        suggestTags = new ArrayList<>();
                    }
                    String tagContent = tagView.getText().toString();
                    if (TextUtils.isEmpty(tagContent))
                        return;
                    boolean targetIsSelected = !suggestTags.contains(tagContent);
                    if (suggestTags.contains(tagContent)){
                        suggestTags.remove(tagContent);
                    }
                    else {
                        suggestTags.add(tagContent);
                    }

                    // Logs the state after the toggle: checked when the tag was just added.
                    logClick("tags", tagView.getText().toString(), targetIsSelected);

                    tagView.setSelected(targetIsSelected);
                    // Selecting or clearing a tag can enable or disable submit.
                    setupSubmit();
                }
            });

            fbSuggestTags.addView(tagView, tagLayoutParams);
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

        // Runs before the null check so the submit state follows the text even when no counter
        // view exists.
        setupSubmit();

        if (rateSugLength == null)
            return;

        // Empty text hides the counter and uses equal 12dp padding. Non-empty text raises the
        // bottom padding to 37dp while the counter is visible.
        if (s == null || TextUtils.isEmpty(s.toString())){
            rateSugLength.setVisibility(View.GONE);
            rateSuggest.setPadding(DensityUtils.dp2px(12), DensityUtils.dp2px(12), DensityUtils.dp2px(12), DensityUtils.dp2px(12));
        }
        else {

            // Logs the full current text on every change.
            logClick("input", s.toString(), true);
            rateSuggest.setPadding(DensityUtils.dp2px(12), DensityUtils.dp2px(12), DensityUtils.dp2px(12), DensityUtils.dp2px(37));
            rateSugLength.setVisibility(View.VISIBLE);

            int length = TextUtils.isEmpty(s.toString())?0: s.toString().length();
            String suggestLengthString = String.format("%d/%d", length, MAX_LENGTH);
            SpannableString spannableString = new SpannableString(suggestLengthString);
            // At the limit only the current-length digits get the colour. For "200/200" the span
            // covers characters 0 to 3, which is the first "200".
            if (length == MAX_LENGTH){
                //达到最大长度
                spannableString.setSpan(new ForegroundColorSpan(ResourceUtil.getColor(R.color.imkit_f5190a)), 0, String.valueOf(length).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            rateSugLength.setText(spannableString);
        }
    }

    private void setupSubmit(){

        // Submit needs typed text or at least one selected tag. The solved choice alone is not
        // enough.
        boolean hasInputSuggest = rateSuggest != null && rateSuggest.getEditableText() != null && !TextUtils.isEmpty(rateSuggest.getEditableText().toString());
        hasInputSuggest = hasInputSuggest || !Utils.emptyList(suggestTags);

        if (rateSubmit != null){
            rateSubmit.setEnabled(hasInputSuggest, ResourceUtil.getColor(R.color.imkit_999999), ResourceUtil.getColor(R.color.chat_color_ffffff));
            // The click listener is attached only when there is content to submit.
            if (hasInputSuggest){
                rateSubmit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSubmit();
                    }
                });
            }
        }
    }


    private void onSubmit() {
        addScoreToServer();
    }


    private void addScoreToServer() {
        // Blocks repeat taps and shows loading while the request is pending. Every early return
        // and the result handler restore both.
        rateSubmit.setClickable(false);
        IMLoadingManager.instance().refreshLoadingDialog(mContext, true);

        // 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day. Math.abs makes a received time in
        // the future also count as expired when it is that far off.
        if (this.delMessage != null && Math.abs(System.currentTimeMillis() - delMessage.getReceivedTime()) > 24 * 60 * 60 * 1000) {
            rateSubmit.setClickable(true);
            IMLoadingManager.instance().refreshLoadingDialog(mContext, false);
            ChatCommonUtil.showToast(R.string.key_commons_popup_tip_comments_expired);
            return;
        }
        // Selected tags are joined with commas into one string.
        submitRateModel.tags = StringUtil.listToString(suggestTags, ',');
        submitRateModel.suggestions = rateSuggest.getEditableText().toString();
        submitRateModel.solved = isSolved;
        // Converts the three-level score back to the five-point scale for the server.
        submitRateModel.score = ChatScoreMessageHolder.mergeScoreThreeToFive(selectedScore);
        boolean isHuman = !rateUser.isBot; //是否人工评价
        ChatScoreAPI.PostScoreRequest request = new ChatScoreAPI.PostScoreRequest(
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
                isHuman,
                submitRateModel.triggerSource,
                "[]");
        // The response is cast to PostScoreResponse before handling. The listener call is posted
        // to the UI thread separately below.
        IMHttpClientManager.instance().sendRequest(request, ChatScoreAPI.PostScoreResponse.class, new IMResultCallBack() {
            @Override
            public void onResult(IMResultCallBack.ErrorCode errorCode, Object responseBean, Exception e) {
                handleSubmitResult(errorCode, (ChatScoreAPI.PostScoreResponse) responseBean, e);
            }

            void handleSubmitResult(IMResultCallBack.ErrorCode errorCode, ChatScoreAPI.PostScoreResponse responseBean, Exception e) {
                rateSubmit.setClickable(true);
                IMLoadingManager.instance().refreshLoadingDialog(mContext, false);
                // Collects submission details for one action log that is written whatever the
                // outcome.
                Map<String, Object> paramsMap = new HashMap<>();
                paramsMap.put("score", submitRateModel.score);
                paramsMap.put("sessionid", submitRateModel.sessionId);
                paramsMap.put("source", submitRateModel.triggerSource);
                paramsMap.put("biztype", submitRateModel.bizType);
                paramsMap.put("solved", submitRateModel.solved);
                paramsMap.put("tags", submitRateModel.tags);
                paramsMap.put("input", submitRateModel.suggestions);
                paramsMap.put("objectid",submitRateModel.workSheetId);
                paramsMap.put("object", ChatScoreMessageHolder.getRateObject(rateUser));
                paramsMap.put("agentid", submitRateModel.agentId);
                paramsMap.put("version", "2.0");


                // This branch needs SUCCESS, a body and a status. It dismisses the dialog for
                // every status code, including the failure codes below.
                if (errorCode == IMResultCallBack.ErrorCode.SUCCESS && responseBean != null && responseBean.status != null) {
                    dismiss();
                    // Status 0 is success: a toast, removal of the rated message and, for a bot, a
                    // follow-up message.
                    if (responseBean.status.code == 0) {
                        paramsMap.put("result", "success");
                        ChatCommonUtil.showToast(R.string.key_im_servicechat_submitsuccess);

                        if (delMessage != null) {
                            EventBusManager.postOnUiThread(new ActionDeleteMessageEvent(delMessage, delMessage.getPartnerJId()));
                        }

                        // For a bot rating, builds a question text from the name, the score
                        // description, then the tags and the suggestion, each added with a leading
                        // "，" only when non-empty. For example, score 5 with tags "A,B" and no
                        // text gives name + "的服务" + the five-star text + "，A,B".
                        if (!isHuman){ //AI评价提交之后，发消息
                            AIMsgModel aiMsgModel = new AIMsgModel();
                            StringBuffer questionValue = new StringBuffer(rateUser.name + "的服务"  + getScoreSimpleDes(submitRateModel.score) );
                            if (!TextUtils.isEmpty(submitRateModel.tags)){
                                questionValue.append( "，" + submitRateModel.tags );
                            }
                            if (!TextUtils.isEmpty(submitRateModel.suggestions)){
                                questionValue.append("，" + submitRateModel.suggestions);
                            }
                            aiMsgModel.questionValue = questionValue.toString();
                            aiMsgModel.questionKey = "AI";
                            aiMsgModel.qType = 1;
                            aiMsgModel.rateTags = submitRateModel.tags;
                            aiMsgModel.solvedCode = submitRateModel.solvedCode;
                            aiMsgModel.aiCmd = RobotMessageAPI.AICMD.getCmdFromKey(aiMsgModel.questionKey);
                            aiMsgModel.msgScene = AIMsgModel.MsgScene.COMMENT.getScene();
                            EventBusManager.postOnUiThread(new ActionRateFinishEvent(rateUser.chatId, aiMsgModel, rateUser.isBot)); //评价成功后，发消息
                        }


                    } else if (responseBean.status.code == 1) {
                        // Status 1 is a duplicate rating. The rated message is still removed, but
                        // the listener is told FAILED.
                        if (delMessage != null) {
                            EventBusManager.postOnUiThread(new ActionDeleteMessageEvent(delMessage, delMessage.getPartnerJId()));
                        }
                        paramsMap.put("result", "has been scored.");
                        errorCode = IMResultCallBack.ErrorCode.FAILED;
                        ChatCommonUtil.showToast(R.string.imkit_ai_rate_duplicate);
                    }else {
                        // Any other status counts as failure, and the dialog has already been
                        // dismissed.
                        paramsMap.put("result", "fail");
                        errorCode = IMResultCallBack.ErrorCode.FAILED;
                        ChatCommonUtil.showToast(R.string.key_im_servicechat_submitfail);
                    }
                } else {
                    // A transport error or missing body keeps the dialog open with submit
                    // re-enabled, so the user can try again.
                    paramsMap.put("result", "fail");
                    ChatCommonUtil.showToast(R.string.key_im_servicechat_submitfail);
                    errorCode = IMResultCallBack.ErrorCode.FAILED;
                }
                IMActionLogUtil.logCode("c_implus_ratesubmit", paramsMap);

                // errorCode is reassigned above, so a final copy is needed for the anonymous
                // Runnable.
                final IMResultCallBack.ErrorCode finalCode = errorCode;
                ThreadUtils.runOnUiThread(new Runnable() {
                    public void run() {
                        if (rateListener != null) {
                            // The second argument is always false from this dialog.
                            rateListener.onSubmit(finalCode, false);
                        }
                    }
                });
            }
        });
    }

    /**
     * Maps a five-point score to its short description. Any value other than 2 to 5, including 0,
     * gets the one-star text.
     */
    private String getScoreSimpleDes(int score) {
        if (score == 5){
            return StringResUtil.getString2(R.string.key_im_servicechat_commentlevelstar5);
        }
        else if (score == 4){
            return StringResUtil.getString2(R.string.key_im_servicechat_commentlevelstar4);
        }
        else if (score == 3){
            return StringResUtil.getString2(R.string.key_im_servicechat_commentlevelstar3);
        }
        else if (score == 2){
            return StringResUtil.getString2(R.string.key_im_servicechat_commentlevelstar2);
        }
        else {
            return StringResUtil.getString2(R.string.key_im_servicechat_commentlevelstar1);
        }
    }

    /**
     * Example: layout height 500, view height 300 and paddings 24 + 24 give an extent of 252 and a
     * difference of 248. At scrollY 0 the result is 0 < 247, so true. Content no taller than the
     * view gives a difference of 0 or less, so the result is false.
     */
    private boolean canVerticalScroll(EditText editText) {
        //滚动的距离
        int scrollY = editText.getScrollY();
        //控件内容的总高度
        int scrollRange = editText.getLayout().getHeight();
        //控件实际显示的高度
        int scrollExtent = editText.getHeight() - editText.getCompoundPaddingTop() - editText.getCompoundPaddingBottom();
        //控件内容总高度与实际显示高度的差值
        int scrollDifference = scrollRange - scrollExtent;

        if(scrollDifference == 0) {
            return false;
        }
        return (scrollY > 0) || (scrollY < scrollDifference - 1);
    }
    
    /**
     * Runs from the close button, from onCreate when there is no user, and from the Dialog's
     * cancel path such as the back key. It hides the keyboard, logs the close with the agent id
     * and calls onCancel.
     */
    @Override
    public void cancel() {
        InputMethodUtils.hideSoftKeyboard(contentView);
        super.cancel();
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("version", "2.0");
        paramsMap.put("agentid", submitRateModel.agentId);
        IMActionLogUtil.logCode("c_implus_rateclose", paramsMap);
        if (this.rateListener != null) {
            this.rateListener.onCancel();
        }
    }

    /**
     * A dismissed submission goes through here rather than cancel, so it writes no close log and
     * makes no onCancel call.
     */
    @Override
    public void dismiss() {
    	InputMethodUtils.hideSoftKeyboard(contentView, true);
    	super.dismiss();
	}
    
    /**
     * Shared trace logger for each stage (score, solved, tags, text input). isSelected is written
     * as "checked" or "unchecked".
     */
    private void logClick(String area, Object value, boolean isSelected){
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("session", submitRateModel.sessionId);
        paramsMap.put("biztype", submitRateModel.bizType);
        paramsMap.put("source", submitRateModel.triggerSource);
        paramsMap.put("object", ChatScoreMessageHolder.getRateObject(rateUser));
        paramsMap.put("area", area);
        paramsMap.put("value", value);
        paramsMap.put("clickstatue", isSelected?"checked": "unchecked");
        paramsMap.put("version", "2.0");
        paramsMap.put("agentid", submitRateModel.agentId);
        IMActionLogUtil.logTrace("c_implus_rate_detail", paramsMap);
    }
}
