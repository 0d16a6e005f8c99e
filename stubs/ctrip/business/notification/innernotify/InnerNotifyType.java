/* Stand-in for the host app's ctrip.business.notification.innernotify.InnerNotifyType (not part of this module): kinds of in-app notice. */
package ctrip.business.notification.innernotify;

public enum InnerNotifyType {
    IM_SINGLE_MESSAGE
}
