/* Stand-in for the host app's ctrip.android.http.BaseHTTPRequest (not part of this module): a request whose public fields are the JSON body and
 * whose getUrl()/getPath() name where it goes; SOAHTTPHelper sends it to getUrl(), or to the SOA path when no URL is given. */
package ctrip.android.http;

public abstract class BaseHTTPRequest {

    public Object head;

    public abstract String getUrl();

    public abstract String getPath();

    public void setHead(Object head) {
        this.head = head;
    }
}
