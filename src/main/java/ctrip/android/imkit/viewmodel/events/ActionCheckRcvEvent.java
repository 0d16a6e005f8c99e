/*
 * Event with no fields; its type alone carries the meaning.
 */
package ctrip.android.imkit.viewmodel.events;

/**
 * 检查rcv事件
 */
public class ActionCheckRcvEvent {

	public ActionCheckRcvEvent() {
	}
}
