/*
 * Shows one received location on a map. onCreate reads coordinates, address text and a
 * coordinate-type string from the launching Intent and tags the point GCJ02 or WGS84. It then
 * builds the map view, hides its nav bar and configures its tool bar. Once the map reports it has
 * loaded, the activity centres on the point and adds a position icon plus a card marker titled
 * with the address. The map view receives the activity's resume, pause and destroy calls, and
 * closing plays the same transition animations that MapHelper uses when opening this screen.
 */
package ctrip.android.chat.helper.map;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import ctrip.android.imbridge.model.map.CTIMLatLng;
import ctrip.android.imkit.BaseActivity;
import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatStatusBarUtil;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.widget.IMKitFontView;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.IconFont;
import ctrip.android.kit.utils.StringResUtil;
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
    private IMKitFontView backButton;
    private RelativeLayout mapContainer;                // 地图容器
    /**
     * Raw values from the Intent; missing extras default to 0.
     */
    private double latitude;
    private double longitude;
    /**
     * The point that is shown and marked. It stays null if the activity starts without an Intent,
     * and is passed to the map as it is.
     */
    private CtripMapLatLng mapLatLng;
    private String address;
    private CtripUnitedMapView mapView;                 // 地图控件
    private CtripMapNavBarView navBarView;              // 地图导航栏控件
    private CtripMapToolBarView toolBarView;            // 地图工具栏控件

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imkit_activity_loc_show);
        ChatStatusBarUtil.resumeStatusBarColor(this, Color.WHITE, true);
        mapContainer = findViewById(R.id.map_view);
        backButton = findViewById(ctrip.android.imlib.R.id.chat_back);
        backButton.setCode(IconFont.iconGlyph21);
        backButton.setOnClickListener(this);
        IMTextView title = (IMTextView) findViewById(ctrip.android.imlib.R.id.chat_title);
        String msg = StringResUtil.getString2(ctrip.android.imlib.R.string.key_commons_main_label_message_center_location);
        title.setText(msg);
        findViewById(ctrip.android.imlib.R.id.right_text).setVisibility(View.GONE);
        Intent intent = getIntent();
        if (intent != null) {
            longitude = intent.getDoubleExtra("Longitude", 0);
            latitude = intent.getDoubleExtra("Latitude", 0);
            address = intent.getStringExtra("Address");
            // The type string is compared, ignoring case, with GCJ02's type name. Any other value,
            // including a missing extra, is treated as WGS84.
            String cooType = intent.getStringExtra("CooType");
            if (CTIMLatLng.LatLngType.GCJ02.getType().equalsIgnoreCase(cooType)) {
                mapLatLng = new CtripMapLatLng(GeoType.GCJ02, latitude, longitude);
            } else {
                mapLatLng = new CtripMapLatLng(GeoType.WGS84, latitude, longitude);
            }
        }
        // initMap must run first, because it creates mapView and fills navBarView and toolBarView,
        // which the next two calls read.
        initMap();
        hideNavBar();
        configureToolBar();
    }

    private void initMap() {
        CMapProps props = new CMapProps();
        props.setMapLatLng(mapLatLng);
        // The starting zoom of 16 lies inside the allowed 3 to 20 range set below.
        props.setInitalZoomLevel(16.0);
        props.setMaxZoomLevel(20);
        props.setMinZoomLevel(3);
        props.setBizType("im");
        mapView = new CtripUnitedMapView(this, null, props);
        final RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mapView.enableMapScaleControl(true);
        mapView.setCompassEnable(true);
        // Index 0 places the map beneath any other children already in the container.
        mapContainer.addView(mapView, 0, layoutParams);
        navBarView = mapView.getMapNavBarView();
        toolBarView = mapView.getMapToolBarView();
        setMapLoadedListener();

    }

    /**
     * 设置地图初始加载事件监听器
     */
    private void setMapLoadedListener() {
        mapView.setMapLoadedCallbackListener(this);
    }

    /**
     * 隐藏导航栏
     */
    private void hideNavBar() {
        if (navBarView != null) {
            // navBarView only gates the call; the hiding itself is done through mapView.
            mapView.setNavBarVisibility(false);
        }
    }

    /**
     * 配置工具栏
     */
    private void configureToolBar() {
        if (null != toolBarView) {
            // 显示工具栏
            mapView.setToolBarVisibility(true);
            // 如果有定位，显示定位按钮并隐藏刷新按钮
            if (mapView.getMapLocation() != null) {
                toolBarView.setLocationVisibility(true);
                toolBarView.setLocationButton(mapView.getMapLocation());
                toolBarView.setRefreshVisibility(false);
            }
        }
    }

    @Override
    public void onMapLoaded() {
        // Marker work is handed to ThreadUtils.runOnUiThread so view changes happen on the UI
        // thread, with 500 passed as its second argument.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LogUtil.d("nativeLocation", "onMapLoaded - " + (mapLatLng != null ?
                        mapLatLng.getLongitude() + "," + mapLatLng.getLatitude() : ""));
                moveMapCenter(mapLatLng);
                // Two markers go to the same point: an icon marking the position and a card whose
                // title is the address. addMarkerWithBubble pairs them, and showBubble opens the
                // card.
                CtripMapMarkerModel markerModel = new CtripMapMarkerModel();
                markerModel.mCoordinate = mapLatLng;
                markerModel.mType = CtripMapMarkerModel.MarkerType.ICON;
                markerModel.mIconType = CtripMapMarkerModel.MarkerIconType.CURRENT_POS;
                markerModel.mIconStyle = CtripMapMarkerModel.MarkerIconStyle.DEFAULT;
                //构建mapMarkModel
                CtripMapMarkerModel mapMarkerModel = new CtripMapMarkerModel();
                mapMarkerModel.mCoordinate = mapLatLng;
                mapMarkerModel.mType = CtripMapMarkerModel.MarkerType.CARD;
                mapMarkerModel.mCardType = CtripMapMarkerModel.MarkerCardType.DEFAULT;
                mapMarkerModel.mMakerColorType = CtripMapMarkerModel.MarkerColorType.NORMAL;

                mapMarkerModel.mTitle = address;
                mapView.addMarkerWithBubble(markerModel, mapMarkerModel, null, null).showBubble();
            }
        }, 500);
    }

    @Override
    public void onMapLoadFailed() {
        // 地图加载失败

    }

    /**
     * 移动地图中心点
     *
     * @param ctripMapLatLng
     */
    private void moveMapCenter(CtripMapLatLng ctripMapLatLng) {
        // Skipped when the map view was not built.
        if (mapView != null) {
            mapView.setMapCenter(ctripMapLatLng);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Each lifecycle call is forwarded after the superclass call, keeping the map view in step
        // with the activity.
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Only the back icon is wired to this listener.
        if (id == ctrip.android.imlib.R.id.chat_back) {
            onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Sets the exit animation right after finishing, matching the pair used when the screen is
        // opened.
        overridePendingTransition(R.anim.common_anim_splash_in, R.anim.common_anim_splash_out);
    }

    @Override
    public String generatePageCode() {
        // Fixed page code for this screen.
        return "IM_ViewLocation";
    }
}
