/* Stand-in for the IM server (not part of this module): one HTTP JSON API of the server. Each API file
 * (ImApi for the IM library's APIs; others in their own files) registers its handlers with HttpApi.register. */
package imserver;

import com.alibaba.fastjson.JSONObject;

public interface SoaHandler {

    /** Answers one call with the response fields; HttpApi adds ResponseStatus. Throw to answer Ack "Failure". */
    JSONObject handle(Call call) throws Exception;

    final class Call {
        public final IMServer server;
        public final ImStore store;
        /** The request body (with the SDK's "head"). */
        public final JSONObject body;
        /** The user whose token is in head.auth, or null. */
        public final ImStore.User user;

        Call(IMServer server, JSONObject body, ImStore.User user) {
            this.server = server;
            this.store = server.store();
            this.body = body;
            this.user = user;
        }

        public ImStore.User requireUser() {
            if (user == null) throw new IllegalArgumentException("not signed in: head.auth is no user's token");
            return user;
        }
    }
}
