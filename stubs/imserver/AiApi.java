/* Stand-in for the IM server (not part of this module): the customer-service and AI chat APIs that
 * ctrip.android.imlib.sdk.implus.ai calls (service code 13500), answered from what the server holds in memory:
 * a service group per user and business type with its robot, the sessions in it (robot, then an agent), the
 * questions the robot knows (its FAQ), the users' orders, the agents (exclusive ones among them), the users'
 * favourite agents and the ratings given. The robot answers in the group as a CBZ04 message; agents and the
 * session's changes post their custom and system messages (CBZ19, NBZ10, NBZ12, NBZ17) there, relayed over XMPP.
 * Robot answers the user judges (EvaluateRobotMessage) are kept too.
 * Seed with AiApi.of(server).addQuestion/addOrder/addAgent/addFavorite; the host's mobile config names the order list
 * ("13500/json/getChooseOrders") and quick input ("13500/json/getQuickInputs") paths. */
package imserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import imserver.ImStore.Group;
import imserver.ImStore.Member;
import imserver.ImStore.Msg;
import imserver.ImStore.User;

public final class AiApi {

    public static final int CUSTOM = 7;
    public static final int CUSTOM_SYS = 1007;
    /** Session status as startChat answers it: 1 the robot serves, 3 an agent serves. */
    public static final int ROBOT = 1, AGENT = 3;
    private static final int FAQ_SIZE = 8;

    public static final class Question {
        public String guid, question, answer;
        public int bizType;
    }

    public static final class Order {
        public String orderId, owner, title, status = "", desc = "", price = "";
        public int bizType;
    }

    public static final class Agent {
        public String uid, nick, tags = "", hometown = "", constellation = "", hobby = "";
        public int bizType;
        public boolean exclusive;
        /** An agent off duty takes no session. */
        public boolean online = true;
    }

    public static final class Session {
        public String sid, gid, owner, agentUid, workSheetId, orderId, threadId;
        public int bizType, status = ROBOT;
        public boolean finished;
    }

    public static final class Rating {
        public String owner, gid, sid, agentId, scoreType, tags, suggestion, workSheetId, source;
        public int score;
    }

    /** What the server holds for the AI chats. */
    public static final class Ai {
        private final IMServer server;
        private final List<Question> questions = new ArrayList<>();
        private final List<Order> orders = new ArrayList<>();
        private final Map<String, Agent> agents = new HashMap<>();
        private final List<Session> sessions = new ArrayList<>();
        private final List<Rating> ratings = new ArrayList<>();
        /** robot answer (message id) -> GOOD or BAD, as the user judged it */
        private final Map<String, String> evaluations = new HashMap<>();
        /** owner + "/" + bizType -> group id */
        private final Map<String, String> groups = new HashMap<>();
        private final Map<String, Set<String>> favorites = new HashMap<>();
        private long nextGid = 80000001L, next = 1;

        Ai(IMServer server) {
            this.server = server;
        }

        public synchronized Question addQuestion(int bizType, String question, String answer) {
            Question q = new Question();
            q.guid = "Q" + (next++);
            q.bizType = bizType;
            q.question = question;
            q.answer = answer;
            questions.add(q);
            return q;
        }

        public synchronized Order addOrder(String owner, int bizType, String orderId, String title, String status) {
            Order o = new Order();
            o.owner = ImStore.id(owner);
            o.bizType = bizType;
            o.orderId = orderId;
            o.title = title;
            o.status = status;
            orders.add(o);
            return o;
        }

        /** An agent serving a business type, a user of the server (created without a token when missing). */
        public synchronized Agent addAgent(String uid, String nick, int bizType, boolean exclusive) {
            if (server.store().user(uid) == null) server.addUser(uid, null, nick);
            Agent a = new Agent();
            a.uid = ImStore.id(uid);
            a.nick = nick;
            a.bizType = bizType;
            a.exclusive = exclusive;
            agents.put(a.uid, a);
            return a;
        }

        /** {@code owner} keeps the agent among the favourite ones. */
        public synchronized void addFavorite(String owner, String agentUid) {
            favorites.computeIfAbsent(ImStore.id(owner), k -> new LinkedHashSet<>()).add(ImStore.id(agentUid));
        }

        public synchronized List<Rating> ratings() {
            return new ArrayList<>(ratings);
        }

        public synchronized Map<String, String> evaluations() {
            return new HashMap<>(evaluations);
        }

        public synchronized Set<String> favorites(String owner) {
            return new LinkedHashSet<>(favorites.getOrDefault(ImStore.id(owner), Collections.emptySet()));
        }

        /** The service group of {@code owner} for a business type, or null. */
        public synchronized String groupOf(String owner, int bizType) {
            return groups.get(ImStore.id(owner) + "/" + bizType);
        }

        /** The open session of a group, or null. */
        public synchronized Session openSession(String gid) {
            for (int i = sessions.size() - 1; i >= 0; i--) {
                Session s = sessions.get(i);
                if (s.gid.equals(ImStore.id(gid)) && !s.finished) return s;
            }
            return null;
        }

        synchronized Session lastSession(String gid) {
            for (int i = sessions.size() - 1; i >= 0; i--) {
                if (sessions.get(i).gid.equals(ImStore.id(gid))) return sessions.get(i);
            }
            return null;
        }

        synchronized Session session(String sid) {
            for (Session s : sessions) if (s.sid.equals(sid)) return s;
            return null;
        }

        synchronized int bizTypeOf(String gid) {
            for (Map.Entry<String, String> e : groups.entrySet()) {
                if (e.getValue().equals(ImStore.id(gid))) return ImStore.parseInt(e.getKey().substring(e.getKey().indexOf('/') + 1));
            }
            throw new IllegalArgumentException("no service group " + gid);
        }

        static String robotOf(int bizType) {
            return "_imbot" + bizType;
        }

        /** The owner's service group for the business type, created with its robot on first use. */
        synchronized Group group(String owner, int bizType, String title) {
            ImStore store = server.store();
            String gid = groupOf(owner, bizType);
            if (gid != null) return store.group(gid);
            String robot = robotOf(bizType);
            if (store.user(robot) == null) server.addUser(robot, null, "Assistant");
            gid = String.valueOf(nextGid++);
            Group g = server.addGroup(gid, title != null && !title.isEmpty() ? title : "Customer Service " + bizType, owner, robot);
            g.buType = String.valueOf(bizType);
            synchronized (store) {
                g.members.get(ImStore.id(owner)).roles.addAll(Arrays.asList(0, 0, 0));
                g.members.get(robot).roles.addAll(Arrays.asList(0, 2, 0));
            }
            groups.put(ImStore.id(owner) + "/" + bizType, gid);
            return g;
        }

        /** A new session in the group, greeted by the robot with the business type's questions. */
        synchronized Session startSession(Group g, String owner, int bizType) {
            Session s = new Session();
            s.sid = "S" + (next++);
            s.gid = g.gid;
            s.owner = ImStore.id(owner);
            s.bizType = bizType;
            sessions.add(s);
            User u = server.store().user(owner);
            List<Question> faq = faq(bizType, null);
            robotSays(g.gid, bizType, "Hello " + u.nickName + ", I am your assistant. How can I help you?",
                    faq, "You may want to ask", false);
            return s;
        }

        synchronized List<Question> faq(int bizType, Question except) {
            List<Question> list = new ArrayList<>();
            for (Question q : questions) {
                if (q.bizType == bizType && q != except && list.size() < FAQ_SIZE) list.add(q);
            }
            return list;
        }

        /** The held question with this guid, else the one whose text matches, else null. */
        synchronized Question match(int bizType, String guid, String text) {
            for (Question q : questions) if (q.bizType == bizType && q.guid.equals(guid)) return q;
            String t = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
            for (Question q : questions) if (q.bizType == bizType && q.question.toLowerCase(Locale.ROOT).equals(t)) return q;
            return null;
        }

        /** Held questions sharing a word of three letters or more with the text. */
        synchronized List<Question> related(int bizType, String text) {
            Set<String> words = words(text);
            List<Question> list = new ArrayList<>();
            for (Question q : questions) {
                if (q.bizType != bizType || list.size() >= FAQ_SIZE) continue;
                Set<String> common = words(q.question);
                common.retainAll(words);
                if (!common.isEmpty()) list.add(q);
            }
            return list;
        }

        private static Set<String> words(String text) {
            Set<String> set = new HashSet<>();
            for (String w : (text == null ? "" : text.toLowerCase(Locale.ROOT)).split("[^\\p{L}\\p{N}]+")) {
                if (w.length() >= 3) set.add(w);
            }
            return set;
        }

        /** The robot's CBZ04 message: the answer, and questions to pick from (suggest 2 offers an agent). */
        void robotSays(String gid, int bizType, String answer, List<Question> list, String listTitle, boolean offerAgent) {
            JSONObject ext = new JSONObject();
            ext.put("answer", answer);
            ext.put("suggest", offerAgent ? 2 : 0);
            ext.put("aiToken", "{\"oid\":\"0\"}");
            if (!list.isEmpty()) {
                JSONArray titles = new JSONArray(), guids = new JSONArray();
                for (Question q : list) {
                    titles.add(q.question);
                    guids.add(q.guid);
                }
                JSONObject question = obj("title", listTitle);
                question.put("questions", titles);
                question.put("qGuids", guids);
                ext.put("question", question);
            }
            JSONObject body = obj("title", answer);
            body.put("action", "CBZ04");
            body.put("ext", ext);
            post(robotOf(bizType), gid, bizType, CUSTOM, body.toJSONString());
        }

        /** A system notice (custom system message) in the group, sent by {@code from}. */
        void notice(String from, String gid, int bizType, String action, String title, JSONObject ext) {
            JSONObject body = obj("title", title);
            body.put("action", action);
            body.put("ext", ext != null ? ext : new JSONObject());
            body.put("isPresent", true);
            post(from, gid, bizType, CUSTOM_SYS, body.toJSONString());
        }

        Msg post(String from, String gid, int bizType, int msgType, String body) {
            Msg m = server.store().post(from, "groupchat", gid, msgType, String.valueOf(bizType), body, "", "");
            server.deliver(m);
            return m;
        }

        /** Hands the session to the business type's free agent with the fewest open sessions. Null when there is none. */
        synchronized Agent transfer(Session s) {
            if (s.agentUid != null) return agents.get(s.agentUid);
            Agent best = null;
            int bestLoad = Integer.MAX_VALUE;
            for (Agent a : agents.values()) {
                if (a.bizType != s.bizType || !a.online) continue;
                int load = 0;
                for (Session o : sessions) if (!o.finished && a.uid.equals(o.agentUid)) load++;
                if (load < bestLoad) {
                    best = a;
                    bestLoad = load;
                }
            }
            if (best == null) {
                notice(robotOf(s.bizType), s.gid, s.bizType, "NBZ17", "No agent is available now; the assistant goes on serving you.", null);
                return null;
            }
            assign(s, best);
            return best;
        }

        synchronized void assign(Session s, Agent a) {
            ImStore store = server.store();
            Group g = store.group(s.gid);
            synchronized (store) {
                Member m = g.members.get(a.uid);
                if (m == null) {
                    m = new Member();
                    m.uid = a.uid;
                    m.nick = a.nick;
                    m.joinAt = store.now();
                    m.sortNo = g.members.size();
                    g.members.put(m.uid, m);
                }
                m.roles.clear();
                m.roles.addAll(Arrays.asList(3, 3, a.exclusive ? 3 : 0));
            }
            s.agentUid = a.uid;
            s.status = AGENT;
            s.workSheetId = "W" + (next++);
            notice(a.uid, s.gid, s.bizType, "NBZ10", a.nick + " is now serving you", obj("code", "200"));
        }

        synchronized Session finish(Session s) {
            s.finished = true;
            if (s.agentUid != null) {
                notice(s.agentUid, s.gid, s.bizType, "NBZ12", "The service has ended. Please rate it.", null);
            }
            return s;
        }

        synchronized boolean rated(Session s) {
            for (Rating r : ratings) if (r.sid.equals(s.sid) && r.agentId != null && r.agentId.equals(s.agentUid)) return true;
            return false;
        }

        synchronized JSONObject scoreFlag(Session s) {
            JSONObject f = obj("agentId", s.agentUid);
            f.put("sessionId", s.sid);
            f.put("workSheetId", s.workSheetId);
            f.put("type", 3);
            f.put("needScored", true);
            f.put("hasScored", rated(s));
            return f;
        }

        JSONObject member(String gid, String uid) {
            ImStore store = server.store();
            synchronized (store) {
                Member m = store.group(gid).members.get(ImStore.id(uid));
                User u = store.user(uid);
                JSONObject j = obj("uid", m.uid);
                j.put("nick", m.nick.isEmpty() && u != null ? u.nickName : m.nick);
                j.put("avatar", u != null ? u.avatar : "");
                j.put("rolesv2", new JSONArray(new ArrayList<>(m.roles)));
                j.put("visible", 1);
                return j;
            }
        }

        JSONArray members(String gid) {
            JSONArray list = new JSONArray();
            List<String> uids;
            synchronized (server.store()) {
                uids = new ArrayList<>(server.store().group(gid).members.keySet());
            }
            for (String uid : uids) list.add(member(gid, uid));
            return list;
        }

        synchronized JSONObject agentJson(Agent a, String viewer) {
            int served = 0, forMe = 0, good = 0, rated = 0;
            for (Session s : sessions) {
                if (!a.uid.equals(s.agentUid)) continue;
                served++;
                if (s.owner.equals(viewer)) forMe++;
            }
            for (Rating r : ratings) {
                if (!a.uid.equals(r.agentId)) continue;
                rated++;
                if (r.score >= 4) good++;
            }
            JSONObject ext = obj("positiveRate", rated == 0 ? "" : String.valueOf((double) good / rated));
            ext.put("serveCount", String.valueOf(served));
            ext.put("serveCountForMe", String.valueOf(forMe));
            ext.put("tags", a.tags);
            ext.put("hometown", a.hometown);
            ext.put("constellation", a.constellation);
            ext.put("hobby", a.hobby);
            ext.put("isFavorite", favorites.getOrDefault(viewer, Collections.emptySet()).contains(a.uid) ? "1" : "0");
            JSONObject j = obj("uid", a.uid);
            j.put("nick", a.nick);
            j.put("avatar", "");
            j.put("status", 1);
            j.put("gifts", new JSONArray());
            j.put("photos", new JSONArray());
            j.put("images", new JSONArray());
            j.put("ext", ext);
            return j;
        }
    }

    private static final Map<IMServer, Ai> STATES = new WeakHashMap<>();

    private AiApi() {
    }

    /** What {@code server} holds for the AI chats. */
    public static Ai of(IMServer server) {
        synchronized (STATES) {
            return STATES.computeIfAbsent(server, Ai::new);
        }
    }

    static void register(HttpApi api) {
        api.register("13500/json/startChat", AiApi::startChat);
        api.register("13500/json/sendRobotMessage", AiApi::robotMessage);
        api.register("13500/json/checkChatStatus", AiApi::chatStatus);
        api.register("13500/json/checkScoreStatus", call -> {
            Ai ai = of(call.server);
            call.requireUser();
            Session s = ai.session(call.body.getString("sessionId"));
            JSONArray flags = new JSONArray();
            JSONObject result = new JSONObject();
            if (s != null && s.agentUid != null) {
                flags.add(ai.scoreFlag(s));
                result.put("scoreMember", ai.member(s.gid, s.agentUid));
            }
            result.put("status", status(0, ""));
            result.put("scoreFlags", flags);
            return result;
        });
        api.register("13500/json/postScore", AiApi::postScore);
        api.register("13500/json/finishChat", AiApi::finishChat);
        api.register("13500/json/getEvaluateWatingTime", call -> {
            Ai ai = of(call.server);
            call.requireUser();
            Session s = ai.session(call.body.getString("sessionId"));
            int bizType = s != null ? s.bizType : call.body.getIntValue("serviceType");
            int agents = 0, waiting = 0;
            synchronized (ai) {
                for (Agent a : ai.agents.values()) if (a.bizType == bizType && a.online) agents++;
                for (Session o : ai.sessions) if (!o.finished && o.bizType == bizType && o.status == AGENT && o.agentUid == null) waiting++;
            }
            JSONObject result = obj("status", status(0, ""));
            result.put("isWorking", agents > 0);
            result.put("waitingHumanNumber", waiting);
            result.put("waitingTime", 0);
            result.put("message", agents > 0 ? "" : "No agent is working now.");
            return result;
        });
        api.register("13500/json/getCommonProblems", AiApi::commonProblems);
        api.register("13500/json/getCommonProblemsV2", call -> {
            JSONObject faq = commonProblems(call);
            JSONObject result = obj("status", faq.get("status"));
            result.put("welcomeMsg", faq.getString("answer"));
            faq.remove("status");
            result.put("faq", faq);
            return result;
        });
        api.register("13500/json/getRelativeQuestions", call -> {
            Ai ai = of(call.server);
            call.requireUser();
            JSONObject bu = call.body.getJSONObject("bu");
            int size = call.body.getIntValue("size") > 0 ? call.body.getIntValue("size") : FAQ_SIZE;
            JSONArray list = new JSONArray();
            for (Question q : ai.related(bu != null ? bu.getIntValue("bizType") : 0, call.body.getString("text"))) {
                if (list.size() >= size) break;
                JSONObject j = obj("question", q.question);
                j.put("relationGuid", q.guid);
                j.put("questionGuid", q.guid);
                list.add(j);
            }
            JSONObject result = obj("status", status(0, ""));
            result.put("questions", list);
            return result;
        });
        api.register("13500/json/getChooseOrders", call -> {
            Ai ai = of(call.server);
            User me = call.requireUser();
            Session s = ai.session(call.body.getString("sessionId"));
            JSONArray list = new JSONArray();
            synchronized (ai) {
                for (Order o : ai.orders) {
                    if (!o.owner.equals(me.uid) || (s != null && o.bizType != s.bizType)) continue;
                    JSONObject j = obj("orderID", o.orderId);
                    j.put("title", o.title);
                    j.put("status", o.status);
                    j.put("desp1", o.desc);
                    j.put("price", o.price);
                    list.add(j);
                }
            }
            return obj("chooseOrderDetails", list);
        });
        api.register("13500/json/rebindSession", call -> {
            Ai ai = of(call.server);
            call.requireUser();
            Session s = ai.openSession(call.body.getString("gid"));
            if (s == null) throw new IllegalArgumentException("no open session in " + call.body.getString("gid"));
            synchronized (ai) {
                s.orderId = call.body.getString("orderId");
                s.threadId = call.body.getString("threadid");
            }
            JSONObject result = obj("status", status(0, ""));
            result.put("session", session(s));
            return result;
        });
        api.register("13500/json/getQuickInputs", AiApi::quickInputs);
        // the quick inputs the module asks for by default (business type 1356)
        api.register("12465/json/IMIWant", AiApi::quickInputs);
        api.register("13500/json/getServiceBulletin", call -> {
            JSONObject result = obj("status", status(0, ""));
            result.put("serviceBulletinList", new JSONArray());
            return result;
        });
        api.register("13500/json/getCandidateAgents", call -> {
            Ai ai = of(call.server);
            User me = call.requireUser();
            JSONObject bu = call.body.getJSONObject("bu");
            int bizType = bu != null ? bu.getIntValue("bizType") : 0;
            JSONArray list = new JSONArray();
            synchronized (ai) {
                for (Agent a : ai.agents.values()) if (a.exclusive && a.bizType == bizType) list.add(ai.agentJson(a, me.uid));
            }
            JSONObject result = obj("status", status(0, ""));
            result.put("agents", list);
            return result;
        });
        api.register("13500/json/viewAgent", call -> {
            Ai ai = of(call.server);
            User me = call.requireUser();
            Agent a;
            synchronized (ai) {
                a = ai.agents.get(ImStore.id(call.body.getString("agentId")));
            }
            if (a == null) throw new IllegalArgumentException("unknown agent " + call.body.getString("agentId"));
            JSONObject result = obj("status", status(0, ""));
            result.put("agent", ai.agentJson(a, me.uid));
            return result;
        });
        api.register("13500/json/getFavorites", call -> {
            Ai ai = of(call.server);
            User me = call.requireUser();
            JSONArray list = new JSONArray();
            synchronized (ai) {
                for (String uid : ai.favorites(me.uid)) {
                    Agent a = ai.agents.get(uid);
                    if (a == null) continue;
                    JSONObject agent = ai.agentJson(a, me.uid);
                    JSONObject f = obj("agentUid", a.uid);
                    f.put("empCode", a.uid);
                    f.put("avator", "");
                    f.put("nickName", a.nick);
                    f.put("agentStatus", "1");
                    f.put("positiveRate", parseDouble(agent.getJSONObject("ext").getString("positiveRate")));
                    list.add(f);
                }
            }
            JSONObject result = obj("status", status(0, ""));
            result.put("favorites", list);
            return result;
        });
        api.register("13500/json/addFavorite", call -> {
            Ai ai = of(call.server);
            User me = call.requireUser();
            String uid = ImStore.id(call.body.getString("agentId"));
            synchronized (ai) {
                if (!ai.agents.containsKey(uid)) throw new IllegalArgumentException("unknown agent " + uid);
                Set<String> set = ai.favorites.computeIfAbsent(me.uid, k -> new LinkedHashSet<>());
                if (call.body.getIntValue("favorite") == 1) set.add(uid);
                else set.remove(uid);
            }
            JSONObject result = obj("status", status(0, ""));
            result.put("msg", "");
            return result;
        });
        api.register("13500/json/isFavorite", call -> {
            Ai ai = of(call.server);
            User me = call.requireUser();
            JSONObject result = obj("status", status(0, ""));
            result.put("isFavorite", ai.favorites(me.uid).contains(ImStore.id(call.body.getString("agentUid"))) ? 1 : 0);
            return result;
        });
        api.register("13500/json/EvaluateRobotMessage", call -> {
            Ai ai = of(call.server);
            call.requireUser();
            String gid = call.body.getString("groupId");
            String messageId = call.body.getString("messageId");
            Msg m = call.store.message(ImStore.parseLong(messageId));
            if (m == null || !m.partnerId.equals(ImStore.id(gid)) || !m.from.startsWith("_imbot")) {
                throw new IllegalArgumentException("no robot answer " + messageId + " in " + gid);
            }
            Session s = ai.openSession(gid) != null ? ai.openSession(gid) : ai.lastSession(gid);
            synchronized (ai) {
                ai.evaluations.put(messageId, "GOOD".equals(call.body.getString("evaluation")) ? "GOOD" : "BAD");
            }
            JSONObject result = obj("status", status(0, ""));
            result.put("sessionId", s != null ? s.sid : "");
            return result;
        });
        api.register("13500/json/callCtripAgent", call -> {
            Ai ai = of(call.server);
            call.requireUser();
            Session s = ai.openSession(call.body.getString("groupId"));
            if (s == null) throw new IllegalArgumentException("no open session in " + call.body.getString("groupId"));
            synchronized (ai) {
                Agent named = ai.agents.get(ImStore.id(call.body.getString("agentUid")));
                if (named != null && named.online) ai.assign(s, named);
                else ai.transfer(s);
            }
            return obj("status", status(s.agentUid != null ? 0 : 1, s.agentUid != null ? "" : "No agent is available."));
        });
        api.register("13500/json/getGifts", call -> {
            JSONObject result = obj("status", status(0, ""));
            result.put("gifts", new JSONArray());
            result.put("customerScore", 0);
            return result;
        });
    }

    /**
     * Opens the caller's service group for the business type (groupId when given), with an open session: a new one
     * greeted by the robot, or, with agentId, served by that agent. With exclusive agents for the business type and
     * no agent chosen yet, answers code 301 so that the user picks one.
     */
    private static JSONObject startChat(SoaHandler.Call call) {
        Ai ai = of(call.server);
        User me = call.requireUser();
        JSONObject bu = call.body.getJSONObject("bu");
        int bizType = bu != null ? bu.getIntValue("bizType") : 0;
        String agentId = call.body.getString("agentId");
        String groupId = call.body.getString("groupId");
        Group g;
        synchronized (ai) {
            if (groupId != null && !groupId.isEmpty() && ai.groupOf(me.uid, bizType) == null) {
                g = call.store.group(groupId);
                if (g == null || !g.members.containsKey(me.uid)) throw new IllegalArgumentException("not a member of " + groupId);
                bizType = ai.bizTypeOf(groupId);
            }
            boolean chosen = agentId != null && !agentId.isEmpty();
            if (!chosen && ai.groupOf(me.uid, bizType) == null) {
                for (Agent a : ai.agents.values()) {
                    if (a.exclusive && a.bizType == bizType) return obj("status", status(301, "Please choose your agent"));
                }
            }
            g = ai.group(me.uid, bizType, call.body.getString("groupTitle"));
            Session s = ai.openSession(g.gid);
            if (s == null) s = ai.startSession(g, me.uid, bizType);
            if (chosen) {
                Agent a = ai.agents.get(ImStore.id(agentId));
                if (a == null) throw new IllegalArgumentException("unknown agent " + agentId);
                if (!a.uid.equals(s.agentUid)) ai.assign(s, a);
            }
            JSONObject mode = obj("chatMode", chosen ? 2 : 1);
            mode.put("agentMode", 1);
            mode.put("aiMode", 1);
            mode.put("ext", "{}");
            JSONObject group = obj("id", g.gid);
            group.put("bizType", bizType);
            group.put("name", g.name);
            group.put("avatar", g.avatar);
            group.put("configMode", mode);
            boolean hasAgents = false;
            for (Agent a : ai.agents.values()) hasAgents |= a.bizType == bizType;
            JSONObject result = obj("status", status(0, ""));
            result.put("session", session(s));
            result.put("group", group);
            result.put("members", ai.members(g.gid));
            result.put("bu", bu);
            result.put("threadId", "");
            result.put("switchHumanEntry", hasAgents ? 1 : 0);
            result.put("item", call.body.getJSONObject("item"));
            return result;
        }
    }

    /**
     * A question or command to the robot: stores the user's message in the group, then the robot answers the held
     * question it names or matches (else says it does not know, with related questions and an agent offered), or, for
     * AGENT/DIRECTAGENT, hands the session to an agent; CHANGEAGENT hands it to another one.
     */
    private static JSONObject robotMessage(SoaHandler.Call call) {
        Ai ai = of(call.server);
        User me = call.requireUser();
        JSONObject item = call.body.getJSONObject("robotItem");
        if (item == null) throw new IllegalArgumentException("no robotItem");
        JSONObject param = item.getJSONObject("robotParam") != null ? item.getJSONObject("robotParam") : new JSONObject();
        String gid = param.getString("groupId");
        int bizType = ai.bizTypeOf(gid);
        String userMessage = item.getString("userMessage");
        String text = userMessage;
        try {
            JSONObject content = JSON.parseObject(userMessage);
            if (content != null && content.getString("title") != null) text = content.getString("title");
        } catch (Exception e) {
            // a plain text message
        }
        String command = item.getString("robotCommand") == null ? "MATCH" : item.getString("robotCommand").toUpperCase(Locale.ROOT);
        synchronized (ai) {
            Session s = ai.openSession(gid);
            if (s == null) {
                s = new Session();
                s.sid = "S" + (ai.next++);
                s.gid = ImStore.id(gid);
                s.owner = me.uid;
                s.bizType = bizType;
                ai.sessions.add(s);
            }
            Msg m = call.store.post(me.uid, "groupchat", gid, CUSTOM, String.valueOf(bizType), userMessage,
                    call.body.getString("localId"), call.body.getString("threadId"));
            call.server.deliver(m);
            if (command.equals("AGENT") || command.equals("DIRECTAGENT")) {
                ai.transfer(s);
            } else if (command.equals("CHANGEAGENT")) {
                if (s.agentUid != null) {
                    String old = s.agentUid;
                    s.agentUid = null;
                    Agent next = null;
                    for (Agent a : ai.agents.values()) if (a.bizType == bizType && a.online && !a.uid.equals(old)) next = a;
                    if (next != null) ai.assign(s, next);
                    else s.agentUid = old;
                }
            } else if (s.agentUid == null && command.matches("MATCH|FAQ|ANSWER")) {
                Question q = ai.match(bizType, param.getString("relationGuid"), text);
                if (q != null) {
                    ai.robotSays(gid, bizType, q.answer, ai.related(bizType, q.question).isEmpty() ? new ArrayList<>()
                            : without(ai.related(bizType, q.question), q), "Related questions", false);
                } else {
                    boolean agents = false;
                    for (Agent a : ai.agents.values()) agents |= a.bizType == bizType;
                    ai.robotSays(gid, bizType, "Sorry, I have no answer to \"" + text + "\" yet.", ai.related(bizType, text),
                            "Did you mean", agents);
                }
            }
            JSONObject result = obj("status", status(0, ""));
            result.put("localId", call.body.getString("localId"));
            result.put("msgId", String.valueOf(m.msgId));
            result.put("msgCreateTime", m.createTime);
            result.put("sessionId", s.sid);
            result.put("hasAgent", s.agentUid != null);
            return result;
        }
    }

    /** The questions the robot holds for the group's business type, as quick inputs that ask it (type 2). */
    private static JSONObject quickInputs(SoaHandler.Call call) {
        Ai ai = of(call.server);
        call.requireUser();
        Session s = ai.openSession(call.body.getString("groupID"));
        int bizType = s != null ? s.bizType : ai.bizTypeOf(call.body.getString("groupID"));
        JSONArray actions = new JSONArray();
        for (Question q : ai.faq(bizType, null)) {
            JSONObject a = obj("title", q.question);
            a.put("type", 2);
            JSONObject aiInfo = obj("relationGuid", q.guid);
            aiInfo.put("questionGuid", q.guid);
            a.put("aiInfo", aiInfo);
            actions.add(a);
        }
        JSONObject result = obj("moduleName", "Quick questions");
        result.put("moduleActions", actions);
        return result;
    }

    private static List<Question> without(List<Question> list, Question q) {
        List<Question> copy = new ArrayList<>(list);
        copy.remove(q);
        return copy;
    }

    /** The session's mode: 1 while the robot serves, 0 with an agent (eta 0), and the group's members. */
    private static JSONObject chatStatus(SoaHandler.Call call) {
        Ai ai = of(call.server);
        call.requireUser();
        String gid = call.body.getString("groupId");
        Session s = ai.session(call.body.getString("sessionId"));
        Session open = ai.openSession(gid);
        if (open != null) s = open;
        JSONObject result = obj("status", status(0, ""));
        boolean agent = s != null && !s.finished && s.agentUid != null;
        result.put("mode", agent ? 0 : 1);
        result.put("eta", 0);
        result.put("qc", 0);
        result.put("agentId", agent ? s.agentUid : "");
        result.put("members", ai.members(gid));
        if (s != null) result.put("session", session(s));
        result.put("isFaq", false);
        return result;
    }

    /** Ends the open session (cancel 1: leaves the agent queue) and tells which agent may be rated. */
    private static JSONObject finishChat(SoaHandler.Call call) {
        Ai ai = of(call.server);
        call.requireUser();
        String gid = call.body.getString("groupId");
        JSONObject result = obj("status", status(0, ""));
        JSONArray flags = new JSONArray();
        synchronized (ai) {
            Session s = ai.openSession(gid);
            if (s == null) s = ai.lastSession(gid);
            if (s == null) throw new IllegalArgumentException("no session in " + gid);
            ai.finish(s);
            if (s.agentUid != null) flags.add(ai.scoreFlag(s));
        }
        result.put("cancelResult", "");
        result.put("cancelResultCode", 0);
        result.put("scoreFlags", flags);
        result.put("chatFinished", true);
        return result;
    }

    /** Keeps the user's rating of a session's agent or robot. */
    private static JSONObject postScore(SoaHandler.Call call) {
        Ai ai = of(call.server);
        User me = call.requireUser();
        JSONObject score = call.body.getJSONObject("score");
        if (score == null) throw new IllegalArgumentException("no score");
        int value = ImStore.parseInt(score.getString("score"));
        if (value < 1 || value > 5) throw new IllegalArgumentException("score out of range: " + score.getString("score"));
        Rating r = new Rating();
        r.owner = me.uid;
        r.gid = call.body.getString("groupId");
        r.sid = score.getString("sessionId");
        r.agentId = score.getString("agentId") != null ? ImStore.id(score.getString("agentId")) : null;
        r.scoreType = score.getString("scoreType");
        r.score = value;
        r.tags = score.getString("tags");
        r.suggestion = score.getString("suggestion");
        r.workSheetId = score.getString("workSheetId");
        r.source = score.getString("triggerSource");
        JSONArray flags = new JSONArray();
        boolean finished;
        synchronized (ai) {
            ai.ratings.add(r);
            Session s = ai.session(r.sid);
            if (s != null && s.agentUid != null) flags.add(ai.scoreFlag(s));
            finished = s == null || s.finished;
        }
        JSONObject result = obj("status", status(0, ""));
        result.put("scoreFlags", flags);
        result.put("chatFinished", finished);
        return result;
    }

    /** The business type's questions, with the robot's greeting as the answer. */
    private static JSONObject commonProblems(SoaHandler.Call call) {
        Ai ai = of(call.server);
        User me = call.requireUser();
        int bizType = call.body.getIntValue("gType");
        JSONArray list = new JSONArray();
        for (Question q : ai.faq(bizType, null)) {
            JSONObject j = obj("questionStr", q.question);
            j.put("questionId", q.guid);
            j.put("relationGuid", q.guid);
            j.put("isleaf", true);
            list.add(j);
        }
        JSONObject result = obj("status", status(0, ""));
        result.put("answer", "Hello " + me.nickName + ", these are the questions asked most:");
        result.put("questionList", list);
        return result;
    }

    private static JSONObject session(Session s) {
        JSONObject j = obj("sid", s.sid);
        j.put("getMod", 0);
        j.put("type", 1);
        j.put("status", s.finished ? ROBOT : s.status);
        j.put("channel", "");
        return j;
    }

    private static double parseDouble(String s) {
        try {
            return Double.parseDouble(s);
        } catch (Exception e) {
            return 0;
        }
    }

    private static JSONObject status(int code, String msg) {
        JSONObject status = obj("code", code);
        status.put("msg", msg);
        return status;
    }

    private static JSONObject obj(String key, Object value) {
        JSONObject j = new JSONObject();
        j.put(key, value);
        return j;
    }
}
