/*
 * Generic result callback pairing an error code with a model of type T.
 */
package ctrip.android.imbridge.callback;

import ctrip.android.imbridge.model.ErrorCode;

public interface CTIMPlusSelfHelpCallback<T> {
    void onResult(ErrorCode errorCode, T model);
}
