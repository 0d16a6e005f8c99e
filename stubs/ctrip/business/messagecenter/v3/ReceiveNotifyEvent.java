/* Stand-in for the host app's ctrip.business.messagecenter.v3.ReceiveNotifyEvent (not part of this module): posted on the app's event bus when the message centre receives a notice. */
package ctrip.business.messagecenter.v3;

public class ReceiveNotifyEvent {
}
