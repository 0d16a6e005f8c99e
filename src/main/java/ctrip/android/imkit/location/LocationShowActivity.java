/*
 * Shows one received location on a map. It uses a native Baidu map when the country extra names
 * China and a Google map in a WebView otherwise. initObjects reads the intent and sets currentMap
 * and currentCenter, and initView relies on them to inflate only the stub for that map type. The
 * Baidu path places the marker and an optional address bubble in onMapLoaded. The Google path
 * wires the JavaScript bridges, loads the map page once in onResume and passes the point to a
 * MapDataDao.
 */
package ctrip.android.imkit.location;

import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.baidu.mapapi.map.MapFragment;

import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatStatusBarUtil;
import ctrip.android.imkit.location.base.CtripLatLng;
import ctrip.android.imkit.widget.IMKitFontView;
import ctrip.android.view.h5.view.CtripWebView;
import ctrip.business.map.CtripBaiduMapBaseActivity;
import ctrip.business.map.CtripBaiduMapParamModel;
import ctrip.business.map.GoogleJSMapHelper;

import java.util.Arrays;
import java.util.List;

public class LocationShowActivity extends CtripBaiduMapBaseActivity implements View.OnClickListener {

    public static final String LONGITUDE = "Longitude";
    public static final String LATITUDE = "Latitude";
    public static final String ADDRESS = "Address";
    public static final String COUNTRY = "Country";

    /**
     * Stays Baidu when there is no intent.
     */
    private MapType currentMap = MapType.Baidu;

    private CtripWebView h5WebView;
    private GoogleJSMapHelper mapHelper;

    private IMKitFontView back;

    /**
     * Uses the COMMON coordinate type on the Baidu path and the GPS type on the Google path, and
     * is always set together with currentMap.
     */
    private CtripLatLng currentCenter;

    private double latitude;
    private double longitude;
    private String address;

    private MapDataDao mapDataDao;

    /**
     * Lets the Google setup in onResume run only once, although onResume repeats.
     */
    private boolean isJSAdded;

    @Override
    public void onClick(View v) {
        if (v != null && v.getId() == R.id.chat_back) {
            onBackPressed();
        }
    }

    public void initObjects() {
        PageCode = "IM_ViewLocation";
        Intent intent = getIntent();
        if (intent != null) {
            // Missing extras default to 0 for coordinates and null for the address.
            longitude = intent.getDoubleExtra(LONGITUDE, 0);
            latitude = intent.getDoubleExtra(LATITUDE, 0);
            address = intent.getStringExtra(ADDRESS);

            String countryName = intent.getStringExtra(COUNTRY);
            // Only an exact match with the literal China name counts; a null or any other country
            // picks the Google map.
            boolean isInChina = "中国".equals(countryName);

            if (isInChina) {
                currentMap = MapType.Baidu;
                currentCenter = new CtripLatLng(latitude, longitude, CtripLatLng.CTLatLngType.COMMON);
            } else {
                currentMap = MapType.Google;
                currentCenter = new CtripLatLng(latitude, longitude, CtripLatLng.CTLatLngType.GPS);
            }
        }

        if (currentMap == MapType.Baidu) {
            // Settings only for the Baidu path: scroll and zoom gestures and zoom controls on;
            // compass, scale, rotate and overlook off; starting zoom 16.
            mMapProperties = new CtripBaiduMapParamModel();
            mMapProperties.mNeedCompass = false;
            mMapProperties.mNeedMapPoi = true;
            mMapProperties.mNeedOverlookGestures = false;
            mMapProperties.mNeedRotateGestures = false;
            mMapProperties.mNeedScrollGestures = true;
            mMapProperties.mNeedZoomGestures = true;
            mMapProperties.mShowScale = false;
            mMapProperties.mShowZoomControls = true;
            mMapProperties.mZoom = 16;
        }
    }

    public void initView() {
        setContentView(R.layout.imkit_activity_location_show);
        ChatStatusBarUtil.resumeStatusBarColor(this, Color.WHITE, true);
        if (currentMap == MapType.Baidu) {
            ViewStub mapStubBaidu = (ViewStub) findViewById(R.id.map_stub_baidu);
            if (mapStubBaidu != null) {
                mapStubBaidu.inflate();
                // The native map view comes from the MapFragment inside the stub, which only
                // exists after the stub is inflated.
                mMapView = ((MapFragment) getFragmentManager().findFragmentById(R.id.map_baidu)).getMapView();
            }
        } else if (currentMap == MapType.Google) {
            ViewStub mapStubGoogle = (ViewStub) findViewById(R.id.map_stub_google);
            if (mapStubGoogle != null) {
                mapStubGoogle.inflate();
            }
            // Looked up after inflation so the WebView from the stub can be found.
            h5WebView = (CtripWebView) findViewById(R.id.map_google);
            mapHelper = GoogleJSMapHelper.getInstance();
        }
        back = (IMKitFontView) findViewById(R.id.chat_back);
        back.setOnClickListener(this);
        ((TextView) findViewById(R.id.chat_title)).setText("位置");
        findViewById(R.id.right_text).setVisibility(View.GONE);
    }

    @Override
    public void onMapLoaded() {
        super.onMapLoaded();
        setAllProperties();
        setMapCenter(currentCenter, false);
        addDefaultLocateMarker(currentCenter, null);

        // The address bubble is skipped when the address is empty or equals the bracketed
        // placeholder literal.
        if (!TextUtils.isEmpty(address) && !address.equals("[位置]")) {
            View infoContentView = LayoutInflater.from(this).inflate(R.layout.imkit_item_map_info, null);
            TextView contentTV = (TextView) infoContentView.findViewById(R.id.info_detail);
            contentTV.setText(address);
            addInfoWindow(infoContentView, currentCenter, -35, null);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        if (currentMap == MapType.Google) {
            if (h5WebView != null && !isJSAdded) {
                // Interfaces are added before loadDataWithBaseURL, since a WebView exposes them
                // only to pages loaded after they are added.
                h5WebView.addJavascriptInterface(JsConsole.getInstance(), "console");
                POIInfo poiInfo = new POIInfo();       //进入页面默认要在地图中心点打上一个marker
                if (poiInfo != null) {
                    poiInfo.longitude = currentCenter.longitude;
                    poiInfo.latitude = currentCenter.latitude;
                    poiInfo.title = address;
                }
                // A one-item list, which the map page reads back by index through the mapDAO
                // getters.
                List<POIInfo> mapItems = Arrays.asList(poiInfo);
                // Same rule as the Baidu bubble: an info window only for a real address.
                boolean needInfoWindow = !TextUtils.isEmpty(address) && !address.equals("[位置]");
                mapDataDao = new MapDataDao(this, h5WebView, mapItems, needInfoWindow);

                h5WebView.addJavascriptInterface(mapDataDao, "mapDAO");
                h5WebView.loadDataWithBaseURL("", mapHelper.getMapHTML(), "text/html", "utf-8", "");
                // Zoom 13 here; MapDataDao sets the same center and zoom again when the page
                // reports that it has loaded.
                mapDataDao.setMapCenterAndZoom(currentCenter.latitude, currentCenter.longitude, 13);
                isJSAdded = true;
            }

        }

    }

}
