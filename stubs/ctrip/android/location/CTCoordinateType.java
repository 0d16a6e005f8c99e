/* Stand-in for the host app's ctrip.android.location.CTCoordinateType (not part of this module): coordinate systems of a fix. */
package ctrip.android.location;

public enum CTCoordinateType {
    WGS84,
    GCJ02,
    BD09;

    public int getValue() {
        return ordinal();
    }
}
