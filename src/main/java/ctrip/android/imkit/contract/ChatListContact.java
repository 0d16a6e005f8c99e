/*
 * Declares both sides of the chat list screen. The presenter takes user actions and conversation
 * changes and loads data into a PullToRefreshLayout. The view receives the resulting models,
 * footer and dialog state, title sync status and unread count.
 */
package ctrip.android.imkit.contract;

import android.view.View;

import ctrip.android.imkit.viewmodel.ChatListModel;
import ctrip.android.imkit.widget.pulltorefresh.PullToRefreshLayout;
import ctrip.android.imlib.sdk.model.IMConversation;

import java.util.List;

/**
 * View and Presenter pair of the pull-to-refresh chat list that ChatListPresenter drives.
 */
public interface ChatListContact {

    interface IChatListView extends BaseView {

        void gotoChatDetail(View view, ChatListModel model);

        boolean needMessageList();

        boolean needOPStatus();

        /**
         * Per-conversation filter hook that the view answers.
         */
        boolean showAfterFilter(IMConversation conversation);

        void refreshFooter(boolean needLoadMore);

        void refreshDialog(boolean show, boolean isLoading);

        void refreshChatList(List<ChatListModel> data, boolean notify);

        void refreshTitleSyncStatus(int status);

        void getAllUnReadCount();

        void onDeleteConversation(String conversationId);

        boolean closeSwipeItem();

        void back();
    }

    interface IChatListPresenter extends BasePresenter {

        void gotoChatDetail(View view, ChatListModel model);

        /**
         * The three flags select which parts this pass loads: conversations, the header and the
         * unread count.
         */
        void loadingAll(PullToRefreshLayout pullToRefreshLayout, boolean needLoadConv, boolean needLoadHeader,
                        boolean needLoadUnread);

        void refresh(PullToRefreshLayout pullToRefreshLayout);

        void loadMore(PullToRefreshLayout pullToRefreshLayout);

        /**
         * Delete calls take the tapped view together with its row model, as gotoChatDetail does.
         */
        void deleteChat(View view, ChatListModel model);

        void deleteMessageInfo(View view, ChatListModel model);

        void onConversationChanged(IMConversation conversation);

        void topConversationChange(String partnerId, boolean isTop);

        void back(View view);

        void clean();
    }
}
