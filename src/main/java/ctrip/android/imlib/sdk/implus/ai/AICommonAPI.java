/*
 * Wraps a caller-supplied address and a raw params string into a generic request with no fixed
 * endpoint of its own.
 */
package ctrip.android.imlib.sdk.implus.ai;

import android.text.TextUtils;

import ctrip.android.http.ParamsIgnore;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.communication.http.IMHttpRequest;

public class AICommonAPI {

    public static class AICommonRequest extends IMHttpRequest {

        public AICommonRequest(String url, String params) {
            this.params = params;
            if (!TextUtils.isEmpty(url)) {
                if (url.toLowerCase().startsWith("http")) {
                    requestUrl = url;
                } else {
                    requestMethod = url;
                }
            }
            setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }
        @ParamsIgnore
        public String requestMethod;
        @ParamsIgnore
        public String requestUrl;
        public String params;

        @Override
        public String url() {
            return requestUrl;
        }

        @Override
        public String path() {
            return requestMethod;
        }
    }
}
