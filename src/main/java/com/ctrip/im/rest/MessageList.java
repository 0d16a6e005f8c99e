/*
 * Parses a server JSON reply into a success or error result that holds chat messages. build reads
 * the "error" code: zero means parse the "message" array through MessageFactory, and anything else
 * records the "cause". JSON parsing problems map to code -1 and other exceptions to -2, so callers
 * check isSuccessful before reading the messages.
 */
package com.ctrip.im.rest;

import android.text.TextUtils;

import com.ctrip.im.message.MessageFactory;
import com.ctrip.im.service.ChatMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageList {
	private int errorCode;
	private String errorCause;
	private List<ChatMessage> messages;
	
	public MessageList(int errorCode){
		this.errorCode = errorCode;
		messages = new ArrayList<ChatMessage>();
	}
	
	/**
	 * Error results never create the list, so getMessages returns null for them.
	 */
	public MessageList(int errorCode, String errorCause){
		this.errorCode = errorCode;
		this.errorCause = errorCause;
	}

	public boolean isSuccessful() {
		return errorCode==0;
	}

	public String getErrorCause() {
		return errorCause;
	}

	public List<ChatMessage> getMessages() {
		return messages;
	}

	/**
	 * Returns null only when jsonStr is null; otherwise it always returns a MessageList, with a
	 * negative code when parsing failed.
	 */
	public static MessageList build(String jsonStr, boolean isAll, String to){
		if(jsonStr==null)
			return null;
        MessageList messageList = null;
        ChatMessage chatMessage = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // getInt throws when "error" is missing or not a number, which yields code -1 with
            // "json exception".
            int errorCode = jsonObject.getInt("error");

            if (errorCode != 0) {
                String errorCause = jsonObject.optString("cause");
                messageList = new MessageList(errorCode, errorCause);
            } else {
                // getJSONArray throws when "message" is missing, so that case also ends in the
                // json exception result.
                JSONArray jsonArray = jsonObject.getJSONArray("message");
                if(jsonArray==null){
                    messageList = new MessageList(-1, "no message array");
                }else{
                    messageList = new MessageList(errorCode);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject chatMsgObj = jsonArray.getJSONObject(i);
                        if (!isAll) {
                            // When isAll is false, the factory is called with false and the to
                            // argument is ignored.
                            chatMessage = MessageFactory.create(chatMsgObj, false);
                            if (chatMessage != null) {
                                // getString throws when "bizType" is missing, which makes the
                                // whole reply a -1 result and drops the messages already parsed.
                                String bizType = chatMsgObj.getString("bizType");
                                if (bizType != null)
                                    chatMessage.setBizType(bizType);
                            }
                        } else {
                            chatMessage = MessageFactory.create(chatMsgObj, true);
                            if (chatMessage != null) {
                                String bizType = chatMsgObj.getString("bizType");
                                if (bizType != null)
                                    chatMessage.setBizType(bizType);
                                // When isAll is true, a non-empty to overrides each message's
                                // recipient.
                                if (!TextUtils.isEmpty(to)) {
                                    chatMessage.setTo(to);
                                }
                            }
                        }

                        // Elements the factory cannot turn into a message are skipped, so the list
                        // can be shorter than the array.
                        if (chatMessage != null) {
                            messageList.messages.add(chatMessage);
                        }
                    }
                }
            }
        }catch(JSONException jsonE){
            messageList = new MessageList(-1, "json exception");
        }catch (Exception e){
            // Any non-JSON failure, such as one thrown inside MessageFactory, becomes code -2.
            messageList = new MessageList(-2, "unknown exception");
        }
		return messageList;
	}
	
}
