package ctrip.android.imkit.presenter;

import ctrip.android.imkit.contract.BaseView;
import ctrip.android.imlib.sdk.model.IMConversation;

/**
 * View contract paired with IBaseListPresenter, through which the presenter reports loading and
 * paging state back to the screen.
 */
public interface IBaseListView extends BaseView {

    boolean showAfterFilter(IMConversation imConversation);

    void onRefreshFinish();

    void onLoadMoreFinish();

    void isShowLoadingDialog(boolean isShow);

    void setCanLoadMore(boolean loadMore);

    void refreshTitleSyncStatus(int state);

    void getAllUnReadCount();

    boolean needMessageList();

    /**
     * Takes three separate flags, one each for the conversation, contactor and public account
     * lists.
     */
    void clearTitleUnread(boolean isConversationListOn,
                          boolean isContactorListOn, boolean isPublicAccountListOn);
}
