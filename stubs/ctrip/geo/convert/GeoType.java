/* Stand-in for the host app's ctrip.geo.convert.GeoType (not part of this module): coordinate systems. */
package ctrip.geo.convert;

public enum GeoType {
    WGS84,
    GCJ02,
    BD09,
    UNKNOWN
}
