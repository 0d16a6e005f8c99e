/*
 * Maps chat message contents to and from their stored and sent form. Writing uses
 * getCTChatMessageType or getChatMessageBTypeByCTChatMessage for the code and
 * getChatMessageBodyByCTChatMessage for the body. toCTChatMessageBody reverses this: it picks the
 * content class from the code and rebuilds the content from the body. A code is first matched
 * against the MessageType cases of its switch and only then tried as a SysMessageType, so a code
 * listed there is never read as a system notice. A JSON body that does not parse ends as a text
 * content instead of an exception.
 */
package ctrip.android.imlib.utils;

import android.text.TextUtils;

import ctrip.android.imlib.chatenum.MessageType;
import ctrip.android.imlib.chatenum.SysMessageType;
import ctrip.android.imlib.model.CTChatAudioMessage;
import ctrip.android.imlib.model.CTChatCardMessage;
import ctrip.android.imlib.model.CTChatCustomMessage;
import ctrip.android.imlib.model.CTChatCustomSysMessage;
import ctrip.android.imlib.model.CTChatImageMessage;
import ctrip.android.imlib.model.CTChatLocationMessage;
import ctrip.android.imlib.model.CTChatMessageContent;
import ctrip.android.imlib.model.CTChatRemindMessage;
import ctrip.android.imlib.model.CTChatSysMessage;
import ctrip.android.imlib.model.CTChatTextMessage;
import ctrip.android.imlib.service.CTChatMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message wire format of the imlib classes outside the sdk package, the same as the SDK's: the
 * type code ("msgtype") of each content class and the body that carries it, on the network and in
 * the database. Text and custom contents travel as their string, system notices as their raw
 * text, the others as a JSON object. A body for sending leaves local file paths out; the database
 * keeps them.
 */
public class CTChatMessageUtil {

    /**
     * Shown in place of content that can't be rebuilt, both for unparsable bodies and for unknown
     * codes.
     */
    private static final String UNREADABLE = "消息内容不能够显示";

    /**
     * The type code sent with the message: the MessageType value of its content as a decimal
     * string; "" for a null message or a content of no listed type.
     */
    public static String getChatMessageBTypeByCTChatMessage(CTChatMessage message) {
        // A null message or content fails every instanceof check below, because instanceof on null
        // is false, so the result is "".
        CTChatMessageContent content = message == null ? null : message.getContent();
        MessageType type = null;
        if (content instanceof CTChatTextMessage) {
            type = MessageType.TEXT;
        } else if (content instanceof CTChatImageMessage) {
            type = MessageType.IMAGE;
        } else if (content instanceof CTChatCardMessage) {
            // Cards are coded as MIXED, and the MIXED case of toCTChatMessageBody rebuilds a
            // CTChatCardMessage, so the two must change together.
            type = MessageType.MIXED;
        } else if (content instanceof CTChatRemindMessage) {
            type = MessageType.REMIND;
        } else if (content instanceof CTChatCustomMessage) {
            type = MessageType.CUSTOM;
        } else if (content instanceof CTChatLocationMessage) {
            type = MessageType.LOCATION;
        } else if (content instanceof CTChatAudioMessage) {
            type = MessageType.AUDIO;
        } else if (content instanceof CTChatCustomSysMessage) {
            type = MessageType.SYS_CUSTOM;
        }
        // The code is the decimal text of getValue, which the reader parses back with
        // StringUtils.toInt.
        return type == null ? "" : String.valueOf(type.getValue());
    }

    /**
     * The type code stored with the message: as getChatMessageBTypeByCTChatMessage, and for a
     * system notice the value of its SysMessageType. toCTChatMessageBody reads it back.
     */
    public static String getCTChatMessageType(CTChatMessage message) {
        CTChatMessageContent content = message == null ? null : message.getContent();
        // System notices get no code from getChatMessageBTypeByCTChatMessage, so they are checked
        // first. A notice with no type is stored as SYS_DEFAULT, which the last check of
        // toCTChatMessageBody accepts explicitly.
        if (content instanceof CTChatSysMessage) {
            SysMessageType type = ((CTChatSysMessage) content).getType();
            return String.valueOf((type == null ? SysMessageType.SYS_DEFAULT : type).getValue());
        }
        String type = getChatMessageBTypeByCTChatMessage(message);
        // UNKNOW is not a case of the switch in toCTChatMessageBody, so such a record reads back
        // as a system notice or as the unreadable text, depending on how its value resolves there.
        return TextUtils.isEmpty(type) ? String.valueOf(MessageType.UNKNOW.getValue()) : type;
    }

    /**
     * A label of the content for logs: "NULL" for a null message, "CONTENT_NULL" without content,
     * "UNKNOW" for an unlisted content.
     */
    public static String getCTChatMessageTypeLog(CTChatMessage message) {
        if (message == null) {
            return "NULL";
        }
        CTChatMessageContent content = message.getContent();
        if (content == null) {
            return "CONTENT_NULL";
        }
        // Unlike the type code, system and custom system notices are labelled before the chat
        // types.
        if (content instanceof CTChatSysMessage) {
            return "SYS_MESSAGE";
        }
        if (content instanceof CTChatCustomSysMessage) {
            return "CUSTOM_SYS_MESSAGE";
        }
        if (content instanceof CTChatTextMessage) {
            return "TEXT";
        }
        if (content instanceof CTChatImageMessage) {
            return "IMAGE";
        }
        if (content instanceof CTChatRemindMessage) {
            return "REMIND";
        }
        if (content instanceof CTChatCardMessage) {
            return "MIXED";
        }
        if (content instanceof CTChatLocationMessage) {
            return "LOCATION";
        }
        if (content instanceof CTChatAudioMessage) {
            return "AUDIO";
        }
        if (content instanceof CTChatCustomMessage) {
            return "CUSTOM";
        }
        return "UNKNOW";
    }

    /**
     * The body of the message's content; null for a null message or content. With forSend set,
     * local paths and the card's base64 image are left out.
     */
    public static String getChatMessageBodyByCTChatMessage(CTChatMessage message, boolean forSend) {
        CTChatMessageContent content = message == null ? null : message.getContent();
        if (content == null) {
            return null;
        }
        // Text, custom and system contents are stored as their raw string, so the reader hands the
        // body straight back with no JSON parsing.
        if (content instanceof CTChatTextMessage) {
            return ((CTChatTextMessage) content).getContent();
        }
        if (content instanceof CTChatCustomMessage) {
            return ((CTChatCustomMessage) content).getContent();
        }
        if (content instanceof CTChatSysMessage) {
            return ((CTChatSysMessage) content).getContent();
        }
        // Audio has its own builder so voiceBodyStruct can reuse it with forSend false.
        if (content instanceof CTChatAudioMessage) {
            return audioBody((CTChatAudioMessage) content, forSend);
        }
        // Only the JSON-bodied types reach here. An unlisted content returns null from inside the
        // try, so no "{}" body is produced for it.
        JSONObject json = new JSONObject();
        try {
            if (content instanceof CTChatImageMessage) {
                CTChatImageMessage image = (CTChatImageMessage) content;
                json.put("url", image.getImageUrl());
                json.put("thumbUrl", image.getThumbUrl());
                json.put("thumbWidth", image.getThumbWidth());
                json.put("thumbHeight", image.getThumbHeight());
                // The local paths are kept only in the database body. A body built for sending
                // reads back with null paths, because optString keeps missing keys null.
                if (!forSend) {
                    json.put("imagePath", image.getImagePath());
                    json.put("thumbPath", image.getThumbPath());
                }
            } else if (content instanceof CTChatCardMessage) {
                CTChatCardMessage card = (CTChatCardMessage) content;
                json.put("title", card.getTitle());
                json.put("content", card.getContent());
                json.put("imageUrl", card.getImageUrl());
                json.put("clickUrl", card.getClickUrl());
                if (!forSend) {
                    json.put("imageBase64", card.getImageBase64());
                }
            } else if (content instanceof CTChatLocationMessage) {
                CTChatLocationMessage location = (CTChatLocationMessage) content;
                json.put("lat", location.getLat());
                json.put("lng", location.getLng());
                json.put("title", location.getTitle());
                json.put("poiname", location.getPoiname());
                json.put("address", location.getAddress());
                json.put("country", location.getCountry());
                json.put("city", location.getCity());
                json.put("thumburl", location.getThumburl());
                json.put("ext", location.getExt());
            } else if (content instanceof CTChatRemindMessage) {
                CTChatRemindMessage remind = (CTChatRemindMessage) content;
                json.put("content", remind.getContent());
                json.put("senderNickName", remind.getSenderNickName());
                // Whatever type getRemindUserList returns, the reader gets it back as text through
                // optString.
                json.put("remindUserList", remind.getRemindUserList());
            } else if (content instanceof CTChatCustomSysMessage) {
                CTChatCustomSysMessage sys = (CTChatCustomSysMessage) content;
                json.put("title", sys.getTitle());
                json.put("action", sys.getAction());
                json.put("ext", sys.getExt());
                // Written as a JSON boolean; the reader's optBoolean gives false when the key is
                // missing.
                json.put("isPresent", sys.isPresent());
            } else {
                return null;
            }
        } catch (JSONException e) {
            // A put failure, such as a non-finite number, is logged, and the fields put before it
            // are still returned in the body.
            CTChatLogWriteUtil.logExceptionMessage(e, "getChatMessageBodyByCTChatMessage");
        }
        return json.toString();
    }

    /**
     * The stored body of a voice message, local path included.
     */
    public static String voiceBodyStruct(CTChatAudioMessage message) {
        return audioBody(message, false);
    }

    /**
     * The send and store forms differ only by path; url, duration, size, fileName and transId go
     * both ways.
     */
    private static String audioBody(CTChatAudioMessage audio, boolean forSend) {
        JSONObject json = new JSONObject();
        try {
            json.put("url", audio.getUrl());
            json.put("duration", audio.getDuration());
            json.put("size", audio.getSize());
            json.put("fileName", audio.getFileName());
            json.put("transId", audio.getTransId());
            if (!forSend) {
                json.put("path", audio.getPath());
            }
        } catch (JSONException e) {
            CTChatLogWriteUtil.logExceptionMessage(e, "voiceBodyStruct");
        }
        return json.toString();
    }

    /**
     * The content a body of the given type code holds. A system type gives a CTChatSysMessage
     * with the raw body; a JSON body that doesn't parse, or an unknown type, a text saying the
     * message can't be shown.
     */
    public static CTChatMessageContent toCTChatMessageBody(String body, String msgType) {
        // A missing or non-numeric code falls back to UNKNOW's value, which matches no case of the
        // switch.
        int typeValue = StringUtils.toInt(msgType, MessageType.UNKNOW.getValue());
        // A null body becomes "". Text-like types then come back empty, and JSON types fail to
        // parse and become the unreadable text.
        if (body == null) {
            body = "";
        }
        try {
            switch (MessageType.fromValue(typeValue)) {
                case TEXT:
                    return CTChatTextMessage.obtain(body);
                case CUSTOM:
                    return CTChatCustomMessage.obtain(body);
                case IMAGE: {
                    JSONObject json = new JSONObject(body);
                    // Only imagePath goes through the factory; thumbPath is set afterwards. Both
                    // are null when the body was built for sending.
                    CTChatImageMessage image = CTChatImageMessage.obtain(optString(json, "imagePath"));
                    image.setImageUrl(optString(json, "url"));
                    image.setThumbUrl(optString(json, "thumbUrl"));
                    image.setThumbPath(optString(json, "thumbPath"));
                    image.setThumbWidth(json.optInt("thumbWidth"));
                    image.setThumbHeight(json.optInt("thumbHeight"));
                    return image;
                }
                case MIXED: {
                    JSONObject json = new JSONObject(body);
                    return CTChatCardMessage.obtain(optString(json, "title"), optString(json, "content"),
                            optString(json, "imageUrl"), optString(json, "clickUrl"), optString(json, "imageBase64"));
                }
                case AUDIO: {
                    JSONObject json = new JSONObject(body);
                    CTChatAudioMessage audio = CTChatAudioMessage.obtain(optString(json, "url"), optString(json, "path"),
                            json.optInt("duration"), null, optString(json, "transId"));
                    // duration and size read as 0 when their keys are missing.
                    audio.setSize(json.optLong("size"));
                    audio.setFileName(optString(json, "fileName"));
                    return audio;
                }
                case LOCATION: {
                    JSONObject json = new JSONObject(body);
                    // Missing coordinates read as 0 rather than NaN, because of the explicit
                    // default.
                    CTChatLocationMessage location = CTChatLocationMessage.obtain(json.optDouble("lat", 0),
                            json.optDouble("lng", 0), optString(json, "thumburl"), optString(json, "title"));
                    location.setPoiname(optString(json, "poiname"));
                    location.setAddress(optString(json, "address"));
                    location.setCountry(optString(json, "country"));
                    location.setCity(optString(json, "city"));
                    location.setExt(optString(json, "ext"));
                    return location;
                }
                case REMIND: {
                    JSONObject json = new JSONObject(body);
                    return CTChatRemindMessage.obtain(optString(json, "content"), optString(json, "senderNickName"),
                            optString(json, "remindUserList"));
                }
                case SYS_CUSTOM: {
                    JSONObject json = new JSONObject(body);
                    return CTChatCustomSysMessage.obtain(optString(json, "title"), optString(json, "action"),
                            optString(json, "ext"), json.optBoolean("isPresent"));
                }
                // Codes not handled above leave the switch and are tried as system types below.
                default:
                    break;
            }
        } catch (JSONException e) {
            // Only JSON parse errors land here, so a corrupted body becomes the unreadable text
            // instead of throwing to the caller.
            CTChatLogWriteUtil.logExceptionMessage(e, "toCTChatMessageBody");
            return CTChatTextMessage.obtain(UNREADABLE);
        }
        SysMessageType sysType = SysMessageType.fromValue(typeValue);
        // SYS_DEFAULT is accepted only when the code really is its value. A code for which
        // fromValue returns SYS_DEFAULT but which is some other number falls through to the
        // unreadable text.
        if (sysType != SysMessageType.SYS_DEFAULT || typeValue == SysMessageType.SYS_DEFAULT.getValue()) {
            return CTChatSysMessage.obtain(body, sysType);
        }
        return CTChatTextMessage.obtain(UNREADABLE);
    }

    /**
     * optString that keeps a missing or null value null instead of "" or "null".
     */
    private static String optString(JSONObject json, String key) {
        // isNull is true both for an absent key and for JSONObject.NULL, so either form reads back
        // as null.
        return json.isNull(key) ? null : json.optString(key);
    }
}
