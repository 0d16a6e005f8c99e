/* Stand-in for the host app's ctrip.android.httpv2.CTHTTPResponse (not part of this module): the parsed body of a successful request. */
package ctrip.android.httpv2;

public class CTHTTPResponse<V> {

    public V responseBean;
}
