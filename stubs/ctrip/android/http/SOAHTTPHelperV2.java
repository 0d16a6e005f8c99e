/* Stand-in for the host app's ctrip.android.http.SOAHTTPHelperV2 (not part of this module): typed callbacks over CTHTTPClient and cancelling by tag. */
package ctrip.android.http;

import ctrip.android.httpv2.CTHTTPCallback;
import ctrip.android.httpv2.CTHTTPClient;
import ctrip.android.httpv2.CTHTTPError;
import ctrip.android.httpv2.CTHTTPResponse;

public class SOAHTTPHelperV2 {

    private static final SOAHTTPHelperV2 INSTANCE = new SOAHTTPHelperV2();

    /**
     * Hands a CTHTTPClient answer on as onSuccess(body) or onFailed(null, exception).
     */
    public abstract static class HttpCallback<T> implements CTHTTPCallback<T> {

        public abstract void onSuccess(T data);

        public abstract void onFailed(BaseHTTPRequest request, Exception error);

        @Override
        public void onResponse(CTHTTPResponse<T> response) {
            onSuccess(response != null ? response.responseBean : null);
        }

        @Override
        public void onError(CTHTTPError error) {
            onFailed(null, error != null ? error.exception : null);
        }
    }

    public static SOAHTTPHelperV2 getInstance() {
        return INSTANCE;
    }

    public void cancelRequest(String tag) {
        CTHTTPClient.getInstance().cancelRequest(tag);
    }
}
