/*
 * Delivers a map result as an error code paired with a map model.
 */
package ctrip.android.imbridge.callback;

import ctrip.android.imbridge.model.ErrorCode;
import ctrip.android.imbridge.model.map.MapModel;

public interface CTIMMapCallback {

    void onResult(ErrorCode errorCode, MapModel model);
}
