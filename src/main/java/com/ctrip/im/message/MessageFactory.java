/*
 * Turns incoming stanzas, database rows, body/extension strings and JSON objects into ChatMessage
 * subclasses, and builds outgoing group and event messages. Each parser first resolves a
 * MessageType from a numeric code, then picks one of TextMessage, ImageMessage, CardMessage,
 * RemindMessage or LocationMessage, with TextMessage as the fallback for any other code. The
 * parsers catch their own errors, so callers must handle a null result, or for the JSONObject path
 * a bare ChatMessage. The two builders take the type from the caller and fill the sender via
 * AccountUtil plus the recipient, body and timestamp.
 */
package com.ctrip.im.message;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.ctrip.im.service.ChatMessage;
import com.ctrip.im.utils.AccountUtil;
import com.ctrip.im.utils.CommonUtil;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageFactory {

    /**
     * 根据消息的Message对象生成对应的IM消息对象
     */
    public static ChatMessage create(Message message) {

        // A null stanza returns null before any field is read.
        if (message == null) {
            return null;
        }

        ChatMessage chatMessage = null;
        MessageType type = MessageType.UNKNOW;

        try {
            //尝试读取msgtype字段
            String msgTypeStr = message.getMsgType();
            // An empty msgtype keeps UNKNOW; a non-numeric value such as "abc" throws
            // NumberFormatException, which is caught below and also leaves UNKNOW; "1" gives
            // IMAGE.
            type = TextUtils.isEmpty(msgTypeStr) ? type : MessageType.fromValue(Integer.parseInt(msgTypeStr));
        } catch (Exception e) {
            //ignore
        }
        try {
            // CUSTOM, SYS_CUSTOM and AUDIO share TextMessage here and, unlike the default branch,
            // get no setContentType call, so they keep the TEXT content type the constructor sets.
            if (type == MessageType.TEXT ||  type == MessageType.CUSTOM || type == MessageType.SYS_CUSTOM || type == MessageType.AUDIO ) {
                chatMessage = new TextMessage(message);
            }else if (type == MessageType.IMAGE) {
                chatMessage = new ImageMessage(message);
            }else if (type == MessageType.MIXED) {
                chatMessage = new CardMessage(message);
            }else if (type == MessageType.REMIND) {
                chatMessage = new RemindMessage(message);
            }else if(type == MessageType.LOCATION){
                chatMessage = new LocationMessage(message);
            }else {
                //default to textMessage
                chatMessage = new TextMessage(message);
                // The default branch keeps the real type, for example VIDEO (3) or UNKNOW, so
                // callers can tell it apart from plain text.
                chatMessage.setContentType(type);
            }
        } catch (JSONException e) {
            // A JSON failure discards any partly built object and the caller receives null.
            chatMessage = null;
        }

        return chatMessage;
    }


    /**
     * 根据数据库游标解析出对应ChatMessage对象
     *
     * @param cursor
     * @param isGroupChat
     * @return
     */
    public static ChatMessage create(Cursor cursor, boolean isGroupChat) {
        ChatMessage msg = null;
        try {
            // The _btype column is required: getColumnIndexOrThrow throws when it is missing, and
            // that, like any other exception in this block, makes the method return null.
            MessageType type = MessageType.fromValue(cursor.getInt(cursor.getColumnIndexOrThrow("_btype")));
            // Unlike the stanza path, only TEXT maps straight to TextMessage; a row with _btype 4
            // (AUDIO) goes to the default branch and keeps AUDIO as its content type.
            if (type == MessageType.TEXT) {
                msg = new TextMessage(cursor, isGroupChat);
            } else if (type == MessageType.IMAGE) {
                msg = new ImageMessage(cursor, isGroupChat);
            } else if (type == MessageType.MIXED) {
                msg = new CardMessage(cursor, isGroupChat);
            } else if (type == MessageType.REMIND) {
                msg = new RemindMessage(cursor, isGroupChat);
            }else if(type == MessageType.LOCATION){
                msg = new LocationMessage(cursor,isGroupChat);
            } else {
                //default to textMessage
                msg = new TextMessage(cursor, isGroupChat);
                msg.setContentType(type);
            }
        } catch (Exception e) {
            msg = null;
        }

        return msg;
    }


    /**
     * 根据body和extension字段解析生成ChatMessage对象
     *
     * @param context
     * @param body
     * @param extensionJson
     * @return
     */
    public static ChatMessage create(Context context, String body, String extensionJson) {
        ChatMessage chatMessage = null;


        MessageType type = MessageType.UNKNOW;

        // The default used when the body is JSON but has no btype key, giving TEXT; a body that is
        // not JSON at all, such as "hello", leaves the type UNKNOW.
        int bt = MessageType.TEXT.getValue();
        try {
            JSONObject jsonObject = new JSONObject(body);
            // For example {"btype":9} gives REMIND, which is the value RemindMessage.buildMessage
            // writes.
            type = MessageType.fromValue(jsonObject.optInt("btype", bt));
        } catch (JSONException e) {
        }
        try {
            // The extension is parsed before any object is built, so invalid extension JSON
            // returns null whatever the body holds.
            JSONObject jsonExtension = new JSONObject(extensionJson);

            if (type == MessageType.TEXT) {
                chatMessage = new TextMessage(body, jsonExtension);
            } else if (type == MessageType.IMAGE) {
                chatMessage = new ImageMessage(body, jsonExtension);
            } else if (type == MessageType.MIXED) {
                chatMessage = new CardMessage(body, jsonExtension);
            } else if (type == MessageType.REMIND) {
                chatMessage = new RemindMessage(body, jsonExtension);
            }else if(type == MessageType.LOCATION){
                chatMessage = new LocationMessage(body,jsonExtension);
            } else {
                //default to textMessage
                chatMessage = new TextMessage(body, jsonExtension);
                chatMessage.setContentType(type);
            }

        } catch (JSONException e) {

        }

        return chatMessage;
    }

    /**
     * 根据json对象生成ChatMessage对象
     *
     * @param json
     * @return
     */
    public static ChatMessage create(JSONObject json, boolean extraipecheck) {

        MessageType type = MessageType.UNKNOW;

        try {
            // A missing or non-integer msgtype keeps UNKNOW; a null json throws
            // NullPointerException here, which is not caught and reaches the caller.
            type = MessageType.fromValue(json.getInt("msgtype"));
        } catch (JSONException e) {

        }

        ChatMessage chatMessage = null;
        try {
            // Placeholder result: if a JSONException is thrown while building the subtype, the
            // method returns this bare ChatMessage rather than null.
            chatMessage = new ChatMessage();

            if (type == MessageType.TEXT || type == MessageType.CUSTOM || type == MessageType.SYS_CUSTOM || type == MessageType.AUDIO) {
                chatMessage = new TextMessage(json, extraipecheck);
            } else if (type == MessageType.IMAGE) {
                chatMessage = new ImageMessage(json, extraipecheck);
            } else if (type == MessageType.MIXED) {
                chatMessage = new CardMessage(json, extraipecheck);
            } else if (type == MessageType.REMIND) {
                chatMessage = new RemindMessage(json, extraipecheck);
            }else if(type == MessageType.LOCATION){
                chatMessage = new LocationMessage(json,extraipecheck);
            } else {
                //default to textMessage
                chatMessage = new TextMessage(json, extraipecheck);
                chatMessage.setContentType(type);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return chatMessage;
    }

    /**
     * 根据当前用户信息以及消息内容构造群聊消息对象
     *
     * @param bodyType
     * @param groupId
     * @param toOwnerId
     * @param audioMessageInfo
     * @return
     */
    public static ChatMessage buildGroupMessage(MessageType bodyType, String groupId, String toOwnerId,
                                                String audioMessageInfo) {
        ChatMessage message = null;
        if (bodyType == MessageType.TEXT) {
            message = new TextMessage();
        } else if (bodyType == MessageType.IMAGE) {
            message = new ImageMessage();
        } else if (bodyType == MessageType.MIXED) {
            message = new CardMessage();
        } else if (bodyType == MessageType.REMIND) {
            message = new RemindMessage();
        }else if(bodyType == MessageType.LOCATION){
            message = new LocationMessage();
        } else {
            message = new TextMessage();
            message.setContentType(bodyType);
        }
        // An exception in any setter skips the remaining ones, and the partly filled message is
        // still returned.
        try {
            // Each built message gets a new Smack packet id as its local id.
            message.setLocalId(Packet.nextID());
            message.setType(ChatMessage.GROUP_CHAT);
            message.setFrom(AccountUtil.getGroupMessageSenderId(groupId, toOwnerId));
            message.setGroupId(groupId);
            message.setTo(toOwnerId);
            // audioMessageInfo becomes the body whatever bodyType is.
            message.setBody(audioMessageInfo);
            message.setTimeStamp(System.currentTimeMillis());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return message;
    }

    /**
     * 构造一条 EVENT 消息
     *
     * @param bodyType
     * @param groupId
     * @param toOwnerId
     * @param imMessage
     * @return
     */
    public static ChatMessage buildGroupMessageEvent(MessageType bodyType, String groupId, String toOwnerId, Message imMessage) {
        ChatMessage message = null;
        // There is no LOCATION branch here, so LOCATION becomes a TextMessage with content type
        // LOCATION; no group id or local id is set either.
        if (bodyType == MessageType.TEXT) {
            message = new TextMessage();
        } else if (bodyType == MessageType.IMAGE) {
            message = new ImageMessage();
        } else if (bodyType == MessageType.MIXED) {
            message = new CardMessage();
        } else if (bodyType == MessageType.REMIND) {
            message = new RemindMessage();
        } else {
            message = new TextMessage();
            message.setContentType(bodyType);
        }
        try {
            // The message id comes from the stanza; a null imMessage throws here, is caught, and
            // the returned message carries only its content type.
            message.setMessageId(imMessage.getMsgId());
            message.setType(ChatMessage.EVENT);
            message.setFrom(AccountUtil.getGroupMessageSenderId(groupId, toOwnerId));
            message.setTo(toOwnerId);
            message.setBody(imMessage.getTip());
            long currentTime = System.currentTimeMillis();

            // An empty ts falls back to the current time; a non-numeric ts throws
            // NumberFormatException, which is caught and leaves the timestamp unset. Either value
            // goes through timestampToMills.
            long ts = !TextUtils.isEmpty(imMessage.getTs()) ? Long.parseLong(imMessage.getTs()) : currentTime;
            message.setTimeStamp(CommonUtil.timestampToMills(ts));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return message;
    }
}
