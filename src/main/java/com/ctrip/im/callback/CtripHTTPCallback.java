/*
 * Marker interface that adds nothing to OkHttp's Callback for HTTP results.
 */
package com.ctrip.im.callback;

import com.squareup.okhttp.Callback;

public interface CtripHTTPCallback extends Callback {
}
