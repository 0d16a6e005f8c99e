/*
 * Lays out a gift picker with a receiver row, a paged grid of gifts, a score line and a present
 * button. After inflation, onFinishInflate binds the child views. setBaseGift then calls
 * initReceiverLayout, which sets PAGE_SIZE, before it splits the gifts into GridView pages. A grid
 * tap turns the page-relative position into a list index through curPageIndex, which the
 * page-change listener keeps current. chooseGift and setScoreInUse then update the shared
 * chosedGiftMap and enable the present button only when the cost fits mScoreObtain. The button
 * passes the chosen member and gift to PresentListener, and reset clears both selections.
 */
package ctrip.android.imkit.widget.gift;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.widget.emoji.IMKitIndicator;
import ctrip.android.imlib.sdk.implus.ai.GiftInfo;
import ctrip.android.imlib.sdk.implus.ai.Member;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.widget.IMButton;
import ctrip.android.kit.widget.IMTextView;

import java.util.ArrayList;
import java.util.List;

public class BaseGiftView extends LinearLayout implements View.OnClickListener {
    protected List<Member> mMemberList;
    protected List<GiftInfo> mGiftList;
    /**
     * Coins available: set by setBaseGift, lowered by upScoreAfterPresent, and compared against
     * the gift cost in setScoreInUse.
     */
    protected long mScoreObtain = 0;

    /**
     * Per instance; initReceiverLayout sets it to 4 with several receivers or 8 with one.
     */
    protected int PAGE_SIZE = 8;
    protected static final int LINE_NUM = 4;
    protected int pageCount = 0;
    /**
     * Kept in step with the visible page by the listener added in initDotLayout; grid taps rely on
     * it to compute the gift index.
     */
    protected int curPageIndex = 0;
    protected List<View> mPagerList;

    protected Member chosedMember = null;
    protected GiftInfo chosedGift = null;
    protected int chosedMemberIndex = 0;
    /**
     * Index into mGiftList; only meaningful while chosedGift is non-null, though reset and
     * chooseGift also use it to find the page to refresh.
     */
    protected int chosedGiftIndex = 0;

    /**
     * Shared by reference with every page's GiftGridViewAdapter and keyed by index in mGiftList,
     * not by position within a page.
     */
    protected SparseArray<Boolean> chosedGiftMap = new SparseArray<>();
    /**
     * Created only when there is more than one receiver and the receiver RecyclerView exists;
     * otherwise it stays null and chooseMember skips the map update.
     */
    protected SparseArray<Boolean> chosedMemberMap;

    protected BaseGiftMemberAdapter memberAdapter;
    protected PresentListener presentListener;

    /**
     * Stored by setPresentListener and handed back unchanged in every onPresent call.
     */
    protected boolean backAction;
    protected IMButton presentBtn;
    protected View dividerLine;

    protected View loadingLayout;
    protected View loadingView;
    protected View emptyView;
    protected View receiversLayout;
    protected RecyclerView receiverRecyclerVi;

    protected ViewPager giftViewpager;
    protected IMKitIndicator giftIndicator;

    protected View scoreLayout;
    protected IMTextView scoreObtainText;
    protected IMTextView scoreInUseText;


    public BaseGiftView(@NonNull Context context) {
        super(context);
    }

    public BaseGiftView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseGiftView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Most methods use these views directly, so the inflated layout must contain them; only
     * receiversLayout and receiverRecyclerVi are null-checked elsewhere.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        loadingLayout = findViewById(R.id.gift_loading_layout);
        loadingView = findViewById(R.id.gift_loading);
        emptyView = findViewById(R.id.gift_empty_view);
        receiversLayout = findViewById(R.id.gift_receiver_layout);
        receiverRecyclerVi = (RecyclerView) findViewById(R.id.gift_receiver_recycler);
        giftViewpager = (ViewPager) findViewById(R.id.gift_viewpager);
        giftIndicator = (IMKitIndicator) findViewById(R.id.gift_indicator);
        scoreLayout = findViewById(R.id.score_layout);
        scoreObtainText = (IMTextView) findViewById(R.id.gift_score_obtain);
        scoreInUseText = (IMTextView) findViewById(R.id.gift_score_inuse);
        presentBtn = (IMButton) findViewById(R.id.gift_present_btn);
        dividerLine = findViewById(R.id.gift_divider_line);
        presentBtn.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.gift_present_btn) {
            // Nothing happens until a gift is chosen. chosedMember can still be null when
            // setBaseGift got no members, because initReceiverLayout returns before assigning it.
            if (null != presentListener && null != chosedGift) {
                // Blocks repeat taps while the present is in flight; afterPresent makes the button
                // clickable again. The count sent is always 1.
                presentBtn.setClickable(false);
                presentListener.onPresent(chosedMember, chosedGift, 1, backAction);
            }
        }

    }

    /**
     * A null or empty gift list only shows the empty view and hides the spinner, leaving
     * receivers, pages and score untouched. compact picks the shorter pager height when the gifts
     * fit in one row.
     */
    public void setBaseGift(final List<Member> members, long score, List<GiftInfo> giftList, boolean compact) {
        if (null == giftList || giftList.size() < 1) {
            emptyView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            return;
        }
        loadingLayout.setVisibility(View.GONE);
        // Must run before pageCount is computed, because initReceiverLayout sets PAGE_SIZE to 4 or
        // 8.
        initReceiverLayout(members);


        mGiftList = giftList;
        // Rounds up so a partial last page still gets its own page; for example, 10 gifts give 3
        // pages at size 4 and 2 pages at size 8.
        pageCount = (int) Math.ceil(mGiftList.size() * 1.0 / PAGE_SIZE);
        View pagerItem;
        mPagerList = new ArrayList<>();
        // Gives every gift a false entry, so the grid adapters and chooseGift find a value for
        // each index.
        for (int i = 0; i < mGiftList.size(); i++) {
            chosedGiftMap.put(i, false);
        }

        // a single row per page, or at most four gifts
        boolean islittle = false;
        if (PAGE_SIZE == 4 || mGiftList.size() <= 4) {
            islittle = true;
        }

        for (int i = 0; i < pageCount; i++) {
            pagerItem = LayoutInflater.from(getContext()).inflate(R.layout.imkit_gift_gridview_layout, giftViewpager, false);
            GridView gridView = (GridView) pagerItem;
            // Each page adapter gets the whole gift list, its own page number, the page size and
            // the shared selection map.
            GiftGridViewAdapter gridAdapter = new GiftGridViewAdapter(getContext(), mGiftList, i, PAGE_SIZE, chosedGiftMap);
            gridView.setAdapter(gridAdapter);
            if (!islittle) {
                gridView.setVerticalSpacing(DensityUtils.dp2px(getContext(), 5));
            }
            gridView.setOnItemClickListener(new GridView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Example: with PAGE_SIZE 4 on page 2, grid position 1 maps to gift 9. Tapping
                    // the gift that is already chosen does nothing.
                    int cur = curPageIndex * PAGE_SIZE + position;
                    if (null == chosedGift || cur != chosedGiftIndex) {
                        chooseGift(cur);
                        setScoreInUse(mGiftList.get(cur).giftScore);
                    }
                }
            });
            mPagerList.add(gridView);
        }


        GiftPagerAdapter pagerAdapter = new GiftPagerAdapter(mPagerList);
        giftViewpager.setAdapter(pagerAdapter);
        giftViewpager.setVisibility(View.VISIBLE);

        // A single row, or four gifts at most, gets a 75dp pager only when compact is requested;
        // otherwise the pager is 155dp less one pixel.
        if (islittle && compact) {
            giftViewpager.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtils.dp2px(getContext(), 75)));
        } else {
            giftViewpager.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, DensityUtils.dp2px(getContext(), 155) - 1));
        }

        giftIndicator.setVisibility(View.VISIBLE);
        initDotLayout();
        scoreLayout.setVisibility(View.VISIBLE);
        mScoreObtain = score;
        updateScoreObtain(score);
        // The button stays disabled until a gift is picked and setScoreInUse decides it is
        // affordable.
        if (null == chosedGift) {
            presentBtn.setClickable(false);
            presentBtn.setFocusable(false);
            presentBtn.setEnabled(false);
        }
    }

    /**
     * Null or empty members hide the row and leave PAGE_SIZE and chosedMember unchanged. Several
     * members get a horizontal selectable row, with the first member preselected and four gifts
     * per page. A single member hides the row and uses eight gifts per page.
     */
    protected void initReceiverLayout(List<Member> members) {
        if (null == members || members.size() == 0) {
            if (null != receiversLayout) {
                receiversLayout.setVisibility(View.GONE);
            }
            return;
        }
        mMemberList = members;
        if (null != receiversLayout) {
            if (mMemberList.size() > 1) {
                receiversLayout.setVisibility(View.VISIBLE);
                if (null != receiverRecyclerVi) {
                    chosedMemberMap = new SparseArray<>();
                    for (int i = 0; i < mMemberList.size(); i++) {
                        if (i != 0) {
                            chosedMemberMap.put(i, false);
                        } else {
                            chosedMemberMap.put(i, true);
                        }
                    }
                    LinearLayoutManager llmanager = new LinearLayoutManager(this.getContext());
                    llmanager.setOrientation(LinearLayoutManager.HORIZONTAL);
                    receiverRecyclerVi.setLayoutManager(llmanager);
                    memberAdapter = new BaseGiftMemberAdapter(getContext(), mMemberList, chosedMemberMap);
                    memberAdapter.setItemClickListener(new MemberItemClickInterface() {
                        @Override
                        public void onClick(int position) {
                            // Tapping the member who is already chosen is ignored.
                            if (chosedMemberIndex != position) {
                                chooseMember(position);
                            }
                        }
                    });
                    receiverRecyclerVi.setAdapter(memberAdapter);
                }
                // Set whenever receiversLayout exists, even if the RecyclerView is missing. If
                // receiversLayout is null, PAGE_SIZE keeps its previous value.
                PAGE_SIZE = 4;
            } else {
                receiversLayout.setVisibility(View.GONE);
                PAGE_SIZE = 8;
            }
        }
        // The first member is the default receiver whenever members are given, matching the
        // preselected entry 0 in chosedMemberMap.
        chosedMember = mMemberList.get(0);
    }

    /**
     * Builds the label and the score, separated by two spaces and each in its own color resource,
     * then fixes the text size at 13dip.
     */
    protected void updateScoreObtain(long score) {
        SpannableString text1 = new SpannableString(StringResUtil.getString2(R.string.key_im_servicechat_gift_coinsavailable));
        ForegroundColorSpan styleSpan1 = new ForegroundColorSpan(getResources().getColor(R.color.imkit_new_desc_text));
        text1.setSpan(styleSpan1, 0, text1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString text2 = new SpannableString("" + score);
        ForegroundColorSpan styleSpan2 = new ForegroundColorSpan(getResources().getColor(R.color.imkit_new_msg_txt_main_color_left));
        text2.setSpan(styleSpan2, 0, text2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(text1).append("  ").append(text2);
        scoreObtainText.setText(ssb);
        scoreObtainText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
    }

    /**
     * A cost of zero, or any cost up to mScoreObtain, shows the label, enables the button and uses
     * getScoreTips; a higher cost shows only the insufficient message and disables the button.
     * Example: with 50 coins, a cost of 50 passes but 80 does not.
     */
    protected void setScoreInUse(int Score) {
        SpannableString text1 = null;
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        String scoreTips;
        if (0 != Score && Score > mScoreObtain) {
            scoreTips = StringResUtil.getString2(R.string.key_im_servicechat_gift_coinsinsufficient);
            presentBtn.setClickable(false);
            presentBtn.setFocusable(false);
            presentBtn.setEnabled(false);
        } else {
            text1 = new SpannableString(StringResUtil.getString2(R.string.key_im_servicechat_gift_usecoins_gift_usecoins));
            ForegroundColorSpan styleSpan1 = new ForegroundColorSpan(getResources().getColor(R.color.imkit_new_desc_text));
            text1.setSpan(styleSpan1, 0, text1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append(text1);
            scoreTips = getScoreTips(Score);
            presentBtn.setClickable(true);
            presentBtn.setFocusable(true);
            presentBtn.setEnabled(true);
        }
        // Both branches end by appending the tip text in one fixed color.
        text1 = new SpannableString(scoreTips);
        ForegroundColorSpan styleSpan2 = new ForegroundColorSpan(Color.parseColor("#FF6913"));
        text1.setSpan(styleSpan2, 0, text1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append(text1);
        scoreInUseText.setText(ssb);
        scoreInUseText.setVisibility(VISIBLE);
        scoreInUseText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
    }

    /**
     * Protected so subclasses can change how the cost reads; the default is two spaces followed by
     * the number.
     */
    protected String getScoreTips(int score) {
        return "  " + score;
    }

    /**
     * Returns whether the new member's avatar differs from the previous one, so two members with
     * the same avatar count as unchanged. Both chosedMember and its avatar must be non-null. The
     * selection map and index are updated only when the multi-receiver adapter exists.
     */
    protected boolean chooseMember(int position) {
        Member member = mMemberList.get(position);
        boolean bChanged = !member.avatar.equals(chosedMember.avatar);
        chosedMember = member;
        if (null != chosedMemberMap && null != memberAdapter) {
            chosedMemberMap.put(chosedMemberIndex, false);
            chosedMemberMap.put(position, true);
            chosedMemberIndex = position;
            memberAdapter.notifyDataSetChanged();
        }
        // The action log call is handed to ThreadUtils.runOnNetwork instead of running inline.
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                IMActionLogUtil.logCode("c_implus_choosegift", null);
            }
        });
        return bChanged;
    }

    /**
     * The old flag is cleared on the page that holds it (index divided by PAGE_SIZE, so gift 9 at
     * size 4 is page 2), because it may be a different page from the current one. The new gift is
     * then flagged and the current page redrawn.
     */
    protected void chooseGift(int cur) {
        if (null != chosedGift) {
            chosedGiftMap.put(chosedGiftIndex, false);
            notifyGridAdapter(chosedGiftIndex / PAGE_SIZE);
        }
        chosedGiftIndex = cur;
        chosedGiftMap.put(chosedGiftIndex, true);
        chosedGift = mGiftList.get(cur);
        notifyGridAdapter(curPageIndex);
    }

    /**
     * pos must be a valid page index when pages exist; with no pages the call does nothing.
     */
    protected void notifyGridAdapter(int pos) {
        if (null != mPagerList && mPagerList.size() > 0) {
            GridView grid = (GridView) mPagerList.get(pos);
            ListAdapter adapter = grid.getAdapter();
            if (adapter instanceof GiftGridViewAdapter) {
                ((GiftGridViewAdapter) adapter).notifyDataSetChanged();
            }
        }

    }

    /**
     * Sizes the dots, builds one per page, and on each page change animates from the old page to
     * the new one before recording it as curPageIndex.
     */
    protected void initDotLayout() {
        giftIndicator.setPointSize(DensityUtils.dp2px(getContext(), 15));
        giftIndicator.initIndicator(pageCount);
        giftViewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                giftIndicator.playByStartPointToNext(curPageIndex, i);
                curPageIndex = i;
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * Clears selections and the cost line but keeps the gift pages and score. mMemberList is the
     * same list object passed to setBaseGift, so clearing it also empties the caller's list.
     */
    public void reset() {
        chosedMemberIndex = 0;
        if (null != chosedMemberMap) {
            chosedMemberMap.clear();
        }
        if (null != mMemberList) {
            mMemberList.clear();
            if (null != memberAdapter) {
                memberAdapter.notifyDataSetChanged();
            }
        }
        chosedMember = null;

        chosedGift = null;
        // Uses the old index before it resets to 0, so the page that showed the highlight is
        // redrawn; with no gift chosen, this clears entry 0 and refreshes page 0.
        chosedGiftMap.put(chosedGiftIndex, false);
        notifyGridAdapter(chosedGiftIndex / PAGE_SIZE);
        chosedGiftIndex = 0;

        scoreInUseText.setText("");
        scoreInUseText.setVisibility(GONE);
        presentBtn.setClickable(false);
        presentBtn.setFocusable(false);
        presentBtn.setEnabled(false);
    }

    /**
     * Lowers the cached balance and redraws the available line; the cost line and button state are
     * not re-checked here.
     */
    public void upScoreAfterPresent(int score) {
        mScoreObtain -= score;
        updateScoreObtain(mScoreObtain);
    }

    /**
     * Makes the present button clickable again after onClick blocked it.
     */
    public void afterPresent(boolean bSucess) {
        presentBtn.setClickable(true);
    }

    /**
     * btabInPlus is stored as backAction and passed through on each present.
     */
    public void setPresentListener(PresentListener listener, boolean btabInPlus) {
        backAction = btabInPlus;
        presentListener = listener;
    }

    public interface PresentListener {
        void onPresent(Member member, GiftInfo gift, int count, boolean backAction);
    }

}
