/*
 * Connection subclass that replaces host discovery. When IMXmppConfig gives a host, only that host
 * is resolved, using the configured port or, when that is 0, the highest-weighted port in
 * portWeights. With no host, it falls back to the library's service-domain lookup. The resolved
 * addresses go into the hostAddresses field for connecting, and the returned list holds the
 * lookups that failed.
 */
package ctrip.android.imlib.sdk.communication.xmpp;

import android.text.TextUtils;

import ctrip.android.imlib.sdk.config.IMXmppConfig;
import ctrip.android.imlib.sdk.db.util.CTChatLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.util.DNSUtil;
import org.jivesoftware.smack.util.dns.HostAddress;

public class IMXMPPTcpConnection extends XMPPTCPConnection {
    private CTChatLogger logger = CTChatLogger.getLogger(IMXMPPTcpConnection.class);
    /**
     * Maps each port to a weight. Only 8080 is listed, so getGoodPort returns 8080.
     */
    protected final Map<Integer, Integer> portWeights = new HashMap<Integer, Integer>()
    {
        {
            put(8080, Integer.MAX_VALUE);
        }
    };
    public IMXMPPTcpConnection(XMPPTCPConnectionConfiguration config) {
        super(config);
    }

    @Override
    protected List<HostAddress> populateHostAddresses() {
        List<HostAddress> failedAddresses = new LinkedList<HostAddress>();
        String host = IMXmppConfig.getXmppHost();
        int port = IMXmppConfig.getXmppPort();
        logger.e("populateHostAddresses & host = %s, port = %d ", host, port );

        if(!TextUtils.isEmpty(host)) {
            hostAddresses = new ArrayList<HostAddress>(1);
            int tempPort = getGoodPort();

            HostAddress hostAddress = DNSUtil.getDNSResolver().lookupHostAddress(
                    host,
                    port == 0 ? tempPort : port, failedAddresses, getConfiguration().getDnssecMode());
            hostAddresses.add(hostAddress);
        } else {
            hostAddresses = DNSUtil.resolveXMPPServiceDomain(
                    getXMPPServiceDomain().toString(), failedAddresses, getConfiguration().getDnssecMode());
        }
        assert (!hostAddresses.isEmpty());
        return failedAddresses;
    }

    private int getGoodPort() {
        logger.e("getGoodPort");
        // Ports with a weight of 0 or less never win, and an empty map gives port 0.
        int bestScoreSoFar = 0;
        int currentBestPort = 0;
        for (Integer port : portWeights.keySet()) {
            if(portWeights.get(port) > bestScoreSoFar){
                bestScoreSoFar = portWeights.get(port);
                currentBestPort = port;
            }
        }
        return currentBestPort;
    }

}
