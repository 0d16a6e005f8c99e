/*
 * Lets the user pick a point on a map and send it into a chat as a location message. Start-up gets
 * a starting coordinate from the location cache or, once fine-location permission is granted, from
 * a fresh fix, and only then builds the views and the map. After the map reports it has loaded,
 * the page centres the map, adds a current-position marker and fetches nearby POIs. Later map pans
 * and keyword typing go through uiHandler messages 1 and 0 into new nearby searches, and each new
 * search cancels the older request. Sending reads the live map centre, packs it with the selected
 * POI into JSON, broadcasts it, posts it on the event bus and closes the page.
 */
package ctrip.android.chat.helper.map;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.imbridge.model.map.CTIMLatLng;
import ctrip.android.imkit.BaseActivity;
import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.dependent.ChatStatusBarUtil;
import ctrip.android.imkit.manager.IMLoadingManager;
import ctrip.android.imkit.permission.PermissionsDispatcher;
import ctrip.android.imkit.utils.InputMethodUtils;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.widget.FixedLinearLayoutManager;
import ctrip.android.imkit.widget.IMKitFontView;
import ctrip.android.imkit.widget.RecyclerViewDecoration;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.JsonUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.IMDialogHelper;
import ctrip.android.kit.utils.IconFont;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.widget.IMEditText;
import ctrip.android.kit.widget.IMTextView;
import ctrip.android.location.CTCoordinate2D;
import ctrip.android.location.CTCtripCity;
import ctrip.android.location.CTLocation;
import ctrip.android.location.CTLocationListener;
import ctrip.android.location.CTLocationManager;
import ctrip.android.location.CTLocationUtil;
import ctrip.android.map.CMapProps;
import ctrip.android.map.CtripMapLatLng;
import ctrip.android.map.CtripMapMarkerModel;
import ctrip.android.map.CtripMapNavBarView;
import ctrip.android.map.CtripMapToolBarView;
import ctrip.android.map.CtripUnitedMapView;
import ctrip.android.map.OnMapLoadedCallback;
import ctrip.android.map.OnMapPropertiesGetListener;
import ctrip.android.map.OnMapStatusChangeListener;
import ctrip.android.map.OnMapTouchListener;
import ctrip.android.map.model.CMapProperty;
import ctrip.geo.convert.GeoType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 地图选点页: 定位后展示地图与周边 POI 列表, 支持关键字搜索, 选中后发送位置信息。
 */
public class LocChooseActivity extends BaseActivity implements TextWatcher, View.OnClickListener, View.OnTouchListener, OnMapLoadedCallback, OnMapStatusChangeListener, OnMapTouchListener {
    private IMKitFontView backButton;
    private View rightText;

    private RelativeLayout mapContainer;
    private CtripUnitedMapView mapView;
    /**
     * Set only inside the delayed task in onMapLoaded. Until then onMapCenterChange ignores every
     * centre change, so camera moves during map start-up never queue a POI refresh of their own.
     */
    private boolean mapLoaded;
    private CtripMapNavBarView navBarView;
    private CtripMapToolBarView toolBarView;

    private View titleView;
    private View searchCancelView;
    private View searchView;
    private View searchHintView;
    private IMEditText searchInput;
    private IMTextView poiNoResultView;
    private IMTextView searchNoResultView;
    private RecyclerView poiRecyclerView;
    private RecyclerView searchRecyclerView;
    /**
     * Two adapters of the same type. poiAdapter holds POIs near the map centre and keeps the
     * selection that sendLocation reads. searchAdapter holds keyword results, and tapping one of
     * them reruns the nearby search instead of selecting it.
     */
    private PoiAdapter poiAdapter;
    private PoiAdapter searchAdapter;

    /**
     * Debounces work by message code: 0 runs the keyword search and 1 runs the nearby search
     * around the map centre. Each sender removes pending messages of its code before sending, so a
     * burst of events leads to one request.
     */
    private Handler uiHandler;
    /**
     * When false, the next onMapCenterChange is used up without a refresh and sets this back to
     * true. A POI tap sets it false, so moving the map to that POI keeps the current list and its
     * selection.
     */
    public boolean skipRefresh = true;

    /**
     * Starting coordinate, later replaced by each map centre that moved far enough. fetchMapCenter
     * also falls back to it when no map view exists.
     */
    private CtripMapLatLng currentLatLng;
    /**
     * Taken from the first city entity of the cached city or of the locating callback. It may stay
     * null, and it is passed as the city of keyword searches.
     */
    private String currentCity;
    /**
     * Records how the sent point was chosen: "defaultposition", "selectposition", "searchposition"
     * or "slideposition". sendLocation logs it as "type".
     */
    private String sourceType = "defaultposition";

    /**
     * Handles returned by searchNearbyPoi. Before each new search the stored handle is cancelled,
     * so only the latest request of each kind fills its list.
     */
    private String poiRequest;
    private String searchRequest;

    /**
     * Shared static state, written only through setPendingLocation. loadCachedLocation resets it
     * on every start-up that gets past the network check.
     */
    public static String sLocationName = "";
    public static int poiRadius = 0;
    public static String sLocationDetail = "";
    public static boolean hasPoi = true;

    /**
     * The handler is built here so that both message codes are routed back into this instance's
     * search methods.
     */
    public LocChooseActivity() {
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        // 关键字搜索列表
                        LocChooseActivity.this.refreshSearchList();
                        break;
                    case 1:
                        // 地图中心点 POI 搜索列表
                        LocChooseActivity.this.searchPoisAround(null, "", "");
                        break;
                    default:
                        break;
                }

                super.handleMessage(msg);
            }
        };
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imkit_activity_loc_choose);
        ChatStatusBarUtil.resumeStatusBarColor(this, Color.WHITE, true);

        this.mapContainer = (RelativeLayout) findViewById(R.id.location_map);
        // Without network the page shows a dialog whose button finishes it. It never builds the
        // views or the map, so mapView stays null and the lifecycle overrides below skip it.
        if (!Utils.isNetAvailable()) {
            this.showFailDialogAndExit("imkit_location_fail", StringResUtil.getString2(R.string.imkit_location_net_failed));
        } else {
            this.loadCachedLocation();
        }
    }

    /**
     * Finds and wires every view that the searches, callbacks and hint updates use. It runs only
     * after currentLatLng is set, from the cached path or from the locating callback, and initMap
     * follows it.
     */
    private void initViews() {
        // 顶部 header
        this.backButton = (IMKitFontView) findViewById(ctrip.android.imlib.R.id.chat_back);
        this.backButton.setCode(IconFont.iconGlyph21);
        this.backButton.setOnClickListener(this);

        // poi 列表(定位默认 poi 列表)
        this.poiAdapter = new PoiAdapter(this);
        this.poiRecyclerView = (RecyclerView) findViewById(R.id.location_pois);
        poiRecyclerView.setLayoutManager(new FixedLinearLayoutManager(this));
        RecyclerViewDecoration poiDecoration = new RecyclerViewDecoration();
        poiDecoration.setSize(1);
        poiDecoration.setColor(-2236963);
        poiRecyclerView.addItemDecoration(poiDecoration);
        this.poiRecyclerView.setAdapter(this.poiAdapter);
        // Tapping a nearby POI marks it selected for sending and moves the map to it. skipRefresh
        // false makes the resulting centre change keep this list instead of reloading it, and
        // isSearchResult picks which source type is logged.
        this.poiAdapter.setListener(new PoiAdapter.PoiClickListener() {
            public void onPoiClick(PoiItem poi, boolean isSearchResult) {
                if (poi != null) {
                    LocChooseActivity.this.poiAdapter.selectPoi(poi);
                    LocChooseActivity.this.skipRefresh = false;
                    LocChooseActivity.this.moveMapTo(new CtripMapLatLng(poi.geoType, poi.latitude, poi.longitude));
                    LocChooseActivity.this.sourceType = isSearchResult ? "searchposition" : "selectposition";
                }
            }
        });

        // poi 搜索列表
        this.searchAdapter = new PoiAdapter(this);
        this.searchRecyclerView = (RecyclerView) findViewById(R.id.location_search_result);
        this.searchRecyclerView.setLayoutManager(new FixedLinearLayoutManager(this));
        RecyclerViewDecoration searchDecoration = new RecyclerViewDecoration();
        searchDecoration.setSize(1);
        searchDecoration.setColor(-2236963);
        this.searchRecyclerView.addItemDecoration(searchDecoration);
        this.searchRecyclerView.setAdapter(this.searchAdapter);
        // Tapping a keyword result does not select it and does not move the map here. It reruns
        // the nearby search with that POI's point, name and address as the target, then leaves
        // search mode.
        this.searchAdapter.setListener(new PoiAdapter.PoiClickListener() {
            public void onPoiClick(PoiItem poi, boolean isSearchResult) {
                if (poi != null) {
                    LocChooseActivity.this.searchPoisAround(new CtripMapLatLng(poi.geoType, poi.latitude, poi.longitude), poi.name, poi.address);
                    LocChooseActivity.this.hideSearchMode();
                }
            }
        });

        // 关键组件
        this.titleView = this.findViewById(R.id.location_title);
        this.rightText = this.findViewById(ctrip.android.imlib.R.id.right_text);
        this.searchCancelView = this.findViewById(R.id.location_search_cancel);
        this.searchView = this.findViewById(R.id.location_search);
        this.searchHintView = this.findViewById(R.id.location_search_hint);
        this.searchInput = (IMEditText) this.findViewById(R.id.location_search_input);
        this.poiNoResultView = (IMTextView) this.findViewById(R.id.poi_no_result);
        this.searchNoResultView = (IMTextView) this.findViewById(R.id.search_no_result);
        this.rightText.setOnClickListener(this);
        this.searchCancelView.setOnClickListener(this);
        this.searchView.setOnClickListener(this);
        this.searchRecyclerView.setOnTouchListener(this);
        this.searchInput.addTextChangedListener(this);

        IMTextView titleText = (IMTextView) findViewById(ctrip.android.imlib.R.id.chat_title);
        titleText.setText(StringResUtil.getString2(ctrip.android.imlib.R.string.key_commons_main_label_message_center_location));
    }

    /**
     * Builds the map at currentLatLng with zoom 16, limited to levels 3 through 20. The nav bar
     * and tool bar helpers read the views fetched from the new map, so they must run after those
     * getters.
     */
    private void initMap() {
        CMapProps props = new CMapProps();
        props.setMapLatLng(currentLatLng);
        props.setInitalZoomLevel(16.0);
        props.setMaxZoomLevel(20);
        props.setMinZoomLevel(3);
        props.setBizType("im");

        this.mapView = new CtripUnitedMapView(this, null, props);
        // Added at index 0 with MATCH_PARENT in both directions, so the map fills the
        // container and is drawn below the container's other children.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        this.mapView.enableMapScaleControl(true);
        this.mapView.setCompassEnable(true);
        // 将当前 MapView 添加到 Layout 中，并设置其适应整个 Activity
        this.mapContainer.addView(this.mapView, 0, layoutParams);
        // 初始化所需工具条
        this.navBarView = this.mapView.getMapNavBarView();
        this.toolBarView = this.mapView.getMapToolBarView();

        this.hideNavBar();
        this.updateToolBar();
        this.bindMapListeners();
    }

    /**
     * Prefers the cached coordinate and falls back to LocationSuccessReceiver.lastLocation. Only
     * when both are missing does it ask for fine-location permission and leave view and map
     * building to startLocating.
     */
    private void loadCachedLocation() {
        CTCoordinate2D cachedCoordinate = CTLocationUtil.getCachedCoordinate();
        LogUtil.d("nativeLocation", "getCached - " + (cachedCoordinate != null ? cachedCoordinate.longitude + "," + cachedCoordinate.latitude : ""));
        if (null != cachedCoordinate) {
            this.currentLatLng = LocationSuccessReceiver.convertToMapLatLng(cachedCoordinate.latitude, cachedCoordinate.longitude);
        } else {
            this.currentLatLng = LocationSuccessReceiver.lastLocation;
        }

        CTCtripCity cachedCity = CTLocationUtil.getCachedCtripCity();
        // Each guard prevents a null or index failure when the cache has no city, no entity list,
        // an empty list or a null first entry.
        if (null != cachedCity && null != cachedCity.CityEntities && cachedCity.CityEntities.size() > 0 && null != cachedCity.CityEntities.get(0)) {
            this.currentCity = cachedCity.CityEntities.get(0).CityName;
        }

        if (null == this.currentLatLng) {
            // Request code 100 is the only code that onRequestPermissionsResult handles.
            PermissionsDispatcher.requestPermissions(this, 100, Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            this.initViews();
            this.initMap();
        }

        // Runs on both branches. It clears the pending name, radius and detail and leaves hasPoi
        // true.
        LocChooseActivity.setPendingLocation("", 0, "", true);
    }

    private void hideNavBar() {
        if (this.navBarView != null) {
            // 当前页不需要显示导航按钮栏
            this.mapView.setNavBarVisibility(false);
        }
    }

    /**
     * The location button is wired and shown only when the map exposes a location object, and in
     * that case the refresh button is hidden.
     */
    private void updateToolBar() {
        if (this.toolBarView != null) {
            this.mapView.setToolBarVisibility(true);
            // 设置定位按钮点击事件
            if (this.mapView.getMapLocation() != null) {
                this.toolBarView.setLocationVisibility(true);
                this.toolBarView.setLocationButton(this.mapView.getMapLocation());
                this.toolBarView.setRefreshVisibility(false);
            }
        }
    }

    /**
     * When poi is false, radius and detail are discarded: ("A", 300, "B", false) leaves name "A",
     * radius 0 and detail "".
     */
    public static void setPendingLocation(String name, int radius, String detail, boolean poi) {
        LocChooseActivity.sLocationName = name;
        LocChooseActivity.hasPoi = poi;
        if (poi) {
            LocChooseActivity.poiRadius = radius;
            LocChooseActivity.sLocationDetail = detail;
        } else {
            LocChooseActivity.poiRadius = 0;
            LocChooseActivity.sLocationDetail = "";
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100 && permissions != null && permissions.length > 0) {
            if (grantResults != null && grantResults.length > 0) {
                if (Manifest.permission.ACCESS_FINE_LOCATION.equalsIgnoreCase(permissions[0]) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startLocating();
                } else {
                    this.finish();
                }
            }
        }
    }

    /**
     * Shows the loading dialog until a coordinate or a failure arrives. On success the fix is
     * converted to a map coordinate and the views and map are built. The city callback only
     * updates currentCity.
     */
    private void startLocating() {
        this.setLoading(true);
        CTLocationManager.getInstance(this).startLocating(new CTLocationListener() {
            public void onCoordinateSuccess(CTCoordinate2D coordinate) {
                LocChooseActivity.this.setLoading(false);
                super.onCoordinateSuccess(coordinate);
                LocChooseActivity.this.currentLatLng = LocationSuccessReceiver.convertToMapLatLng(coordinate.latitude, coordinate.longitude);
                LocChooseActivity.this.initViews();
                LocChooseActivity.this.initMap();
            }

            public void onLocationCtripCity(CTCtripCity city) {
                super.onLocationCtripCity(city);
                if (null != city && null != city.CityEntities && city.CityEntities.size() > 0 && null != city.CityEntities.get(0)) {
                    LocChooseActivity.this.currentCity = city.CityEntities.get(0).CityName;
                }

            }

            public void onLocationFail(CTLocation.CTLocationFailType failType) {
                super.onLocationFail(failType);
                // 定位失败或超时弹窗提示并退出承载页
                LocChooseActivity.this.setLoading(false);
                if (failType == CTLocation.CTLocationFailType.CTLocationFailTypeCoordinate || failType == CTLocation.CTLocationFailType.CTLocationFailTypeNotEnabled || failType == CTLocation.CTLocationFailType.CTLocationFailTypeTimeout && null == LocChooseActivity.this.currentLatLng) {
                    LocChooseActivity.this.showFailDialogAndExit("imkit_location_fail", StringResUtil.getString2(R.string.imkit_location_get_failed));
                }
            }
        });
    }

    /**
     * onMapTouch is empty, so only the loaded callback and the centre-change listener do work for
     * this page.
     */
    private void bindMapListeners() {
        this.mapView.setMapLoadedCallbackListener(this);
        this.mapView.setOnMapClickListener(this);
        this.mapView.setOnMapStatusChangeListener(this);
    }

    /**
     * Reads the map centre asynchronously, then picks the search point. A target counts only when
     * latLng is non-null and poiName is non-empty; otherwise the centre is used, with no name or
     * address. Example: (point, "", addr) searches around the centre, because the name is empty.
     */
    public void searchPoisAround(final CtripMapLatLng latLng, final String poiName, final String address) {
        this.fetchMapCenter(new MapCenterCallback() {
            public void onCenterReady(CtripMapLatLng center) {
                boolean hasTarget = false;
                if (latLng != null && !TextUtils.isEmpty(poiName)) {
                    hasTarget = true;
                }

                CtripMapLatLng target = hasTarget ? latLng : null;
                String targetName = hasTarget ? poiName : null;
                String targetAddress = hasTarget ? address : null;
                if (target == null) {
                    target = center;
                }

                if (target != null) {
                    // Clears the list and shows the loading hint (a null code) before the request,
                    // so the old list is not shown while waiting.
                    LocChooseActivity.this.poiAdapter.updatePois((List) null, -1, true, false);
                    LocChooseActivity.this.updateEmptyHint((List) null, (IMResultCallBack.ErrorCode) null, LocChooseActivity.this.poiNoResultView);
                    IMHttpClientManager.instance().cancelRequest(LocChooseActivity.this.poiRequest);
                    // A final copy of the target flag, so the callback below can read it.
                    final boolean targetGiven = hasTarget;
                    LocChooseActivity.this.poiRequest = MapRequestHelper.searchNearbyPoi(target, "", "", targetName, targetAddress, new IMResultCallBack<List<PoiItem>>() {
                        public void onResult(IMResultCallBack.ErrorCode code, List<PoiItem> pois, Exception error) {
                            this.handleResult(code, pois, error);
                        }

                        public void handleResult(final IMResultCallBack.ErrorCode code, final List<PoiItem> pois, Exception error) {
                            // The network callback may arrive off the main thread, so the adapter
                            // and hint updates are posted to the list view.
                            LocChooseActivity.this.poiRecyclerView.post(new Runnable() {
                                public void run() {
                                    // This list passes index 0, while the loading reset and the
                                    // keyword list pass -1.
                                    LocChooseActivity.this.poiAdapter.updatePois(pois, 0, true, targetGiven);
                                    LocChooseActivity.this.updateEmptyHint(pois, code, LocChooseActivity.this.poiNoResultView);
                                }
                            });
                        }
                    });
                }

            }
        });
    }

    /**
     * Keyword search around the current map centre. It uses the input text at call time and
     * currentCity, and replaces any keyword request still in flight.
     */
    private void refreshSearchList() {
        this.fetchMapCenter(new MapCenterCallback() {
            public void onCenterReady(CtripMapLatLng center) {
                if (center != null) {
                    LocChooseActivity.this.searchAdapter.updatePois((List) null, -1, true, false);
                    LocChooseActivity.this.updateEmptyHint((List) null, (IMResultCallBack.ErrorCode) null, LocChooseActivity.this.searchNoResultView);
                    IMHttpClientManager.instance().cancelRequest(LocChooseActivity.this.searchRequest);
                    // 请求带关键字的nearby搜索，和输入框内容同步更新
                    LocChooseActivity.this.searchRequest = MapRequestHelper.searchNearbyPoi(center, LocChooseActivity.this.searchInput.getText().toString(), LocChooseActivity.this.currentCity, "", "", new IMResultCallBack<List<PoiItem>>() {
                        public void onResult(IMResultCallBack.ErrorCode code, List<PoiItem> pois, Exception error) {
                            this.handleResult(code, pois, error);
                        }

                        public void handleResult(final IMResultCallBack.ErrorCode code, final List<PoiItem> pois, Exception error) {
                            // If the input was emptied while the request ran, the result is
                            // dropped, so the list cleared by afterTextChanged stays empty.
                            if (LocChooseActivity.this.searchInput.getText().length() == 0) {
                                LogUtil.d("nativeLocation", "refreshSearchList result with input no text");
                            } else {
                                LocChooseActivity.this.searchRecyclerView.post(new Runnable() {
                                    public void run() {
                                        LocChooseActivity.this.searchAdapter.updatePois(pois, -1, true, false);
                                        LocChooseActivity.this.updateEmptyHint(pois, code, LocChooseActivity.this.searchNoResultView);
                                    }
                                });
                            }
                        }
                    });
                }

            }
        });
    }

    /**
     * With a map view the centre comes back through a callback. If the map returns no properties,
     * the callback never runs, so a pending search or send simply does nothing. Without a map view
     * it answers right away with currentLatLng, which may be null.
     */
    private void fetchMapCenter(final MapCenterCallback callback) {
        if (this.mapView != null) {
            this.mapView.getMapProperties(new OnMapPropertiesGetListener() {
                public void onMapPropertiesGet(CMapProperty property) {
                    if (null != property) {
                        CtripMapLatLng centerLatLng = property.getCenterLatLng();
                        // 非 WGS84 坐标统一转为 GCJ02
                        if (centerLatLng.getCoordinateType() != GeoType.WGS84) {
                            centerLatLng.convertGCJ02LatLng();
                        }

                        if (null != callback) {
                            callback.onCenterReady(centerLatLng);
                        }
                    }

                }
            });
        } else if (null != callback) {
            callback.onCenterReady(this.currentLatLng);
        }
    }

    private void moveMapTo(CtripMapLatLng latLng) {
        if (this.mapView != null) {
            this.mapView.setMapCenter(latLng);
        }
    }

    /**
     * Empties the keyword list and hides its no-result hint, leaving the list visible over the map
     * with its partly see-through background.
     */
    private void clearSearchResults() {
        this.searchAdapter.clear();
        this.searchNoResultView.setVisibility(View.GONE);
        this.searchRecyclerView.setBackgroundColor(1342177280);
    }

    /**
     * Swaps the title for the focused search input with the keyboard open, and shows the cancel
     * button and the result list. Each view is null-checked, so this is harmless before initViews
     * has run.
     */
    private void showSearchMode() {
        if (this.titleView != null) {
            this.titleView.setVisibility(View.GONE);
        }

        if (this.searchInput != null) {
            this.searchInput.setVisibility(View.VISIBLE);
            this.searchInput.requestFocus();
            InputMethodUtils.showSoftKeyboard(this.searchInput);
        }

        if (this.searchHintView != null) {
            this.searchHintView.setVisibility(View.GONE);
        }

        if (this.searchCancelView != null) {
            this.searchCancelView.setVisibility(View.VISIBLE);
        }

        if (this.searchView != null) {
            this.searchView.setBackgroundColor(-592138);
        }

        if (this.searchRecyclerView != null) {
            this.searchRecyclerView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Clearing the input with setText(null) also fires afterTextChanged with empty text, which
     * clears the keyword results before the list is hidden.
     */
    private void hideSearchMode() {
        if (this.titleView != null) {
            this.titleView.setVisibility(View.VISIBLE);
        }

        if (this.searchInput != null) {
            this.searchInput.setText((CharSequence) null);
            this.searchInput.setVisibility(View.GONE);
            InputMethodUtils.hideSoftKeyboard(this.searchInput);
        }

        if (this.searchHintView != null) {
            this.searchHintView.setVisibility(View.VISIBLE);
        }

        if (this.searchCancelView != null) {
            this.searchCancelView.setVisibility(View.GONE);
        }

        if (this.searchView != null) {
            this.searchView.setBackgroundColor(-592138);
        }

        if (this.searchRecyclerView != null) {
            this.searchRecyclerView.setVisibility(View.GONE);
        }

    }

    /**
     * Builds the message from the live map centre, not from the selected POI's own coordinates.
     * With withPoi true a selected POI is required; with false a bracketed location label fills
     * both name and address.
     */
    private void sendLocation(final boolean withPoi) {
        this.fetchMapCenter(new MapCenterCallback() {
            public void onCenterReady(CtripMapLatLng center) {
                try {
                    Map<String, Object> logData = new HashMap<>();
                    final JSONObject result = new JSONObject();
                    final JSONObject location = new JSONObject();
                    // A null centre is only possible on the no-map path, when currentLatLng is
                    // null. In that case a toast is shown and nothing is sent.
                    if (center == null) {
                        LogUtil.d("nativeLocation", "processSendClick mapCenter is null");
                        ChatCommonUtil.showToast(R.string.imkit_location_invalidate_info);
                    } else {
                        location.put("lng", center.getLongitude());
                        location.put("lat", center.getLatitude());
                        if (withPoi) {
                            // With no selection the user is asked to confirm. Confirming calls
                            // sendLocation(false), so the point is sent without POI details.
                            if (LocChooseActivity.this.poiAdapter == null || LocChooseActivity.this.poiAdapter.selectedPoi == null) {
                                LogUtil.d("nativeLocation", "processSendClick currentSelected is null");
                                LocChooseActivity.this.showSendConfirmDialog("imkit_location_noDetail", StringResUtil.getString2(R.string.imkit_location_no_info_send_confirm));
                                return;
                            }

                            location.put("poiname", LocChooseActivity.this.poiAdapter.selectedPoi.name);
                            location.put("address", LocChooseActivity.this.poiAdapter.selectedPoi.address);
                        } else {
                            location.put("poiname", String.format("[%s]", new Object[]{StringResUtil.getString2(ctrip.android.imlib.R.string.key_commons_main_label_message_center_location)}));
                            location.put("address", String.format("[%s]", new Object[]{StringResUtil.getString2(ctrip.android.imlib.R.string.key_commons_main_label_message_center_location)}));
                        }

                        // The centre type decides the "country" field and, below, how the
                        // thumbnail is made: WGS84 is treated as abroad and every other type as
                        // domestic.
                        location.put("country", center.getCoordinateType() == GeoType.WGS84 ? "国外" : "中国");
                        // Used only in the domestic thumbnail URL. GCJ02 maps to "gcj02ll" and any
                        // other non-WGS84 type to "bd09ll".
                        final String coordType = center.getCoordinateType() == GeoType.GCJ02 ? "gcj02ll" : "bd09ll";
                        // The abroad path fetches a static map image asynchronously behind the
                        // loading dialog. The broadcast, event-bus post and finish all run in its
                        // callback, whatever code it returns, and thumbUrl is stored as given.
                        if (center.getCoordinateType() == GeoType.WGS84) {
                            logData.put("location", "abroad");
                            LocChooseActivity.this.setLoading(true);
                            MapRequestHelper.loadStaticMap(center.getLatitude(), center.getLongitude(), new IMResultCallBack<String>() {
                                public void onResult(IMResultCallBack.ErrorCode code, String thumbUrl, Exception error) {
                                    this.handleResult(code, thumbUrl, error);
                                }

                                public void handleResult(IMResultCallBack.ErrorCode code, String thumbUrl, Exception error) {
                                    LocChooseActivity.this.setLoading(false);

                                    try {
                                        location.put("thumburl", thumbUrl);
                                        result.put("location", location);
                                    } catch (JSONException jsonException) {
                                        jsonException.printStackTrace();
                                    }

                                    Intent intent = new Intent();
                                    intent.setAction("CHAT_ACTION_LOCATION_INFO");
                                    intent.putExtra("location_info", result.toString());
                                    BaseContextUtil.getApplicationContext().sendBroadcast(intent);
                                    IMLocationParams params = JsonUtil.parse(location.toString(), IMLocationParams.class);
                                    EventBusManager.postOnUiThread(new LocationHolder(params));
                                    LocChooseActivity.this.finish();
                                }
                            });
                        } else {
                            logData.put("location", "domestic");
                            // The domestic thumbnail is built locally with no request. The centre
                            // serves as both the map centre and the marker position, at zoom 16.
                            location.put("thumburl", "https://api.map.baidu.com/staticimage/v2?ak=YOUR_BAIDU_MAP_AK&width=400&height=240&coordtype=" + coordType + "&center=" + center.getLongitude() + "," + center.getLatitude() + "&markers=" + center.getLongitude() + "," + center.getLatitude() + "&zoom=16&markerStyles=-1,http://static.example/platform/h5/service/map_address3.png");
                            result.put("location", location);
                            Intent intent = new Intent();
                            intent.setAction("CHAT_ACTION_LOCATION_INFO");
                            intent.putExtra("location_info", result.toString());
                            BaseContextUtil.getApplicationContext().sendBroadcast(intent);
                            IMLocationParams params = JsonUtil.parse(location.toString(), IMLocationParams.class);
                            EventBusManager.postOnUiThread(new LocationHolder(params));
                            LocChooseActivity.this.finish();
                        }

                        // Runs right after either branch starts, so on the abroad path the event
                        // is logged before the static map result arrives.
                        logData.put("type", LocChooseActivity.this.sourceType);
                        IMActionLogUtil.logCode("im_sendlocation", logData);
                    }
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }

            }
        });
    }

    /**
     * A null code means a request is in progress and shows the loading text. A non-empty list
     * hides the hint. An empty list with SUCCESS shows the no-POI text; any other code shows a
     * network-error text that depends on whether a network is available now.
     */
    private void updateEmptyHint(List<PoiItem> pois, IMResultCallBack.ErrorCode code, IMTextView hintView) {
        if (null == code) {
            String loadingText = StringResUtil.getString2(R.string.key_common_tip_hotelchat_loading);
            hintView.setText(loadingText);
            hintView.setVisibility(View.VISIBLE);
        } else if (null != pois && pois.size() != 0) {
            hintView.setVisibility(View.GONE);
        } else {
            String failText = Utils.isNetAvailable() ? StringResUtil.getString2(ctrip.android.imlib.R.string.key_common_network_error_try_later) : StringResUtil.getString2(R.string.imkit_location_get_failed_without_net);
            hintView.setText(code == IMResultCallBack.ErrorCode.SUCCESS ? StringResUtil.getString2(R.string.imkit_location_no_poi_result) : failText);
            hintView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Runs on the UI thread 500 ms later. It enables centre-change handling, recentres on
     * currentLatLng, marks it with the current-position icon and sends message 1 at once for the
     * first nearby search.
     */
    public void onMapLoaded() {
        // 延迟 500ms 后定位到当前点并刷新 POI 列表
        ThreadUtils.runOnUiThread(new Runnable() {
            public void run() {
                LocChooseActivity.this.mapLoaded = true;
                LogUtil.d("nativeLocation", "onMapLoaded - " + (LocChooseActivity.this.currentLatLng != null ? LocChooseActivity.this.currentLatLng.getLongitude() + "," + LocChooseActivity.this.currentLatLng.getLatitude() : ""));
                LocChooseActivity.this.moveMapTo(LocChooseActivity.this.currentLatLng);
                CtripMapMarkerModel marker = new CtripMapMarkerModel();
                marker.mCoordinate = LocChooseActivity.this.currentLatLng;
                marker.mType = CtripMapMarkerModel.MarkerType.ICON;
                marker.mIconType = CtripMapMarkerModel.MarkerIconType.CURRENT_POS;
                marker.mIconStyle = CtripMapMarkerModel.MarkerIconStyle.DEFAULT;
                LocChooseActivity.this.mapView.addMarker(marker, null);
                LocChooseActivity.this.uiHandler.sendEmptyMessage(1);
            }
        }, 500L);
    }

    public void onMapLoadFailed() {
    }

    public void onMapTouch(CtripMapLatLng latLng) {
    }

    public void onZoomChange(double zoom) {
    }

    /**
     * Each change drops any queued nearby search, so a drag with many changes ends in one search
     * 100 ms after the last change.
     */
    public void onMapCenterChange(CtripMapLatLng newCenter) {
        if (this.mapLoaded) {
            this.uiHandler.removeMessages(1);
            if (!this.skipRefresh) {
                LogUtil.d("nativeLocation", "onMapStatusChangeFinish : there's no need to refresh");
                this.skipRefresh = true;
            } else if (this.currentLatLng == null || newCenter == null || !(BaiduCoordinateConverter.distanceBetween(new CTIMLatLng(newCenter.getLatitude(), newCenter.getLongitude()), new CTIMLatLng(this.currentLatLng.getLatitude(), this.currentLatLng.getLongitude())) < 5.0D)) {
                this.currentLatLng = newCenter;

                LogUtil.d("nativeLocation", "onMapStatusChangeFinish - " + (currentLatLng != null ? currentLatLng.getLongitude() + "," + currentLatLng.getLatitude() : ""));
                this.uiHandler.sendEmptyMessageDelayed(1, 100L);
                this.sourceType = "slideposition";
            }
        }
    }

    /**
     * The send button always asks for POI details first; the version without POI details is
     * reached only through the confirm dialog.
     */
    @Override
    public void onClick(View view) {
        if (null != view) {
            int id = view.getId();
            if (id == ctrip.android.imlib.R.id.chat_back) {
                this.onBackPressed();
            } else if (id == ctrip.android.imlib.R.id.right_text) {
                this.sendLocation(true);
            } else if (id == R.id.location_search) {
                this.showSearchMode();
            } else if (id == R.id.location_search_cancel) {
                this.hideSearchMode();
            } else if (id == R.id.location_search_result) {
                this.hideSearchMode();
            }
        }

    }

    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }

    /**
     * Each keystroke cancels the queued keyword search and queues a new one 100 ms out. Typing "a"
     * then "ab" within 100 ms sends a single search for "ab". Empty text clears the results
     * instead.
     */
    public void afterTextChanged(Editable editable) {
        this.uiHandler.removeMessages(0);
        if (null != editable && editable.length() > 0) {
            this.searchRecyclerView.setBackgroundColor(-1);
            this.uiHandler.sendEmptyMessageDelayed(0, 100L);
        } else {
            this.clearSearchResults();
        }

    }

    /**
     * With the input empty, touching the result area leaves search mode and consumes the touch.
     * Once text exists the list handles touches normally.
     */
    public boolean onTouch(View view, MotionEvent event) {
        // 搜索界面,点击下部收起键盘并显示地图
        if (view.getId() == R.id.location_search_result && (null == this.searchInput || null == this.searchInput.getText() || this.searchInput.getText().length() <= 0)) {
            this.hideSearchMode();
            return true;
        } else {
            return false;
        }
    }

    /**
     * The dialog finishes the page only for the "imkit_location_fail" type, and both callers pass
     * that type.
     */
    private void showFailDialogAndExit(final String type, String message) {
        IMDialogHelper.showNotify(this, message, new IMDialogHelper.NotifyCallback() {
            public void onClick2() {
                if ("imkit_location_fail".equals(type)) {
                    LocChooseActivity.this.finish();
                }

            }
        });
    }

    /**
     * The left (cancel) button does nothing and leaves the page open. Only the
     * "imkit_location_noDetail" type triggers the send without POI details.
     */
    private void showSendConfirmDialog(final String type, String message) {
        IMDialogHelper.createDialog(this, message, null, StringResUtil.getString2(ctrip.android.imlib.R.string.key_im_servicechat_confirm), StringResUtil.getString2(ctrip.android.imlib.R.string.key_common_tip_hotelchat_cancel), new IMDialogHelper.MultiClickCallback() {
            public void onLeftClick2() {
            }

            public void onRightClick2() {
                if ("imkit_location_noDetail".equals(type)) {
                    LocChooseActivity.this.sendLocation(false);
                }

            }
        });
    }

    /**
     * Shows or hides the shared loading dialog for this activity; callers pair true and false
     * around locating and the static map request.
     */
    public void setLoading(boolean show) {
        IMLoadingManager.instance().refreshLoadingDialog(this, show);
    }

    /**
     * The map view gets lifecycle calls only once it exists. It stays null while locating or when
     * start-up exited early.
     */
    protected void onResume() {
        super.onResume();
        if (this.mapView != null) {
            this.mapView.onResume();
        }

    }

    protected void onPause() {
        super.onPause();
        if (this.mapView != null) {
            this.mapView.onPause();
        }

    }

    protected void onDestroy() {
        super.onDestroy();
        if (this.mapView != null) {
            this.mapView.onDestroy();
        }

    }

    /**
     * Every way out of this page goes through here, including dialogs and sending, so each one
     * plays the same exit animation.
     */
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.common_anim_splash_in, R.anim.common_anim_splash_out);
    }

    /**
     * Page identifier reported by BaseActivity for this screen.
     */
    public String generatePageCode() {
        return "IM_SelectLocation";
    }

    /**
     * Receives the map centre from fetchMapCenter. It may be null only when no map view exists and
     * currentLatLng is null.
     */
    public interface MapCenterCallback {
        void onCenterReady(CtripMapLatLng center);
    }

}
