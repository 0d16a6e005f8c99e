package ctrip.android.imkit.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;
import java.util.concurrent.Callable;

import ctrip.android.chat.ChatTestSupport;
import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.ChatScreenSupport;
import ctrip.android.imkit.R;
import imserver.IMServer;
import imserver.ImStore;

/**
 * From a single chat: choosing a place (the position from Android's location service, the places the IM
 * server's nearby search finds) sends it as a location message; tapping a received location opens the show
 * screen on the Baidu map stand-in inside China and on the web map outside.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LocationMessageTest {

    private static final int LOCATION = 6;

    @Test
    public void choosePlaceNearbyAndSendIt() throws Exception {
        final IMServer server = ChatTestSupport.server();
        server.addPlace("People's Square", "120 Renmin Avenue", 31.2304, 121.4737);
        server.addPlace("Shanghai Museum", "201 Renmin Avenue", 31.2284, 121.4755);
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        // Android's part: the app may read the location, and the GPS has a fix near People's Square.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2300);
        fix.setLongitude(121.4740);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(fix);

        ChatActivity chat = ChatScreenSupport.openChat(app, ChatTestSupport.PARTNER);
        chat.findViewById(R.id.chat_btn_more).performClick();
        ChatScreenSupport.idle(300);
        chat.findViewById(R.id.chat_location).performClick();
        Activity picker = ChatScreenSupport.openStarted(chat);

        // The map is centred on the fix; the list starts with the address there, then the places nearest first.
        ChatScreenSupport.waitForText(picker, "Shanghai Museum");
        assertNotNull(ChatScreenSupport.findText(picker, "Map centre GCJ02 31.230000,121.474000"));
        RecyclerView pois = picker.findViewById(R.id.location_pois);
        assertEquals(3, pois.getAdapter().getItemCount());
        assertEquals("120 Renmin Avenue", ((TextView) pois.getChildAt(0).findViewById(R.id.poi_name)).getText().toString());
        assertEquals("People's Square", ((TextView) pois.getChildAt(1).findViewById(R.id.poi_name)).getText().toString());
        assertEquals("Shanghai Museum", ((TextView) pois.getChildAt(2).findViewById(R.id.poi_name)).getText().toString());

        pois.getChildAt(2).performClick();
        ChatScreenSupport.idle(300);
        picker.findViewById(ctrip.android.imlib.R.id.right_text).performClick();
        ChatScreenSupport.idle(300);
        assertTrue(picker.isFinishing());

        ChatScreenSupport.waitFor("the location message on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return lastLocation(server) != null;
            }
        });
        JSONObject body = JSONObject.parseObject(lastLocation(server).body);
        assertEquals("Shanghai Museum", body.getString("poiname"));
        assertEquals("201 Renmin Avenue", body.getString("address"));
        assertEquals(31.2284, body.getDoubleValue("lat"), 1e-6);
        assertEquals(121.4755, body.getDoubleValue("lng"), 1e-6);
        assertEquals("中国", body.getString("country"));
        ChatScreenSupport.waitForText(chat, "Shanghai Museum");
    }

    @Test
    public void receivedLocationInChinaShowsOnBaiduMap() throws Exception {
        Activity shown = openReceivedLocation("{\"lat\":31.2304,\"lng\":121.4737,\"poiname\":\"People's Square\","
                + "\"address\":\"120 Renmin Avenue\",\"country\":\"中国\",\"city\":\"Shanghai\",\"thumburl\":\"\",\"coordinateType\":\"0\"}",
                "People's Square");

        assertTrue(shown instanceof LocationShowActivity);
        ChatScreenSupport.idle(300);
        // The place's name in the info window over a marker at the place (GCJ02 to BD09 moves it about 700 m north-east).
        TextView info = shown.findViewById(R.id.info_detail);
        assertEquals("People's Square", info.getText().toString());
        assertTrue(info.isShown());
        String map = mapText(shown);
        assertTrue(map, map.contains("marker 31.2363"));
        assertTrue(map, map.contains(",121.4802"));
        assertTrue(map, map.contains("zoom 16.0"));
    }

    @Test
    public void receivedLocationAbroadShowsOnWebMap() throws Exception {
        Activity shown = openReceivedLocation("{\"lat\":48.8584,\"lng\":2.2945,\"poiname\":\"Eiffel Tower\","
                + "\"address\":\"Champ de Mars\",\"country\":\"国外\",\"city\":\"Paris\",\"thumburl\":\"\",\"coordinateType\":\"1\"}",
                "Eiffel Tower");

        // Outside China the map is a page in a web view; the page reads the marker from the "mapDAO" object.
        android.webkit.WebView web = shown.findViewById(R.id.map_google);
        assertNotNull(web);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("function addIMMarker"));
        MapDataDao dao = (MapDataDao) shadowOf(web).getJavascriptInterface("mapDAO");
        assertEquals(1, dao.getDataSize());
        assertTrue(dao.getItemName(0), dao.getItemName(0).contains(">Eiffel Tower<"));
        assertEquals(48.8584, dao.getItemLat(0), 1e-6);
        assertEquals(2.2945, dao.getItemLon(0), 1e-6);
        assertEquals(null, shown.findViewById(R.id.map_baidu));
    }

    /** Signs in, has the partner send a location, opens the chat and taps the location: returns the screen it opens. */
    private static Activity openReceivedLocation(String body, String name) throws Exception {
        Application app = ChatTestSupport.startSignedIn(ChatTestSupport.USER);
        ChatActivity chat = ChatScreenSupport.openChat(app, ChatTestSupport.PARTNER);
        ChatTestSupport.server().sendMessage(ChatTestSupport.PARTNER, ChatTestSupport.USER, false, LOCATION, body);
        View address = ChatScreenSupport.waitForText(chat, name);
        ((View) address.getParent()).findViewById(R.id.chat_location_image).performClick();
        return ChatScreenSupport.openStarted(chat);
    }

    private static ImStore.Msg lastLocation(IMServer server) {
        List<ImStore.Msg> messages = server.store().messages(ChatTestSupport.USER, ChatTestSupport.PARTNER, 0, Long.MAX_VALUE, 50);
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).msgType == LOCATION && ChatTestSupport.USER.equals(messages.get(i).from)) {
                return messages.get(i);
            }
        }
        return null;
    }

    private static String mapText(Activity activity) {
        View map = activity.findViewById(R.id.map_baidu);
        return String.valueOf(((TextView) ((android.view.ViewGroup) map).getChildAt(0)).getText());
    }
}
