/*
 * Stores chat messages in a local SQLite table through greenDAO, converting between the IMMessage
 * model and Message rows. Writes go through insertionRecordForMessage, which builds a row with a
 * status and a body derived from the message's direction and revoke state, and then through
 * insertMessageWithEntity, which updates or inserts by LocalID or MessageID. Reads go the other
 * way through parserMessageFromEntity. chatMessageFromEntity then adds a conversation type, taken
 * from the caller or looked up in CTChatConversationDbStore. Rows are written with a lowercased
 * conversation ID, so many readers lowercase their argument first. Most list queries skip MsgType
 * values in Constants.unReadMsgType, several skip rows with DelFlag 1, and the paged loads stop at
 * the first row whose NeedSync is 1.
 */
package ctrip.android.imlib.sdk.db.store;

import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;

import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.constant.MessageDirection;
import ctrip.android.imlib.sdk.constant.MessagePlayStatus;
import ctrip.android.imlib.sdk.constant.MessageReceivedStatus;
import ctrip.android.imlib.sdk.constant.MessageSendStatus;
import ctrip.android.imlib.sdk.constant.MessageStatus;
import ctrip.android.imlib.sdk.db.dao.MessageDao;
import ctrip.android.imlib.sdk.db.entity.Message;
import ctrip.android.imlib.sdk.db.util.CTChatLogger;
import ctrip.android.imlib.sdk.manager.IMLoginManager;
import ctrip.android.imlib.sdk.model.IMAudioMessage;
import ctrip.android.imlib.sdk.model.IMConversation;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.model.IMCustomSysMessage;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;
import ctrip.android.imlib.sdk.model.IMRemindMessage;
import ctrip.android.imlib.sdk.search.IMMsgIndexRecord;
import ctrip.android.imlib.sdk.utils.Constants;
import ctrip.android.imlib.sdk.utils.IMLibUtil;
import ctrip.android.imlib.sdk.utils.LogUtils;
import ctrip.android.imlib.sdk.utils.MessageUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.greendao.query.QueryBuilder;

/**
 * Process-wide store for message rows, obtained through instance(). It uses the readable and
 * writable database handles and getUserId inherited from CTChatDbStoreTool.
 */
public class CTChatMessageDbStore extends CTChatDbStoreTool {

    /**
     * Per-class logger; the start and end traces of the write paths go out at error level through
     * it.
     */
    private CTChatLogger logger = CTChatLogger.getLogger(CTChatMessageDbStore.class);
    /**
     * Lazily created single instance; it stays null until the first call to instance().
     */
    private static CTChatMessageDbStore messageDbStore = null;
    /**
     * Double-checked creation: the outer null test skips the class lock once the store exists, and
     * the inner test under the lock makes sure two threads racing on the first call end up with
     * one object.
     */
    public static CTChatMessageDbStore instance() {
        if (messageDbStore == null) {
            synchronized(CTChatMessageDbStore.class) {
                if (messageDbStore == null) {
                    messageDbStore = new CTChatMessageDbStore();
                }
            }
        }
        return messageDbStore;
    }

    /**
     * Builds an unsaved row (Id not set) from a message, or returns null when the message is null
     * or has no partner JID. The row becomes an update only if insertMessageWithEntity finds a
     * match and copies that row's Id onto it.
     */
    private Message insertionRecordForMessage(IMMessage message) {
        logger.e("insertionRecordForMessage start");
        Message innerMsg = null;
        if (message != null && !TextUtils.isEmpty(message.getPartnerJId())) {
            innerMsg = new Message();
            innerMsg.setLocalID(message.getLocalId());
            // Received messages store PLAYED when the play status is PLAY and NORMAL otherwise,
            // and take their received time as the single Timestamp column.
            if (message.getMessageDirection() == MessageDirection.RECEIVE) {
                innerMsg.setStatus(message.getPlayStatus() == MessagePlayStatus.PLAY
                        ? MessageStatus.PLAYED.getValue()
                        : MessageStatus.NORMAL.getValue());
                innerMsg.setTimestamp(message.getReceivedTime());
            } else {
                // Sent messages map ERROR, SENDING, SENT and SELF_REVOKE to the matching
                // MessageStatus value, and any other send status stores 0. For example, a message
                // still SENDING is stored with MessageStatus.SENDING.getValue() and its sent time.
                innerMsg.setStatus(message.getSendStatus() == MessageSendStatus.ERROR
                        ? MessageStatus.ERROR.getValue()
                        : message.getSendStatus() == MessageSendStatus.SENDING
                        ? MessageStatus.SENDING.getValue()
                        : message.getSendStatus() == MessageSendStatus.SENT
                        ? MessageStatus.SENT.getValue()
                        : message.getSendStatus() == MessageSendStatus.SELF_REVOKE ? MessageStatus.MINEREVOKE.getValue() : 0);
                innerMsg.setTimestamp(message.getSentTime());
            }

            String msgType = MessageUtil.stringVaueOfMsgType(message);

            // The revoke branches run after the status mapping above and override it, so a revoked
            // row keeps its revoke status whatever its direction. They are tested in order (self,
            // other, system) and the first match wins. A self revoke replaces the body with a
            // fixed notice unless the type string is "0", in which case the normal XMPP body is
            // kept.
            if (MessageUtil.isSelfRevokeMessage(message)) {
                if(!msgType.equalsIgnoreCase("0")){
                    innerMsg.setMsgBody("你撤回一条消息.");
                }else{
                    innerMsg.setMsgBody(MessageUtil.getXmppMessageBody(message,false));
                }
                innerMsg.setStatus(MessageStatus.MINEREVOKE.getValue());
            }else if(MessageUtil.isOtherRevokeMessage(message)){
                // The body is the sender JID followed by the fixed notice suffix, so sender "a@x"
                // yields "a@x" plus that suffix. parserMessageFromEntity rebuilds the same text
                // from MsgFrom on read.
                innerMsg.setMsgBody(String.format("%s%s", message.getSenderJId(),"撤回一条消息."));
                innerMsg.setStatus(MessageStatus.OTHERREVOKE.getValue());
            }else if (MessageUtil.isSystemRevokeMessage(message)) {
                innerMsg.setMsgBody("安全提示：由于该消息包含敏感信息，系统已撤回");
                innerMsg.setStatus(MessageStatus.SYSTEMREVOKE.getValue());
            }
            else {
                innerMsg.setMsgBody(MessageUtil.getXmppMessageBody(message,false));
            }
            innerMsg.setMessageID(message.getMessageId());
            // Stored lowercased so that readers, which lowercase their own argument, match
            // regardless of JID case; MsgTo below keeps the original case.
            innerMsg.setConversationID(StringUtil.toLowerCase(message.getPartnerJId()));
            innerMsg.setIoType(message.getMessageDirection().getValue());
            // IsRead holds the received-status value; the unread queries later match IsRead = 0.
            innerMsg.setIsRead(message.getReceivedStatus().getValue());
            innerMsg.setMsgFrom(message.getSenderJId());
            innerMsg.setMsgTo(message.getPartnerJId());
            innerMsg.setThreadID(message.getThreadId());
            innerMsg.setMsgType(MessageUtil.stringVaueOfMsgType(message));
            // Both flags start at 0. On an update, insertMessageWithEntity replaces DelFlag with
            // the existing row's value, so this 0 only lands on newly inserted rows.
            innerMsg.setDelFlag(0);
            innerMsg.setNeedSync(0);
            logger.e("insertionRecordForMessage end");
        }
        return innerMsg;
    }

    /**
     * Upsert of a message row. A valid LocalID (non-empty and not "-1") alone picks the row to
     * match. MessageID is used only when LocalID is unusable; if neither is usable, nothing is
     * written and the result is false. When the LocalID finds no row, MessageID is not tried and a
     * new row is inserted. Returns false on a null entity or any exception. The look-up and the
     * write are one step under the store's lock: two syncs that pull the same message at once
     * (the login's and the connection's) would otherwise both find no row and insert it twice.
     */
    public synchronized boolean insertMessageWithEntity(Message entity) {
        boolean ret = false;
        logger.e("insertMessageWithEntity start");
        try {
            if (entity != null) {
                String mid = entity.getMessageID();
                String lid = entity.getLocalID();
                logger.e("messageId = %s & localId = %s ", mid, lid);
                Message innerMsg = null;
                // A LocalID is usable when it is non-empty and not "-1"; the comparison ignores
                // case.
                if (!TextUtils.isEmpty(lid) && !"-1".equalsIgnoreCase(lid)) {
                    logger.e("valid localid");
                    QueryBuilder<Message> qb = getOpenReadableDb().getMessageDao().queryBuilder();
                    innerMsg = qb
                            .where(MessageDao.Properties.LocalID.eq(entity.getLocalID()))
                            .limit(1)
                            .unique();
                }
                else if (!TextUtils.isEmpty(mid) && !"-1".equalsIgnoreCase(mid)) {
                    logger.e("valid messageid");
                    QueryBuilder<Message> qb = getOpenReadableDb().getMessageDao().queryBuilder();
                    innerMsg = qb
                            .where(MessageDao.Properties.MessageID.eq(entity.getMessageID()))
                            .limit(1)
                            .unique();
                }
                else {
                    // Both IDs unusable: nothing is written and false is returned, and the finally
                    // block still logs the end trace.
                    return ret;
                }

                // The look-up above uses the readable handle; the write uses the writable one.
                MessageDao dao = getOpenWritableDb().getMessageDao();

                if (innerMsg != null) {
                    logger.e("insertMessageWithEntity step 1");
                    // Copying the primary key is what makes dao.update hit the existing row.
                    // Carrying over DelFlag keeps a row the user had soft-deleted hidden when the
                    // same message is saved again.
                    entity.setId(innerMsg.getId());
                    entity.setDelFlag(innerMsg.getDelFlag());
                    dao.update(entity);
                } else {
                    logger.e("insertMessageWithEntity step 2");
                    dao.insert(entity);
                }
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.e(e.toString());
        }finally{
            logger.e("insertMessageWithEntity end");
        }
        return ret;
    }

    /**
     * Returns false without touching the database when the message is null or has no partner JID;
     * otherwise it returns the result of the upsert.
     */
    public boolean insertMessage(IMMessage message) {
        boolean ret = false;
        if (message != null && !TextUtils.isEmpty(message.getPartnerJId())) {
            Message entity = insertionRecordForMessage(message);
            ret = insertMessageWithEntity(entity);
        }
        return ret;
    }

    /**
     * Same as insertMessage, but can flag the row as deleted. Because the upsert keeps an existing
     * row's DelFlag, isDeleted only takes effect when a new row is inserted.
     */
    public boolean insertMessage(IMMessage message, boolean isDeleted) {
        boolean ret = false;
        if (message != null && !TextUtils.isEmpty(message.getPartnerJId())) {
            Message entity = insertionRecordForMessage(message);
            if (isDeleted) {
                entity.setDelFlag(1);
            }
            ret = insertMessageWithEntity(entity);
        }
        return ret;
    }

    /**
     * Soft delete: the row gets DelFlag 1 and stays in the table, so the paged loads that filter
     * DelFlag 0 no longer return it. Returns true when a row was flagged; any exception yields
     * false.
     */
    public boolean deleteMessageWithMessageId(IMMessage conversation,String messageId) {
        boolean ret = false;
        if (TextUtils.isEmpty(messageId))
            return ret;
        try {
            MessageDao dao = getOpenWritableDb().getMessageDao();
            Message innerMsg = messageEntiyForId(messageId);
            // A row with NeedSync 1 marks a sync boundary that the paged loads stop at. Before
            // that row is hidden, the marker is copied to the next row of the same partner, so the
            // boundary is not lost. For example, deleting a boundary row at time 100 moves
            // NeedSync 1 onto the first row after it, say at 105.
            if(innerMsg!= null && innerMsg.getNeedSync() == 1){

                innerMsg.setDelFlag(1);
                dao.update(innerMsg);

                // Picks the first row of the partner whose Timestamp is greater than
                // IMLibUtil.messageTimeStamp of the passed message, ordered by ascending Timestamp
                // with a limit of 1. If there is no such row, only the deletion happens.
                List<Message> entities = messagesAfterTimestamp(""+ IMLibUtil.messageTimeStamp(conversation),conversation.getPartnerJId(),1);
                if(entities != null && entities.size() > 0){

                    Message entity = entities.get(0);
                    entity.setNeedSync(1);
                    dao.update(entity);

                }
                ret = true;
            }else {
                innerMsg.setDelFlag(1);
                dao.update(innerMsg);
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.e(e.toString());
        }
        return ret;
    }

    /**
     * Hard delete of every row with this LocalID. The rows are removed in SQL without detaching
     * cached entities from the greenDAO session. Returns true even when no row matched; only an
     * exception gives false.
     */
    public boolean deleteMessageWithLocalId(String localId) {
        boolean ret = false;
        if (TextUtils.isEmpty(localId)) {
            return ret;
        }
        try {
            QueryBuilder<Message> qb = getOpenWritableDb().getMessageDao().queryBuilder();
            qb.where(MessageDao.Properties.LocalID.eq(localId))
                    .buildDelete()
                    .executeDeleteWithoutDetachingEntities();
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
            logger.e(e.toString());
        }
        return ret;
    }

    /**
     * Hard delete of the conversation's rows. cid is used as given, not lowercased, so it must
     * already match the stored lowercase ID.
     */
    public void deleteAllMessagesForConversation(String cid) {
        if (TextUtils.isEmpty(cid))
            return;
        try {
            QueryBuilder<Message> qb = getOpenWritableDb().getMessageDao().queryBuilder();
            qb.where(MessageDao.Properties.ConversationID.eq(cid))
                    .buildDelete()
                    .executeDeleteWithoutDetachingEntities();
        } catch (Exception e) {
            e.printStackTrace();
            logger.e(e.toString());
        }
    }

    /**
     * Rewrites the rows with this conversation and LocalID using positional params: index 0 is the
     * new MessageID, index 1 a long Timestamp and index 2 an int status. For example,
     * ["abc","123","2"] sets MessageID "abc", Timestamp 123 and Status 2. A short list or a
     * non-numeric value throws inside the loop; the error is caught, and rows saved before it stay
     * changed.
     */
    public void updateRecordForConversationId(String cid, String lid, List<String> params) {
        if (TextUtils.isEmpty(cid))
            return;
        try {
            MessageDao dao = getOpenWritableDb().getMessageDao();
            String cidL = StringUtil.toLowerCase(cid);
            List<Message> msgs = dao
                    .queryBuilder()
                    .where(MessageDao.Properties.ConversationID.eq(cidL),
                            MessageDao.Properties.LocalID.eq(lid))
                    .list();
            for (Message msg : msgs) {
                msg.setMessageID(params.get(0));
                msg.setTimestamp(Long.parseLong(params.get(1)));
                msg.setStatus(Integer.parseInt(params.get(2)));
                // Each row is saved in its own transaction, not all in one batch.
                dao.insertOrReplaceInTx(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.e(e.toString());
        }
    }

    /**
     * An explicit "groupchat" or "chat" (case-insensitive) decides the type directly. Any other
     * value, including "", triggers a conversation look-up by the lowercased partner JID. An
     * unknown conversation, or one whose type is not groupchat, gives CHAT.
     */
    public IMMessage chatMessageFromEntity(Message innerMsg, String chatType) {
        IMMessage message = parserMessageFromEntity(innerMsg);
        if (message != null) {
            if(!TextUtils.isEmpty(chatType) && (chatType.equalsIgnoreCase("groupchat") || chatType.equalsIgnoreCase("chat"))){
                message.setConversationType("groupchat".equalsIgnoreCase(chatType)? ConversationType.GROUP_CHAT: ConversationType.CHAT);
            }else{
                IMConversation conversationTMP = CTChatConversationDbStore.instance().conversationInfo(message.getPartnerJId().toLowerCase(),false);
                String type = conversationTMP != null ? conversationTMP.getType() : null;
                message.setConversationType("groupchat".equalsIgnoreCase(type)? ConversationType.GROUP_CHAT: ConversationType.CHAT);
            }
        }
        return message;
    }

    /**
     * A supplied conversation decides the type. With null, the type is looked up, and if that
     * look-up also finds nothing the type is left unset here, unlike the String overload, which
     * falls back to CHAT.
     */
    public IMMessage chatMessageFromEntity(Message innerMsg, IMConversation conversation) {
        IMMessage message = parserMessageFromEntity(innerMsg);
        if (message != null) {
            if(conversation != null){
                message.setConversationType("groupchat".equalsIgnoreCase(conversation.getType())? ConversationType.GROUP_CHAT: ConversationType.CHAT);
            }else{
                IMConversation conversationTMP = CTChatConversationDbStore.instance().conversationInfo(message.getPartnerJId().toLowerCase(),false);
                if(conversationTMP != null){
                    message.setConversationType("groupchat".equalsIgnoreCase(conversationTMP.getType())? ConversationType.GROUP_CHAT: ConversationType.CHAT);
                }
            }
        }
        return message;
    }

    /**
     * Converts a row back to a message. Returns null for a null row, an empty body, or a body that
     * MessageUtil cannot turn into content, and the list builders drop those nulls.
     */
    private IMMessage parserMessageFromEntity(Message innerMsg) {
        if (innerMsg == null) {
            return null;
        }
        IMMessage msg = new IMMessage();
        msg.setLocalId(innerMsg.getLocalID());
        // Received rows: PLAYED gives PLAY, the two revoke statuses set only a revoke received
        // status, and any other status gives UNPLAY. In the played and unplayed cases the received
        // status is rebuilt from IsRead.
        if (innerMsg.getIoType() == MessageDirection.RECEIVE.getValue()) {
            int status = innerMsg.getStatus();
            if (status == MessageStatus.PLAYED.getValue()) {
                msg.setPlayStatus(MessagePlayStatus.PLAY);
                msg.setReceivedStatus(MessageReceivedStatus
                        .statusOfValue(innerMsg.getIsRead()));
            }
            else if(status == MessageStatus.OTHERREVOKE.getValue()){
                msg.setReceivedStatus(MessageReceivedStatus.OTHER_REVOKE);
            }
            else if(status == MessageStatus.SYSTEMREVOKE.getValue()){
                msg.setReceivedStatus(MessageReceivedStatus.SYSTEM_REVOKE);
            }
            else {
                msg.setPlayStatus(MessagePlayStatus.UNPLAY);
                msg.setReceivedStatus(MessageReceivedStatus
                        .statusOfValue(innerMsg.getIsRead()));
            }
        } else {// 发送的消息
            // Sent rows reverse the mapping used on insertion. Any status other than ERROR,
            // SENDING or MINEREVOKE, including SENT and the stored 0, comes back as SENT.
            int status = innerMsg.getStatus();
            if (status == MessageStatus.ERROR.getValue()) {
                msg.setSendStatus(MessageSendStatus.ERROR);
            } else if (status == MessageStatus.SENDING.getValue()) {
                msg.setSendStatus(MessageSendStatus.SENDING);
            } else if(status == MessageStatus.MINEREVOKE.getValue()){
                msg.setSendStatus(MessageSendStatus.SELF_REVOKE);
            } else {
                msg.setSendStatus(MessageSendStatus.SENT);
            }
            // A sent row with the system-revoke status also gets SYSTEM_REVOKE as its received
            // status, while its send status has already fallen through to SENT.
            if(status == MessageStatus.SYSTEMREVOKE.getValue()){
                msg.setReceivedStatus(MessageReceivedStatus.SYSTEM_REVOKE);
            }
            else {
                msg.setReceivedStatus(MessageReceivedStatus.statusOfValue(innerMsg.getIsRead()));
            }
        }
        // The row keeps a single Timestamp, so the sent time and the received time come back
        // equal.
        msg.setSentTime(innerMsg.getTimestamp());
        msg.setReceivedTime(innerMsg.getTimestamp());
        msg.setMessageId(innerMsg.getMessageID());
        // The partner JID comes from ConversationID and is therefore lowercased.
        msg.setPartnerJId(innerMsg.getConversationID());
        msg.setMessageDirection(MessageDirection.directionOfValue(innerMsg
                .getIoType()));
        // The int column is turned into text, e.g. 0 becomes "0".
        msg.setBizType(innerMsg.getBizType()+"");
        // 转换消息
        IMMessageContent content = null;
        String msgBody = innerMsg.getMsgBody();
        // An empty body ends the conversion before any content parsing, revoke rows included.
        if (TextUtils.isEmpty(msgBody)) {
            return null;
        }
        // The revoke tests read the statuses set just above. A system revoke gets fixed notice
        // content. Other revokes with a stored type other than "0" get notice text rebuilt here,
        // and type "0" is parsed like an ordinary message.
        if(MessageUtil.isRevokeMessage(msg)){
            if(MessageUtil.isSystemRevokeMessage(msg)){
                msg.setContent(IMCustomSysMessage.obtain("安全提示：由于该消息包含敏感信息，系统已撤回", "安全提示：由于该消息包含敏感信息，系统已撤回", "安全提示：由于该消息包含敏感信息，系统已撤回",false));
                content = msg.getContent();
            }else if(!innerMsg.getMsgType().equalsIgnoreCase("0")){
                String contentMsg = "你撤回一条消息.";
                // A self revoke keeps the fixed notice, and any other revoke prefixes the sender
                // JID taken from MsgFrom.
                if(!MessageUtil.isSelfRevokeMessage(msg)){
                    contentMsg = String.format("%s%s", innerMsg.getMsgFrom(),"撤回一条消息.");
                }
                msg.setContent(IMCustomSysMessage.obtain(contentMsg, contentMsg, contentMsg, false));
                content = msg.getContent();
            }else{
                content = MessageUtil.getIMMessageContent(msgBody, innerMsg.getMsgType());
            }
        }else{
            content = MessageUtil.getIMMessageContent(msgBody, innerMsg.getMsgType());
        }
        logger.d("messageContent: " + content + ":message.getMsgType()="
                + innerMsg.getMsgType());
        // Content that could not be built drops the whole message.
        if (content == null) {
            return null;
        }
        msg.setContent(content);
        msg.setSenderJId(innerMsg.getMsgFrom());
        msg.setThreadId(innerMsg.getThreadID());
        // Every message built here gets InDb 1. NeedSync is copied so callers can see the sync
        // boundary.
        msg.setInDb(1);
        msg.setNeedSync(innerMsg.getNeedSync());
        return msg;
    }

    /**
     * Returns the unread rows (IsRead 0, type not in unReadMsgType) of a conversation; DelFlag is
     * not filtered. The conversation is looked up once and reused for every row. The result is
     * null for an empty ID or when the query throws.
     */
    public List<IMMessage> unReadMessagesForConversation(String conversationID) {
        List<IMMessage> messages = null;
        if (TextUtils.isEmpty(conversationID)) {
            return messages;
        }
        try {
            String cidL = StringUtil.toLowerCase(conversationID);
            List<Message> entities = getOpenReadableDb().getMessageDao().queryBuilder()
                    .where(MessageDao.Properties.ConversationID.eq(cidL), MessageDao.Properties.MsgType.notIn(Constants.unReadMsgType), MessageDao.Properties.IsRead.eq(0))
                    .list();

            IMConversation conversation = CTChatConversationDbStore.instance().conversationInfo(cidL, false);

            if (entities != null) {
                messages = new ArrayList<IMMessage>();
                for (Message message : entities) {
                    IMMessage msg = chatMessageFromEntity(message, conversation);
                    if (msg != null) {
                        messages.add(msg);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.e(e.toString());
        }
        return messages;
    }

    /**
     * Counts by loading the matching rows and taking the list size, so the cost grows with the
     * number of unread rows.
     */
    public int unReadCountMessageForConversation(String conversationID) {
        int count = 0;
        if (TextUtils.isEmpty(conversationID))
            return count;
        try {
            MessageDao dao = getOpenReadableDb().getMessageDao();
            String cidL = StringUtil.toLowerCase(conversationID);
            List<Message> messages = dao
                    .queryBuilder()
                    .where(MessageDao.Properties.ConversationID.eq(cidL), MessageDao.Properties.MsgType.notIn(Constants.unReadMsgType),
                            MessageDao.Properties.IsRead.eq(0))
                    .list();
            if (messages != null)
                count = messages.size();
        } catch (Exception e) {
            e.printStackTrace();
            logger.e(e.toString());
        }
        return count;
    }

    /**
     * Counts every row in the table by loading all of them; no filter on type or DelFlag.
     */
    public int allMessagsCountForAllConversation() {
        int count = 0;
        try {
            MessageDao dao = getOpenReadableDb().getMessageDao();
            @SuppressWarnings("unchecked")
            List<Message> messages = dao.queryBuilder().list();
            if (messages != null)
                count = messages.size();
        } catch (Exception e) {
            e.printStackTrace();
            logger.e(e.toString());
        }
        return count;
    }

    /**
     * Unlike the per-conversation count, this one applies no MsgType or DelFlag filter; exceptions
     * are only printed and give 0.
     */
    public int unReadCountForAllConversation() {
        int count = 0;
        try {
            @SuppressWarnings("unchecked")
            List<Message> messages = getOpenReadableDb().getMessageDao().queryBuilder()
                    .where(MessageDao.Properties.IsRead.eq(0))
                    .list();
            if (messages != null) {
                count = messages.size();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * An empty bizType falls back to the count across all conversations.
     */
    public int unReadCountMessageWithBizType(String bizType) {
        int count = 0;
        try {
            if(TextUtils.isEmpty(bizType)){
                return unReadCountForAllConversation();
            }
            MessageDao dao = getOpenReadableDb().getMessageDao();
            // greenDAO's queryRaw puts its own SELECT of T.* FROM MESSAGE T in front of this text,
            // so the leading comma joins CONVERSATION as b and bizType binds to the ? placeholder.
            String where = ", CONVERSATION b where T.CONVERSATION_ID = b.CONVERSATION_ID and T.IS_READ = 0 and b.BIZ_TYPE = ?";
            List<Message> messages = dao.queryRaw(where,new String[]{bizType});
            count = messages.size();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Counts unread rows in conversations whose IS_BLOCK is 0. maxCount -1 means no cap; any other
     * value appends a LIMIT, so with maxCount 99 and 150 unread rows the result is 99.
     */
    public int unReadCountForUnBlockConversation(String conversationID,int maxCount) {
        int count = 0;
        try {
            MessageDao dao = getOpenReadableDb().getMessageDao();
            String limit = "";
            String where = ", CONVERSATION b where T.CONVERSATION_ID=b.CONVERSATION_ID and T.IS_READ = 0 and b.IS_BLOCK = 0 "+(maxCount == -1 ? limit:"limit "+maxCount);
            String[] args = new String[]{};
            // A non-empty conversationID is lowercased and excluded from the count, and the where
            // text is rebuilt with a placeholder for it.
            if(!TextUtils.isEmpty(conversationID)){
                String cidL = StringUtil.toLowerCase(conversationID);
                where = ", CONVERSATION b where T.CONVERSATION_ID = b.CONVERSATION_ID and T.IS_READ = 0 and b.IS_BLOCK = 0 and "
                        + "T.CONVERSATION_ID <> ?" + (maxCount == -1 ? "" : " limit "+maxCount);
                args = new String[]{cidL};
            }
            List<Message> messages = dao.queryRaw(where,args);
            count = messages.size();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Counts a conversation's rows whose type is not in unReadMsgType, read or unread, deleted or
     * not.
     */
    public int allMessageCountForConversation(String conversationID) {
        int count = 0;
        if (TextUtils.isEmpty(conversationID))
            return count;
        try {
            MessageDao dao = getOpenReadableDb().getMessageDao();
            String cidL = StringUtil.toLowerCase(conversationID);
            List<Message> messages = dao.queryBuilder().where(MessageDao.Properties.ConversationID.eq(cidL), MessageDao.Properties.MsgType.notIn(Constants.unReadMsgType)).list();
            if (messages != null){
                count = messages.size();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Newest non-deleted row across all conversations by Timestamp. The empty chatType makes
     * chatMessageFromEntity look up the conversation type. Returns null when the table has no such
     * row or the query throws.
     */
    public IMMessage latestMsgInDB() {
        try{
            MessageDao dao = getOpenReadableDb().getMessageDao();
            Message message = dao.queryBuilder()
                    .where(MessageDao.Properties.MsgType.notIn(Constants.unReadMsgType),MessageDao.Properties.DelFlag.eq(0))
                    .orderDesc(MessageDao.Properties.Timestamp)
                    .limit(1)
                    .unique();
            if (message != null) {

                return message != null?chatMessageFromEntity(message,""):null;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Among unread, non-deleted rows of the conversation whose MessageID is no greater than mid,
     * this returns the one with the smallest Timestamp. conversationID is used as given, not
     * lowercased.
     */
    public IMMessage eauliestUnreadMsgBeforeIDInConversation(String mid,String conversationID) {
        if (TextUtils.isEmpty(mid) || TextUtils.isEmpty(conversationID))
            return null;
        try {
            MessageDao dao = getOpenReadableDb().getMessageDao();
            QueryBuilder<Message> qb = dao.queryBuilder();
            qb.where(MessageDao.Properties.MsgType.notIn(Constants.unReadMsgType),MessageDao.Properties.ConversationID.eq(conversationID),
                    MessageDao.Properties.IsRead.eq(0),MessageDao.Properties.MessageID.le(mid),MessageDao.Properties.DelFlag.eq(0));
            Message message = qb.orderAsc(MessageDao.Properties.Timestamp)
                    .limit(1)
                    .unique();
            if (message != null) {
                return message != null?chatMessageFromEntity(message,""):null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Delegates with an empty chat type, so the conversation type is looked up.
     */
    public IMMessage latestMessageForConversation(String conversationID) {
        return latestMessageForConversation(conversationID, "");
    }

    /**
     * Maps GROUP_CHAT to "groupchat" and CHAT to "chat"; any other value, or null, maps to "",
     * which triggers the look-up.
     */
    public IMMessage latestMessageForConversation(String conversationID, ConversationType conversationtype) {
        return latestMessageForConversation(conversationID,
                (conversationtype == ConversationType.GROUP_CHAT || conversationtype == ConversationType.CHAT)?
                        (conversationtype == ConversationType.GROUP_CHAT ? "groupchat":"chat") : "");
    }

    /**
     * Newest non-deleted row of the conversation by Timestamp, excluding unReadMsgType types.
     * Returns null for an empty ID, when no row matches, or on an exception.
     */
    public IMMessage latestMessageForConversation(String conversationID, String chatType) {
        if (TextUtils.isEmpty(conversationID)) {
            return null;
        }
        try {

            MessageDao dao = getOpenReadableDb().getMessageDao();
            String cidL = StringUtil.toLowerCase(conversationID);
            QueryBuilder<Message> qb = dao.queryBuilder();
            qb.where(MessageDao.Properties.ConversationID.eq(cidL),MessageDao.Properties.MsgType.notIn(Constants.unReadMsgType),MessageDao.Properties.DelFlag.eq(0));
            Message message = qb.orderDesc(MessageDao.Properties.Timestamp).limit(1).unique();
            if (message != null) {
                return message != null?chatMessageFromEntity(message,chatType):null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True when the conversation holds at least one row sent by the current user (getUserId) whose
     * Status equals the ERROR send-status value, which is passed as text.
     */
    public boolean containMessageWaitToSendForConversation(String conversationID) {
        boolean ret = false;
        if (!TextUtils.isEmpty(conversationID)) {
            try {
                MessageDao dao = getOpenReadableDb().getMessageDao();
                String cidL = StringUtil.toLowerCase(conversationID);
                Message message = dao
                        .queryBuilder()
                        .where(MessageDao.Properties.ConversationID.eq(cidL),
                                MessageDao.Properties.MsgFrom.eq(getUserId()),
                                MessageDao.Properties.Status.eq(""+ MessageSendStatus.ERROR.getValue()))
                        .limit(1)
                        .unique();
                if (message != null) {
                    ret = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * isLID picks whether strMD5 is matched against LocalID or MessageID, in any conversation.
     * unique() throws when more than one row matches; the exception is caught, so the result is
     * then false.
     */
    public boolean hasMessage(String strMD5, boolean isLID) {

        boolean ret = false;
        if (TextUtils.isEmpty(strMD5)) {
            return ret;
        }
        try {
            MessageDao dao = getOpenReadableDb().getMessageDao();
            Message message = null;
            if(!isLID){
                message = dao
                        .queryBuilder()
                        .where(MessageDao.Properties.MessageID.eq(strMD5))
                        .unique();

            }else{
                message = dao
                        .queryBuilder()
                        .where(MessageDao.Properties.LocalID.eq(strMD5))
                        .unique();
            }
            if (message != null)
                ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Looks the message up within its lowercased partner conversation: by LocalID when the
     * MessageId is empty or "-1", by MessageID otherwise. False for a null message, a missing
     * partner JID or any exception.
     */
    public boolean containMessage(IMMessage msg) {

        boolean ret = false;
        if (msg == null || TextUtils.isEmpty(msg.getPartnerJId())) {
            return ret;
        }
        try {
            MessageDao dao = getOpenReadableDb().getMessageDao();
            Message message = null;
            String mid = msg.getMessageId();
            String cid = StringUtil.toLowerCase(msg.getPartnerJId());
            if (TextUtils.isEmpty(mid) || "-1".equalsIgnoreCase(msg.getMessageId())) {
                message = dao
                        .queryBuilder()
                        .where(MessageDao.Properties.ConversationID.eq(cid),
                                MessageDao.Properties.LocalID.eq(msg.getLocalId()))
                        .unique();
            } else {
                message = dao
                        .queryBuilder()
                        .where(MessageDao.Properties.ConversationID.eq(cid),
                                MessageDao.Properties.MessageID.eq(msg.getMessageId()))
                        .unique();
            }
            if (message != null)
                ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Checks unread rows of MsgType 9 in the conversation: the content of each is cast to
     * IMRemindMessage, and its remind user list is parsed as a JSON array and compared entry by
     * entry with the current account, ignoring case. A failed cast or parse on one row is logged
     * and the next row is still checked. The break leaves only the inner loop, so later rows are
     * still scanned but ret stays true.
     */
    public boolean containUnreadAtMessageToMeForConversation(String conversationID) {
        boolean ret = false;
        if (TextUtils.isEmpty(conversationID)) {
            return ret;
        }
        try {
            MessageDao dao = getOpenReadableDb().getMessageDao();
            String cidL = StringUtil.toLowerCase(conversationID);
            List<Message> entities = dao.queryBuilder()
                    .where(MessageDao.Properties.ConversationID.eq(cidL), MessageDao.Properties.MsgType.eq(9), MessageDao.Properties.IsRead.eq(0))
                    .list();

            IMConversation conversation = CTChatConversationDbStore.instance().conversationInfo(cidL, false);
            String jsoUserID = IMLoginManager.instance().currentAccount();

            for( int i = 0; i < entities.size();i++){
                IMMessage message = chatMessageFromEntity(entities.get(i), conversation);
                try{
                    JSONArray remindUserIds = JSONArray.parseArray(((IMRemindMessage) message.getContent()).getRemindUserList());
                    for(int index = 0; index < remindUserIds.size(); index++){
                        if(TextUtils.isEmpty(remindUserIds.get(index).toString()))
                            continue;
                        if(remindUserIds.get(index).toString().equalsIgnoreCase(jsoUserID)){
                            ret = true;
                            break;
                        }
                    }
                }catch(Exception e){
                    LogUtils.e("containUnreadAtMessageToMeForConversation remind throw exception; message = " + e.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns the first row with this MessageID from any conversation, converted with a looked-up
     * conversation type; null for an empty ID, no match or a failed conversion.
     */
    public IMMessage messageForId(String strMD5) {
        if (TextUtils.isEmpty(strMD5)) {
            return null;
        }
        IMMessage m = null;
        try {
            MessageDao dao = getOpenReadableDb().getMessageDao();
            List<Message> entities = dao
                    .queryBuilder()
                    .where(MessageDao.Properties.MessageID.eq(strMD5))
                    .list();
            if (entities == null || entities.size() == 0) {
                return null;
            } else {
                m = chatMessageFromEntity(entities.get(0), "");
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return m;
    }

    /**
     * Among rows whose MessageID is greater than messageID (type not in unReadMsgType), this
     * returns the one with the highest MessageID, because of the descending order and the limit of
     * 1.
     */
    public Message getNextMessageByMessageId(String messageID){
        Message entity = null;
        try{
            MessageDao dao = getOpenReadableDb().getMessageDao();
            entity = dao.queryBuilder()
                    .where(MessageDao.Properties.MessageID.gt(messageID),MessageDao.Properties.MsgType.notIn(Constants.unReadMsgType))
                    .orderDesc(MessageDao.Properties.MessageID)
                    .limit(1)
                    .unique();
            if (entity == null) {
                return null;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return entity;
    }

    /**
     * Raw rows of the lowercased partner with Timestamp greater than the given value, oldest
     * first, at most limit of them. Null for an empty timestamp or partner, or on an exception.
     */
    private List<Message> messagesAfterTimestamp(String timestamp,String partner,int limit) {
        List<Message> entities = null;
        if (TextUtils.isEmpty(timestamp) || TextUtils.isEmpty(partner)) {
            return entities;
        }

        try {
            String cidL = StringUtil.toLowerCase(partner);
            MessageDao dao = getOpenReadableDb().getMessageDao();
            entities = dao
                    .queryBuilder()
                    .where(MessageDao.Properties.ConversationID.eq(cidL),MessageDao.Properties.Timestamp.gt(timestamp))
                    .orderAsc(MessageDao.Properties.Timestamp)
                    .limit(limit)
                    .list();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entities;
    }

    /**
     * Raw row by MessageID from any conversation; no empty-argument check, and an exception leaves
     * null.
     */
    public Message messageEntiyForId(String strMD5) {
        Message entity = null;
        try {
            MessageDao dao = getOpenReadableDb().getMessageDao();
            entity = dao
                    .queryBuilder()
                    .where(MessageDao.Properties.MessageID.eq(strMD5))
                    .unique();
            if (entity == null) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entity;
    }

    /**
     * Raw row by LocalID from any conversation; null when there is no match or unique() throws.
     */
    public Message messageEntiyForLocalId(String strLocalId) {
        Message entity = null;
        try {
            MessageDao dao = getOpenReadableDb().getMessageDao();
            entity = dao
                    .queryBuilder()
                    .where(MessageDao.Properties.LocalID.eq(strLocalId))
                    .unique();
            if (entity == null) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entity;
    }

    /**
     * Raw row whose Timestamp equals the given value exactly.
     */
    public Message messageEntiyForTimestamp(long timestamp) {
        Message entity = null;
        try {
            MessageDao dao = getOpenReadableDb().getMessageDao();
            entity = dao
                    .queryBuilder()
                    .where(MessageDao.Properties.Timestamp.eq(timestamp))
                    .unique();
            if (entity == null) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entity;
    }

    /**
     * The nearest earlier sync boundary: among the conversation's rows with NeedSync 1 and a
     * MessageID below strMD5, the one with the highest MessageID. partnerJid is used as given, not
     * lowercased.
     */
    public Message messageNeedSyncEntiyForId(String strMD5,String partnerJid) {
        Message entity = null;
        try {
            MessageDao dao = getOpenReadableDb().getMessageDao();
            entity = dao
                    .queryBuilder()
                    .where(MessageDao.Properties.MessageID.lt(strMD5),MessageDao.Properties.NeedSync.eq(1),
                            MessageDao.Properties.ConversationID.eq(partnerJid))
                    .orderDesc(MessageDao.Properties.MessageID)
                    .limit(1)
                    .unique();
            if (entity == null) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entity;
    }

    /**
     * LocalID look-up converted to a message with a looked-up conversation type; null when nothing
     * matches or on an exception.
     */
    public IMMessage messageForLocalId(String strLocalId){
        IMMessage chatMsg = null;
        try {
            MessageDao dao = getOpenReadableDb().getMessageDao();
            Message entity = dao
                    .queryBuilder()
                    .where(MessageDao.Properties.LocalID.eq(strLocalId))
                    .unique();

            chatMsg = null == entity ? null : chatMessageFromEntity(entity, "");

        } catch (Exception e) {
            e.printStackTrace();

        }
        return chatMsg;
    }

    /**
     * Every row of the conversation whose type is not in unReadMsgType, deleted rows included, in
     * the order the database returns them, since no order is set. The conversation comes from
     * conversationForId.
     */
    public List<IMMessage> allMessagesForConversation(String conversationID) {
        if (TextUtils.isEmpty(conversationID)) {
            return null;
        }
        List<IMMessage> allMessages = null;
        try {
            String cidL = StringUtil.toLowerCase(conversationID);
            IMConversation conversation = CTChatConversationDbStore.instance().conversationForId(cidL);
            MessageDao dao = getOpenReadableDb().getMessageDao();

            QueryBuilder<Message> qb = dao.queryBuilder();
            qb.where(MessageDao.Properties.ConversationID.eq(cidL), MessageDao.Properties.MsgType.notIn(Constants.unReadMsgType));

            List<Message> entities = qb.list();
            allMessages = assembleIMMessageList(conversation, entities,false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allMessages;
    }

    /**
     * Converts rows, dropping those that fail conversion. With jump set, it stops after adding the
     * first row whose NeedSync is 1. For example, rows A(0), B(1), C(0) give [A, B].
     */
    private List<IMMessage> assembleIMMessageList(IMConversation conversation , List<Message> messages,boolean jump) {
        List<IMMessage> imMessageList = new ArrayList<>();
        for (Message message : messages) {
            IMMessage msg = chatMessageFromEntity(message, conversation);
            if (msg != null)
                imMessageList.add(msg);
            if(jump && message.getNeedSync() == 1){
                break;
            }
        }
        return imMessageList;
    }

    /**
     * All rows of one exact MsgType in the conversation, without a DelFlag filter or any order.
     */
    public List<IMMessage> allMessagesForMsgType(String conversationID,String msgType) {
        if (TextUtils.isEmpty(conversationID)) {
            return null;
        }
        List<IMMessage> allMessages = null;
        try {
            String cidL = StringUtil.toLowerCase(conversationID);
            IMConversation conversation = CTChatConversationDbStore.instance().conversationForId(cidL);
            MessageDao dao = getOpenReadableDb().getMessageDao();

            QueryBuilder<Message> qb = dao.queryBuilder();
            qb.where(MessageDao.Properties.ConversationID.eq(cidL), MessageDao.Properties.MsgType.eq(msgType));

            List<Message> entities = qb.list();
            allMessages = assembleIMMessageList(conversation, entities,false);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return allMessages;
    }

    /**
     * One page of a single type: asc -1 takes rows with MessageID below messageID, and any other
     * value takes rows above it. At most limit rows are returned, and the query sets no ORDER BY.
     */
    public List<IMMessage> messagesForMsgType(String conversationID,String msgType,String messageID,int limit,int asc){
        if (TextUtils.isEmpty(conversationID)) {
            return null;
        }
        List<IMMessage> allMessages = null;
        try {
            String cidL = StringUtil.toLowerCase(conversationID);
            IMConversation conversation = CTChatConversationDbStore.instance().conversationInfo(cidL,false);
            MessageDao dao = getOpenReadableDb().getMessageDao();

            QueryBuilder<Message> qb = dao.queryBuilder();
            qb.where(MessageDao.Properties.ConversationID.eq(cidL), MessageDao.Properties.MsgType.eq(msgType),(asc == -1 ?MessageDao.Properties.MessageID.lt(messageID):MessageDao.Properties.MessageID.gt(messageID)))
                    .limit(limit);

            List<Message> entities = qb.list();
            allMessages = assembleIMMessageList(conversation, entities, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return allMessages;
    }

    /**
     * Same rows as allMessagesForMsgType, except that the conversation comes from conversationInfo
     * instead of conversationForId.
     */
    public List<IMMessage> messagesForMsgType(String conversationID,String msgType) {
        if (TextUtils.isEmpty(conversationID)) {
            return null;
        }
        List<IMMessage> allMessages = null;
        try {
            String cidL = StringUtil.toLowerCase(conversationID);
            IMConversation conversation = CTChatConversationDbStore.instance().conversationInfo(cidL,false);
            MessageDao dao = getOpenReadableDb().getMessageDao();

            QueryBuilder<Message> qb = dao.queryBuilder();
            qb.where(MessageDao.Properties.ConversationID.eq(cidL), MessageDao.Properties.MsgType.eq(msgType));

            List<Message> entities = qb.list();
            allMessages = assembleIMMessageList(conversation, entities, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return allMessages;
    }

    /**
     * Page of one sender's messages in the conversation. order -1 takes MessageIDs below messageID
     * and any other value takes those above. conversationID is used as given, while uid is
     * lowercased.
     */
    public List<IMMessage> allMessageForUid(String conversationID,String uid,String messageID,int limit,int order) {
        if (TextUtils.isEmpty(conversationID)) {
            return null;
        }
        List<IMMessage> allMessages = null;
        try {

            // A limit below 1 means no limit: Integer.MAX_VALUE.
            if(limit < 1){
                limit = Integer.MAX_VALUE;
            }

            // With no starting ID, the bound is chosen to admit every row: Long.MAX_VALUE as text
            // for descending pages and "0" for ascending ones.
            if(TextUtils.isEmpty(messageID)){
                if(order == -1){
                    messageID = Long.MAX_VALUE+"";
                }else {
                    messageID = "0";
                }
            }

            uid = StringUtil.toLowerCase(uid);

            IMConversation conversation = CTChatConversationDbStore.instance().conversationInfo(conversationID,false);
            MessageDao dao = getOpenReadableDb().getMessageDao();

            QueryBuilder<Message> qb = dao.queryBuilder();
            qb.where(MessageDao.Properties.ConversationID.eq(conversationID),
                    MessageDao.Properties.MsgType.notIn(Constants.unReadMsgType),
                    MessageDao.Properties.MsgFrom.in(uid,uid),
                    (order == -1 ?MessageDao.Properties.MessageID.lt(messageID):MessageDao.Properties.MessageID.gt(messageID)))
                    .limit(limit);

            List<Message> entities = qb.list();

            allMessages = assembleIMMessageList(conversation, entities, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allMessages;
    }

    /**
     * Newest non-deleted rows first, at most count of them, with the type filter. jump true cuts
     * the page after the first NeedSync row, so the page does not reach past a sync boundary. The
     * list stays newest first.
     */
    public List<IMMessage> latestMessagesForConversationAndLimit(String conversationID, int count) {
        if (TextUtils.isEmpty(conversationID)) {
            return null;
        }
        List<IMMessage> latestMessages = null;
        try {

            String cidL = StringUtil.toLowerCase(conversationID);
            IMConversation conversation = CTChatConversationDbStore.instance().conversationForId(cidL, false, false);
            MessageDao dao = getOpenReadableDb().getMessageDao();

            QueryBuilder<Message> qb = dao.queryBuilder();
            qb.where(MessageDao.Properties.ConversationID.eq(cidL),MessageDao.Properties.MsgType.notIn(Constants.unReadMsgType),MessageDao.Properties.DelFlag.eq(0))
                    .orderDesc(MessageDao.Properties.Timestamp)
                    .limit(count);

            List<Message> entities = qb.list();

            latestMessages = assembleIMMessageList(conversation, entities, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return latestMessages;
    }

    /**
     * Loads up to limit non-deleted rows older than timestamp, newest first, then inserts each at
     * the front, so the result is oldest first. It stops after the first NeedSync row. For
     * example, with timestamp 100, limit 3 and rows at 90, 80 and 70 where 80 has NeedSync 1, the
     * result is [80, 90].
     */
    public List<IMMessage> messagesBeforeTimestampForConversationAndLimit(String conversationID, int limit,long timestamp) {
        if (TextUtils.isEmpty(conversationID))
            return null;
        List<IMMessage> msgs = null;
        try {
            String cidL = StringUtil.toLowerCase(conversationID);
            msgs = new ArrayList<IMMessage>();
            IMMessage msg = null;
            MessageDao dao = getOpenReadableDb().getMessageDao();
            List<Message> entities = dao
                    .queryBuilder()
                    .where(MessageDao.Properties.ConversationID.eq(cidL),MessageDao.Properties.MsgType.notIn(Constants.unReadMsgType),MessageDao.Properties.DelFlag.eq(0),MessageDao.Properties.Timestamp.lt(timestamp))
                    .orderDesc(MessageDao.Properties.Timestamp)
                    .limit(limit)
                    .list();
            IMConversation conversation = CTChatConversationDbStore.instance().conversationInfo(cidL, false);
            for (Message innerMsg : entities) {
                msg = chatMessageFromEntity(innerMsg, conversation);
                if (msg != null)
                    msgs.add(0, msg);
                if(innerMsg.getNeedSync() == 1){
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            msgs = null;
        }
        return msgs;
    }

    /**
     * Same selection and reversal as messagesBeforeTimestampForConversationAndLimit, but it
     * returns the raw rows without conversion, so no row is dropped for a bad body.
     */
    public List<Message> messageEntitiesBeforeTimestampForConversationAndLimit(String conversationID, int limit,long timestamp) {
        if (TextUtils.isEmpty(conversationID))
            return null;
        List<Message> msgs = null;
        try {
            String cidL = StringUtil.toLowerCase(conversationID);
            msgs = new ArrayList<Message>();
            MessageDao dao = getOpenReadableDb().getMessageDao();
            List<Message> entities = dao
                    .queryBuilder()
                    .where(MessageDao.Properties.ConversationID.eq(cidL),MessageDao.Properties.MsgType.notIn(Constants.unReadMsgType),MessageDao.Properties.DelFlag.eq(0),MessageDao.Properties.Timestamp.lt(timestamp))
                    .orderDesc(MessageDao.Properties.Timestamp)
                    .limit(limit)
                    .list();

            for (Message innerMsg : entities) {
                msgs.add(0,innerMsg);
                if(innerMsg.getNeedSync() == 1){
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            msgs = null;
        }
        return msgs;
    }

    /**
     * Rows are bounded by MessageID below messageId but ordered by Timestamp. The result is
     * reversed to oldest first and cut after the first NeedSync row.
     */
    public List<Message> messageEntitiesBeforeMessageIdForConversationAndLimit(String conversationID, int limit,String messageId) {
        if (TextUtils.isEmpty(conversationID))
            return null;
        List<Message> msgs = null;
        try {
            String cidL = StringUtil.toLowerCase(conversationID);
            msgs = new ArrayList<Message>();
            MessageDao dao = getOpenReadableDb().getMessageDao();
            List<Message> entities = dao
                    .queryBuilder()
                    .where(MessageDao.Properties.ConversationID.eq(cidL),MessageDao.Properties.MsgType.notIn(Constants.unReadMsgType),MessageDao.Properties.DelFlag.eq(0),MessageDao.Properties.MessageID.lt(messageId))
                    .orderDesc(MessageDao.Properties.Timestamp)
                    .limit(limit)
                    .list();
            for (Message innerMsg : entities) {
                msgs.add(0,innerMsg);
                if(innerMsg.getNeedSync() == 1){
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            msgs = null;
        }
        return msgs;
    }

    /**
     * Counts non-deleted rows of the conversation with Timestamp strictly greater than the given
     * value, excluding unReadMsgType types.
     */
    public int messageCountAfterTimestampForConversation(String conversationID, long timestamp) {
        if (TextUtils.isEmpty(conversationID))
            return 0;
        int count = 0;
        try {
            String cidL = StringUtil.toLowerCase(conversationID);
            MessageDao dao = getOpenReadableDb().getMessageDao();
            List<Message> entities = dao
                    .queryBuilder()
                    .where(MessageDao.Properties.ConversationID.eq(cidL), MessageDao.Properties.MsgType.notIn(Constants.unReadMsgType),MessageDao.Properties.DelFlag.eq(0),MessageDao
                            .Properties.Timestamp.gt(timestamp))
                    .list();
            if (entities != null) {
                count = entities.size();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }

    /**
     * Sets IsRead on the single row matching the conversation and MessageID; nothing happens when
     * no row matches.
     */
    public void updateMessageReadStatusForConversationIdAndMsgId(String cid, String msgId, MessageReceivedStatus status) {
        if (TextUtils.isEmpty(cid)) {
            return;
        }
        try {
            String cidL = StringUtil.toLowerCase(cid);
            MessageDao dao = getOpenWritableDb().getMessageDao();
            Message msg = dao
                    .queryBuilder()
                    .where(MessageDao.Properties.ConversationID.eq(cidL),
                            MessageDao.Properties.MessageID.eq(msgId))
                    .unique();
            if (msg != null) {
                msg.setIsRead(status.getValue());
                dao.update(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Private check that returns true only when the query yields a row; an exception leaves it
     * false.
     */
    private boolean hasUnReadMessageInConversation(String cid) {
        boolean hasUnread = false;
        try {
            MessageDao dao = getOpenReadableDb().getMessageDao();
            String cidL = StringUtil.toLowerCase(cid);
            Message message = dao
                    .queryBuilder()
                    .where(MessageDao.Properties.ConversationID.eq(cidL), MessageDao.Properties.MsgType.notIn(Constants.unReadMsgType),
                            MessageDao.Properties.IsRead.eq(0))
                    .unique();
            if (message != null) {
                hasUnread = true;
            }
        } catch (Exception e) {
        }
        return hasUnread;
    }

    /**
     * Lowercases the ID and delegates to the two-argument version with true.
     */
    public boolean updateAllMessageReadedForConversation(String conversationID) {
        return updateAllMessageReadedForConversation(StringUtil.toLowerCase(conversationID), true);
    }

    /**
     * Marks every unread row in every conversation as read and saves them all in one transaction;
     * an exception gives false.
     */
    public boolean updateAllMessageRead(){
        boolean ret = false;
        try {
            logger.d("updateAllMessageReadedForConversation step 1 in ..");
            MessageDao dao = getOpenWritableDb().getMessageDao();
            List<Message> messages = dao.queryBuilder().where(MessageDao.Properties.IsRead.eq(0)).list();
            for (Message message : messages) {
                message.setIsRead(1);
            }
            dao.updateInTx(messages);
            logger.d("updateAllMessageReadedForConversation step 1 out ..");
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
            logger.e(e.toString());
        }
        return ret;
    }

    /**
     * Marks the conversation's unread rows as read in one transaction through updateInTx. Returns
     * true on success, even when there were no unread rows.
     */
    public boolean updateAllMessageReadedForConversation(String conversationID, boolean isNeedChangeRecentState) {
        boolean ret = false;
        if (TextUtils.isEmpty(conversationID))
            return ret;
        try {
            logger.d("updateAllMessageReadedForConversation step 1 in ..");
            String cidL = StringUtil.toLowerCase(conversationID);
            MessageDao dao = getOpenWritableDb().getMessageDao();
            List<Message> messages = dao.queryBuilder()
                    .where(MessageDao.Properties.ConversationID.eq(cidL),
                            MessageDao.Properties.IsRead.eq(0))
                    .list();
            for (Message message : messages) {
                message.setIsRead(1);
            }
            dao.updateInTx(messages);
            logger.d("updateAllMessageReadedForConversation step 1 out ..");
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
            logger.e(e.toString());
        }
        return ret;
    }

    /**
     * Marks unread rows of the conversation with Timestamp at or below lastReadTimeStamp as read.
     * A timestamp of 0 returns false without touching the table.
     */
    public boolean updateMessageReadedForConversation(String conversationID, long lastReadTimeStamp) {
        boolean ret = false;
        if (TextUtils.isEmpty(conversationID) || lastReadTimeStamp == 0) {
            return ret;
        }
        try {
            String cidL = StringUtil.toLowerCase(conversationID);
            MessageDao dao = getOpenWritableDb().getMessageDao();

            List<Message> messages = dao.queryBuilder()
                    .where(MessageDao.Properties.ConversationID.eq(cidL),
                            MessageDao.Properties.IsRead.eq(0), MessageDao.Properties.Timestamp.le(lastReadTimeStamp))
                    .list();
            for (Message message : messages) {
                message.setIsRead(1);
            }
            dao.updateInTx(messages);
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Marks unread rows with a MessageID strictly below messageID as read; the row with that exact
     * ID is left alone.
     */
    public boolean updateMessageReadedForConversation(String conversationID, String messageID) {
        boolean ret = false;
        if (TextUtils.isEmpty(conversationID)) {
            return ret;
        }
        try {
            String cidL = StringUtil.toLowerCase(conversationID);
            MessageDao dao = getOpenWritableDb().getMessageDao();
            List<Message> messages = dao.queryBuilder()
                    .where(MessageDao.Properties.ConversationID.eq(cidL),MessageDao.Properties.IsRead.eq(0),MessageDao.Properties.MessageID.lt(messageID))
                    .list();
            for (Message message : messages) {
                message.setIsRead(1);
            }
            dao.updateInTx(messages);
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Stores a local media path on the row matching the conversation and MessageID; no row means
     * no change.
     */
    public void updateMediaLocalPathForConversationAndMsgId(String cid, String mediaPath, String msgId) {
        if (TextUtils.isEmpty(cid))
            return;

        try {
            String cidL = StringUtil.toLowerCase(cid);
            MessageDao dao = getOpenWritableDb().getMessageDao();

            Message msg = dao
                    .queryBuilder()
                    .where(MessageDao.Properties.ConversationID.eq(cidL),
                            MessageDao.Properties.MessageID.eq(msgId))
                    .unique();
            if (msg != null) {
                msg.setMediaOriginPath(mediaPath);
                dao.update(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.e(e.toString());
        }

    }

    /**
     * Sets Status on the matching row. Returns true whenever no exception occurs, including when
     * no row matched.
     */
    public boolean updateMesssageExtendStatusForConversationAndMsgId(String cid, String msgId, int status) {
        boolean ret = false;
        if (TextUtils.isEmpty(cid))
            return ret;

        try {
            String cidL = StringUtil.toLowerCase(cid);

            MessageDao dao = getOpenWritableDb().getMessageDao();
            Message msg = dao
                    .queryBuilder()
                    .where(MessageDao.Properties.ConversationID.eq(cidL),
                            MessageDao.Properties.MessageID.eq(msgId))
                    .unique();
            if (msg != null) {
                msg.setStatus(status);
                dao.update(msg);
            }
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
            logger.e(e.toString());
        }
        return ret;
    }

    /**
     * Rebuilds the whole row from msg and upserts it, so every mapped field is rewritten, not only
     * the extension status. Returns true for any non-null msg once the upsert call returns.
     */
    public boolean updateMsgExtendForConversationAndMsgId(IMMessage msg){
        boolean ret = false;
        try{
            if (msg != null){
                Message message = insertionRecordForMessage(msg);
                insertMessageWithEntity(message);
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.e(e.toString());
        }
        return ret;
    }

    /**
     * Replaces the body with one rebuilt from the audio message. cid is lowercased with the
     * default locale here, not through StringUtil. True unless an exception occurs, even when no
     * row matched.
     */
    public boolean updateAudioLocalPathForConversationAndMsgId(String cid, String msgId, IMAudioMessage audioMessage) {
        boolean ret = false;
        if (TextUtils.isEmpty(cid) || TextUtils.isEmpty(msgId))
            return ret;

        try {
            MessageDao dao = getOpenWritableDb().getMessageDao();

            Message msg = dao
                    .queryBuilder()
                    .where(MessageDao.Properties.ConversationID.eq(cid.toLowerCase(Locale.getDefault())),
                            MessageDao.Properties.MessageID.eq(msgId))
                    .unique();
            if (msg != null) {
                msg.setMsgBody(MessageUtil.assembleXmppAudioMessageBody(audioMessage,false));
                dao.update(msg);
            }
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Replaces the body with the speech message's content string; the other columns are unchanged.
     */
    public boolean updateSpeechLocalPathForConversationAndMsgId(String cid, String msgId, IMCustomMessage speechMessage) {
        boolean ret = false;
        if (TextUtils.isEmpty(cid) || TextUtils.isEmpty(msgId))
            return ret;

        try {
            MessageDao dao = getOpenWritableDb().getMessageDao();
            Message msg = dao
                    .queryBuilder()
                    .where(MessageDao.Properties.ConversationID.eq(cid.toLowerCase(Locale.getDefault())),
                            MessageDao.Properties.MessageID.eq(msgId))
                    .unique();
            if (msg != null) {
                msg.setMsgBody(speechMessage.getContent());
                dao.update(msg);
            }
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Same status write as updateMesssageExtendStatusForConversationAndMsgId, but without a
     * result.
     */
    public void updateLocalMesssageExtendStatusForConversationAndMsgId(String cid, String msgId, int status) {
        if (TextUtils.isEmpty(cid))
            return;

        try {
            String cidL = StringUtil.toLowerCase(cid);
            MessageDao dao = getOpenWritableDb().getMessageDao();
            Message msg = dao
                    .queryBuilder()
                    .where(MessageDao.Properties.ConversationID.eq(cidL),
                            MessageDao.Properties.MessageID.eq(msgId))
                    .unique();
            if (msg != null) {
                msg.setStatus(status);
                dao.update(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.e(e.toString());
        }
    }

    /**
     * Finds the row by the old LocalID, which must pass IMLibUtil.effectiveID, then gives it the
     * new LocalID and a body rebuilt with getXmppMessageBody(msg, true). Insertion builds its body
     * with false.
     */
    public void updateLocalMsgLocalIdAndContentForConversationAndMsgId(String cid,String oldLocalId,IMMessage msg){
        if (TextUtils.isEmpty(cid) || !IMLibUtil.effectiveID(oldLocalId) || msg == null)
            return;

        try {
            String cidL = StringUtil.toLowerCase(cid);
            MessageDao dao = getOpenWritableDb().getMessageDao();
            Message message = dao
                    .queryBuilder()
                    .where(MessageDao.Properties.ConversationID.eq(cidL),
                            MessageDao.Properties.LocalID.eq(oldLocalId))
                    .unique();
            if (message != null) {
                message.setLocalID(msg.getLocalId());
                message.setMsgBody(MessageUtil.getXmppMessageBody(msg, true));
                dao.update(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.e(e.toString());
        }

    }

    /**
     * Sets Status on the row matching the conversation and LocalID.
     */
    public void updateLocalMesssageExtendStatusForConversationAndLocalID(String cid, String localId, int status) {
        if (TextUtils.isEmpty(cid))
            return;

        try {
            String cidL = StringUtil.toLowerCase(cid);
            MessageDao dao = getOpenWritableDb().getMessageDao();
            Message msg = dao
                    .queryBuilder()
                    .where(MessageDao.Properties.ConversationID.eq(cidL),
                            MessageDao.Properties.LocalID.eq(localId))
                    .unique();
            if (msg != null) {
                msg.setStatus(status);
                dao.update(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.e(e.toString());
        }
    }

    /**
     * Sets IsRead to flag on the conversation's rows with a MessageID below mid whose IsRead
     * differs, in one transaction. Exceptions are swallowed without logging.
     */
    public void markReadFlag(String cid,String mid,int flag){
        if(TextUtils.isEmpty(cid) || TextUtils.isEmpty(mid))
            return;
        try {
            logger.e("markReadFlag start");
            String cidL = StringUtil.toLowerCase(cid);
            MessageDao dao = getOpenWritableDb().getMessageDao();
            List<Message> msgs = dao
                    .queryBuilder()
                    .where(MessageDao.Properties.ConversationID.eq(cidL), MessageDao.Properties.IsRead.notEq(flag),MessageDao
                            .Properties.MessageID.lt(mid))
                    .list();
            for (Message message : msgs) {
                message.setIsRead(flag);
            }
            dao.updateInTx(msgs);
            logger.e("markReadFlag end");
        } catch (Exception e) {
        }
    }

    /**
     * Newest row of the conversation by Timestamp whose ReceiptStatus is 2, excluding
     * unReadMsgType types; null when none.
     */
    public Message latestReadedMessageByPartnerJid(String partnerJid) {
        if (TextUtils.isEmpty(partnerJid))
            return null;
        Message entity = null;
        try {
            String partnerJidL = StringUtil.toLowerCase(partnerJid);
            MessageDao dao = getOpenReadableDb().getMessageDao();
            entity = dao
                    .queryBuilder()
                    .where(MessageDao.Properties.ConversationID.eq(partnerJidL),MessageDao.Properties.MsgType.notIn(Constants.unReadMsgType),MessageDao.Properties.ReceiptStatus.eq(2))
                    .orderDesc(MessageDao.Properties.Timestamp)
                    .limit(1)
                    .unique();
            if (entity == null) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.e(e.toString());
        }
        return entity;

    }

    /**
     * True when a row with this MessageID has DelFlag 1. The second DelFlag test repeats the query
     * filter.
     */
    public boolean isMessageHasRemoved(String strMD5) {
        boolean ret = false;
        if (TextUtils.isEmpty(strMD5)) {
            return ret;
        }
        try {
            MessageDao dao = getOpenReadableDb().getMessageDao();
            Message message = dao
                    .queryBuilder()
                    .where(MessageDao.Properties.MessageID.eq(strMD5),
                            MessageDao.Properties.DelFlag.eq(1))
                    .unique();
            if (message != null && message.getDelFlag() == 1) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Text search over MSG_BODY. Returns one record per matching conversation when conversationID
     * is empty, otherwise every match in that conversation. The list is empty, not null, when
     * nothing matches or the query throws.
     */
    public List<IMMsgIndexRecord> searchMessages(String key, String conversationID, ConversationType conversationType, int limit) {
        List<IMMsgIndexRecord> imMsgIndexRecordList = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Wraps the key for LIKE, so "ab" becomes "%ab%". Any % or _ inside the key also act
            // as wildcards.
            String realKey = String.format("%%%s%%", key);
            String sql;
            String[] args;
            if (TextUtils.isEmpty(conversationID)) {
                // Grouped by conversation with max(MESSAGE_ID). SQLite fills the other selected
                // columns from the row holding that maximum, and count gives the number of matches
                // in the conversation.
                sql = "SELECT max(MESSAGE_ID) as dataID, *, count(MESSAGE_ID) as count FROM MESSAGE WHERE MSG_BODY like ? COLLATE NOCASE group by CONVERSATION_ID ";
                args = new String[]{realKey};
            } else {
                // Per-conversation mode lists the matches newest first; conversationID is used as
                // given, not lowercased.
                sql = " select MESSAGE_ID as dataID, * FROM MESSAGE WHERE MSG_BODY like ? COLLATE NOCASE and CONVERSATION_ID = ? ORDER BY TIMESTAMP DESC";
                args = new String[]{realKey, conversationID};
            }

            // Maps the enum to the chat type string; any value other than GROUP_CHAT or CHAT gives
            // "", which makes each conversion look up its conversation type.
            String chatType = (conversationType == ConversationType.GROUP_CHAT || conversationType == ConversationType.CHAT) ? (conversationType == ConversationType.GROUP_CHAT ? "groupchat":"chat") : "";

            cursor = getOpenReadableDb().getDatabase().rawQuery(sql, args);

            int count ;
            long id ;
            String name ;
            String conversationID_M ;
            String localID ;
            String messageID ;
            String msgFrom ;
            String msgTo ;
            int bizType ;
            long timestamp ;
            String msgType ;
            int isRead ;
            int status ;
            int ioType ;
            String msgBody ;
            String subject ;
            String threadID ;
            String mediaOriginPath ;
            String mediaThumbPath ;
            String mediaThumbWidth ;
            String mediaThumbHeight ;
            int needSync;
            int delFlag;
            int receiptStatus;
            long receiptTime;
            // Each cursor row is copied column by column into a new Message, then converted like
            // any stored row.
            while (cursor.moveToNext()) {

                count = 0;
                // The count column exists only in the grouped query, so it is read only when no
                // conversation was given; otherwise it stays 0.
                if (TextUtils.isEmpty(conversationID)) {
                    count = cursor.getInt(cursor.getColumnIndex("count"));
                }

                id = cursor.getLong(cursor.getColumnIndex(MessageDao.Properties.Id.columnName));
                name = cursor.getString(cursor.getColumnIndex(MessageDao.Properties.Name.columnName));
                conversationID_M = cursor.getString(cursor.getColumnIndex(MessageDao.Properties.ConversationID.columnName));
                localID = cursor.getString(cursor.getColumnIndex(MessageDao.Properties.LocalID.columnName));
                messageID = cursor.getString(cursor.getColumnIndex(MessageDao.Properties.MessageID.columnName));
                msgFrom = cursor.getString(cursor.getColumnIndex(MessageDao.Properties.MsgFrom.columnName));
                msgTo = cursor.getString(cursor.getColumnIndex(MessageDao.Properties.MsgTo.columnName));
                msgType = cursor.getString(cursor.getColumnIndex(MessageDao.Properties.MsgType.columnName));
                bizType = cursor.getInt(cursor.getColumnIndex(MessageDao.Properties.BizType.columnName));
                timestamp = cursor.getLong(cursor.getColumnIndex(MessageDao.Properties.Timestamp.columnName));
                isRead = cursor.getInt(cursor.getColumnIndex(MessageDao.Properties.IsRead.columnName));
                status = cursor.getInt(cursor.getColumnIndex(MessageDao.Properties.Status.columnName));
                ioType = cursor.getInt(cursor.getColumnIndex(MessageDao.Properties.IoType.columnName));
                msgBody = cursor.getString(cursor.getColumnIndex(MessageDao.Properties.MsgBody.columnName));
                subject = cursor.getString(cursor.getColumnIndex(MessageDao.Properties.Subject.columnName));
                threadID = cursor.getString(cursor.getColumnIndex(MessageDao.Properties.ThreadID.columnName));
                mediaOriginPath = cursor.getString(cursor.getColumnIndex(MessageDao.Properties.MediaOriginPath.columnName));
                mediaThumbPath = cursor.getString(cursor.getColumnIndex(MessageDao.Properties.MediaThumbPath.columnName));
                mediaThumbWidth = cursor.getString(cursor.getColumnIndex(MessageDao.Properties.MediaThumbWidth.columnName));
                mediaThumbHeight = cursor.getString(cursor.getColumnIndex(MessageDao.Properties.MediaThumbHeight.columnName));
                needSync = cursor.getInt(cursor.getColumnIndex(MessageDao.Properties.NeedSync.columnName));
                delFlag = cursor.getInt(cursor.getColumnIndex(MessageDao.Properties.DelFlag.columnName));
                receiptStatus = cursor.getInt(cursor.getColumnIndex(MessageDao.Properties.ReceiptStatus.columnName));
                receiptTime = cursor.getLong(cursor.getColumnIndex(MessageDao.Properties.ReceiptTime.columnName));

                Message message = new Message();
                message.setId(id);
                message.setName(name);
                message.setConversationID(conversationID_M);
                message.setLocalID(localID);
                message.setMessageID(messageID);
                message.setMsgFrom(msgFrom);
                message.setMsgTo(msgTo);
                message.setMsgType(msgType);
                message.setBizType(bizType);
                message.setTimestamp(timestamp);
                message.setIsRead(isRead);
                message.setStatus(status);
                message.setIoType(ioType);
                message.setMsgBody(msgBody);
                message.setMsgType(msgType);
                message.setSubject(subject);
                message.setThreadID(threadID);
                message.setMediaOriginPath(mediaOriginPath);
                message.setMediaThumbPath(mediaThumbPath);
                message.setMediaThumbWidth(mediaThumbWidth);
                message.setMediaThumbHeight(mediaThumbHeight);
                message.setNeedSync(needSync);
                message.setDelFlag(delFlag);
                message.setReceiptStatus(receiptStatus);
                message.setReceiptTime(receiptTime);

                // The conversion can return null for an empty or unparsable body, and the record
                // is still built with that value.
                IMMessage imMessage = chatMessageFromEntity(message, chatType);

                IMMsgIndexRecord record = new IMMsgIndexRecord(imMessage, key);
                record.setCount(count);
                imMsgIndexRecordList.add(record);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the cursor on every path, including after an exception.
            if (cursor != null) {
                cursor.close();
            }
        }
        return imMsgIndexRecordList;
    }
}
