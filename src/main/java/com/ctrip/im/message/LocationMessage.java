/*
 * Represents a location chat message with longitude, latitude and a place description, always of
 * the LOCATION content type. The constructors delegate to ChatMessage and then set contentType.
 * buildMessage writes btype and the three fields to JSON and stores that text as the body.
 */
package com.ctrip.im.message;

import android.database.Cursor;

import com.ctrip.im.service.ChatMessage;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationMessage extends ChatMessage{
	
	/**
	 * Coordinates default to 0.0 and are exposed only through getters in this class.
	 */
	private double longitude;
	
	private double latitude;
	
	private String location;
	
	public final static String LONGITUDE = "longitude";
	
	public final static String LATITUDE = "latitude";
	
	public final static String LOCATION = "location";
	
	public LocationMessage() {
		super();
		this.contentType = MessageType.LOCATION;
	}
	
	public LocationMessage(Message message) {
		super(message);
		this.contentType = MessageType.LOCATION;
	}
	
	public LocationMessage(JSONObject json, boolean status) {
		super(json, status);
		this.contentType = MessageType.LOCATION;
	}
	
	public LocationMessage(String msg, JSONObject json) throws JSONException{
		super(msg,json);
		this.contentType = MessageType.LOCATION;
	}
	
	public LocationMessage(Cursor cursor, boolean status) {
		super(cursor,status);
		this.contentType = MessageType.LOCATION;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public String getLocation() {
		return location;
	}

	@Override
	public MessageType getContentType() {
		// Always LOCATION, whatever the contentType field holds.
		return MessageType.LOCATION;
	}

	@Override
	public void buildMessage() {
		JSONObject json = new JSONObject();
		try {
			json.put("btype", MessageType.LOCATION.getValue());
			// put throws JSONException for NaN or infinite doubles. The catch below then lets the
			// body hold only the keys added before it, for example btype alone if longitude is
			// NaN.
			json.put(LONGITUDE, longitude);
			json.put(LATITUDE, latitude);
			// A null location removes the key rather than writing null.
			json.put(LOCATION, location);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setBody(json.toString());
	}
	
}
