package ctrip.android.imkit.messagecenter.v4;

import ctrip.android.imkit.messagecenter.v3.MessageCenterManagerV3;
import ctrip.android.imkit.messagecenter.v3.model.MsgItem;

import java.util.List;

/**
 * Message-centre calls of the top notification area. Preview marking uses the same service call
 * as the V3 list.
 */
public class MessageCenterManagerV4 {

    private static volatile MessageCenterManagerV4 instance;

    public static MessageCenterManagerV4 getInstance() {
        if (instance == null) {
            synchronized (MessageCenterManagerV4.class) {
                if (instance == null) {
                    instance = new MessageCenterManagerV4();
                }
            }
        }
        return instance;
    }

    /**
     * Marks the shown messages of one service as previewed on the server; items already previewed
     * are not sent again.
     */
    public void setMessagePreview(List<MsgItem> msgItems, long serviceId) {
        MessageCenterManagerV3.setMessagePreview(msgItems, serviceId);
    }
}
