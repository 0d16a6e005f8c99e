/*
 * Event with no fields; its type alone identifies it.
 */
package ctrip.android.imkit.viewmodel.events;

/**
 * 收到push事件
 */
public class ActionReceivePushEvent {

	public ActionReceivePushEvent() {
	}
}
