/*
 * Base chat list screen. It inflates one layout, wires a pull-to-refresh layout, a nested scroll
 * view and a RecyclerView with a multi-type adapter, and hands data work to the
 * ChatListPresenterV2 built in createPresenter. The presenter reports back through ChatListView
 * methods such as showList, setCanLoadMore and refreshTitleSyncStatus, and those methods post view
 * changes to the UI thread. The refresh header and the scroll view share mOffset and mScrollY, so
 * that together they position the parallax header. The fragment registers with the event bus in
 * onCreate and unregisters in onDestroy. Its events update network state, read counts, remarks and
 * pinned conversations. Subclasses change behaviour through hooks like customTitle,
 * needMessageList and needNickRecommend.
 */
package ctrip.android.imkit.listv2;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;

import ctrip.android.imkit.R;
import ctrip.android.imkit.fragment.BasePresenterFragment;
import ctrip.android.imkit.listv2.msglist.ListItemEmptyV1ViewBinder;
import ctrip.android.imkit.listv2.msglist.ListItemEmptyV2ViewBinder;
import ctrip.android.imkit.listv2.msglist.ListItemFooterViewBinder;
import ctrip.android.imkit.listv2.msglist.ListItemViewBinder;
import ctrip.android.imkit.listv2.stationletters.ImStationLetters;
import ctrip.android.imkit.manager.ChatDetailStartManager;
import ctrip.android.imkit.receiver.NetworkConnectReceiver;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.viewmodel.ChatListModel;
import ctrip.android.imkit.viewmodel.events.HasReadEvent;
import ctrip.android.imkit.viewmodel.events.PersonRemarkEvent;
import ctrip.android.imkit.viewmodel.events.TopConversationEvent;
import android.support.v7.widget.LinearLayoutManager;
import ctrip.android.imkit.widget.IMKitVariedTitleBar;
import ctrip.android.imkit.wiget.refreshv2.api.RefreshHeader;
import ctrip.android.imkit.wiget.refreshv2.api.RefreshLayout;
import ctrip.android.imkit.wiget.refreshv2.listener.SimpleMultiPurposeListener;
import ctrip.android.imkit.wiget.refreshv2.util.DensityUtil;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.conversation.IMConversationService;
import ctrip.android.imlib.sdk.db.store.CTChatConversationDbStore;
import ctrip.android.imlib.sdk.db.store.CTChatMessageDbStore;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMConversation;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.IMChannelUtil;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.widget.IMTextView;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.multitype.ClassLinker;
import me.drakeet.multitype.ItemViewBinder;
import me.drakeet.multitype.MultiTypeAdapter;

import org.greenrobot.eventbus.Subscribe;

public class ChatListFragmentV2 extends BasePresenterFragment<IChatListPresenterV2> implements ChatListView {
    protected MultiTypeAdapter adapter;
    protected ImStationLetters im_station_letters;
    protected ListItemViewBinder listItemViewBinder;
    protected LinearLayout ll_warming;
    protected LinearLayout mExtendLayout;
    protected View mRootView;
    protected View parallax;
    protected RecyclerView recyclerView;
    protected RefreshLayout refreshLayout;
    protected NestedScrollView scrollView;
    protected IMKitVariedTitleBar titleBar;
    private IMTextView tv_list_empty;
    /**
     * Last pull offset reported by the refresh header, in pixels.
     */
    private int mOffset = 0;
    /**
     * Scroll position clamped to the parallax maximum.
     */
    private int mScrollY = 0;
    /**
     * Latest unread total. It is kept in a field so a posted title update reads the most recent
     * value.
     */
    protected int mListUnReadCount = 0;
    /**
     * Current list. showList replaces a null argument with an empty list, so it is never null
     * afterwards.
     */
    protected List<ChatListModel> mData = new ArrayList<>();

    @Override
    protected IChatListPresenterV2 createPresenter() {
        return new ChatListPresenterV2(this);
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        // Paired with unregister in onDestroy, so the @Subscribe methods receive events for the
        // fragment's whole lifetime.
        EventBusManager.register(this);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        this.mRootView = layoutInflater.inflate(R.layout.imkit_listv2_fragment_chat, viewGroup, false);
        this.titleBar = (IMKitVariedTitleBar) $(this.mRootView, R.id.page_title);
        this.titleBar.setOnTitleClickListener(new IMKitVariedTitleBar.OnTitleClickListener() {
            @Override
            public void onBackClick() {
                // Routes the title bar's back arrow through onBackPressed, so subclass overrides
                // also apply to it.
                ChatListFragmentV2.this.onBackPressed();
            }

            @Override
            public void onTitleTextClick() {
            }
        });
        this.tv_list_empty = (IMTextView) $(this.mRootView, R.id.tv_list_empty);
        this.parallax = $(this.mRootView, R.id.parallax);
        this.im_station_letters = (ImStationLetters) $(this.mRootView, R.id.im_station_letters);
        this.ll_warming = (LinearLayout) $(this.mRootView, R.id.ll_warming);
        this.mExtendLayout = (LinearLayout) $(this.mRootView, R.id.chat_list_extend_layout);
        // Only the offline case is set here. Later changes arrive through the NetworkEvent
        // subscriber.
        if (!Utils.isNetAvailable()) {
            this.ll_warming.setVisibility(View.VISIBLE);
        }
        // parallax is looked up above because both the refresh and the scroll listeners move it.
        initRefreshLayout(this.mRootView);
        initScrollewView(this.mRootView);
        initRecycle(this.mRootView);
        // A sync status of 0 counts as synced, and the last flag marks the device as offline.
        this.titleBar.setSyncState(customTitle(), IMSDK.getService(IMConversationService.class).getSyncStatus() == 0, !Utils.isNetAvailable());
        return this.mRootView;
    }

    private void initScrollewView(View view) {
        this.scrollView = (NestedScrollView) $(view, R.id.scrollView);
        this.scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            // Parallax movement stops after 170 dp of scroll, converted to pixels.
            private int maxScrollY = DensityUtil.dp2px(170.0f);
            private int minScrollY = 0;

            @Override
            public void onScrollChange(NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (ChatListFragmentV2.this.titleBar != null) {
                    // The title bar receives the raw scrollY, not the clamped value.
                    ChatListFragmentV2.this.titleBar.onChange(scrollY);
                }
                if (this.minScrollY < this.maxScrollY) {
                    // Clamp the scroll and move the parallax header by pull offset minus scroll
                    int clampedScrollY = Math.min(this.maxScrollY, scrollY);
                    if (clampedScrollY > this.maxScrollY) {
                        clampedScrollY = this.maxScrollY;
                    }
                    ChatListFragmentV2.this.mScrollY = clampedScrollY;
                    // Uses the same formula as onHeaderMoving, so either listener leaves the
                    // header at pull offset minus scroll.
                    ChatListFragmentV2.this.parallax.setTranslationY(ChatListFragmentV2.this.mOffset - ChatListFragmentV2.this.mScrollY);
                }
            }
        });
    }

    private void initRefreshLayout(View view) {
        this.refreshLayout = (RefreshLayout) $(view, R.id.refreshLayout);
        // Load-more is disabled when the content does not fill the screen.
        this.refreshLayout.setEnableLoadMoreWhenContentNotFull(false);
        this.refreshLayout.setOnMultiPurposeListener(new SimpleMultiPurposeListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // A pull-to-refresh reloads the station letters as well as the presenter's list.
                ChatListFragmentV2.this.im_station_letters.request();
                ChatListFragmentV2.this.mPresenter.refresh();
            }

            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                ChatListFragmentV2.this.mPresenter.loadMore();
            }

            @Override
            public void onHeaderMoving(RefreshHeader refreshHeader, boolean isDragging, float percent, int offset, int headerHeight, int maxDragHeight) {
                // For example, pulling 120 px with mScrollY at 0 moves the header down 120 px,
                // following the pull.
                ChatListFragmentV2.this.mOffset = offset;
                ChatListFragmentV2.this.parallax.setTranslationY(ChatListFragmentV2.this.mOffset - ChatListFragmentV2.this.mScrollY);
            }

            @Override
            public void onHeaderFinish(RefreshHeader refreshHeader, boolean success) {
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Turns on the loading indicator once the activity exists. isShowLoadingDialog(false) is
        // the path that hides it.
        isShowLoadingDialog(true);
    }

    private void initRecycle(View view) {
        this.recyclerView = (RecyclerView) $(view, R.id.tv_msg_list);
        LinearLayoutManager fixedLinearLayoutManager = new LinearLayoutManager(getContext());
        fixedLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        this.recyclerView.setLayoutManager(fixedLinearLayoutManager);
        // The list scrolls as part of the outer NestedScrollView, whose listener drives the title
        // bar and the parallax header.
        this.recyclerView.setNestedScrollingEnabled(false);
        this.adapter = new MultiTypeAdapter();
        this.listItemViewBinder = new ListItemViewBinder();
        this.listItemViewBinder.setOnItemClickListener(new ListItemViewBinder.OnItemClickListener() {
            @Override
            public void onLayoutClick(View view, ChatListModel chatListModel) {
                // A tap first tries to close an open swipe item. The base closeSwipeItem returns
                // false, so here a tap always opens the chat detail.
                if (!ChatListFragmentV2.this.closeSwipeItem()) {
                    ChatListFragmentV2.this.mPresenter.gotoChatDetail(view, chatListModel);
                }
            }

            @Override
            public void onDeleteClick(View view, ChatListModel chatListModel) {
                ChatListFragmentV2.this.mPresenter.deleteChat(view, chatListModel);
            }
        });
        // One model class maps to four binders, and each item picks its binder through the class
        // linker below.
        this.adapter.register(ChatListModel.class).to(this.listItemViewBinder, new ListItemEmptyV1ViewBinder(), new ListItemEmptyV2ViewBinder(), new ListItemFooterViewBinder()).withClassLinker(new ClassLinker<ChatListModel>() {
            @Override
            @NonNull
            public Class<? extends ItemViewBinder<ChatListModel, ?>> index(@NonNull ChatListModel chatListModel) {
                return getBinderClass(chatListModel);
            }

            private Class<? extends ItemViewBinder<ChatListModel, ?>> getBinderClass(@NonNull ChatListModel chatListModel) {
                // Chooses by type string. Any other type, including null, falls through to the
                // normal conversation row.
                return "message_tip_divider".equals(chatListModel.getType()) ? ListItemEmptyV1ViewBinder.class : "message_least_divider".equals(chatListModel.getType()) ? ListItemEmptyV2ViewBinder.class : "message_footer".equals(chatListModel.getType()) ? ListItemFooterViewBinder.class : ListItemViewBinder.class;
            }
        });
        this.recyclerView.setAdapter(this.adapter);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume refreshes the station letters, notifies the presenter and sends the
        // message-box update broadcast.
        this.im_station_letters.request();
        this.mPresenter.onResume();
        sendUpdateMessageBoxBroadCast();
    }

    @Override
    public void showList(final List<ChatListModel> list, int topDividerPosition, int activeDividerPosition, boolean updatePositions) {
        this.mData = list != null ? list : new ArrayList<>();
        // With updatePositions false, the binder keeps its previous divider positions and count,
        // and the passed positions are ignored.
        if (this.listItemViewBinder != null && updatePositions) {
            this.listItemViewBinder.setTipPos(topDividerPosition);
            this.listItemViewBinder.setLeastPos(activeDividerPosition);
            this.listItemViewBinder.setCount(this.mData.size());
        }
        // The view changes are posted because showList can be called from non-UI threads.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChatListFragmentV2.this.tv_list_empty.setVisibility(View.GONE);
                ChatListFragmentV2.this.recyclerView.setVisibility(View.VISIBLE);
                ChatListFragmentV2.this.recyclerView.removeAllViews();
                ChatListFragmentV2.this.adapter.setItems(list);
                ChatListFragmentV2.this.adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onRefreshFinish() {
        this.refreshLayout.finishRefresh(500);
    }

    @Override
    public void onLoadMoreFinish() {
        this.refreshLayout.finishLoadMore();
    }

    @Override
    public void isShowLoadingDialog(boolean isShow) {
        refreshLoadingDialog(isShow);
    }

    @Override
    public boolean showAfterFilter(IMConversation conversation) {
        return true;
    }

    @Override
    public void getAllUnReadCount() {
        // Counts unread messages on the network thread, then refreshTitleUnRead hops back to the
        // UI thread to set the title.
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                ChatListFragmentV2.this.refreshTitleUnRead(CTChatMessageDbStore.instance().unReadCountForUnBlockConversation(null, 100));
            }
        });
    }

    public void refreshTitleUnRead(int unReadCount) {
        this.mListUnReadCount = unReadCount;
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChatListFragmentV2.this.setListTitle(ChatListFragmentV2.this.mListUnReadCount);
            }
        });
    }

    private void setListTitle(int unReadCount) {
        String title = customTitle();
        // For example, a count of 150 gives "Title(99+)", 7 gives "Title(7)", and 0 or less leaves
        // the title plain.
        if (unReadCount > 99) {
            title = title + "(99+)";
        } else if (unReadCount > 0) {
            title = String.format(title + "(%d)", Integer.valueOf(unReadCount));
        }
        this.titleBar.setTitleText(title);
    }

    @Override
    public void refreshTitleSyncStatus(int syncStatus) {
        if (this.titleBar != null) {
            final boolean isSync = syncStatus == 0;
            // Updates the title bar directly on the main thread and posts the update from any
            // other thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                this.titleBar.setSyncState(customTitle(), isSync, !Utils.isNetAvailable());
            } else {
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ChatListFragmentV2.this.titleBar.setSyncState(ChatListFragmentV2.this.customTitle(), isSync, !Utils.isNetAvailable());
                    }
                });
            }
        }
    }

    @Override
    public boolean closeSwipeItem() {
        // The base fragment never has an open swipe item, so it never consumes a tap.
        return false;
    }

    @Subscribe
    public void onEvent(NetworkConnectReceiver.NetworkEvent networkEvent) {
        int syncStatus;
        // A null status is ignored. NOT_CONNECTED shows the warning bar and the offline state, and
        // any other status hides the bar.
        if (networkEvent.networkStatus != null) {
            syncStatus = IMSDK.getService(IMConversationService.class).getSyncStatus();
            this.titleBar.setSyncState(customTitle(), syncStatus == 0, networkEvent.networkStatus == NetworkConnectReceiver.NetworkStatus.NOT_CONNECTED);
            this.ll_warming.setVisibility(networkEvent.networkStatus != NetworkConnectReceiver.NetworkStatus.NOT_CONNECTED ? View.GONE : View.VISIBLE);
        }
    }

    @Subscribe
    public void onEvent(HasReadEvent hasReadEvent) {
        if (hasReadEvent != null && !StringUtil.isEmpty(hasReadEvent.chatId)) {
            // A probe model carrying only the partner id. The indexOf match depends on
            // ChatListModel's equals.
            ChatListModel chatListModel = new ChatListModel();
            chatListModel.setPartnerId(hasReadEvent.chatId);
            synchronized (this.adapter.getItems()) {
                int index = this.mData.indexOf(chatListModel);
                if (index > -1) {
                    this.mData.get(index).setUnReadCount(0);
                }
            }
            // Passes false so the divider positions already held by the binder are kept, and the 0
            // values are ignored.
            showList(this.mData, 0, 0, false);
        }
    }

    @Subscribe
    public void onEvent(PersonRemarkEvent personRemarkEvent) {
        if (personRemarkEvent != null) {
            // Reloads the changed conversation from the database by uid and passes it to the
            // presenter.
            this.mPresenter.onConversationChanged(CTChatConversationDbStore.instance().conversationForId(personRemarkEvent.uid));
        }
    }

    @Subscribe
    public void onEvent(TopConversationEvent topConversationEvent) {
        if (topConversationEvent != null) {
            // Passes the pin change to the presenter, which reorders the list and reports back
            // through showList.
            this.mPresenter.topConversationChange(topConversationEvent.id, topConversationEvent.isTop);
        }
    }

    protected String customTitle() {
        return StringResUtil.getString(R.string.key_im_servicechat_msglist_title);
    }

    /**
     * Hook that defaults to false. The business subclass enables it in the main app.
     */
    public boolean needMessageList() {
        return false;
    }

    @Override
    public void setCanLoadMore(boolean canLoadMore) {
        this.refreshLayout.setEnableLoadMore(canLoadMore);
    }

    public boolean needOPStatus() {
        return false;
    }

    /**
     * Hook that defaults to false, so the base fragment never requests nicknames.
     */
    protected boolean needNickRecommend() {
        return false;
    }

    @Override
    protected String generatePageCode() {
        return IMChannelUtil.getMessageListTag();
    }

    @Override
    public void onDestroy() {
        // Cleans up the presenter and the detail-start manager, then stops bus events, before the
        // base onDestroy runs.
        this.mPresenter.clean();
        ChatDetailStartManager.instance(getContext()).clean();
        EventBusManager.unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onBackPressed() {
        // Finishes the host activity and returns true to report the back press as handled.
        getActivity().finish();
        return true;
    }
}
