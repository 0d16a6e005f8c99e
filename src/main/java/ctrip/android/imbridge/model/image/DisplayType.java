/*
 * Lists the shapes an image can be displayed in: as is, rounded, or rounded with a border.
 */
package ctrip.android.imbridge.model.image;

public enum DisplayType {
    ORIGIN,
    ROUND,
    ROUND_BORDER;
}
