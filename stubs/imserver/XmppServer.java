/* Stand-in for the IM server (not part of this module): its XMPP endpoint, an Apache Vysper 0.7 server on
 * 127.0.0.1. The users are the accounts (password = the token the SDK signs in with, SASL PLAIN). STARTTLS is
 * required before SASL, with the certificate for IMServer.DOMAIN in imserver.jks (a client trusts imserver-trust.jks).
 * Every <message> goes to MessageHandler below, which stores it and relays it to the recipients.
 *
 * Stanzas (as the SDK's IMXMPPManager writes and reads them; stock Smack parses only the standard message types, so
 * the SDK's own kinds and message properties travel in one child <im xmlns="urn:xmpp:imserver" type=KIND .../>):
 *  in   <message id=LOCALID to="UID@DOMAIN/res" | "GID@muc.DOMAIN/res"><body>{"chattype":"chat"|"groupchat",
 *       "biztype","localid","msg","msgtype","threadid"}</body><im type="send"/></message>
 *       (a plain chat/groupchat message without <im> is taken too, its body as the text)
 *  out  to the sender: <message id=LOCALID><body>{"chattype","error":0,"tid":MSGID,"create_time"}</body>
 *       <im type="send_result"/></message>   (error 1: not stored)
 *  out  to each recipient: <message type="chat" from="SENDER@DOMAIN" | type="groupchat" from="GID@muc.DOMAIN/SENDER"
 *       to="UID@DOMAIN" id=MSGID><body>MSG</body><im msgtype biztype localid createtime threadid/></message>;
 *       a system notice (msgtype 1000 and up: revoke 1009 {"messageId","operator","from","createTime"}, read receipts
 *       1021/1022 {"content":{"tid"}}) goes as a normal message with <im type="sys_mam"> or <im type="sys_muc">.
 *  in/out <message to=PARTNER><body>{"status":N}</body><im type="input_state"/></message> is passed on to the partner
 *       (to a group's other members, from "GID@muc.DOMAIN/SENDER"). */
package imserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.OpenStorageProviderRegistry;
import org.apache.vysper.xml.fragment.Attribute;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xml.fragment.XMLText;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.authorization.UserAuthorization;
import org.apache.vysper.xmpp.modules.DefaultModule;
import org.apache.vysper.xmpp.modules.extension.xep0119_xmppping.XmppPingModule;
import org.apache.vysper.xmpp.modules.roster.persistence.MemoryRosterManager;
import org.apache.vysper.xmpp.protocol.DefaultHandlerDictionary;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.ResponseStanzaContainer;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.protocol.StanzaHandler;
import org.apache.vysper.xmpp.server.DefaultServerRuntimeContext;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

class XmppServer {

    static final String NS = "urn:xmpp:imserver";

    private final IMServer server;
    private final XMPPServer vysper;
    private final LoopbackEndpoint endpoint = new LoopbackEndpoint();

    XmppServer(IMServer server) {
        this.server = server;
        vysper = new XMPPServer(server.domain());
    }

    int start() throws Exception {
        OpenStorageProviderRegistry storage = new OpenStorageProviderRegistry();
        storage.add(new Accounts());
        storage.add(new MemoryRosterManager());
        vysper.setStorageProviderRegistry(storage);
        // STARTTLS, required before SASL, with the key and certificate for IMServer.DOMAIN. Vysper builds a "TLS" context
        // at start; it is replaced by a TLS 1.2 one, as MINA 2.0.2's SSL filter spins after a TLS 1.3 handshake on the
        // Conscrypt engine (the first security provider under Robolectric)
        vysper.setTLSCertificateInfo(XmppServer.class.getResourceAsStream("imserver.jks"), "imserver");
        vysper.addEndpoint(endpoint);
        vysper.start();
        KeyStore keys = KeyStore.getInstance("JKS");
        keys.load(XmppServer.class.getResourceAsStream("imserver.jks"), "imserver".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, "imserver".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLSv1.2");
        tls.init(keyManagers.getKeyManagers(), null, null);
        ((DefaultServerRuntimeContext) vysper.getServerRuntimeContext()).setTlsContextFactory(() -> tls);
        vysper.addModule(new XmppPingModule());
        vysper.addModule(new DefaultModule() {
            public String getName() {
                return "imserver messages";
            }

            public String getVersion() {
                return "1";
            }

            @Override
            protected void addHandlerDictionaries(List<HandlerDictionary> dictionaries) {
                dictionaries.add(new DefaultHandlerDictionary(new MessageHandler()));
            }
        });
        return endpoint.port;
    }

    /** Pushes a stored message to every recipient's open sessions (not back to the sender). */
    void deliver(ImStore.Msg m) {
        for (String uid : server.store().participants(m)) {
            if (!uid.equals(m.from)) deliver(m, uid);
        }
    }

    /** Pushes one message to {@code uid}: a chat or groupchat message, or a normal one of kind sys_mam/sys_muc for a notice. */
    void deliver(ImStore.Msg m, String uid) {
        boolean notice = m.msgType >= 1000;
        StanzaBuilder b = new StanzaBuilder("message", "jabber:client");
        if (!notice) b.addAttribute("type", m.isGroup() ? "groupchat" : "chat");
        b.addAttribute("id", String.valueOf(m.msgId))
                .addAttribute("from", m.isGroup() ? server.groupJid(m.partnerId) + "/" + m.from : server.jid(m.from))
                .addAttribute("to", server.jid(uid));
        b.startInnerElement("body", "jabber:client").addText(m.body).endInnerElement();
        b.startInnerElement("im", NS);
        if (notice) b.addAttribute("type", m.isGroup() ? "sys_muc" : "sys_mam");
        String[][] props = {{"msgtype", String.valueOf(m.msgType)}, {"biztype", m.bizType}, {"localid", m.localId},
                {"createtime", String.valueOf(m.createTime)}, {"threadid", m.threadId}};
        for (String[] p : props) b.addAttribute(p[0], p[1]);
        b.endInnerElement();
        write(uid, b.build());
    }

    /** Whether {@code uid} has an open session. */
    boolean online(String uid) {
        return !vysper.getServerRuntimeContext().getResourceRegistry().getSessions(new EntityImpl(uid, server.domain(), null)).isEmpty();
    }

    private void write(String uid, Stanza stanza) {
        ServerRuntimeContext ctx = vysper.getServerRuntimeContext();
        for (SessionContext session : ctx.getResourceRegistry().getSessions(new EntityImpl(uid, server.domain(), null))) {
            session.getResponseWriter().write(stanza);
        }
    }

    /** The attribute {@code name} of the message's <im xmlns="urn:xmpp:imserver"/> child, or null. */
    private static String imAttribute(XMLElement message, String name) {
        for (XMLElement e : message.getInnerElements()) {
            if ("im".equals(e.getName()) && NS.equals(e.getNamespaceURI())) return e.getAttributeValue(name);
        }
        return null;
    }

    private static String text(XMLElement element, String name) {
        for (XMLElement e : element.getInnerElements()) {
            if (name.equals(e.getName())) {
                StringBuilder sb = new StringBuilder();
                for (XMLText t : e.getInnerTexts()) sb.append(t.getText());
                return sb.toString();
            }
        }
        return null;
    }

    /** Takes every <message> a signed-in user sends. */
    private class MessageHandler implements StanzaHandler {
        public String getName() {
            return "message";
        }

        public boolean verify(Stanza stanza) {
            return "message".equals(stanza.getName());
        }

        public boolean isSessionRequired() {
            return true;
        }

        public ResponseStanzaContainer execute(Stanza stanza, ServerRuntimeContext ctx, boolean outbound,
                                               SessionContext session, SessionStateHolder state) {
            Entity sender = session.getInitiatingEntity();
            if (sender == null) return null;
            String from = sender.getNode();
            String kind = imAttribute(stanza, "type");
            String to = stanza.getAttributeValue("to");
            String body = text(stanza, "body");
            if (to == null || body == null) return null;
            String partner = ImStore.id(to);
            boolean toGroup = to.contains("@muc.");
            if ("input_state".equals(kind)) {
                typing(from, partner, toGroup, stanza.getAttributeValue("id"), body);
                return null;
            }
            if (kind != null && !"send".equals(kind)) return null;
            String chatType = toGroup || "groupchat".equals(stanza.getAttributeValue("type")) ? "groupchat" : "chat";
            int msgType = ImStore.TEXT;
            String bizType = "0", msg = body, localId = stanza.getAttributeValue("id"), threadId = "";
            if ("send".equals(kind)) {
                JSONObject sdk;
                try {
                    sdk = JSON.parseObject(body);
                } catch (Exception e) {
                    sdk = null;
                }
                if (sdk == null) {
                    ack(session, from, localId, chatType, null);
                    return null;
                }
                chatType = "groupchat".equals(sdk.getString("chattype")) ? "groupchat" : "chat";
                msgType = ImStore.parseInt(sdk.getString("msgtype"));
                bizType = sdk.getString("biztype");
                msg = sdk.getString("msg");
                if (sdk.getString("localid") != null) localId = sdk.getString("localid");
                threadId = sdk.getString("threadid");
            }
            ImStore.Msg m = null;
            boolean[] resent = new boolean[1]; // a resend is confirmed again, not stored or relayed twice
            try {
                m = server.store().postOnce(from, chatType, partner, msgType, bizType, msg, localId, threadId, resent);
            } catch (IllegalArgumentException e) { // unknown partner or not a member: answered with error 1
            }
            if ("send".equals(kind)) ack(session, from, localId, chatType, m);
            if (m != null && !resent[0]) deliver(m);
            return null;
        }

        /** The send_result for the sender: error 0 with the stored message's id and time, else error 1. */
        private void ack(SessionContext session, String from, String localId, String chatType, ImStore.Msg m) {
            JSONObject result = new JSONObject();
            result.put("chattype", chatType);
            result.put("error", m != null ? 0 : 1);
            if (m != null) {
                result.put("tid", String.valueOf(m.msgId));
                result.put("create_time", String.valueOf(m.createTime));
            }
            session.getResponseWriter().write(new StanzaBuilder("message", "jabber:client")
                    .addAttribute("id", localId).addAttribute("from", server.domain()).addAttribute("to", server.jid(from))
                    .startInnerElement("body", "jabber:client").addText(result.toJSONString()).endInnerElement()
                    .startInnerElement("im", NS).addAttribute("type", "send_result").endInnerElement().build());
        }
    }

    /** Passes a typing state on to the partner, or to a group's other members. */
    private void typing(String from, String partner, boolean toGroup, String id, String body) {
        List<String> to = new ArrayList<>();
        ImStore.Group g = toGroup ? server.store().group(partner) : null;
        if (g != null && g.members.containsKey(from)) {
            for (String uid : new ArrayList<>(g.members.keySet())) if (!uid.equals(from)) to.add(uid);
        } else if (!toGroup && server.store().user(partner) != null) {
            to.add(partner);
        }
        for (String uid : to) {
            write(uid, new StanzaBuilder("message", "jabber:client").addAttribute("id", String.valueOf(id))
                    .addAttribute("from", toGroup ? server.groupJid(partner) + "/" + from : server.jid(from))
                    .addAttribute("to", server.jid(uid))
                    .startInnerElement("body", "jabber:client").addText(body).endInnerElement()
                    .startInnerElement("im", NS).addAttribute("type", "input_state").endInnerElement().build());
        }
    }

    /** The server's users are the XMPP accounts; the password is the user's token. */
    private class Accounts implements UserAuthorization, AccountManagement {
        public boolean verifyCredentials(Entity jid, String password, Object credentials) {
            return verifyCredentials(jid.getNode(), password, credentials);
        }

        public boolean verifyCredentials(String username, String password, Object credentials) {
            ImStore.User u = server.store().user(ImStore.id(username));
            return u != null && u.token != null && u.token.equals(password);
        }

        public void addUser(Entity username, String password) {
            server.store().addUser(username.getNode(), password, username.getNode());
        }

        public void changePassword(Entity username, String password) {
            ImStore.User u = server.store().user(username.getNode());
            if (u != null) u.token = password;
        }

        public boolean verifyAccountExists(Entity jid) {
            return server.store().user(jid.getNode()) != null;
        }
    }

    /**
     * Vysper's TCP endpoint, bound to the loopback address on a free port. A client's closing </stream:stream> is
     * answered, and a client's "from" is dropped so that the server sets it from the session (the SDK writes its own
     * resource there; Vysper binds a resource of its own).
     */
    private static class LoopbackEndpoint implements Endpoint {
        private ServerRuntimeContext context;
        private NioSocketAcceptor acceptor;
        int port;

        public void setServerRuntimeContext(ServerRuntimeContext context) {
            this.context = context;
        }

        public void start() throws IOException {
            acceptor = new NioSocketAcceptor();
            DefaultIoFilterChainBuilder chain = new DefaultIoFilterChainBuilder();
            chain.addLast("streamEnd", new IoFilterAdapter() { // Vysper leaves a client's </stream:stream> unanswered
                @Override
                public void messageReceived(NextFilter next, IoSession session, Object message) throws Exception {
                    boolean end = message instanceof IoBuffer
                            && ((IoBuffer) message).duplicate().getString(StandardCharsets.ISO_8859_1.newDecoder()).contains("</stream:stream>");
                    next.messageReceived(session, message);
                    if (end) {
                        session.write(IoBuffer.wrap("</stream:stream>".getBytes(StandardCharsets.UTF_8)));
                        session.close(false);
                    }
                }
            });
            chain.addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
            chain.addLast("serverSetsFrom", new IoFilterAdapter() {
                @Override
                public void messageReceived(NextFilter next, IoSession session, Object message) throws Exception {
                    if (message instanceof Stanza && ((Stanza) message).getAttribute("from") != null) {
                        Stanza s = (Stanza) message;
                        List<Attribute> attributes = new ArrayList<>(s.getAttributes());
                        attributes.removeIf(a -> "from".equals(a.getName()) && (a.getNamespaceUri() == null || a.getNamespaceUri().isEmpty()));
                        message = new Stanza(s.getNamespaceURI(), s.getName(), s.getNamespacePrefix(), attributes,
                                s.getInnerFragments(), s.getDeclaredNamespaces());
                    }
                    next.messageReceived(session, message);
                }
            });
            acceptor.setFilterChainBuilder(chain);
            XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter();
            handler.setServerRuntimeContext(context);
            acceptor.setHandler(handler);
            acceptor.setReuseAddress(true);
            acceptor.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            port = acceptor.getLocalAddress().getPort();
        }

        public void stop() {
            acceptor.unbind();
            acceptor.dispose();
        }
    }
}
