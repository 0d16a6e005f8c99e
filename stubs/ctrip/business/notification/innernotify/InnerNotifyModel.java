/* Stand-in for the host app's ctrip.business.notification.innernotify.InnerNotifyModel (not part of this module): one in-app notice. */
package ctrip.business.notification.innernotify;

public class InnerNotifyModel {
    public InnerNotifyType titleType;
    public String title;
    public String body;
    public String url;
}
