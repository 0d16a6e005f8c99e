/*
 * One navigation server entry: domain, host, port and an inner flag.
 */
package ctrip.android.imlib.sdk.communication.xmpp;

public class IMNaviConfigMdel {
    public String domain;
    public String host;
    public int port;
    public boolean inner;
}
