/*
 * Converts message contents to and from their stored and sent form. The type code and the body
 * produced by the two writer methods are exactly what getIMMessageContent takes back. A field
 * added to a content class therefore needs the same key in the body builder and in the matching
 * case of the parser. The revoke checks read either a live message's send or receive status, or a
 * stored integer status.
 */
package ctrip.android.imlib.sdk.utils;

import android.text.TextUtils;

import ctrip.android.imlib.sdk.constant.MessageReceivedStatus;
import ctrip.android.imlib.sdk.constant.MessageSendStatus;
import ctrip.android.imlib.sdk.constant.MessageStatus;
import ctrip.android.imlib.sdk.constant.MessageType;
import ctrip.android.imlib.sdk.model.IMAudioMessage;
import ctrip.android.imlib.sdk.model.IMCardMessage;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.model.IMCustomSysMessage;
import ctrip.android.imlib.sdk.model.IMFileMessage;
import ctrip.android.imlib.sdk.model.IMImageMessage;
import ctrip.android.imlib.sdk.model.IMLocationMessage;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;
import ctrip.android.imlib.sdk.model.IMRemindMessage;
import ctrip.android.imlib.sdk.model.IMSystemMessage;
import ctrip.android.imlib.sdk.model.IMTextMessage;
import ctrip.android.imlib.sdk.model.IMUnSupportMessage;
import ctrip.android.imlib.sdk.model.IMVideoMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message wire format: the type code ("msgtype") of each content class and the body that carries
 * it, both on the network and in the database. Text and custom contents travel as their string;
 * the others as a JSON object. With forSend set, local file paths are left out of the body; the
 * database keeps them.
 */
public class MessageUtil {

    /**
     * The type code of the message's content; "0" for text and for a message without content.
     */
    public static String getXmppMessageType(IMMessage message) {
        // A null message or a null content matches none of the instanceof tests and stays TEXT,
        // giving the text code.
        IMMessageContent content = message == null ? null : message.getContent();
        MessageType type = MessageType.TEXT;
        if (content instanceof IMImageMessage) {
            type = MessageType.IMAGE;
        } else if (content instanceof IMCardMessage) {
            // Card contents use the MIXED code, and the parser maps MIXED back to IMCardMessage.
            type = MessageType.MIXED;
        } else if (content instanceof IMVideoMessage) {
            type = MessageType.VIDEO;
        } else if (content instanceof IMAudioMessage) {
            type = MessageType.AUDIO;
        } else if (content instanceof IMFileMessage) {
            type = MessageType.FILE;
        } else if (content instanceof IMLocationMessage) {
            type = MessageType.LOCATION;
        } else if (content instanceof IMCustomMessage) {
            type = MessageType.CUSTOM;
        } else if (content instanceof IMRemindMessage) {
            type = MessageType.REMIND;
        } else if (content instanceof IMCustomSysMessage) {
            type = MessageType.SYS_CUSTOM;
        } else if (content instanceof IMSystemMessage && ((IMSystemMessage) content).getType() != null) {
            type = ((IMSystemMessage) content).getType();
        } else if (content instanceof IMUnSupportMessage) {
            // An unsupported content returns its own stored code, which may have no MessageType
            // entry, so it bypasses the enum.
            return String.valueOf(((IMUnSupportMessage) content).getMessageType());
        }
        return String.valueOf(type.getValue());
    }

    public static String stringVaueOfMsgType(IMMessage message) {
        return getXmppMessageType(message);
    }

    /**
     * The body of the message's content; "" for a message without content.
     */
    public static String getXmppMessageBody(IMMessage message, boolean forSend) {
        IMMessageContent content = message == null ? null : message.getContent();
        if (content == null) {
            return "";
        }
        // These contents carry their body as a plain string, so forSend has no effect on them.
        if (content instanceof IMTextMessage) {
            return ((IMTextMessage) content).getContent();
        }
        if (content instanceof IMCustomMessage) {
            return ((IMCustomMessage) content).getContent();
        }
        if (content instanceof IMSystemMessage) {
            return ((IMSystemMessage) content).getContent();
        }
        if (content instanceof IMUnSupportMessage) {
            return ((IMUnSupportMessage) content).getContent();
        }
        // Audio bodies come from assembleXmppAudioMessageBody, which is also public and applies
        // the same forSend rule.
        if (content instanceof IMAudioMessage) {
            return assembleXmppAudioMessageBody((IMAudioMessage) content, forSend);
        }
        // The remaining types share one JSON object, and a content that matches none of the
        // branches below gives "{}".
        JSONObject json = new JSONObject();
        try {
            if (content instanceof IMImageMessage) {
                IMImageMessage image = (IMImageMessage) content;
                json.put("url", image.getImageUrl());
                json.put("thumbUrl", image.getThumbUrl());
                json.put("thumbWidth", image.getThumbWidth());
                json.put("thumbHeight", image.getThumbHeight());
                json.put("width", image.getImageWidth());
                json.put("height", image.getImageHeight());
                // Local paths are kept only in the database copy; with forSend true, the receiver
                // gets only the URLs and sizes.
                if (!forSend) {
                    json.put("imagePath", image.getImagePath());
                    json.put("thumbPath", image.getThumbPath());
                }
            } else if (content instanceof IMCardMessage) {
                IMCardMessage card = (IMCardMessage) content;
                json.put("title", card.getTitle());
                json.put("content", card.getContent());
                json.put("imageUrl", card.getImageUrl());
                json.put("clickUrl", card.getClickUrl());
                json.put("ext", card.getExt());
                if (!forSend) {
                    // imageBase64 is stored locally but never sent, like the paths of the other
                    // types.
                    json.put("imageBase64", card.getImageBase64());
                }
            } else if (content instanceof IMVideoMessage) {
                IMVideoMessage video = (IMVideoMessage) content;
                json.put("url", video.getUrl());
                json.put("cover", video.getCover());
                json.put("duration", video.getDuration());
                json.put("size", video.getSize());
                json.put("width", video.getWidth());
                json.put("height", video.getHeight());
                if (!forSend) {
                    json.put("path", video.getPath());
                    json.put("coverPath", video.getCoverPath());
                }
            } else if (content instanceof IMFileMessage) {
                IMFileMessage file = (IMFileMessage) content;
                json.put("fileTitle", file.getFileTitle());
                json.put("ext", file.getExt());
                json.put("fileName", file.getFileName());
                json.put("fileUrl", file.getFileUrl());
                json.put("fileSize", file.getFileSize());
                json.put("fileType", file.getFileType());
                if (!forSend) {
                    json.put("filePath", file.getFilePath());
                }
            } else if (content instanceof IMLocationMessage) {
                // Location has no local-only fields, so its body is the same whether it is sent or
                // stored.
                IMLocationMessage location = (IMLocationMessage) content;
                json.put("lat", location.getLat());
                json.put("lng", location.getLng());
                json.put("poiname", location.getPoiname());
                json.put("address", location.getAddress());
                json.put("country", location.getCountry());
                json.put("city", location.getCity());
                json.put("thumburl", location.getThumburl());
                json.put("coordinateType", location.getCoordinateType());
            } else if (content instanceof IMRemindMessage) {
                IMRemindMessage remind = (IMRemindMessage) content;
                json.put("content", remind.getContent());
                json.put("senderNickName", remind.getSenderNickName());
                // The parser reads this key back with optString, so the list comes back as a
                // string.
                json.put("remindUserList", remind.getRemindUserList());
            } else if (content instanceof IMCustomSysMessage) {
                IMCustomSysMessage sys = (IMCustomSysMessage) content;
                json.put("title", sys.getTitle());
                json.put("action", sys.getAction());
                json.put("ext", sys.getExt());
                // Read back with optBoolean, so a missing key gives false.
                json.put("isPresent", sys.getIsPresent());
            }
        } catch (JSONException e) {
            // values are plain; nothing to recover
        }
        // JSONObject.put with a null value removes the key, so null fields are left out of the
        // body, and the parser's optString turns the missing keys back into null.
        return json.toString();
    }

    public static String assembleXmppAudioMessageBody(IMAudioMessage audio, boolean forSend) {
        JSONObject json = new JSONObject();
        try {
            json.put("url", audio.getUrl());
            json.put("duration", audio.getDuration());
            json.put("size", audio.getSize());
            json.put("fileName", audio.getFileName());
            json.put("transId", audio.getTransId());
            if (!forSend) {
                // The local path is written only for the stored copy; a received audio body parses
                // with a null path.
                json.put("path", audio.getPath());
            }
        } catch (JSONException e) {
            // values are plain; nothing to recover
        }
        return json.toString();
    }

    /**
     * The content a body of the given type code holds. A JSON body that doesn't parse, or an
     * unknown type, gives IMUnSupportMessage with the raw body.
     */
    public static IMMessageContent getIMMessageContent(String body, String msgType) {
        // A missing or non-numeric code is turned into UNKNOW's value before the lookup.
        MessageType type = MessageType.typeOfValue(StringUtil.toInt(msgType, MessageType.UNKNOW.getValue()));
        // A null body is read as empty: text and custom contents become empty, while the JSON
        // types fail to parse and end up unsupported.
        if (body == null) {
            body = "";
        }
        try {
            switch (type) {
                case TEXT:
                    return IMTextMessage.obtain(body);
                case CUSTOM:
                    return IMCustomMessage.obtain(body);
                case IMAGE: {
                    JSONObject json = new JSONObject(body);
                    // The local image path goes to obtain and the rest through setters; a body
                    // that was sent without paths gives null paths here.
                    IMImageMessage image = IMImageMessage.obtain(optString(json, "imagePath"));
                    image.setImageUrl(optString(json, "url"));
                    image.setThumbUrl(optString(json, "thumbUrl"));
                    image.setThumbPath(optString(json, "thumbPath"));
                    // optInt gives 0 for a missing key, so a received image with no sizes reports
                    // 0 by 0.
                    image.setThumbWidth(json.optInt("thumbWidth"));
                    image.setThumbHeight(json.optInt("thumbHeight"));
                    image.setImageWidth(json.optInt("width"));
                    image.setImageHeight(json.optInt("height"));
                    return image;
                }
                case MIXED: {
                    JSONObject json = new JSONObject(body);
                    // imageBase64 is read here although only stored bodies carry it, so it comes
                    // out null for a received card.
                    IMCardMessage card = IMCardMessage.obtain(optString(json, "title"), optString(json, "content"),
                            optString(json, "imageUrl"), optString(json, "clickUrl"), optString(json, "imageBase64"));
                    card.setExt(optString(json, "ext"));
                    return card;
                }
                case VIDEO: {
                    JSONObject json = new JSONObject(body);
                    IMVideoMessage video = IMVideoMessage.obtain(optString(json, "path"), optString(json, "coverPath"),
                            json.optInt("duration"), json.optLong("size"));
                    video.setUrl(optString(json, "url"));
                    video.setCover(optString(json, "cover"));
                    video.setWidth(json.optInt("width"));
                    video.setHeight(json.optInt("height"));
                    return video;
                }
                case AUDIO: {
                    JSONObject json = new JSONObject(body);
                    IMAudioMessage audio = IMAudioMessage.obtain(optString(json, "url"), optString(json, "path"), json.optInt("duration"));
                    audio.setSize(json.optLong("size"));
                    audio.setFileName(optString(json, "fileName"));
                    audio.setTransId(optString(json, "transId"));
                    return audio;
                }
                case FILE: {
                    JSONObject json = new JSONObject(body);
                    IMFileMessage file = IMFileMessage.obtain(optString(json, "fileTitle"), optString(json, "filePath"),
                            json.optLong("fileSize"), optString(json, "fileName"));
                    file.setFileUrl(optString(json, "fileUrl"));
                    file.setFileType(optString(json, "fileType"));
                    file.setExt(optString(json, "ext"));
                    return file;
                }
                case LOCATION: {
                    JSONObject json = new JSONObject(body);
                    // A missing coordinate becomes 0 rather than failing the parse.
                    IMLocationMessage location = IMLocationMessage.obtain(json.optDouble("lat", 0), json.optDouble("lng", 0),
                            optString(json, "poiname"), optString(json, "address"));
                    location.setCountry(optString(json, "country"));
                    location.setCity(optString(json, "city"));
                    location.setThumburl(optString(json, "thumburl"));
                    location.setCoordinateType(optString(json, "coordinateType"));
                    return location;
                }
                case REMIND: {
                    JSONObject json = new JSONObject(body);
                    return IMRemindMessage.obtain(optString(json, "content"), optString(json, "senderNickName"),
                            optString(json, "remindUserList"));
                }
                case SYS_CUSTOM: {
                    JSONObject json = new JSONObject(body);
                    return IMCustomSysMessage.obtain(optString(json, "title"), optString(json, "action"),
                            optString(json, "ext"), json.optBoolean("isPresent"));
                }
                // Group and read notices keep the raw body as text, together with their exact
                // type, which getXmppMessageType writes back through IMSystemMessage.getType.
                case MUC_INVITE:
                case MUC_QUIT:
                case MUC_KICK:
                case MUC_CONFIG:
                case MUC_MEMBER:
                case MUC_DIMISS:
                case MAM_READ:
                case MUC_READ:
                    return IMSystemMessage.obtain(body, type);
                // Every other type, UNKNOW included, leaves the switch and becomes unsupported
                // below.
                default:
                    break;
            }
        } catch (JSONException e) {
            // falls through to the unsupported content
        }
        // When the type resolved to UNKNOW, the code is read again from msgType so the original
        // number survives, with -1 when it isn't numeric. A known type whose JSON failed to parse
        // keeps its own value.
        return IMUnSupportMessage.obtain(body, type == MessageType.UNKNOW ? StringUtil.toInt(msgType, -1) : type.getValue());
    }

    /**
     * optString that keeps a missing or null value null instead of "" or "null".
     */
    private static String optString(JSONObject json, String key) {
        // A value that is present but not a string comes back as its text: a number 5 gives "5".
        return json.isNull(key) ? null : json.optString(key);
    }

    public static boolean isSelfRevokeMessage(IMMessage message) {
        // Your own revokes are tracked on the send status, while other people's and system revokes
        // are tracked on the received status, so each check reads a different field.
        return message != null && message.getSendStatus() == MessageSendStatus.SELF_REVOKE;
    }

    public static boolean isOtherRevokeMessage(IMMessage message) {
        return message != null && message.getReceivedStatus() == MessageReceivedStatus.OTHER_REVOKE;
    }

    public static boolean isSystemRevokeMessage(IMMessage message) {
        return message != null && message.getReceivedStatus() == MessageReceivedStatus.SYSTEM_REVOKE;
    }

    public static boolean isRevokeMessage(IMMessage message) {
        // A null message gives false, because each of the three checks tests for null first.
        return isSelfRevokeMessage(message) || isOtherRevokeMessage(message) || isSystemRevokeMessage(message);
    }

    /**
     * Whether a stored message status is one of the revoke states.
     */
    public static boolean isRevokeMessage(int status) {
        // A stored row keeps a single integer status, so this overload compares against
        // MessageStatus values instead of the send and receive status enums.
        return status == MessageStatus.MINEREVOKE.getValue() || status == MessageStatus.OTHERREVOKE.getValue()
                || status == MessageStatus.SYSTEMREVOKE.getValue();
    }
}
