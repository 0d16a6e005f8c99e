/* Stand-in for the host app's ctrip.foundation.util.UBTLogPrivateUtil (not part of this module): monitor metrics, handed on to the UBTMobileAgent stand-in. */
package ctrip.foundation.util;

import com.ctrip.ubt.mobile.UBTMobileAgent;

import java.util.Map;

public class UBTLogPrivateUtil {

    public static void logMonitor(String name, Number value, Map<String, ?> tags) {
        UBTMobileAgent.getInstance().trackMonitor(name, value, tags);
    }
}
