package ctrip.android.imbridge.model;

/**
 * Result of a bridge helper call.
 */
public enum ErrorCode {
    SUCCESS,
    FAILED
}
