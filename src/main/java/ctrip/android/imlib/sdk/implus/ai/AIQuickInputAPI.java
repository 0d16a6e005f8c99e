/*
 * Loads and runs chat quick-input actions. AIQuickInputRequest sends the business unit, session,
 * group, token and extension JSON with platform "APP". AIQuickInputResponse filters the returned
 * module actions down to supported types, and AIQuickInputServiceRequest posts a params string to
 * an action's own address. Both requests accept either a full URL or a path.
 */
package ctrip.android.imlib.sdk.implus.ai;

import android.text.TextUtils;

import ctrip.android.http.ParamsIgnore;
import ctrip.android.imbridge.model.selfmenu.IActionData;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.communication.http.IMHttpRequest;
import ctrip.android.imlib.sdk.communication.http.IMHttpResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * AI快捷输入
 */
public class AIQuickInputAPI {

    public static class AIQuickInputRequest extends IMHttpRequest {
        public String bu;

        public String platform = "APP";
        public String sessionId;
        public String groupID;
        public String token;
        public String extJson; // 扩展 json

        @ParamsIgnore
        public String requestMethod;
        @ParamsIgnore
        public String requestUrl;

        public AIQuickInputRequest(String url, String bu, String sessionId, String groupID, String token, String extJson) {
            this.bu = bu;
            this.sessionId = sessionId;
            this.groupID = groupID;
            this.token = token;
            this.extJson = extJson;

            // An address starting with "http" in any case goes to requestUrl for url(); any other
            // non-empty value goes to requestMethod for path(); with an empty address both remain
            // null.
            if (!TextUtils.isEmpty(url)) {
                if (url.toLowerCase().startsWith("http")) {
                    requestUrl = url;
                } else {
                    requestMethod = url;
                }
            }

            setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        @Override
        public String url() {
            return requestUrl;
        }

        @Override
        public String path() {
            return requestMethod;
        }
    }

    public static class AIQuickInputResponse extends IMHttpResponse {
        public String moduleName;
        public List<AIQuickInput.QuickAction> moduleActions;

        public List<IActionData> getActions() {
            // Returns null, not an empty list, when moduleActions is null or empty. Otherwise it
            // returns a new list holding only the non-null actions of type 0, 1, 2 or 4, in the
            // server's order. For example, types [0, 3, 4, 5] give [0, 4]. A list holding only
            // unsupported types yields an empty list rather than null.
            List<IActionData> result = null;
            // 只保留四种类型
            if (moduleActions != null && moduleActions.size() > 0) {
                result = new ArrayList<>();
                for (AIQuickInput.QuickAction action : moduleActions) {
                    if (action != null && (action.type == 4
                            || action.type == 2
                            || action.type == 1
                            || action.type == 0)) {
                        result.add(action);
                    }
                }
            }
            return result;
        }
    }

    public static class AIQuickInputServiceRequest extends IMHttpRequest {
        public String params;

        @ParamsIgnore
        public String requestMethod;
        @ParamsIgnore
        public String requestUrl;

        /**
         * Takes the url and params pair a QuickAction's ServiceInfo holds, and applies the same
         * http-or-path split as the other requests.
         */
        public AIQuickInputServiceRequest(String url, String params) {
            this.params = params;
            if (!TextUtils.isEmpty(url)) {
                if (url.toLowerCase().startsWith("http")) {
                    requestUrl = url;
                } else {
                    requestMethod = url;
                }
            }
            setHead(IMHttpClientManager.instance().getFastJsonHead(null));
        }

        @Override
        public String url() {
            return requestUrl;
        }

        @Override
        public String path() {
            return requestMethod;
        }
    }
}
