/*
 * Stores chat messages in a local database and reads them back, using the message DAO from the
 * inherited writable and readable database accessors. On the write path, a CTChatMessage is first
 * turned into a Message row by insertionRecordForMessage. insertMessageWithEntity then updates or
 * inserts that row, matched by local ID or by message ID. On the read path, query results go
 * through chatMessageFromEntity and are tagged as group or single chat from the conversation
 * store. Most reads and writes lowercase the conversation ID, while the DelFlag (soft delete) and
 * NeedSync (sync boundary) columns link deletion with paged loading; failures are caught and
 * turned into null, false or zero.
 */
package ctrip.android.imlib.framework.chatdb.store;

import android.text.TextUtils;

import ctrip.android.imlib.chatenum.ConversationType;
import ctrip.android.imlib.chatenum.MessageDirection;
import ctrip.android.imlib.chatenum.MessagePlayStatus;
import ctrip.android.imlib.chatenum.MessageReceivedStatus;
import ctrip.android.imlib.chatenum.MessageSendStatus;
import ctrip.android.imlib.chatenum.MessageStatus;
import ctrip.android.imlib.sdk.db.dao.MessageDao;
import ctrip.android.imlib.sdk.db.entity.Message;
import ctrip.android.imlib.model.CTChatAudioMessage;
import ctrip.android.imlib.model.CTChatMessageContent;
import ctrip.android.imlib.model.CTConversationInfo;
import ctrip.android.imlib.service.CTChatMessage;
import ctrip.android.imlib.utils.CTChatMessageUtil;
import ctrip.android.imlib.utils.LogUtils;
import ctrip.foundation.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天消息数据库
 */
public class CTChatMessageDbStore extends CTChatDbStoreTool {
	/**
	 * Marked volatile so the double-checked locking in instance() never hands another thread a
	 * store that is only partly built.
	 */
	private static volatile CTChatMessageDbStore messageDbStore = null;

	/**
	 * The unlocked null check keeps later calls fast, and the second check inside the lock stops
	 * two racing threads from each creating a store.
	 */
	public static CTChatMessageDbStore instance() {
		if (messageDbStore == null) {
			synchronized (CTChatMessageDbStore.class) {
				if (messageDbStore == null) {
					messageDbStore = new CTChatMessageDbStore();
				}
			}
		}
		return messageDbStore;
	}

	/**
	 * Returns null when the message is null or has an empty partner JID, and
	 * insertMessageWithEntity ignores a null. The status column depends on direction. An incoming
	 * message stores PLATED or NORMAL from its play status, and an outgoing one stores ERROR,
	 * SENDING or SENT from its send status. The timestamp is the received time for incoming
	 * messages and the sent time for outgoing ones.
	 */
	private Message insertionRecordForMessage(CTChatMessage message) {
		Message rMessage = null;
		if (message != null && !TextUtils.isEmpty(message.getPartnerJId())) {
			rMessage = new Message();
			rMessage.setLocalID(message.getLocalId());
			if (message.getMessageDirection() == MessageDirection.RECEIVE) {
				rMessage.setStatus(message.getPlayStatus() == MessagePlayStatus.PLAY ?
						MessageStatus.PLATED.getValue() : MessageStatus.NORMAL.getValue());
				rMessage.setTimestamp(message.getReceivedTime());
			} else {
				// Any send status other than ERROR, SENDING or SENT falls through to 0;
				// chatMessageFromEntity later reads that 0 back as SENT.
				rMessage.setStatus(message.getSendStatus() == MessageSendStatus.ERROR ?
						MessageStatus.ERROR.getValue() : message.getSendStatus() == MessageSendStatus.SENDING ?
						MessageStatus.SENDING.getValue() : message.getSendStatus() == MessageSendStatus.SENT ?
						MessageStatus.SENT.getValue() : 0);
				rMessage.setTimestamp(message.getSentTime());
			}
			rMessage.setMessageID(message.getMessageId());
			// The conversation ID is lowercased so that the lowercasing queries below find the
			// row, while MsgTo keeps the partner JID in its original case.
			rMessage.setConversationID(message.getPartnerJId().toLowerCase());
			rMessage.setIoType(message.getMessageDirection().getValue());
			rMessage.setIsRead(message.getReceivedStatus().getValue());
			rMessage.setMsgBody(CTChatMessageUtil.getChatMessageBodyByCTChatMessage(message, false));
			rMessage.setMsgFrom(message.getSenderJId());
			rMessage.setMsgTo(message.getPartnerJId());
			rMessage.setThreadID(message.getThreadId());
			rMessage.setMsgType(CTChatMessageUtil.getCTChatMessageType(message));
			// A new row starts as not deleted and not needing sync. When the row already exists,
			// insertMessageWithEntity replaces both flags with the stored values.
			rMessage.setDelFlag(0);
			rMessage.setNeedSync(0);
		}
		return rMessage;
	}


	/**
	 * Updates the row if it exists, otherwise inserts it. The lookup key is the local ID when it
	 * is set and not "-1"; otherwise it is the message ID. If both are empty or "-1", nothing is
	 * written. unique() throws when more than one row matches, and the catch below then swallows
	 * the error, so nothing is written in that case either.
	 */
	public void insertMessageWithEntity(Message message) {
		if (message != null) {
			try {
				// 已经存在这条消息,则更新状态，否则插入
				MessageDao messageDao = getOpenWritableDb().getMessageDao();
				MessageDao messageDaoRead = getOpenReadableDb().getMessageDao();
				Message queryResult = null;
				String messageId = message.getMessageID();
				String localId = message.getLocalID();
				// Example: localId "-1" and messageId "m5" mean the row is looked up by MessageID
				// "m5"; localId "L7" means the lookup uses LocalID "L7" whatever the message ID
				// is.
				if (TextUtils.isEmpty(localId) || "-1".equalsIgnoreCase(localId)) {
					if (TextUtils.isEmpty(messageId) || "-1".equalsIgnoreCase(messageId)) {
						return;
					}
					queryResult = messageDaoRead.queryBuilder().where(MessageDao.Properties.MessageID
							.eq(message.getMessageID())).unique();
				} else {
					queryResult = messageDaoRead.queryBuilder().where(MessageDao.Properties.LocalID
							.eq(message.getLocalID())).unique();
				}
				// Copying the primary key makes update() overwrite the existing row. Copying
				// DelFlag and NeedSync means a message that arrives again cannot clear a soft
				// delete or a sync marker already on that row.
				if (queryResult != null) {
					message.setId(queryResult.getId());
					message.setDelFlag(queryResult.getDelFlag());
					message.setNeedSync(queryResult.getNeedSync());
					messageDao.update(message);
				} else {
					messageDao.insert(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 批量插入消息记录
	 *
	 * @param messages
	 */
	public void insertMessages(List<CTChatMessage> messages) {
		// Items are converted and stored one at a time with no shared transaction. Each
		// insertMessageWithEntity call catches its own exceptions, so one failing item does not
		// stop the rest.
		if (messages != null && messages.size() != 0) {
			CTChatMessage message;
			int count = messages.size();
			for (int i = 0; i < count; i++) {
				message = messages.get(i);
				Message entity = insertionRecordForMessage(message);
				insertMessageWithEntity(entity);
			}
		}
	}

	/**
	 * 插入一条消息
	 *
	 * @param message
	 */
	public void insertMessage(CTChatMessage message) {
		// Same guard as insertionRecordForMessage, so the entity passed on is never null here.
		if (message != null && !TextUtils.isEmpty(message.getPartnerJId())) {
			Message entity = insertionRecordForMessage(message);
			insertMessageWithEntity(entity);
		}
	}

	/**
	 * 插入一条消息，可标记为已删除
	 *
	 * @param message
	 * @param markDeleted 为true时设置删除标记
	 */
	public void insertMessage(CTChatMessage message, boolean markDeleted) {
		if (message != null && !TextUtils.isEmpty(message.getPartnerJId())) {
			Message entity = insertionRecordForMessage(message);
			// The delete flag only holds for a newly inserted row: if the row already exists,
			// insertMessageWithEntity swaps in the stored DelFlag before updating.
			if (markDeleted) {
				entity.setDelFlag(1);
			}
			insertMessageWithEntity(entity);
		}
	}

	/**
	 * 通过messageId 删除一条消息
	 *
	 * @param messageId
	 * @return
	 */
	public boolean deleteMessageWithMessageId(String messageId) {
		// Becomes true once either branch has finished without throwing.
		boolean status = false;
		if (!TextUtils.isEmpty(messageId)) {
			try {
				MessageDao messageDao = getOpenWritableDb().getMessageDao();
				// A row with NeedSync 1 is written back through insertMessageWithEntity, which
				// keeps its stored flags. The sync marker is then also given to the nearest older
				// message in the same conversation, so the paged loaders still stop at a marked
				// row. Any other row is soft deleted.
				Message message = messageEntiyForId(messageId);
				if (message != null && message.getNeedSync() == 1) {
					insertMessageWithEntity(message);
					// The next message is looked up within this message's conversation only.
					Message messageNext = getNextMessageByMessageId(messageId, message.getConversationID());
					// The next row is only updated when it is not marked already, which avoids a
					// needless write.
					if (messageNext != null && messageNext.getNeedSync() == 0) {
						messageNext.setNeedSync(1);
						messageDao.update(messageNext);
					}
				} else {
					// Soft delete: the row stays in the table, but latestMessageForConversation
					// and the two paged loaders filter on DelFlag 0, so they no longer return it.
					message.setDelFlag(1);
					messageDao.update(message);
					LogUtils.d("ChatDetailPresenter", "delete Message : " + message.getMessageID() + " " + message.getDelFlag());
				}
				status = true;
			} catch (Exception e) {
				LogUtils.d("ChatDetailPresenter", "delete Message exception " + e.getStackTrace());
				e.printStackTrace();
			}
		}
		return status;
	}

	/**
	 * 通过localId 删除一条消息
	 *
	 * @param localId
	 * @return
	 */
	public boolean deleteMessageWithLocalId(String localId) {
		// Unlike deleteMessageWithMessageId, this removes the rows outright. The call does not
		// detach entity objects the DAO may hold in its cache for those rows.
		boolean status = false;
		if (!TextUtils.isEmpty(localId)) {
			try {
				MessageDao messageDao = getOpenWritableDb().getMessageDao();
				messageDao.queryBuilder().where(MessageDao.Properties.LocalID.eq(localId)).
						buildDelete().executeDeleteWithoutDetachingEntities();
				status = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return status;
	}

	/**
	 * 删除一个专题下的所有会话信息
	 *
	 * @param conversationId
	 */
	public void deleteAllMessagesForConversation(String conversationId) {
		// The ID is matched exactly as given. To hit rows written by insertionRecordForMessage,
		// the caller must pass the lowercased ID.
		if (!TextUtils.isEmpty(conversationId)) {
			try {
				MessageDao messageDao = getOpenWritableDb().getMessageDao();
				messageDao.queryBuilder().where(MessageDao.Properties.ConversationID.
						eq(conversationId)).buildDelete().executeDeleteWithoutDetachingEntities();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 根据localId更新消息的messageID、时间和状态
	 *
	 * @param conversationId
	 * @param LocalId
	 * @param info           messageID, createTime, msgStatus
	 */
	public void updateRecordForConversationId(String conversationId, String LocalId, List<String> info) {
		// info is read by position: index 0 is the new MessageID, index 1 is parsed as a long
		// timestamp, and index 2 as an int status. Example: ["m9", "1234", "3"] sets MessageID m9,
		// Timestamp 1234 and Status 3. A short list or a parse error throws and is caught, and
		// rows already written in the loop stay changed.
		if (!TextUtils.isEmpty(conversationId)) {
			try {
				Message message;
				MessageDao messageDao = getOpenWritableDb().getMessageDao();
				List<Message> entityList = messageDao.queryBuilder().where(MessageDao.Properties.ConversationID
						.eq(conversationId.toLowerCase()), MessageDao.Properties.LocalID.eq(LocalId)).list();
				for (int i = 0, count = entityList.size(); i < count; i++) {
					message = entityList.get(i);
					message.setMessageID(info.get(0));
					message.setTimestamp(Long.parseLong(info.get(1)));
					message.setStatus(Integer.parseInt(info.get(2)));
					// Each row is written in its own transaction. The entity keeps its primary
					// key, so the existing row is replaced rather than duplicated.
					messageDao.insertOrReplaceInTx(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * entity 转为 chatMessage，消息体为空或无法解析时返回null
	 *
	 * @param message
	 * @return
	 */
	public static CTChatMessage chatMessageFromEntity(Message message) {
		// Reverses insertionRecordForMessage. For incoming rows, only PLATED maps to PLAY and
		// every other status maps to UNPLAY. For outgoing rows, ERROR and SENDING map across and
		// anything else becomes SENT. The one timestamp fills both sent and received time. The
		// partner JID comes from the lowercased conversation ID, not from MsgTo. Returns null for
		// an empty body or content that cannot be parsed, which is why every caller checks for
		// null.
		CTChatMessage chatMessage = null;
		if (message != null) {
			chatMessage = new CTChatMessage();
			chatMessage.setLocalId(message.getLocalID());
			if (message.getIoType() == MessageDirection.RECEIVE.getValue()) {
				if (message.getStatus() == MessageStatus.PLATED.getValue()) {
					chatMessage.setPlayStatus(MessagePlayStatus.PLAY);
				} else {
					chatMessage.setPlayStatus(MessagePlayStatus.UNPLAY);
				}
			} else {
				// Example: an outgoing row stored with status 0 (an unknown send status) comes
				// back as SENT.
				int status = message.getStatus();
				if (status == MessageStatus.ERROR.getValue()) {
					chatMessage.setSendStatus(MessageSendStatus.ERROR);
				} else if (status == MessageStatus.SENDING.getValue()) {
					chatMessage.setSendStatus(MessageSendStatus.SENDING);
				} else {
					chatMessage.setSendStatus(MessageSendStatus.SENT);
				}
			}
			chatMessage.setSentTime(message.getTimestamp());
			chatMessage.setReceivedTime(message.getTimestamp());
			chatMessage.setMessageId(message.getMessageID());
			chatMessage.setPartnerJId(message.getConversationID());
			chatMessage.setMessageDirection(MessageDirection.fromValue(message.getIoType()));
			chatMessage.setReceivedStatus(MessageReceivedStatus.fromValue(message.getIsRead()));
			chatMessage.setBizType(message.getBizType() + "");
			String msg = message.getMsgBody();
			if (TextUtils.isEmpty(msg)) {
				chatMessage = null;
			} else {
				// The stored MsgType selects the content class, so a row whose type and body do
				// not match gives null and the whole message is dropped.
				CTChatMessageContent content = CTChatMessageUtil.toCTChatMessageBody(msg, message.getMsgType());
				LogUtil.d("messageContent: " + content
						+ ":message.getMsgType()=" + message.getMsgType());
				if (content != null) {
					chatMessage.setContent(content);
					chatMessage.setSenderJId(message.getMsgFrom());
					chatMessage.setThreadId(message.getThreadID());
				} else {
					chatMessage = null;
				}
			}
		}
		return chatMessage;
	}

	/**
	 * 查询某个专题下面的未读消息记录
	 *
	 * @param conversationId
	 * @return
	 */
	public List<CTChatMessage> unReadMessagesForConversation(String conversationId) {
		// Returns null when the ID is empty or a query fails, and an empty list when nothing is
		// unread. The conversation is looked up once and its type is applied to every message; if
		// no conversation record exists, the type is left unset.
		List<CTChatMessage> messageList = null;
		if (!TextUtils.isEmpty(conversationId)) {
			try {
				//专题信息
				CTConversationInfo conversationInfo = CTChatConversationDbStore.instance().
						conversationForId(conversationId.toLowerCase());
				// IsRead 0 marks a row as unread. DelFlag is not filtered here, so soft-deleted
				// unread rows are returned too.
				List<Message> messageEntityList = getOpenReadableDb().getMessageDao().queryBuilder().
						where(MessageDao.Properties.ConversationID.eq(conversationId.toLowerCase()),
								MessageDao.Properties.IsRead.eq(0)).list();
				if (messageEntityList != null) {
					messageList = new ArrayList<CTChatMessage>();
					Message message;
					for (int i = 0, count = messageEntityList.size(); i < count; i++) {
						message = messageEntityList.get(i);
						CTChatMessage chatMessage = chatMessageFromEntity(message);
						if (chatMessage != null) {
							if (conversationInfo != null) {
								if ("groupchat".equalsIgnoreCase(conversationInfo.getType())) {
									chatMessage.setConversationType(ConversationType.group_chat);
								} else {
									chatMessage.setConversationType(ConversationType.chat);
								}
							}
							messageList.add(chatMessage);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return messageList;
	}

	/**
	 * 某个专题的未读消息数
	 *
	 * @param conversationId
	 * @return
	 */
	public int unReadCountMessageForConversation(String conversationId) {
		// Counts by loading every matching row and taking the list size.
		int count = 0;
		if (!TextUtils.isEmpty(conversationId)) {
			try {
				List<Message> messageList = getOpenReadableDb().getMessageDao().queryBuilder().
						where(MessageDao.Properties.ConversationID.eq(conversationId.toLowerCase()),
								MessageDao.Properties.IsRead.eq(0)).list();
				if (messageList != null) {
					count = messageList.size();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return count;
	}

	/**
	 * 所有专题
	 *
	 * @return
	 */
	public int allMessagsCountForAllConversation() {
		// Counts every row in the table, soft-deleted ones included.
		int resCount = 0;
		try {
			List<Message> messageList = getOpenReadableDb().getMessageDao().queryBuilder().list();
			if (messageList != null) {
				resCount = messageList.size();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resCount;
	}

	/**
	 * 得到所有会话的微未读信息数
	 *
	 * @return
	 */
	public int unReadCountForAllConversation() {
		int count = 0;
		try {
			List<Message> messageList = getOpenReadableDb().getMessageDao().queryBuilder().
					where(MessageDao.Properties.IsRead.eq(0)).list();
			if (messageList != null) {
				count = messageList.size();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * 不同业务类型下的未读消息数
	 *
	 * @param bizType
	 * @return
	 */
	public int unReadCountMessageWithBizType(String bizType) {
		System.out.println("unReadCountMessageWithBizType start");
		int resCount = 0;
		try {
			// An empty business type falls back to the unread count over all conversations.
			if (TextUtils.isEmpty(bizType)) {
				System.out.println("unReadCountMessageWithBizType step 1 start");
				return unReadCountForAllConversation();
			} else {
				System.out.println("unReadCountMessageWithBizType step 2 start");
				// queryRaw adds this text after the DAO's own SELECT on the message table aliased
				// T. The leading comma therefore joins the conversation table as b, and the bound
				// argument filters on b.BIZ_TYPE.
				List<Message> list = getOpenReadableDb().getMessageDao().queryRaw(", CONVERSATION b where " +
						"T.CONVERSATION_ID = b.CONVERSATION_ID and T.IS_READ = 0 and " +
						"b.BIZ_TYPE = ?", bizType);
				resCount = list.size();
				System.out.println("unReadCountMessageWithBizType step 2 end & " +
						"count = " + list.size());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("unReadCountMessageWithBizType end");
		return resCount;
	}

	/**
	 * 所有不屏蔽会话的未读消息
	 * 1. 可过滤掉当前指定的会话id
	 * 2. 可指定查询未读消息的最大条数
	 *
	 * @return
	 */
	public int unReadCountForUnBlockConversation(String filterId, int limit) {
		// A limit of -1 means no LIMIT clause; any other value caps the count. Example: limit 99
		// with 150 unread messages returns 99. Only conversations with IS_BLOCK 0 are counted, and
		// a non-empty filterId, lowercased, removes that one conversation from the count.
		System.out.println("unReadCountForUnBlockConversation start");
		int resCount = 0;
		try {
			System.out.println("unReadCountForUnBlockConversation step 1 start");
			MessageDao messageDao = getOpenReadableDb().getMessageDao();
			String sqlNoFilter = ", CONVERSATION b where " +
					"T.CONVERSATION_ID=b.CONVERSATION_ID and T.IS_READ = 0 and b.IS_BLOCK = 0 " +
					(limit == -1 ? "" : "limit " + limit);
			List<Message> list = TextUtils.isEmpty(filterId) ?
					messageDao.queryRaw(sqlNoFilter) :
					messageDao.queryRaw(", CONVERSATION b where " +
							"T.CONVERSATION_ID = b.CONVERSATION_ID and T.IS_READ = 0 and " +
							"b.IS_BLOCK = 0 " +
							"and T.CONVERSATION_ID <> ?" +
							(limit == -1 ? "" : (" limit " + limit)), filterId.toLowerCase());
			resCount = list.size();
			System.out.println("unReadCountForUnBlockConversation step 1 end & " +
					"count = " + list.size());
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("unReadCountForUnBlockConversation end");
		return resCount;
	}

	/**
	 * 不同专题的所有消息
	 *
	 * @param conversationId
	 * @return
	 */
	public int allMessageCountForConversation(String conversationId) {
		int count = 0;
		if (!TextUtils.isEmpty(conversationId)) {
			try {
				List<Message> messageList = getOpenReadableDb().getMessageDao().queryBuilder().
						where(MessageDao.Properties.ConversationID.eq(conversationId.toLowerCase())).list();
				if (messageList != null) {
					count = messageList.size();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return count;
	}

	/**
	 * 查找不通专题下的最新的一条消息
	 *
	 * @param conversationId
	 * @return
	 */
	public CTChatMessage latestMessageForConversation(String conversationId) {
		CTChatMessage chatMessage = null;
		if (!TextUtils.isEmpty(conversationId)) {
			try {
				// Newest non-deleted row by Timestamp; limit(1) keeps unique() from failing when
				// several rows match.
				Message message = getOpenReadableDb().getMessageDao().queryBuilder().
						where(MessageDao.Properties.ConversationID.eq(conversationId.toLowerCase()),
								MessageDao.Properties.DelFlag.eq(0)).
						orderDesc(MessageDao.Properties.Timestamp).limit(1).unique();
				if (message != null) {
					// The row is known to be non-null here, but the conversion can still return
					// null, and then null is returned and no type is set.
					chatMessage = message != null ? chatMessageFromEntity(message) : null;
					CTConversationInfo info = CTChatConversationDbStore.instance().conversationForId(conversationId.toLowerCase());
					if (info != null && chatMessage != null) {
						if ("groupchat".equalsIgnoreCase(info.getType())) {
							chatMessage.setConversationType(ConversationType.group_chat);
						} else {
							chatMessage.setConversationType(ConversationType.chat);
						}
					}
				} else {
					chatMessage = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return chatMessage;
	}

	/**
	 * 判断是否有需要重新发送的消息
	 * 错误的消息
	 * 自己发送的
	 *
	 * @param conversationId
	 * @return
	 */
	public boolean containMessageWaitToSendForConversation(String conversationId) {
		boolean status = false;
		if (!TextUtils.isEmpty(conversationId)) {
			try {
				// Matches rows sent by the current user (from getUserId) whose Status equals the
				// ERROR send-status value, passed as a string. One matching row is enough to
				// return true.
				Message message = getOpenReadableDb().getMessageDao().queryBuilder().
						where(MessageDao.Properties.ConversationID.eq(conversationId.toLowerCase()),
								MessageDao.Properties.MsgFrom.eq(getUserId()),
								MessageDao.Properties.Status.eq(MessageSendStatus.ERROR.getValue() + "")).limit(1).unique();
				status = message != null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return status;
	}

	/**
	 * 判断此条消息是否已经存在
	 *
	 * @param message
	 * @return
	 */
	public boolean containMessage(CTChatMessage message) {
		boolean status = false;
		// Looks up by local ID when the message ID is empty or "-1", otherwise by message ID. Both
		// lookups are limited to the lowercased partner conversation. The priority is the reverse
		// of insertMessageWithEntity, which prefers the local ID.
		if (message != null && !TextUtils.isEmpty(message.getPartnerJId())) {
			try {
				MessageDao messageDao = getOpenReadableDb().getMessageDao();
				Message rMessage = null;
				if (TextUtils.isEmpty(message.getMessageId()) || "-1".equalsIgnoreCase(message.getMessageId())) {
					rMessage = messageDao.queryBuilder().where(MessageDao.Properties.ConversationID.eq(message.getPartnerJId().toLowerCase())
							, MessageDao.Properties.LocalID.eq(message.getLocalId())).unique();
				} else {
					rMessage = messageDao.queryBuilder().where(MessageDao.Properties.ConversationID.eq(message.getPartnerJId().toLowerCase())
							, MessageDao.Properties.MessageID.eq(message.getMessageId())).unique();
				}
				status = rMessage != null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return status;
	}


	/**
	 * 判断是否含有录别人@我的为未读的消息
	 *
	 * @param conversationId
	 * @return
	 */
	public boolean containUnreadAtMessageToMeForConversation(String conversationId) {
		boolean status = false;
		if (!TextUtils.isEmpty(conversationId)) {
			try {
				// Looks for any unread row of type "REMIND" in the conversation; limit(1) makes
				// one match enough.
				Message message = getOpenReadableDb().getMessageDao().queryBuilder().
						where(MessageDao.Properties.ConversationID.eq(conversationId.toLowerCase()),
								MessageDao.Properties.MsgType.eq("REMIND"),
								MessageDao.Properties.IsRead.eq(0)).limit(1).unique();
				status = message != null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return status;
	}

	/**
	 * 通过messageID得到一条消息
	 *
	 * @param messageId
	 * @return
	 */
	public CTChatMessage messageForId(String messageId) {
		CTChatMessage chatMessage = null;
		if (!TextUtils.isEmpty(messageId)) {
			try {
				// Uses list() instead of unique(), so several rows with the same message ID do not
				// throw; the first one returned is used.
				List<Message> resList =
						getOpenReadableDb().getMessageDao().queryBuilder().
								where(MessageDao.Properties.MessageID.eq(messageId)).list();
				if (resList != null && resList.size() != 0) {
					Message message = resList.get(0);
					chatMessage = chatMessageFromEntity(message);
					String conversationId = message.getConversationID();
					// An empty stored conversation ID is replaced by "-1" before the type lookup,
					// so toLowerCase and conversationForId never receive a null.
					if (TextUtils.isEmpty(conversationId)) {
						conversationId = "-1";
					}
					CTConversationInfo info = CTChatConversationDbStore.instance().conversationForId(conversationId.toLowerCase());
					if (info != null && chatMessage != null) {
						if ("groupchat".equalsIgnoreCase(info.getType())) {
							chatMessage.setConversationType(ConversationType.group_chat);
						} else {
							chatMessage.setConversationType(ConversationType.chat);
						}
					}
				} else {
					chatMessage = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				chatMessage = null;
			}
		}
		return chatMessage;
	}

	/**
	 * The conversation ID is matched as given. deleteMessageWithMessageId passes the ID already
	 * stored on the row, which is lowercased.
	 */
	public Message getNextMessageByMessageId(String messageId, String conversationId) {
		Message res;
		try {
			// "Next" means the nearest lower MessageID in the same conversation. Returns null when
			// none exists or the query fails.
			res = getOpenReadableDb().getMessageDao().queryBuilder()
					.where(MessageDao.Properties.MessageID.lt(messageId),
							MessageDao.Properties.ConversationID.eq(conversationId)).orderDesc(MessageDao.Properties.MessageID)
					.limit(1).unique();
			if (res == null) {
				res = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = null;
		}
		return res;
	}

	/**
	 * unique() throws when more than one row has this message ID. The exception is caught and null
	 * is returned, the same as for no match.
	 */
	public Message messageEntiyForId(String messageId) {
		Message res;
		try {
			res = getOpenReadableDb().getMessageDao().queryBuilder().
					where(MessageDao.Properties.MessageID.eq(messageId)).unique();
			if (res == null) {
				res = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = null;
		}
		return res;
	}


	/**
	 * Same lookup by local ID; a duplicate local ID also gives null instead of an error.
	 */
	public Message messageEntiyForLocalId(String localId) {
		Message res;
		try {
			res = getOpenReadableDb().getMessageDao().queryBuilder().
					where(MessageDao.Properties.LocalID.eq(localId)).unique();
			if (res == null) {
				res = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = null;
		}
		return res;
	}


	/**
	 * Matches the timestamp exactly, so two messages stored with the same timestamp make unique()
	 * throw and the method return null.
	 */
	public Message messageEntiyForTimestamp(long timestamp) {
		Message res;
		try {
			res = getOpenReadableDb().getMessageDao().queryBuilder().
					where(MessageDao.Properties.Timestamp.eq(timestamp)).unique();
			if (res == null) {
				res = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = null;
		}
		return res;
	}


	/**
	 * 查找某个专题下messageId之前最近的一条需要同步的消息
	 *
	 * @param messageId
	 * @param conversationId
	 * @return
	 */
	public Message messageNeedSyncEntiyForId(String messageId, String conversationId) {
		// Same ordering as getNextMessageByMessageId, but only rows with NeedSync 1 qualify, so
		// the result is the nearest older sync marker in the conversation.
		Message res;
		try {
			res = getOpenReadableDb().getMessageDao().queryBuilder().
					where(MessageDao.Properties.MessageID.lt(messageId),
							MessageDao.Properties.NeedSync.eq(1), MessageDao.Properties.ConversationID.eq(conversationId))
					.orderDesc(MessageDao.Properties.MessageID)
					.limit(1).unique();
			if (res == null) {
				res = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			res = null;
		}
		return res;
	}

	/**
	 * 通过localId得到一条消息
	 *
	 * @param localId
	 * @return
	 */
	public CTChatMessage messageForLocalId(String localId) {
		// localId is not checked for emptiness. The partner JID read back from the row is already
		// lowercased, and it is lowercased again before the type lookup.
		CTChatMessage chatMessage = null;
		try {
			Message message = getOpenReadableDb().getMessageDao().queryBuilder().
					where(MessageDao.Properties.LocalID.eq(localId)).unique();
			if (message != null) {
				chatMessage = chatMessageFromEntity(message);
				if (chatMessage != null && !TextUtils.isEmpty(chatMessage.getPartnerJId())) {
					CTConversationInfo info = CTChatConversationDbStore.instance().
							conversationForId(chatMessage.getPartnerJId().toLowerCase());
					if (info != null) {
						if ("groupchat".equalsIgnoreCase(info.getType())) {
							chatMessage.setConversationType(ConversationType.group_chat);
						} else {
							chatMessage.setConversationType(ConversationType.chat);
						}
					}
				}
			} else {
				chatMessage = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			chatMessage = null;
		}
		return chatMessage;
	}

	/**
	 * 得到某个专题所对应的所有消息
	 *
	 * @param conversationId
	 * @return
	 */
	public List<CTChatMessage> allMessagesForConversation(String conversationId) {
		// Returns every row of the conversation, soft-deleted ones included, in the database's
		// order, since no ordering is applied. Returns null when the ID is empty or a query fails.
		List<CTChatMessage> chatMessageList = null;
		if (!TextUtils.isEmpty(conversationId)) {
			try {
				CTConversationInfo info = CTChatConversationDbStore.instance().
						conversationForId(conversationId.toLowerCase());
				chatMessageList = new ArrayList<CTChatMessage>();
				List<Message> messageEntityList = getOpenReadableDb().getMessageDao().queryBuilder().
						where(MessageDao.Properties.ConversationID.
								eq(conversationId.toLowerCase())).list();
				Message message;
				for (int i = 0, count = messageEntityList.size(); i < count; i++) {
					message = messageEntityList.get(i);
					CTChatMessage chatMessage = chatMessageFromEntity(message);
					if (chatMessage != null) {
						if (info != null) {
							if ("groupchat".equalsIgnoreCase(info.getType())) {
								chatMessage.setConversationType(ConversationType.group_chat);
							} else {
								chatMessage.setConversationType(ConversationType.chat);
							}
						}
						chatMessageList.add(chatMessage);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				chatMessageList = null;
			}
		}
		return chatMessageList;
	}

	/**
	 * Matches MsgType exactly within the lowercased conversation, with no ordering and no DelFlag
	 * filter.
	 */
	public List<CTChatMessage> allMessagesForMsgType(String conversationId,
													 String msgType) {
		List<CTChatMessage> chatMessageList = null;
		if (!TextUtils.isEmpty(conversationId)) {
			try {
				CTConversationInfo info = CTChatConversationDbStore.instance().
						conversationForId(conversationId.toLowerCase());
				chatMessageList = new ArrayList<CTChatMessage>();
				List<Message> messageEntityList = getOpenReadableDb().getMessageDao().queryBuilder().
						where(MessageDao.Properties.ConversationID.eq(conversationId.toLowerCase()),
								MessageDao.Properties.MsgType.eq(msgType)).list();
				Message message;
				for (int i = 0, count = messageEntityList.size(); i < count; i++) {
					message = messageEntityList.get(i);
					CTChatMessage chatMessage = chatMessageFromEntity(message);
					if (chatMessage != null) {
						if (info != null) {
							if ("groupchat".equalsIgnoreCase(info.getType())) {
								chatMessage.setConversationType(ConversationType.group_chat);
							} else {
								chatMessage.setConversationType(ConversationType.chat);
							}
						}
						chatMessageList.add(chatMessage);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				chatMessageList = null;
			}
		}
		return chatMessageList;
	}


	/**
	 * direction -1 keeps message IDs below currentmsgId and any other value keeps IDs above it.
	 * With no ORDER BY, which rows the limit keeps depends on the database's scan order.
	 */
	public List<CTChatMessage> messagesForMsgType(String conversationId,
												  String msgType, String currentmsgId, int direction, int limit) {
		List<CTChatMessage> chatMessageList = null;
		if (!TextUtils.isEmpty(conversationId)) {
			try {
				CTConversationInfo info = CTChatConversationDbStore.instance().
						conversationForId(conversationId.toLowerCase());
				chatMessageList = new ArrayList<CTChatMessage>();
				List<Message> messageEntityList = getOpenReadableDb().getMessageDao().queryBuilder().
						where(MessageDao.Properties.ConversationID.eq(conversationId.toLowerCase()),
								MessageDao.Properties.MsgType.eq(msgType), direction == -1 ?
										MessageDao.Properties.MessageID.lt(currentmsgId) : MessageDao.Properties.MessageID.gt(currentmsgId)).limit(limit).list();
				Message message;
				for (int i = 0, count = messageEntityList.size(); i < count; i++) {
					message = messageEntityList.get(i);
					CTChatMessage chatMessage = chatMessageFromEntity(message);
					if (chatMessage != null) {
						if (info != null) {
							if ("groupchat".equalsIgnoreCase(info.getType())) {
								chatMessage.setConversationType(ConversationType.group_chat);
							} else {
								chatMessage.setConversationType(ConversationType.chat);
							}
						}
						chatMessageList.add(chatMessage);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				chatMessageList = null;
			}
		}
		return chatMessageList;
	}

	/**
	 * 某个专题下指定类型的所有消息
	 *
	 * @param conversationId
	 * @return
	 */
	public List<CTChatMessage> messagesForMsgType(String conversationId, String msgType) {
		// Same query as allMessagesForMsgType with two arguments: every row of the given type in
		// the conversation, unordered.
		List<CTChatMessage> chatMessageList = null;
		if (!TextUtils.isEmpty(conversationId)) {
			try {
				CTConversationInfo info = CTChatConversationDbStore.instance().
						conversationForId(conversationId.toLowerCase());
				chatMessageList = new ArrayList<CTChatMessage>();
				List<Message> messageEntityList = getOpenReadableDb().getMessageDao().queryBuilder().
						where(MessageDao.Properties.ConversationID.eq(conversationId.toLowerCase()),
								MessageDao.Properties.MsgType.eq(msgType)).list();
				Message message;
				for (int i = 0, count = messageEntityList.size(); i < count; i++) {
					message = messageEntityList.get(i);
					CTChatMessage chatMessage = chatMessageFromEntity(message);
					if (chatMessage != null) {
						if (info != null) {
							if ("groupchat".equalsIgnoreCase(info.getType())) {
								chatMessage.setConversationType(ConversationType.group_chat);
							} else {
								chatMessage.setConversationType(ConversationType.chat);
							}
						}
						chatMessageList.add(chatMessage);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				chatMessageList = null;
			}
		}
		return chatMessageList;
	}

	/**
	 * @param conversationId
	 * @param uid
	 * @param currentmsgId
	 * @param limit
	 * @param direction      -1 之前   1之后
	 * @return
	 */
	public List<CTChatMessage> allMessageForUid(String conversationId, String uid,
												String currentmsgId, int limit, int direction) {
		// A limit below 1 means no limit. An empty cursor starts at the end in the requested
		// direction: the text of Long.MAX_VALUE for older pages and "0" for newer ones. Unlike
		// most methods, this one does not lowercase the conversation ID.
		List<CTChatMessage> chatMessageList = null;
		if (!TextUtils.isEmpty(conversationId)) {
			if (limit < 1) {
				limit = Integer.MAX_VALUE;
			}
			if (TextUtils.isEmpty(currentmsgId)) {
				currentmsgId = direction == -1 ? Long.MAX_VALUE + "" : "0";
			}
			try {
				CTConversationInfo info = CTChatConversationDbStore.instance().
						conversationForId(conversationId);
				chatMessageList = new ArrayList<CTChatMessage>();
				// The sender must equal uid either as given or lowercased. Rows are sorted by
				// message ID, descending when paging backwards, so the limit keeps the rows
				// closest to the cursor.
				List<Message> messageEntityList = getOpenReadableDb().getMessageDao().queryBuilder().
						where(MessageDao.Properties.ConversationID.eq(conversationId),
								MessageDao.Properties.MsgFrom.in(uid, uid.toLowerCase()),
								direction == -1 ? MessageDao.Properties.MessageID.lt(currentmsgId) : MessageDao.Properties.MessageID.gt(currentmsgId))
						.orderCustom(MessageDao.Properties.MessageID, direction == -1 ? "DESC" : "ASC").limit(limit).list();
				Message message;
				for (int i = 0, count = messageEntityList.size(); i < count; i++) {
					message = messageEntityList.get(i);
					CTChatMessage chatMessage = chatMessageFromEntity(message);
					if (chatMessage != null) {
						if (info != null) {
							if ("groupchat".equalsIgnoreCase(info.getType())) {
								chatMessage.setConversationType(ConversationType.group_chat);
							} else {
								chatMessage.setConversationType(ConversationType.chat);
							}
						}
						// Backward pages are inserted at the front, which turns the descending
						// fetch back into ascending order. Example: IDs fetched as 5, 4, 3 end up
						// in the list as 3, 4, 5; forward pages are appended as fetched.
						chatMessageList.add(direction == -1 ? 0 : chatMessageList.size(), chatMessage);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				chatMessageList = null;
			}
		}
		return chatMessageList;
	}


	/**
	 * 按时间倒序取最新消息，遇到需要同步的消息时停止
	 *
	 * @param conversationId
	 * @param limit
	 * @return
	 */
	public List<CTChatMessage> latestMessagesForConversationAndLimit(String conversationId, int limit) {
		// Newest non-deleted rows by Timestamp, newest first. The loop stops after the first row
		// with NeedSync 1, so older rows past a sync marker are not returned from local storage.
		// Example: with limit 20 and the fourth newest row marked, at most four messages are
		// returned.
		List<CTChatMessage> messageList = null;
		if (!TextUtils.isEmpty(conversationId)) {
			try {
				CTConversationInfo info = CTChatConversationDbStore.instance().conversationForId(conversationId.toLowerCase());
				messageList = new ArrayList<CTChatMessage>();
				List<Message> list =
						getOpenReadableDb().getMessageDao().queryBuilder().
								where(MessageDao.Properties.ConversationID.eq(conversationId.toLowerCase()),
										MessageDao.Properties.DelFlag.eq(0)).
								orderDesc(MessageDao.Properties.Timestamp).limit(limit).list();
				Message message;
				for (int i = 0, count = list.size(); i < count; i++) {
					message = list.get(i);
					CTChatMessage chatMessage = chatMessageFromEntity(message);
					if (chatMessage != null) {
						if (info != null) {
							if ("groupchat".equalsIgnoreCase(info.getType())) {
								chatMessage.setConversationType(ConversationType.group_chat);
							} else {
								chatMessage.setConversationType(ConversationType.chat);
							}
						}
						messageList.add(chatMessage);
					}
					// The marked row is checked after it is added, so the marker itself is
					// included in the result as long as it converts.
					if (message.getNeedSync() == 1) {
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				messageList = null;
			}
		}
		return messageList;
	}

	/**
	 * Same sync-marker cut-off as latestMessagesForConversationAndLimit, but only for rows older
	 * than `from`.
	 */
	public List<CTChatMessage> messagesBeforeTimestampForConversationAndLimit(String conversationId, int limit, long from) {
		List<CTChatMessage> messageList = null;
		if (!TextUtils.isEmpty(conversationId)) {
			try {
				CTConversationInfo info = CTChatConversationDbStore.instance().conversationForId(conversationId.toLowerCase());
				messageList = new ArrayList<CTChatMessage>();
				List<Message> list =
						getOpenReadableDb().getMessageDao().queryBuilder().
								where(MessageDao.Properties.ConversationID.eq(conversationId.toLowerCase()),
										MessageDao.Properties.DelFlag.eq(0), MessageDao.Properties.Timestamp.lt(from)).
								orderDesc(MessageDao.Properties.Timestamp).limit(limit).list();
				Message message;
				for (int i = 0, count = list.size(); i < count; i++) {
					message = list.get(i);
					CTChatMessage chatMessage = chatMessageFromEntity(message);
					if (chatMessage != null) {
						if (info != null) {
							if ("groupchat".equalsIgnoreCase(info.getType())) {
								chatMessage.setConversationType(ConversationType.group_chat);
							} else {
								chatMessage.setConversationType(ConversationType.chat);
							}
						}
						// Rows arrive newest first and are inserted at the front, so the list ends
						// up oldest first. Example: timestamps 90, 80, 70 become 70, 80, 90.
						messageList.add(0, chatMessage);
					}
					if (message.getNeedSync() == 1) {
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				messageList = null;
			}
		}
		return messageList;
	}


	public void updateMessageReadStatusForConversationIdAndMsgId(String conversationId,
																 String messageId, MessageReceivedStatus readStatus) {
		if (!TextUtils.isEmpty(conversationId)) {
			try {
				MessageDao messageDao = getOpenWritableDb().getMessageDao();
				// Only the single row matching both the lowercased conversation and the message ID
				// is changed; if there is no match, nothing is written.
				Message message = messageDao.queryBuilder().where(MessageDao.Properties.ConversationID.
						eq(conversationId.toLowerCase()), MessageDao.Properties.MessageID.eq(messageId)).unique();
				if (message != null) {
					message.setIsRead(readStatus.getValue());
					messageDao.update(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Lowercases before delegating and always requests the notifying variant.
	 */
	public boolean updateAllMessageReadedForConversation(String conversationId) {
		return updateAllMessageReadedForConversation(conversationId.toLowerCase(), true);
	}

	/**
	 * Marks each unread row as read with one update per row. Returns true even when there was
	 * nothing to mark, and false only for an empty ID or a failure.
	 */
	public boolean updateAllMessageReadedForConversation(String conversationId,
														 boolean isNotify) {
		boolean status = false;
		if (!TextUtils.isEmpty(conversationId)) {
			try {
				MessageDao messageDao = getOpenWritableDb().getMessageDao();
				List<Message> messageList =
						messageDao.queryBuilder().where(MessageDao.Properties.ConversationID.
								eq(conversationId.toLowerCase()), MessageDao.Properties.IsRead.eq(0)).list();
				Message message;
				for (int i = 0, count = messageList.size(); i < count; i++) {
					message = messageList.get(i);
					message.setIsRead(1);
					messageDao.update(message);
				}
				status = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return status;
	}

	public void updateMediaLocalPathForConversationAndMsgId(String conversationId,
															String filePath, String messageId) {
		if (!TextUtils.isEmpty(conversationId)) {
			try {
				MessageDao messageDao = getOpenWritableDb().getMessageDao();
				// Writes the file path into MediaOriginPath of the one matching row and leaves the
				// message body unchanged.
				Message message = messageDao.queryBuilder().where(MessageDao.Properties.ConversationID.
						eq(conversationId.toLowerCase()), MessageDao.Properties.MessageID.eq(messageId)).unique();
				if (message != null) {
					message.setMediaOriginPath(filePath);
					messageDao.update(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Overwrites the status column directly with the caller's value. The result is true even when
	 * no row matched, because only an exception or an empty ID gives false.
	 */
	public boolean updateMesssageExtendStatusForConversationAndMsgId(String conversationId, String messageId, int status) {
		boolean isSuccess = false;
		if (!TextUtils.isEmpty(conversationId)) {
			try {
				MessageDao messageDao = getOpenWritableDb().getMessageDao();
				Message message = messageDao.queryBuilder().where(MessageDao.Properties.ConversationID.
						eq(conversationId.toLowerCase()), MessageDao.Properties.MessageID.eq(messageId)).unique();
				if (message != null) {
					message.setStatus(status);
					messageDao.update(message);
				}
				isSuccess = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSuccess;
	}

	/**
	 * Both IDs must be non-empty. The message body is rebuilt from the audio message, replacing
	 * the stored voice body, and a missing row still gives true.
	 */
	public boolean updateAudioLocalPathForConversationAndMsgId(String conversationId, String messageId, CTChatAudioMessage ctChatVoice) {
		boolean isSuccess = false;
		if (!TextUtils.isEmpty(conversationId) && !TextUtils.isEmpty(messageId)) {
			try {
				MessageDao messageDao = getOpenWritableDb().getMessageDao();
				Message message = messageDao.queryBuilder().where(MessageDao.Properties.
						ConversationID.eq(conversationId.toLowerCase()),
						MessageDao.Properties.MessageID.eq(messageId)).unique();
				if (message != null) {
					message.setMsgBody(CTChatMessageUtil.voiceBodyStruct(ctChatVoice));
					messageDao.update(message);
				}
				isSuccess = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return isSuccess;
	}

	/**
	 * Same status overwrite as the message-ID version, but the row is found by local ID, for rows
	 * whose message ID does not fit the lookup.
	 */
	public void updateLocalMesssageExtendStatusForConversationAndMsgId(String conversationId,
																	   String localId, int status) {
		if (!TextUtils.isEmpty(conversationId)) {
			try {
				MessageDao messageDao = getOpenWritableDb().getMessageDao();
				Message message = messageDao.queryBuilder().where(MessageDao.Properties.ConversationID.
						eq(conversationId.toLowerCase()), MessageDao.Properties.LocalID.eq(localId)).unique();
				if (message != null) {
					message.setStatus(status);
					messageDao.update(message);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}


	/**
	 * Marks read every row in the lowercased conversation whose message ID is strictly below
	 * messageId; the row for messageId itself is left alone. This method has no try/catch, so
	 * database exceptions reach the caller.
	 */
	public void markReadFlag(String partner, String messageId, int type) {
		if (partner.isEmpty()) {
			return;
		}
		MessageDao messageDao = getOpenWritableDb().getMessageDao();
		List<Message> list = messageDao.queryBuilder().where(MessageDao.Properties.ConversationID
				.eq(partner.toLowerCase()), MessageDao.Properties.MessageID.lt(messageId)).list();
		for (int i = 0, count = list.size(); i < count; i++) {
			Message message = list.get(i);
			message.setIsRead(1);
			messageDao.update(message);
		}
	}

	/**
	 * Returns the newest row by Timestamp whose ReceiptStatus equals the character '2'. The
	 * partner JID is matched without lowercasing, and null is returned when nothing matches or the
	 * query fails.
	 */
	public Message latestReadedMessageByPartnerJid(String partnerJid) {
		Message message = null;
		if (!TextUtils.isEmpty(partnerJid)) {
			try {
				message =
						getOpenReadableDb().getMessageDao().queryBuilder().
								where(MessageDao.Properties.ConversationID.eq(partnerJid), MessageDao.Properties.ReceiptStatus.eq('2')).
								orderDesc(MessageDao.Properties.Timestamp).limit(1).unique();
				if (message == null) {
					message = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return message;

	}
}
