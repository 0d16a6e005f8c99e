/*
 * Works out which party of a last-message record is the other side of the conversation, relative
 * to the given user name.
 */
package ctrip.android.chat.utils;

import android.text.TextUtils;

import com.ctrip.im.message.LastMessage;
import com.ctrip.im.utils.AccountUtil;

public class LastMessageUtil {
	/**
	 * If the bare sender name equals userName ignoring case, the user sent the message and the
	 * peer is the recipient; otherwise the peer is the full sender value.
	 */
	public static String getPeer(LastMessage msg,String userName){
		String peer = AccountUtil.parseBareName(msg.getFrom());
		if(TextUtils.isEmpty(peer) || !peer.equalsIgnoreCase(userName)){
			peer = msg.getFrom();
		}else{
			peer = msg.getTo();
		}
		return peer;
	}
	public static String getDisplayName(LastMessage msg,String userName){
		String name = msg.getNick();
		if(TextUtils.isEmpty(name)){
			String peer = AccountUtil.parseBareName(msg.getFrom());
			if(TextUtils.isEmpty(peer) || !peer.equalsIgnoreCase(userName)){
				name = msg.getFrom();
			}else{
				name = msg.getTo();
			}
		}
		return name;
	}
}
