/*
 * Callbacks the chat list presenter drives: it hands over sorted rows with divider positions (-1
 * when a divider is absent), ends refresh and load-more states, asks for unread totals, filters
 * conversations and reports sync status.
 */
package ctrip.android.imkit.listv2;

import ctrip.android.imkit.contract.BaseView;
import ctrip.android.imkit.viewmodel.ChatListModel;
import ctrip.android.imlib.sdk.model.IMConversation;

import java.util.List;

interface ChatListView extends BaseView {

    void showList(List<ChatListModel> chatListModels, int topDividerPosition, int activeDividerPosition, boolean updatePositions);

    void getAllUnReadCount();

    void onRefreshFinish();

    void onLoadMoreFinish();

    boolean showAfterFilter(IMConversation conversation);

    boolean closeSwipeItem();

    void setCanLoadMore(boolean canLoadMore);

    void isShowLoadingDialog(boolean isShow);

    void refreshTitleSyncStatus(int syncStatus);

}
