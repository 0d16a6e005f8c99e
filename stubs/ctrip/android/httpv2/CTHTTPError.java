/* Stand-in for the host app's ctrip.android.httpv2.CTHTTPError (not part of this module): why a request failed. */
package ctrip.android.httpv2;

public class CTHTTPError {

    public int statusCode;
    public Exception exception;

    public CTHTTPError(int statusCode, Exception exception) {
        this.statusCode = statusCode;
        this.exception = exception;
    }
}
