/*
 * Contract the chat list screen implements: loading and refresh or load-more completion, title
 * unread and sync status, rendering models together with a service message, and a per-conversation
 * filter.
 */
package ctrip.android.imkit.listv3;

import ctrip.android.imkit.contract.BaseView;
import ctrip.android.imkit.messagecenter.v3.model.ServiceMessage;
import ctrip.android.imkit.viewmodel.ChatListModel;
import ctrip.android.imlib.sdk.model.IMConversation;

import java.util.List;

interface ChatListView extends BaseView {

    void getAllUnReadCount();

    void isShowLoadingDialog(boolean isShowLoading);

    void onRefreshFinish();

    void onLoadMoreFinish();

    void clearTitleUnread();

    void refreshTitleSyncStatus(int status);

    void showList(List<ChatListModel> newModelList, ServiceMessage serviceMessage);

    /**
     * Lets the screen decide whether a given conversation passes its current filter.
     */
    boolean showAfterFilter(IMConversation conversation);

    void setCanLoadMore(boolean canLoadMore);

}
