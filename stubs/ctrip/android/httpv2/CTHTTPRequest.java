/* Stand-in for the host app's ctrip.android.httpv2.CTHTTPRequest (not part of this module): one JSON POST to a SOA path or URL, with its body, response type, timeout, retry config and SOA extensions. */
package ctrip.android.httpv2;

import ctrip.android.httpv2.badnetwork.BadNetworkConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CTHTTPRequest<V> {

    public static class SOAExtension {
        public String name;
        public String value;

        public SOAExtension(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    private final String path;
    private final Object body;
    private final Class<V> responseClass;
    private final String requestTag = UUID.randomUUID().toString();
    private long timeout = 15000;
    private BadNetworkConfig badNetworkConfig;
    private List<SOAExtension> soaExtensions = new ArrayList<>();

    private CTHTTPRequest(String path, Object body, Class<V> responseClass) {
        this.path = path;
        this.body = body;
        this.responseClass = responseClass;
    }

    public static CTHTTPRequest<com.alibaba.fastjson.JSONObject> buildHTTPRequestForJson(String path, Map<String, Object> body) {
        return new CTHTTPRequest<>(path, body, com.alibaba.fastjson.JSONObject.class);
    }

    public static <V> CTHTTPRequest<V> buildHTTPRequest(String path, Object body, Class<V> responseClass) {
        return new CTHTTPRequest<>(path, body, responseClass);
    }

    public CTHTTPRequest<V> timeout(long timeout) {
        this.timeout = timeout;
        return this;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setBadNetworkConfig(BadNetworkConfig config) {
        this.badNetworkConfig = config;
    }

    public BadNetworkConfig getBadNetworkConfig() {
        return badNetworkConfig;
    }

    public void setUseCommonHead(boolean useCommonHead) {
    }

    public void setSOAExtensions(List<SOAExtension> extensions) {
        this.soaExtensions = extensions == null ? new ArrayList<SOAExtension>() : extensions;
    }

    public List<SOAExtension> getSOAExtensions() {
        return soaExtensions;
    }

    public String getRequestTag() {
        return requestTag;
    }

    public String getPath() {
        return path;
    }

    public Object getBody() {
        return body;
    }

    public Class<V> getResponseClass() {
        return responseClass;
    }
}
