/* Stand-in for the host app's ctrip.business.map.CtripBaiduMapBaseActivity (not part of this module): a screen around a Baidu MapView. onCreate runs initObjects, initView and setUpMapView; once the subclass has set mMapView, setUpMapView ties its BaiduMap to onMapLoaded and onMapStatusChangeFinish. Points come in the module's CtripLatLng and are converted to BD09 for the map. Host dialogs shown from here report their buttons to the onSingleBtnClick / onPositiveBtnClick / onNegtiveBtnClick methods. */
package ctrip.business.map;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;

import ctrip.android.imkit.location.base.CtripBaiduMapUtil;
import ctrip.android.imkit.location.base.CtripLatLng;
import ctrip.android.imkit.location.base.CtripMarker;
import ctrip.base.component.dialog.CtripExcuteDialogCallback;
import ctrip.base.component.dialog.CtripSingleDialogCallback;

public class CtripBaiduMapBaseActivity extends FragmentActivity implements CtripSingleDialogCallback, CtripExcuteDialogCallback {

    public String PageCode;
    protected CtripBaiduMapParamModel mMapProperties;
    protected MapView mMapView;
    protected BaiduMap mBaiduMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initObjects();
        initView();
        setUpMapView();
    }

    public void initObjects() {
    }

    public void initView() {
    }

    /** Ties the map of mMapView to this screen's callbacks; does nothing before mMapView is set, or twice for one map. */
    protected void setUpMapView() {
        if (mMapView == null || mBaiduMap == mMapView.getMap()) {
            return;
        }
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus status) {
            }

            @Override
            public void onMapStatusChange(MapStatus status) {
            }

            @Override
            public void onMapStatusChangeFinish(MapStatus status) {
                CtripBaiduMapBaseActivity.this.onMapStatusChangeFinish();
            }
        });
        mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                if (!isFinishing()) {
                    CtripBaiduMapBaseActivity.this.onMapLoaded();
                }
            }
        });
    }

    public void onMapLoaded() {
    }

    public void onMapStatusChangeFinish() {
    }

    /** Applies mMapProperties to the map. */
    public void setAllProperties() {
        if (mBaiduMap == null || mMapProperties == null) {
            return;
        }
        mBaiduMap.getUiSettings().setCompassEnabled(mMapProperties.mNeedCompass);
        mBaiduMap.getUiSettings().setOverlookingGesturesEnabled(mMapProperties.mNeedOverlookGestures);
        mBaiduMap.getUiSettings().setRotateGesturesEnabled(mMapProperties.mNeedRotateGestures);
        mBaiduMap.getUiSettings().setScrollGesturesEnabled(mMapProperties.mNeedScrollGestures);
        mBaiduMap.getUiSettings().setZoomGesturesEnabled(mMapProperties.mNeedZoomGestures);
        mBaiduMap.showMapPoi(mMapProperties.mNeedMapPoi);
        mMapView.showScaleControl(mMapProperties.mShowScale);
        mMapView.showZoomControls(mMapProperties.mShowZoomControls);
        if (!Double.isNaN(mMapProperties.mTargetLatitude) && !Double.isNaN(mMapProperties.mTargetLongitude)) {
            LatLng target = CtripBaiduMapUtil.convertCtripLatLngToBaidu(new CtripLatLng(mMapProperties.mTargetLatitude, mMapProperties.mTargetLongitude));
            mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(target, mMapProperties.mZoom));
        } else {
            mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(mMapProperties.mZoom));
        }
    }

    public void setMapCenter(CtripLatLng latLng) {
        setMapCenter(latLng, true);
    }

    public void setMapCenter(CtripLatLng latLng, boolean animate) {
        if (mBaiduMap == null || latLng == null) {
            return;
        }
        LatLng target = CtripBaiduMapUtil.convertCtripLatLngToBaidu(latLng);
        if (animate) {
            mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(target));
        } else {
            mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(target));
        }
    }

    /** Puts the "you are here" marker at a point; null when there is no map or point. */
    public CtripMarker addDefaultLocateMarker(CtripLatLng latLng, Bundle extraInfo) {
        if (mBaiduMap == null || latLng == null) {
            return null;
        }
        Marker marker = mBaiduMap.addOverlay(new MarkerOptions()
                .position(CtripBaiduMapUtil.convertCtripLatLngToBaidu(latLng))
                .extraInfo(extraInfo));
        return new CtripMarker(marker);
    }

    /** Shows a view over the map at a point, yOffset pixels from it. */
    public void addInfoWindow(View view, CtripLatLng latLng, int yOffset, InfoWindow.OnInfoWindowClickListener listener) {
        if (mBaiduMap == null || view == null || latLng == null) {
            return;
        }
        mBaiduMap.showInfoWindow(new InfoWindow(view, CtripBaiduMapUtil.convertCtripLatLngToBaidu(latLng), yOffset, listener));
    }

    @Override
    public void onSingleBtnClick(String tag) {
    }

    @Override
    public void onPositiveBtnClick(String tag) {
    }

    @Override
    public void onNegtiveBtnClick(String tag) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mMapView != null) {
            mMapView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }
}
