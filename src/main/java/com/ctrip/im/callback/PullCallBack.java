/*
 * Extends OkHttp's Callback with two hooks that report a result or an error as a plain string.
 */
package com.ctrip.im.callback;

import com.squareup.okhttp.Callback;

public interface PullCallBack extends Callback {

    public void onSuccess(String resultString);

    public void onFailure(String errorString);

}
