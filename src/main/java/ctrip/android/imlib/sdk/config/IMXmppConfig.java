/*
 * Supplies the XMPP port, host and domain from the model held by IMNaviManager. When that model
 * has no value, it falls back to fixed defaults.
 */
package ctrip.android.imlib.sdk.config;

import android.text.TextUtils;

import ctrip.android.imlib.sdk.communication.xmpp.IMNaviConfigMdel;
import ctrip.android.imlib.sdk.communication.xmpp.IMNaviManager;
import ctrip.android.imlib.sdk.db.util.CTChatLogger;

public class IMXmppConfig {

    private static CTChatLogger logger = CTChatLogger.getLogger(IMXmppConfig.class);

    public static int getXmppPort() {
        IMNaviConfigMdel mdel = IMNaviManager.instance().getNaviConfigModel();
        logger.e("xmpp port is : " + mdel.port);
        // A port of 0 is treated as unset, so 8080 is used.
        return mdel.port != 0 ? mdel.port : 8080;
    }

    public static String getXmppHost() {
        IMNaviConfigMdel mdel = IMNaviManager.instance().getNaviConfigModel();
        logger.e("xmpp host is : " + mdel.host);
        // An empty or null host falls back to the PRD openim host, whatever envType is.
        return !TextUtils.isEmpty(mdel.host) ? mdel.host : IMSDKConfig.getEnvHostPrdForOpenim();
    }

    public static String getXmppDomain() {
        IMNaviConfigMdel mdel = IMNaviManager.instance().getNaviConfigModel();
        logger.e("xmpp domain is : " + mdel.domain);
        // The domain uses the same PRD openim host fallback as the host.
        return !TextUtils.isEmpty(mdel.domain) ? mdel.domain : IMSDKConfig.getEnvHostPrdForOpenim();
    }

}
