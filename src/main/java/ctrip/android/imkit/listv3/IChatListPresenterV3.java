/*
 * Presenter contract for the chat list: lifecycle hooks, paging through refresh and loadMore,
 * unread counters, and per-item actions. ListOperationManager's popup calls deleteMessageInfo,
 * deleteChat and topConversationChange from here.
 */
package ctrip.android.imkit.listv3;

import android.view.View;

import ctrip.android.imkit.contract.BasePresenter;
import ctrip.android.imkit.viewmodel.ChatListModel;
import ctrip.android.imlib.sdk.model.IMConversation;

public interface IChatListPresenterV3 extends BasePresenter {

    void processDataLoad();

    void clean();

    void onResume();

    void onDestroy();

    void loadMore();

    void refresh();

    void setUnreadServiceMsgCount(int count);

    void onConversationChanged(IMConversation con);

    void loadingAll();

    void gotoChatDetail(View view, ChatListModel chatModel);

    void clearAllUnread(int messageType, int filter_unread_all);

    void deleteMessageInfo(View alertView, ChatListModel listModel);

    void deleteChat(View view, ChatListModel chatListModel);

    /**
     * Called after the pin state has been stored or forwarded, with the partner id and the new
     * state.
     */
    void topConversationChange(String partnerId, boolean top);

}
