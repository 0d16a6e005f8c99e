/*
 * Callback carrying an error code, a JSON result and a title from an H5 business call.
 */
package ctrip.android.imbridge.callback;

import ctrip.android.imbridge.model.ErrorCode;

import org.json.JSONObject;

public interface CTIMH5BusinessCallback {
    void onResult(ErrorCode errCode, JSONObject resultData, String title);
}
