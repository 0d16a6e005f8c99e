/* Stand-in for the host app's ctrip.android.http.CtripHttpFailure (not part of this module): the exception of a failed CtripHTTPClientV2 call. */
package ctrip.android.http;

public class CtripHttpFailure {

    private final Exception exception;

    public CtripHttpFailure(Exception exception) {
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }
}
