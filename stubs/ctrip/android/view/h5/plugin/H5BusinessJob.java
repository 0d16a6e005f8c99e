/* Stand-in for the host app's ctrip.android.view.h5.plugin.H5BusinessJob (not part of this module): how a business call made for a web page answers. */
package ctrip.android.view.h5.plugin;

import org.json.JSONObject;

public class H5BusinessJob {

    public enum eBusinessResultCode {
        BusinessResultCode_Sucess,
        BusinessResultCode_Fail
    }

    public interface BusinessResultListener {
        void businessResult(eBusinessResultCode resultCode, JSONObject resultObject, String errorInfo);
    }
}
