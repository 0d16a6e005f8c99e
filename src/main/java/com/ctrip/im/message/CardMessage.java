/*
 * Represents a chat card message with a title, description, picture, link, extra data and card
 * type, reported as the MIXED content type. The constructors hand construction to ChatMessage and
 * then set the content type. buildMessage turns the fields into a JSON object and stores its text
 * as the message body, so fields must be set before it is called.
 */
package com.ctrip.im.message;

import android.database.Cursor;

import com.ctrip.im.service.ChatMessage;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;

public class CardMessage extends ChatMessage {

	//标题
	private String title;
	
	//描述
	private String desc;
	
	//图片
	private String avatar;
	
	//url
	private String url;
	
	private String ext;
	
	private String cardType;
	
	public final static String TITLE = "title";
	
	public final static String DESC = "desc";
	
	public final static String AVATAR = "avatar";
	
	public final static String URL = "url";
	
	public final static String EXT = "ext";
	
	public final static String TYPE = "type";
	
	public CardMessage() {
		super();
		this.contentType = MessageType.MIXED;
	}
	
	public CardMessage(Message message) {
		super(message);
		this.contentType = MessageType.MIXED;
	}
	
	public CardMessage(String msg, JSONObject json) throws JSONException{
		super(msg,json);
	}
	
	public CardMessage(JSONObject json, boolean status) {
		super(json, status);
		this.contentType = MessageType.MIXED;
	}
	
	public CardMessage(Cursor cursor, boolean status) {
		super(cursor, status);
		this.contentType = MessageType.MIXED;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getExt() {
		return ext;
	}

	public void setExt(String ext) {
		this.ext = ext;
	}

	public String getardType() {
		return cardType;
	}

	/**
	 * Stores the value that buildMessage writes under the type key; getardType reads it back.
	 */
	public void getCardType(String cardType) {
		this.cardType = cardType;
	}

	@Override
	public MessageType getContentType() {
		// Always MIXED, whatever the contentType field holds.
		return MessageType.MIXED;
	}

	@Override
	public void buildMessage() {
		JSONObject json = new JSONObject();
		try {
			// btype records the numeric MIXED value next to the card fields.
			json.put("btype", MessageType.MIXED.getValue());
			// org.json's put with a null value removes the key, so unset fields are left out of
			// the body rather than written as null.
			json.put(TITLE, title);
			json.put(DESC, desc);
			json.put(AVATAR, avatar);
			json.put(URL, url);
			json.put(EXT, ext);
			json.put(TYPE,cardType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The body is set even if a put failed, holding whatever keys were added before the
		// exception.
		setBody(json.toString());
	}
	
}
