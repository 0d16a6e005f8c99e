/*
 * Declares content that can report a session id and a "see" value.
 */
package ctrip.android.imlib.sdk.model;

public interface IMSessionMessageContent {
    String getSessionId();

    String getSee();
}
