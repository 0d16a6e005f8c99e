/*
 * Holds one group member's profile fields and moves them through an Android Parcel. writeToParcel
 * writes the eight fields in a fixed order, and the CREATOR builds a fresh object by reading them
 * back in that same order.
 */
package ctrip.android.chat.model;

import android.os.Parcel;
import android.os.Parcelable;

public class GroupMember implements Parcelable{
	
	public String memberId;
	public String nickName;
	public String avatarUrl;
	public int type;
	public int level;
	public String alias;
	public String extra;
	public int flag;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(memberId);
		dest.writeString(nickName);
		dest.writeString(avatarUrl);
		dest.writeInt(type);
		dest.writeInt(level);
		dest.writeString(alias);
		dest.writeString(extra);
		dest.writeInt(flag);
	}
	
	public static final Parcelable.Creator<GroupMember> CREATOR = new Parcelable.Creator() {  
    	public GroupMember createFromParcel(Parcel in) {  
           return readMember(in);  
    	}  
    	  
    	public GroupMember[] newArray(int size) {  
           return createMemberArray(size);  
    	}  
    	
    	// Reads must mirror writeToParcel exactly, with strings and ints in the same sequence;
    	// adding or reordering a field on only one side shifts every later value and corrupts the
    	// member.
    	public GroupMember readMember(Parcel in) {
    		GroupMember member = new GroupMember();
    		member.memberId = in.readString();
    		member.nickName = in.readString();
    		member.avatarUrl = in.readString();
    		member.type = in.readInt();
    		member.level = in.readInt();
    		member.alias = in.readString();
    		member.extra = in.readString();
    		member.flag = in.readInt();
    		return member;
    	}
    	
    	public GroupMember[] createMemberArray(int size) {
    		return new GroupMember[size];
    	}
          
    };
}
