/* Stand-in for the host app's ctrip.android.http.SOAHTTPHelper (not part of this module): sends a BaseHTTPRequest through CTHTTPClient to its
 * getUrl() (or SOA path) and parses the answer into the given class. */
package ctrip.android.http;

import android.text.TextUtils;

import ctrip.android.httpv2.CTHTTPCallback;
import ctrip.android.httpv2.CTHTTPClient;
import ctrip.android.httpv2.CTHTTPError;
import ctrip.android.httpv2.CTHTTPRequest;
import ctrip.android.httpv2.CTHTTPResponse;

public class SOAHTTPHelper {

    private static final SOAHTTPHelper INSTANCE = new SOAHTTPHelper();

    public interface HttpCallback<T> {
        void onSuccess(Object data);

        void onFailed(BaseHTTPRequest request, Exception error);
    }

    public static SOAHTTPHelper getInstance() {
        return INSTANCE;
    }

    public <T> String sendRequest(final BaseHTTPRequest request, Class<T> responseClass, final HttpCallback<T> callback) {
        String target = TextUtils.isEmpty(request.getUrl()) ? request.getPath() : request.getUrl();
        CTHTTPRequest<T> httpRequest = CTHTTPRequest.buildHTTPRequest(target, request, responseClass);
        CTHTTPClient.getInstance().sendRequest(httpRequest, new CTHTTPCallback<T>() {
            @Override
            public void onResponse(CTHTTPResponse<T> response) {
                if (callback != null) {
                    callback.onSuccess(response.responseBean);
                }
            }

            @Override
            public void onError(CTHTTPError error) {
                if (callback != null) {
                    callback.onFailed(request, error.exception);
                }
            }
        });
        return httpRequest.getRequestTag();
    }

    public void cancelRequest(String tag) {
        CTHTTPClient.getInstance().cancelRequest(tag);
    }
}
