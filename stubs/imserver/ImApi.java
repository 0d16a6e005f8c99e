/* Stand-in for the IM server (not part of this module): the HTTP JSON APIs that ctrip.android.imlib.sdk calls
 * (IMUrlConfig and IMNavApi paths), answered from what ImStore holds, with the request and response fields that
 * the SDK's managers send and read. */
package imserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import imserver.ImStore.Conv;
import imserver.ImStore.Group;
import imserver.ImStore.Member;
import imserver.ImStore.Msg;
import imserver.ImStore.User;

public final class ImApi {

    private static final int CONVERSATION_PAGE = 50;

    private ImApi() {
    }

    static void register(HttpApi api) {
        // navigation: where the XMPP endpoint is
        api.register("18088/json/getImServer", call -> {
            JSONObject server = new JSONObject();
            server.put("domain", call.server.domain());
            server.put("host", call.server.xmppHost());
            server.put("port", call.server.xmppPort());
            server.put("inner", false);
            JSONArray list = new JSONArray();
            list.add(server);
            return obj("serverList", list);
        });
        api.register("getLatestConversation", ImApi::latestConversations);
        api.register("getLatestMessageInBulk", ImApi::latestMessages);
        api.register("getGroupMessagesByGidSentUid", call -> {
            User me = call.requireUser();
            String gid = ImStore.id(call.body.getString("partnerJid"));
            JSONArray messages = new JSONArray();
            for (Msg m : call.store.groupMessagesFrom(me.uid, gid, call.body.getString("fromUid"),
                    call.body.getLongValue("beginMsgTime"), pageSize(call.body, 20))) {
                messages.add(message(call, me.uid, m));
            }
            return obj("messages", messages);
        });
        api.register("sendMessage", call -> {
            User me = call.requireUser();
            JSONObject b = call.body;
            boolean[] resent = new boolean[1]; // a resend of a stored message is confirmed again, not stored or relayed twice
            Msg m = call.store.postOnce(me.uid, "groupchat".equals(b.getString("type")) ? "groupchat" : "chat",
                    b.getString("partnerJid"), b.getIntValue("msgType"), b.getString("biztype"),
                    b.getString("messageBody"), b.getString("localId"), b.getString("threadId"), resent);
            if (!resent[0]) call.server.deliver(m);
            JSONObject result = obj("msgId", String.valueOf(m.msgId));
            result.put("msgCreateTime", String.valueOf(m.createTime));
            result.put("status", status());
            return result;
        });
        api.register("recallMessage", call -> {
            User me = call.requireUser();
            call.server.deliver(call.store.revoke(me.uid, call.body.getLongValue("messageId")));
            return new JSONObject();
        });
        api.register("removeMessage", call -> {
            call.store.deleteMessage(call.requireUser().uid, call.body.getLongValue("msgId"));
            return new JSONObject();
        });
        api.register("putAdviceOfReadByMsgId", call -> {
            call.server.markRead(call.requireUser().uid, call.body.getString("partnerJid"), call.body.getLongValue("msgId"));
            return new JSONObject();
        });
        api.register("RemoveConversation", call -> {
            call.store.removeConversation(call.requireUser().uid, call.body.getString("partnerJid"));
            return new JSONObject();
        });
        api.register("updateMsgBlockConfig", call -> {
            call.store.setBlock(call.requireUser().uid, call.body.getString("partnerId"),
                    call.body.getString("chatType"), call.body.getBooleanValue("isBlock"));
            return new JSONObject();
        });
        api.register("getPartnerInfo", call -> {
            User me = call.requireUser();
            String partner = call.body.getString("partnerJid");
            Conv c = call.store.conv(me.uid, partner);
            JSONObject result = partnerNameAndAvatar(call, partner, call.body.getString("type"));
            result.put("isBlock", c != null && c.isBlock);
            return result;
        });
        api.register("getPartnerDetail", ImApi::partnerDetail);
        api.register("getGroupMembersEn", ImApi::groupMembers);
        api.register("updateGroupConfig", call -> {
            Member member = call.store.member(call.body.getString("gid"), call.requireUser().uid);
            member.nick = call.body.getString("nick") == null ? "" : call.body.getString("nick");
            return new JSONObject();
        });
        api.register("quitGroup", call -> {
            call.store.quitGroup(call.requireUser().uid, call.body.getString("groupId"));
            return obj("status", status());
        });
        api.register("viewContacts", call -> {
            User me = call.requireUser();
            User u = call.store.user(call.body.getString("uid"));
            if (u == null) throw new IllegalArgumentException("unknown user " + call.body.getString("uid"));
            String[] memo = call.store.memo(me.uid, u.uid);
            JSONObject contact = obj("uid", u.uid);
            contact.put("nickName", u.nickName);
            contact.put("avatar", u.avatar);
            contact.put("memoName", memo[0]);
            contact.put("memoNote", memo[1]);
            contact.put("gender", u.gender);
            contact.put("orig", "");
            contact.put("tags", new JSONArray());
            return obj("contacts", contact);
        });
        api.register("updateContacts", call -> {
            call.store.setMemo(call.requireUser().uid, call.body.getString("uid"),
                    call.body.getString("memoName"), call.body.getString("memoNote"));
            return new JSONObject();
        });
        api.register("createThread", call -> {
            JSONObject thread = call.body.getJSONObject("thread");
            if (thread == null) throw new IllegalArgumentException("no thread");
            Map<String, Object> copy = new LinkedHashMap<>(thread);
            String threadId = call.store.putThread(thread.getString("threadId"), copy);
            return obj("threadId", threadId);
        });
        api.register("getThread", call -> {
            Map<String, Object> thread = call.store.thread(call.body.getString("threadId"));
            return thread == null ? new JSONObject() : obj("thread", new JSONObject(thread));
        });
    }

    /** Conversations changed after lastMessageTime, a page at a time (haveRest asks for the next page). */
    private static JSONObject latestConversations(SoaHandler.Call call) {
        User me = call.requireUser();
        long since = call.body.getLongValue("lastMessageTime");
        boolean[] haveRest = new boolean[1];
        List<Conv> page = call.store.conversationsSince(me.uid, since, CONVERSATION_PAGE, haveRest);
        JSONArray list = new JSONArray();
        long last = since;
        for (Conv c : page) {
            JSONObject j = partnerNameAndAvatar(call, c.partnerId, c.type);
            j.put("partnerJid", c.partnerId);
            j.put("type", c.type);
            j.put("bizType", c.bizType);
            j.put("unreadCount", call.store.unreadCount(c));
            j.put("unreadTimeline", c.readAt);
            j.put("isBlock", c.isBlock);
            j.put("createAt", c.createAt);
            j.put("lastTimestamp", c.lastTimestamp);
            j.put("lastMsgId", c.lastMsgId);
            Msg lastMessage = call.store.lastMessage(c);
            j.put("lastMessage", lastMessage != null ? lastMessage.body : "");
            j.put("msgType", lastMessage != null ? lastMessage.msgType : 0);
            list.add(j);
            last = c.lastTimestamp;
        }
        JSONObject result = obj("conversations", list);
        result.put("lastMessageTime", last);
        result.put("haveRest", haveRest[0]);
        return result;
    }

    /**
     * For each criteria {partnerJid, chatType, startMsgId, endMsgId, pageSize}: the messages with
     * startMsgId < msgId <= endMsgId (endMsgId 0: no upper end), newest first, with the senders' user infos;
     * plus which of the caller's own messages the partner has read (adviceMsgs) and their local ids (localIds).
     */
    private static JSONObject latestMessages(SoaHandler.Call call) {
        User me = call.requireUser();
        JSONArray criteria = call.body.getJSONArray("latestMsgCriteria");
        JSONArray convMsgs = new JSONArray(), adviceMsgs = new JSONArray(), localIds = new JSONArray();
        for (int i = 0; criteria != null && i < criteria.size(); i++) {
            JSONObject c = criteria.getJSONObject(i);
            String partnerJid = c.getString("partnerJid");
            String partner = ImStore.id(partnerJid);
            boolean group = "groupchat".equalsIgnoreCase(c.getString("chatType"));
            List<Msg> page = call.store.messages(me.uid, partner, c.getLongValue("startMsgId"),
                    c.getLongValue("endMsgId"), pageSize(c, 100));
            Conv partnerSide = group ? null : call.store.conv(partner, me.uid);
            JSONArray messages = new JSONArray(), advice = new JSONArray(), ids = new JSONArray();
            List<String> senders = new ArrayList<>();
            if (!group) {
                senders.add(partner);
                senders.add(me.uid);
            }
            for (Msg m : page) {
                messages.add(message(call, me.uid, m));
                if (!senders.contains(m.from)) senders.add(m.from);
                if (!m.from.equals(me.uid)) continue;
                if (partnerSide != null && m.msgId <= partnerSide.readMsgId) {
                    JSONObject read = obj("msgId", String.valueOf(m.msgId));
                    read.put("createTime", partnerSide.readAt);
                    advice.add(read);
                }
                if (!m.localId.isEmpty()) {
                    JSONObject id = obj("tid", String.valueOf(m.msgId));
                    id.put("localid", m.localId);
                    ids.add(id);
                }
            }
            JSONArray userInfos = new JSONArray();
            for (String uid : senders) {
                User u = call.store.user(uid);
                if (u == null) continue;
                String[] memo = call.store.memo(me.uid, uid);
                JSONObject info = obj("jid", u.uid);
                Group g = group ? call.store.group(partner) : null;
                Member member = g != null ? g.members.get(u.uid) : null;
                info.put("nickName", group ? (member != null ? member.nick : "") : u.nickName);
                info.put("avatar", u.avatar);
                info.put("memoName", memo[0]);
                info.put("memoNote", memo[1]);
                info.put("ctripName", u.ctripName);
                info.put("gender", u.gender);
                userInfos.add(info);
            }
            JSONObject conv = obj("partnerJid", partnerJid);
            conv.put("messages", messages);
            conv.put("userInfos", userInfos);
            convMsgs.add(conv);
            JSONObject a = obj("partnerJid", partnerJid);
            a.put("messages", advice);
            adviceMsgs.add(a);
            JSONObject l = obj("partnerJid", partnerJid);
            l.put("idInfos", ids);
            localIds.add(l);
        }
        JSONObject result = obj("convMsgs", convMsgs);
        result.put("adviceMsgs", adviceMsgs);
        result.put("localIds", localIds);
        return result;
    }

    /**
     * Settings of a chat or group for the caller. A group's partnerSetting.isBlock is a number (IMGroupManager
     * reads it with optInt); a chat's is a boolean (IMConversationSyncManager reads it with optBoolean).
     */
    private static JSONObject partnerDetail(SoaHandler.Call call) {
        User me = call.requireUser();
        String partner = call.body.getString("partnerId");
        boolean group = "groupchat".equalsIgnoreCase(call.body.getString("chatType"));
        Conv c = call.store.conv(me.uid, partner);
        boolean block = c != null && c.isBlock;
        JSONObject result = new JSONObject();
        JSONObject info = partnerNameAndAvatar(call, partner, group ? "groupchat" : "chat");
        JSONObject setting = new JSONObject();
        if (group) {
            Group g = call.store.group(partner);
            Member mine = call.store.member(partner, me.uid);
            JSONObject groupInfo = obj("name", g.name);
            groupInfo.put("gType", g.gType);
            groupInfo.put("memberNum", g.members.size());
            groupInfo.put("avatar", g.avatar);
            groupInfo.put("summary", g.summary);
            groupInfo.put("bulletinText", g.bulletinText);
            groupInfo.put("bulletinTitle", g.bulletinTitle);
            groupInfo.put("extPropertys", new JSONObject());
            groupInfo.put("buType", g.buType);
            groupInfo.put("isPush", !block);
            result.put("groupInfo", groupInfo);
            setting.put("nickName", mine.nick);
            setting.put("isBlock", block ? 1 : 0);
            JSONArray members = new JSONArray();
            for (Member m : g.members.values()) {
                if (members.size() >= call.body.getIntValue("size")) break;
                members.add(member(call, me.uid, g, m));
            }
            result.put("groupMembers", members);
        } else {
            User u = call.store.user(partner);
            if (u == null) throw new IllegalArgumentException("unknown user " + partner);
            info.put("memoName", call.store.memo(me.uid, u.uid)[0]);
            info.put("gender", u.gender);
            setting.put("isBlock", block);
        }
        result.put("partnerInfo", info);
        result.put("partnerSetting", setting);
        return result;
    }

    private static JSONObject groupMembers(SoaHandler.Call call) {
        User me = call.requireUser();
        Group g = call.store.group(call.body.getString("groupJid"));
        if (g == null) throw new IllegalArgumentException("unknown group " + call.body.getString("groupJid"));
        JSONObject paging = call.body.getJSONObject("paging");
        int index = Math.max(1, paging != null ? paging.getIntValue("pageIndex") : 1);
        int size = paging != null && paging.getIntValue("pageSize") > 0 ? paging.getIntValue("pageSize") : 100;
        List<Member> all = new ArrayList<>(g.members.values());
        JSONArray members = new JSONArray();
        for (int i = (index - 1) * size; i < Math.min(all.size(), index * size); i++) {
            members.add(member(call, me.uid, g, all.get(i)));
        }
        JSONObject pageResult = obj("pageIndex", index);
        pageResult.put("pageSize", size);
        pageResult.put("totalCount", all.size());
        pageResult.put("pageCount", (all.size() + size - 1) / size);
        JSONObject result = obj("pageResult", pageResult);
        result.put("members", members);
        return result;
    }

    private static JSONObject member(SoaHandler.Call call, String viewer, Group g, Member m) {
        User u = call.store.user(m.uid);
        Conv c = call.store.conv(m.uid, g.gid);
        String[] memo = call.store.memo(viewer, m.uid);
        JSONObject j = obj("userJid", m.uid);
        j.put("nickName", m.nick);
        j.put("username", u != null ? u.nickName : m.uid);
        j.put("ctripName", u != null ? u.ctripName : m.uid);
        j.put("avatar", u != null ? u.avatar : "");
        j.put("gender", u != null ? u.gender : "");
        j.put("rolesv2", new JSONArray(new ArrayList<>(m.roles)));
        j.put("sortNo", m.sortNo);
        j.put("createAt", m.joinAt);
        j.put("status", 1);
        j.put("isBlock", c != null && c.isBlock);
        j.put("memoName", memo[0]);
        j.put("memoNote", memo[1]);
        return j;
    }

    /** One message as the sync and history APIs list it, for the user {@code owner}. */
    static JSONObject message(SoaHandler.Call call, String owner, Msg m) {
        IMServer s = call.server;
        JSONObject j = obj("msgId", String.valueOf(m.msgId));
        j.put("msgtype", m.msgType);
        j.put("messageBody", m.body);
        j.put("fromJid", m.isGroup() ? s.groupJid(m.partnerId) + "/" + m.from : s.jid(m.from));
        j.put("toJid", m.isGroup() ? s.groupJid(m.partnerId) : s.jid(m.partnerId));
        j.put("bizType", m.bizType);
        j.put("isread", call.store.isRead(owner, m));
        j.put("status", m.status);
        j.put("threadId", m.threadId);
        j.put("createTime", m.createTime);
        return j;
    }

    private static JSONObject partnerNameAndAvatar(SoaHandler.Call call, String partnerId, String type) {
        JSONObject j = new JSONObject();
        if ("groupchat".equalsIgnoreCase(type)) {
            Group g = call.store.group(partnerId);
            if (g == null) throw new IllegalArgumentException("unknown group " + partnerId);
            j.put("name", g.name);
            j.put("avatar", g.avatar);
        } else {
            User u = call.store.user(partnerId);
            if (u == null) throw new IllegalArgumentException("unknown user " + partnerId);
            j.put("name", u.nickName);
            j.put("avatar", u.avatar);
        }
        return j;
    }

    private static int pageSize(JSONObject o, int dflt) {
        int n = o.getIntValue("pageSize");
        return n > 0 ? n : dflt;
    }

    private static JSONObject status() {
        JSONObject status = obj("code", 0);
        status.put("msg", "");
        return status;
    }

    private static JSONObject obj(String key, Object value) {
        JSONObject j = new JSONObject();
        j.put(key, value);
        return j;
    }
}
