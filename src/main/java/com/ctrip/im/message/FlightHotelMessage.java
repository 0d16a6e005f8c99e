/*
 * Holds a record of title, avatar, unread and at counts, timestamp, push flag, uid and type that
 * Android can pass between components as a Parcel. writeToParcel and the private Parcel
 * constructor write and read the fields in one fixed order. CREATOR is the hook Android uses to
 * rebuild instances and arrays. compareTo sorts records newest first by timestamp.
 */
package com.ctrip.im.message;

import android.os.Parcel;
import android.os.Parcelable;

public class FlightHotelMessage implements Parcelable,Comparable<FlightHotelMessage>{
	
	private int bizType = 1001;

	private String title;
	
	private String avatar;
	
	private int unread = 0;
	
	private int at = 0;
	
	private long timeStamp;
	
	private int push = 0;
	
	private String uid;
	
	private int type = 0;
	
	public int getBizType() {
		return bizType;
	}

	public void setBizType(int bizType) {
		this.bizType = bizType;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public int getUnread() {
		return unread;
	}

	public void setUnread(int unread) {
		this.unread = unread;
	}

	public int getAt() {
		return at;
	}

	public void setAt(int at) {
		this.at = at;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public int getPush() {
		return push;
	}

	public void setPush(int push) {
		this.push = push;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public int describeContents() {
		// 0 because no file descriptors are written into the parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the reads in the Parcel constructor exactly. A new field has
		// to be added at the same position in both, or every later field is read wrongly.
		out.writeInt(bizType);
		out.writeString(title);
		out.writeString(avatar);
		out.writeInt(unread);
		out.writeInt(at);
		out.writeLong(timeStamp);
		out.writeInt(push);
		out.writeString(uid);
		out.writeInt(type);
	}
	
	public FlightHotelMessage() {
		super();
	}
	
	/**
	 * Reads fields in the same order writeToParcel wrote them.
	 */
	private FlightHotelMessage(Parcel in){
		bizType = in.readInt();
		title = in.readString();
		avatar = in.readString();
		unread = in.readInt();
		at = in.readInt();
		timeStamp = in.readLong();
		push = in.readInt();
		uid = in.readString();
		type = in.readInt();
	}
	
	public static final Creator<FlightHotelMessage> CREATOR = new Creator<FlightHotelMessage>() {
		
		@Override
		public FlightHotelMessage createFromParcel(Parcel source) {
			return new FlightHotelMessage(source);
		}

		@Override
		public FlightHotelMessage[] newArray(int size) {
			return new FlightHotelMessage[size];
		}
	};
	
	@Override
	public int compareTo(FlightHotelMessage another) {
		// A null argument sorts after this object.
		if (another == null) {
			return -1;
		}
		// Larger timestamps come first. With this at 200 and another at 100, the difference is
		// 100, so -1 is returned and this sorts earlier; reversed, the result is 1.
		if ((this.timeStamp - another.getTimeStamp()) < 0) {
			return 1;
		}
		else if ((this.timeStamp - another.getTimeStamp()) == 0){
			return 0;
		}
		return -1;	
	}
	
}
