/*
 * Callback contract whose implementers receive each Smack Message that failed to send.
 */
package ctrip.android.imlib.sdk.communication.xmpp;

import org.jivesoftware.smack.packet.Message;

public interface MonitorListener {

    void sendMessageFail(Message failMessage);
}
