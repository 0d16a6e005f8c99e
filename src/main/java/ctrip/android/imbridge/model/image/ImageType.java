/*
 * Lists the image categories a display option can carry; the option defaults to COMMON.
 */
package ctrip.android.imbridge.model.image;

public enum ImageType {
    COMMON,
    GIF,
    SINGLE_USER,
    GROUP_CHAT,
    AI_ROBOT
}
