/*
 * Converts chat messages between three forms: the app-side CTChatMessage with a typed content
 * object, the transport-side ChatMessage with a JSON or plain string body plus a content type, and
 * stored rows (ChatMessageBean column maps). Outbound, toChatMessage picks a build*Message helper
 * by content class; each helper fills group or one-to-one addressing and serialises the content
 * with a build*Body JSON writer. Inbound, toCTChatMessage parses the body by content type, and the
 * two decode methods turn rows into messages through parseMessageContent, keyed by the stored
 * numeric btype string. Audio URLs get their extension rewritten to .aac when sent and to .amr
 * when parsed. Every conversion reads the logged-in user id from CommonUtil to decide addressing
 * and direction.
 */
package com.ctrip.im;

import android.text.TextUtils;

import com.ctrip.im.chatenum.ConversationType;
import com.ctrip.im.chatenum.MessageDirection;
import com.ctrip.im.chatenum.MessagePlayStatus;
import com.ctrip.im.chatenum.MessageReceivedStatus;
import com.ctrip.im.chatenum.MessageSendStatus;
import com.ctrip.im.chatenum.SysMessageType;
import com.ctrip.im.message.CardMessage;
import com.ctrip.im.message.ImageMessage;
import com.ctrip.im.message.LocationMessage;
import com.ctrip.im.message.MessageFactory;
import com.ctrip.im.message.MessageType;
import com.ctrip.im.message.TextMessage;
import com.ctrip.im.model.CTChatAudioMessage;
import com.ctrip.im.model.CTChatCardMessage;
import com.ctrip.im.model.CTChatCustomMessage;
import com.ctrip.im.model.CTChatCustomSysMessage;
import com.ctrip.im.model.CTChatImageMessage;
import com.ctrip.im.model.CTChatLocationMessage;
import com.ctrip.im.model.CTChatMessageContent;
import com.ctrip.im.model.CTChatRemindMessage;
import com.ctrip.im.model.CTChatSysMessage;
import com.ctrip.im.model.CTChatTextMessage;
import com.ctrip.im.model.ChatMessageBean;
import com.ctrip.im.service.CTChatMessage;
import com.ctrip.im.service.ChatMessage;
import com.ctrip.im.utils.AccountUtil;
import com.ctrip.im.utils.CTChatLogWriteUtil;
import com.ctrip.im.utils.CommonUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.LogUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers and no fields, so calls share no state here beyond the login info read
 * through CommonUtil.
 */
public class CTChatMessageUtil
{
  /**
   * Produces the outgoing body string for a message's content. Text and custom content are
   * returned raw, and the other handled types become JSON through the build*Body helpers. Null
   * input, null content or an unhandled content class (such as a system message) gives null. Any
   * exception is logged and also gives null.
   */
  public static String getChatMessageBodyByCTChatMessage(CTChatMessage message)
  {
    try
    {
      if (message != null)
      {
        CTChatMessageContent content = message.getContent();
        if ((content instanceof CTChatTextMessage)) {
          return ((CTChatTextMessage)content).getContent();
        }
        if ((content instanceof CTChatImageMessage)) {
          return buildImageBody(((CTChatImageMessage)content).getImageUrl(), ((CTChatImageMessage)content).getThumbUrl(), ((CTChatImageMessage)content).getThumbWidth(), ((CTChatImageMessage)content).getThumbHeight());
        }
        if ((content instanceof CTChatCardMessage)) {
          // The fixed "推荐" value fills the card's "type" field here and in buildCardMessage, so
          // the card bodies the two paths produce match.
          return buildCardBody(((CTChatCardMessage)content).getImageUrl(), ((CTChatCardMessage)content).getTitle(), ((CTChatCardMessage)content).getContent(), "推荐", ((CTChatCardMessage)content).getClickUrl());
        }
        if ((content instanceof CTChatRemindMessage)) {
          return buildRemindBody(((CTChatRemindMessage)content).getContent(), ((CTChatRemindMessage)content).getSenderNickName(), ((CTChatRemindMessage)content).getRemindUserList());
        }
        if ((content instanceof CTChatCustomMessage)) {
          return ((CTChatCustomMessage)content).getContent();
        }
        if ((content instanceof CTChatLocationMessage)) {
          return buildLocationBody((CTChatLocationMessage)content);
        }
        if ((content instanceof CTChatAudioMessage)) {
          // Audio uses the send variant of the body: no "path" field, and the URL's extension is
          // changed to .aac. buildAudioMessage instead uses voiceBodyStruct, which keeps both
          // fields unchanged.
          return buildAudioSendBody((CTChatAudioMessage)content);
        }
      }
      return null;
    }
    catch (Exception e)
    {
      LogUtils.e("getChatMessageBodyByCTChatMessage error; message = " + e.getMessage());
      CTChatLogWriteUtil.logExceptionMessage(e, "getChatMessageBodyByCTChatMessage");
    }
    return null;
  }
  
  /**
   * Returns the MessageType value of the content as a decimal string, such as "" +
   * MessageType.IMAGE.getValue(). Null input, null content and unhandled classes give the empty
   * string, not null.
   */
  public static String getChatMessageBTypeByCTChatMessage(CTChatMessage message)
  {
    String str = "";
    if (message != null)
    {
      CTChatMessageContent content = message.getContent();
      if ((content instanceof CTChatTextMessage)) {
        str = "" + MessageType.TEXT.getValue();
      } else if ((content instanceof CTChatImageMessage)) {
        str = "" + MessageType.IMAGE.getValue();
      } else if ((content instanceof CTChatCardMessage)) {
        str = "" + MessageType.MIXED.getValue();
      } else if ((content instanceof CTChatRemindMessage)) {
        str = "" + MessageType.REMIND.getValue();
      } else if ((content instanceof CTChatCustomMessage)) {
        str = "" + MessageType.CUSTOM.getValue();
      } else if ((content instanceof CTChatLocationMessage)) {
        str = "" + MessageType.LOCATION.getValue();
      } else if ((content instanceof CTChatAudioMessage)) {
        str = "" + MessageType.AUDIO.getValue();
      }
    }
    return str;
  }
  
  /**
   * Picks the one URL worth tracking for each content type: the remote image URL for images and
   * cards, the thumbnail for locations, and the file URL for audio. Every other case returns "".
   */
  public static String getChatMessageUrlByCTChatMessage(CTChatMessage message)
  {
    if (message != null)
    {
      CTChatMessageContent content = message.getContent();
      if ((content instanceof CTChatImageMessage)) {
        return ((CTChatImageMessage)content).getImageUrl();
      }
      if ((content instanceof CTChatCardMessage)) {
        return ((CTChatCardMessage)content).getImageUrl();
      }
      if ((content instanceof CTChatLocationMessage)) {
        return ((CTChatLocationMessage)content).getThumburl();
      }
      if ((content instanceof CTChatAudioMessage)) {
        return ((CTChatAudioMessage)content).getUrl();
      }
    }
    return "";
  }
  
  /**
   * Builds the transport ChatMessage for a CTChatMessage by dispatching on the content class.
   * Text, image, card and location get dedicated message classes. Custom and audio reuse
   * TextMessage and then have their content type set. Null input, unmatched content, or a remind
   * outside the group condition below returns null.
   */
  public static ChatMessage toChatMessage(CTChatMessage message)
  {
    if (message != null)
    {
      ChatMessage chatMessage = null;
      try
      {
        CTChatMessageContent content = message.getContent();
        if ((content instanceof CTChatTextMessage)) {
          return buildTextMessage(message);
        }
        if ((content instanceof CTChatImageMessage)) {
          return buildImageMessage(message);
        }
        if ((content instanceof CTChatCardMessage)) {
          return buildCardMessage(message);
        }
        if ((content instanceof CTChatRemindMessage))
        {
          // The remind is built only when the conversation type's value equals the ordinal of
          // Smack's Message.Type.groupchat. Any other remind skips this block and reaches the
          // final return null.
          if (message.getConversationType().getValue() == Message.Type.groupchat.ordinal())
          {
            // Unlike the other types, a remind goes through MessageFactory.buildGroupMessage with
            // the logged-in user id. Only the ids, read flag and thread id are copied onto it
            // afterwards, and no timestamp is set here.
            chatMessage = MessageFactory.buildGroupMessage(MessageType.REMIND, message.getPartnerJId(), CommonUtil.getLogingInfo().getUserID(), buildRemindBody(((CTChatRemindMessage)content).getContent(), ((CTChatRemindMessage)content).getSenderNickName(), ((CTChatRemindMessage)content).getRemindUserList()));
            chatMessage.setMessageId(message.getMessageId());
            chatMessage.setLocalId(message.getLocalId());
            chatMessage.setRead(message.getReceivedStatus().getValue());
            chatMessage.setThreadId(message.getThreadId());
            return chatMessage;
          }
        }
        else
        {
          if ((content instanceof CTChatLocationMessage)) {
            return buildLocationMessage(message);
          }
          if ((content instanceof CTChatCustomMessage))
          {
            // buildCustomMessage returns a TextMessage, so the content type must be set to CUSTOM
            // afterwards, or the receiver would see a text message.
            chatMessage = buildCustomMessage(message);
            chatMessage.setContentType(MessageType.CUSTOM);
            return chatMessage;
          }
          if ((content instanceof CTChatAudioMessage))
          {
            // Same as the custom case: the TextMessage holding the audio JSON is retagged as
            // AUDIO.
            chatMessage = buildAudioMessage(message);
            chatMessage.setContentType(MessageType.AUDIO);
            return chatMessage;
          }
        }
      }
      catch (Exception e)
      {
        // chatMessage is assigned only in the remind, custom and audio branches. A failure
        // anywhere else returns null, and a failure after one of those assignments returns the
        // partly filled message.
        LogUtils.e("toChatMessage error; message = " + e.getMessage());
        CTChatLogWriteUtil.logExceptionMessage(e, "toChatMessage");
        return chatMessage;
      }
    }
    return null;
  }

  /**
   * Turns a transport ChatMessage into a CTChatMessage. Ids, direction, statuses and addressing
   * are copied first, then the body is parsed according to the message type and content type. An
   * exception is logged and the partly filled object is still returned, so content or later fields
   * may be unset. Null input returns null.
   */
  public static CTChatMessage toCTChatMessage(ChatMessage message)
  {
    CTChatMessage chatMessage = null;
    if (message != null)
    {
      try
      {
        chatMessage = new CTChatMessage();
        chatMessage.setId(message.getId());
        chatMessage.setMessageId(message.getMessageId());
        chatMessage.setLocalId(message.getLocalId());
        if (!TextUtils.isEmpty(message.getThreadId())) {
          chatMessage.setThreadId(message.getThreadId());
        }
        String sender;
        // For events and group chat, the from address also carries the sender inside the group, so
        // the group sender parser is used. Other types only need the bare name.
        if ((message.getType() != ChatMessage.EVENT) && (message.getType() != ChatMessage.GROUP_CHAT)) {
          sender = AccountUtil.parseBareName(message.getFrom());
        } else {
          sender = AccountUtil.parseGroupChatSender(message.getFrom());
        }
        // Direction is SEND only when the parsed sender equals the logged-in user id, ignoring
        // case. An empty sender counts as RECEIVE.
        if ((!TextUtils.isEmpty(sender)) && (sender.equalsIgnoreCase(CommonUtil.getLogingInfo().getUserID()))) {
          chatMessage.setMessageDirection(MessageDirection.SEND);
        } else {
          chatMessage.setMessageDirection(MessageDirection.RECEIVE);
        }
        if (message.getStatus() != null) {
          chatMessage.setSendStatus(MessageSendStatus.fromValue(message.getStatus().getValue()));
        }
        // Only a read value of exactly 1 means READ. Any other number, including 2 or -1, becomes
        // UNREAD.
        if (message.getRead() == 1) {
          chatMessage.setReceivedStatus(MessageReceivedStatus.READ);
        } else {
          chatMessage.setReceivedStatus(MessageReceivedStatus.UNREAD);
        }
        if (message.getPlay() == MessagePlayStatus.PLAY.getValue()) {
          chatMessage.setPlayStatus(MessagePlayStatus.PLAY);
        } else {
          chatMessage.setPlayStatus(MessagePlayStatus.UNPLAY);
        }
        // In one-to-one chat the partner is whichever side is not this user. If the sender equals
        // CommonUtil.getUserId(), the partner is the to address; otherwise it is the sender.
        // Sender and partner are stored as bare names.
        if (message.getType() == ChatMessage.CHAT)
        {
          chatMessage.setConversationType(ConversationType.chat);
          chatMessage.setSenderJId(AccountUtil.parseBareName(message.getFrom()));
          if (chatMessage.getSenderJId().equalsIgnoreCase(CommonUtil.getUserId())) {
            chatMessage.setPartnerJId(AccountUtil.parseBareName(message.getTo()));
          } else {
            chatMessage.setPartnerJId(AccountUtil.parseBareName(message.getFrom()));
          }
        }
        else
        {
          // Every type other than CHAT, events included, is treated as group chat. The partner is
          // the bare group address taken from the from field, and the sender comes from the group
          // sender parser.
          chatMessage.setConversationType(ConversationType.group_chat);
          chatMessage.setSenderJId(AccountUtil.parseGroupChatSender(message.getFrom()));
          chatMessage.setPartnerJId(AccountUtil.parseBareName(message.getFrom()));
        }
        // Only one timestamp exists on the transport message, so it fills both the sent and the
        // received time.
        chatMessage.setReceivedTime(message.getTimeStamp());
        chatMessage.setSentTime(message.getTimeStamp());
        MessageType contentType = message.getContentType();
        String body = message.getBody();
        if (message.getType() == ChatMessage.EVENT)
        {
          // The EVENT type is checked before the content type, so an event body always becomes a
          // default system message whatever content type it carries.
          chatMessage.setContent(CTChatSysMessage.obtain(body, SysMessageType.SYS_DEFAULT));
        }
        else if (contentType == MessageType.SYS_CUSTOM)
        {
          // A body that is not valid JSON throws here. The catch then leaves the content unset
          // rather than showing the placeholder text.
          JSONObject object = new JSONObject(body);
          if (object != null) {
            chatMessage.setContent(CTChatCustomSysMessage.obtain(object.optString("title", ""), object.optString("action", ""), object.optString("ext", ""), object.optBoolean("isPresent", false)));
          } else {
            chatMessage.setContent(CTChatTextMessage.obtain("消息内容不能够显示"));
          }
        }
        else if ((contentType == null) || (contentType == MessageType.TEXT))
        {
          // A missing content type is treated as plain text, so the raw body is shown as is.
          chatMessage.setContent(CTChatTextMessage.obtain(body));
        }
        else if (contentType == MessageType.IMAGE)
        {
          // an empty image body leaves the content unset
          if (!TextUtils.isEmpty(body))
          {
            CTChatImageMessage imageMessage = new CTChatImageMessage();
            JSONObject object = new JSONObject(body);
            // Besides the remote URLs, the image body may carry local imagePath and thumbPath
            // values; absent keys become empty strings.
            imageMessage.setImagePath(object.optString("imagePath", ""));
            imageMessage.setThumbPath(object.optString("thumbPath", ""));
            imageMessage.setThumbUrl(object.optString("thumbUrl", ""));
            imageMessage.setImageUrl(object.optString("url", ""));
            // A missing width or height falls back to 240, so a body without size fields still
            // gives a 240 by 240 thumbnail.
            imageMessage.setThumbWidth(object.optInt("width", 240));
            imageMessage.setThumbHeight(object.optInt("height", 240));
            chatMessage.setContent(imageMessage);
          }
        }
        else if (contentType == MessageType.MIXED)
        {
          JSONObject object = new JSONObject(body);
          // Card fields map from the JSON keys title, desc, avatar and url, and an empty string is
          // passed as the last argument.
          chatMessage.setContent(CTChatCardMessage.obtain(object.optString("title", ""), object.optString("desc", ""), object.optString("avatar", ""), object.optString("url", ""), ""));
        }
        else if (contentType == MessageType.REMIND)
        {
          JSONObject object = new JSONObject(body);
          // getJSONArray throws if "uid" is missing or is not an array. The catch then returns the
          // message with no content, unlike the optional fields, which default to "".
          chatMessage.setContent(CTChatRemindMessage.obtain(object.optString("body", ""), object.optString("from", ""), object.getJSONArray("uid").toString()));
        }
        else if (contentType == MessageType.LOCATION)
        {
          JSONObject object = new JSONObject(body);
          // A body without a "location" object gets the placeholder text. getJSONObject throws if
          // the value is not an object, which also ends in the catch with no content set.
          if ((object != null) && (object.has("location")))
          {
            JSONObject location = object.getJSONObject("location");
            if (location != null)
            {
              // Missing coordinates default to 0.0. title and ext are read from the outer object,
              // and the other fields from the nested "location" object.
              CTChatLocationMessage locationMessage = CTChatLocationMessage.obtain(location.optDouble("lng", 0.0D), location.optDouble("lat", 0.0D), location.optString("address", ""), location.optString("country", ""));
              locationMessage.setExt(object.optString("ext", ""));
              locationMessage.setTitle(object.optString("title", ""));
              locationMessage.setThumburl(location.optString("thumburl", ""));
              locationMessage.setCity(location.optString("city", ""));
              locationMessage.setPoiname(location.optString("poiname", ""));
              chatMessage.setContent(locationMessage);
            }
            else
            {
              chatMessage.setContent(CTChatTextMessage.obtain("消息内容不能够显示"));
            }
          }
          else
          {
            chatMessage.setContent(CTChatTextMessage.obtain("消息内容不能够显示"));
          }
        }
        else if (contentType == MessageType.CUSTOM)
        {
          // Custom content keeps the raw body string without parsing it, so any format the peers
          // agree on passes through.
          chatMessage.setContent(CTChatCustomMessage.obtain(body));
        }
        else if (contentType == MessageType.AUDIO)
        {
          JSONObject object = new JSONObject(body);
          if (object != null)
          {
            if ((object != null) && (object.has("audio")))
            {
              JSONObject audio = object.getJSONObject("audio");
              if (audio != null)
              {
                // An audio body without an "audio" key leaves the content unset, since only the
                // outer null check has an else branch with the placeholder.
                CTChatAudioMessage audioMessage = CTChatAudioMessage.obtain(object.optString("title", ""), audio.optString("path", ""), audio.optInt("duration", 0), audio.optString("secret", ""), object.optString("ext", ""));
                // Received audio URLs have their extension swapped to .amr; for example "v/12.aac"
                // becomes "v/12.amr".
                audioMessage.setUrl(replaceExtension(audio.optString("url"), ".amr"));
                audioMessage.setSize(audio.optLong("size", 0L));
                audioMessage.setFileName(audio.optString("filename", ""));
                chatMessage.setContent(audioMessage);
              }
            }
          }
          else
          {
            chatMessage.setContent(CTChatTextMessage.obtain("消息内容不能够显示"));
          }
        }
        else
        {
          // Content types with no branch here, such as emoji or file, display the placeholder
          // text.
          chatMessage.setContent(CTChatTextMessage.obtain("消息内容不能够显示"));
        }
      }
      catch (Exception e)
      {
        // Failures are logged with the exception message and written to the chat log file, and
        // then the partial result below is returned.
        LogUtils.e("toCTChatMessage error; message = " + e.getMessage());
        CTChatLogWriteUtil.logExceptionMessage(e, "toCTChatMessage");
      }
    }
    return chatMessage;
  }
  
  /**
   * Builds a TextMessage for text content. The group and one-to-one addressing block here is
   * repeated in every build*Message helper, so a change to addressing must be made in all five.
   */
  private static ChatMessage buildTextMessage(CTChatMessage message)
  {
    TextMessage textMessage = new TextMessage();
    textMessage.setMessageId(message.getMessageId());
    textMessage.setLocalId(message.getLocalId());
    // The group branch compares ConversationType values, while the remind path in toChatMessage
    // compares against a Smack ordinal instead.
    if (message.getConversationType().getValue() == ConversationType.group_chat.getValue())
    {
      textMessage.setType(ChatMessage.GROUP_CHAT);
      // In a group, from is a group-specific sender id built from the group JID and the user id.
      // to is the user id, and the group JID goes in groupId.
      textMessage.setFrom(AccountUtil.getGroupMessageSenderId(message.getPartnerJId(), CommonUtil.getLogingInfo().getUserID()));
      textMessage.setGroupId(message.getPartnerJId());
      textMessage.setTo(CommonUtil.getLogingInfo().getUserID());
    }
    else
    {
      textMessage.setType(ChatMessage.CHAT);
      textMessage.setFrom(CommonUtil.getLogingInfo().getUserID());
      textMessage.setTo(message.getPartnerJId());
    }
    textMessage.setRead(message.getReceivedStatus().getValue());
    textMessage.setBody(((CTChatTextMessage)message.getContent()).getContent());
    // The transport timestamp comes from the CTChatMessage's sent time.
    textMessage.setTimeStamp(message.getSentTime());
    textMessage.setThreadId(message.getThreadId());
    return textMessage;
  }
  
  /**
   * Builds an ImageMessage whose JSON body carries the remote URLs and thumbnail size. The local
   * image and thumbnail paths travel separately in the URL fields.
   */
  private static ChatMessage buildImageMessage(CTChatMessage message)
  {
    ImageMessage imageMessage = new ImageMessage();
    imageMessage.setMessageId(message.getMessageId());
    imageMessage.setLocalId(message.getLocalId());
    if (message.getConversationType().getValue() == ConversationType.group_chat.getValue())
    {
      imageMessage.setType(ChatMessage.GROUP_CHAT);
      imageMessage.setFrom(AccountUtil.getGroupMessageSenderId(message.getPartnerJId(), CommonUtil.getLogingInfo().getUserID()));
      imageMessage.setGroupId(message.getPartnerJId());
      imageMessage.setTo(CommonUtil.getLogingInfo().getUserID());
    }
    else
    {
      imageMessage.setType(ChatMessage.CHAT);
      imageMessage.setFrom(CommonUtil.getLogingInfo().getUserID());
      imageMessage.setTo(message.getPartnerJId());
    }
    CTChatImageMessage content = (CTChatImageMessage)message.getContent();
    imageMessage.setRead(message.getReceivedStatus().getValue());
    // The body holds only the remote URL, the thumbnail URL and the size; local paths are never
    // put into it.
    imageMessage.setBody(buildImageBody(content.getImageUrl(), content.getThumbUrl(), content.getThumbWidth(), content.getThumbHeight()));
    imageMessage.setTimeStamp(message.getSentTime());
    // The message's URL and thumbnail URL fields receive the local file paths, not the remote URLs
    // from the body.
    imageMessage.setURL(((CTChatImageMessage)message.getContent()).getImagePath());
    imageMessage.setThumbURL(((CTChatImageMessage)message.getContent()).getThumbPath());
    imageMessage.setWidth(content.getThumbWidth());
    imageMessage.setHeight(content.getThumbHeight());
    imageMessage.setThreadId(message.getThreadId());
    return imageMessage;
  }
  
  /**
   * Builds a CardMessage whose body is the card JSON with the fixed "推荐" type.
   */
  private static ChatMessage buildCardMessage(CTChatMessage message)
  {
    CardMessage cardMessage = new CardMessage();
    cardMessage.setMessageId(message.getMessageId());
    cardMessage.setLocalId(message.getLocalId());
    CTChatCardMessage content = (CTChatCardMessage)message.getContent();
    String body = buildCardBody(content.getImageUrl(), content.getTitle(), content.getContent(), "推荐", content.getClickUrl());
    if (message.getConversationType().getValue() == ConversationType.group_chat.getValue())
    {
      cardMessage.setType(ChatMessage.GROUP_CHAT);
      cardMessage.setFrom(AccountUtil.getGroupMessageSenderId(message.getPartnerJId(), CommonUtil.getLogingInfo().getUserID()));
      cardMessage.setGroupId(message.getPartnerJId());
      cardMessage.setTo(CommonUtil.getLogingInfo().getUserID());
    }
    else
    {
      cardMessage.setType(ChatMessage.CHAT);
      cardMessage.setFrom(CommonUtil.getLogingInfo().getUserID());
      cardMessage.setTo(message.getPartnerJId());
    }
    cardMessage.setRead(message.getReceivedStatus().getValue());
    cardMessage.setBody(body);
    // Cards are stamped with the current clock time, not with the message's sent time as in the
    // other helpers.
    cardMessage.setTimeStamp(System.currentTimeMillis());
    cardMessage.setThreadId(message.getThreadId());
    return cardMessage;
  }
  
  /**
   * Builds a LocationMessage whose body is the nested location JSON from buildLocationBody.
   */
  private static ChatMessage buildLocationMessage(CTChatMessage message)
  {
    LocationMessage locationMessage = new LocationMessage();
    locationMessage.setMessageId(message.getMessageId());
    locationMessage.setLocalId(message.getLocalId());
    if (message.getConversationType().getValue() == ConversationType.group_chat.getValue())
    {
      locationMessage.setType(ChatMessage.GROUP_CHAT);
      locationMessage.setFrom(AccountUtil.getGroupMessageSenderId(message.getPartnerJId(), CommonUtil.getLogingInfo().getUserID()));
      locationMessage.setGroupId(message.getPartnerJId());
      locationMessage.setTo(CommonUtil.getLogingInfo().getUserID());
    }
    else
    {
      locationMessage.setType(ChatMessage.CHAT);
      locationMessage.setFrom(CommonUtil.getLogingInfo().getUserID());
      locationMessage.setTo(message.getPartnerJId());
    }
    locationMessage.setRead(message.getReceivedStatus().getValue());
    locationMessage.setBody(buildLocationBody((CTChatLocationMessage)message.getContent()));
    locationMessage.setTimeStamp(message.getSentTime());
    locationMessage.setThreadId(message.getThreadId());
    return locationMessage;
  }
  
  /**
   * Custom content is sent inside a TextMessage with its raw string as the body. Null content
   * gives an empty body.
   */
  private static ChatMessage buildCustomMessage(CTChatMessage message)
  {
    TextMessage textMessage = new TextMessage();
    textMessage.setMessageId(message.getMessageId());
    textMessage.setLocalId(message.getLocalId());
    if (message.getConversationType().getValue() == ConversationType.group_chat.getValue())
    {
      textMessage.setType(ChatMessage.GROUP_CHAT);
      textMessage.setFrom(AccountUtil.getGroupMessageSenderId(message.getPartnerJId(), CommonUtil.getLogingInfo().getUserID()));
      textMessage.setGroupId(message.getPartnerJId());
      textMessage.setTo(CommonUtil.getLogingInfo().getUserID());
    }
    else
    {
      textMessage.setType(ChatMessage.CHAT);
      textMessage.setFrom(CommonUtil.getLogingInfo().getUserID());
      textMessage.setTo(message.getPartnerJId());
    }
    textMessage.setRead(message.getReceivedStatus().getValue());
    textMessage.setBody(buildCustomBody((CTChatCustomMessage)message.getContent()));
    textMessage.setTimeStamp(message.getSentTime());
    textMessage.setThreadId(message.getThreadId());
    return textMessage;
  }
  
  /**
   * Audio also travels as a TextMessage. Its body comes from voiceBodyStruct, which keeps the
   * local path and the original URL extension.
   */
  private static ChatMessage buildAudioMessage(CTChatMessage message)
  {
    TextMessage textMessage = new TextMessage();
    textMessage.setMessageId(message.getMessageId());
    textMessage.setLocalId(message.getLocalId());
    if (message.getConversationType().getValue() == ConversationType.group_chat.getValue())
    {
      textMessage.setType(ChatMessage.GROUP_CHAT);
      textMessage.setFrom(AccountUtil.getGroupMessageSenderId(message.getPartnerJId(), CommonUtil.getLogingInfo().getUserID()));
      textMessage.setGroupId(message.getPartnerJId());
      textMessage.setTo(CommonUtil.getLogingInfo().getUserID());
    }
    else
    {
      textMessage.setType(ChatMessage.CHAT);
      textMessage.setFrom(CommonUtil.getLogingInfo().getUserID());
      textMessage.setTo(message.getPartnerJId());
    }
    textMessage.setRead(message.getReceivedStatus().getValue());
    textMessage.setBody(voiceBodyStruct((CTChatAudioMessage)message.getContent()));
    textMessage.setTimeStamp(message.getSentTime());
    textMessage.setThreadId(message.getThreadId());
    return textMessage;
  }
  
  /**
   * Writes the card JSON with the MIXED btype. On a JSONException the fields written so far are
   * returned, so a partial body is possible.
   */
  private static String buildCardBody(String avatar, String title, String desc, String type, String url)
  {
    JSONObject object = new JSONObject();
    try
    {
      object.put("btype", MessageType.MIXED.getValue());
      object.put("title", title);
      object.put("desc", desc);
      object.put("avatar", avatar);
      object.put("url", url);
      object.put("type", type);
      return object.toString();
    }
    catch (JSONException e)
    {
      LogUtils.e("cardBody error; message = " + e.getMessage());
      CTChatLogWriteUtil.logExceptionMessage(e, "cardBody");
    }
    return object.toString();
  }
  
  /**
   * Writes the image JSON with the IMAGE btype and the thumbnail size. This one is
   * package-visible, unlike the other body builders.
   */
  static String buildImageBody(String url, String thumbUrl, int width, int height)
  {
    JSONObject object = new JSONObject();
    try
    {
      object.put("btype", MessageType.IMAGE.getValue());
      object.put("url", url);
      object.put("thumbUrl", thumbUrl);
      object.put("width", width);
      object.put("height", height);
      return object.toString();
    }
    catch (JSONException e)
    {
      LogUtils.e("encodeImageText error; message = " + e.getMessage());
      CTChatLogWriteUtil.logExceptionMessage(e, "encodeImageText");
    }
    return object.toString();
  }
  
  /**
   * Writes the remind JSON. remindUserList must be JSON array text such as ["u1","u2"].
   */
  private static String buildRemindBody(String body, String from, String remindUserList)
  {
    JSONObject object = new JSONObject();
    try
    {
      object.put("btype", MessageType.REMIND.getValue());
      object.put("body", body);
      // Text that is not a JSON array throws here, so the returned body then holds only btype and
      // body, without uid or from.
      object.put("uid", new JSONArray(remindUserList));
      object.put("from", from);
      return object.toString();
    }
    catch (JSONException e)
    {
      LogUtils.e("remindBodyStruct error; message = " + e.getMessage());
      CTChatLogWriteUtil.logExceptionMessage(e, "remindBodyStruct");
    }
    return object.toString();
  }
  
  /**
   * Writes title and ext at the top level and the coordinates and place fields in a nested
   * "location" object, the same layout the parsers read back.
   */
  private static String buildLocationBody(CTChatLocationMessage message)
  {
    JSONObject object = new JSONObject();
    try
    {
      object.put("title", message.getTitle());
      object.put("ext", message.getExt());
      JSONObject location = new JSONObject();
      // JSONObject.put rejects NaN or infinite doubles. A non-finite coordinate therefore ends in
      // the catch with a body that lacks the location object.
      location.put("lng", message.getLng());
      location.put("lat", message.getLat());
      location.put("thumburl", message.getThumburl());
      location.put("address", message.getAddress());
      location.put("poiname", message.getPoiname());
      location.put("city", message.getCity());
      location.put("country", message.getCountry());
      object.put("location", location);
      return object.toString();
    }
    catch (JSONException e)
    {
      LogUtils.e("locationBodyStruct error; message = " + e.getMessage());
      CTChatLogWriteUtil.logExceptionMessage(e, "remindBodyStruct");
    }
    return object.toString();
  }
  
  /**
   * Returns the raw custom content, or "" for null, so the body is never null here.
   */
  private static String buildCustomBody(CTChatCustomMessage message)
  {
    if (message != null) {
      return message.getContent();
    }
    return "";
  }
  
  /**
   * Writes the audio JSON used for the transport message, with the local path and the URL
   * unchanged.
   */
  public static String voiceBodyStruct(CTChatAudioMessage message)
  {
    JSONObject object = new JSONObject();
    try
    {
      object.put("title", message.getTitle());
      object.put("ext", message.getExt());
      JSONObject audio = new JSONObject();
      audio.put("filename", message.getFileName());
      audio.put("path", message.getPath());
      audio.put("url", message.getUrl());
      audio.put("duration", message.getDuration());
      audio.put("size", message.getSize());
      audio.put("secret", message.getSecret());
      object.put("audio", audio);
      return object.toString();
    }
    catch (JSONException e)
    {
      LogUtils.e("voiceBodyStruct error; message = " + e.getMessage());
      CTChatLogWriteUtil.logExceptionMessage(e, "voiceBodyStruct");
    }
    return object.toString();
  }
  
  /**
   * Writes the audio JSON used as the sent body. It leaves out the local path and changes the
   * URL's extension to .aac.
   */
  private static String buildAudioSendBody(CTChatAudioMessage message)
  {
    JSONObject object = new JSONObject();
    try
    {
      object.put("title", message.getTitle());
      object.put("ext", message.getExt());
      JSONObject audio = new JSONObject();
      audio.put("filename", message.getFileName());
      // For example "rec/5.amr" is sent as "rec/5.aac". A URL with no dot after the first
      // character is left unchanged.
      audio.put("url", replaceExtension(message.getUrl(), ".aac"));
      audio.put("duration", message.getDuration());
      audio.put("size", message.getSize());
      audio.put("secret", message.getSecret());
      object.put("audio", audio);
      return object.toString();
    }
    catch (JSONException e)
    {
      LogUtils.e("voiceBodyStructSend error; message = " + e.getMessage());
      CTChatLogWriteUtil.logExceptionMessage(e, "voiceBodyStructSend");
    }
    return object.toString();
  }
  
  /**
   * Decodes stored one-to-one rows into CTChatMessages. Rows lacking _from or with an empty _body
   * are dropped. The others get their content from the btype and the remaining columns. Null input
   * returns null, and the result order is the reverse of the input order.
   */
  public static List<CTChatMessage> decodeChatMessageBeanToChatMessage(List<ChatMessageBean> list)
  {
    if (list == null) {
      return null;
    }
    List<CTChatMessage> messages = new ArrayList<>();
    for (int i = 0; i < list.size(); i++)
    {
      // Column values are cast to String, so every stored value, numbers included, is expected as
      // text.
      HashMap columns = list.get(i).getColumns();
      CTChatMessage message = new CTChatMessage();
      if (columns.get("_id") != null) {
        message.setId((String)columns.get("_id"));
      }
      if (columns.get("_localId") != null) {
        message.setLocalId((String)columns.get("_localId"));
      }
      if (columns.get("_messageId") != null) {
        message.setMessageId((String)columns.get("_messageId"));
      }
      // A row without _from never reaches messages.add, so it is skipped entirely.
      if (columns.get("_from") != null)
      {
        message.setSenderJId((String)columns.get("_from"));
        // When this user sent the row, the partner is _to and the direction is SEND; otherwise the
        // partner is _from.
        if (((String)columns.get("_from")).equalsIgnoreCase(CommonUtil.getLogingInfo().getUserID()))
        {
          message.setPartnerJId((String)columns.get("_to"));
          message.setMessageDirection(MessageDirection.SEND);
        }
        else
        {
          message.setPartnerJId((String)columns.get("_from"));
          message.setMessageDirection(MessageDirection.RECEIVE);
        }
        String body = (String)columns.get("_body");
        // Rows with an empty body are also dropped.
        if (!TextUtils.isEmpty(body))
        {
          String bType = (String)columns.get("_btype");
          if (!TextUtils.isEmpty(bType))
          {
            // The SYS_CUSTOM btype is checked before the event type. Its JSON parse failure is
            // caught locally and shows the placeholder text.
            if (bType.equalsIgnoreCase("" + MessageType.SYS_CUSTOM.getValue()))
            {
              try
              {
                JSONObject object = new JSONObject(body);
                message.setContent(CTChatCustomSysMessage.obtain(object.optString("title", ""), object.optString("action", ""), object.optString("ext", ""), object.optBoolean("isPresent", false)));
              }
              catch (Exception e)
              {
                message.setContent(CTChatTextMessage.obtain("消息内容不能够显示"));
                CTChatLogWriteUtil.logExceptionMessage(e, "decodeChatMessageBeanToChatMessageParseCustomSysMessage");
              }
            }
            else if (Integer.parseInt((String)columns.get("_type")) == ChatMessage.EVENT)
            {
              // A _type column that is missing or not numeric throws a NumberFormatException here.
              // It is not caught in this method, so the whole decode fails.
              message.setContent(CTChatSysMessage.obtain((String)columns.get("_body"), SysMessageType.SYS_DEFAULT));
            }
            else
            {
              // parseMessageContent returns null for unknown codes and parse failures, and the
              // else below then substitutes the placeholder text.
              CTChatMessageContent content = parseMessageContent(body, (String)columns.get("_btype"));
              if (content != null)
              {
                if ((content instanceof CTChatImageMessage))
                {
                  // The parsed image holds only the remote URLs, so the local paths come from the
                  // _url and _thumburl columns when present.
                  if (columns.get("_url") != null) {
                    ((CTChatImageMessage)content).setImagePath((String)columns.get("_url"));
                  }
                  if (columns.get("_thumburl") != null) {
                    ((CTChatImageMessage)content).setThumbPath((String)columns.get("_thumburl"));
                  }
                }
                message.setContent(content);
              }
              else
              {
                message.setContent(CTChatTextMessage.obtain("消息内容不能够显示"));
              }
            }
          }
          else
          {
            // A row with a body but no btype cannot be parsed and shows the placeholder text.
            message.setContent(CTChatTextMessage.obtain("消息内容不能够显示"));
          }
          if (columns.get("_read") != null) {
            // A non-numeric _read value throws out of the method; the same holds for _timestamp,
            // _status and _play below.
            message.setReceivedStatus(MessageReceivedStatus.fromValue(Integer.valueOf((String)columns.get("_read"))));
          } else {
            message.setReceivedStatus(MessageReceivedStatus.UNREAD);
          }
          if (columns.get("_timestamp") != null)
          {
            // The single stored timestamp fills both the sent and received times.
            message.setSentTime(Long.valueOf((String)columns.get("_timestamp")));
            message.setReceivedTime(Long.valueOf((String)columns.get("_timestamp")));
          }
          // Every row from this method is marked as one-to-one chat, and thread ids are not read
          // here.
          message.setConversationType(ConversationType.chat);
          if (columns.get("_status") != null)
          {
            MessageSendStatus status = MessageSendStatus.fromValue(Integer.valueOf((String)columns.get("_status")));
            // a stored message still marked as sending is treated as failed
            if (status == MessageSendStatus.SENDING) {
              status = MessageSendStatus.ERROR;
            }
            message.setSendStatus(status);
          }
          if (columns.get("_play") != null) {
            // A missing _play column defaults to UNPLAY.
            message.setPlayStatus(MessagePlayStatus.fromValue(Integer.valueOf((String)columns.get("_play"))));
          } else {
            message.setPlayStatus(MessagePlayStatus.UNPLAY);
          }
          messages.add(message);
        }
      }
    }
    // Reverses the list, so rows A, B, C come back as C, B, A. Lists of zero or one entry are
    // unchanged.
    if (messages.size() > 1) {
      Collections.reverse(messages);
    }
    return messages;
  }
  
  /**
   * Decodes stored group rows like the one-to-one version, with three differences: the partner
   * comes from _gid, _threadId is copied, and a missing _read leaves the received status at the
   * object's default. The same skip, placeholder and reverse rules apply.
   */
  public static List<CTChatMessage> decodeGroupChatMessageBeanToChatMessage(List<ChatMessageBean> list)
  {
    if (list == null) {
      return null;
    }
    List<CTChatMessage> messages = new ArrayList<>();
    for (int i = 0; i < list.size(); i++)
    {
      HashMap columns = list.get(i).getColumns();
      CTChatMessage message = new CTChatMessage();
      if (columns.get("_id") != null) {
        message.setId((String)columns.get("_id"));
      }
      if (columns.get("_localId") != null) {
        message.setLocalId((String)columns.get("_localId"));
      }
      if (columns.get("_messageId") != null) {
        message.setMessageId((String)columns.get("_messageId"));
      }
      // The partner is the group id whichever member sent the row, so it is set before the sender
      // check.
      if (columns.get("_gid") != null) {
        message.setPartnerJId((String)columns.get("_gid"));
      }
      if (columns.get("_from") != null)
      {
        message.setSenderJId((String)columns.get("_from"));
        // Direction alone depends on the sender; in groups the partner does not change.
        if (((String)columns.get("_from")).equalsIgnoreCase(CommonUtil.getLogingInfo().getUserID())) {
          message.setMessageDirection(MessageDirection.SEND);
        } else {
          message.setMessageDirection(MessageDirection.RECEIVE);
        }
        String body = (String)columns.get("_body");
        if (!TextUtils.isEmpty(body))
        {
          String bType = (String)columns.get("_btype");
          if (!TextUtils.isEmpty(bType))
          {
            if (bType.equalsIgnoreCase("" + MessageType.SYS_CUSTOM.getValue()))
            {
              try
              {
                JSONObject object = new JSONObject(body);
                message.setContent(CTChatCustomSysMessage.obtain(object.optString("title", ""), object.optString("action", ""), object.optString("ext", ""), object.optBoolean("isPresent", false)));
              }
              catch (Exception e)
              {
                message.setContent(CTChatTextMessage.obtain("消息内容不能够显示"));
                CTChatLogWriteUtil.logExceptionMessage(e, "decodeChatMessageBeanToChatMessageParseCustomSysMessage");
              }
            }
            else if (Integer.parseInt((String)columns.get("_type")) == ChatMessage.EVENT)
            {
              message.setContent(CTChatSysMessage.obtain((String)columns.get("_body"), SysMessageType.SYS_DEFAULT));
            }
            else
            {
              CTChatMessageContent content = parseMessageContent(body, (String)columns.get("_btype"));
              if (content != null)
              {
                if ((content instanceof CTChatImageMessage))
                {
                  if (columns.get("_url") != null) {
                    ((CTChatImageMessage)content).setImagePath((String)columns.get("_url"));
                  }
                  if (columns.get("_thumburl") != null) {
                    ((CTChatImageMessage)content).setThumbPath((String)columns.get("_thumburl"));
                  }
                }
                message.setContent(content);
              }
              else
              {
                message.setContent(CTChatTextMessage.obtain("消息内容不能够显示"));
              }
            }
          }
          else
          {
            message.setContent(CTChatTextMessage.obtain("消息内容不能够显示"));
          }
          // Unlike the one-to-one decoder, there is no UNREAD fallback when _read is absent.
          if (columns.get("_read") != null) {
            message.setReceivedStatus(MessageReceivedStatus.fromValue(Integer.valueOf((String)columns.get("_read"))));
          }
          if (columns.get("_timestamp") != null)
          {
            message.setSentTime(Long.valueOf((String)columns.get("_timestamp")));
            message.setReceivedTime(Long.valueOf((String)columns.get("_timestamp")));
          }
          // Every row from this method is marked as group chat.
          message.setConversationType(ConversationType.group_chat);
          if (columns.get("_status") != null)
          {
            MessageSendStatus status = MessageSendStatus.fromValue(Integer.valueOf((String)columns.get("_status")));
            // a stored message still marked as sending is treated as failed
            if (status == MessageSendStatus.SENDING) {
              status = MessageSendStatus.ERROR;
            }
            message.setSendStatus(status);
          }
          // The thread id is copied only for group rows.
          if (columns.get("_threadId") != null) {
            message.setThreadId((String)columns.get("_threadId"));
          }
          if (columns.get("_play") != null) {
            message.setPlayStatus(MessagePlayStatus.fromValue(Integer.valueOf((String)columns.get("_play"))));
          } else {
            message.setPlayStatus(MessagePlayStatus.UNPLAY);
          }
          messages.add(message);
        }
      }
    }
    // Same reversal as the one-to-one decoder: rows A, B, C become C, B, A.
    if (messages.size() > 1) {
      Collections.reverse(messages);
    }
    return messages;
  }
  
  /**
   * Parses a stored body into content according to the numeric btype string. It returns null for
   * -1, for unlisted codes, for a non-numeric btype and for any parse failure, and callers replace
   * null with the placeholder text.
   */
  private static CTChatMessageContent parseMessageContent(String body, String bType)
  {
    CTChatMessageContent content = null;
    try
    {
      // A btype that is not an integer throws here and is handled by the catch, which leaves
      // content null.
      switch (Integer.valueOf(bType))
      {
      // The placeholder is built but not assigned, so content stays null for this code.
      case -1: 
        buildTextContent("消息内容不能够显示");
        break;
      case 0: 
        // Code 0 keeps the body as plain text.
        content = CTChatTextMessage.obtain(body);
        break;
      case 1: 
      {
        // Code 1 parses the image JSON, reading only the remote URLs and the size; callers add the
        // local paths from columns.
        JSONObject object = new JSONObject(body);
        CTChatImageMessage imageMessage = new CTChatImageMessage();
        imageMessage.setImageUrl(object.optString("url", ""));
        imageMessage.setThumbUrl(object.optString("thumbUrl", ""));
        // A missing width or height defaults to 240, as in toCTChatMessage.
        imageMessage.setThumbWidth(object.optInt("width", 240));
        imageMessage.setThumbHeight(object.optInt("height", 240));
        content = imageMessage;
        break;
      }
      case 2: 
      {
        JSONObject object = new JSONObject(body);
        content = CTChatCardMessage.obtain(object.optString("title", ""), object.optString("desc", ""), object.optString("avatar", ""), object.optString("url", ""), "");
        break;
      }
      // Code 4 parses audio. Without an "audio" key, content stays null.
      case 4: 
      {
        JSONObject object = new JSONObject(body);
        if ((object != null) && (object.has("audio")))
        {
          JSONObject audio = object.getJSONObject("audio");
          CTChatAudioMessage audioMessage;
          if (audio != null)
          {
            audioMessage = CTChatAudioMessage.obtain(object.optString("title", ""), audio.optString("path", ""), audio.optInt("duration", 0), audio.optString("secret", ""), object.optString("ext", ""));
            // Stored audio URLs are rewritten to .amr, as in toCTChatMessage.
            audioMessage.setUrl(replaceExtension(audio.optString("url"), ".amr"));
            audioMessage.setSize(audio.optLong("size", 0L));
            audioMessage.setFileName(audio.optString("filename", ""));
          }
          else
          {
            audioMessage = null;
          }
          content = audioMessage;
        }
        break;
      }
      // Code 6 parses a location and needs the nested "location" object; without it, content stays
      // null.
      case 6: 
      {
        JSONObject object = new JSONObject(body);
        if ((object != null) && (object.has("location")))
        {
          JSONObject location = object.getJSONObject("location");
          if (location != null)
          {
            CTChatLocationMessage locationMessage = CTChatLocationMessage.obtain(location.optDouble("lng", 0.0D), location.optDouble("lat", 0.0D), location.optString("address", ""), location.optString("country", ""));
            locationMessage.setExt(object.optString("ext", ""));
            locationMessage.setTitle(object.optString("title", ""));
            locationMessage.setThumburl(location.optString("thumburl", ""));
            locationMessage.setPoiname(location.optString("poiname", ""));
            locationMessage.setCity(location.optString("city", ""));
            content = locationMessage;
          }
        }
        break;
      }
      // Code 7 keeps the raw body as custom content.
      case 7: 
        content = CTChatCustomMessage.obtain(body);
        break;
      // Code 9 parses a remind and turns the uid array back into its JSON text.
      case 9: 
      {
        JSONObject object = new JSONObject(body);
        // getJSONArray throws when "uid" is missing or is not an array, so such a remind ends in
        // the catch and returns null.
        JSONArray uidArray = object.getJSONArray("uid");
        String remindUserList = uidArray != null ? uidArray.toString() : null;
        content = CTChatRemindMessage.obtain(object.optString("body", ""), object.optString("from", ""), remindUserList);
        break;
      }
      // Unlisted codes, such as 2's neighbours 3, 5 and 8, leave content null.
      default: 
        buildTextContent("消息内容不能够显示");
        break;
      }
    }
    catch (Exception e)
    {
      // The placeholder is again built but not assigned, and the error is written to the chat log;
      // content remains whatever was set before the failure.
      buildTextContent("消息内容不能够显示");
      CTChatLogWriteUtil.logExceptionMessage(e, "toCTChatMessageBody");
    }
    return content;
  }
  
  /**
   * Wraps text in a new text content object; the callers in parseMessageContent do not use the
   * returned value.
   */
  private static CTChatMessageContent buildTextContent(String text)
  {
    return CTChatTextMessage.obtain(text);
  }
  
  /**
   * Maps a transport message's content type to an upper-case label. Null input gives "NULL", and a
   * null or unlisted type gives "UNKNOW".
   */
  public static String getChatMessageType(ChatMessage message)
  {
    if (message == null) {
      return "NULL";
    }
    MessageType contentType = message.getContentType();
    if (contentType == null) {
      return "UNKNOW";
    }
    if (contentType == MessageType.TEXT) {
      return "TEXT";
    }
    if (contentType == MessageType.AUDIO) {
      return "AUDIO";
    }
    if (contentType == MessageType.CUSTOM) {
      return "CUSTOM";
    }
    if (contentType == MessageType.EMOJI) {
      return "EMOJI";
    }
    if (contentType == MessageType.IMAGE) {
      return "IMAGE";
    }
    if (contentType == MessageType.FILE) {
      return "FILE";
    }
    if (contentType == MessageType.LOCATION) {
      return "LOCATION";
    }
    if (contentType == MessageType.MIXED) {
      return "MIXED";
    }
    if (contentType == MessageType.REMIND) {
      return "REMIND";
    }
    if (contentType == MessageType.SYS_CUSTOM) {
      return "SYS_CUSTOM";
    }
    return "UNKNOW";
  }
  
  /**
   * Maps a CTChatMessage's content class to a label. Null input gives "NULL" and null content
   * gives "CONTENT_NULL". The system classes are tested first, ahead of the ordinary content
   * classes.
   */
  public static String getCTChatMessageType(CTChatMessage message)
  {
    if (message == null) {
      return "NULL";
    }
    CTChatMessageContent content = message.getContent();
    if (content == null) {
      return "CONTENT_NULL";
    }
    if ((content instanceof CTChatSysMessage)) {
      return "SYS_MESSAGE";
    }
    if ((content instanceof CTChatCustomSysMessage)) {
      return "CUSTOM_SYS_MESSAGE";
    }
    if ((content instanceof CTChatTextMessage)) {
      return "TEXT";
    }
    if ((content instanceof CTChatImageMessage)) {
      return "IMAGE";
    }
    if ((content instanceof CTChatRemindMessage)) {
      return "REMIND";
    }
    if ((content instanceof CTChatCardMessage)) {
      return "MIXED";
    }
    if ((content instanceof CTChatLocationMessage)) {
      return "LOCATION";
    }
    if ((content instanceof CTChatCustomMessage)) {
      return "CUSTOM";
    }
    // No branch checks audio content, so audio messages and any other unlisted classes get
    // "UNKNOW".
    return "UNKNOW";
  }
  
  // swaps everything after the last dot for the given extension
  private static String replaceExtension(String path, String extension)
  {
    // Null or empty paths are returned as given.
    if (!TextUtils.isEmpty(path))
    {
      int lastIndexOf = path.lastIndexOf(".");
      // The index must be above 0: "a/b.aac" with ".amr" gives "a/b.amr", while "voice" with no
      // dot, or ".aac" whose only dot is at index 0, is returned unchanged.
      if (lastIndexOf > 0) {
        return path.substring(0, lastIndexOf) + extension;
      }
    }
    return path;
  }
}
