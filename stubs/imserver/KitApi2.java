/* Stand-in for the IM server (not part of this module): more HTTP JSON APIs that the UI kit (ctrip.android.imkit)
 * calls, answered from what ImStore holds: nick names (13213 getRecommendNickName, submitNickName), the operators'
 * status (getChatPartnerStatus), car-chat tips (11036 imWords), page translation (11679 batchTranslateByMsgIds),
 * the coupon push switch (11679 getMarketingStatus, changeMarketingStatus), coupons (13500 receiveCoupon) and the
 * static map of a point (12901 getSignatureUrl, with a generated PNG served under /files/).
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import imserver.ImStore.Conv;
import imserver.ImStore.Msg;
import imserver.ImStore.User;

final class KitApi2 {

    private static final int NICK_MIN = 4, NICK_MAX = 30;

    private KitApi2() {
    }

    static void register(HttpApi api) {
        api.register("13213/json/getRecommendNickName", KitApi2::recommendNickNames);
        api.register("13213/json/submitNickName", KitApi2::submitNickName);
        api.register("getChatPartnerStatus", KitApi2::partnerStatus);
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
        api.register("11679/json/batchTranslateByMsgIds", KitApi2::translate);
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
        api.register("12901/json/getSignatureUrl", KitApi2::staticMap);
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
        if (m.msgType != 7 && m.msgType != 9) return null;
        try {
            JSONObject json = JSON.parseObject(m.body);
            boolean any = false;
            for (String key : new String[]{"title", "content"}) {
                if (json.get(key) instanceof String && !json.getString(key).isEmpty() && (m.msgType == 7 || key.equals("content"))) {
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
        try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) {
            raw.writeTo(z);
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

    private static JSONObject obj(String key, Object value) {
        JSONObject j = new JSONObject();
        j.put(key, value);
        return j;
    }
}
