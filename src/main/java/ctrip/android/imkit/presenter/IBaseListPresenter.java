package ctrip.android.imkit.presenter;

import android.view.View;

import ctrip.android.imkit.contract.BasePresenter;
import ctrip.android.imkit.viewmodel.ChatListModel;
import ctrip.android.imlib.sdk.model.IMConversation;

/**
 * Presenter contract for a conversation list screen. Methods that take a View also take the
 * ChatListModel of the row being acted on.
 */
public interface IBaseListPresenter extends BasePresenter {

    void onResume();

    void refresh();

    void loadMore();

    void clean();

    void deleteChat(View v, ChatListModel chatListModel);

    void deleteMessageInfo(View v, ChatListModel chatListModel);

    void topConversationChange(String partnerId, boolean isTop);

    void deletePubCovInfo(View v, ChatListModel chatListModel);

    void gotoChatDetail(View v, ChatListModel c);

    void loadingAll();

    void onDestroy();

    void onConversationChanged(IMConversation conversation);

    void processDataLoad();
}
