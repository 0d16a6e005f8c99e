/*
 * Serves the HTTP side of the chat facade. It keeps cross-process lists of message and
 * conversation observers and hands them to the conversation, message and sync singletons, so
 * pulled data reaches every registered client. A message pull first looks up the conversation and
 * its sync record to decide whether to pull and from which timestamp, then dispatches by
 * conversation type. A conversation delete removes it on the server before touching local records
 * and reports the result through a callback.
 */
package com.ctrip.im.service;

import android.os.RemoteCallbackList;

import com.ctrip.im.orm.GroupMessageRecord;
import com.ctrip.im.orm.GroupRecord;
import com.ctrip.im.orm.UserMessageRecord;
import com.ctrip.im.service.aidl.ICallBack;
import com.ctrip.im.service.aidl.IChatMessageObserver;
import com.ctrip.im.service.aidl.IConversationObserver;
import com.ctrip.im.syscfg.SyncDataTimestampInfo;
import com.ctrip.im.utils.CommonUtil;
import com.ctrip.im.utils.ConversationManager;
import com.ctrip.im.utils.MessageManager;
import com.ctrip.im.utils.SyncDataManager;

import org.jivesoftware.smack.util.LogUtils;

/**
 * 入口类IXmppFacade的adapter类
 * 
 * */
public class HttpConnectionAdapter{

    /**
     * RemoteCallbackList holds AIDL callbacks and drops any whose hosting process dies.
     */
    private final RemoteCallbackList<IChatMessageObserver> messageObservers = new RemoteCallbackList<IChatMessageObserver>();
    private final RemoteCallbackList<IConversationObserver> convObservers = new RemoteCallbackList<IConversationObserver>();

    public void setOnReceiveMessageListener(IChatMessageObserver messageObserver) {
    	// The list check always passes because the fields are final and initialized; only a null
    	// observer is skipped.
    	if(messageObservers != null && messageObserver != null) {
    		messageObservers.register(messageObserver);
    	}
	}
	
	public void removeOnReceiveMessageListener(IChatMessageObserver messageObserver) {
		if(messageObservers != null && messageObserver != null) {
			messageObservers.unregister(messageObserver);
		}
	}

	public void setConversationObserver(IConversationObserver conversationObserver) {
    	if(convObservers != null && conversationObserver != null) {
    		convObservers.register(conversationObserver);
    	}
	}
	
	public void removeConversationObserver(IConversationObserver conversationObserver) {
		if(convObservers != null && conversationObserver != null) {
			convObservers.unregister(conversationObserver);
		}
	}
	
	/**
	 * 拉取对话列表信息
	 * */
	public void pullConversationInfos(boolean isCover, int count) {
		ConversationManager.getInstance().pullConversationFromServer(convObservers, messageObservers, isCover,count);
	}	
	/**
	 * 异步拉取消息列表（会话详情消息）
	 * @param conversationId
	 * */
	public void pullMessages(String conversationId) {
		CTConversationInfo conversationInfo = ConversationManager.getInstance().queryConversationFromDB(conversationId);
		// An unknown conversation id gives null, and the call then does nothing.
		if (conversationInfo != null) {
			long lastTimestamp = 0L;
			SyncDataTimestampInfo timestampInfo = SyncDataManager.getInstance().getDataTimestampInfo(conversationInfo.getId());
			if(timestampInfo != null) {
				String lastTimestampServer = timestampInfo.getTimestamp();
			
				String lastSyncTime = timestampInfo.getLastSyncTime();
				//如果拉取消息发现在时间间隔范围内(目前是15秒)拉取过则不拉取
				if (!SyncDataManager.getInstance().isAfterMinSyncTime(lastSyncTime,15000L)) {
					return;
				}
				// The stored server timestamp becomes the start point; if there is no sync record,
				// or the record yields 0, the value from getTimestampBefore14 is used instead.
				lastTimestamp = SyncDataManager.getInstance().getLastSyncTimestampServer(lastTimestampServer);
			}
			if (lastTimestamp == 0L) {
				lastTimestamp = SyncDataManager.getInstance().getTimestampBefore14();
			}
			// Only the types groupchat and chat are pulled; any other type string does nothing.
			if("groupchat".equals(conversationInfo.getType())) {
				MessageManager.getInstance().pullAsyncGroupMessagesByConversation(conversationInfo, lastTimestamp, messageObservers, convObservers);
			} else if ("chat".equals(conversationInfo.getType())) {
				MessageManager.getInstance().pullAsyncMessagesByConversation(conversationInfo, lastTimestamp, messageObservers, convObservers);
			}
		}
	}
	
	/**
	 * 删除会话方法
	 * 
	 * @param conversationId 会话Id
	 * @param cb 回调接口
	 * */
	public void delConversation(String conversationId, final ICallBack cb) {
		// Any exception is reported to cb through onFailure.
		try {
			CTConversationInfo conv = ConversationManager.getInstance().queryConversationFromDB(conversationId);
			// The remote delete runs first and must succeed before anything local is deleted, so a
			// network failure leaves local data as it was and reports del network fail.
			boolean delRemote = ConversationManager.getInstance().delRemoteConversationFromNetSync(conversationId);
			if(delRemote) {
				// conv is dereferenced only after a successful remote delete; if conv is null at
				// that point the call throws, and the catch reports del conversation fail.
				if("groupchat".equals(conv.getType())) {
					GroupMessageRecord.deleteGroupMessageRecord(CommonUtil.getContext(), conv.getOwnerId(), conv.getPartnerId());
					// 如果存在该群组,删除该群组
					GroupRecord.deleteGroupInfo(CommonUtil.getContext(),conv.getPartnerId());
				} else if ("chat".equals(conv.getType())) {
					UserMessageRecord.deleteMessageRecord(CommonUtil.getContext(), conv.getOwnerId(), conv.getPartnerId());
				}
				// The conversation row is removed after its message records, and this result alone
				// decides between onSuccess and onFailure.
				boolean delLocal = ConversationManager.getInstance().reqDelRemoteConversationFromDB(conversationId);
				if(delLocal) {
					cb.onSuccess();
				} else {
					cb.onFailure("del local db fail");
				}
			} else {
				cb.onFailure("del network fail");
			}
		} catch (Exception e) {
			// If the callback itself throws here, that exception is dropped so that nothing
			// escapes to the caller.
			try {
				cb.onFailure("del conversation fail");
			} catch (Exception ignored) {
			}
		}
	}
	
	/**
	 * 注销方法
	 * */
	public void logout() {
		LogUtils.d("HttpConnectionAdapter; enter logout method");
		// Destroys the three singletons; the observer lists held here are kept.
		ConversationManager.destroy();
		MessageManager.destroy();
		SyncDataManager.destroy();
	}
	
}
