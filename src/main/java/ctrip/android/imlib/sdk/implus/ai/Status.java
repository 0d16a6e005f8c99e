/*
 * Result status used by several responses in this package: an integer code and a message.
 */
package ctrip.android.imlib.sdk.implus.ai;

public class Status {
    public int code;
    public String msg;
}
