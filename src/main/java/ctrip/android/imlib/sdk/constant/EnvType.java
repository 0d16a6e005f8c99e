/*
 * Four named environments, with no values or behaviour attached.
 */
package ctrip.android.imlib.sdk.constant;

public enum EnvType {
    FAT,
    UAT,
    PRD,
    LPT
}
