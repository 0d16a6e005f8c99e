/*
 * Carries one connection state to subscribers, fixed at construction; the enum separates first
 * connect attempts from reconnect attempts, each with success and failure, plus disconnect and
 * error.
 */
package ctrip.android.imlib.sdk.event;

/**
 * Bus event for a change of the XMPP connection state.
 */
public class IMConnectionEvent {

    public enum Event {
        CONNECTING_MSG_SERVER,
        CONNECT_MSG_SERVER_SUCCESS,
        CONNECT_MSG_SERVER_FAILED,
        MSG_SERVER_DISCONNECT,
        MSG_SERVER_ERR,
        RECONNECTING_MSG_SERVER,
        RECONNECTING_MSG_SERVER_SUCCESS,
        RECONNECTING_MSG_SERVER_FAILED
    }

    private final Event event;

    public IMConnectionEvent(Event event) {
        this.event = event;
    }

    public Event getEvent() {
        return event;
    }
}
