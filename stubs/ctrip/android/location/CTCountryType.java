/* Stand-in for the host app's ctrip.android.location.CTCountryType (not part of this module): whether a coordinate lies in mainland China or abroad. */
package ctrip.android.location;

public enum CTCountryType {
    DOMESTIC,
    OVERSEA;

    public int getValue() {
        return ordinal();
    }
}
