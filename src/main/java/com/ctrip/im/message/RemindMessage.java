/*
 * Remind message type: every constructor delegates to ChatMessage and then forces content type
 * REMIND, overriding whatever the parent set. buildMessage serializes the three remind fields into
 * a JSON body tagged with btype 9, which MessageFactory's body parser maps back to REMIND.
 */
package com.ctrip.im.message;

import android.database.Cursor;

import com.ctrip.im.service.ChatMessage;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;

public class RemindMessage extends ChatMessage {

    /**
     * Remind text, uid and sender, which buildMessage writes under REMIND_BODY, REMIND_UID and
     * REMIND_FROM.
     */
    private String body2;
    private String uid;
    private String from2;
    public static final String REMIND_BODY = "body";
    public static final String REMIND_UID = "uid";
    public static final String REMIND_FROM = "from";

    public RemindMessage() {
        super();
        this.contentType = MessageType.REMIND;
    }

    public RemindMessage(Message message) {
        super(message);
        this.contentType = MessageType.REMIND;
    }

    public RemindMessage(String body, JSONObject extensionJson) throws JSONException {
        super(body, extensionJson);
        this.contentType = MessageType.REMIND;
    }

    public RemindMessage(JSONObject json,boolean extrycheck) {
        super(json,extrycheck);
        this.contentType = MessageType.REMIND;
    }

    public RemindMessage(Cursor cursor, boolean isGroupChat) {
        super(cursor, isGroupChat);
        this.contentType = MessageType.REMIND;
    }

    @Override
    public void buildMessage() {
        // Fields that are still null are left out, because JSONObject.put with a null value
        // removes the key. The result replaces the body, unless no field is set.
        if (body2 == null && uid == null && from2 == null) {
            return;
        }
        JSONObject object = new JSONObject();
        try {
            // The btype key lets a parser pick RemindMessage again; if any put fails the error is
            // printed and the partly filled object still becomes the body.
            object.put("btype",MessageType.REMIND.getValue());
            object.put(REMIND_BODY,body2);
            object.put(REMIND_UID,uid);
            object.put(REMIND_FROM,from2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.setBody(object.toString());
    }
}
