/* Stand-in for the host app's ctrip.android.http.CtripHttpResponse (not part of this module): the okhttp3 response of a CtripHTTPClientV2 call and its body text. */
package ctrip.android.http;

import okhttp3.Response;

public class CtripHttpResponse {

    private final Response response;
    private final String responseString;

    public CtripHttpResponse(Response response, String responseString) {
        this.response = response;
        this.responseString = responseString;
    }

    public Response getResponse() {
        return response;
    }

    public String getResponseString() {
        return responseString;
    }
}
