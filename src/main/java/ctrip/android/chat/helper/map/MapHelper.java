/*
 * Connects the chat module's map requests to this app's screens. chooseLocation stores the
 * caller's callback and opens the picker. The picked place comes back as a LocationHolder event on
 * the event bus, and onEvent turns it into a MapModel and hands it to that callback once.
 * showLocation packs a MapModel into the Intent extras that LocShowActivity reads. Constructing a
 * helper also registers it on the event bus and, at most once per process, registers the location
 * broadcast receiver.
 */
package ctrip.android.chat.helper.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import ctrip.android.basebusiness.eventbus.CtripEventBus;
import ctrip.android.imbridge.callback.CTIMMapCallback;
import ctrip.android.imbridge.helper.CTIMMapHelper;
import ctrip.android.imbridge.model.ErrorCode;
import ctrip.android.imbridge.model.map.CTIMLatLng;
import ctrip.android.imbridge.model.map.MapModel;
import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.location.CTCoordinate2D;
import ctrip.android.location.CTCoordinateType;

import org.greenrobot.eventbus.Subscribe;

public class MapHelper extends CTIMMapHelper {
    /**
     * Pending picker callback. Only one is held, so a second chooseLocation before a result
     * replaces the first, and the callback is cleared after every event.
     */
    private CTIMMapCallback callback;
    private static boolean receiverRegistered = false;

    public MapHelper(Context context) {
        CtripEventBus.register(this);
        registerReceivers(context);
    }

    @Override
    public boolean supportLocationMessage() {
        return true;
    }

    @Override
    public void chooseLocation(Context context, CTIMMapCallback callback) {
        if (context != null) {
            // The callback is stored only when context is non-null, so a null context leaves any
            // earlier callback in place.
            this.callback = callback;
            Intent intent = new Intent(context, LocChooseActivity.class);
            context.startActivity(intent);
            if (context instanceof Activity) {
                ((Activity) context).overridePendingTransition(R.anim.common_anim_splash_in, R.anim.common_anim_splash_out);
            }

        }
    }

    @Override
    public void showLocation(Context context, MapModel location) {
        if (context != null && location != null && location.position != null) {
            Intent intent = new Intent(context, LocShowActivity.class);
            intent.putExtra("Latitude", location.position.latitude);
            intent.putExtra("Longitude", location.position.longitude);
            String addInfo = location.address;
            // A non-empty POI name takes priority over the street address as the marker title.
            if (!TextUtils.isEmpty(location.poiName)) {
                addInfo = location.poiName;
            }
            intent.putExtra("Address", addInfo);
            // The type's string form is what LocShowActivity compares against GCJ02.
            intent.putExtra("CooType", location.position.mLatLngType.getType());
            context.startActivity(intent);
            if (context instanceof Activity) {
                ((Activity) context).overridePendingTransition(R.anim.common_anim_splash_in, R.anim.common_anim_splash_out);
            }
        }
    }

    @Subscribe
    public void onEvent(final LocationHolder holder) {
        if (holder != null && holder.location != null && callback != null) {
            MapModel location = new MapModel();
            // 转换成 CTCoordinate2D, 判断是什么坐标系
            CTCoordinate2D coord = new CTCoordinate2D(holder.location.lng, holder.location.lat);
            location.country = holder.location.country;
            location.imageUrl = holder.location.thumburl;
            location.address = holder.location.address;
            location.city = holder.location.city;
            location.poiName = holder.location.poiname;
            // The stored type comes from how CTCoordinate2D classifies the point: GCJ02 stays
            // GCJ02, and every other classification becomes WGS84.
            location.position = new CTIMLatLng(holder.location.lat, holder.location.lng,
                    coord.coordinateType == CTCoordinateType.GCJ02 ? CTIMLatLng.LatLngType.GCJ02 : CTIMLatLng.LatLngType.WGS84);
            callback.onResult(ErrorCode.SUCCESS, location);
            callback = null;
        } else {
            // An event without a holder or location fails the pending callback. With no pending
            // callback, the event is ignored.
            if (callback != null) {
                callback.onResult(ErrorCode.FAILED, null);
            }
            callback = null;
        }
    }

    public static void registerReceivers(Context context) {
        if (!receiverRegistered) {
            try {
                LogUtil.d("Imkit Receivers Registered!");
                LocationSuccessReceiver locationReceiver = new LocationSuccessReceiver();
                IntentFilter locationFilter = new IntentFilter();
                locationFilter.addAction("ctrip.location.coordinate.success");
                context.registerReceiver(locationReceiver, locationFilter);
                // The flag is set only after registerReceiver succeeds, so a failed attempt is
                // retried on the next call.
                receiverRegistered = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
