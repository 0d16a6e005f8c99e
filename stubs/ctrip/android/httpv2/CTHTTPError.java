/* Stand-in for the host app's ctrip.android.httpv2.CTHTTPError (not part of this module): why a request failed. */
package ctrip.android.httpv2;

public class CTHTTPError {

    public Exception exception;

    public CTHTTPError(Exception exception) {
        this.exception = exception;
    }
}
