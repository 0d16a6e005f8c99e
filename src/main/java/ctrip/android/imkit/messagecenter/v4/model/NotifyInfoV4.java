package ctrip.android.imkit.messagecenter.v4.model;

import ctrip.android.imkit.messagecenter.v3.model.MsgItem;
import ctrip.android.imkit.messagecenter.v3.model.ServiceMessage;

import java.util.List;

/**
 * Top area of the list: the notification types shown as cells and the messages that flip under
 * them.
 */
public class NotifyInfoV4 {

    public List<ServiceMessage> topNotifies;

    public List<MsgItem> topMessages;
}
