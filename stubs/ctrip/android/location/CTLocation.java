/* Stand-in for the host app's ctrip.android.location.CTLocation (not part of this module): why locating failed. */
package ctrip.android.location;

public class CTLocation {

    public enum CTLocationFailType {
        CTLocationFailTypeNotEnabled,
        CTLocationFailTypeCoordinate,
        CTLocationFailTypeTimeout
    }
}
