/*
 * Holds one chat message and converts it between the forms the service uses: database cursor rows,
 * received XMPP packets, JSON from a server pull, and Parcels sent across AIDL. Each source has
 * its own constructor, which fills a different set of fields and leaves the rest at Java defaults,
 * so which fields mean anything depends on where the message came from. A locally composed message
 * gets a fresh local id and a DUMMY message id, while each received form does the opposite and
 * puts DUMMY in localId. Messages order by timestamp through compareTo, so a sorted list runs from
 * oldest to newest.
 */
package com.ctrip.im.service;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ctrip.im.chatenum.MessagePlayStatus;
import com.ctrip.im.message.MessageStatus;
import com.ctrip.im.message.MessageType;
import com.ctrip.im.utils.CommonUtil;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XMPPError;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天消息实体类
 * **/
public class ChatMessage implements Parcelable,
		Comparable<ChatMessage> {

	/**
	 * These type constants are ordinals of the XMPP message type enum, the same encoding the type
	 * field uses.
	 */
	public static int CHAT = Message.Type.chat.ordinal();

	public static int GROUP_CHAT = Message.Type.groupchat.ordinal();

	public static int EVENT = Message.Type.headline.ordinal();

	public static int EVENT_MUC_READ = Message.Type.sys_muc.ordinal();

	public static int EVENT_MAM_READ = Message.Type.sys_mam.ordinal();

	public static int ERROR = Message.Type.error.ordinal();

	public static int NORMAL = Message.Type.normal.ordinal();

    /**
     * read holds UNREAD or READ; received messages start UNREAD and locally composed ones start
     * READ.
     */
    public static int UNREAD = 0;

    public static int READ = 1;

    /**
     * visibility holds VISIBLE or INVISIBLE; each constructor that builds a new message sets
     * VISIBLE.
     */
    public static int VISIBLE = 0;

    public static int INVISIBLE = 1;

	public static final String BODY = "body";

	public static final String BTYPE = "btype";
	
	/**
	 * Placeholder in the id that is not yet known: the message id of a locally created message, or
	 * the local id of a received one.
	 */
	public static final String DUMMY = "-1";
	
	protected String localId;
	
	protected String messageId;

	protected String groupId;

	protected String from;

	protected String to;

	protected String nick;
	
	protected String threadId;
	//消息播放状态
	protected int play;
	
	protected int type;
	
	protected int viewType;
	
	protected int read;
	
	protected int visibility;
	
	protected String body;
	
	protected MessageType contentType;
	
	protected MessageStatus status;

	protected long timeStamp;
	
	/**
	 * 	业务线标识
	 * */
	protected String bizType;
	
	/**
	 * No constructor sets this field, and it is neither written to nor read from the Parcel.
	 */
	protected String id;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding or reordering a field on
	 * one side only shifts every later value. groupId, nick and id are not carried, so they come
	 * back null.
	 */
	private ChatMessage(Parcel in) {
		this.localId = in.readString();
		this.messageId = in.readString();
		this.from = in.readString();
		this.bizType = in.readString();
		this.to = in.readString();
		this.body = in.readString();
		this.type = in.readInt();
		this.contentType = MessageType.fromValue(in.readInt());
		this.status = MessageStatus.fromValue(in.readInt());
		this.viewType = in.readInt();
		this.read = in.readInt();
		this.visibility = in.readInt();
		this.timeStamp = in.readLong();
		this.threadId = in.readString();
		this.play = in.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(localId);
		dest.writeString(messageId);
		dest.writeString(from);
		dest.writeString(bizType);
		dest.writeString(to);
		dest.writeString(body);
		dest.writeInt(type);
		// contentType and status must be non-null here because their ordinals are written; the
		// reading side turns them back through fromValue.
		dest.writeInt(contentType.ordinal());
		dest.writeInt(status.ordinal());
		dest.writeInt(viewType);
		dest.writeInt(read);
		dest.writeInt(visibility);
		dest.writeLong(timeStamp);
		dest.writeString(threadId);
		dest.writeInt(play);
	}

	public static final Parcelable.Creator<ChatMessage> CREATOR = new Parcelable.Creator<ChatMessage>() {
		
		@Override
		public ChatMessage createFromParcel(Parcel in) {
			// Delegates to the private Parcel constructor, which is reached only through this
			// creator.
			return createMessage(in);
		}

		@Override
		public ChatMessage[] newArray(int size) {
			return createMessageArray(size);
		}

		public ChatMessage createMessage(Parcel in) {
			return new ChatMessage(in);
		}

		public ChatMessage[] createMessageArray(int size) {
			return new ChatMessage[size];
		}
	};

	/**
	 * Maps a row whose column names begin with an underscore; getColumnIndexOrThrow throws
	 * IllegalArgumentException if any listed column is missing. The two branches differ only in
	 * that the multi branch also reads _gid into groupId, so a single-chat row needs no _gid
	 * column. viewType is never read from the row and stays 0.
	 */
	public ChatMessage(Cursor cursor, boolean isMulti) {
		if (isMulti) {
			localId = cursor.getString(cursor.getColumnIndexOrThrow("_localid"));
			messageId = cursor.getString(cursor.getColumnIndexOrThrow("_mid"));
			groupId = cursor.getString(cursor.getColumnIndexOrThrow("_gid"));
			from = cursor.getString(cursor.getColumnIndexOrThrow("_from"));
			to = cursor.getString(cursor.getColumnIndexOrThrow("_to"));
			bizType = cursor.getString(cursor.getColumnIndexOrThrow("_bizType"));
			nick = cursor.getString(cursor.getColumnIndexOrThrow("_name"));
			body = cursor.getString(cursor.getColumnIndexOrThrow("_body"));
			type = cursor.getInt(cursor.getColumnIndexOrThrow("_type"));
			int btype = cursor.getInt(cursor.getColumnIndexOrThrow("_btype"));
			contentType = MessageType.fromValue(btype);
			int status = cursor.getInt(cursor.getColumnIndexOrThrow("_status"));
			this.status = MessageStatus.fromValue(status);
			read = cursor.getInt(cursor.getColumnIndexOrThrow("_read"));
			visibility = cursor.getInt(cursor.getColumnIndexOrThrow("_visible"));
			timeStamp = cursor.getLong(cursor.getColumnIndexOrThrow("_timestamp"));
			threadId = cursor.getString(cursor.getColumnIndexOrThrow("_thread_id"));
			play = cursor.getInt(cursor.getColumnIndexOrThrow("_play"));
		} else {
			localId = cursor.getString(cursor.getColumnIndexOrThrow("_localid"));
			messageId = cursor.getString(cursor.getColumnIndexOrThrow("_mid"));
			from = cursor.getString(cursor.getColumnIndexOrThrow("_from"));
			to = cursor.getString(cursor.getColumnIndexOrThrow("_to"));
			bizType = cursor.getString(cursor.getColumnIndexOrThrow("_bizType"));
			nick = cursor.getString(cursor.getColumnIndexOrThrow("_name"));
			body = cursor.getString(cursor.getColumnIndexOrThrow("_body"));
			type = cursor.getInt(cursor.getColumnIndexOrThrow("_type"));
			contentType = MessageType.fromValue(cursor.getInt(cursor.getColumnIndexOrThrow("_btype")));
			status = MessageStatus.fromValue(cursor.getInt(cursor.getColumnIndexOrThrow("_status")));
			read = cursor.getInt(cursor.getColumnIndexOrThrow("_read"));
			visibility = cursor.getInt(cursor.getColumnIndexOrThrow("_visible"));
			timeStamp = cursor.getLong(cursor.getColumnIndexOrThrow("_timestamp"));
			threadId = cursor.getString(cursor.getColumnIndexOrThrow("_thread_id"));
			play = cursor.getInt(cursor.getColumnIndexOrThrow("_play"));
		}
	}
	
	/**
	 * Starting state for an outgoing message: a new packet id becomes localId, type is chat,
	 * content is TEXT and status is SENDING. from, to, body and the timestamp are left for the
	 * caller to set.
	 */
	public ChatMessage() {
		this.localId = Packet.nextID();
		this.messageId = DUMMY;
		this.type = Message.Type.chat.ordinal();
		this.contentType = MessageType.TEXT;
		this.status = MessageStatus.SENDING;
		this.read = READ;
		this.visibility = VISIBLE;
	}

	/** 
	 * 收到消息
	 * */
	protected ChatMessage(Message message) {
		// An error packet gets status ERROR, and its body is the error's text, or the error's
		// condition when that text is null; any other packet type gets status RCV and the packet
		// body.
		this.localId = DUMMY;
		this.messageId = message.getPacketID();
		this.from = message.getFrom();
		this.to = message.getTo();
		this.bizType = message.getBizType();
		this.type = message.getType().ordinal();
		this.threadId = message.getThreadId();
		
		switch (message.getType()) {
		case error:
			this.status = MessageStatus.ERROR;
			break;
		default:
			this.status = MessageStatus.RCV;
			break;
		}
		
		if (status == MessageStatus.ERROR) {
			XMPPError xmppError =  message.getError();
			String errorMessage = xmppError.getMessage();
			if(errorMessage != null) {
				this.body = errorMessage;
			} else {
				this.body = xmppError.getCondition();
			}
		} else {
			this.body = message.getBody();
		}
		// A non-empty ts is parsed as a long and converted by timestampToMills. If parsing fails,
		// the exception is swallowed and timeStamp stays 0; for example, ts "abc" gives 0. Only an
		// empty or null ts falls back to the current time.
		String ts = message.getTs();
		
		if(!TextUtils.isEmpty(ts)) {
			try {
				this.timeStamp = CommonUtil.timestampToMills(Long.valueOf(ts));
			} catch (Exception e) {
			}
		} else {
			this.timeStamp = System.currentTimeMillis();
		}
		
		this.read = UNREAD;
		this.play = MessagePlayStatus.UNPLAY.getValue();
		this.visibility = VISIBLE;
	}

	/**
	 * Builds a received single message from underscore-keyed JSON, with the body passed in
	 * separately. getString throws JSONException if _mid, _from, _biztype or _to is missing; _type
	 * defaults to CHAT and _ts to the current time before conversion. play is left at 0.
	 */
	protected ChatMessage(String body, JSONObject jsonObject) throws JSONException {
		this.localId = DUMMY;
		this.messageId = jsonObject.getString("_mid");
		this.from = jsonObject.getString("_from");
		this.bizType = jsonObject.getString("_biztype");
		this.to = jsonObject.getString("_to");
		this.body = body;
		this.type = jsonObject.optInt("_type", CHAT);
		
		this.status = MessageStatus.RCV;
		this.read = UNREAD;
		this.visibility = VISIBLE;
		this.timeStamp = CommonUtil.timestampToMills(jsonObject.optLong("_ts", System.currentTimeMillis()));
		// optString returns an empty string, not null, when threadId is absent.
		this.threadId = jsonObject.optString("threadId");
	}

	/**
	 * Parses a pulled message. A group message takes both groupId and from from the from key and
	 * has no to, while a single message reads to. A missing tid, from, body, bizType or, for
	 * single messages, to makes getString throw JSONException, which reaches callers even though
	 * this signature declares no checked exception.
	 */
	protected ChatMessage(JSONObject json, boolean isMulti) {
		try {
			if (isMulti) {
				this.localId = DUMMY;
				this.messageId = json.getString("tid");
				this.groupId = json.getString("from");
				this.from = json.getString("from");
				this.body = json.getString("body");
				this.bizType = json.getString("bizType");
				this.type = Message.Type.groupchat.ordinal();
				this.status = MessageStatus.RCV;
				this.read = UNREAD;
				this.play = MessagePlayStatus.UNPLAY.getValue();
				this.visibility = VISIBLE;
				// When ts is absent the current time is used instead, and in both cases the value
				// passes through timestampToMills.
				this.timeStamp = CommonUtil.timestampToMills(json.optLong("ts", System.currentTimeMillis()));
				this.threadId = json.optString("threadId");
			} else {
				this.localId = DUMMY;
				this.messageId = json.getString("tid");
				this.from = json.getString("from");
				this.to = json.getString("to");
				this.body = json.getString("body");
				this.type = Message.Type.chat.ordinal();
				this.bizType = json.getString("bizType");
				this.status = MessageStatus.RCV;
				this.read = UNREAD;
				this.play = MessagePlayStatus.UNPLAY.getValue();
				this.visibility = VISIBLE;
				this.timeStamp = CommonUtil.timestampToMills(json.optLong("ts", System.currentTimeMillis()));
				this.threadId = json.optString("threadId");
			}
		} catch (Throwable e) {
			throw ChatMessage.<RuntimeException>sneakyThrow(e);
		}
	}
	
	public String getLocalId() {
		return localId;
	}

	public void setLocalId(String locaId) {
		this.localId = locaId;
	}

	public String getBizType() {
		return bizType;
	}

	public void setBizType(String bizType) {
		this.bizType = bizType;
	}
	
	public String getMessageId() {
		return messageId;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public MessageType getContentType() {
		return contentType;
	}

	public void setContentType(MessageType contentType) {
		this.contentType = contentType;
	}

	public MessageStatus getStatus() {
		return status;
	}

	public void setStatus(MessageStatus status) {
		this.status = status;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
	
	public int getViewType() {
		return viewType;
	}

	public void setViewType(int viewType) {
		this.viewType = viewType;
	}
	
	public int getRead() {
		return read;
	}

	public void setRead(int read) {
		this.read = read;
	}
	
	public int getVisibility() {
		return visibility;
	}

	public void setVisiblity(int visibility) {
		this.visibility = visibility;
	}

	public void buildMessage() {
	}
	

	public String getThreadId() {
		return threadId;
	}
	public void setThreadId(String threadId) {
		this.threadId = threadId;
	}
	
	public int getPlay() {
		return play;
	}
	public void setPlay(int play) {
		this.play = play;
	}
	@Override
	public int compareTo(ChatMessage another) {
		// Compares by timestamp only: the earlier message sorts first and equal timestamps give 0.
		// A null argument returns -1, which places this message before it. Example: 1000 against
		// 1500 gives a difference of -500, so the result is -1.
		int res = -1;
		if (another != null) {
			long time = this.timeStamp - another.getTimeStamp();
			if (time > 0) {
				res = 1;
			} else if (time == 0) {
				res = 0;
			} else {
				res = -1;
			}
		}
		return res;
	}

	// 将受检异常原样抛出，不做包装
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets the compiler treat thrown as T, inferred as RuntimeException at
		// the call site, so no throws clause is needed; the declared return type exists only so
		// that callers can write throw.
		throw (T) thrown;
	}
}
