/* Stand-in for the host app's map component's ctrip.android.map.CMapProps (not part of this module): how a map view starts (center, zoom range; the business it is for changes nothing here). */
package ctrip.android.map;

public class CMapProps {
    private CtripMapLatLng mapLatLng;
    private double initialZoomLevel = 16;
    private double maxZoomLevel = 20;
    private double minZoomLevel = 3;

    public void setMapLatLng(CtripMapLatLng mapLatLng) {
        this.mapLatLng = mapLatLng;
    }

    public CtripMapLatLng getMapLatLng() {
        return mapLatLng;
    }

    public void setInitalZoomLevel(double zoomLevel) {
        this.initialZoomLevel = zoomLevel;
    }

    public double getInitalZoomLevel() {
        return Math.max(minZoomLevel, Math.min(maxZoomLevel, initialZoomLevel));
    }

    public void setMaxZoomLevel(double maxZoomLevel) {
        this.maxZoomLevel = maxZoomLevel;
    }

    public void setMinZoomLevel(double minZoomLevel) {
        this.minZoomLevel = minZoomLevel;
    }

    public void setBizType(String bizType) {
    }
}
