/*
 * Builds outgoing chat messages with text, image, card or remind content. Each public factory
 * first checks its required arguments and throws CTChatMessageException if the conversation type
 * is null or a required string is null or empty. It then takes a skeleton from createBaseMessage
 * and attaches the content object made by the matching model's obtain method. The skeleton marks
 * the message as sent by the logged-in user in the SENDING state, with messageId "-1" and a fresh
 * Smack packet id as its local id.
 */
package com.ctrip.im.message;

import android.text.TextUtils;

import com.ctrip.im.chatenum.ConversationType;
import com.ctrip.im.chatenum.MessageDirection;
import com.ctrip.im.chatenum.MessageReceivedStatus;
import com.ctrip.im.chatenum.MessageSendStatus;
import com.ctrip.im.exception.CTChatMessageException;
import com.ctrip.im.model.CTChatCardMessage;
import com.ctrip.im.model.CTChatImageMessage;
import com.ctrip.im.model.CTChatRemindMessage;
import com.ctrip.im.model.CTChatTextMessage;
import com.ctrip.im.service.CTChatMessage;
import com.ctrip.im.utils.CommonUtil;

import org.jivesoftware.smack.packet.Packet;

/**
 * @ClassName:CTChatMessageBuilder
 * @Description:消息构建器
 */
public class CTChatMessageBuilder {

	/**
	 * 创建文本消息
	 */
	public static CTChatMessage createTextMessage(ConversationType conversationType,String partnerJId,String textMsg) throws CTChatMessageException{
		// TextUtils.isEmpty treats null and "" alike, so either one is rejected for the partner or
		// the text; whitespace-only text still passes.
		if(conversationType == null || TextUtils.isEmpty(textMsg) || TextUtils.isEmpty(partnerJId)){
			throw new CTChatMessageException("conversationType|partnerJId|content参数不能够为空");
		}
		
		CTChatMessage sendMessage = createBaseMessage(conversationType,partnerJId);
		CTChatTextMessage ctChatTextMessage = CTChatTextMessage.obtain(textMsg);
		sendMessage.setContent(ctChatTextMessage);
		return sendMessage;
	}
	
	/**
	 * 创建图片消息
	 */
	public static CTChatMessage creatImageMessage(ConversationType conversationType,String partnerJId,String localImagePath) throws CTChatMessageException{
		// The image path is only checked for emptiness here; whether the file exists is left to
		// CTChatImageMessage.obtain.
		if(conversationType == null || TextUtils.isEmpty(localImagePath) || TextUtils.isEmpty(partnerJId)){
			throw new CTChatMessageException("conversationType|partnerJId|imagePath参数不能够为空");
		}
		CTChatMessage sendMessage = createBaseMessage(conversationType,partnerJId);
		CTChatImageMessage ctChatImageMessage = CTChatImageMessage.obtain(localImagePath);
		sendMessage.setContent(ctChatImageMessage);
		return sendMessage;
	}
	
	/**
	 * 创建卡片消息（图片用本地图片）
	 */
	public static CTChatMessage creatCardMessageWithLocalImage(ConversationType conversationType,String partnerJId,String title,String content,String clickUrl,String localImagePath) throws CTChatMessageException{
		// Only title and clickUrl are required; content and localImagePath may be empty and are
		// passed through unchecked.
		if(conversationType == null || TextUtils.isEmpty(partnerJId) || TextUtils.isEmpty(title) || TextUtils.isEmpty(clickUrl)){
			throw new CTChatMessageException("conversationType|partnerJId|title|clickUrl参数不能够为空");
		}
		CTChatMessage sendMessage = createBaseMessage(conversationType,partnerJId);
		// The image-URL argument is null here, while the URL variant below passes null for the
		// local path, so each variant fills only one of the two image slots.
		CTChatCardMessage ctChatCardMessage = CTChatCardMessage.obtain(title, content, null, clickUrl, localImagePath);
		sendMessage.setContent(ctChatCardMessage);
		return sendMessage;
	}
	
	/**
	 * 创建卡片消息（图片使用的网络图片url）
	 */
	public static CTChatMessage creatCardMessageWithImageUrl(ConversationType conversationType,String partnerJId,String title,String content,String imageUrl,String clickUrl) throws CTChatMessageException{
		// This method's parameters put imageUrl before clickUrl, while the local-image variant
		// takes clickUrl before the path, so swapped arguments still pass this check.
		if(conversationType == null || TextUtils.isEmpty(partnerJId) || TextUtils.isEmpty(title) || TextUtils.isEmpty(clickUrl)){
			throw new CTChatMessageException("conversationType|partnerJId|title|clickUrl参数不能够为空");
		}
		CTChatMessage sendMessage = createBaseMessage(conversationType,partnerJId);
		CTChatCardMessage ctChatCardMessage = CTChatCardMessage.obtain(title, content, imageUrl, clickUrl, null);
		sendMessage.setContent(ctChatCardMessage);
		return sendMessage;
	}
	
	/**
	 * 创建@消息
	 */
	public static CTChatMessage creatRemindMessage(ConversationType conversationType,String partnerJId,String senderNickName,String content,String remindeUidList) throws CTChatMessageException{
		// content may be empty, but the sender nickname and the remind uid list string must both
		// be non-empty.
		if(conversationType == null || TextUtils.isEmpty(partnerJId) || TextUtils.isEmpty(senderNickName) || TextUtils.isEmpty(remindeUidList)){
			throw new CTChatMessageException("conversationType|partnerJId|sennderNickName|remindeUidList参数不能够为空");
		}
		CTChatMessage sendMessage = createBaseMessage(conversationType,partnerJId);
		CTChatRemindMessage ctChatRemindMessage = CTChatRemindMessage.obtain(content, senderNickName, remindeUidList);
		sendMessage.setContent(ctChatRemindMessage);
		return sendMessage;
	}
	
	/**
	 * Shared skeleton for every outgoing message; the sender id comes from the current login info
	 * through CommonUtil.
	 */
	private static CTChatMessage createBaseMessage(ConversationType conversationType,String partnerJId){
		// One timestamp is used for both the received and the sent time, so the two are equal on a
		// freshly built message.
		long time = System.currentTimeMillis();
		CTChatMessage sendMessage = new CTChatMessage();
		sendMessage.setReceivedTime(time);
		sendMessage.setPartnerJId(partnerJId);
		sendMessage.setSenderJId(CommonUtil.getLogingInfo().getUserID());
		// messageId is fixed at "-1" for every built message, so the localId set below is what
		// tells them apart.
		sendMessage.setMessageId("-1");
		sendMessage.setMessageDirection(MessageDirection.SEND);
		sendMessage.setSentTime(time);
		sendMessage.setConversationType(conversationType);
		// Smack's Packet.nextID returns a new id string on each call, so each built message gets
		// its own local id.
		sendMessage.setLocalId(Packet.nextID());
		// Starts in SENDING; MessageSendStatus also provides SENT, RCV and ERROR for later states.
		sendMessage.setSendStatus(MessageSendStatus.SENDING);
		// Every outgoing message is set to READ, not the UNREAD value that the enum lookups fall
		// back to.
		sendMessage.setReceivedStatus(MessageReceivedStatus.READ);
		return sendMessage;
	}
}
