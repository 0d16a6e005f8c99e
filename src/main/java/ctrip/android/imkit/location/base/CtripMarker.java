/*
 * Wraps a Baidu SDK Marker so that callers work with CtripLatLng values instead of SDK
 * coordinates. Every method tolerates a null inner marker: setters then do nothing, and getters
 * return null or -1. Positions go in through convertAmapToBaidu and come back through
 * convertBaiduToAmap, so they round-trip as COMMON-tagged points.
 */
package ctrip.android.imkit.location.base;

import android.os.Bundle;
import android.view.View;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;

public class CtripMarker {

	private Marker marker = null;

	public CtripMarker(Marker marker) {
		super();
		this.marker = marker;
	}

	public void setPosition(CtripLatLng latLng) {
		// convertAmapToBaidu copies BAIDU points as they are and converts every other tag as
		// COMMON. A null latLng yields null, which is then passed to the marker.
		LatLng baiduLatlng = CtripBaiduMapUtil.convertAmapToBaidu(latLng);
		if (marker != null) {
			marker.setPosition(baiduLatlng);
		}
	}

	public CtripLatLng getPosition() {
		CtripLatLng latlng = null;
		if (marker != null) {
			// The returned point is always tagged COMMON, whatever tag was used to set the
			// position.
			latlng = CtripBaiduMapUtil.convertBaiduToAmap(marker.getPosition());
		}
		return latlng;
	}

	public void removeMarker() {
		if (marker != null) {
			marker.remove();
		}
	}

	public void setExtraInfo(Bundle info) {
		if (marker != null) {
			marker.setExtraInfo(info);
		}
	}

	public Bundle getExtraInfo() {
		if (marker != null) {
			return marker.getExtraInfo();
		}
		return null;
	}

	public void setAnchor(float anchorX, float anchorY) {
		if (marker != null) {
			marker.setAnchor(anchorX, anchorY);
		}
	}

	public float getAnchorX() {
		if (marker != null) {
			return marker.getAnchorX();
		}
		// -1 is returned in place of an anchor when there is no marker.
		return -1;
	}

	public float getAnchorY() {
		if (marker != null) {
			return marker.getAnchorY();
		}
		return -1;
	}

	public void setTitle(String title) {
		if (marker != null) {
			marker.setTitle(title);
		}
	}

	public String getTitle() {
		if (marker != null) {
			return marker.getTitle();
		}
		return null;
	}

	public void setIcon(int imgRes) {
		if (marker != null) {
			BitmapDescriptor desc = BitmapDescriptorFactory.fromResource(imgRes);
			marker.setIcon(desc);

		}
	}

	public void setToTop(){
		if (marker != null) {
			marker.setToTop();
		}
	}

	public void setIcon(View view) {
		if (marker != null) {
			BitmapDescriptor desc = BitmapDescriptorFactory.fromView(view);
			marker.setIcon(desc);
		}
	}

	public boolean innerMarkerEquals(CtripMarker other){
		// Compares the wrapped SDK markers with Marker.equals. The result is false when this
		// wrapper holds no marker, and a null other throws NullPointerException.
		return marker != null ? marker.equals(other.marker) : false;
	}

	public void setZIndex(int z){
		if(marker != null){
			marker.setZIndex(z);
		}
	}
}
