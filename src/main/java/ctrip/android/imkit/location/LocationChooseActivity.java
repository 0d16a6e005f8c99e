/*
 * Lets the user pick a place on a map and send it into a chat. Setup starts from a cached or
 * default coordinate, or asks for fine-location permission and starts locating. It then shows a
 * Baidu native map for COMMON-type coordinates and a Google map inside a WebView for all other
 * types. Map moves, POI taps and typed keywords all feed one Handler, which debounces the nearby
 * and keyword POI requests that fill two lists. Sending reads the real map center, builds a
 * location JSON with a static-map thumbnail, broadcasts it, posts an event and closes the screen.
 */
package ctrip.android.imkit.location;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mapapi.map.MapFragment;
import com.baidu.mapapi.model.LatLng;

import ctrip.android.basebusiness.permission.CTPermissionHelper;
import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.location.base.CtripBaiduMapUtil;
import ctrip.android.imkit.location.base.CtripLatLng;
import ctrip.android.imkit.dependent.ChatStatusBarUtil;
import ctrip.android.imkit.manager.EventBusManager;
import ctrip.android.imkit.receiver.LocationSuccessReceiver;
import ctrip.android.imkit.service.IMKitServiceManager;
import ctrip.android.imkit.utils.Constants;
import ctrip.android.imkit.utils.InputMethodUtils;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.viewmodel.IMLocationParams;
import ctrip.android.imkit.viewmodel.events.SendLocationParamsEvent;
import ctrip.android.imkit.widget.FixedLinearLayoutManager;
import ctrip.android.imkit.widget.LoadingDialogFragment;
import ctrip.android.imkit.widget.RecyclerViewDecoration;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.ubt.CtripActionLogUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.JsonUtil;
import ctrip.android.location.CTCoordinate2D;
import ctrip.android.location.CTCtripCity;
import ctrip.android.location.CTLocation;
import ctrip.android.location.CTLocationListener;
import ctrip.android.location.CTLocationManager;
import ctrip.android.location.CTLocationUtil;
import ctrip.android.map.CtripMapLatLng;
import ctrip.android.view.h5.view.CtripWebView;
import ctrip.base.component.dialog.CtripDialogExchangeModel;
import ctrip.base.component.dialog.CtripDialogManager;
import ctrip.base.component.dialog.CtripDialogType;
import ctrip.business.map.CtripBaiduMapBaseActivity;
import ctrip.business.map.CtripBaiduMapParamModel;
import ctrip.business.map.GoogleJSMapHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own text watcher, click listener and touch listener, so onClick and onTouch
 * tell views apart by id. It also receives the dialog button callbacks, matched by tag.
 */
public class LocationChooseActivity extends CtripBaiduMapBaseActivity implements TextWatcher, View.OnClickListener, View.OnTouchListener {
    /**
     * These four statics belong to the class, not to one screen, so every instance shares them.
     * setServiceTag writes them, and the list adapter reads them for paging.
     */
    public static String KEY_WORD = "";//关键字
    public static int BAIDU_PAGE_NO = 0;//上一轮翻页页码
    public static String GOOGLE_TOKEN = "";
    public static boolean HAS_NEXT_PAGE = true;//是否可翻页

    private RecyclerView poiList;//周边搜索列表
    private RecyclerView searchList;//关键字搜索列表
    private POIListAdapter poiListAdapter;//周边搜索适配器
    private POIListAdapter searchListAdapter;//关键字搜索适配器
    private EditText searchInput;//搜索输入
    private CtripWebView h5WebView;
    private View back;//返回按钮
    private View titleView,send,cancel,searchLayout,searchTip;//标题，发送，取消，搜索区域，搜索提示
    private TextView poiResult,searchResult;//周边搜索、关键字搜索结果提示
    private MapDataDao mapDataDao;
    private LoadingDialogFragment loadingDialog;
    private GoogleJSMapHelper mapHelper;

    private boolean isJSAdded;//是否已添加js交互
    private boolean onMapLoaded;//是否地图加载成功
    private CtripLatLng currentCenter;//地图中心点
    private String currentCity;//城市
    /**
     * The two message codes for mainHandler. The same code is removed before it is re-sent, so
     * only the newest pending request of each kind survives.
     */
    private final int DELAY_REFRESH_SEARCH_LIST = 0;
    private final int DELAY_REFRESH_POI_LIST = 1;
    /**
     * Debounce window in milliseconds for both list refreshes.
     */
    private final int DEFAULT_DELAY = 100;

    /**
     * Compared with CtripBaiduMapUtil.getDistance in onMapStatusChangeFinish. A map move shorter
     * than this leaves currentCenter and the POI list unchanged.
     */
    private final int MIN_REFRESH_DISTENCE = 5;//触发刷新的最小距离（米）
    /**
     * Dialog tags. The matching button callback checks them, so the fail dialog closes the screen
     * and the no-detail dialog sends anyway.
     */
    private final String TAG_LOCATION_FAIL = "imkit_location_fail";
    private final String TAG_NO_DETAIL = "imkit_location_noDetail";

    public boolean needRefresh = true;//选择地点后跳过一次地图移动触发的刷新，跳过后重新赋值true

    /**
     * Starts as Baidu; internalInit sets the real choice from the coordinate type of
     * currentCenter.
     */
    private MapType currentMap = MapType.Baidu;
    /**
     * Each tag is returned by getNearbyPOI and passed to cancelRequest before the next request of
     * the same kind.
     */
    private String poiRequestTag, searchRequestTag;//接口标签，取消用

    /**
     * Set to selectposition, searchposition or slideposition by user actions, then logged as the
     * type field of im_sendlocation.
     */
    private String sendPositionType = "defaultposition";//用户发送地理位置行为类型

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any pending keyword search is dropped first. For example, typing a then b within 100 ms
        // sends one search, 100 ms after the b.
        mainHandler.removeMessages(DELAY_REFRESH_SEARCH_LIST);
        if (s != null && s.length() > 0) {
            //有文本时，展示列表
            searchList.setBackgroundColor(Color.WHITE);
            mainHandler.sendEmptyMessageDelayed(DELAY_REFRESH_SEARCH_LIST, DEFAULT_DELAY);
        } else {
            // Reached when the text is emptied, including by processCancelClick, which sets the
            // text to null.
            clearSearchList();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        if (id == R.id.chat_back) {
            onBackPressed();
        } else if (id == R.id.right_text) {
            // true means a POI must be selected; otherwise a confirm dialog is shown instead of
            // sending.
            processSendClick(true);
        } else if (id == R.id.location_search) {
            processSearchClick();
        } else if (id == R.id.location_search_cancel) {
            processCancelClick();
        } else if (id == R.id.location_search_result) {
            // The search result list uses this id, so tapping empty space in that list leaves
            // search mode.
            processCancelClick();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean result = false;
        // The touch is consumed only when the search box is empty. With text present it falls
        // through, so list rows stay tappable.
        if (v.getId() == R.id.location_search_result) {
            if (searchInput == null || searchInput.getText() == null || searchInput.getText().length() <= 0 ) {
                //点击并且无文本时关闭键盘并消失EditText
                processCancelClick();
                result = true;
            }
        }
        return result;
    }

    /**
     * The fail dialog's only button closes the screen, since nothing can be shown without a
     * location.
     */
    public void onSingleBtnClick(String tag) {
        if (TAG_LOCATION_FAIL.equals(tag)) finish();
    }

    public void onNegtiveBtnClick(String tag) {
    }

    public void onPositiveBtnClick(String tag) {
        // Confirming the no-detail dialog sends again with checkMore false, which uses placeholder
        // name and address.
        if (TAG_NO_DETAIL.equals(tag)) processSendClick(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs once per activity, because isJSAdded is then set, and only for the Google map.
        // h5WebView and mapHelper exist only after internalInit has chosen Google.
        if (currentMap == MapType.Google && h5WebView != null && !isJSAdded) {
            h5WebView.addJavascriptInterface(JsConsole.getInstance(), "console");
            //addJavascriptInterface之后需要重新load才生效
            POIInfo info = new POIInfo();
            if (currentCenter != null) {
                info.longitude = currentCenter.longitude;
                info.latitude = currentCenter.latitude;
            }
            List<POIInfo> data = Arrays.asList(info);
            mapDataDao = new MapDataDao(this, h5WebView, data, false);
            // The page reaches mapDataDao under the name mapDAO. Later centers are read from it by
            // getMapRealCenter and onMapStatusChangeFinish.
            h5WebView.addJavascriptInterface(mapDataDao, "mapDAO");
            h5WebView.loadDataWithBaseURL("", mapHelper.getMapHTML(), "text/html", "utf-8", "");
            // Google views use zoom 13 here and on POI taps, while the Baidu map starts at 16.
            mapDataDao.setMapCenterAndZoom(currentCenter.latitude, currentCenter.longitude, 13);
            isJSAdded = true;
        }
    }

    @Override
    protected void onDestroy() {
        // Drops pending debounced refreshes so none runs against a destroyed screen.
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void initObjects() {
        PageCode = "IM_SelectLocation";
        setContentView(R.layout.imkit_activity_location_choose);
        ChatStatusBarUtil.resumeStatusBarColor(this, Color.WHITE, true);
        back = findViewById(R.id.chat_back);
        back.setOnClickListener(this);

        // With no network, the single-button dialog is shown and its button finishes the activity,
        // so no map is built.
        if (!Utils.isNetAvailable()) {
            showSingleDialog(TAG_LOCATION_FAIL, "网络不给力，请稍后再试试吧");
        } else {
            // The cached coordinate is passed through getFormatCtripLatlng before conversion, so
            // its coordinate type is set before internalInit reads it.
            CTCoordinate2D coordinate2D = CTLocationUtil.getCachedCoordinate();
            LogUtil.d("nativeLocation", "getCached - " + (coordinate2D != null ? coordinate2D.longitude + "," + coordinate2D.latitude : ""));
            if (coordinate2D != null) {
                currentCenter = toCtripLatLng(LocationSuccessReceiver.getFormatCtripLatlng(coordinate2D.latitude, coordinate2D.longitude));
            } else {
                //功能进入，使用imlib默认定位信息
                currentCenter = toCtripLatLng(LocationSuccessReceiver.currentLocation);
            }
            //缓存城市
            CTCtripCity ctripCity = CTLocationUtil.getCachedCtripCity();
            // Only the first city entity is used. currentCity is passed to keyword searches.
            if (ctripCity != null && ctripCity.CityEntities != null && ctripCity.CityEntities.size() > 0 && ctripCity.CityEntities.get(0) != null) {
                currentCity = ctripCity.CityEntities.get(0).CityName;
            }

            // With no position known, fine location is requested. Granted starts locating; any
            // other result closes the screen. A permission error is only logged, and the screen
            // stays open with no map.
            if (currentCenter == null) {
                String[] permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
                CTPermissionHelper.requestPermissions(this, permissions, true, new CTPermissionHelper.CTPermissionCallback() {
                    @Override
                    public void onPermissionCallback(String[] permissionNames, CTPermissionHelper.PermissionResult[] permissionResults) {
                        // Empty or null result arrays are ignored, leaving the screen as it is.
                        if (permissionNames != null && permissionNames.length > 0 && permissionResults != null && permissionResults.length > 0) {
                            if (Manifest.permission.ACCESS_FINE_LOCATION.equalsIgnoreCase(permissionNames[0]) &&
                                    permissionResults[0].grantResult == PackageManager.PERMISSION_GRANTED) {

                                startLocating();
                            } else {
                                finish();
                            }
                        }
                    }

                    @Override
                    public void onPermissionsError(String errorMessage, String[] permissionNames, CTPermissionHelper.PermissionResult[] permissionResults) {
                        LogUtil.e("LocationChooseActivity", "request permission error:" + errorMessage);
                    }
                });
            } else {
                // A known center skips locating and builds the map views at once.
                internalInit();
            }
        }
    }

    private void startLocating() {
        // The loading dialog covers the locate call and is hidden on success or failure.
        refreshDialog(true);
        CTLocationManager.getInstance(this).startLocating(new CTLocationListener() {
            @Override
            public void onCoordinateSuccess(CTCoordinate2D coord) {
                refreshDialog(false);

                super.onCoordinateSuccess(coord);
                //更新位置
                currentCenter = toCtripLatLng(LocationSuccessReceiver.getFormatCtripLatlng(coord.latitude, coord.longitude));
                // internalInit must run first, because it chooses the map type and fills
                // mMapProperties and mMapView before setUpMapView is called.
                internalInit();
                setUpMapView();
            }

            @Override
            public void onLocationCtripCity(CTCtripCity ctripCity) {
                super.onLocationCtripCity(ctripCity);
                if (ctripCity != null && ctripCity.CityEntities != null && ctripCity.CityEntities.size() > 0
                        && ctripCity.CityEntities.get(0) != null) {
                    currentCity = ctripCity.CityEntities.get(0).CityName;
                }
            }

            @Override
            public void onLocationFail(CTLocation.CTLocationFailType type) {
                super.onLocationFail(type);
                refreshDialog(false);
                //定位失败
                if (type == CTLocation.CTLocationFailType.CTLocationFailTypeCoordinate || type == CTLocation.CTLocationFailType.CTLocationFailTypeNotEnabled ||
                        ((type == CTLocation.CTLocationFailType.CTLocationFailTypeTimeout) && currentCenter == null)) {
                    //无法获取位置信息时提示退出
                    showSingleDialog(TAG_LOCATION_FAIL, "获取当前位置失败");
                }
            }
        });
    }

    private static CtripLatLng toCtripLatLng(CtripMapLatLng latLng) {
        // Returns null for null input; otherwise it copies latitude, longitude and coordinate
        // type.
        return latLng == null ? null : new CtripLatLng(latLng.getLatitude(), latLng.getLongitude(), latLng.getCoordinateType());
    }

    //设置关键字和翻页参数，适配器类引用使用
    public static void setServiceTag(String keyWord, int pageNo, String googleToken, boolean hasNextPage) {
        KEY_WORD = keyWord;
        HAS_NEXT_PAGE = hasNextPage;
        if (hasNextPage) {
            BAIDU_PAGE_NO = pageNo;
            GOOGLE_TOKEN = googleToken;
        } else {
            BAIDU_PAGE_NO = 0;
            GOOGLE_TOKEN = "";
        }
    }

    @Override
    public void initView() {
    }

    /**
     * Reads currentCenter on its first line, so a center must be set before this runs. It fixes
     * the map type, logs entry, inflates one map view and wires both lists and the search bar.
     */
    private void internalInit() {
        //目前添加该日志类型，pageCode可在IM_SelectLocation找到，event可在im_enterlocation找到
        Map<String, Object> extDataMap = new HashMap<>();
        // A COMMON coordinate type is logged as domestic and gets the Baidu map; every other type
        // gets the Google WebView map.
        if (currentCenter.mCTLatLngType == CtripLatLng.CTLatLngType.COMMON) {
            //中国象限
            extDataMap.put("location", "domestic");
            currentMap = MapType.Baidu;
        } else {
            extDataMap.put("location", "abroad");
            currentMap = MapType.Google;
        }
        ctrip.android.imlib.sdk.ubt.CtripActionLogUtil.logCode("im_enterlocation", extDataMap);

        if (currentMap == MapType.Baidu) {
            //baidu
            mMapProperties = new CtripBaiduMapParamModel();
            mMapProperties.mNeedCompass = false;
            mMapProperties.mNeedMapPoi = true;
            mMapProperties.mNeedOverlookGestures = true;
            mMapProperties.mNeedRotateGestures = true;
            mMapProperties.mNeedScrollGestures = true;
            mMapProperties.mNeedZoomGestures = true;
            mMapProperties.mShowScale = false;
            mMapProperties.mShowZoomControls = true;
            mMapProperties.mZoom = 16;
            if (currentCenter != null) {
                mMapProperties.mTargetLatitude = currentCenter.latitude;
                mMapProperties.mTargetLongitude = currentCenter.longitude;
            }
            LogUtil.d("nativeLocation", "internalInit - " + (currentCenter != null ? currentCenter.longitude + "," + currentCenter.latitude : ""));
        }
        //搜索参数
        setServiceTag("", 0, "", true);

        //地图控件stub，按照map显示
        if (currentMap == MapType.Baidu) {
            ViewStub stub = (ViewStub) findViewById(R.id.map_stub_baidu);
            // Once inflated, a stub leaves the view tree, so findViewById returns null on a repeat
            // call and inflation is skipped.
            if (stub != null) stub.inflate();
            MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map_baidu);
            // mMapView comes from the inflated fragment; mBaiduMap, used by getMapRealCenter, is
            // not assigned in this class.
            mMapView = mapFragment.getMapView();
            findViewById(R.id.map_baidu_address).setVisibility(View.VISIBLE);
        } else if (currentMap == MapType.Google) {
            ViewStub stub = (ViewStub) findViewById(R.id.map_stub_google);
            if (stub != null) stub.inflate();
            h5WebView = (CtripWebView) findViewById(R.id.map_google);
            findViewById(R.id.map_google_address).setVisibility(View.VISIBLE);
            mapHelper = GoogleJSMapHelper.getInstance();
        }

        //周边搜索
        poiListAdapter = new POIListAdapter(this);
        poiList = (RecyclerView) findViewById(R.id.location_pois);
        poiList.setLayoutManager(new FixedLinearLayoutManager(this));
        RecyclerViewDecoration divider = new RecyclerViewDecoration();
        divider.setSize(1);
        divider.setColor(0xffdddddd);
        poiList.addItemDecoration(divider);
        poiList.setAdapter(poiListAdapter);
        poiListAdapter.setPoiClickListener(new POIListAdapter.POIClickListener() {
            @Override
            public void onClick(POIInfo poi, boolean fromSearch) {
                if (poi != null) {
                    poiListAdapter.updateSelection(poi);
                    //取消监听下一次刷新
                    needRefresh = false;
                    //移动地图
                    if (currentMap == MapType.Baidu) {
                        setMapCenter(new CtripLatLng(poi.latitude, poi.longitude, poi.from));
                    } else if (currentMap == MapType.Google) {
                        mapDataDao.setMapCenterAndZoom(poi.latitude, poi.longitude, 13);
                    }

                    sendPositionType = fromSearch ? "searchposition" : "selectposition";
                }
            }
        });

        //关键字搜索
        searchListAdapter = new POIListAdapter(this);
        searchList = (RecyclerView) findViewById(R.id.location_search_result);
        searchList.setLayoutManager(new FixedLinearLayoutManager(this));
        RecyclerViewDecoration divider1 = new RecyclerViewDecoration();
        divider1.setSize(1);
        divider1.setColor(0xffdddddd);
        searchList.addItemDecoration(divider1);
        searchList.setAdapter(searchListAdapter);
        searchListAdapter.setPoiClickListener(new POIListAdapter.POIClickListener() {
            @Override
            public void onClick(POIInfo poi, boolean fromSearch) {
                if (poi != null) {
                    refreshPoiList(new CtripLatLng(poi.latitude, poi.longitude, poi.from), poi.title, poi.subTitle);
                    processCancelClick();
                }
            }
        });

        titleView = findViewById(R.id.location_title);
        send = findViewById(R.id.right_text);
        cancel = findViewById(R.id.location_search_cancel);
        searchLayout = findViewById(R.id.location_search);
        searchTip = findViewById(R.id.location_search_hint);
        searchInput = (EditText) findViewById(R.id.location_search_input);
        poiResult = (TextView) findViewById(R.id.poi_no_result);
        searchResult = (TextView) findViewById(R.id.search_no_result);
        send.setOnClickListener(this);
        cancel.setOnClickListener(this);
        searchLayout.setOnClickListener(this);
        // Touches on the search list go to onTouch, which closes empty search mode.
        searchList.setOnTouchListener(this);
        searchInput.addTextChangedListener(this);

        ((TextView) findViewById(R.id.chat_title)).setText("位置");
    }

    //地图移动动作结束，执行搜索
    @Override
    public void onMapStatusChangeFinish() {
        super.onMapStatusChangeFinish();
        // Map moves before onMapLoaded are ignored, because onMapLoaded runs the first POI refresh
        // itself.
        if (onMapLoaded) {
            // This is a debounce. When a new refresh is queued, any pending POI refresh is dropped
            // and the new one runs after DEFAULT_DELAY ms. Of several far map moves within 100 ms,
            // only the last one sends a request.
            // A POI tap sets needRefresh to false before it moves the map, so the camera move it
            // causes must not reload the list it came from. The flag is used up by exactly one
            // map-move-finished event and then set back to true.
            if (!needRefresh) {
                LogUtil.d("nativeLocation", "onMapStatusChangeFinish : there's no need to refresh");
                mainHandler.removeMessages(DELAY_REFRESH_POI_LIST);
                needRefresh = true;
            } else {
                //发送消息
                CtripLatLng target;
                // The Baidu target is converted with convertBaiduToAmap; the Google center is read
                // as stored in mapDataDao.
                if (currentMap == MapType.Baidu)
                    target = CtripBaiduMapUtil.convertBaiduToAmap(mBaiduMap.getMapStatus().target);
                else
                    target = mapDataDao.getMapCenter();
                // Example: a 3 m drift is below MIN_REFRESH_DISTENCE and is ignored. An 80 m drag
                // replaces currentCenter, so the next comparison is measured from the new point.
                if (currentCenter == null || target == null || CtripBaiduMapUtil.getDistance(target, currentCenter) < MIN_REFRESH_DISTENCE) {
                    //距离过近不触发刷新
                } else {
                    //调用接口 最小间隔内有新的触发将处理消息队列，不在事件回调中直接触发
                    currentCenter = target;
                    LogUtil.d("nativeLocation", "onMapStatusChangeFinish - " + (currentCenter != null ? currentCenter.longitude + "," + currentCenter.latitude : ""));
                    mainHandler.removeMessages(DELAY_REFRESH_POI_LIST);
                    mainHandler.sendEmptyMessageDelayed(DELAY_REFRESH_POI_LIST, DEFAULT_DELAY);
                    //用户拖动了地图
                    sendPositionType = "slideposition";
                }
            }
        }
    }

    @Override
    public void onMapLoaded() {
        super.onMapLoaded();
        // Set before the first refresh, so later map moves in onMapStatusChangeFinish can queue
        // refreshes.
        onMapLoaded = true;
        setAllProperties();
        LogUtil.d("nativeLocation", "onMapLoaded - " + (currentCenter != null ? currentCenter.longitude + "," + currentCenter.latitude : ""));
        addDefaultLocateMarker(currentCenter, null);
        setMapCenter(currentCenter, false);
        //获取周边搜索
        mainHandler.sendEmptyMessage(DELAY_REFRESH_POI_LIST);
    }

    /**
     * Uses keyword mode only when both latlng and keyword are given. Otherwise all three arguments
     * are cleared and the real map center is searched; the Handler's call with null and empty
     * strings takes this path.
     */
    public void refreshPoiList(CtripLatLng latlng, String keyWord, String subTitle) {
        final boolean hasKeyWord;
        if (latlng == null || TextUtils.isEmpty(keyWord)) {
            hasKeyWord = false;
            keyWord = null;
            subTitle = null;
            latlng = null;
        } else {
            hasKeyWord = true;
        }
        // If the real center cannot be read, nothing is cleared or requested.
        if (latlng == null) latlng = getMapRealCenter();
        if (latlng != null) {
            // The list is emptied and a loading tip shown before the request, and the previous
            // nearby request is cancelled.
            poiListAdapter.setData(null, -1, true, false);
            setRefreshTip(null, null, poiResult);
            IMHttpClientManager.instance().cancelRequest(poiRequestTag);
            final boolean finalHasKeyWord = hasKeyWord;
            poiRequestTag = IMKitServiceManager.getNearbyPOI(latlng, "", "", keyWord, subTitle, new IMResultCallBack<List<POIInfo>>() {
                @Override
                public void onResult(IMResultCallBack.ErrorCode errorCode, List<POIInfo> data, Exception e) {
                    handleResult(errorCode, data, e);
                }

                public void handleResult(final IMResultCallBack.ErrorCode errorCode, final List<POIInfo> list, Exception e) {
                    // The callback may run off the UI thread, so list and tip updates are posted
                    // to the view.
                    poiList.post(new Runnable() {
                        @Override
                        public void run() {
                            poiListAdapter.setData(list, 0, true, finalHasKeyWord);//切换模式时，收起或展开详情
                            setRefreshTip(list, errorCode, poiResult);
                        }
                    });
                }
            });
        }
    }

    /**
     * Searches the text in the box around the real map center, limited to currentCity, with the
     * same clear, cancel and post steps as refreshPoiList.
     */
    private void refreshSearchList() {
        CtripLatLng latlng = getMapRealCenter();
        if (latlng != null) {
            searchListAdapter.setData(null, -1, true, false);
            setRefreshTip(null, null, searchResult);
            IMHttpClientManager.instance().cancelRequest(searchRequestTag);
            searchRequestTag = IMKitServiceManager.getNearbyPOI(latlng, searchInput.getText().toString(), currentCity, "", "", new IMResultCallBack<List<POIInfo>>() {
                @Override
                public void onResult(IMResultCallBack.ErrorCode errorCode, List<POIInfo> data, Exception e) {
                    handleResult(errorCode, data, e);
                }

                public void handleResult(final IMResultCallBack.ErrorCode errorCode, final List<POIInfo> results, Exception e) {
                    // If the box was emptied while the request was in flight, the result is
                    // dropped so a cleared list is not filled again.
                    if (searchInput.getText().length() == 0) {
                        LogUtil.d("nativeLocation", "refreshSearchList result with input no text");

                        return;
                    }
                    searchList.post(new Runnable() {
                        @Override
                        public void run() {
                            searchListAdapter.setData(results, -1, true, false);
                            setRefreshTip(results, errorCode, searchResult);
                        }
                    });
                }
            });
        }
    }

    private void clearSearchList() {
        searchListAdapter.clearData();
        searchResult.setVisibility(View.GONE);
        // The semi-transparent dark background dims the map while the search list is empty.
        searchList.setBackgroundColor(0x50000000);
    }

    private void processSearchClick() {
        // Enters search mode: the title and hint are hidden, and the input, cancel button and
        // result list are shown with the keyboard up.
        if (titleView != null) titleView.setVisibility(View.GONE);
        if (searchInput != null) {
            searchInput.setVisibility(View.VISIBLE);
            searchInput.requestFocus();
            InputMethodUtils.showSoftKeyboard(searchInput);
        }
        if (searchTip != null) searchTip.setVisibility(View.GONE);
        if (cancel != null) cancel.setVisibility(View.VISIBLE);
        if (searchLayout != null) searchLayout.setBackgroundColor(0xfff6f6f6);
        if (searchList != null) searchList.setVisibility(View.VISIBLE);
    }

    private void processCancelClick() {
        if (titleView != null) titleView.setVisibility(View.VISIBLE);
        if (searchInput != null) {
            // Setting null text fires afterTextChanged, which removes any pending search and
            // clears the result list.
            searchInput.setText(null);
            searchInput.setVisibility(View.GONE);
            InputMethodUtils.hideSoftKeyboard(searchInput);
        }
        if (searchTip != null) searchTip.setVisibility(View.VISIBLE);
        if (cancel != null) cancel.setVisibility(View.GONE);
        if (searchLayout != null) searchLayout.setBackgroundColor(0xfff6f6f6);
        if (searchList != null) searchList.setVisibility(View.GONE);
    }

    /**
     * Builds the location JSON from the real map center. A GPS-type center fetches a Google static
     * map first and finishes in the callback. Any other type builds a Baidu static image URL and
     * finishes right away.
     */
    private void processSendClick(boolean checkMore) {
        try {
            Map<String, Object> extDataMap = new HashMap<>();
            final JSONObject data = new JSONObject();
            final JSONObject location = new JSONObject();
            CtripLatLng mapCenter = getMapRealCenter();
            // A null center shows a toast and sends nothing.
            if (mapCenter == null) {
                LogUtil.d("nativeLocation", "processSendClick mapCenter is null");
                ChatCommonUtil.showToast("无效的位置信息");
            } else {
                location.put("lng", mapCenter.longitude);
                location.put("lat", mapCenter.latitude);
                // Sending from the title button needs a selected POI for name and address;
                // otherwise the no-detail dialog is shown and the method returns.
                if (checkMore) {
                    if (poiListAdapter == null || poiListAdapter.currentSelected == null) {
                        LogUtil.d("nativeLocation", "processSendClick currentSelected is null");
                        showDoubleDialog(TAG_NO_DETAIL, "选择的地点无位置信息，是否继续发送");
                        return;
                    } else {
                        location.put("poiname", poiListAdapter.currentSelected.title);
                        location.put("address", poiListAdapter.currentSelected.subTitle);
                    }
                } else {
                    location.put("poiname", "[位置]");
                    location.put("address", "[位置]");
                }
                //国家
                location.put("country", mapCenter.mCTLatLngType == CtripLatLng.CTLatLngType.GPS ? "国外" : "中国");
                //百度静态图坐标类型
                String coordtype = mapCenter.mCTLatLngType == CtripLatLng.CTLatLngType.COMMON ? "gcj02ll" : "bd09ll";
                if (mapCenter.mCTLatLngType == CtripLatLng.CTLatLngType.GPS) {
                    //国外
                    extDataMap.put("location", "abroad");
                    // The loading dialog stays up until the static map callback returns. The
                    // callback adds the URL whatever errorCode is, then broadcasts, posts the
                    // event and finishes.
                    refreshDialog(true);
                    IMKitServiceManager.getGoogleStaticMap(mapCenter.latitude, mapCenter.longitude, new IMResultCallBack<String>() {
                        @Override
                        public void onResult(IMResultCallBack.ErrorCode errorCode, String data, Exception e) {
                            handleResult(errorCode, data, e);
                        }

                        public void handleResult(IMResultCallBack.ErrorCode errorCode, String url, Exception e) {
                            refreshDialog(false);
                            try {
                                location.put("thumburl", url);
                                data.put("location", location);
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            // The same payload goes out twice: as a broadcast JSON string under
                            // location_info, and as an IMLocationParams parsed from the location
                            // object and posted on the UI thread.
                            Intent intent = new Intent();
                            intent.setAction("CHAT_ACTION_LOCATION_INFO");
                            intent.putExtra("location_info", data.toString());
                            BaseContextUtil.getApplicationContext().sendBroadcast(intent);
                            IMLocationParams locationParams = JsonUtil.parse(location.toString(), IMLocationParams.class);
                            EventBusManager.postOnUiThread(new SendLocationParamsEvent(locationParams));
                            finish();
                        }
                    });
                } else {
                    //国内
                    extDataMap.put("location", "domestic");
                    // The thumbnail URL uses the center as both map center and marker, at zoom 16,
                    // with the coordinate type chosen above.
                    location.put("thumburl", "https://api.map.baidu.com/staticimage/v2?ak=YOUR_BAIDU_MAP_AK&width=400&height=240&coordtype=" + coordtype + "&center=" + mapCenter.longitude + "," + mapCenter.latitude + "&markers=" + mapCenter.longitude + "," + mapCenter.latitude + "&zoom=16&markerStyles=-1,http://images.example/platform/h5/service/map_address3.png");
                    data.put("location", location);
                    Intent intent = new Intent();
                    intent.setAction("CHAT_ACTION_LOCATION_INFO");
                    intent.putExtra("location_info", data.toString());
                    BaseContextUtil.getApplicationContext().sendBroadcast(intent);
                    IMLocationParams locationParams = JsonUtil.parse(location.toString(), IMLocationParams.class);
                    EventBusManager.postOnUiThread(new SendLocationParamsEvent(locationParams));
                    finish();
                }

                //增加参数，目前添加该日志类型，pageCode可在IM_SelectLocation找到，event可在im_sendlocation找到
                extDataMap.put("type", sendPositionType);
                ctrip.android.imlib.sdk.ubt.CtripActionLogUtil.logCode("im_sendlocation", extDataMap);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * For Baidu, the map target is converted. For Google, the stored center is converted GPS to
     * Baidu to the final type, and the raw center is kept. If the converted point is domestic and
     * not in Taiwan, it is returned. Otherwise the raw coordinates are returned tagged GPS; null
     * if either point is missing.
     */
    private CtripLatLng getMapRealCenter() {
        CtripLatLng mapCenter;
        LatLng baiduMapCenter = null;
        if (currentMap == MapType.Baidu) {
            baiduMapCenter = mBaiduMap.getMapStatus().target;
            mapCenter = CtripBaiduMapUtil.convertBaiduToAmap(baiduMapCenter);
        } else {
            if (mapDataDao != null && mapDataDao.getMapCenter() != null) {
                mapCenter = mapDataDao.getMapCenter();
                mapCenter = CtripBaiduMapUtil.convertBaiduToAmap(CtripBaiduMapUtil.convertGPSToBaidu(mapCenter));
                baiduMapCenter = new LatLng(mapDataDao.getMapCenter().latitude, mapDataDao.getMapCenter().longitude);
            } else {
                mapCenter = null;
            }
        }
        if (baiduMapCenter != null && mapCenter != null) {
            CTCoordinate2D coord = new CTCoordinate2D(mapCenter.longitude, mapCenter.latitude);
            if (CTLocationUtil.isDemosticLocation(coord) && !CTLocationUtil.isTaiwanLocation(coord)) {
                LogUtil.d("nativeLocation", "国内 ： " + mapCenter.longitude + "," + mapCenter.latitude);
            } else {
                LogUtil.d("nativeLocation", "国外 ： " + baiduMapCenter.longitude + "," + baiduMapCenter.latitude);
                mapCenter = new CtripLatLng(baiduMapCenter.latitude, baiduMapCenter.longitude, CtripLatLng.CTLatLngType.GPS);
            }
        } else {
            mapCenter = null;
        }

        return mapCenter;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back while the search box is visible only leaves search mode and consumes the
                // key.
                if (searchInput != null && searchInput.getVisibility() == View.VISIBLE) {
                    processCancelClick();
                } else {
                    return super.onKeyDown(keyCode, event);
                }
                return true;//不再继续执行
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * One loading dialog is created on first show and reused, so repeated shows do not stack
     * dialogs. Any exception from showing or dismissing is printed and ignored.
     */
    public void refreshDialog(boolean show) {
        try {
            if (show) {
                LogUtil.d("nativeLocation", "showDialog");
                if (loadingDialog == null) {
                    loadingDialog = new LoadingDialogFragment(this);
                    loadingDialog.setCancelable(true);
                }
                loadingDialog.show();
            } else {
                LogUtil.d("nativeLocation", "hideDialog");
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //显示列表加载状态提示
    private void setRefreshTip(List result, IMResultCallBack.ErrorCode errCode, TextView tipView) {
        if (errCode == null) {
            tipView.setText("加载中...");
            tipView.setVisibility(View.VISIBLE);
        } else if (result != null && result.size() != 0) {
            tipView.setVisibility(View.GONE);
        } else {
            String content;
            if (Utils.isNetAvailable()) {
                content = "加载未成功，稍后再试";
            } else {
                content = "获取位置信息失败，请检查网络设置";
            }
            tipView.setText(errCode == IMResultCallBack.ErrorCode.SUCCESS ? "暂无搜索结果" : content);
            tipView.setVisibility(View.VISIBLE);
        }
    }

    //单按钮提示框
    private void showSingleDialog(String tag, String content) {
        // Its tag comes back through onSingleBtnClick, where TAG_LOCATION_FAIL closes the screen.
        CtripDialogExchangeModel.CtripDialogExchangeModelBuilder builder = new CtripDialogExchangeModel.CtripDialogExchangeModelBuilder(
                CtripDialogType.SINGLE, tag);
        builder.setBackable(false).setSpaceable(false);
        builder.setDialogContext(content);
        builder.setSingleText("确定");

        CtripDialogManager.showDialogFragment(getSupportFragmentManager(), builder.creat(), null, this);
    }

    //详情信息为空的提示框
    private void showDoubleDialog(String tag, String content) {
        // Two-button confirm. Its tag reaches onPositiveBtnClick or onNegtiveBtnClick, and the
        // negative handler does nothing.
        CtripDialogExchangeModel.CtripDialogExchangeModelBuilder builder = new CtripDialogExchangeModel.CtripDialogExchangeModelBuilder(
                CtripDialogType.EXCUTE, tag);
        builder.setBackable(false).setSpaceable(false);
        builder.setDialogContext(content);
        builder.setNegativeText("取消");
        builder.setPostiveText("确定");
        CtripDialogManager.showDialogFragment(getSupportFragmentManager(), builder.creat(), null, this);
    }


    /**
     * Built with the no-argument constructor, so it runs on the thread that creates the activity.
     * Both refresh kinds go through it, so removeMessages can cancel a queued refresh.
     */
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DELAY_REFRESH_SEARCH_LIST:
                    refreshSearchList();
                    break;
                case DELAY_REFRESH_POI_LIST:
                    // Null location and an empty keyword select the plain nearby search around the
                    // real map center.
                    refreshPoiList(null, "", "");
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
