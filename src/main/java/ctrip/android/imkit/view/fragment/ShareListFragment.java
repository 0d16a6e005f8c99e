/*
 * Lists conversations so the user can pick one to receive either a share card (SHARE) or a copy of
 * an existing chat message (TRANSMIT). onCreate reads the newInstance arguments into fields.
 * onActivityCreated builds a pull-to-refresh list whose refresh and load-more requests go to the
 * presenter, and a first refresh starts 100 ms later. Results arrive through refreshUI and
 * refreshHeaderAndFooter, which move the work onto the main thread when called from another
 * thread. Tapping a conversation either sends at once (TRANSMIT) or builds a card and shows a
 * preview dialog (SHARE), and back then closes the whole activity or only this fragment.
 */
package ctrip.android.imkit.view.fragment;

import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import ctrip.android.imkit.R;
import ctrip.android.imkit.adapter.ShareListAdapter;
import ctrip.android.imkit.contract.ShareListContract;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.presenter.ShareListPresenter;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.ThreadUtils;
import ctrip.android.imkit.utils.URLUtils;
import ctrip.android.imkit.utils.diffutil.DiffUtil;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.widget.FixedLinearLayoutManager;
import ctrip.android.imkit.widget.RecyclerViewDecoration;
import ctrip.android.imkit.widget.pulltorefresh.PtrDefaultListener;
import ctrip.android.imkit.widget.pulltorefresh.PtrRecyclerSupport;
import ctrip.android.imkit.widget.pulltorefresh.PullToRefreshLayout;
import ctrip.android.imkit.widget.pulltorefresh.interfaces.FooterViewFactory;
import ctrip.android.imkit.widget.pulltorefresh.support.PtrFrameLayout;
import ctrip.android.imlib.CTChatMessageBuilder;
import ctrip.android.imlib.chatenum.ConversationType;
import ctrip.android.imlib.exception.CTChatMessageException;
import ctrip.android.imlib.model.CTChatCardMessage;
import ctrip.android.imlib.model.CTConversationInfo;
import ctrip.base.core.util.CommonUtil;
import ctrip.business.share.CTShareModel;

import java.util.List;

public class ShareListFragment extends BasePresenterFragment<ShareListContract.Presenter> implements ShareListContract.View {

    private View rootView;
    private RecyclerView recyclerView;
    private ShareListAdapter adapter;
    private PtrRecyclerSupport.RecyclerAdapterWithHF adapterWithHeaderFooter;
    private PullToRefreshLayout refreshLayout;
    /**
     * The last list passed to refreshUI; it is read only by isContentFillingScreen.
     */
    private List<CTConversationInfo> conversations;

    public static final String KEY_TITLE = "im_share_title";
    public static final String KEY_CONTENT = "im_share_content";
    public static final String KEY_IMAGE_URL = "im_share_image_url";
    public static final String KEY_WEB_PAGE_URL = "im_share_webpage_url";
    public static final String KEY_SHARE_TYPE = "im_share_type";
    public static final String KEY_MESSAGE = "im_share_message";

    /**
     * Set in onCreate from the arguments and decides between the SHARE and TRANSMIT paths in
     * onClick and back.
     */
    private ShareType shareType;
    private String title;
    private String content;
    private String imageUrl;
    private String webpageUrl;
    /**
     * In TRANSMIT mode this holds the copied message for the whole lifetime. In SHARE mode
     * buildCardMessage rebuilds it for each tapped conversation and sets it to null when building
     * fails.
     */
    private ImkitChatMessage chatMessage;

    public enum ShareType {
        SHARE, TRANSMIT
    }

    /**
     * Type, share fields and message go into the arguments, so a fragment that the system
     * recreates (for example after a rotation) reads them again in onCreate. In SHARE mode a null
     * shareModel leaves all four share fields null. In TRANSMIT mode the fragment keeps the result
     * of ImkitChatMessage.copy, not msg itself.
     */
    public static ShareListFragment newInstance(ShareType type, CTShareModel shareModel, ImkitChatMessage msg) {
        Bundle bundle = new Bundle();
        ShareListFragment fragment = new ShareListFragment();
        fragment.setArguments(bundle);
        bundle.putSerializable(KEY_SHARE_TYPE, type);
        if (type == ShareType.SHARE) {
            if (shareModel != null) {
                bundle.putString(KEY_TITLE, shareModel.getTitle());
                bundle.putString(KEY_CONTENT, shareModel.getMessage());
                bundle.putString(KEY_IMAGE_URL, shareModel.getImageUrl());
                bundle.putString(KEY_WEB_PAGE_URL, shareModel.getWebpageUrl());
            }
        } else {
            // Any type other than SHARE, including null, takes this branch and stores only the
            // message.
            bundle.putParcelable(KEY_MESSAGE, msg);
        }
        return fragment;
    }

    /**
     * Builds a card addressed to the tapped conversation from the four share fields. When
     * URLUtils.isNetUrl rejects imageUrl, the same string is stored on the card as base64 image
     * data. A CTChatMessageException leaves chatMessage null, which makes onClick return without
     * sending. In TRANSMIT mode nothing happens.
     */
    private void buildCardMessage(ConversationType chatType, String partnerId) {
        if (shareType == ShareType.SHARE) {
            CTChatCardMessage messageContent;
            try {
                chatMessage = ImkitChatMessage.parse(CTChatMessageBuilder.creatCardMessageWithImageUrl(chatType, partnerId, title, content, imageUrl, webpageUrl));
                if (!URLUtils.isNetUrl(imageUrl)) {
                    messageContent = (CTChatCardMessage) chatMessage.getContent();
                    messageContent.setImageBase64(imageUrl);
                }
            } catch (CTChatMessageException e) {
                e.printStackTrace();
                chatMessage = null;
            }
        }
    }

    @Override
    protected ShareListContract.Presenter createPresenter() {
        return new ShareListPresenter(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // getArguments is used without a null check, so the fragment must be created through
        // newInstance.
        Bundle args = getArguments();
        shareType = (ShareType) args.getSerializable(KEY_SHARE_TYPE);
        if (shareType == ShareType.SHARE) {
            title = args.getString(KEY_TITLE);
            content = args.getString(KEY_CONTENT);
            imageUrl = args.getString(KEY_IMAGE_URL);
            webpageUrl = args.getString(KEY_WEB_PAGE_URL);
        } else {
            // The fragment keeps a copy of the parceled message, which is what gets sent on a tap.
            chatMessage = ImkitChatMessage.copy(args.getParcelable(KEY_MESSAGE));
        }
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.imkit_fragment_share_list, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        rootView.findViewById(R.id.share_list_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Counts as a cancel: in SHARE mode this shows the cancel toast.
                back(false);
            }
        });
        recyclerView = rootView.findViewById(R.id.share_list_view);
        adapter = new ShareListAdapter(getContext(), mPresenter);
        // The wrapper adds header/footer support. The RecyclerView gets the wrapper, while
        // refreshUI sends diffs and data to the inner adapter.
        adapterWithHeaderFooter = new PtrRecyclerSupport.RecyclerAdapterWithHF(adapter);
        recyclerView.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        RecyclerViewDecoration decoration = new RecyclerViewDecoration();
        // Divider of size 2 in an opaque light grey (ARGB 0xffdddddd).
        decoration.setSize(2);
        decoration.setColor(0xffdddddd);
        recyclerView.addItemDecoration(decoration);
        recyclerView.setAdapter(adapterWithHeaderFooter);
        refreshLayout = rootView.findViewById(R.id.share_list_ptr_layout);
        refreshLayout.setLoadMoreEnable(true);
        setupRefresh();
    }

    private void setupRefresh() {
        // The refresh is posted to run 100 ms later. The refresh listener below is set during this
        // same call, so it is already in place when autoRefresh starts and onRefreshBegin is
        // reached.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh(true);
            }
        }, 100);

        refreshLayout.setPtrListener(new PtrDefaultListener() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                mPresenter.refresh(refreshLayout);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Keeps the default decision of PtrDefaultListener.
                return super.checkCanDoRefresh(frame, content, header);
            }
        });

        refreshLayout.setOnLoadMoreListener(new FooterViewFactory.LoadMoreListener() {
            @Override
            public void loadMore() {
                mPresenter.loadMore(refreshLayout);
            }
        });

    }

    @Override
    public void refreshUI(final DiffUtil.DiffResult diffResult, final List<CTConversationInfo> conversations) {
        // Assigned on the main thread together with the adapter data, so each call applies its
        // diff to its own list.
        // The presenter may call from a background thread, and the adapter must only be touched on
        // the main thread. Updates are dispatched before setDataSet; a null diffResult means a
        // full reset.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            this.conversations = conversations;
            if (diffResult != null) {
                diffResult.dispatchUpdatesTo(adapter);
            }
            adapter.setDataSet(conversations, diffResult == null);
        } else {
            // Uses the activity's runOnUiThread here, while refreshHeaderAndFooter uses
            // ThreadUtils for the same purpose.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ShareListFragment.this.conversations = conversations;
                    if (diffResult != null) {
                        diffResult.dispatchUpdatesTo(adapter);
                    }
                    adapter.setDataSet(conversations, diffResult == null);
                }
            });
        }
    }

    /**
     * A false isSuccess in SHARE mode shows the cancel toast. If the first fragment in the manager
     * is exactly a ShareListFragment, the list is the activity's base screen, so the whole
     * activity finishes; otherwise only this fragment is dismissed.
     */
    public void back(boolean isSuccess) {
        if (!isSuccess && shareType == ShareType.SHARE) {
            CommonUtil.showToast("已取消分享");
        }
        List<Fragment> fragments = getFragmentManager().getFragments();
        // The exact class is compared, so a subclass in first place does not count.
        if (fragments.size() > 0 && fragments.get(0).getClass() == ShareListFragment.class) {
            if (getActivity() != null) {
                getActivity().finish();
            }
        } else {
            dismissSelf();
        }
    }

    @Override
    public void refreshHeaderAndFooter(final boolean hasMore) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Tells the footer whether more items exist and whether the rows already fill the
            // layout; refreshComplete then ends the pull-down state.
            refreshLayout.loadMoreComplete(hasMore, isContentFillingScreen());
            refreshLayout.refreshComplete();
        } else {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.loadMoreComplete(hasMore, isContentFillingScreen());
                    refreshLayout.refreshComplete();
                }
            });
        }
    }

    /**
     * The conversation type is matched case-insensitively: "groupchat" maps to group_chat and
     * "chat" to chat. Any other type keeps the chat default and builds no card. A null
     * conversation is ignored.
     */
    @Override
    public void onClick(View view, final CTConversationInfo conversation) {
        ConversationType conversationType = ConversationType.chat;
        if (conversation != null) {
            if ("groupchat".equalsIgnoreCase(conversation.getType())) {
                conversationType = ConversationType.group_chat;
                buildCardMessage(conversationType, conversation.getPartnerId());
            } else if ("chat".equalsIgnoreCase(conversation.getType())) {
                conversationType = ConversationType.chat;
                buildCardMessage(conversationType, conversation.getPartnerId());
            }
            // conversationType is reassigned above, so it cannot be captured by the anonymous
            // listener; this final copy is captured instead.
            final ConversationType shareChatType = conversationType;
            // In SHARE mode, stop when no card could be built.
            if (shareType == ShareType.SHARE && chatMessage == null) {
                return;
            }
            if (shareType == ShareType.TRANSMIT) {
                // TRANSMIT sends at once with the last flag false, while the SHARE path below
                // passes true.
                ChatMessageManager.instance().doShareMessage(conversation.getPartnerId(), conversationType, chatMessage, null, false);
                Toast.makeText(getContext(), "已发送", Toast.LENGTH_SHORT).show();
                back(true);
            } else {
                // In SHARE mode the send happens only inside the click listener given to
                // showSharePreviewDialog, which also receives the conversation title.
                ChatMessageManager.instance().showSharePreviewDialog(getContext(), conversation.getTitle(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChatMessageManager.instance().doShareMessage(conversation.getPartnerId(), shareChatType, chatMessage, null, true);
                        Toast.makeText(getContext(), "已发送", Toast.LENGTH_SHORT).show();
                        back(true);
                    }
                });
            }
        }
    }

    /**
     * Each row is taken as the dp2px value of 64 for this context. For example, if that value is
     * 192 and there are 10 conversations, the rows total 1920, which is at least a layout height
     * of 1800, so the result is true. A null or empty list gives false.
     */
    private boolean isContentFillingScreen() {
        return conversations != null && conversations.size() > 0 &&
                (conversations.size() * DensityUtils.dp2px(getContext(), 64)) >= refreshLayout.getHeight();
    }
}
