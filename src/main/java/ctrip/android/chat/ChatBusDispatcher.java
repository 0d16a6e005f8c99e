/*
 * Routes string event names such as "chat/send_message", matched without regard to case, to IM SDK
 * services, the local user store, the recording manager or the audio player. Arguments arrive as a
 * positional Object array whose layout differs per event. Slot 0 always holds a platform string
 * that is read but never passed on. Queries that have a synchronous answer return it directly. The
 * other events deliver results through a callback taken from the array, and dispatchBusJob returns
 * null for them. withBlocked wraps conversation-list callbacks so that blocked conversations are
 * removed unless the caller asks for them.
 */
package ctrip.android.chat;

import android.content.Context;
import android.text.TextUtils;

import ctrip.android.imkit.manager.RecordManager;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMAudioPalyCallBack;
import ctrip.android.imlib.sdk.callback.IMAudioRecordCallBack;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.callback.IMResultCallBack.ErrorCode;
import ctrip.android.imlib.sdk.callback.IMSendMessageCallBack;
import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.conversation.IMConversationService;
import ctrip.android.imlib.sdk.db.store.CTChatUserInfoDbStore;
import ctrip.android.imlib.sdk.group.IMGroupService;
import ctrip.android.imlib.sdk.manager.IMConversationManager;
import ctrip.android.imlib.sdk.model.IMConversation;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMUserInfo;
import ctrip.android.imlib.sdk.msg.IMChatService;
import ctrip.android.imlib.sdk.support.audio.CTChatPlayerManager;
import ctrip.android.imlib.sdk.user.IMUserService;
import ctrip.android.imlib.sdk.utils.LogUtils;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 处理业务请求
 */
public class ChatBusDispatcher {

    /**
     * Returns a value only for get_user_info, get_group_member, get_group_info, get_conversation
     * and delete_message when their checks pass; every other path returns null. A null or empty
     * event name does no work. An unknown event name only logs. A wrong type, or an array shorter
     * than an event expects, throws ClassCastException or ArrayIndexOutOfBoundsException. The
     * catch below absorbs these, so the caller sees null and no callback.
     */
    public static Object dispatchBusJob(final Context context, String eventName, final Object... params) {
        LogUtils.d("enter doBusJob method; bizName = " + eventName);
        // A null params array skips logging only; each branch below repeats its own null checks.
        if (params != null) {
            for (Object o : params) {
                LogUtils.d("enter doBusJob method; param = " + o);
            }
        }
        if (!TextUtils.isEmpty(eventName)) {
            try {
                //发消息
                if ("chat/send_message".equalsIgnoreCase(eventName)) {
                    // Only slots 0 and 1 are checked. Slot 2 is cast and passed on as it is, so a
                    // null send callback reaches sendMessage unchanged.
                    if (params != null && params[0] != null && params[1] != null) {
                        String platform = (String) params[0];
                        IMMessage messageSendAction = (IMMessage) params[1];
                        IMSendMessageCallBack sendCallback = (IMSendMessageCallBack) params[2];
                        // The outcome of the send arrives through the callback, and this method
                        // returns null straight away.
                        IMSDK.getService(IMChatService.class).sendMessage(messageSendAction, sendCallback);
                    }
                } else if ("chat/get_user_info".equalsIgnoreCase(eventName)) {
                    //查询用户信息
                    //用户信息同步
                    if (params != null && params[0] != null && params[1] != null) {
                        String platform = (String) params[0];
                        String userID = (String) params[1];
                        // Synchronous lookup, so the user info object (possibly null) becomes the
                        // return value of dispatchBusJob.
                        return IMSDK.getService(IMUserService.class).userInfo(userID);
                    }
                } else if ("chat/get_user_info_asyn".equalsIgnoreCase(eventName)) {
                    //查询用户信息
                    //用户信息异步
                    if (params != null && params.length >= 3 &&
                            !TextUtils.isEmpty((String) params[1]) && params[2] != null) {
                        String platform = (String) params[0];
                        final String userID = (String) params[1];
                        final IMResultCallBack imResultCallBack = (IMResultCallBack) params[2];
                        // The locally stored user is tried first. Only on a miss does
                        // fetchUserInfos go to the user service, and then the answer arrives later
                        // through the anonymous callback.
                        IMUserInfo userInfo = CTChatUserInfoDbStore.instance().userForID(userID);
                        if (userInfo == null) {
                            IMSDK.getService(IMUserService.class).fetchUserInfos(userID, new IMResultCallBack() {
                                @Override
                                public void onResult(ErrorCode errorCode, Object result, Exception exception) {
                                    // The fetched result is cast to IMUserInfo before the fallback
                                    // logic sees it.
                                    fillDefaultUserInfoAndCallback(errorCode, (IMUserInfo) result, exception);
                                }

                                // Replaces a null user with a placeholder that has a fixed default
                                // avatar, the requested userID and a nickname made by
                                // StringUtil.encryptUID from that id. It always reports SUCCESS
                                // and passes no exception, so the caller's callback never sees the
                                // errorCode or exception from the fetch.
                                public void fillDefaultUserInfoAndCallback(ErrorCode errorCode, IMUserInfo userInfo,
                                                                           Exception e) {
                                    if (userInfo == null) {
                                        userInfo = new IMUserInfo();
                                        String defaultAvatar = "drawable://1459748926";
                                        userInfo.setPortraitUrl(defaultAvatar);
                                        userInfo.setUserID(userID);
                                        userInfo.setNick(StringUtil.encryptUID(userID));
                                    }
                                    // The fallback runs only for a null result; a non-null user is
                                    // passed on as returned, even if an error code came with it.
                                    imResultCallBack.onResult(ErrorCode.SUCCESS, userInfo, null);
                                }
                            });
                        } else {
                            // On a cache hit the callback runs at once, on the caller's thread,
                            // before dispatchBusJob returns.
                            imResultCallBack.onResult(ErrorCode.SUCCESS, userInfo, null);
                        }
                    }
                }  else if ("chat/get_group_member_async".equalsIgnoreCase(eventName)) {
                    // Slot 3, the callback, is not null-checked here. The ids arrive as groupID in
                    // slot 1 and userID in slot 2, but fetchGroupMember takes userID first, so the
                    // two are swapped in the call.
                    if (params != null && params[0] != null && params[1] != null && params[2] != null) {
                        String platform = (String) params[0];
                        String groupID = (String) params[1];
                        String userID = (String) params[2];
                        IMResultCallBack imResultCallBack = (IMResultCallBack) params[3];
                        IMSDK.getService(IMGroupService.class).fetchGroupMember(userID, groupID, imResultCallBack);
                    }
                } else if ("chat/get_group_member".equalsIgnoreCase(eventName)) {
                    if (params != null && params[0] != null && params[1] != null) {
                        String platform = (String) params[0];
                        String groupID = (String) params[1];
                        String userID = (String) params[2];
                        // Same argument order as the async variant: the user id comes before the
                        // group id, the reverse of their slot order.
                        return IMSDK.getService(IMGroupService.class).groupMember(userID, groupID);
                    }
                }
                //查询群信息
                else if ("chat/get_group_info".equalsIgnoreCase(eventName)) {
                    if (params != null && params[0] != null && params[1] != null) {
                        String platform = (String) params[0];
                        String groupID = (String) params[1];
                        // Synchronous group lookup by id; its result becomes the return value.
                        return IMSDK.getService(IMGroupService.class).groupInfoById(groupID);
                    }
                }
                //异步查询群信息
                else if ("chat/get_group_info_async".equalsIgnoreCase(eventName)) {
                    if (params != null && params[0] != null && params[1] != null) {
                        String platform = (String) params[0];
                        String groupID = (String) params[1];
                        IMResultCallBack imResultCallBack = (IMResultCallBack) params[2];
                        // Asynchronous counterpart; the group info arrives through the callback in
                        // slot 2, and this method returns null.
                        IMSDK.getService(IMGroupService.class).fetchGroupInfo(groupID, imResultCallBack);
                    }
                }
                //查询指定会话的消息未读数
                else if ("chat/get_unread_message_count".equalsIgnoreCase(eventName)) {
                    if (params != null && params[0] != null && params[1] != null) {
                        String platform = (String) params[0];
                        ConversationType conversationType = (ConversationType) params[1];
                        String conversationId = (String) params[2];
                        IMResultCallBack imResultCallBack = (IMResultCallBack) params[3];
                        // The count is computed synchronously from the conversation id alone, and
                        // the callback in slot 3 is then invoked at once with SUCCESS on the
                        // caller's thread.
                        int count = IMSDK.getService(IMConversationService.class).unReadMessageCountInConversation(conversationId);
                        imResultCallBack.onResult(ErrorCode.SUCCESS, count, null);
                    }
                }
                //查询所有消息的消息未读数
                else if ("chat/get_all_unread_message_count".equalsIgnoreCase(eventName)) {
                    if (params != null && params[0] != null && params[1] != null) {
                        String platform = (String) params[0];
                        IMResultCallBack imResultCallBack = (IMResultCallBack) params[1];
                        int count = IMSDK.getService(IMConversationService.class).allUnreadMessageCount(true);
                        // Like the per-conversation count, the total is handed to the callback
                        // before dispatchBusJob returns.
                        imResultCallBack.onResult(ErrorCode.SUCCESS, count, null);
                    }
                }
                //查询所有消息的消息未读数(除去设置为消息免打扰的)
                else if ("chat/get_all_unread_message_count_for_unblock_conv".equalsIgnoreCase(eventName)) {
                    if (params != null && params[0] != null && params[1] != null) {
                        String platform = (String) params[0];
                        IMResultCallBack imResultCallBack = (IMResultCallBack) params[1];
                        String type = (String) params[2];
                        // Slot 3 must hold an Integer, which is unboxed here. Slot 2 is the type
                        // string given to the count query.
                        int sdkurl = (int) params[3];
                        int count = IMSDK.getService(IMConversationService.class).allUnreadMessageCountWithoutBlock(type, sdkurl);
                        imResultCallBack.onResult(ErrorCode.SUCCESS, count, null);
                    }
                }
                //分页加载会话
                else if ("chat/load_conversations_by_page".equalsIgnoreCase(eventName)) {
                    if (params != null && params[0] != null && params[1] != null) {
                        String platform = (String) params[0];
                        ConversationType conversationType = (ConversationType) params[1];
                        // Slot 2 is unboxed from Boolean and decides, through withBlocked, whether
                        // blocked conversations reach the caller.
                        boolean includeBlocked = (Boolean) params[2];
                        int pageIndex = (int) params[3];
                        String uid = (String) params[4];
                        IMResultCallBack imResultCallBack = (IMResultCallBack) params[5];
                        // Loads one page, pageIndex, of conversations for uid. The page goes to
                        // the caller's callback, filtered first unless includeBlocked is true.
                        IMConversationManager.instance().fetchConversationList(uid, pageIndex, true, withBlocked(includeBlocked, imResultCallBack));
                    }
                }
                //根据会话id获取会话
                else if ("chat/get_conversation".equalsIgnoreCase(eventName)) {
                    if (params != null && params[0] != null && params[1] != null) {
                        String platform = (String) params[0];
                        ConversationType type = (ConversationType) params[1];
                        String sessionId = (String) params[2];
                        IMResultCallBack callBack = (IMResultCallBack) params[3];
                        // Returns the conversation found for the session id in slot 2 directly; no
                        // callback is invoked on this path.
                        return IMSDK.getService(IMConversationService.class).converstaionInfo(sessionId, false);
                    }
                }
                //异步查询会话列表
                else if ("chat/get_conversations_by_type".equalsIgnoreCase(eventName)) {
                    if (params != null && params[0] != null && params[1] != null) {
                        String platform = (String) params[0];
                        ConversationType conversationType = (ConversationType) params[1];
                        boolean includeBlocked = (boolean) params[2];
                        IMResultCallBack imResultCallBack = (IMResultCallBack) params[3];
                        // Same filtering rule as paged loading: with includeBlocked false, only
                        // conversations whose getIsBlock() is false reach the callback.
                        IMSDK.getService(IMConversationService.class).fetchConversationList(0, true, withBlocked(includeBlocked, imResultCallBack));
                    }
                }
                //异步查询会话列表
                else if ("chat/get_conversations".equalsIgnoreCase(eventName)) {
                    if (params != null && params[0] != null && params[1] != null) {
                        String platform = (String) params[0];
                        boolean includeBlocked = (boolean)params[1];
                        IMResultCallBack imResultCallBack = (IMResultCallBack) params[2];
                        // includeBlocked is passed both to the service query and to withBlocked,
                        // so a false value also makes the wrapper filter the list.
                        IMSDK.getService(IMConversationService.class).fetchConversationList(20, includeBlocked, withBlocked(includeBlocked, imResultCallBack));
                    }
                }
                //异步查询会话列表
                else if ("chat/get_conversations_callback".equalsIgnoreCase(eventName)) {
                    if (params != null && params[0] != null && params[1] != null) {
                        String platform = (String) params[0];
                        IMResultCallBack imResultCallBack = (IMResultCallBack) params[1];
                        // This variant hands the caller's callback straight to the service, with
                        // no withBlocked wrapping.
                        IMSDK.getService(IMConversationService.class).fetchConversationList(20, true, imResultCallBack);
                    }
                }
                //在IO线程读取历史消息
                else if ("chat/get_messages".equalsIgnoreCase(eventName)) {
                    // The history read is moved to an IO thread, and dispatchBusJob returns null
                    // before it starts. The catch below does not cover code running inside this
                    // Runnable, so a failing cast here is not caught by dispatchBusJob. The params
                    // array is captured as it is when the Runnable runs.
                    ThreadUtils.runOnIO(new Runnable() {
                        @Override
                        public void run() {
                            if (params != null && params[0] != null && params[1] != null) {
                                String platform = (String) params[0];
                                ConversationType conversationType = (ConversationType) params[1];
                                String conversationId = (String) params[2];
                                int count = (int) params[3];
                                IMMessage iMMessage = (IMMessage) params[4];
                                IMResultCallBack imResultCallBack = (IMResultCallBack) params[5];
                                // Passes the message from slot 4, the count from slot 3 and the
                                // callback to the history fetch for the conversation in slot 2.
                                IMSDK.getService(IMConversationService.class).fetchHistoryMessagesInConversation(conversationId, iMMessage, count, imResultCallBack);
                            }
                        }
                    });

                }
                //拉取最新的消息
                else if ("chat/pull_messages".equalsIgnoreCase(eventName)) {
                    if (params != null && params[0] != null && params[1] != null) {
                        String platform = (String) params[0];
                        //会话的id
                        String conversationId = (String) params[1];
                        // Requests the latest 20 messages with a null callback, so nothing is
                        // reported back to the caller of this event.
                        IMSDK.getService(IMConversationService.class).fetchLatestMessagesInConversation(conversationId, 20, null);
                    }
                }
                //删除单条数据IMMessage
                else if ("chat/delete_message".equalsIgnoreCase(eventName)) {
                    if (params != null && params[0] != null && params[1] != null) {
                        String platform = (String) params[0];
                        IMMessage iMMessage = (IMMessage) params[1];
                        // Returns the result of deleteMessage as the value of dispatchBusJob.
                        return IMSDK.getService(IMConversationService.class).deleteMessage(iMMessage);
                    }
                } else if ("chat/prepare_record".equalsIgnoreCase(eventName)) {
                    if (params != null && params[0] != null && params[1] != null) {
                        String platform = (String) params[0];
                        IMAudioRecordCallBack callback = (IMAudioRecordCallBack) params[1];
                        // The RecordManager instance is obtained for the given context and is
                        // handed the callback that reports recording events.
                        RecordManager.getInstance(context).prepareAudio(context, callback);
                    }
                } else if ("chat/want_to_cancel_record".equalsIgnoreCase(eventName)) {
                    // This and the other recording-control events below need only slot 0 to be
                    // non-null, and they act on the RecordManager instance obtained for the same
                    // context.
                    if (params != null && params[0] != null) {
                        String platform = (String) params[0];
                        RecordManager.getInstance(context).wantToCancelRecordDialog(context);
                    }
                } else if ("chat/finish_record".equalsIgnoreCase(eventName)) {
                    if (params != null && params[0] != null) {
                        String platform = (String) params[0];
                        RecordManager.getInstance(context).finishRecord(context);
                    }
                } else if ("chat/is_recording".equalsIgnoreCase(eventName)) {
                    if (params != null && params[0] != null) {
                        String platform = (String) params[0];
                        RecordManager.getInstance(context).recordingDialog(context);
                    }
                } else if ("chat/cancle_record".equalsIgnoreCase(eventName)) {
                    if (params != null && params[0] != null) {
                        String platform = (String) params[0];
                        RecordManager.getInstance(context).cancelRecord(context);
                    }
                } else if ("chat/audio_play".equalsIgnoreCase(eventName)) {
                    // Playback needs a non-null url and callback; the pause, resume, stop and
                    // release events below need only slot 0.
                    if (params != null && params[0] != null && params[1] != null && params[2] != null) {
                        //platform
                        String platform = (String) params[0];
                        //audio url
                        String url = (String) params[1];
                        //audio callback
                        IMAudioPalyCallBack callback = (IMAudioPalyCallBack) params[2];

                        // Playback and its controls all go through the CTChatPlayerManager
                        // instance obtained for the context, which gives them one player to act
                        // on.
                        CTChatPlayerManager.getInstance(context).play(url, callback);
                    }
                } else if ("chat/audio_pause".equalsIgnoreCase(eventName)) {
                    if (params != null && params[0] != null) {
                        String platform = (String) params[0];
                        CTChatPlayerManager.getInstance(context).pause();
                    }
                } else if ("chat/audio_resume".equalsIgnoreCase(eventName)) {
                    if (params != null && params[0] != null) {
                        String platform = (String) params[0];
                        CTChatPlayerManager.getInstance(context).resume();
                    }
                } else if ("chat/audio_stop".equalsIgnoreCase(eventName)) {
                    if (params != null && params[0] != null) {
                        String platform = (String) params[0];
                        CTChatPlayerManager.getInstance(context).stop();
                    }
                } else if ("chat/audio_release".equalsIgnoreCase(eventName)) {
                    if (params != null && params[0] != null) {
                        String platform = (String) params[0];
                        CTChatPlayerManager.getInstance(context).release();
                    }
                }
            } catch (Exception e) {
                // Any exception thrown while dispatching is printed and swallowed, so control
                // falls through to return null.
                e.printStackTrace();
            }
        }
        // Reached by every asynchronous event, by every failed argument check and after any caught
        // exception.
        return null;
    }

    /**
     * Hands a conversation list on without its blocked conversations unless includeBlocked is set.
     */
    private static IMResultCallBack<List<IMConversation>> withBlocked(boolean includeBlocked, final IMResultCallBack<List<IMConversation>> callBack) {
        // No wrapper is needed when blocked conversations are wanted, or when there is no callback
        // to deliver to.
        if (includeBlocked || callBack == null) {
            return callBack;
        }
        return new IMResultCallBack<List<IMConversation>>() {
            @Override
            public void onResult(ErrorCode errorCode, List<IMConversation> result, Exception exception) {
                // A null list is passed on unchanged, along with the original error code and
                // exception.
                if (result != null) {
                    List<IMConversation> unblocked = new ArrayList<IMConversation>();
                    for (IMConversation conversation : result) {
                        // Example: a result of [A blocked, B, C blocked] becomes [B]. The order of
                        // the remaining conversations is kept.
                        if (!conversation.getIsBlock()) {
                            unblocked.add(conversation);
                        }
                    }
                    result = unblocked;
                }
                callBack.onResult(errorCode, result, exception);
            }
        };
    }

}
