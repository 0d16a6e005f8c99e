/*
 * Builds the chat list screen and forwards user actions to the IChatListPresenterV3 made in
 * createPresenter. The presenter pushes data back through the ChatListView calls such as showList,
 * setCanLoadMore and the title refreshes. Two recycler views share the page: notifyRecyclerView
 * with ChatNotifyListAdapter shows the ServiceMessage items, and recyclerView with a
 * MultiTypeAdapter shows ChatListModel rows, with a binder picked by model type. mServiceMessage
 * is set on the UI thread in showList and read by the clear-all button, notification clicks and
 * the unread-service sum. The fragment is on the event bus from onCreate to onDestroy, so network,
 * read, remark and pin events reach it only in between.
 */
package ctrip.android.imkit.listv3;

import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import ctrip.android.imkit.R;
import ctrip.android.imkit.fragment.BasePresenterFragment;
import ctrip.android.imkit.listv3.msglist.ChatLatestDividerViewBinder;
import ctrip.android.imkit.listv3.msglist.ChatListItemFooterViewBinder;
import ctrip.android.imkit.listv3.msglist.ChatListItemViewBinder;
import ctrip.android.imkit.listv3.widget.ChatNotifyListAdapter;
import ctrip.android.imkit.listv3.widget.IMKitOverLayoutManager;
import ctrip.android.imkit.manager.ChatDetailStartManager;
import ctrip.android.imkit.messagecenter.v3.model.MsgItem;
import ctrip.android.imkit.messagecenter.v3.model.ServiceMessage;
import ctrip.android.imkit.receiver.NetworkConnectReceiver;
import ctrip.android.imkit.utils.ChatListUtil;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.viewmodel.ChatListModel;
import ctrip.android.imkit.viewmodel.events.HasReadEvent;
import ctrip.android.imkit.viewmodel.events.PersonRemarkEvent;
import ctrip.android.imkit.viewmodel.events.TopConversationEvent;
import ctrip.android.imkit.widget.IMKitVariedTitleBar;
import ctrip.android.imkit.wiget.refreshv2.api.RefreshLayout;
import ctrip.android.imkit.wiget.refreshv2.listener.SimpleMultiPurposeListener;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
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

/**
 * The second chat list: the message-centre notifications stacked on top, then the conversations
 * and message-centre entries with a divider before those inactive for a month. Rows are opened on
 * tap, pinned or deleted from the long-press menu, and everything is marked read from the title.
 */
public class ChatListFragmentV3 extends BasePresenterFragment<IChatListPresenterV3> implements ChatListView {

    /**
     * Handed to the presenter in createPresenter together with this view.
     */
    protected ListSource listSource = ListSource.COMMON;
    protected View mRootView;
    protected View statusBarView;
    protected IMKitVariedTitleBar titleBar;
    protected RefreshLayout refreshLayout;
    protected RecyclerView recyclerView;
    protected MultiTypeAdapter adapter;
    protected androidx.recyclerview.widget.RecyclerView notifyRecyclerView;
    protected ChatNotifyListAdapter notifyAdapter;
    protected LinearLayout llWarming;
    private IMTextView tvListEmpty;
    /**
     * Latest ServiceMessage from showList; null until then or when the presenter passes none, and
     * then the unread-service sum and the clear-all type id are both 0.
     */
    private ServiceMessage mServiceMessage;
    /**
     * Last unread count given to refreshTitleUnRead, which appends it to the title.
     */
    protected int mListUnReadCount = 0;

    @Override
    protected IChatListPresenterV3 createPresenter() {
        return new ChatListPresenterV3(this, listSource);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so the @Subscribe handlers below run only while
        // the fragment lives.
        EventBusManager.register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.imkit_listv3_fragment_chat, container, false);
        statusBarView = $(mRootView, R.id.chat_status_bar_view);
        titleBar = $(mRootView, R.id.page_title);
        titleBar.setOnTitleClickListener(new IMKitVariedTitleBar.OnTitleClickListener() {
            @Override
            public void onBackClick() {
                onBackPressed();
            }

            @Override
            public void onTitleTextClick() {
            }
        });
        $(mRootView, R.id.chat_list_clear_unread).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearAllUnread();
            }
        });
        llWarming = $(mRootView, R.id.ll_warming);
        // Initial state of the offline warning; later NetworkEvents switch it.
        llWarming.setVisibility(Utils.isNetAvailable() ? View.GONE : View.VISIBLE);
        tvListEmpty = $(mRootView, R.id.tv_list_empty);
        refreshLayout = (RefreshLayout) $(mRootView, R.id.refreshLayout);
        refreshLayout.setEnableLoadMoreWhenContentNotFull(false);
        // Pulling down asks the presenter to refresh and pulling up to load more; the presenter
        // answers through onRefreshFinish, onLoadMoreFinish and setCanLoadMore.
        refreshLayout.setOnMultiPurposeListener(new SimpleMultiPurposeListener() {
            @Override
            public void onRefresh(RefreshLayout layout) {
                mPresenter.refresh();
            }

            @Override
            public void onLoadMore(RefreshLayout layout) {
                mPresenter.loadMore();
            }
        });
        initNotifyList();
        initChatList();
        // Sync status 0 from the conversation service counts as synced; the last argument marks
        // that there is no network.
        titleBar.setSyncState(customTitle(), IMSDK.getService(IMConversationService.class).getSyncStatus() == 0, !Utils.isNetAvailable());
        return mRootView;
    }

    private void initNotifyList() {
        notifyRecyclerView = $(mRootView, R.id.notify_list);
        notifyRecyclerView.setLayoutManager(new IMKitOverLayoutManager(getContext(), notifyRecyclerView));
        notifyRecyclerView.setItemAnimator(new IMKitOverLayoutManager.FlyAnimator(notifyRecyclerView));
        notifyRecyclerView.setNestedScrollingEnabled(false);
        notifyAdapter = new ChatNotifyListAdapter(getContext(), notifyRecyclerView);
        notifyAdapter.setOnItemClickListener(new ChatNotifyListAdapter.OnItemClickListener() {
            @Override
            public void onItemRemove(View view, int position, MsgItem item) {
                // Logs the close with the current unread-service sum, then removes the item from
                // mServiceMessage. Only on success is the presenter given the adapter's remaining
                // item count as the new unread service count.
                notifyAdapter.logCovClick("c_msglist_topmessage_close", item, unreadServiceCount());
                notifyAdapter.removeItem(mServiceMessage, item, new IMResultCallBack() {
                    @Override
                    public void onResult(ErrorCode errorCode, Object result, Exception e) {
                        if (errorCode == ErrorCode.SUCCESS) {
                            mPresenter.setUnreadServiceMsgCount(notifyAdapter.getItemCount());
                        }
                    }
                });
            }

            @Override
            public void onLayoutClick(View view, int position, MsgItem item) {
                notifyAdapter.logCovClick("c_msglist_topmessage", item, unreadServiceCount());
                // Prefers the type id of the whole ServiceMessage and falls back to the item's own
                // service id when showList has supplied none.
                long typeId = mServiceMessage != null ? mServiceMessage.typeID : item.MsgServiceID;
                ChatListUtil.gotoNotifyRN(getContext(), String.valueOf(typeId), item.MsgID, String.valueOf(item.PostTime));
            }
        });
        notifyRecyclerView.setAdapter(notifyAdapter);
    }

    private void initChatList() {
        recyclerView = $(mRootView, R.id.tv_msg_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setNestedScrollingEnabled(false);
        adapter = new MultiTypeAdapter();
        ChatListItemViewBinder itemViewBinder = new ChatListItemViewBinder();
        itemViewBinder.setOnItemClickListener(new ChatListItemViewBinder.OnItemClickListener() {
            @Override
            public void onLayoutClick(View view, ChatListModel item) {
                mPresenter.gotoChatDetail(view, item);
            }

            @Override
            public void onLayoutLongClick(View view, ChatListModel item) {
                ListOperationManager.instance().showOperationWindow(view, item, mPresenter);
            }
        });
        // One model class maps to three binders, and the linker chooses by getType():
        // "message_least_divider" gets the divider, "message_footer" the footer, and anything
        // else, null included, a normal row.
        adapter.register(ChatListModel.class).to(itemViewBinder, new ChatLatestDividerViewBinder(), new ChatListItemFooterViewBinder())
                .withClassLinker(new ClassLinker<ChatListModel>() {
                    @NonNull
                    @Override
                    public Class<? extends ItemViewBinder<ChatListModel, ?>> index(@NonNull ChatListModel model) {
                        if ("message_least_divider".equals(model.getType())) {
                            return ChatLatestDividerViewBinder.class;
                        }
                        return "message_footer".equals(model.getType()) ? ChatListItemFooterViewBinder.class : ChatListItemViewBinder.class;
                    }
                });
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loading dialog is shown from the start and stays until isShowLoadingDialog(false) is
        // called.
        isShowLoadingDialog(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        mPresenter.onResume();
        sendUpdateMessageBoxBroadCast();
    }

    /**
     * Unread notifications are cleared with the chats when there are any.
     */
    private void clearAllUnread() {
        // typeID is narrowed to int here; without a ServiceMessage both arguments are 0.
        int typeId = mServiceMessage != null ? (int) mServiceMessage.typeID : 0;
        mPresenter.clearAllUnread(typeId, unreadServiceCount());
    }

    private int unreadServiceCount() {
        if (mServiceMessage == null) {
            return 0;
        }
        // Sum of three counters, e.g. UnreadCount 2, otherUnreadNumCount 3 and otherUnreadDotCount
        // 1 give 6.
        return mServiceMessage.UnreadCount + mServiceMessage.otherUnreadNumCount + mServiceMessage.otherUnreadDotCount;
    }

    @Override
    public void showList(final List<ChatListModel> newModelList, final ServiceMessage serviceMessage) {
        // Copies the list under its lock on the calling thread, so the adapter gets a snapshot
        // that later edits of newModelList leave unchanged.
        final List<ChatListModel> items = new ArrayList<>();
        if (newModelList != null) {
            synchronized (newModelList) {
                items.addAll(newModelList);
            }
        }
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // All view work, storing mServiceMessage included, happens on the UI thread.
                mServiceMessage = serviceMessage;
                List<MsgItem> notifies = serviceMessage != null ? serviceMessage.Items : null;
                notifyAdapter.setData(serviceMessage != null ? serviceMessage.typeID : 0, notifies);
                // Divider and footer rows are not content: the empty text shows only when there is
                // no real row and no notification, e.g. a list holding only a footer, with no
                // notifies, shows it.
                boolean hasRows = false;
                for (ChatListModel model : items) {
                    if (!"message_least_divider".equals(model.getType()) && !"message_footer".equals(model.getType())) {
                        hasRows = true;
                        break;
                    }
                }
                tvListEmpty.setVisibility(hasRows || !Utils.emptyList(notifies) ? View.GONE : View.VISIBLE);
                adapter.setItems(items);
                // Full rebind: the adapter receives the whole new list each time.
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onRefreshFinish() {
        refreshLayout.finishRefresh(500);
    }

    @Override
    public void onLoadMoreFinish() {
        refreshLayout.finishLoadMore();
    }

    @Override
    public void isShowLoadingDialog(boolean isShowLoading) {
        refreshLoadingDialog(isShowLoading);
    }

    @Override
    public boolean showAfterFilter(IMConversation conversation) {
        // Every conversation passes here; being public and not final, it can be overridden to
        // filter.
        return true;
    }

    @Override
    public void setCanLoadMore(boolean canLoadMore) {
        // The presenter decides whether pulling up can load another page.
        refreshLayout.setEnableLoadMore(canLoadMore);
    }

    @Override
    public void getAllUnReadCount() {
        // The unread count is read from the database off the UI thread; refreshTitleUnRead then
        // posts the title change back.
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                refreshTitleUnRead(CTChatMessageDbStore.instance().unReadCountForUnBlockConversation(null, 100));
            }
        });
    }

    @Override
    public void clearTitleUnread() {
        // Resets the stored count, so the title shows without a number.
        refreshTitleUnRead(0);
    }

    public void refreshTitleUnRead(int count) {
        // Stored before posting, so the runnable reads the latest value when it runs: 150 shows
        // "title(99+)", 7 shows "title(7)", 0 the bare title.
        mListUnReadCount = count;
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = customTitle();
                if (mListUnReadCount > 99) {
                    title = title + "(99+)";
                } else if (mListUnReadCount > 0) {
                    title = title + "(" + mListUnReadCount + ")";
                }
                titleBar.setTitleText(title);
            }
        });
    }

    @Override
    public void refreshTitleSyncStatus(int status) {
        final boolean synced = status == 0;
        // Sets the title directly when already on the main thread and posts it otherwise; either
        // way status 0 means synced.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            titleBar.setSyncState(customTitle(), synced, !Utils.isNetAvailable());
        } else {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    titleBar.setSyncState(customTitle(), synced, !Utils.isNetAvailable());
                }
            });
        }
    }

    @Subscribe
    public void onEvent(NetworkConnectReceiver.NetworkEvent networkEvent) {
        // Events without a status are ignored; any status other than NOT_CONNECTED hides the
        // warning and clears the offline mark.
        if (networkEvent.networkStatus != null) {
            boolean notConnected = networkEvent.networkStatus == NetworkConnectReceiver.NetworkStatus.NOT_CONNECTED;
            titleBar.setSyncState(customTitle(), IMSDK.getService(IMConversationService.class).getSyncStatus() == 0, notConnected);
            llWarming.setVisibility(notConnected ? View.VISIBLE : View.GONE);
        }
    }

    @Subscribe
    public void onEvent(HasReadEvent hasReadEvent) {
        // Reloads the read conversation from the database and hands it to the presenter; events
        // with an empty chat id are dropped.
        if (hasReadEvent != null && !StringUtil.isEmpty(hasReadEvent.chatId)) {
            mPresenter.onConversationChanged(CTChatConversationDbStore.instance().conversationForId(hasReadEvent.chatId));
        }
    }

    @Subscribe
    public void onEvent(PersonRemarkEvent personRemarkEvent) {
        if (personRemarkEvent != null) {
            // The event's uid is used as the conversation id for the lookup.
            mPresenter.onConversationChanged(CTChatConversationDbStore.instance().conversationForId(personRemarkEvent.uid));
        }
    }

    @Subscribe
    public void onEvent(TopConversationEvent topConversationEvent) {
        if (topConversationEvent != null) {
            // Pin changes made elsewhere go straight to the presenter with the conversation id and
            // new pin state.
            mPresenter.topConversationChange(topConversationEvent.id, topConversationEvent.isTop);
        }
    }

    /**
     * Base title text; refreshTitleUnRead and every setSyncState call build on it, so overriding
     * it retitles the whole screen.
     */
    protected String customTitle() {
        return StringResUtil.getString2(R.string.key_im_servicechat_msglist_title);
    }

    public boolean needMessageList() {
        return false;
    }

    protected boolean needNickRecommend() {
        return false;
    }

    @Override
    protected String generatePageCode() {
        return IMChannelUtil.getMessageListTag();
    }

    @Override
    public void onDestroy() {
        // The presenter is stopped and the start manager cleaned before leaving the event bus and
        // calling super.
        mPresenter.onDestroy();
        ChatDetailStartManager.instance(getContext()).clean();
        EventBusManager.unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onBackPressed() {
        // Finishes the hosting activity and reports the press as handled, even when there is no
        // activity.
        if (getActivity() != null) {
            getActivity().finish();
        }
        return true;
    }
}
