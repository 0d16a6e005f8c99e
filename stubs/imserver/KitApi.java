/* Stand-in for the IM server (not part of this module): the HTTP JSON APIs that the UI kit (ctrip.android.imkit)
 * calls besides the IM library's: the message centre (10612 GetAppMessageMainList, SetAppMessagePreviewStatus,
 * ClearAppMessages, ClearAppAllMessages, DeleteAppMessages, getMainMsgList, deleteMsgService; 11679
 * clearUserAllUnreadMsgs), the public-account conversations (13500 getPubConversations, removePubConversation,
 * clearPubUnread) and the nearby-place search (12378 searchNearbyPOI), answered from what ImStore holds. */
package imserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import imserver.ImStore.AppMessage;
import imserver.ImStore.AppService;
import imserver.ImStore.Conv;
import imserver.ImStore.Msg;
import imserver.ImStore.Place;
import imserver.ImStore.User;

final class KitApi {

    private static final int POI_PAGE = 10;

    private KitApi() {
    }

    static void register(HttpApi api) {
        // message centre, v3: {ServiceMessages, NonServiceMessages, LastMessage}
        api.register("GetAppMessageMainList", KitApi::appMessageMainList);
        api.register("SetAppMessagePreviewStatus", call -> {
            call.store.setAppMessageStatus(call.requireUser().uid, call.body.getLongValue("TypeID"), msgIds(call.body), 0, "PREVIEWED");
            return new JSONObject();
        });
        api.register("ClearAppMessages", call -> {
            call.store.setAppMessageStatus(call.requireUser().uid, call.body.getLongValue("TypeID"), msgIds(call.body), 0, "DELETE");
            return new JSONObject();
        });
        api.register("ClearAppAllMessages", call -> { // all read, up to LastMessage when it is given
            JSONObject last = call.body.getJSONObject("LastMessage");
            call.store.setAppMessageStatus(call.requireUser().uid, 0, null, last != null ? last.getLongValue("PostTime") : 0, "READ");
            return new JSONObject();
        });
        api.register("DeleteAppMessages", call -> {
            call.store.setAppMessageStatus(call.requireUser().uid, call.body.getLongValue("TypeID"), null, 0, "DELETE");
            return new JSONObject();
        });
        // message centre, older lists: {MessageList, LastMessageList, ConfigList}
        api.register("getMainMsgList", KitApi::mainMsgList);
        api.register("deleteMsgService", call -> {
            call.store.setAppMessageStatus(call.requireUser().uid, call.body.getLongValue("MsgServiceID"), null,
                    soaTime(call.body.getString("Timestamp")), "DELETE");
            return new JSONObject();
        });
        api.register("clearUserAllUnreadMsgs", call -> {
            User me = call.requireUser();
            for (Conv c : call.store.conversations(me.uid)) call.server.markRead(me.uid, c.partnerId, c.lastMsgId);
            return new JSONObject();
        });
        // public accounts
        api.register("getPubConversations", call -> {
            User me = call.requireUser();
            JSONArray list = new JSONArray();
            for (Conv c : call.store.pubConversations(me.uid, call.body.getLongValue("lastTimestamp"))) {
                User pub = call.store.user(c.partnerId);
                Msg last = call.store.lastMessage(c);
                JSONObject j = obj("pubCode", pub.uid);
                j.put("name", pub.nickName);
                j.put("avatar", pub.avatar);
                j.put("bizType", pub.bizType != 0 ? pub.bizType : c.bizType);
                j.put("createTime", c.createAt);
                j.put("lastTimestamp", last != null ? c.lastTimestamp : 0);
                j.put("lastMessage", last != null ? last.body : "");
                j.put("unreadCount", call.store.unreadCount(c));
                j.put("showUnreadCnt", pub.showUnreadCnt);
                j.put("isBlock", c.isBlock);
                list.add(j);
            }
            return obj("conversations", list);
        });
        api.register("removePubConversation", call -> {
            String operator = call.body.getString("operatorCode");
            call.store.removeConversation(operator != null && !operator.isEmpty() ? operator : call.requireUser().uid,
                    call.body.getString("pubCode"));
            return new JSONObject();
        });
        api.register("clearPubUnread", call -> {
            User me = call.requireUser();
            for (Conv c : call.store.pubConversations(me.uid, 0)) call.store.markRead(me.uid, c.partnerId, c.lastMsgId);
            return new JSONObject();
        });
        api.register("12378/json/searchNearbyPOI", KitApi::nearbyPoi);
    }

    private static JSONObject appMessageMainList(SoaHandler.Call call) {
        User me = call.requireUser();
        List<AppMessage> all = call.store.appMessages(me.uid);
        JSONObject box = null;
        Map<Long, JSONObject> others = new LinkedHashMap<>(); // newest notice first
        for (AppMessage m : all) {
            AppService s = call.store.appService(m.typeId);
            boolean unread = "NEW".equals(m.status);
            if (s.isService) {
                if (!unread && !"PREVIEWED".equals(m.status)) continue; // the box shows the notices not yet read
                if (box == null) box = serviceMessage(s);
                add(box, call, m, unread);
            } else {
                JSONObject entry = others.get(s.typeId);
                if (entry == null) others.put(s.typeId, entry = serviceMessage(s));
                add(entry, call, m, unread);
            }
        }
        JSONObject result = new JSONObject();
        result.put("ServiceMessages", box);
        result.put("NonServiceMessages", new JSONArray(new ArrayList<>(others.values())));
        if (!all.isEmpty()) {
            JSONObject last = obj("PostTime", all.get(0).postTime);
            last.put("MsgID", String.valueOf(all.get(0).msgId));
            result.put("LastMessage", last);
        }
        return result;
    }

    private static JSONObject serviceMessage(AppService s) {
        JSONObject j = obj("typeID", s.typeId);
        j.put("Title", s.title);
        j.put("Icon", s.icon);
        j.put("UnreadCount", 0);
        j.put("UnreadCountNotificationTypeID", s.showUnreadCnt);
        j.put("NonUnreadText", "");
        j.put("Items", new JSONArray());
        return j;
    }

    private static void add(JSONObject entry, SoaHandler.Call call, AppMessage m, boolean unread) {
        AppService s = call.store.appService(m.typeId);
        JSONObject item = obj("MsgType", m.msgType);
        item.put("MsgID", String.valueOf(m.msgId));
        item.put("MsgServiceID", m.typeId);
        item.put("MsgServiceTitle", s.title);
        item.put("Title", m.title);
        item.put("Content", m.content);
        item.put("Icon", m.icon.isEmpty() ? s.icon : m.icon);
        item.put("RedirectUrl", m.redirectUrl);
        item.put("PostTime", m.postTime);
        item.put("BizType", m.bizType);
        item.put("Status", m.status);
        item.put("BatchCode", m.batchCode);
        entry.getJSONArray("Items").add(item);
        if (unread) entry.put("UnreadCount", entry.getIntValue("UnreadCount") + 1);
    }

    /** One entry per service (NewCount = its unread notices, Items newest first), and the newest unread notice. */
    private static JSONObject mainMsgList(SoaHandler.Call call) {
        User me = call.requireUser();
        Map<Long, JSONObject> services = new LinkedHashMap<>();
        JSONArray lastList = new JSONArray();
        for (AppMessage m : call.store.appMessages(me.uid)) {
            AppService s = call.store.appService(m.typeId);
            JSONObject entry = services.get(s.typeId);
            if (entry == null) {
                services.put(s.typeId, entry = obj("MsgServiceID", s.typeId));
                entry.put("MsgServiceTitle", s.title);
                entry.put("MsgServiceIcon", s.icon);
                entry.put("NewCount", 0);
                entry.put("Items", new JSONArray());
            }
            String postTime = "/Date(" + m.postTime + "-0000)/";
            JSONObject item = obj("MsgID", m.msgId);
            item.put("MsgType", m.msgType);
            item.put("Title", m.title);
            item.put("Content", m.content);
            item.put("RedirectUrl", m.redirectUrl);
            item.put("PostTime", postTime);
            item.put("BatchCode", m.batchCode);
            item.put("RequestID", "");
            item.put("BizType", m.bizType);
            entry.getJSONArray("Items").add(item);
            if (!"NEW".equals(m.status)) continue;
            entry.put("NewCount", entry.getIntValue("NewCount") + 1);
            if (lastList.isEmpty()) {
                JSONObject last = obj("MsgID", m.msgId);
                last.put("MsgServiceID", m.typeId);
                last.put("BizType", m.bizType);
                last.put("Title", m.title);
                last.put("Content", m.content);
                last.put("PostTime", postTime);
                lastList.add(last);
            }
        }
        JSONObject result = obj("MessageList", new JSONArray(new ArrayList<>(services.values())));
        result.put("LastMessageList", lastList);
        result.put("ConfigList", new JSONArray());
        return result;
    }

    /**
     * The held places within {@code radius} metres of the position that match the keyword, nearest first, a page
     * at a time (baiduPageNo, or the page number in gooleNextPageToken), and the position's address: the nearest
     * place's within 100 m, else the coordinates.
     */
    private static JSONObject nearbyPoi(SoaHandler.Call call) {
        JSONObject b = call.body;
        double lat = b.getDoubleValue("latitude"), lon = b.getDoubleValue("longitude");
        double radius = b.getDoubleValue("radius") > 0 ? b.getDoubleValue("radius") : 4000;
        String keyword = b.getString("keyword") == null ? "" : b.getString("keyword").trim().toLowerCase(Locale.ROOT);
        String token = b.getString("gooleNextPageToken");
        int page = token != null && token.matches("\\d+") ? Integer.parseInt(token) : Math.max(0, b.getIntValue("baiduPageNo"));
        List<Place> found = new ArrayList<>();
        Place nearest = null;
        for (Place p : call.store.places()) {
            double d = distance(lat, lon, p.lat, p.lon);
            if (d <= 100 && (nearest == null || d < distance(lat, lon, nearest.lat, nearest.lon))) nearest = p;
            if (d <= radius && (keyword.isEmpty() || p.name.toLowerCase(Locale.ROOT).contains(keyword)
                    || p.address.toLowerCase(Locale.ROOT).contains(keyword))) found.add(p);
        }
        found.sort(Comparator.comparingDouble(p -> distance(lat, lon, p.lat, p.lon)));
        JSONArray poiList = new JSONArray();
        for (int i = page * POI_PAGE; i < Math.min(found.size(), (page + 1) * POI_PAGE); i++) {
            Place p = found.get(i);
            JSONObject j = obj("lat", p.lat);
            j.put("lon", p.lon);
            j.put("placeId", p.id);
            j.put("name", p.name);
            j.put("formattedAddress", p.address);
            j.put("url", p.url);
            j.put("vicinity", p.address);
            poiList.add(j);
        }
        JSONObject current = obj("lat", lat);
        current.put("lon", lon);
        current.put("placeId", nearest != null ? nearest.id : "");
        current.put("formattedAddress", nearest != null ? nearest.address : String.format(Locale.ROOT, "%.5f, %.5f", lat, lon));
        current.put("vicinity", nearest != null ? nearest.name : "");
        JSONObject result = obj("currentAddress", current);
        result.put("poiList", poiList);
        result.put("haveNextPage", found.size() > (page + 1) * POI_PAGE);
        result.put("baiduPageNo", page);
        result.put("googleNextPageToken", "");
        return result;
    }

    /** Metres between two positions (haversine). */
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The ids of the request's Messages [{MsgID}]. */
    private static Set<Long> msgIds(JSONObject body) {
        Set<Long> ids = new HashSet<>();
        JSONArray messages = body.getJSONArray("Messages");
        for (int i = 0; messages != null && i < messages.size(); i++) {
            JSONObject m = messages.getJSONObject(i);
            if (m != null) ids.add(ImStore.parseLong(m.getString("MsgID")));
        }
        return ids;
    }

    /** Milliseconds from "/Date(ms-0000)/" or a plain number; 0 (any time) when there are none. */
    private static long soaTime(String s) {
        if (s == null) return 0;
        String digits = s.replaceAll("^\\D*(\\d+).*$", "$1");
        return digits.matches("\\d+") ? ImStore.parseLong(digits) : 0;
    }

    private static JSONObject obj(String key, Object value) {
        JSONObject j = new JSONObject();
        j.put(key, value);
        return j;
    }
}
