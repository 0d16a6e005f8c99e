/*
 * Represents an image chat message with pixel width and height, a download URL and a thumbnail
 * URL, always of the IMAGE content type. Each constructor lets ChatMessage do the parsing or
 * loading and then sets contentType. buildMessage writes btype, the size and both URLs to JSON and
 * stores that text as the body.
 */
package com.ctrip.im.message;

import android.database.Cursor;

import com.ctrip.im.service.ChatMessage;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageMessage extends ChatMessage{
	
	/**
	 * Width and height default to 0 and are written as 0 unless set.
	 */
	private int width;
	
	private int height;
	
	private String url;
	
	private String thumbUrl;
	
	public final static String WIDTH = "width";
	
	public final static String HEIGHT = "height";
	
	public final static String DOWNLOAD_URL = "url";
	
	public final static String USER = "uploader";
	
	public final static String NAME = "name";
	
	public final static String UPLOAD_URL = "uploadurl";
	
	public final static String DOWNLOAD_THUMBURL = "thumbUrl";
	
	public ImageMessage() {
		super();
		this.contentType = MessageType.IMAGE;
	}
	
	public ImageMessage(Message message) {
		super(message);
		this.contentType = MessageType.IMAGE;
	}
	
	public ImageMessage(String msg, JSONObject json) throws JSONException{
		super(msg,json);
		this.contentType = MessageType.IMAGE;
	}
	
	public ImageMessage(JSONObject json, boolean status) {
		super(json, status);
		this.contentType = MessageType.IMAGE;
	}
	
	public ImageMessage(Cursor cursor, boolean status) {
		super(cursor, status);
		this.contentType = MessageType.IMAGE;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}
	
	public String getThumbURL(){
		return thumbUrl;
	}
	
	public void setThumbURL(String thumbUrl){
		this.thumbUrl = thumbUrl;
	}

	@Override
	public MessageType getContentType() {
		// Always IMAGE, whatever the contentType field holds.
		return MessageType.IMAGE;
	}

	@Override
	public void buildMessage() {
		JSONObject json = new JSONObject();
		try {
			json.put("btype", MessageType.IMAGE.getValue());
			// The int sizes are always written, while org.json drops the URL keys whose value is
			// null.
			json.put(WIDTH, width);
			json.put(HEIGHT, height);
			json.put(DOWNLOAD_URL, url);
			json.put(DOWNLOAD_THUMBURL, thumbUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The body is set even if a put threw, with only the keys added before it.
		setBody(json.toString());
	}
	
	
}
