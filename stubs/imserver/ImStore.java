/* Stand-in for the IM server (not part of this module): what the server holds, in memory: users (public accounts
 * among them), groups with their members, each user's conversations with read state, the messages, the app's
 * message-centre notices, the places the nearby search finds, the car-chat tips, and each user's coupon push
 * switches and received coupons. */
package imserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class ImStore {

    /** Message types the SDK treats specially (constant.MessageType). */
    public static final int TEXT = 0;
    public static final int REVOKE = 1009;
    public static final int READ_CHAT = 1021;
    public static final int READ_GROUP = 1022;

    public static final class User {
        public String uid, token, nickName, avatar = "", gender = "", ctripName = "";
        /** A public account: its chats are listed by the public-account APIs, not with the other conversations. */
        public boolean pub, showUnreadCnt = true;
        public int bizType;
        /** An operator (agent): its category code (HTL, FLT, CAR, ...); its status BUSY, LEAVE, ... ("": by sign-in). */
        public String opIdentity = "", opStatus = "";
    }

    /** A service of the app that posts message-centre notices; those of a service box (isService) are listed one by one. */
    public static final class AppService {
        public long typeId;
        public String title, icon = "";
        public boolean isService, showUnreadCnt = true;
    }

    /** A message-centre notice to one user; status NEW, PREVIEWED, READ or DELETE. */
    public static final class AppMessage {
        public long msgId, typeId, postTime;
        public String owner, msgType = "", title = "", content = "", icon = "", redirectUrl = "", bizType = "", batchCode = "";
        public String status = "NEW";
    }

    public static final class Place {
        public String id, name, address, url = "";
        public double lat, lon;
    }

    public static final class Member {
        public String uid, nick = "";
        public List<Integer> roles = new ArrayList<>();
        public long joinAt;
        public int sortNo;
    }

    public static final class Group {
        public String gid, name, avatar = "", gType = "1", summary = "", bulletinText = "", bulletinTitle = "", buType = "";
        public String owner;
        public final Map<String, Member> members = new LinkedHashMap<>();
    }

    /** One user's side of a chat or group conversation. */
    public static final class Conv {
        public String owner, partnerId, type;
        public int bizType;
        public long createAt, lastTimestamp, lastMsgId, readMsgId, readAt;
        public boolean isBlock, removed;
    }

    public static final class Msg {
        public long msgId, createTime;
        public String from, partnerId, chatType, bizType, body, localId, threadId;
        public int msgType, status;
        public final Set<String> deletedFor = new HashSet<>();

        public boolean isGroup() {
            return "groupchat".equals(chatType);
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<String, Map<String, Conv>> convs = new HashMap<>();
    private final List<Msg> messages = new ArrayList<>();
    private final Map<Long, Msg> byId = new HashMap<>();
    /** owner -> contact uid -> {memoName, memoNote} */
    private final Map<String, Map<String, String[]>> memos = new HashMap<>();
    private final Map<String, Map<String, Object>> threads = new HashMap<>();
    private final Map<Long, AppService> appServices = new LinkedHashMap<>();
    private final List<AppMessage> appMessages = new ArrayList<>();
    private final List<Place> places = new ArrayList<>();
    /** The tips of car-service chats: {tag, detail}, in order. */
    private final List<String[]> imWords = new ArrayList<>();
    /** owner|groupId|hotelId -> {switchStatus, bizType} of the coupon push switch */
    private final Map<String, String[]> marketing = new HashMap<>();
    /** owner -> ids of the coupons received */
    private final Map<String, Set<String>> coupons = new HashMap<>();
    /** The server's time zone: the older message-centre list writes its times with this zone's offset. */
    public volatile TimeZone timeZone = TimeZone.getTimeZone("UTC");
    /** Ids share one width, so the SDK's string comparison of ids orders them too. */
    private long nextMsgId = 100000000L;
    private long lastTime;

    public static String id(String jidOrId) {
        if (jidOrId == null) return null;
        int at = jidOrId.indexOf('@');
        return (at > 0 ? jidOrId.substring(0, at) : jidOrId).toLowerCase(Locale.ROOT);
    }

    /** A clock that never repeats, so conversation timestamps order every change. */
    public synchronized long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    public synchronized User addUser(String uid, String token, String nickName) {
        User u = new User();
        u.uid = id(uid);
        u.token = token;
        u.nickName = nickName != null ? nickName : uid;
        u.ctripName = u.nickName;
        users.put(u.uid, u);
        return u;
    }

    public synchronized User user(String uid) {
        return uid == null ? null : users.get(id(uid));
    }

    public synchronized User userByToken(String token) {
        if (token == null || token.isEmpty()) return null;
        for (User u : users.values()) {
            if (token.equals(u.token)) return u;
        }
        return null;
    }

    public synchronized Group addGroup(String gid, String name, String owner, List<String> memberUids) {
        Group g = new Group();
        g.gid = id(gid);
        g.name = name;
        g.owner = id(owner);
        List<String> all = new ArrayList<>();
        all.add(owner);
        all.addAll(memberUids);
        long t = now();
        for (String uid : all) {
            if (g.members.containsKey(id(uid))) continue;
            Member m = new Member();
            m.uid = id(uid);
            m.joinAt = t;
            m.sortNo = g.members.size();
            g.members.put(m.uid, m);
            conv(m.uid, g.gid, "groupchat", t);
        }
        groups.put(g.gid, g);
        return g;
    }

    public synchronized Group group(String gid) {
        return gid == null ? null : groups.get(id(gid));
    }

    public synchronized Conv conv(String owner, String partnerId) {
        Map<String, Conv> m = convs.get(id(owner));
        return m == null ? null : m.get(id(partnerId));
    }

    private Conv conv(String owner, String partnerId, String type, long time) {
        Map<String, Conv> m = convs.computeIfAbsent(owner, k -> new LinkedHashMap<>());
        Conv c = m.get(partnerId);
        if (c == null) {
            c = new Conv();
            c.owner = owner;
            c.partnerId = partnerId;
            c.type = type;
            c.createAt = time;
            c.lastTimestamp = time;
            m.put(partnerId, c);
        }
        return c;
    }

    /** Users who see a message of this conversation, the sender included. */
    public synchronized List<String> participants(Msg msg) {
        List<String> list = new ArrayList<>();
        if (msg.isGroup()) {
            Group g = groups.get(msg.partnerId);
            if (g != null) list.addAll(g.members.keySet());
        } else {
            list.add(msg.from);
            if (!msg.partnerId.equals(msg.from)) list.add(msg.partnerId);
        }
        return list;
    }

    /**
     * Stores a message sent by {@code from} to a user or group and moves every participant's
     * conversation to it. Throws IllegalArgumentException for an unknown partner or a sender outside the group.
     */
    public synchronized Msg post(String from, String chatType, String partnerId, int msgType, String bizType,
                                 String body, String localId, String threadId) {
        from = id(from);
        partnerId = id(partnerId);
        boolean group = "groupchat".equals(chatType);
        if (users.get(from) == null) throw new IllegalArgumentException("unknown sender " + from);
        if (group) {
            Group g = groups.get(partnerId);
            if (g == null || !g.members.containsKey(from)) throw new IllegalArgumentException("not a member of " + partnerId);
        } else if (users.get(partnerId) == null) {
            throw new IllegalArgumentException("unknown user " + partnerId);
        }
        Msg msg = new Msg();
        msg.msgId = nextMsgId++;
        msg.createTime = now();
        msg.from = from;
        msg.partnerId = partnerId;
        msg.chatType = group ? "groupchat" : "chat";
        msg.msgType = msgType;
        msg.bizType = bizType == null || bizType.isEmpty() ? "0" : bizType;
        msg.body = body == null ? "" : body;
        msg.localId = localId == null ? "" : localId;
        msg.threadId = threadId == null ? "" : threadId;
        messages.add(msg);
        byId.put(msg.msgId, msg);
        for (String uid : participants(msg)) {
            Conv c = conv(uid, group ? partnerId : (uid.equals(from) ? partnerId : from), msg.chatType, msg.createTime);
            c.removed = false;
            c.lastTimestamp = msg.createTime;
            c.lastMsgId = msg.msgId;
            if (c.bizType == 0) c.bizType = parseInt(msg.bizType);
            if (uid.equals(from)) markRead(c, msg.msgId);
        }
        return msg;
    }

    public synchronized Msg message(long msgId) {
        return byId.get(msgId);
    }

    /** The message {@code from} sent before under {@code localId}: a client resends an unconfirmed message with its local id. */
    public synchronized Msg sentBefore(String from, String localId) {
        for (int i = messages.size() - 1; localId != null && !localId.isEmpty() && i >= 0; i--) {
            if (messages.get(i).from.equals(id(from)) && localId.equals(messages.get(i).localId)) return messages.get(i);
        }
        return null;
    }

    /**
     * Stores a message as {@link #post} does, unless {@code from} sent it before under {@code localId}: then that
     * message is returned and {@code resent[0]} is true. One step under the store's lock, so a resend that comes in
     * at once on another way (HTTP and XMPP) is not stored twice.
     */
    public synchronized Msg postOnce(String from, String chatType, String partnerId, int msgType, String bizType,
                                     String body, String localId, String threadId, boolean[] resent) {
        Msg m = sentBefore(from, localId);
        resent[0] = m != null;
        return resent[0] ? m : post(from, chatType, partnerId, msgType, bizType, body, localId, threadId);
    }

    /** Whether {@code owner} sees the message in the conversation with {@code partnerId}. */
    private boolean visible(Msg m, String owner, String partnerId) {
        if (m.deletedFor.contains(owner)) return false;
        if (m.isGroup()) return m.partnerId.equals(partnerId);
        return (m.from.equals(owner) && m.partnerId.equals(partnerId)) || (m.from.equals(partnerId) && m.partnerId.equals(owner));
    }

    /** Messages with startMsgId < msgId <= endMsgId (0: no upper end), newest first, at most pageSize. */
    public synchronized List<Msg> messages(String owner, String partnerId, long startMsgId, long endMsgId, int pageSize) {
        owner = id(owner);
        partnerId = id(partnerId);
        List<Msg> list = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0 && list.size() < pageSize; i--) {
            Msg m = messages.get(i);
            if (m.msgId > startMsgId && (endMsgId <= 0 || m.msgId <= endMsgId) && visible(m, owner, partnerId)) list.add(m);
        }
        return list;
    }

    /** A group's messages sent by one member before a time (0: latest), newest first. */
    public synchronized List<Msg> groupMessagesFrom(String owner, String gid, String fromUid, long beforeTime, int pageSize) {
        List<Msg> list = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0 && list.size() < pageSize; i--) {
            Msg m = messages.get(i);
            if (m.from.equals(id(fromUid)) && (beforeTime <= 0 || m.createTime < beforeTime) && m.isGroup()
                    && visible(m, id(owner), id(gid))) list.add(m);
        }
        return list;
    }

    /** The owner's conversations changed after {@code since}, oldest change first; a page never splits equal times. */
    public synchronized List<Conv> conversationsSince(String owner, long since, int pageSize, boolean[] haveRest) {
        List<Conv> all = new ArrayList<>();
        Map<String, Conv> m = convs.get(id(owner));
        if (m != null) {
            for (Conv c : m.values()) if (!c.removed && c.lastTimestamp > since && !isPub(c.partnerId)) all.add(c);
        }
        Collections.sort(all, (a, b) -> Long.compare(a.lastTimestamp, b.lastTimestamp));
        int n = Math.min(pageSize, all.size());
        while (n > 0 && n < all.size() && all.get(n).lastTimestamp == all.get(n - 1).lastTimestamp) n++;
        haveRest[0] = n < all.size();
        return new ArrayList<>(all.subList(0, n));
    }

    /** The latest message the owner sees in a conversation, system notices left out. */
    public synchronized Msg lastMessage(Conv c) {
        for (int i = messages.size() - 1; i >= 0; i--) {
            Msg m = messages.get(i);
            if (m.msgType < 1000 && visible(m, c.owner, c.partnerId)) return m;
        }
        return null;
    }

    public synchronized int unreadCount(Conv c) {
        int n = 0;
        for (Msg m : messages) {
            if (m.msgId > c.readMsgId && m.msgType < 1000 && m.status == 0 && !m.from.equals(c.owner)
                    && visible(m, c.owner, c.partnerId)) n++;
        }
        return n;
    }

    public synchronized boolean isRead(String owner, Msg m) {
        if (m.from.equals(id(owner))) return true;
        Conv c = conv(owner, m.isGroup() ? m.partnerId : m.from);
        return c != null && m.msgId <= c.readMsgId;
    }

    private void markRead(Conv c, long msgId) {
        if (msgId > c.readMsgId) {
            c.readMsgId = msgId;
            c.readAt = lastTime;
        }
    }

    /** The owner has read the conversation up to msgId. Answers the messages of other users read just now. */
    public synchronized List<Msg> markRead(String owner, String partnerId, long msgId) {
        Conv c = conv(owner, partnerId);
        if (c == null) throw new IllegalArgumentException("no conversation " + partnerId);
        long before = c.readMsgId;
        now();
        markRead(c, msgId);
        List<Msg> read = new ArrayList<>();
        for (Msg m : messages) {
            if (m.msgId > before && m.msgId <= c.readMsgId && m.msgType < 1000 && !m.from.equals(c.owner)
                    && visible(m, c.owner, c.partnerId)) read.add(m);
        }
        return read;
    }

    /**
     * The read receipt (not stored) that tells the sender of {@code read} that {@code reader} has read it:
     * msgtype 1021 (chat) or 1022 (group), body {"content":{"tid"}}, created at the reader's read time.
     */
    public synchronized Msg receipt(String reader, Msg read) {
        Msg r = new Msg();
        r.msgId = nextMsgId++;
        Conv c = conv(reader, read.isGroup() ? read.partnerId : read.from);
        r.createTime = c != null ? c.readAt : now();
        r.from = id(reader);
        r.partnerId = read.isGroup() ? read.partnerId : read.from;
        r.chatType = read.chatType;
        r.msgType = read.isGroup() ? READ_GROUP : READ_CHAT;
        r.bizType = read.bizType;
        r.body = "{\"content\":{\"tid\":\"" + read.msgId + "\"}}";
        r.localId = "";
        r.threadId = read.threadId;
        return r;
    }

    /** The sender takes back a message: it stays with status 2, and a 1009 notice naming it is posted. */
    public synchronized Msg revoke(String owner, long msgId) {
        Msg m = byId.get(msgId);
        if (m == null || !m.from.equals(id(owner))) throw new IllegalArgumentException("not the sender of " + msgId);
        m.status = 2;
        String body = "{\"messageId\":\"" + m.msgId + "\",\"operator\":\"" + m.from + "\",\"from\":\"" + m.from
                + "\",\"createTime\":" + now() + "}";
        return post(m.from, m.chatType, m.partnerId, REVOKE, m.bizType, body, "", m.threadId);
    }

    public synchronized void deleteMessage(String owner, long msgId) {
        Msg m = byId.get(msgId);
        if (m == null || !participants(m).contains(id(owner))) throw new IllegalArgumentException("no message " + msgId);
        m.deletedFor.add(id(owner));
    }

    /** Hides a conversation from the owner's list until a new message arrives in it. */
    public synchronized void removeConversation(String owner, String partnerId) {
        Conv c = conv(owner, partnerId);
        if (c == null) throw new IllegalArgumentException("no conversation " + partnerId);
        c.removed = true;
    }

    public synchronized void setBlock(String owner, String partnerId, String type, boolean block) {
        Conv c = conv(owner, partnerId);
        if (c == null) {
            if ("groupchat".equals(type) ? group(partnerId) == null : user(partnerId) == null) {
                throw new IllegalArgumentException("unknown partner " + partnerId);
            }
            c = conv(id(owner), id(partnerId), "groupchat".equals(type) ? "groupchat" : "chat", now());
        }
        c.isBlock = block;
    }

    public synchronized Member member(String gid, String uid) {
        Group g = group(gid);
        Member m = g == null ? null : g.members.get(id(uid));
        if (m == null) throw new IllegalArgumentException(uid + " is not in group " + gid);
        return m;
    }

    public synchronized void quitGroup(String owner, String gid) {
        member(gid, owner);
        group(gid).members.remove(id(owner));
        removeConversation(owner, gid);
    }

    public synchronized String[] memo(String owner, String uid) {
        Map<String, String[]> m = memos.get(id(owner));
        String[] memo = m == null ? null : m.get(id(uid));
        return memo != null ? memo : new String[]{"", ""};
    }

    public synchronized void setMemo(String owner, String uid, String memoName, String memoNote) {
        if (user(uid) == null) throw new IllegalArgumentException("unknown user " + uid);
        memos.computeIfAbsent(id(owner), k -> new HashMap<>()).put(id(uid),
                new String[]{memoName == null ? "" : memoName, memoNote == null ? "" : memoNote});
    }

    public synchronized String putThread(String threadId, Map<String, Object> thread) {
        String tid = threadId == null || threadId.isEmpty() ? "t" + (nextMsgId++) : threadId;
        threads.put(tid, thread);
        return tid;
    }

    public synchronized Map<String, Object> thread(String threadId) {
        return threads.get(threadId);
    }

    private boolean isPub(String uid) {
        User u = users.get(uid);
        return u != null && u.pub;
    }

    /** The owner's conversations with public accounts changed after {@code since}, removed ones left out. */
    public synchronized List<Conv> pubConversations(String owner, long since) {
        List<Conv> list = new ArrayList<>();
        Map<String, Conv> m = convs.get(id(owner));
        if (m != null) {
            for (Conv c : m.values()) if (!c.removed && c.lastTimestamp > since && isPub(c.partnerId)) list.add(c);
        }
        return list;
    }

    /** All the owner's conversations (public accounts too), removed ones left out. */
    public synchronized List<Conv> conversations(String owner) {
        Map<String, Conv> m = convs.get(id(owner));
        List<Conv> list = new ArrayList<>();
        if (m != null) for (Conv c : m.values()) if (!c.removed) list.add(c);
        return list;
    }

    public synchronized AppService addAppService(long typeId, String title, boolean isService) {
        AppService s = new AppService();
        s.typeId = typeId;
        s.title = title;
        s.isService = isService;
        appServices.put(typeId, s);
        return s;
    }

    public synchronized AppService appService(long typeId) {
        return appServices.get(typeId);
    }

    /** Posts a message-centre notice of a known service to a user. */
    public synchronized AppMessage postAppMessage(String owner, long typeId, String title, String content, String redirectUrl) {
        if (user(owner) == null) throw new IllegalArgumentException("unknown user " + owner);
        if (!appServices.containsKey(typeId)) throw new IllegalArgumentException("unknown service " + typeId);
        AppMessage m = new AppMessage();
        m.msgId = nextMsgId++;
        m.postTime = now();
        m.owner = id(owner);
        m.typeId = typeId;
        m.title = title == null ? "" : title;
        m.content = content == null ? "" : content;
        m.redirectUrl = redirectUrl == null ? "" : redirectUrl;
        m.batchCode = "b" + m.msgId;
        appMessages.add(m);
        return m;
    }

    /** The owner's notices that are not deleted, newest first. */
    public synchronized List<AppMessage> appMessages(String owner) {
        List<AppMessage> list = new ArrayList<>();
        for (int i = appMessages.size() - 1; i >= 0; i--) {
            AppMessage m = appMessages.get(i);
            if (m.owner.equals(id(owner)) && !"DELETE".equals(m.status)) list.add(m);
        }
        return list;
    }

    /**
     * Sets the status of the owner's notices of a service (typeId 0: any) with one of the ids (null: any id) posted
     * up to {@code until} (0: any time); READ and PREVIEWED leave notices already past that state as they are.
     */
    public synchronized int setAppMessageStatus(String owner, long typeId, Set<Long> msgIds, long until, String status) {
        int n = 0;
        for (AppMessage m : appMessages) {
            if (!m.owner.equals(id(owner)) || (typeId != 0 && m.typeId != typeId) || (msgIds != null && !msgIds.contains(m.msgId))
                    || (until > 0 && m.postTime > until) || "DELETE".equals(m.status)) continue;
            if ("PREVIEWED".equals(status) && !"NEW".equals(m.status)) continue;
            if ("READ".equals(status) && "READ".equals(m.status)) continue;
            m.status = status;
            n++;
        }
        return n;
    }

    public synchronized Place addPlace(String name, String address, double lat, double lon) {
        Place p = new Place();
        p.id = "p" + (nextMsgId++);
        p.name = name;
        p.address = address;
        p.lat = lat;
        p.lon = lon;
        places.add(p);
        return p;
    }

    public synchronized List<Place> places() {
        return new ArrayList<>(places);
    }

    /** The user other than {@code uid} whose nick name is {@code nick} (ignoring case), or null. */
    public synchronized User userByNickName(String nick, String uid) {
        for (User u : users.values()) {
            if (!u.uid.equals(id(uid)) && u.nickName != null && u.nickName.equalsIgnoreCase(nick)) return u;
        }
        return null;
    }

    public synchronized List<String[]> imWords() {
        return new ArrayList<>(imWords);
    }

    /** The owner's coupon push switch for a group and hotel: {switchStatus ("0" off, "1" on), bizType}. */
    public synchronized String[] marketingStatus(String owner, String groupId, String hotelId) {
        String[] status = marketing.get(id(owner) + "|" + id(groupId) + "|" + hotelId);
        return status != null ? status.clone() : new String[]{"0", ""};
    }

    public synchronized void setMarketingStatus(String owner, String groupId, String hotelId, int switchStatus, String bizType) {
        marketing.put(id(owner) + "|" + id(groupId) + "|" + hotelId, new String[]{String.valueOf(switchStatus), bizType == null ? "" : bizType});
    }

    /** The owner takes a coupon: true the first time, false when it was received before. */
    public synchronized boolean receiveCoupon(String owner, String couponId) {
        return coupons.computeIfAbsent(id(owner), k -> new HashSet<>()).add(couponId);
    }

    public static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
