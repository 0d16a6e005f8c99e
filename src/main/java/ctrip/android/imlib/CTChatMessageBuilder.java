/*
 * Builds outgoing chat messages ready to send. Each static factory checks its required arguments,
 * throwing CTChatMessageException when one is null or empty, then takes a common template and
 * attaches one content object of its kind. The template marks every message as sent by this side,
 * still sending and already read, with a placeholder id and a business type picked from the
 * conversation type. Which arguments count as required differs from factory to factory.
 */
package ctrip.android.imlib;

import android.text.TextUtils;

import ctrip.android.imlib.chatenum.ConversationType;
import ctrip.android.imlib.chatenum.MessageDirection;
import ctrip.android.imlib.chatenum.MessageReceivedStatus;
import ctrip.android.imlib.chatenum.MessageSendStatus;
import ctrip.android.imlib.chatenum.SysMessageType;
import ctrip.android.imlib.exception.CTChatMessageException;
import ctrip.android.imlib.model.CTChatAudioMessage;
import ctrip.android.imlib.model.CTChatCardMessage;
import ctrip.android.imlib.model.CTChatCustomMessage;
import ctrip.android.imlib.model.CTChatImageMessage;
import ctrip.android.imlib.model.CTChatLocationMessage;
import ctrip.android.imlib.model.CTChatRemindMessage;
import ctrip.android.imlib.model.CTChatSysMessage;
import ctrip.android.imlib.model.CTChatTextMessage;
import ctrip.android.imlib.service.CTChatMessage;
import ctrip.android.imlib.utils.FileUtils;

public class CTChatMessageBuilder {

	/**
	 * Placeholder id set on every new message by templateCTChatMessage.
	 */
	private static final String MSGID_DEFAULT = "-1";

	/**
	 * 创建文本消息的chatmessage对象
	 * 
	 * @param conversationType
	 * @param partnerJId
	 * @param content
	 * @return
	 */
	public static CTChatMessage createTextMessage(ConversationType conversationType, String partnerJId,
			String content) throws CTChatMessageException {
		// TextUtils.isEmpty treats both null and "" as missing, so an empty text is rejected.
		if (conversationType == null || TextUtils.isEmpty(content) || TextUtils.isEmpty(partnerJId)) {
			throw new CTChatMessageException("conversationType|partnerJId|content参数不能够为空");
		}

		CTChatMessage message = templateCTChatMessage(conversationType, partnerJId);
		message.setContent(CTChatTextMessage.obtain(content));
		return message;
	}

	/**
	 * 创建图片消息的chatmessage对象
	 * 
	 * @param conversationType
	 * @param partnerJId
	 * @param localImagePath
	 * @return
	 * @throws CTChatMessageException
	 */
	public static CTChatMessage creatImageMessage(ConversationType conversationType, String partnerJId,
			String localImagePath) throws CTChatMessageException {
		if (conversationType == null || TextUtils.isEmpty(localImagePath) || TextUtils.isEmpty(partnerJId)) {
			throw new CTChatMessageException("conversationType|partnerJId|imagePath参数不能够为空");
		}

		CTChatMessage message = templateCTChatMessage(conversationType, partnerJId);
		message.setContent(CTChatImageMessage.obtain(localImagePath));
		return message;
	}

	/**
	 * 创建卡片消息的chatmessage对象
	 * 
	 * @param conversationType
	 * @param partnerJId
	 * @param title
	 * @param description
	 * @param jumpUrl
	 * @param imagePath
	 * @return
	 * @throws CTChatMessageException
	 */
	public static CTChatMessage creatCardMessageWithLocalImage(ConversationType conversationType, String partnerJId,
			String title, String description, String jumpUrl, String imagePath) throws CTChatMessageException {
		// Only title and jumpUrl are required here; description and imagePath may be null or
		// empty.
		if (conversationType == null || TextUtils.isEmpty(partnerJId) || TextUtils.isEmpty(title)
				|| TextUtils.isEmpty(jumpUrl)) {
			throw new CTChatMessageException("conversationType|partnerJId|title|clickUrl参数不能够为空");
		}

		CTChatMessage message = templateCTChatMessage(conversationType, partnerJId);
		// Local-image card: the image URL slot gets null and the local path goes last;
		// creatCardMessageWithImageUrl does the reverse.
		message.setContent(CTChatCardMessage.obtain(title, description, null, jumpUrl, imagePath));
		return message;
	}

	/**
	 * 创建卡片消息的chatmessage对象
	 * 
	 * @param conversationType
	 * @param partnerJId
	 * @param title
	 * @param description
	 * @param imageUrl
	 * @param jumpUrl
	 * @return
	 * @throws CTChatMessageException
	 */
	public static CTChatMessage creatCardMessageWithImageUrl(ConversationType conversationType, String partnerJId,
			String title, String description, String imageUrl, String jumpUrl) throws CTChatMessageException {
		if (conversationType == null || TextUtils.isEmpty(partnerJId) || TextUtils.isEmpty(title)
				|| TextUtils.isEmpty(jumpUrl)) {
			throw new CTChatMessageException("conversationType|partnerJId|title|clickUrl参数不能够为空");
		}

		CTChatMessage message = templateCTChatMessage(conversationType, partnerJId);
		message.setContent(CTChatCardMessage.obtain(title, description, imageUrl, jumpUrl, null));
		return message;
	}

	/**
	 * 创建@消息的chatmessage对象
	 * 
	 * @param conversationType
	 * @param partnerJid
	 * @param senderNickName
	 * @param senderUid
	 * @param remindeUidList
	 * @return
	 * @throws CTChatMessageException
	 */
	public static CTChatMessage creatRemindMessage(ConversationType conversationType, String partnerJid,
			String senderNickName, String senderUid, String remindeUidList) throws CTChatMessageException {

		// senderUid isn't checked, so it may be empty, while senderNickName and remindeUidList may
		// not.
		if (conversationType == null || TextUtils.isEmpty(partnerJid) || TextUtils.isEmpty(senderNickName)
				|| TextUtils.isEmpty(remindeUidList)) {
			throw new CTChatMessageException("conversationType|partnerJId|sennderNickName|remindeUidList参数不能够为空");
		}

		CTChatMessage message = templateCTChatMessage(conversationType, partnerJid);
		message.setContent(CTChatRemindMessage.obtain(senderUid, senderNickName, remindeUidList));
		return message;
	}

	/**
	 * 创建自定义消息的chatmessage对象
	 * 
	 * @param conversationType
	 * @param partnerJid
	 * @param customContentJson
	 * @return
	 * @throws CTChatMessageException
	 */
	public static CTChatMessage creatCustomMessage(ConversationType conversationType, String partnerJid,
			String customContentJson) throws CTChatMessageException {
		// The JSON body is neither checked nor parsed here; null or empty content goes to
		// CTChatCustomMessage.obtain as is.
		if (conversationType == null || TextUtils.isEmpty(partnerJid)) {
			throw new CTChatMessageException("conversationType|partnerJId|content参数不能够为空");
		}
		CTChatMessage message = templateCTChatMessage(conversationType, partnerJid);
		message.setContent(CTChatCustomMessage.obtain(customContentJson));
		return message;
	}

	/**
	 * 创建位置消息的chatmessage对象
	 * 
	 * @param conversationType
	 * @param partnerJid
	 * @param lat
	 * @param lon
	 * @param snapshotUrl
	 * @param title
	 * @return
	 * @throws CTChatMessageException
	 */
	public static CTChatMessage creatLocationMessage(ConversationType conversationType, String partnerJid, double lat,
			double lon, String snapshotUrl, String title) throws CTChatMessageException {

		// Coordinates, snapshot URL and title aren't checked; any double is accepted for lat and
		// lon.
		if (conversationType == null || TextUtils.isEmpty(partnerJid)) {
			throw new CTChatMessageException("conversationType|partnerJId|imagePath参数不能够为空");
		}

		CTChatMessage message = templateCTChatMessage(conversationType, partnerJid);
		message.setContent(CTChatLocationMessage.obtain(lat, lon, snapshotUrl, title));
		return message;
	}

	/**
	 * 创建语音消息的chatmessage对象
	 * 
	 * @param conversationType
	 * @param partnerJId
	 * @param audioUrl
	 * @param audioPath
	 * @param duration
	 * @param callBackKey
	 * @param transId
	 * @return
	 */
	public static CTChatMessage creatAudioMessage(ConversationType conversationType, String partnerJId,
			String audioUrl, String audioPath, int duration, String callBackKey, String transId)
			throws CTChatMessageException {
		// Unlike the other factories this one doesn't check partnerJId; instead it needs an audio
		// path and a duration of at least 1.
		if (conversationType == null || TextUtils.isEmpty(audioPath) || duration <= 0) {
			throw new CTChatMessageException("conversationType|audioPath|duration参数为空或者值错误");
		}
		CTChatMessage message = templateCTChatMessage(conversationType, partnerJId);
		CTChatAudioMessage audioMessage = CTChatAudioMessage.obtain(audioUrl, audioPath, Math.round(duration),
				callBackKey, transId);
		// File name and size are read from the local audio path at build time.
		audioMessage.setFileName(FileUtils.getFileName(audioPath));
		audioMessage.setSize(FileUtils.getFileSize(audioPath));
		message.setContent(audioMessage);
		return message;
	}

	/***
	 * 创建系统消息的chatmessage对象
	 * 
	 * @param conversationType
	 * @param partnerJid
	 * @param content
	 * @param sysMessageType
	 * @return
	 * @throws CTChatMessageException
	 */
	public static CTChatMessage createSysMessage(ConversationType conversationType, String partnerJid, String content,
			SysMessageType sysMessageType) throws CTChatMessageException {
		if (conversationType == null || TextUtils.isEmpty(content) || TextUtils.isEmpty(partnerJid)) {
			throw new CTChatMessageException("conversationType|partnerJId|content参数不能够为空");
		}

		CTChatMessage message = templateCTChatMessage(conversationType, partnerJid);
		message.setContent(CTChatSysMessage.obtain(content, sysMessageType));
		return message;
	}

	/**
	 * Fills the fields common to every outgoing message; each factory sets the content afterwards.
	 */
	private static CTChatMessage templateCTChatMessage(ConversationType conversationType, String partnerJid) {
		CTChatMessage cTChatMessage = new CTChatMessage();
		cTChatMessage.setPartnerJId(partnerJid);
		cTChatMessage.setMessageId(MSGID_DEFAULT);
		cTChatMessage.setMessageDirection(MessageDirection.SEND);
		cTChatMessage.setConversationType(conversationType);
		cTChatMessage.setSendStatus(MessageSendStatus.SENDING);
		cTChatMessage.setReceivedStatus(MessageReceivedStatus.READ);

		// Group chats get business type "1000"; every other conversation type gets "0".
		if (conversationType == ConversationType.group_chat) {
			cTChatMessage.setBizType("1000");
		} else {
			cTChatMessage.setBizType("0");
		}

		return cTChatMessage;
	}
}
