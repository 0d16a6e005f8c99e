/* Stand-in for the host app's ctrip.android.location.CTLocationUtil (not part of this module): keeps the last known coordinate, taken from the system's LocationManager when the app may read it. */
package ctrip.android.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import ctrip.foundation.FoundationContextHolder;

public class CTLocationUtil {

    private static CTCoordinate2D cachedCoordinate;

    public static void setCachedCoordinate(CTCoordinate2D coordinate) {
        cachedCoordinate = coordinate;
    }

    /**
     * The last coordinate the app has cached, else the system's last known fix, else null.
     */
    public static CTCoordinate2D getCachedCoordinate() {
        if (cachedCoordinate != null) {
            return cachedCoordinate;
        }
        Context context = FoundationContextHolder.getContext();
        if (context == null) {
            return null;
        }
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    return new CTCoordinate2D(location.getLongitude(), location.getLatitude());
                }
            }
        } catch (SecurityException e) {
            // no location permission: no coordinate
        }
        return null;
    }

    /** Taiwan, by its bounding box (main island, Penghu and the islets off the east coast). */
    public static boolean isTaiwanLocation(CTCoordinate2D coordinate) {
        return coordinate != null && coordinate.longitude >= 119.3 && coordinate.longitude <= 122.3
                && coordinate.latitude >= 21.8 && coordinate.latitude <= 25.4;
    }

    /** Mainland China: China's bounding box without Taiwan, Hong Kong and Macau. */
    public static boolean isDemosticLocation(CTCoordinate2D coordinate) {
        if (coordinate == null || coordinate.longitude < 72.004 || coordinate.longitude > 137.8347
                || coordinate.latitude < 0.8293 || coordinate.latitude > 55.8271) {
            return false;
        }
        boolean hongKongOrMacau = coordinate.longitude >= 113.5 && coordinate.longitude <= 114.5
                && coordinate.latitude >= 22.1 && coordinate.latitude <= 22.6;
        return !isTaiwanLocation(coordinate) && !hongKongOrMacau;
    }

    /** The city of the last fix, when the locating service names one: the stand-in's fixes name none. */
    public static CTCtripCity getCachedCtripCity() {
        return null;
    }
}
