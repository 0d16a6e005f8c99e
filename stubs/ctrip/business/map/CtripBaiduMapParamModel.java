/* Stand-in for the host app's ctrip.business.map.CtripBaiduMapParamModel (not part of this module): how CtripBaiduMapBaseActivity sets up its Baidu map (gestures, controls, zoom, start point in GCJ02). */
package ctrip.business.map;

public class CtripBaiduMapParamModel {
    public boolean mNeedCompass = true;
    public boolean mNeedMapPoi = true;
    public boolean mNeedOverlookGestures = true;
    public boolean mNeedRotateGestures = true;
    public boolean mNeedScrollGestures = true;
    public boolean mNeedZoomGestures = true;
    public boolean mShowScale = true;
    public boolean mShowZoomControls = true;
    public float mZoom = 16;
    /** The start point; NaN leaves the map where it is. */
    public double mTargetLatitude = Double.NaN;
    public double mTargetLongitude = Double.NaN;
}
