/*
 * Lists the conversations that a share or a forward (TRANSMIT) can go to, and sends the prepared
 * message to the one the user taps. newInstance packs the type, the sharer's partner id and either
 * the share model fields or the message into the arguments. onCreate rebuilds those values, and
 * ShareListPresenter is created with the type. onActivityCreated wires the RecyclerView and the
 * pull layout and starts an automatic refresh, after which the presenter feeds data back through
 * refreshUI and refreshHeaderAndFooter. A tap builds the outgoing message with ShareActionManager
 * and sends it either at once (SHARE) or after a confirm dialog (TRANSMIT), telling
 * ShareActionListener about finish and cancel.
 */
package ctrip.android.imkit.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.imkit.R;
import ctrip.android.imkit.adapter.ShareListAdapter;
import ctrip.android.imkit.contract.ShareListContract;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.dependent.ChatShareModel;
import ctrip.android.imkit.dependent.ChatStatusBarUtil;
import ctrip.android.imkit.manager.ShareActionManager;
import ctrip.android.imkit.presenter.ShareListPresenter;
import ctrip.android.imkit.utils.ChatListUtil;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.viewmodel.ChatListModel;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.widget.FixedLinearLayoutManager;
import ctrip.android.imkit.widget.IMKitFontView;
import ctrip.android.imkit.widget.IMKitMultiContentDialog;
import ctrip.android.imkit.widget.RecyclerViewDecoration;
import ctrip.android.imkit.widget.pulltorefresh.PtrDefaultListener;
import ctrip.android.imkit.widget.pulltorefresh.PtrRecyclerSupport;
import ctrip.android.imkit.widget.pulltorefresh.PullToRefreshLayout;
import ctrip.android.imkit.widget.pulltorefresh.interfaces.FooterViewFactory;
import ctrip.android.imkit.widget.pulltorefresh.support.PtrFrameLayout;
import ctrip.android.imlib.sdk.model.IMCardMessage;
import ctrip.android.imlib.sdk.model.IMConversation;
import ctrip.android.imlib.sdk.model.IMFileMessage;
import ctrip.android.imlib.sdk.model.IMImageMessage;
import ctrip.android.imlib.sdk.model.IMLocationMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;
import ctrip.android.imlib.sdk.model.IMTextMessage;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.IMDialogHelper;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.utils.IconFont;

import java.util.List;

public class ShareListFragment extends BasePresenterFragment<ShareListContract.Presenter> implements ShareListContract.View {

    /**
     * Argument keys written in newInstance and read in onCreate; the title key also decides
     * whether a share model is rebuilt.
     */
    public static final String KEY_TITLE = "im_share_title";
    public static final String KEY_CONTENT = "im_share_content";
    public static final String KEY_WEB_PAGE_URL = "im_share_webpage_url";
    public static final String KEY_IMAGE_URL = "im_share_image_url";
    public static final String KEY_SHARE_TYPE = "im_share_type";
    public static final String KEY_FROM_PARTNER_ID = "im_share_from_partner_id";
    public static final String KEY_MESSAGE = "im_share_message";

    private String fromPartnerID;//真实分享人的的 partnerId 人工

    public enum ShareType {SHARE, TRANSMIT}

    private PullToRefreshLayout mPullLayout;
    private RecyclerView mRecyclerView;
    private View mRootView;

    private ShareListAdapter mShareListAdapter;
    /**
     * Wraps mShareListAdapter and is the adapter the RecyclerView actually receives; data updates
     * still go through mShareListAdapter.
     */
    private PtrRecyclerSupport.RecyclerAdapterWithHF mPtrAdapter;

    private ShareActionListener mShareActionListener;

    /**
     * Last list passed to refreshUI; outScreen uses its size to estimate whether the rows fill the
     * pull layout.
     */
    private List<IMConversation> mData;

    private ShareType s_Type;
    private ImkitChatMessage s_ChatMessage;//分享会话时候可能为 null 转发时候一定不为 null
    private ChatShareModel shareModel;//只有分享的时候才会有该值（分享通过该值构建CTChatMessage）

    /**
     * 入口
     */
    public static ShareListFragment newInstance(String fromPartnerID,ShareType type, ChatShareModel chatShareModel, ImkitChatMessage sharedMessage) {
        // Type, partner id, model and message go into the arguments, so a fragment that the
        // system recreates (for example after a rotation) reads them again in onCreate.
        Bundle args = new Bundle();
        // The Bundle is attached before it is filled; values put afterwards still land in the same
        // arguments object.
        ShareListFragment fragment = new ShareListFragment();
        fragment.setArguments(args);
        args.putSerializable(KEY_SHARE_TYPE, type);
        args.putString(KEY_FROM_PARTNER_ID, fromPartnerID);
        if (type == ShareType.SHARE) {

            // shareModel is kept only when non-null. s_ChatMessage always starts null for
            // SHARE and is built later in onClick.
            if (chatShareModel != null) {
                args.putString(KEY_TITLE, chatShareModel.getTitle());
                args.putString(KEY_CONTENT, chatShareModel.getMessage());
                args.putString(KEY_WEB_PAGE_URL, chatShareModel.getWebpageUrl());
                args.putString(KEY_IMAGE_URL, chatShareModel.getImageUrl());
            }

        } else {
            args.putParcelable(KEY_MESSAGE, sharedMessage);
        }

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Read before super.onCreate, which creates the presenter with s_Type.
        Bundle args = getArguments();
        s_Type = (ShareType) args.getSerializable(KEY_SHARE_TYPE);
        fromPartnerID = args.getString(KEY_FROM_PARTNER_ID);
        if (s_Type == ShareType.SHARE) {
            // The keys exist only when newInstance had a non-null model, and putString with a null
            // title still creates the key, so such a model is rebuilt even if its title was null.
            if (args.containsKey(KEY_TITLE)) {
                shareModel = new ChatShareModel(args.getString(KEY_TITLE), args.getString(KEY_CONTENT),
                        args.getString(KEY_WEB_PAGE_URL), args.getString(KEY_IMAGE_URL));
            }
        } else {
            // For TRANSMIT the message comes from the parcelable argument through
            // ImkitChatMessage.copy and is kept in s_ChatMessage for onClick and getTransMsgTitle.
            s_ChatMessage = ImkitChatMessage.copy(args.getParcelable(KEY_MESSAGE));
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * The listener lives only in this field and is not kept in the arguments, so after the system
     * recreates the fragment it is null until set again.
     */
    public void setShareActionListener(ShareActionListener shareActionListener) {
        mShareActionListener = shareActionListener;
    }

    @Override
    protected ShareListContract.Presenter createPresenter() {
        // Uses the s_Type already read from the arguments in onCreate.
        return new ShareListPresenter(this, s_Type);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root view is kept because every view lookup happens later, in onActivityCreated.
        mRootView = inflater.inflate(R.layout.imkit_fragment_share_list, container, false);
        return mRootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        IMKitFontView backView = mRootView.findViewById(R.id.share_list_back);
        backView.setCode(IconFont.iconBack);

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back(false);
            }
        });

        ChatStatusBarUtil.resumeStatusBarColor(getActivity(), Color.WHITE, true);

        mRecyclerView = mRootView.findViewById(R.id.share_list_view);

        // The adapter gets the presenter, so row taps reach the presenter and not this fragment
        // directly.
        mShareListAdapter = new ShareListAdapter(getContext(), mPresenter);
        mPtrAdapter = new PtrRecyclerSupport.RecyclerAdapterWithHF(mShareListAdapter);

        FixedLinearLayoutManager mLayoutManager = new FixedLinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);

        RecyclerViewDecoration itemDecoration = new RecyclerViewDecoration();
        // Each divider is 2 units thick and drawn in an opaque light grey (0xFFDDDDDD).
        itemDecoration.setSize(2);
        itemDecoration.setColor(0xFFDDDDDD);
        mRecyclerView.addItemDecoration(itemDecoration);
        mRecyclerView.setAdapter(mPtrAdapter);

        mPullLayout = mRootView.findViewById(R.id.share_list_ptr_layout);
        // 默认开启下拉加载更多
        mPullLayout.setLoadMoreEnable(true);

        // Must run after mPullLayout is found above, since it posts to and sets listeners on that
        // layout.
        setupPullToRefreshEvent();
    }


    private void setupPullToRefreshEvent() {
        // The automatic refresh runs from the view's message queue 100 ms later, after
        // onActivityCreated has returned, and leads to onRefreshBegin.
        mPullLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                mPullLayout.autoRefresh(true);
            }
        }, 100);

        mPullLayout.setPtrListener(new PtrDefaultListener() {

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The layout is passed so the presenter can report back, and it ends the spinner
                // through refreshHeaderAndFooter.
                mPresenter.refresh(mPullLayout);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return super.checkCanDoRefresh(frame, content, header);
            }
        });

        mPullLayout.setOnLoadMoreListener(new FooterViewFactory.LoadMoreListener() {
            @Override
            public void loadMore() {
                // A load-more that fires during a refresh is closed at once with (true, true) and
                // never reaches the presenter, so the two loads do not run together.
                if (mPullLayout.isRefreshing()) {
                    mPullLayout.loadMoreComplete(true, true);
                } else {
                    mPresenter.loadMore(mPullLayout);
                }
            }
        });

    }


    @Override
    public void refreshUI(List<IMConversation> dataSet) {
        // The list is stored before the thread check. Off the main thread with no activity, the
        // adapter update is dropped, but mData still changes what outScreen reports.
        mData = dataSet;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mShareListAdapter.setDataSet(mData, true);
        } else {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mShareListAdapter.setDataSet(mData, true);
                    }
                });
            }
        }
    }

    /**
     * isSuccess == true means the share completed: no toast and no shareCancel. If the first fragment in
     * the manager is a ShareListFragment, the whole activity finishes; otherwise only this
     * fragment is dismissed.
     */
    public void back(boolean isSuccess) {
        if (!isSuccess && s_Type == ShareType.SHARE) {
            ChatCommonUtil.showToast(R.string.imkit_share_canceled);
        }
        if (!isSuccess && mShareActionListener != null) {
            mShareActionListener.shareCancel();
        }
        // Decides between finishing the whole activity and popping only this fragment, by the
        // class of the first fragment in the manager.
        if (getFragmentManager().getFragments().size() > 0 && getFragmentManager().getFragments().get(0).getClass() == ShareListFragment.class) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        } else {
            dismissSelf();
        }

    }

    @Override
    public boolean onBackPressed() {
        // Unlike back(false), the system back key reports a cancel without the share-canceled
        // toast.
        if (mShareActionListener != null) {
            mShareActionListener.shareCancel();
        }
        return super.onBackPressed();
    }

    @Override
    public void refreshHeaderAndFooter(final boolean hasMore) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // outScreen decides the footer state for hasMore; for example, no data gives false.
            // refreshComplete follows, so both load-more and refresh spinners end together.
            mPullLayout.loadMoreComplete(hasMore, outScreen());
            mPullLayout.refreshComplete();
        } else {
            ThreadUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mPullLayout.loadMoreComplete(hasMore, outScreen());
                    mPullLayout.refreshComplete();
                }
            });
        }

    }

    @Override
    public void onClick(View view, final IMConversation conversation) {
        if (conversation != null) {
            //构建要发送或转发的 CT 消息
            s_ChatMessage = ShareActionManager.buildCTChatMessage(s_Type, conversation, s_ChatMessage, shareModel);
            boolean fromPartner = false;
            // Matches the tapped conversation against the sharer's partner id ignoring case; an
            // empty fromPartnerID never matches.
            if (!TextUtils.isEmpty(fromPartnerID) && fromPartnerID.equalsIgnoreCase(conversation.getPartnerId())) {
                fromPartner = true;
            }
            if (mShareActionListener != null) {
                // shareFinish is reported as soon as a conversation is tapped, before the send
                // starts and, for TRANSMIT, before the user confirms in the dialog.
                mShareActionListener.shareFinish(fromPartner);
            }
            if (s_Type == ShareType.SHARE) {//分享 直接发送出去
                // The fifth argument is true here and false in the TRANSMIT confirm path; it is
                // the only other value that differs between the two sends.
                ShareActionManager.shareToConversation(getContext(), conversation, s_ChatMessage, this, true, fromPartner);
            } else {//转发 给引导用户点击 [发送] 按钮
                // Falls back to StringUtil.encryptUID of the partner id when the conversation has
                // no display title.
                String name = TextUtils.isEmpty(conversation.getDisplayTitle()) ? StringUtil.encryptUID(conversation.getPartnerId()) : conversation.getDisplayTitle();
                IMKitMultiContentDialog.MultiContentModel multiContentModel = new IMKitMultiContentDialog.MultiContentModel();
                multiContentModel.isMultiLayout = true;
                // Fills contentText or contentImg from s_ChatMessage; with no message or content
                // the model keeps its defaults.
                getTransMsgTitle(multiContentModel);
                multiContentModel.contentType = "";
                multiContentModel.rightText = StringResUtil.getString(R.string.key_common_button_hotelchat_send_msg);
                multiContentModel.avatar = conversation != null ? conversation.getAvatarUrl() : "";
                multiContentModel.receiverName = name;
                multiContentModel.isGroupChat = "groupchat".equals(conversation.getType());

                final boolean finalFromPartner = fromPartner;
                IMDialogHelper imDialogHelper = null;
                imDialogHelper.showMultiContentDialog(getContext(), multiContentModel, new IMDialogHelper.MultiClickCallback() {
                    @Override
                    public void onLeftClick2() {

                    }

                    @Override
                    public void onRightClick2() {
                        // Only the right (send) button sends; the left button does nothing, and
                        // the list stays open.
                        ShareActionManager.shareToConversation(getContext(), conversation, s_ChatMessage, ShareListFragment.this, false, finalFromPartner);
                    }
                });
            }
        }
    }

    /**
     * Picks the preview by content type. A card or file shows "[label]" plus its title or name,
     * and a location shows its POI name, or its address when the name is empty. An image sets
     * contentImg to the URL, or to the local path when the URL is empty. Any other type uses the
     * text from ChatListUtil.appendMessage, or "" when that returns null.
     */
    private void getTransMsgTitle(IMKitMultiContentDialog.MultiContentModel multiContentModel) {
        if (s_ChatMessage == null || s_ChatMessage.getContent() == null) {
            return;
        }

        multiContentModel = multiContentModel == null ? new IMKitMultiContentDialog.MultiContentModel() : multiContentModel;
        IMMessageContent content = s_ChatMessage.getContent();
        if (content instanceof IMCardMessage) {
            String cardLabel = StringResUtil.getString(R.string.key_commons_main_label_message_center_link);
            multiContentModel.contentText = String.format("[%s]", cardLabel) + ((IMCardMessage) content).getTitle();
        } else if (content instanceof IMLocationMessage) {
            if (!TextUtils.isEmpty(((IMLocationMessage) content).getPoiname())) {
                String locationLabel = StringResUtil.getString(R.string.key_commons_main_label_message_center_location);
                multiContentModel.contentText = String.format("[%s]", locationLabel) + ((IMLocationMessage) content).getPoiname();
            } else {
                String locationLabel = StringResUtil.getString(R.string.key_commons_main_label_message_center_location);
                multiContentModel.contentText = String.format("[%s]", locationLabel) + ((IMLocationMessage) content).getAddress();
            }

        } else if (content instanceof IMFileMessage) {
            String fileLabel = StringResUtil.getString(R.string.key_im_servicechat_file);
            multiContentModel.contentText = String.format("[%s]", fileLabel) + ((IMFileMessage) content).getFileName();
        } else if (content instanceof IMImageMessage) {
            if (!TextUtils.isEmpty(((IMImageMessage) content).getImageUrl())) {
                multiContentModel.contentImg = ((IMImageMessage) content).getImageUrl();
            } else {
                multiContentModel.contentImg = ((IMImageMessage) content).getImagePath();
            }
        } else {
            ChatListModel chatListModel = new ChatListModel();
            IMTextMessage textMessage = ChatListUtil.appendMessage(chatListModel, s_ChatMessage);
            multiContentModel.contentText = textMessage != null ? textMessage.getText() : "";
        }
    }

    /**
     * Estimates whether the rows fill the layout at 64 dp each. For example, if dp2px gives 192 px
     * for 64 dp, 10 rows make 1920 px, which returns true against an 1800 px layout. An empty or
     * null list gives false.
     */
    private boolean outScreen() {
        if (mData != null && mData.size() > 0) {
            return mData.size() * DensityUtils.dp2px(getContext(), 64) >= mPullLayout.getHeight();
        }
        return false;
    }

    /**
     * Callbacks for the host. shareFinish is called from onClick with whether the target is the
     * sharer, and shareCancel from back(false) and onBackPressed.
     */
    public interface ShareActionListener {
        void shareStart();

        void shareFinish(boolean isFromPartner);

        void shareCancel();
    }
}
