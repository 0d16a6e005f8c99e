/*
 * Builds and drives the body of a rating dialog. The constructor inflates a layout and then runs
 * init, the subclass's initView and setData, in that order. Score changes from the dialog show or
 * hide the solved buttons, the favorite row, the suggestion box and the hint texts. Choices are
 * written into the submit model held by the dialog params, and getUserFeedback gathers them into
 * one reused map. Tag views shown in FlexboxLayouts go back to a cache when removed and are reused
 * later. The favorite state is fetched over HTTP in setData and toggled by tapping the collect
 * text, and onDismiss cancels a check that is still pending.
 */
package ctrip.android.imkit.widget.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.google.android.flexbox.FlexboxLayout;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.widget.CheckableTextView;
import ctrip.android.imkit.widget.customai.IMKitRateDialog;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.implus.ai.FavoriteAPI;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.widget.IMEditText;
import ctrip.android.kit.widget.IMTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class IMKitAbstractRatingTest implements IMKitRatingTest {
    /**
     * Used in onScoreChanged: a score of 4 shows the solved buttons and may show the favorite row,
     * while a score of 3 hides them.
     */
    public static final int POSITIVE_SCORE_DIVIDER = 3;// 大于3为满意

    /**
     * Picks the hint and description text in onScoreChanged: a score of 5 gets the good texts, and
     * a score of 4 or lower gets the other texts.
     */
    public static final int POSITIVE_DESC_DIVIDER = 4;// 大于4为好评，否则为差评

    /**
     * Value sent to the favorite API and read back from it to mean not favorited; any value other
     * than RATE_FAVORITE_YES is shown as not favorited.
     */
    private final int RATE_FAVORITE_NO = 0;

    private final int RATE_FAVORITE_YES = 1;

    /**
     * Replaced on each setData call; its submit model is written by the solved-button listener and
     * read by getUserFeedback.
     */
    private  IMKitRatingDialog.IMKitRatingDialogParams mDialogParams;

    /**
     * 是否已经选择满意或不满意
     */
    private boolean mSolvedButtonSelected = false;


    /**
     * One instance is shared by every tag view added to any flex layout, so changing it changes
     * the margins of all tags.
     */
    private FlexboxLayout.LayoutParams mTagLayoutParams;

    /**
     * 缓存所有可见 view 标签，不可见时，放回缓存中
     */
    private ArrayList<CheckableTextView> mTagViewsCache;


    /**
     * The same map is refilled and returned by each getUserFeedback call, so keys from earlier
     * calls stay unless they are overwritten.
     */
    private HashMap<String, String> mUserFeedback;

    //解决方案
    private View mSolvedLayout;

    private View mContentLayout;


    private LinearLayout mCollectLayout;

    private CheckableTextView mCollectTextView;

    /**
     * Handle of the in-flight favorite-check request; it is set to null when the callback runs and
     * is used by onDismiss to cancel the request.
     */
    private String mRatingCollectRequestHandle;

    private int mPaddingVertical;

    private int mPaddingHorizontal;

    private LinearLayout mTagLayout;

    private IMEditText mSuggestionEdittext;

    private IMTextView mProblemDescTextView;

    private int mRightMargin;
    private int mBottomMargin;

    /**
     * Saved from the solved layout in supplier mode by setData, before the top margin is zeroed;
     * onScoreChanged puts the top margin back.
     */
    private int mSolvedLayoutTopMargin;
    private int mSolvedLayoutBottomMargin;

    private View mView;
    private Context mContext;
    private IMKitRatingEventChannel mEventChannel;

    public IMKitAbstractRatingTest(Context context, IMKitRatingEventChannel eventChannel, IMKitRatingDialog.IMKitRatingDialogParams dialogParams) {
        this.mContext = context;
        this.mEventChannel = eventChannel;
        this.mDialogParams = dialogParams;
        // The null root means the root element's layout_* attributes are not applied to the
        // inflated view.
        mView = LayoutInflater.from(context).inflate(getTestViewId(), null);

        // These calls run before any subclass constructor body, so fields a subclass initializes
        // in its own declarations are still unset inside init, initView and setData.
        init(mView);
        initView(mView);
        setData(mDialogParams);
    }

    /**
     * 用户操作后填充内容
     *
     * @param container 用来填充用户操作的容器
     */
    protected abstract void buildUserSelectTags(HashMap<String, String> container);

    protected abstract void initView(View view);

    protected HashMap<String, String> getUserOperationContainer() {
        return mUserFeedback;
    }

    protected IMKitRatingEventChannel getEventChannel() {
        return mEventChannel;
    }

    /**
     * 子类可重写
     */
    protected void init(View view) {
        Context context = view.getContext();
        Resources resources = context.getResources();

        mTagViewsCache = new ArrayList<>();
        mUserFeedback = new HashMap<>();

        // Tag padding and spacing are converted from dp to pixels once here and reused for every
        // tag that is created or recycled.
        mPaddingVertical = DensityUtils.dp2px(context, 6);
        mPaddingHorizontal = DensityUtils.dp2px(context, 12);
        mRightMargin = DensityUtils.dp2px(context, 6);
        mBottomMargin = DensityUtils.dp2px(context, 8);


        mTagLayoutParams = new FlexboxLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The horizontal spacing is applied as a left margin, so each tag is spaced from the one
        // before it.
        mTagLayoutParams.leftMargin = mRightMargin;
        mTagLayoutParams.bottomMargin = mBottomMargin;

        ViewGroup.MarginLayoutParams lparams;


        mSuggestionEdittext = (IMEditText) view.findViewById(R.id.rate_suggestions);

        // Assumes the edit text's parent gives it MarginLayoutParams; subclasses change the
        // spacing through getSuggestionTopMargin.
        lparams = (ViewGroup.MarginLayoutParams) mSuggestionEdittext.getLayoutParams();
        lparams.topMargin = getSuggestionTopMargin();
        mSuggestionEdittext.setLayoutParams(lparams);

        mProblemDescTextView = (IMTextView) view.findViewById(R.id.tv_problem_desc);

        mSolvedLayout = view.findViewById(R.id.rg_solved);

        mContentLayout = view.findViewById(R.id.ll_content);

        mCollectTextView = (CheckableTextView) view.findViewById(R.id.tv_collect);
        mCollectLayout = (LinearLayout) view.findViewById(R.id.ll_rate_collect);
        mCollectTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled until the favorite response arrives, where onResult re-enables it, so
                // repeated taps cannot send overlapping requests.
                v.setClickable(false);
                try {
                    // A checked view sends 0 (remove the favorite) and an unchecked view sends 1
                    // (add it); the view is updated only after the server confirms.
                    addFavorite(getDialogParams().getSubmitRateModel().agentId, mCollectTextView.isChecked() ? 0 : 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mTagLayout = (LinearLayout) view.findViewById(R.id.ll_tag);

        initProblemButton(view);
    }

    protected View getSolvedLayout() {
        return mSolvedLayout;
    }

    protected LinearLayout getTagLayout() {
        return mTagLayout;
    }

    protected Context getContext() {
        return mContext;
    }

    /**
     * Called from the constructor, so an override must return a layout that contains every id
     * looked up in init.
     */
    protected int getTestViewId() {
        return R.layout.imkit_include_rating_test;
    }

    /**
     * 获取整个test view
     */
    @Override
    public View getTestView() {
        return mView;
    }

    @Override
    public HashMap<String, String> getUserFeedback() {
        // solved maps null to "0", true to "Y" and false to "N"; a score of 5 becomes "5".
        IMKitRateDialog.SubmitRateModel submit = getDialogParams().getSubmitRateModel();
        if(submit.solved == null) {
            mUserFeedback.put(
                    "solved","0"
            );
        }else if (submit.solved) {
            mUserFeedback.put(
                    "solved","Y"
            );
        } else {
            mUserFeedback.put(
                    "solved","N"
            );
        }
        mUserFeedback.put("score", "" + submit.score);
        // The subclass runs after solved and score are written, so it may overwrite them; "input"
        // is written last, so it always wins over a value the subclass put there.
        buildUserSelectTags(mUserFeedback);
        mUserFeedback.put("input", mSuggestionEdittext.getText().toString());
        return mUserFeedback;
    }

    /**
     * 创建一个tag
     */
    private CheckableTextView createTagItem(FlexboxLayout flexboxLayout, String content) {
        Context context = flexboxLayout.getContext();
        final CheckableTextView tagView = new CheckableTextView(context);
        tagView.setBackgroundResource(R.drawable.imkit_selector_rating_solved);
        tagView.setText(content);
        tagView.setTextColor(context.getResources().getColorStateList(R.color.imkit_chat_rating_solved_item));
        tagView.setPadding(mPaddingHorizontal, mPaddingVertical, mPaddingHorizontal, mPaddingVertical);
        tagView.setTextSize(13);
        flexboxLayout.addView(tagView, mTagLayoutParams);
        return tagView;
    }

    @Override
    public void setData(IMKitRatingDialog.IMKitRatingDialogParams dialogParams) {
        this.mDialogParams = dialogParams;
        // getTopPadding returns 0 here; subclasses can override it to push the content down.
        int offset = getTopPadding();
        mView.setPadding(0, offset, 0, 0);
        IMKitRateDialog.ServiceUser serviceUser = dialogParams.getServiceUser();
        // Suppliers see the view at once with only the solved buttons visible. The solved layout's
        // margins are saved and its top margin is zeroed in place; onScoreChanged restores it.
        if (serviceUser.isSupplier) {
            mContentLayout.setVisibility(View.GONE);
            getTestView().setVisibility(View.VISIBLE);

            ViewGroup.MarginLayoutParams lparams = (ViewGroup.MarginLayoutParams) mSolvedLayout.getLayoutParams();
            mSolvedLayoutBottomMargin = lparams.bottomMargin;
            mSolvedLayoutTopMargin = lparams.topMargin;
            lparams.topMargin = 0;
        } else {
            // For other users the whole view stays hidden until onScoreChanged shows it.
            getTestView().setVisibility(View.GONE);
            mContentLayout.setVisibility(View.VISIBLE);
        }

        // Starts the async favorite check; its result reaches the collect view only if the event
        // channel is ready by then.
        isFavorite();
    }

    @Override
    public void onScoreChanged(int score) {
        getTestView().setVisibility(View.VISIBLE);
        mContentLayout.setVisibility(View.VISIBLE);

        // Restores the top margin saved in supplier mode; when both saved margins are 0 there is
        // nothing to restore.
        if (mSolvedLayoutBottomMargin > 0 || mSolvedLayoutTopMargin > 0) {
            ViewGroup.MarginLayoutParams lparams = (ViewGroup.MarginLayoutParams) mSolvedLayout.getLayoutParams();
            lparams.topMargin = mSolvedLayoutTopMargin;
            mSolvedLayout.setLayoutParams(lparams);
        }
        
        IMKitRateDialog.ServiceUser serviceUser = getDialogParams().getServiceUser();
        // The favorite row appears only for a high score with a human, non-supplier agent outside
        // EBK; for example, a bot with a score of 5 still hides it.
        if (!getDialogParams().isEbk() && !serviceUser.isBot && !serviceUser.isSupplier && score > POSITIVE_SCORE_DIVIDER) {
            mCollectLayout.setVisibility(View.VISIBLE);
        } else {
            mCollectLayout.setVisibility(View.GONE);
        }
        if (score > POSITIVE_SCORE_DIVIDER) {
            getSolvedLayout().setVisibility(View.VISIBLE);
        } else {
            // For suppliers the solved buttons keep their current visibility on low scores, so
            // they are never hidden here.
            if (!serviceUser.isSupplier) {
                getSolvedLayout().setVisibility(View.GONE);
            }
        }
        if (score > POSITIVE_DESC_DIVIDER) {
            mSuggestionEdittext.setHint(R.string.key_im_servicechat_rate_5scoreguidance);
            mProblemDescTextView.setText(StringResUtil.getString2(R.string.imkit_ai_rate_desc_good));
        } else {
            mSuggestionEdittext.setHint(R.string.key_im_servicechat_rate_otherscoreguidance);
            mProblemDescTextView.setText(StringResUtil.getString2(R.string.imkit_ai_rate_desc_bad));
        }
        // The suggestion box starts empty and hidden after every score change; the "other" tag's
        // listener shows it again.
        mSuggestionEdittext.setText("");
        mSuggestionEdittext.setVisibility(View.GONE);
    }

    /**
     * For suppliers the content is shown only after a solved button has been chosen and the score
     * is above 0; for everyone else it is always shown.
     */
    private void showContentLayout() {
        if (getDialogParams().getServiceUser().isSupplier) {
            if (mSolvedButtonSelected && getDialogParams().getSubmitRateModel().score > 0) {
                mContentLayout.setVisibility(View.VISIBLE);
            }
        } else {
            mContentLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 解决了问题是还是不满意
     */
    private void initProblemButton(View view) {
        // Pins the icon scaling to one of two densities: screens at 360 dpi or more scale the
        // bitmaps as for 240 dpi, and others as for 160 dpi. A 480 dpi phone, for example, uses
        // 240.
        int densityDpi = view.getResources().getDisplayMetrics().densityDpi;
        int targetDensity;
        if (densityDpi >= 360) {
            targetDensity = 240;
        } else {
            targetDensity = 160;
        }
        RadioButton yesButton = (RadioButton) view.findViewById(R.id.rb_solution_yes);
        RadioButton noButton = (RadioButton) view.findViewById(R.id.rb_solution_no);

        StateListDrawable yesDrawable = new StateListDrawable();
        StateListDrawable noDrawable = new StateListDrawable();
        Resources resources = getContext().getResources();

        BitmapDrawable yesCheckedDrawable = (BitmapDrawable) resources.getDrawable(R.drawable.imkit_translate_like_pressed);
        yesCheckedDrawable.setTargetDensity(targetDensity);
        // The checked state is added before the empty state set, because a StateListDrawable uses
        // the first matching entry and an empty set matches every state.
        yesDrawable.addState(new int[]{android.R.attr.state_checked}, yesCheckedDrawable);
        BitmapDrawable yesUncheckedDrawable = (BitmapDrawable) resources.getDrawable(R.drawable.imkit_translate_like_normal);
        yesUncheckedDrawable.setTargetDensity(targetDensity);
        yesDrawable.addState(new int[0], yesUncheckedDrawable);

        BitmapDrawable noCheckedDrawable = (BitmapDrawable) resources.getDrawable(R.drawable.imkit_translate_unlike_pressed);
        noCheckedDrawable.setTargetDensity(targetDensity);
        noDrawable.addState(new int[]{android.R.attr.state_checked}, noCheckedDrawable);
        BitmapDrawable noUncheckedDrawable = (BitmapDrawable) resources.getDrawable(R.drawable.imkit_translate_unlike_normal);
        noUncheckedDrawable.setTargetDensity(targetDensity);
        noDrawable.addState(new int[0], noUncheckedDrawable);
        yesButton.setCompoundDrawablesWithIntrinsicBounds(yesDrawable, null, null, null);
        noButton.setCompoundDrawablesWithIntrinsicBounds(noDrawable, null, null, null);

        // One listener serves both buttons. onSolvedButtonChanged runs on every change, including
        // a button becoming unchecked, while the model is written only for the button that becomes
        // checked: yes sets true and code 1, no sets false and code 2.
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onSolvedButtonChanged();
                if (isChecked) {
                    IMKitRateDialog.SubmitRateModel submit = getDialogParams().getSubmitRateModel();
                    if (buttonView.getId() == R.id.rb_solution_yes) {
                        submit.solved = true;
                        submit.solvedCode = 1;
                    } else {
                        submit.solved = false;
                        submit.solvedCode = 2;
                    }
                }
            }
        };
        yesButton.setOnCheckedChangeListener(listener);
        noButton.setOnCheckedChangeListener(listener);
    }

    public IMKitRatingDialog.IMKitRatingDialogParams getDialogParams() {
        return mDialogParams;
    }

    /**
     * 展示满意或不满意的标签
     */
    public void fillTag(FlexboxLayout flex, List<IMKitRatingTag> tagList) {
        while (flex.getChildCount() > 0) {
            CheckableTextView tagView = (CheckableTextView) flex.getChildAt(0);
            flex.removeViewAt(0);
            mTagViewsCache.add(tagView);
        }
        if (tagList == null || tagList.size() == 0) {
            mView.setVisibility(View.GONE);
            return;
        } else {
            mView.setVisibility(View.VISIBLE);
        }
        for (int i = 0; i < tagList.size(); i++) {
            getOrCreateTag(flex, tagList.get(i).getTagValue());
        }
    }

    /**
     * 根据 text 生成一个标签
     */
    protected CheckableTextView getOrCreateTag(FlexboxLayout flex, String content) {
        if (mTagViewsCache.size() > 0) {
            CheckableTextView tagView = mTagViewsCache.remove(0);
            tagView.setText(content);
            tagView.setChecked(false);
            tagView.setCompoundDrawablePadding(0);
            tagView.setTag(null);
            tagView.clearListener();
            tagView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            flex.addView(tagView, mTagLayoutParams);
            return tagView;
        }

        return createTagItem(flex, content);
    }

    /**
     * icon：其他
     */
    private StateListDrawable mOtherTagIcon;
    /**
     * icon：其他的图标和 text 的间距
     */
    private int mOtherIconPadding;

    /**
     * The icon is built on first use and then shared by every "other" tag. The "other" marker
     * keeps this tag out of getUserSelectTags, and checking it shows the suggestion box, which
     * clears when unchecked.
     */
    public void addOtherTag(FlexboxLayout flex) {
        if (mOtherTagIcon == null) {
            StateListDrawable stateListDrawable = new StateListDrawable();
            Resources resources = flex.getContext().getResources();
            Drawable checkedBitmap = resources.getDrawable(R.drawable.imkit_rating_other_close);
            stateListDrawable.addState(new int[]{android.R.attr.state_checked}, checkedBitmap);
            Drawable normalBitmap = resources.getDrawable(R.drawable.imkit_rating_other_default);
            stateListDrawable.addState(new int[0], normalBitmap);
            mOtherTagIcon = stateListDrawable;
            mOtherIconPadding = DensityUtils.dp2px(getContext(), 6);
        }

        CheckableTextView tagView = getOrCreateTag(flex, StringResUtil.getString3(mContext, R.string.imkit_other));
        tagView.setTag("other");
        tagView.setCompoundDrawablePadding(mOtherIconPadding);
        tagView.setCompoundDrawablesWithIntrinsicBounds(null, null, mOtherTagIcon, null);
        tagView.addOnCheckChangeListener(new CheckableTextView.OnCheckChangeListener() {
            @Override
            public void onCheckChanged(CheckableTextView checkable, boolean checked) {
                setSuggestionEditTextVisible(checked);
            }
        });
    }

    /**
     * The text is cleared whenever the box is hidden, so hidden input never reaches the "input"
     * feedback key.
     */
    protected void setSuggestionEditTextVisible(boolean visible) {
        mSuggestionEdittext.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (mSuggestionEdittext.getVisibility() == View.GONE) {
            mSuggestionEdittext.setText("");
        }
    }

    protected int getSuggestionTopMargin() {
        return DensityUtils.dp2px(getContext(), 10);
    }

    /**
     * Tells the dialog the rating state changed; a null channel is skipped.
     */
    protected void broadRatingEvent() {
        if (mEventChannel != null) {
            mEventChannel.onRatingStateChanged();
        }
    }

    @Override
    public boolean canSubmit() {
        // Always allows submit here; subclasses may override it to add checks.
        return true;
    }

    /**
     * 回收所有 flex tag
     */
    protected void recycleFlexTag(FlexboxLayout flex) {
        // Casts every removed child to CheckableTextView before caching it, so the layout must
        // hold only tag views.
        while (flex.getChildCount() > 0) {
            View tagView = flex.getChildAt(0);
            flex.removeViewAt(0);
            mTagViewsCache.add((CheckableTextView) tagView);
        }
    }

    /**
     * Appends the text of each checked tag that has no tag marker, each followed by a comma, so
     * checking "A" and "B" gives "A,B,". The caller handles the trailing comma.
     */
    protected void getUserSelectTags(StringBuilder sb, FlexboxLayout flex) {
        int childCount = flex.getChildCount();
        for (int i = 0; i < childCount; i++) {
            CheckableTextView tagView = (CheckableTextView) flex.getChildAt(i);
            if (tagView.isChecked() && tagView.getTag() == null) {
                sb.append(tagView.getText().toString());
                sb.append(",");
            }
        }
    }
    
    protected void onSolvedButtonChanged() {
        // Records that a choice was made, which showContentLayout needs for suppliers, and then
        // notifies the channel.
        mSolvedButtonSelected = true;
        broadRatingEvent();
    }

    private void addFavorite(final String agentId, final int favorite) {
        FavoriteAPI.AddFavoriteRequest request = new FavoriteAPI.AddFavoriteRequest(agentId, favorite);
        IMHttpClientManager.instance().sendRequest(request, FavoriteAPI.AddFavoriteResponse.class,
                new IMResultCallBack<FavoriteAPI.AddFavoriteResponse>() {
                    @Override
                    public void onResult(ErrorCode errorCode, FavoriteAPI.AddFavoriteResponse response, Exception exception) {
                        // Re-enables the collect view on every result, including failures, undoing
                        // the disable done on click.
                        mCollectTextView.setClickable(true);
                        // Only status code 0 counts as success; the view then shows the requested
                        // value and logs the add or remove action.
                        if (errorCode == ErrorCode.SUCCESS && response != null && response.status != null && response.status.code == 0) {
                            updateFavoriteView(favorite);
                            logFavAction(favorite == RATE_FAVORITE_YES ? "o_implus_collection" : "c_implus_collection");
                        }
                    }
                });
    }

    private void logFavAction(final String action) {
        // The action log call runs on the network thread, not the callback's thread.
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                IMActionLogUtil.logCode(action, null);
            }
        });
    }

    private void isFavorite() {
        IMKitRateDialog.ServiceUser serviceUser = getDialogParams().getServiceUser();
        // Bots and suppliers have no favorite row, so no check is sent for them.
        if (!serviceUser.isBot && !serviceUser.isSupplier) {
            final String agentId = getDialogParams().getSubmitRateModel().agentId;
            FavoriteAPI.CheckFavoriteRequest request = new FavoriteAPI.CheckFavoriteRequest(agentId);
            mRatingCollectRequestHandle = IMHttpClientManager.instance().sendRequest(request, FavoriteAPI.CheckFavoriteResponse.class,
                    new IMResultCallBack<FavoriteAPI.CheckFavoriteResponse>() {
                        @Override
                        public void onResult(ErrorCode errorCode, FavoriteAPI.CheckFavoriteResponse response, Exception exception) {
                            mRatingCollectRequestHandle = null;
                            if (errorCode == ErrorCode.SUCCESS && response != null && response.status != null && response.status.code == 0) {
                                int isFavorite = response.isFavorite;
                                updateFavoriteView(isFavorite);
                            }
                        }
                    });
        }
    }

    private void updateFavoriteView(int isFavorite) {
        // Does nothing unless the event channel reports ready, so a result that arrives before
        // then is dropped.
        if (getEventChannel().isReady()) {
            if (isFavorite == RATE_FAVORITE_YES) {
                mCollectTextView.setChecked(true);
                mCollectTextView.setText(StringResUtil.getString2(R.string.key_im_servicechat_favorite_favorited));
            } else {
                mCollectTextView.setChecked(false);
                mCollectTextView.setText(StringResUtil.getString2(R.string.key_im_servicechat_favorite_thisagent));
            }
        }
    }

    @Override
    public void onDismiss() {
        // Cancels only a favorite check that has not completed; the handle is null once its
        // callback has run.
        if (!StringUtil.isEmpty(mRatingCollectRequestHandle)) {
            IMHttpClientManager.instance().cancelRequest(mRatingCollectRequestHandle);
        }
    }

    protected CharSequence getSuggestionInput() {
        return mSuggestionEdittext.getText().toString();
    }

    protected int getTopPadding() {
        return 0;
    }
}
