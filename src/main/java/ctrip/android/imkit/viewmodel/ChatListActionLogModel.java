/*
 * Plain holder of five public string fields describing one action on the chat list.
 */
package ctrip.android.imkit.viewmodel;

public class ChatListActionLogModel {
	public String name, biztype, type, typeid, location;
}
