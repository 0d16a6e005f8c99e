/*
 * Gift panel for a chat that adds a receiver picker on top of the gift grid logic it inherits from
 * BaseGiftView. setChatGift clears the header avatar, keeps the root view and hands the data to
 * setBaseGift. initReceiverLayout shows the header avatar only when there is more than one member.
 * Touching the avatar builds a horizontal member list once and attaches it to the root view;
 * picking a member switches the selection and detaches the list. reset detaches the list and drops
 * it, so the next touch builds a fresh one.
 */
package ctrip.android.imkit.widget.gift;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imlib.sdk.implus.ai.GiftInfo;
import ctrip.android.imlib.sdk.implus.ai.Member;

import java.util.List;

public class ChatGiftView extends BaseGiftView implements View.OnClickListener{

    /**
     * chooseView wraps the header avatar; receiversChoseView is the picker, inflated on first use
     * and reused until reset.
     */
    private View chooseView, receiversChoseView;
    private ImageView chooseHeaderImage;
    /**
     * Container the picker is attached to; while it is null the picker never opens.
     */
    private ViewGroup mRootView;

    private RecyclerView receiverChoseRecycler;

    public ChatGiftView(@NonNull Context context) {
        super(context);
    }

    public ChatGiftView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatGiftView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // 初始化布局
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        chooseView = findViewById(R.id.chosed_header_layout);
        chooseHeaderImage = (ImageView) findViewById(R.id.chosed_header);
    }

    /**
     * Clears the image, background and tag left from a previous use before the base class rebuilds
     * the panel.
     */
    public void setChatGift(List<Member> memberList, long customerScore, List<GiftInfo> giftInfoList, ViewGroup rootView) {
        this.mRootView = rootView;
        chooseHeaderImage.setBackgroundResource(0);
        chooseHeaderImage.setImageDrawable(null);
        chooseHeaderImage.setTag(null);
        setBaseGift(memberList, customerScore, giftInfoList, false);
    }

    // 初始化接收人布局，多于一个客服时才显示选择
    @Override
    protected void initReceiverLayout(List<Member> memberList) {
        // A null or empty list only hides the header and leaves the earlier members and selection
        // as they were.
        if(memberList != null && memberList.size() != 0) {
            this.mMemberList = memberList;
            PAGE_SIZE = 8;
            chosedMember = mMemberList.get(0);
            if(mMemberList.size() > 1) {
                chooseView.setVisibility(View.VISIBLE);
                // A fresh selection map is made each time; showAgentChooseView fills it when the
                // picker is built or refreshed.
                chosedMemberMap = new SparseArray<>();

                IMImageLoaderUtil.displayChatAvatar(chosedMember.avatar, chooseHeaderImage);
                // Runs on every touch event, not only a tap, and consumes it. Repeat calls while
                // the picker is attached only refresh its data, because the indexOfChild check
                // skips a second add.
                chooseHeaderImage.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        showAgentChooseView();
                        return true;
                    }
                }); // 点击客服头像时，在根布局上方展现人员选择框
            }
            else {
                chooseView.setVisibility(View.GONE);
            }
        }
        else {
            chooseView.setVisibility(View.GONE);
        }
    }

    private void showAgentChooseView() {
        if(mRootView != null) {
            if(receiversChoseView == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(getContext());
                receiversChoseView = layoutInflater.inflate(R.layout.imkit_gift_choose_layout, null, false);
                receiverChoseRecycler = (RecyclerView) receiversChoseView.findViewById(R.id.receiver_choose_recycler);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
                layoutManager.setOrientation(RecyclerView.HORIZONTAL);
                receiverChoseRecycler.setLayoutManager(layoutManager);

                // Index 0 is marked selected and every other member unselected, matching the
                // default chosedMember. The map exists here because the avatar listener is set
                // only in the branch that creates it.
                for(int i=0; i<mMemberList.size(); i++) {
                    if(i != 0) {
                        chosedMemberMap.put(i, false);
                    }
                    else {
                        chosedMemberMap.put(i, true);
                    }
                }   // chosedMemberMap 存放客服是否被选中

                memberAdapter = new ChatGiftMemberAdapter(getContext(), mMemberList, chosedMemberMap);

                memberAdapter.setItemClickListener(new MemberItemClickInterface() {
                    @Override
                    public void onClick(int position) {
                        // Tapping the member who is already selected just closes the picker.
                        if(chosedMemberIndex != position) {
                            chooseMember(position);
                        }
                        removeChosedView();
                    }
                });
                receiverChoseRecycler.setAdapter(memberAdapter);

                receiversChoseView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeChosedView();
                    }
                });
            }
            else {  // 选择框已创建，刷新数据
                // Reuse path: the adapter gets the current list, and entries are added only for
                // indexes missing from the map. After initReceiverLayout has made a new empty map,
                // index 0 becomes true and the rest false.
                memberAdapter.list = mMemberList;
                for(int i=0; i<mMemberList.size(); i++) {
                    if(chosedMemberMap.indexOfKey(i) < 0) {
                        chosedMemberMap.put(i, i == 0);
                    }
                }
                memberAdapter.chosedMap = chosedMemberMap;
                memberAdapter.notifyDataSetChanged();
            }

            if(mRootView.indexOfChild(receiversChoseView) == -1) {
                // The picker is the screen height minus toHeight tall, with a bottom margin of
                // toHeight, so the strip below it stays uncovered. For example, a 2000 px screen
                // with toHeight 225 px gives a height of 1775 px.
                int toHeight = DensityUtils.dp2px(getContext(), 75);

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        DensityUtils.getScreenHeight() - toHeight
                        );
                layoutParams.setMargins(0,0,0,toHeight);
                // addView throws if the view still has a parent, so it is detached first. Only
                // the picker is removed from that parent.
                ViewGroup parent = (ViewGroup) receiversChoseView.getParent();
                if(null != parent){
                    parent.removeView(receiversChoseView);
                }
                mRootView.addView(receiversChoseView, layoutParams);
            }
        }
    }

    public void removeChosedView() {
        if(mRootView != null && receiversChoseView != null) {
            mRootView.removeView(receiversChoseView);
        }
    }

    // 选人后同步客服头像
    @Override
    protected boolean chooseMember(int position) {
        // The base call reports whether the selection actually changed, and only then is the
        // header avatar reloaded for the new chosedMember.
        boolean change = super.chooseMember(position);
        if(change) {
            IMImageLoaderUtil.displayChatAvatar(chosedMember.avatar, chooseHeaderImage);
        }
        return change;
    }

    @Override
    public void reset() {
        // The picker is detached before its reference is dropped, so it does not stay in the root
        // view; the next touch inflates a new one.
        removeChosedView();
        chooseHeaderImage.setBackgroundResource(0);
        chooseHeaderImage.setImageDrawable(null);
        chooseHeaderImage.setTag(null);
        receiversChoseView = null;
        super.reset();
    }

}
