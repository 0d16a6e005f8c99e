/*
 * Plain text message: each constructor delegates to ChatMessage and then sets content type TEXT,
 * so MessageFactory calls setContentType afterwards when it needs to keep another kind.
 */
package com.ctrip.im.message;

import android.database.Cursor;

import com.ctrip.im.service.ChatMessage;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;

public class TextMessage extends ChatMessage {

    public TextMessage() {
        super();
        this.contentType = MessageType.TEXT;
    }

    public TextMessage(Message message) {
        super(message);
        this.contentType = MessageType.TEXT;
    }

    public TextMessage(String body, JSONObject extensionJson) throws JSONException {
        super(body, extensionJson);
        this.contentType = MessageType.TEXT;
    }

    public TextMessage(JSONObject json,boolean extrycheck) {
        super(json,extrycheck);
        this.contentType = MessageType.TEXT;
    }

    public TextMessage(Cursor cursor, boolean isGroupChat) {
        super(cursor, isGroupChat);
        this.contentType = MessageType.TEXT;
        setContentType(MessageType.TEXT);
    }

    /**
     * Wraps the current body, so "hi" becomes {"btype":0,"body":"hi"}. A null body drops the body
     * key. A second call would wrap that JSON string again, so call it once per body.
     */
    @Override
    public void buildMessage() {
        JSONObject object = new JSONObject();
        try {
            object.put("btype",MessageType.TEXT.getValue());
            object.put("body",this.body);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.setBody(object.toString());
    }
}
