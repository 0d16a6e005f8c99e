/*
 * Turns caller arguments into outgoing IMMessage objects ready to send. Each public method
 * validates its own required arguments and throws MessageBuilderException before anything is
 * built. It then takes a fresh base from templateMessage and attaches one content object. Speech
 * and special UI messages reuse creatCustomMessage, so they get its checks as well. Nothing here
 * sends or stores a message.
 */
package ctrip.android.imlib.sdk.msg;

import android.text.TextUtils;

import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.constant.MessageDirection;
import ctrip.android.imlib.sdk.constant.MessagePlayStatus;
import ctrip.android.imlib.sdk.constant.MessageReceivedStatus;
import ctrip.android.imlib.sdk.constant.MessageSendStatus;
import ctrip.android.imlib.sdk.model.IMAudioMessage;
import ctrip.android.imlib.sdk.model.IMCardMessage;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.model.IMFileMessage;
import ctrip.android.imlib.sdk.model.IMImageMessage;
import ctrip.android.imlib.sdk.model.IMLocationMessage;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMRemindMessage;
import ctrip.android.imlib.sdk.model.IMTextMessage;
import ctrip.android.imlib.sdk.utils.FileUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;

/**
 * Builds outgoing messages. Each method checks its required arguments and throws
 * MessageBuilderException before building, then puts the content on a shared template.
 */
public class MessageBuilder {

    /**
     * Every message built here starts with this id; the server gives the real one.
     */
    private static final String MSGID_DEFAULT = "-1";

    public static IMMessage createTextMessage(ConversationType conversationType, String partnerJId, String content)
            throws MessageBuilderException {
        // TextUtils.isEmpty treats null and "" alike, so both are rejected for content and
        // partnerJId.
        if (conversationType == null || TextUtils.isEmpty(content) || TextUtils.isEmpty(partnerJId)) {
            throw new MessageBuilderException("conversationType|partnerJId|content参数不能够为空");
        }
        // Validation happens before the template is built, so a failed call creates no message at
        // all.
        IMMessage message = templateMessage(conversationType, partnerJId);
        message.setContent(IMTextMessage.obtain(content));
        return message;
    }

    /**
     * imagePath is a local file, or the URL of an image already online.
     */
    public static IMMessage creatImageMessage(ConversationType conversationType, String partnerJId, String imagePath)
            throws MessageBuilderException {
        if (conversationType == null || TextUtils.isEmpty(imagePath) || TextUtils.isEmpty(partnerJId)) {
            throw new MessageBuilderException("conversationType|partnerJId|imagePath参数不能够为空");
        }
        IMMessage message = templateMessage(conversationType, partnerJId);
        IMImageMessage image;
        // A URL becomes the remote image directly: both the image URL and the thumbnail URL are
        // set to it, and the local path stays null.
        if (StringUtil.isUrl(imagePath)) {
            image = IMImageMessage.obtain(null);
            image.setImageUrl(imagePath);
            image.setThumbUrl(imagePath);
        } else {
            // Any string that StringUtil.isUrl rejects is taken as a local file path.
            image = IMImageMessage.obtain(imagePath);
        }
        message.setContent(image);
        return message;
    }

    public static IMMessage creatCardMessageWithImageUrl(ConversationType conversationType, String partnerJId, String title,
                                                         String description, String imageUrl, String jumpUrl)
            throws MessageBuilderException {
        // Only title and jumpUrl are required for the card itself; description and imageUrl may be
        // null or empty.
        checkCard(conversationType, partnerJId, title, jumpUrl);
        IMMessage message = templateMessage(conversationType, partnerJId);
        message.setContent(IMCardMessage.obtain(title, description, imageUrl, jumpUrl, null));
        return message;
    }

    private static void checkCard(ConversationType conversationType, String partnerJId, String title, String jumpUrl)
            throws MessageBuilderException {
        // The message text calls the jump URL "clickUrl"; it refers to the jumpUrl parameter.
        if (conversationType == null || TextUtils.isEmpty(partnerJId) || TextUtils.isEmpty(title) || TextUtils.isEmpty(jumpUrl)) {
            throw new MessageBuilderException("conversationType|partnerJId|title|clickUrl参数不能够为空");
        }
    }

    /**
     * An @ message in a group: remindUidList is the JSON list of the users reminded.
     */
    public static IMMessage creatRemindMessage(ConversationType conversationType, String partnerJid, String senderNickName,
                                               String content, String remindUidList) throws MessageBuilderException {
        // The reminded list must be non-empty, but content is not checked and may be null or
        // empty.
        if (conversationType == null || TextUtils.isEmpty(partnerJid) || TextUtils.isEmpty(senderNickName)
                || TextUtils.isEmpty(remindUidList)) {
            throw new MessageBuilderException("conversationType|partnerJId|sennderNickName|remindeUidList参数不能够为空");
        }
        IMMessage message = templateMessage(conversationType, partnerJid);
        message.setContent(IMRemindMessage.obtain(content, senderNickName, remindUidList));
        return message;
    }

    public static IMMessage creatCustomMessage(ConversationType conversationType, String partnerJid, String customContentJson)
            throws MessageBuilderException {
        // customContentJson is not checked here, so a null or empty body still builds a message;
        // only the chat type and partner are required.
        if (conversationType == null || TextUtils.isEmpty(partnerJid)) {
            throw new MessageBuilderException("conversationType|partnerJId|content参数不能够为空");
        }
        IMMessage message = templateMessage(conversationType, partnerJid);
        message.setContent(IMCustomMessage.obtain(customContentJson));
        return message;
    }

    /**
     * A recorded voice as a custom message {"title", "ext": {"url", "duration", ...}, "action": "CBZ09"}.
     */
    public static IMMessage creatSpeechMessage(ConversationType conversationType, String partnerJid, String speechContentJson)
            throws MessageBuilderException {
        // The JSON is checked first, then creatCustomMessage checks conversationType and
        // partnerJid. An empty body therefore fails with the speech message even when the other
        // arguments are also missing.
        if (TextUtils.isEmpty(speechContentJson)) {
            throw new MessageBuilderException("speech content参数不能够为空");
        }
        return creatCustomMessage(conversationType, partnerJid, speechContentJson);
    }

    /**
     * A message shown only in the chat page and never sent: custom content at the given time, from
     * the user (isSender) or from senderUid.
     */
    public static IMMessage creatSpecialUIMessage(ConversationType conversationType, String partnerJid, boolean isSender,
                                                  String senderUid, String customContentJson, long time, String localId)
            throws MessageBuilderException {
        // This starts from a normal custom message and overwrites the fields that make it look
        // already delivered. The message id stays the default "-1".
        IMMessage message = creatCustomMessage(conversationType, partnerJid, customContentJson);
        // The template always says SEND, so for received-looking entries the direction must be
        // flipped here.
        message.setMessageDirection(isSender ? MessageDirection.SEND : MessageDirection.RECEIVE);
        message.setSenderJId(senderUid);
        // SENT instead of the template's SENDING, and both timestamps set to the same time, so the
        // entry shows as a finished message at that point in the chat.
        message.setSendStatus(MessageSendStatus.SENT);
        message.setSentTime(time);
        message.setReceivedTime(time);
        message.setLocalId(localId);
        return message;
    }

    public static IMMessage creatLocationMessage(ConversationType conversationType, String partnerJid, double lng, double lat,
                                                 String coordinateType, String address, String country)
            throws MessageBuilderException {
        if (conversationType == null || TextUtils.isEmpty(partnerJid)) {
            throw new MessageBuilderException("conversationType|partnerJId参数不能够为空");
        }
        IMMessage message = templateMessage(conversationType, partnerJid);
        // obtain takes latitude before longitude, the reverse of this method's parameter order.
        // The third argument is left null.
        IMLocationMessage location = IMLocationMessage.obtain(lat, lng, null, address);
        location.setCoordinateType(coordinateType);
        location.setCountry(country);
        message.setContent(location);
        return message;
    }

    /**
     * A voice message of a recorded file; duration is in seconds and must be at least 1.
     */
    public static IMMessage creatAudioMessage(ConversationType conversationType, String partnerJId, String title,
                                              String audioPath, int duration, String callBackKey, String transId)
            throws MessageBuilderException {
        // A duration of 0 or less is rejected; for example 0 throws, and 1 is the smallest
        // accepted value.
        if (conversationType == null || TextUtils.isEmpty(audioPath) || duration <= 0) {
            throw new MessageBuilderException("conversationType|audioPath|duration参数为空或者值错误");
        }
        IMMessage message = templateMessage(conversationType, partnerJId);
        // The remote URL starts null. The file name and size are then read from the file at
        // audioPath.
        IMAudioMessage audio = IMAudioMessage.obtain(null, audioPath, duration);
        audio.setCallBackKey(callBackKey);
        audio.setTransId(transId);
        audio.setFileName(FileUtil.getFileName(audioPath));
        audio.setSize(FileUtil.getFileSize(audioPath));
        message.setContent(audio);
        // The play status is set on the message itself, not on the audio content.
        message.setPlayStatus(MessagePlayStatus.PLAY);
        return message;
    }

    /**
     * A file message of a local file; fileUrl is set when the file is already online.
     */
    public static IMMessage createFileMessage(ConversationType conversationType, String partnerJid, String title, String filePath,
                                              long fileSize, String fileName, String fileUrl, String fileType)
            throws MessageBuilderException {
        // At least one of filePath and fileUrl must be non-empty. Either alone passes, so an
        // online file needs no local path.
        if (conversationType == null || TextUtils.isEmpty(partnerJid) || (TextUtils.isEmpty(filePath) && TextUtils.isEmpty(fileUrl))) {
            throw new MessageBuilderException("conversationType|partnerJId|filePath参数不能够为空");
        }
        IMMessage message = templateMessage(conversationType, partnerJid);
        // An empty fileName falls back to the name derived from filePath.
        IMFileMessage file = IMFileMessage.obtain(title, filePath, fileSize, TextUtils.isEmpty(fileName) ? FileUtil.getFileName(filePath) : fileName);
        // An empty fileUrl is stored as null, so "" never reaches the content.
        file.setFileUrl(TextUtils.isEmpty(fileUrl) ? null : fileUrl);
        // The type fallback reads file.getFileName(), which already holds the fallback name from
        // the line above, so this step must stay after obtain.
        file.setFileType(TextUtils.isEmpty(fileType) ? FileUtil.getFileType(file.getFileName()) : fileType);
        message.setContent(file);
        return message;
    }

    /**
     * The shared base: outgoing, SENDING, read, with the default id; group chats get bizType
     * "1000", other chats "0".
     */
    private static IMMessage templateMessage(ConversationType conversationType, String partnerJid) {
        // Each call returns a new instance, so a message built here is never shared between
        // callers.
        IMMessage message = new IMMessage();
        message.setPartnerJId(partnerJid);
        message.setMessageId(MSGID_DEFAULT);
        message.setMessageDirection(MessageDirection.SEND);
        message.setConversationType(conversationType);
        message.setSendStatus(MessageSendStatus.SENDING);
        message.setReceivedStatus(MessageReceivedStatus.READ);
        // For example, GROUP_CHAT gives "1000", and every other conversation type, including null,
        // gives "0".
        message.setBizType(conversationType == ConversationType.GROUP_CHAT ? "1000" : "0");
        return message;
    }
}
