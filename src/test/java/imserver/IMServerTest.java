package imserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.jxmpp.jid.impl.JidCreate;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The IM server stand-in relays a message between two signed-in XMPP clients as stock Smack parses it, acknowledges
 * it, returns it from its HTTP history and tells the sender when it is read; a nick name a user submits is checked
 * and shown to others, and a coupon is given to each user once.
 */
public class IMServerTest {

    private IMServer server;
    private XMPPTCPConnection alice, bob;

    @Before
    public void setUp() throws Exception {
        server = IMServer.start();
        server.addUser("user01", "token01", "Alice");
        server.addUser("user02", "token02", "Bob");
    }

    @After
    public void tearDown() {
        if (alice != null) alice.disconnect();
        if (bob != null) bob.disconnect();
        server.stop();
    }

    @Test
    public void relaysSdkMessageAndReturnsItFromHistory() throws Exception {
        JSONObject navi = post("18088/json/getImServer", null, new JSONObject());
        JSONObject entry = navi.getJSONArray("serverList").getJSONObject(0);
        assertEquals(server.xmppPort(), entry.getIntValue("port"));

        BlockingQueue<Message> aliceGot = new LinkedBlockingQueue<>();
        alice = connect("user01", "token01");
        alice.addAsyncStanzaListener(s -> aliceGot.add((Message) s), s -> s instanceof Message);
        BlockingQueue<Stanza> bobGot = new LinkedBlockingQueue<>();
        bob = connect("user02", "token02");
        bob.addAsyncStanzaListener(bobGot::add, s -> s instanceof Message);

        // the stanza IMXMPPManager.sendMessage writes
        JSONObject sdkBody = new JSONObject();
        sdkBody.put("chattype", "chat");
        sdkBody.put("biztype", "1");
        sdkBody.put("localid", "local-1");
        sdkBody.put("msg", "hello bob");
        sdkBody.put("msgtype", "0");
        sdkBody.put("autoextend", 0);
        sdkBody.put("threadid", "");
        Message send = new Message(JidCreate.from("user02@imserver.local/Android-x"), sdkBody.toJSONString());
        send.setType(Message.Type.normal);
        send.setStanzaId("local-1");
        send.addExtension(StandardExtensionElement.builder("im", XmppServer.NS).addAttribute("type", "send").build());
        alice.sendStanza(send);

        Message received = (Message) bobGot.poll(10, TimeUnit.SECONDS);
        assertNotNull("bob got no message", received);
        assertEquals("hello bob", received.getBody());
        assertEquals("user01@imserver.local", received.getFrom().toString());
        StandardExtensionElement im = received.getExtension("im", XmppServer.NS);
        assertEquals("0", im.getAttributeValue("msgtype"));
        assertEquals("1", im.getAttributeValue("biztype"));

        Message ack = aliceGot.poll(10, TimeUnit.SECONDS);
        assertNotNull("alice got no send_result", ack);
        assertEquals("local-1", ack.getStanzaId());
        assertEquals("send_result", ((StandardExtensionElement) ack.getExtension("im", XmppServer.NS)).getAttributeValue("type"));
        JSONObject result = JSON.parseObject(ack.getBody());
        assertEquals(0, result.getIntValue("error"));
        assertEquals(received.getStanzaId(), result.getString("tid"));

        JSONObject criteria = new JSONObject();
        criteria.put("partnerJid", "user01");
        criteria.put("chatType", "chat");
        criteria.put("startMsgId", 0);
        criteria.put("endMsgId", 0);
        criteria.put("pageSize", 100);
        JSONObject request = new JSONObject();
        request.put("latestMsgCriteria", new JSONArray(java.util.Collections.singletonList(criteria)));
        JSONObject history = post("11679/json/getLatestMessageInBulk", "token02", request);
        JSONObject msg = history.getJSONArray("convMsgs").getJSONObject(0).getJSONArray("messages").getJSONObject(0);
        assertEquals(received.getStanzaId(), msg.getString("msgId"));
        assertEquals("hello bob", msg.getString("messageBody"));
        assertEquals("user01@imserver.local", msg.getString("fromJid"));

        JSONObject since = new JSONObject();
        since.put("lastMessageTime", 0);
        JSONObject conversations = post("11679/json/getLatestConversation", "token02", since);
        JSONObject conv = conversations.getJSONArray("conversations").getJSONObject(0);
        assertEquals("user01", conv.getString("partnerJid"));
        assertEquals(1, conv.getIntValue("unreadCount"));

        JSONObject read = new JSONObject();
        read.put("partnerJid", "user01");
        read.put("msgId", received.getStanzaId());
        read.put("type", "chat");
        post("11679/json/putAdviceOfReadByMsgId", "token02", read);
        Message receipt = aliceGot.poll(10, TimeUnit.SECONDS);
        assertNotNull("alice got no read receipt", receipt);
        StandardExtensionElement receiptIm = receipt.getExtension("im", XmppServer.NS);
        assertEquals("sys_mam", receiptIm.getAttributeValue("type"));
        assertEquals("1021", receiptIm.getAttributeValue("msgtype"));
        assertEquals(received.getStanzaId(), JSON.parseObject(receipt.getBody()).getJSONObject("content").getString("tid"));
    }

    @Test
    public void storesSubmittedNickNameAndGivesACouponOnce() throws Exception {
        JSONObject nick = new JSONObject();
        nick.put("nickName", "Bobby_B");
        assertEquals(0, post("13213/json/submitNickName", "token02", nick).getIntValue("reasonCode"));
        nick.put("nickName", "bobby_b");
        assertEquals(3, post("13213/json/submitNickName", "token01", nick).getIntValue("reasonCode")); // Bob's
        nick.put("nickName", "Ali");
        assertEquals(2, post("13213/json/submitNickName", "token01", nick).getIntValue("reasonCode")); // too short
        nick.put("nickName", "Alice_Smith");
        assertEquals(0, post("13213/json/submitNickName", "token01", nick).getIntValue("reasonCode"));
        JSONObject partner = new JSONObject();
        partner.put("partnerJid", "user01");
        partner.put("type", "chat");
        assertEquals("Alice_Smith", post("11679/json/getPartnerInfo", "token02", partner).getString("name"));

        JSONObject coupon = new JSONObject();
        coupon.put("promotionID", 42);
        assertEquals(0, post("restapi/soa2/13500/json/receiveCoupon", "token01", coupon).getIntValue("code"));
        assertEquals(111, post("13500/receiveCoupon.json", "token01", coupon).getIntValue("code"));
        assertEquals(0, post("13500/receiveCoupon.json", "token02", coupon).getIntValue("code"));
    }

    private XMPPTCPConnection connect(String uid, String token) throws Exception {
        XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(uid, token).setXmppDomain(server.domain()).setHost(server.xmppHost())
                .setPort(server.xmppPort()).setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible).build());
        c.connect().login();
        return c;
    }

    private JSONObject post(String path, String token, JSONObject body) throws Exception {
        JSONObject head = new JSONObject();
        head.put("auth", token);
        body.put("head", head);
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("imserver.url") + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(bytes);
        }
        JSONObject result = JSON.parseObject(bytes.toString("UTF-8"));
        assertEquals(result.toJSONString(), "Success", result.getJSONObject("ResponseStatus").getString("Ack"));
        return result;
    }
}
