/*
 * Callback that receives the changed conversation list as CTConversationInfo entries.
 */
package com.ctrip.im.listener;

import com.ctrip.im.service.CTConversationInfo;

import java.util.List;

public interface OnConversationChangedListener {

	/**
	 * 联系人列表发生变化广播
	 * @param cvs
	 */
	public void onChanged(List<CTConversationInfo> cvs);
}
