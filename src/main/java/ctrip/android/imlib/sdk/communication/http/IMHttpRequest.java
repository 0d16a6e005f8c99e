/*
 * Base for typed requests: subclasses supply url() and path(), noEmptyUrl returns url() unless it
 * is empty and then path(), and head holds an optional fastjson head.
 */
package ctrip.android.imlib.sdk.communication.http;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

/**
 * Feature : Abstract classes for http requests
 *
 */
public abstract class IMHttpRequest {

    protected abstract String url();
    protected abstract String path();

    public String noEmptyUrl() {
        String url = url();
        if (TextUtils.isEmpty(url)) {
            return path();
        }
        return url;
    }

    public JSONObject head;

    public void setHead(JSONObject head) {
        this.head = head;
    }
}
