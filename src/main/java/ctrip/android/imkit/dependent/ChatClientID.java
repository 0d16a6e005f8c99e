/*
 * Exposes the platform client identifier to chat code through one static call.
 */
package ctrip.android.imkit.dependent;

import ctrip.android.service.clientinfo.ClientID;

public class ChatClientID {
    public static String getClientID() {
        return ClientID.getClientID();
    }
}
