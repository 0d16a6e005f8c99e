/* Stand-in for the host app's ctrip.android.http.BaseHTTPResponse (not part of this module): base of parsed JSON answers. */
package ctrip.android.http;

public class BaseHTTPResponse {
}
