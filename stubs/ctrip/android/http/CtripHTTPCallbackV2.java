/* Stand-in for the host app's ctrip.android.http.CtripHTTPCallbackV2 (not part of this module): result of one CtripHTTPClientV2 call. */
package ctrip.android.http;

import java.io.IOException;

public interface CtripHTTPCallbackV2 {

    void onFailure(CtripHttpFailure failure);

    void onResponse(CtripHttpResponse response) throws IOException;
}
