package ctrip.android.imkit.pubcov;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;

import ctrip.android.imkit.mbconfig.SpecialCovTag;
import ctrip.android.imkit.pubcov.API.PubCovGet;
import ctrip.android.imkit.pubcov.API.PubCovRemove;
import ctrip.android.imkit.pubcov.API.PubUnreadClear;
import ctrip.android.imkit.pubcov.model.PubCovInfo;
import ctrip.android.imkit.pubcov.model.PubCovModel;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.viewmodel.ChatListModel;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.implus.ai.FakeDataUtil;
import ctrip.android.imlib.sdk.login.IMLoginService;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.SharedPreferencesUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches, caches and tracks pinned public-account conversations. The cache and the pinned ids are
 * stored per account.
 */
public class PubCovManager {

    /**
     * 已置顶的ID
     */
    public static List<String> mTopCovID = new ArrayList<>();

    /**
     * These are fixed when the class loads, so the keys follow whichever account was current then.
     * For example, account "u1" gives "u1cov_center_info". A null account gives
     * "nullcov_center_info".
     */
    private static String currentUid = getCurrentUid();
    public static String COV_INFO_KEY = currentUid + "cov_center_info";
    public static String COV_TOP_KEY = currentUid + "cov_center_top";

    /**
     * Call this after the account changes, before reading the cache, so the keys and pinned ids
     * match the new account.
     */
    public static void parseListParams() {
        currentUid = getCurrentUid();
        COV_INFO_KEY = currentUid + "cov_center_info";
        COV_TOP_KEY = currentUid + "cov_center_top";
        // Reset first, so the previous account's pinned ids don't survive when nothing is stored.
        mTopCovID = new ArrayList<>();
        String cpString = SharedPreferencesUtil.getCPString(COV_TOP_KEY, "");
        if (!TextUtils.isEmpty(cpString)) {
            mTopCovID = JSON.parseArray(cpString, String.class);
        }
    }

    private static String getCurrentUid() {
        return IMSDK.getService(IMLoginService.class).currentAccount();
    }

    /**
     * With isFromCache, a cached result is posted from a worker thread, and the network request is
     * sent anyway. The callback can therefore fire twice, in either order. It is skipped for the
     * cache when nothing is cached.
     */
    public static void sendGetPubCovs(boolean isFromCache, IMResultCallBack<PubCovInfo> callback) {
        if (isFromCache) {
            ThreadUtils.threadWork(new Runnable() {
                @Override
                public void run() {
                    PubCovInfo pubCovInfo = getCachedInfo();
                    if (callback != null && pubCovInfo != null) {
                        callback.onResult(IMResultCallBack.ErrorCode.SUCCESS, pubCovInfo, null);
                    }
                }
            });
        }
        IMHttpClientManager.instance().sendRequest(new PubCovGet.PubCovGetRequest(0L), PubCovGet.PubCovGetResponse.class, new IMResultCallBack<PubCovGet.PubCovGetResponse>() {
            @Override
            public void onResult(ErrorCode errorCode, PubCovGet.PubCovGetResponse response, Exception e) {
                // In test mode, fake data replaces whatever came back.
                if (FakeDataUtil.canGoTestCode()) {
                    errorCode = ErrorCode.SUCCESS;
                    response = PubCovGet.PubCovGetResponse.getFakeData();
                }

                // Only a successful, non-null response overwrites the cache, so a failure keeps
                // the last good copy.
                if (errorCode == ErrorCode.SUCCESS && response != null) {
                    saveCacheResponse(response);
                }
                // The callback still runs on failure, with a null info when there is no response.
                PubCovInfo pubCovInfo = parsePubCovInfo(response);
                if (callback != null) {
                    callback.onResult(errorCode, pubCovInfo, e);
                }
            }
        });

    }

    public static void clearAllPubUnread(IMResultCallBack callback) {
        IMHttpClientManager.instance().sendRequest(new PubUnreadClear.PubUnreadClearRequest(), PubUnreadClear.PubUnreadClearResponse.class, new IMResultCallBack<PubUnreadClear.PubUnreadClearResponse>() {
            @Override
            public void onResult(ErrorCode errorCode, PubUnreadClear.PubUnreadClearResponse pubUnreadClearResponse, Exception e) {
                if (FakeDataUtil.canGoTestCode()) {
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                // In test mode, a random result is posted on the UI thread after
                                // 1000 ms, and the real response is ignored.
                                callback.onResult(Math.random() > 0.5 ? ErrorCode.SUCCESS : ErrorCode.FAILED, null, e);
                            }
                        }
                    }, 1000L);
                    return;
                }
                if (callback != null) {
                    callback.onResult(errorCode, null, e);
                }
            }
        });
    }

    public static PubCovInfo getCachedInfo() {
        return parsePubCovInfo(getCacheResponse());
    }

    /**
     * A null response stores "", which clears the cache. Errors are swallowed.
     */
    private static void saveCacheResponse(PubCovGet.PubCovGetResponse response) {
        try {
            String value = "";
            if (response != null) {
                value = JSON.toJSONString(response);
            }
            SharedPreferencesUtil.put(BaseContextUtil.getApplicationContext(), COV_INFO_KEY, value);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static PubCovGet.PubCovGetResponse getCacheResponse() {
        // A missing entry reads as "". Any parse failure yields null.
        String str = String.valueOf(SharedPreferencesUtil.get(BaseContextUtil.getApplicationContext(), COV_INFO_KEY, ""));
        try {
            return JSON.parseObject(str, PubCovGet.PubCovGetResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static PubCovInfo parsePubCovInfo(PubCovGet.PubCovGetResponse response) {
        if (response == null) {
            return null;
        }
        PubCovInfo pubCovInfo = new PubCovInfo();
        // This can be null when there are no conversations, even though the info itself is
        // non-null.
        pubCovInfo.pubCovList = parsePubList(pubCovInfo, response);
        return pubCovInfo;
    }

    private static List<ChatListModel> parsePubList(PubCovInfo pubCovInfo, PubCovGet.PubCovGetResponse response) {
        if (response == null || Utils.emptyList(response.conversations)) {
            return null;
        }
        if (pubCovInfo == null) {
            pubCovInfo = new PubCovInfo();
        }
        List<ChatListModel> chatListModels = new ArrayList<>();
        ChatListModel chatListModel;
        for (PubCovModel pubCovModel : response.conversations) {
            if (pubCovModel == null) {
                continue;
            }
            chatListModel = new ChatListModel();
            chatListModel.setTop(isPubCovTop(pubCovModel.pubCode));
            chatListModel.setAvatarUrl(pubCovModel.avatar);
            chatListModel.setPartnerId(pubCovModel.pubCode);
            chatListModel.setTitle(pubCovModel.name);
            chatListModel.setCreateTime(String.valueOf(pubCovModel.createTime));
            // Falls back to createTime when no last timestamp is set, i.e. when it is 0 or less.
            if (pubCovModel.lastTimestamp > 0l) {
                chatListModel.setLastActivityTime(String.valueOf(pubCovModel.lastTimestamp));
            } else {
                chatListModel.setLastActivityTime(String.valueOf(pubCovModel.createTime));
            }
            chatListModel.setUnReadCount(pubCovModel.unreadCount);
            chatListModel.setBlock(pubCovModel.isBlock);
            // A dot is shown instead of a count when the server says not to show the count.
            chatListModel.setShowUnreadDot(!pubCovModel.showUnreadCnt);
            chatListModel.setBizType("pub" + pubCovModel.bizType);
            chatListModel.setMessage(pubCovModel.lastMessage);
            chatListModel.setType("pub_conversation");
            chatListModel.setConversationTag(SpecialCovTag.checkCovTag(pubCovModel.bizType));
            chatListModels.add(chatListModel);
            // Runs after the setters, because it reads the flags and count from the finished
            // model.
            pubCovInfo.increaseNotifyUnread(chatListModel.isShowUnreadDot() || chatListModel.isBlock(), chatListModel.getUnReadCount());
        }
        return chatListModels;
    }

    /**
     * The callback runs before the cache is updated, so a cache read made inside the callback
     * still sees the deleted entry.
     */
    public static void deletePubCovInfo(final String pubCode, String operatorCode, final IMResultCallBack callback) {
        IMHttpClientManager.instance().sendRequest(new PubCovRemove.PubCovRemoveRequest(pubCode, operatorCode), PubCovRemove.PubCovRemoveResponse.class, new IMResultCallBack<PubCovRemove.PubCovRemoveResponse>() {
            @Override
            public void onResult(ErrorCode errorCode, PubCovRemove.PubCovRemoveResponse pubCovRemoveResponse, Exception e) {
                if (FakeDataUtil.canGoTestCode()) {
                    errorCode = ErrorCode.SUCCESS;
                }
                if (errorCode == ErrorCode.SUCCESS) {
                    if (callback != null) {
                        callback.onResult(IMResultCallBack.ErrorCode.SUCCESS, null, null);
                    }
                    // The cache is changed only on success, including success forced by test mode.
                    deleteLocalPubCov(pubCode);
                } else {
                    if (callback != null) {
                        callback.onResult(IMResultCallBack.ErrorCode.FAILED, null, e);
                    }
                }
            }
        });
    }

    private static boolean isPubCovTop(String pubCode) {
        if (TextUtils.isEmpty(pubCode)) {
            return false;
        }
        return mTopCovID != null && mTopCovID.contains(pubCode);
    }

    public static void notifyTopChanged(String pubCode, boolean isTopSelected) {
        if (TextUtils.isEmpty(pubCode)) {
            return;
        }
        if (isTopSelected) {
            if (mTopCovID == null) {
                mTopCovID = new ArrayList<>();
            }
            if (!mTopCovID.contains(pubCode)) {
                mTopCovID.add(pubCode);
            }
        } else {
            if (!Utils.emptyList(mTopCovID)) {
                // pubCode is a String, so this removes by value, not by index.
                mTopCovID.remove(pubCode);
            }
        }
        // Every change is persisted immediately.
        saveTopNotify();
    }

    private static void saveTopNotify() {
        // An empty list is stored as "", which parseListParams treats as nothing stored.
        String value = "";
        if (!Utils.emptyList(mTopCovID)) {
            value = JSON.toJSONString(mTopCovID);
        }
        SharedPreferencesUtil.putCPString(COV_TOP_KEY, value);
    }

    public static void deleteLocalPubCov(String pubCode) {
        PubCovGet.PubCovGetResponse response = getCacheResponse();
        if (response == null || Utils.emptyList(response.conversations)) {
            return;
        }
        boolean removeLocal = false;
        for (PubCovModel pubCovModel : response.conversations) {
            if (pubCovModel == null) {
                continue;
            }
            if (TextUtils.equals(pubCode, pubCovModel.pubCode)) {
                // Removing inside the for-each is safe only because the loop breaks right after.
                // Only the first match is removed.
                response.conversations.remove(pubCovModel);
                removeLocal = true;
                break;
            }

        }
        // The cache is rewritten only when an entry was actually removed.
        if (removeLocal) {
            saveCacheResponse(response);
        }
    }
}
