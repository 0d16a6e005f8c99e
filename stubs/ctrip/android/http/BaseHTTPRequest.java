/* Stand-in for the host app's ctrip.android.http.BaseHTTPRequest (not part of this module): a request whose public fields are the JSON body and
 * whose getUrl()/getPath() name where it goes. */
package ctrip.android.http;

public abstract class BaseHTTPRequest {

    public Object head;

    public abstract String getUrl();

    public abstract String getPath();

    public void setHead(Object head) {
        this.head = head;
    }
}
