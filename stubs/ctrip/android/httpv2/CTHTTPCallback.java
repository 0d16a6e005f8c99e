/* Stand-in for the host app's ctrip.android.httpv2.CTHTTPCallback (not part of this module): result of one CTHTTPClient request. */
package ctrip.android.httpv2;

public interface CTHTTPCallback<V> {

    void onResponse(CTHTTPResponse<V> response);

    void onError(CTHTTPError error);
}
