/*
 * Type that extends OkHttp's Callback and adds no methods of its own.
 */
package ctrip.android.imlib.callback;

import com.squareup.okhttp.Callback;

public interface CtripHTTPCallback extends Callback {

}
