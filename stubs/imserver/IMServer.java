/* Stand-in for the IM server (not part of this module): the chat server the SDK talks to, run on this machine.
 * IMServer.start() opens the HTTP JSON API (HttpApi, with ImApi's handlers) and the XMPP endpoint (XmppServer,
 * Apache Vysper) on free ports of 127.0.0.1 and sets the system property "imserver.url" to
 * "http://127.0.0.1:<httpPort>/", against which the host's HTTP stand-ins resolve the SDK's relative SOA paths and
 * its example upload hosts; the navigation API (18088/json/getImServer) answers the XMPP host, port and domain.
 * Users, groups, conversations and messages are held in memory (ImStore), with public accounts, message-centre
 * notices, places, car-chat tips, nick names, coupon switches and coupons for the APIs the UI kit calls (KitApi).
 *
 * By hand: java -cp <the test class path> imserver.IMServer [user:UID:TOKEN[:NICK] ...] [group:GID:NAME:OWNER:UID,UID...]
 * (with no arguments: users user01/token01 and user02/token02 and group group01 of both). */
package imserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IMServer {

    public static final String URL_PROPERTY = "imserver.url";
    public static final String DOMAIN = "imserver.local";

    private static IMServer current;

    private final ImStore store = new ImStore();
    private final HttpApi http = new HttpApi(this);
    private final XmppServer xmpp = new XmppServer(this);
    private int httpPort, xmppPort;

    private IMServer() {
    }

    /** Starts a server on free ports of 127.0.0.1 and points "imserver.url" at it. */
    public static synchronized IMServer start() throws Exception {
        IMServer s = new IMServer();
        // API modules: each registers its handlers with http().register(...)
        ImApi.register(s.http);
        AiApi.register(s.http);
        KitApi.register(s.http);
        s.httpPort = s.http.start();
        try {
            s.xmppPort = s.xmpp.start();
        } catch (Exception e) {
            s.http.stop();
            throw e;
        }
        System.setProperty(URL_PROPERTY, s.url());
        current = s;
        return s;
    }

    /** The running server, or null. */
    public static synchronized IMServer current() {
        return current;
    }

    public String url() {
        return "http://127.0.0.1:" + httpPort + "/";
    }

    public HttpApi http() {
        return http;
    }

    public ImStore store() {
        return store;
    }

    public String domain() {
        return DOMAIN;
    }

    public String xmppHost() {
        return "127.0.0.1";
    }

    public int xmppPort() {
        return xmppPort;
    }

    public String jid(String uid) {
        return uid + "@" + DOMAIN;
    }

    public String groupJid(String gid) {
        return gid + "@muc." + DOMAIN;
    }

    /** Adds a user who signs in with {@code token} (HTTP head.auth and XMPP password). */
    public ImStore.User addUser(String uid, String token, String nickName) {
        return store.addUser(uid, token, nickName);
    }

    /** A service of the app's message centre; {@code isService}: its notices are listed one by one in the service box. */
    public ImStore.AppService addAppService(long typeId, String title, boolean isService) {
        return store.addAppService(typeId, title, isService);
    }

    public ImStore.AppMessage postAppMessage(String uid, long typeId, String title, String content, String redirectUrl) {
        return store.postAppMessage(uid, typeId, title, content, redirectUrl);
    }

    /** A place the nearby search finds (coordinates as the SDK sends them, in one coordinate system). */
    public ImStore.Place addPlace(String name, String address, double lat, double lon) {
        return store.addPlace(name, address, lat, lon);
    }

    /** Whether the user is signed in over XMPP. */
    public boolean online(String uid) {
        return xmpp.online(ImStore.id(uid));
    }

    public ImStore.Group addGroup(String gid, String name, String owner, String... members) {
        return store.addGroup(gid, name, owner, Arrays.asList(members));
    }

    /** A message from {@code from} to a user or a group, stored and relayed to those signed in over XMPP. */
    public ImStore.Msg sendMessage(String from, String partnerId, boolean group, int msgType, String body) {
        ImStore.Msg m = store.post(from, group ? "groupchat" : "chat", partnerId, msgType, "0", body, "", "");
        deliver(m);
        return m;
    }

    void deliver(ImStore.Msg m) {
        xmpp.deliver(m);
    }

    /** Its sender takes back message msgId: the revoke notice is stored and relayed like a message. */
    public ImStore.Msg revokeMessage(String from, long msgId) {
        ImStore.Msg notice = store.revoke(from, msgId);
        deliver(notice);
        return notice;
    }

    /** {@code owner} has read the conversation with a user or group up to msgId: each sender of a message read gets a receipt. */
    public void markRead(String owner, String partnerId, long msgId) {
        for (ImStore.Msg read : store.markRead(owner, partnerId, msgId)) {
            xmpp.deliver(store.receipt(owner, read), read.from);
        }
    }

    public static void main(String[] args) throws Exception {
        IMServer s = start();
        List<String> seeds = new ArrayList<>(Arrays.asList(args));
        if (seeds.isEmpty()) {
            seeds.addAll(Arrays.asList("user:user01:token01:User One", "user:user02:token02:User Two",
                    "group:group01:Group One:user01:user02"));
        }
        for (String seed : seeds) {
            String[] p = seed.split(":");
            if (p[0].equals("user") && p.length >= 3) {
                s.addUser(p[1], p[2], p.length > 3 ? p[3] : p[1]);
            } else if (p[0].equals("group") && p.length >= 4) {
                s.addGroup(p[1], p[2], p[3], p.length > 4 ? p[4].split(",") : new String[0]);
            } else {
                System.err.println("ignored: " + seed);
            }
        }
        System.out.println("IM server: HTTP " + s.url() + " XMPP " + s.xmppHost() + ":" + s.xmppPort()
                + " domain " + s.domain() + " (Ctrl-C stops)");
        Thread.currentThread().join();
    }
}
