/* Stand-in for the host app's ctrip.android.reactnative.manager.CRNPluginManager (not part of this module): builds the status map a plug-in method answers a React Native call with. */
package ctrip.android.reactnative.manager;

import com.facebook.react.bridge.WritableNativeMap;

public class CRNPluginManager {

    public static WritableNativeMap buildSuccessMap(String url) {
        WritableNativeMap map = new WritableNativeMap();
        map.putString("url", url);
        map.putInt("status", 0);
        return map;
    }
}
