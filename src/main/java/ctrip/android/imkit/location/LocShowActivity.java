/*
 * Shows one shared location on a map, with a position pin and an address card. onCreate reads the
 * coordinates, address and country from the launching Intent and builds the map centered there. It
 * then configures the nav bar and tool bar taken from that map view. When the map reports that it
 * has loaded, the markers are added half a second later on the UI thread. Resume, pause and
 * destroy are forwarded to the map view.
 */
package ctrip.android.imkit.location;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ctrip.android.imkit.BaseActivity;
import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatStatusBarUtil;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.widget.IMKitFontView;
import ctrip.android.imlib.sdk.utils.ThreadUtil;
import ctrip.android.kit.utils.IconFontCode;
import ctrip.android.kit.utils.ResourceUtil;
import ctrip.android.kit.widget.IMTextView;
import ctrip.android.map.CMapProps;
import ctrip.android.map.CtripMapLatLng;
import ctrip.android.map.CtripMapMarkerModel;
import ctrip.android.map.CtripMapNavBarView;
import ctrip.android.map.CtripMapToolBarView;
import ctrip.android.map.CtripUnitedMapView;
import ctrip.android.map.OnMapLoadedCallback;
import ctrip.geo.convert.GeoType;

public class LocShowActivity extends BaseActivity implements View.OnClickListener, OnMapLoadedCallback {

    /**
     * Intent extra keys read in onCreate; a missing coordinate defaults to 0.
     */
    public static final String LONGITUDE = "Longitude";

    public static final String LATITUDE = "Latitude";

    public static final String ADDRESS = "Address";

    public static final String COUNTRY = "Country";

    private RelativeLayout mapContainer;
    private double longitude, latitude;
    private String address;
    private IMKitFontView back;
    private CtripUnitedMapView mMapview;
    private CtripMapNavBarView mMapNavBarView;
    private CtripMapToolBarView mMapToolBarView;
    /**
     * Shared by initMap and onMapLoaded; stays null if getIntent returns null.
     */
    private CtripMapLatLng currentCenter;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imkit_activity_loc_show);
        ChatStatusBarUtil.resumeStatusBarColor(this, Color.WHITE, true);
        mapContainer = findViewById(R.id.map_view);
        back = findViewById(R.id.chat_back);
        back.setCode(IconFontCode.BACK);
        back.setOnClickListener(this);
        IMTextView textView = findViewById(R.id.chat_title);
        textView.setText(ResourceUtil.getString(R.string.key_commons_main_label_message_center_location));
        View rightText = findViewById(R.id.right_text);
        rightText.setVisibility(View.GONE);

        Intent intent = getIntent();
        if (intent != null) {
            longitude = intent.getDoubleExtra(LONGITUDE, 0);
            latitude = intent.getDoubleExtra(LATITUDE, 0);
            address = intent.getStringExtra(ADDRESS);
            String country = intent.getStringExtra(COUNTRY);
            // Only a country of exactly "中国" uses the GCJ02 datum; any other value, including
            // null, uses WGS84.
            if ("中国".equals(country)) {
                currentCenter = new CtripMapLatLng(GeoType.GCJ02, latitude, longitude);
            } else {
                currentCenter = new CtripMapLatLng(GeoType.WGS84, latitude, longitude);
            }
        }

        // initMap must run first, because the other two steps read the bar fields it sets from the
        // map view.
        this.initMap();
        initNavBarView();
        initToolBarView();
    }

    /**
     * 初始化地图
     */
    private void initMap() {
        CMapProps mapProps = new CMapProps();
        mapProps.setMapLatLng(currentCenter);
        // Opens at zoom 16, within the allowed range of 3 to 20.
        mapProps.setInitalZoomLevel(16.0);
        mapProps.setMaxZoomLevel(20);
        mapProps.setMinZoomLevel(3);
        mapProps.setBizType("im");
        mMapview = new CtripUnitedMapView(this, null, mapProps);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mMapview.enableMapScaleControl(true);
        mMapview.setCompassEnable(true);
        // Index 0 puts the map beneath the container's other children, so the title bar views stay
        // on top.
        mapContainer.addView(mMapview, 0, params);
        mMapNavBarView = mMapview.getMapNavBarView();
        mMapToolBarView = mMapview.getMapToolBarView();
        // The load callback points back to this activity's onMapLoaded.
        this.setupMapListeners();
    }

    /**
     * 设置地图监听
     */
    private void setupMapListeners() {
        mMapview.setMapLoadedCallbackListener(this);
    }

    /**
     * 初始化NavBar
     */
    private void initNavBarView() {
        if (mMapNavBarView != null) {
            // The nav bar is hidden whenever the map provides one.
            mMapview.setNavBarVisibility(false);
        }
    }

    /**
     * 初始化ToolBar
     */
    private void initToolBarView() {
        if (mMapToolBarView != null) {
            mMapview.setToolBarVisibility(true);
            // The location button is wired only when the map has a location object, and refresh is
            // then hidden.
            if (mMapview.getMapLocation() != null) {
                mMapToolBarView.setLocationVisibility(true);
                mMapToolBarView.setLocationButton(mMapview.getMapLocation());
                mMapToolBarView.setRefreshVisibility(false);
            }
        }
    }

    @Override
    public void onMapLoaded() {
        // Runs 500 ms later on the UI thread, so centering and markers happen after the load
        // callback returns.
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.d("nativeLocation", "onMapLoaded - " + (currentCenter != null ? currentCenter.getLongitude() + "," + currentCenter.getLatitude() : ""));
                setMapCenter(currentCenter);

                // Two markers share one coordinate: an icon pin for the position and a card whose
                // title is the address. addMarkerWithBubble pairs them, and showBubble opens the
                // card at once.
                CtripMapMarkerModel mapLocation = new CtripMapMarkerModel();
                mapLocation.mCoordinate = currentCenter;
                mapLocation.mType = CtripMapMarkerModel.MarkerType.ICON;
                mapLocation.mIconType = CtripMapMarkerModel.MarkerIconType.CURRENT_POS;
                mapLocation.mIconStyle = CtripMapMarkerModel.MarkerIconStyle.DEFAULT;

                CtripMapMarkerModel addressMapMarker = new CtripMapMarkerModel();
                addressMapMarker.mCoordinate = currentCenter;
                addressMapMarker.mType = CtripMapMarkerModel.MarkerType.CARD;
                addressMapMarker.mCardType = CtripMapMarkerModel.MarkerCardType.DEFAULT;
                addressMapMarker.mMakerColorType = CtripMapMarkerModel.MarkerColorType.NORMAL;
                addressMapMarker.mTitle = address;
                mMapview.addMarkerWithBubble(mapLocation, addressMapMarker, null, null).showBubble();
            }
        }, 500);
    }

    /**
     * A load failure is ignored; no markers are added and nothing is shown.
     */
    @Override
    public void onMapLoadFailed() {

    }

    private void setMapCenter(CtripMapLatLng tragetPoint) {
        if (mMapview != null) {
            mMapview.setMapCenter(tragetPoint);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mMapview != null) {
            mMapview.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMapview != null) {
            mMapview.onPause();
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        if (mMapview != null) {
            mMapview.onDestroy();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back icon registers this listener; it performs the normal back action.
        if (null != v && v.getId() == R.id.chat_back) {
            onBackPressed();
        }
    }

    /**
     * Fixed page code for this screen.
     */
    public String generatePageCode() {
        return "IM_ViewLocation";
    }
}
