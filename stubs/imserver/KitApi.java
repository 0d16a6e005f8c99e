/* Stand-in for the IM server (not part of this module): the HTTP JSON APIs that the UI kit (ctrip.android.imkit)
 * calls besides the IM library's: the message centre (10612 GetAppMessageMainList, SetAppMessagePreviewStatus,
 * ClearAppMessages, ClearAppAllMessages, DeleteAppMessages, getMainMsgList, deleteMsgService; 11679
 * clearUserAllUnreadMsgs), the public-account conversations (13500 getPubConversations, removePubConversation,
 * clearPubUnread), the nearby-place search (12378 searchNearbyPOI), nick names (13213 getRecommendNickName,
 * submitNickName), the operators' status (getChatPartnerStatus), car-chat tips (11036 imWords), page translation
 * (11679 batchTranslateByMsgIds), the coupon push switch (11679 getMarketingStatus, changeMarketingStatus), coupons
 * (13500 receiveCoupon) and the static map of a point (12901 getSignatureUrl, with a generated PNG served under
 * /files/), answered from what ImStore holds.
 * There is no translation engine here: a "translation" is the original text marked with the target language,
 * "[<target>] <text>". */
package imserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import imserver.ImStore.AppMessage;
import imserver.ImStore.AppService;
import imserver.ImStore.Conv;
import imserver.ImStore.Msg;
import imserver.ImStore.Place;
import imserver.ImStore.User;

final class KitApi {

    private static final int POI_PAGE = 10;
    private static final int NICK_MIN = 4, NICK_MAX = 30;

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
        api.register("13213/json/getRecommendNickName", KitApi::recommendNickNames);
        api.register("13213/json/submitNickName", KitApi::submitNickName);
        api.register("getChatPartnerStatus", KitApi::partnerStatus);
        api.register("11036/json/imWords", call -> {
            JSONArray words = new JSONArray();
            List<String[]> all = call.store.imWords();
            for (int i = 0; i < all.size(); i++) {
                JSONObject w = obj("Sequence", i);
                w.put("wordTag", all.get(i)[0]);
                w.put("wordInfo", all.get(i)[1]);
                words.add(w);
            }
            return obj("winfos", words);
        });
        api.register("11679/json/batchTranslateByMsgIds", KitApi::translate);
        api.register("11679/json/getMarketingStatus", call -> {
            User me = call.requireUser();
            String groupId = call.body.getString("groupId"), hotelId = call.body.getString("hotelId");
            String[] switchStatus = call.store.marketingStatus(me.uid, groupId, hotelId);
            JSONObject result = obj("groupId", groupId);
            result.put("hotelId", hotelId);
            result.put("bizType", switchStatus[1]);
            result.put("switchStatus", Integer.parseInt(switchStatus[0]));
            result.put("status", status(0, ""));
            return result;
        });
        api.register("11679/json/changeMarketingStatus", call -> {
            User me = call.requireUser();
            String groupId = call.body.getString("groupId");
            int switchStatus = call.body.getIntValue("switchStatus");
            if (groupId == null || groupId.isEmpty()) return obj("status", status(2, "no groupId"));
            if (switchStatus != 0 && switchStatus != 1) return obj("status", status(1, "switchStatus is 0 or 1"));
            call.store.setMarketingStatus(me.uid, groupId, call.body.getString("hotelId"), switchStatus, call.body.getString("bizType"));
            return obj("status", status(0, ""));
        });
        api.register("13500/json/receiveCoupon", call -> { // code 0: received now; 111: received before
            User me = call.requireUser();
            String couponId = call.body.getString("promotionID");
            if (couponId == null || couponId.isEmpty()) throw new IllegalArgumentException("no promotionID");
            boolean first = call.store.receiveCoupon(me.uid, couponId);
            JSONObject result = obj("code", first ? 0 : 111);
            result.put("couponID", couponId);
            result.put("couponCode", couponId + "-" + me.uid);
            result.put("message", first ? "Coupon received" : "Coupon already received");
            result.put("status", status(0, ""));
            return result;
        });
        api.register("12901/json/getSignatureUrl", KitApi::staticMap);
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
            String postTime = soaDate(m.postTime, call.store.timeZone);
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

    /** "/Date(ms+hhmm)/": the time and the offset that the zone has then, e.g. "/Date(1600000000000+0800)/". */
    private static String soaDate(long ms, TimeZone zone) {
        int minutes = zone.getOffset(ms) / 60000;
        return String.format(Locale.ROOT, "/Date(%d%c%02d%02d)/", ms, minutes < 0 ? '-' : '+', Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }

    /** Milliseconds from "/Date(ms+hhmm)/" or a plain number; 0 (any time) when there are none. */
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

    /**
     * Up to {@code size} nick names made from the user's name (only letters, digits, CJK, "_" and "-" kept) with
     * a number, none held by another user.
     */
    private static JSONObject recommendNickNames(SoaHandler.Call call) {
        User me = call.requireUser();
        int size = Math.max(1, Math.min(50, call.body.getIntValue("size") > 0 ? call.body.getIntValue("size") : 10));
        String base = me.nickName == null ? "" : me.nickName.replaceAll("[^A-Za-z0-9_\\-\u4E00-\u9FA5]", "");
        if (base.isEmpty()) base = me.uid.replaceAll("[^A-Za-z0-9_\\-]", "");
        if (base.length() > NICK_MAX / 2 - 5) base = base.substring(0, NICK_MAX / 2 - 5);
        Random random = new Random(me.uid.hashCode());
        Set<String> names = new LinkedHashSet<>();
        for (int tries = 0; names.size() < size && tries < size * 20; tries++) {
            String nick = base + "_" + (1000 + random.nextInt(9000));
            if (!nick.equals(me.nickName) && call.store.userByNickName(nick, me.uid) == null) names.add(nick);
        }
        return obj("nickNameList", new JSONArray(new ArrayList<>(names)));
    }

    /**
     * Sets the user's nick name. reasonCode 0: done; 1: a character other than letters, digits, CJK, "_", "-";
     * 2: not 4-30 long (a CJK character counts 2); 3: another user has it.
     */
    private static JSONObject submitNickName(SoaHandler.Call call) {
        User me = call.requireUser();
        String nick = call.body.getString("nickName") == null ? "" : call.body.getString("nickName").trim();
        int length = 0;
        for (char ch : nick.toCharArray()) {
            if (ch >= '\u4E00' && ch <= '\u9FA5') length += 2;
            else if (Character.isLetterOrDigit(ch) && ch < 128 || ch == '_' || ch == '-') length += 1;
            else return reason(1, "Only letters, digits, Chinese characters, \"-\" and \"_\"");
        }
        if (length < NICK_MIN || length > NICK_MAX) return reason(2, "Enter 4-30 characters");
        synchronized (call.store) {
            if (call.store.userByNickName(nick, me.uid) != null) return reason(3, "This nickname is taken");
            me.nickName = nick;
        }
        return reason(0, "");
    }

    /** The status of each operator the user chats with: its set status, else ONLINE/OFFLINE by its XMPP sign-in. */
    private static JSONObject partnerStatus(SoaHandler.Call call) {
        User me = call.requireUser();
        JSONArray list = new JSONArray();
        for (Conv c : call.store.conversations(me.uid)) {
            User op = "groupchat".equals(c.type) ? null : call.store.user(c.partnerId);
            if (op == null || op.opIdentity.isEmpty()) continue;
            JSONObject status = obj("status", !op.opStatus.isEmpty() ? op.opStatus : call.server.online(op.uid) ? "ONLINE" : "OFFLINE");
            status.put("identity", op.opIdentity);
            JSONObject entry = obj("partnerId", op.uid);
            entry.put("status", status);
            list.add(entry);
        }
        return obj("statusList", list);
    }

    /** The user's messages by id, their text marked with the target language; messages without text are left out. */
    private static JSONObject translate(SoaHandler.Call call) {
        User me = call.requireUser();
        String target = call.body.getString("target") == null || call.body.getString("target").isEmpty() ? "AUTO" : call.body.getString("target");
        JSONArray ids = call.body.getJSONArray("messageIdList");
        JSONArray list = new JSONArray();
        for (int i = 0; ids != null && i < ids.size(); i++) {
            Msg m = call.store.message(ImStore.parseLong(ids.getString(i)));
            if (m == null || m.deletedFor.contains(me.uid) || !call.store.participants(m).contains(me.uid)) continue;
            String body = translated(m, "[" + target + "] ");
            if (body == null) continue;
            JSONObject j = ImApi.message(call, me.uid, m);
            j.put("messageBody", body);
            j.put("partner", m.isGroup() || m.from.equals(me.uid) ? m.partnerId : m.from);
            j.put("type", m.chatType);
            j.put("subject", "");
            list.add(j);
        }
        JSONObject result = obj("translateMessageList", list);
        result.put("supplier", "imserver");
        result.put("status", status(0, ""));
        return result;
    }

    /** The body with its text (text: all; remind: content; custom: title and content) tagged, or null. */
    private static String translated(Msg m, String tag) {
        if (m.msgType == ImStore.TEXT) return tag + m.body;
        if (m.msgType != AiApi.CUSTOM && m.msgType != 9) return null;
        try {
            JSONObject json = JSON.parseObject(m.body);
            boolean any = false;
            for (String key : new String[]{"title", "content"}) {
                if (json.get(key) instanceof String && !json.getString(key).isEmpty() && (m.msgType == AiApi.CUSTOM || key.equals("content"))) {
                    json.put(key, tag + json.getString(key));
                    any = true;
                }
            }
            return any ? json.toJSONString() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The URL of the static map asked for in staticUrl ("/maps/api/staticmap?size=WxH&center=LAT,LNG&..."): a
     * generated PNG of that size, a plain map-coloured ground with the marker at the centre. statusCode 400 when
     * the path is no static map or has no centre.
     */
    private static JSONObject staticMap(SoaHandler.Call call) throws IOException {
        String staticUrl = call.body.getString("staticUrl");
        String center = param(staticUrl, "center");
        if (staticUrl == null || !staticUrl.startsWith("/maps/api/staticmap?")
                || center == null || !center.matches("-?[\\d.]+,-?[\\d.]+")) {
            JSONObject result = obj("statusCode", 400);
            result.put("signatureUrl", "");
            return result;
        }
        String size = param(staticUrl, "size");
        int w = 400, h = 240;
        if (size != null && size.matches("\\d{1,4}x\\d{1,4}")) {
            w = Math.max(1, Math.min(1024, Integer.parseInt(size.split("x")[0])));
            h = Math.max(1, Math.min(1024, Integer.parseInt(size.split("x")[1])));
        }
        String name = "staticmap-" + Integer.toHexString(staticUrl.hashCode()) + ".png";
        JSONObject result = obj("statusCode", 200);
        result.put("signatureUrl", call.server.http().putFile(name, "image/png", png(w, h)));
        return result;
    }

    private static String param(String url, String name) throws UnsupportedEncodingException {
        if (url == null || url.indexOf('?') < 0) return null;
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
        }
        return null;
    }

    /** A w x h RGB PNG: light ground, a red marker with a dark edge at the centre. */
    private static byte[] png(int w, int h) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0); // no filter
            for (int x = 0; x < w; x++) {
                int dx = Math.abs(x - w / 2), dy = Math.abs(y - h / 2), d = Math.max(dx, dy);
                int rgb = d <= 5 ? 0xE53935 : d <= 7 ? 0x5D1A1A : 0xEDE8DF;
                raw.write(rgb >> 16);
                raw.write(rgb >> 8 & 0xFF);
                raw.write(rgb & 0xFF);
            }
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(zipped)) {
            raw.writeTo(deflater);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        writeInt(header, w);
        writeInt(header, h);
        header.write(new byte[]{8, 2, 0, 0, 0}); // 8-bit RGB
        chunk(png, "IHDR", header.toByteArray());
        chunk(png, "IDAT", zipped.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16 & 0xFF);
        out.write(v >>> 8 & 0xFF);
        out.write(v & 0xFF);
    }

    private static JSONObject reason(int code, String msg) {
        JSONObject j = obj("reasonCode", code);
        j.put("msg", msg);
        return j;
    }

    private static JSONObject status(int code, String msg) {
        JSONObject j = obj("code", code);
        j.put("msg", msg);
        return j;
    }
}
