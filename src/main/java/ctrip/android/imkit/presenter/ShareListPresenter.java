/*
 * Loads conversations for a share list in requests whose limit grows by 20, keeping a sorted list
 * without duplicates that is handed to the view after each fetch. refresh clears the list and
 * reloads, while loadMore fetches again with a larger limit; both first copy the list into clones.
 * The share type picks which conversation service call is used. The callback advances the count
 * and tells the view whether more may exist.
 */
package ctrip.android.imkit.presenter;

import android.view.View;

import ctrip.android.imkit.contract.ShareListContract;
import ctrip.android.imkit.fragment.ShareListFragment;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.widget.pulltorefresh.PullToRefreshLayout;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.conversation.IMConversationService;
import ctrip.android.imlib.sdk.model.IMConversation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareListPresenter extends BasePresenter<ShareListContract.View> implements ShareListContract.Presenter {
    public static final int DEFAULT_LOAD_LIMIT = 20;

    private ShareListFragment.ShareType shareType;

    /**
     * Size of the last successful query; each fetch asks for this plus 20, for example 0, then 20,
     * then 40.
     */
    private int currentCount = 0;

    private List<IMConversation> conversationInfos = new ArrayList<>();

    private List<IMConversation> tempConversationInfos = new ArrayList<>();


    public ShareListPresenter(ShareListContract.View view, ShareListFragment.ShareType shareType) {
        super(view);
        this.shareType = shareType;
    }

    @Override
    public void refresh(PullToRefreshLayout pullToRefreshView) {
        // refresh does not reset currentCount, so the reload asks for at least as many rows as are
        // already shown.
        fillTempDataSet();
        conversationInfos.clear();
        getConversations();
    }

    @Override
    public void loadMore(PullToRefreshLayout pullToRefreshView) {
        fillTempDataSet();
        getConversations();

    }

    @Override
    public void onClick(View view, IMConversation info) {
        mView.onClick(view, info);
    }

    private void getConversations() {
        // The limit is a total, not a page: the service is asked for all conversations up to
        // currentCount + 20.
        final int queryLimit = currentCount + DEFAULT_LOAD_LIMIT;
        IMResultCallBack callBack = new IMResultCallBack() {
            @Override
            public void onResult(IMResultCallBack.ErrorCode code, Object result, Exception exception) {
                onConversationsFetched(code,(List)result,exception);
            }
            public void onConversationsFetched(IMResultCallBack.ErrorCode errorCode, List<IMConversation> conversationInfoList, Exception exception) {
                if(errorCode == IMResultCallBack.ErrorCode.SUCCESS && conversationInfoList != null) {

                    // Set only on success, so a failed fetch uses the same limit next time.
                    currentCount = queryLimit;
                    if (conversationInfoList.size() > 0) {
                        addConversationData(conversationInfoList);
                        diffDataSet();
                    }
                    // A full result, for example 40 rows for a limit of 40, means more may exist.
                    boolean hasMore = conversationInfoList.size() == queryLimit;
                    if (hasMore) {
                        // If more exist but the list is still empty, the next larger limit is
                        // fetched at once, without user action.
                        boolean empty = conversationInfos == null || conversationInfos.size() <= 0;
                        if (empty) {
                            getConversations();
                        }
                    }
                    LogUtil.d("ChatListPresenter", "load more conservations!");
                    mView.refreshHeaderAndFooter(hasMore);
                } else {
                    // On failure, the view is told that more may exist.
                    mView.refreshHeaderAndFooter(true);
                }
            }
        };
        if (this.shareType == ShareListFragment.ShareType.TRANSMIT)
            IMSDK.getService
                    (IMConversationService.class).fetchSpecialConversationList(queryLimit, false, callBack);
        else
            IMSDK.getService(IMConversationService.class).fetchConversationList(queryLimit, false, callBack);
    }

    private void addConversationData(List<IMConversation> infos) {
        if (infos != null && infos.size() > 0) {
            int index;
            synchronized (conversationInfos) {
                for (IMConversation conversationInfo : infos) {
                    // indexOf relies on IMConversation equality to replace an existing entry
                    // instead of adding a duplicate.
                    index = conversationInfos.indexOf(conversationInfo);
                    if (index > -1) {
                        conversationInfos.set(index, conversationInfo);
                    } else {
                        conversationInfos.add(conversationInfo);
                    }

                }
                // Sorted by the natural order of IMConversation after each merge.
                Collections.sort(conversationInfos);
            }


        }
    }

    private void diffDataSet() {
        mView.refreshUI(conversationInfos);
    }

    private void fillTempDataSet() {
        tempConversationInfos.clear();
        try {
            // Any clone failure ends the copy silently, leaving a partial copy.
            for (IMConversation conversationInfo : conversationInfos) {
                tempConversationInfos.add(conversationInfo.clone());
            }
        } catch (Exception e) {

        }
    }

}
