/*
 * Operations a chat list screen calls on its presenter: opening a conversation, paging,
 * pull-to-refresh, deleting, pinning and resuming. In ChatListPresenterV2, clean() removes the
 * conversation listener that the constructor registers, so it belongs in teardown.
 */
package ctrip.android.imkit.listv2;

import android.view.View;

import ctrip.android.imkit.contract.BasePresenter;
import ctrip.android.imkit.viewmodel.ChatListModel;
import ctrip.android.imlib.sdk.model.IMConversation;

public interface IChatListPresenterV2 extends BasePresenter {


    public void gotoChatDetail(View view, ChatListModel chatListModel);

    /**
     * 展示加载更多
     */
    public void loadMore();

    /**
     * 下拉刷新
     */
    public void refresh();

    public void onConversationChanged(IMConversation conversation);

    public void loadingAll();

    /**
     * 删除本地和服务器数据
     */
    public void deleteChat(View view, ChatListModel chatListModel);

    public void deleteMessageInfo(View view, ChatListModel chatListModel);


    public void clean();

    /**
     * 会话置顶
     */
    void topConversationChange(String partnerId, boolean isTop);

    void onResume();
}
