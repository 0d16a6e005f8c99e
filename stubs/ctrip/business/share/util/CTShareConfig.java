/* Stand-in for the host app's ctrip.business.share.util.CTShareConfig (not part of this module): how a share to IM reports back. */
package ctrip.business.share.util;

import ctrip.business.share.CTShare;

public class CTShareConfig {

    public interface CTIMShareResultListener {
        void onIMShareResultBlock(CTShare.CTShareResult result, String errorMessage);
    }
}
