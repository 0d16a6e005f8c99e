/* Stand-in for the host app's locating service ctrip.android.location.CTLocationManager (not part of this module): takes one fix from Android's LocationManager (the last known one, else one update, 15 s at most), caches it, broadcasts it as "ctrip.location.coordinate.success" (extras latitude, longitude) and reports it; no city service is reached, so no city is reported. */
package ctrip.android.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class CTLocationManager {

    public static final String ACTION_COORDINATE_SUCCESS = "ctrip.location.coordinate.success";

    private static CTLocationManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private CTLocationManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized CTLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new CTLocationManager(context);
        }
        return instance;
    }

    public void startLocating(final CTLocationListener listener) {
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = manager == null ? null : manager.getProviders(true);
        if (providers == null || providers.isEmpty()) {
            listener.onLocationFail(CTLocation.CTLocationFailType.CTLocationFailTypeNotEnabled);
            return;
        }
        try {
            for (String provider : providers) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null) {
                    deliver(last, listener);
                    return;
                }
            }
            final LocationListener update = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    manager.removeUpdates(this);
                    handler.removeCallbacksAndMessages(this);
                    deliver(location, listener);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            manager.requestSingleUpdate(providers.get(0), update, Looper.getMainLooper());
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    manager.removeUpdates(update);
                    listener.onLocationFail(CTLocation.CTLocationFailType.CTLocationFailTypeTimeout);
                }
            }, update, android.os.SystemClock.uptimeMillis() + 15000);
        } catch (SecurityException e) {
            listener.onLocationFail(CTLocation.CTLocationFailType.CTLocationFailTypeNotEnabled);
        }
    }

    private void deliver(Location location, CTLocationListener listener) {
        CTCoordinate2D coordinate = new CTCoordinate2D(location.getLongitude(), location.getLatitude());
        CTLocationUtil.setCachedCoordinate(coordinate);
        context.sendBroadcast(new Intent(ACTION_COORDINATE_SUCCESS).setPackage(context.getPackageName())
                .putExtra("latitude", location.getLatitude()).putExtra("longitude", location.getLongitude()));
        listener.onCoordinateSuccess(coordinate);
    }
}
