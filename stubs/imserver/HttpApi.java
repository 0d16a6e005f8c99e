/* Stand-in for the IM server (not part of this module): its HTTP side on 127.0.0.1 (JDK httpserver). SOA JSON
 * APIs at ".../<serviceCode>/json/<name>" (or ".../<serviceCode>/<name>.json", ".../<serviceCode>/h5-json/<name>"), the upload service at
 * "/<image|voice|file|video>/v1/api/<gettoken|upload|getoffset|proc>", and the uploaded files at "/files/<name>"
 * (a picture also under the size names the client asks for, "<name>_W_540_0.<ext>"). */
package imserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpApi {

    private static final Pattern SOA = Pattern.compile(".*?(\\d+)/(?:(?:h5-)?json/([^/]+)|([^/]+)\\.json)$");
    private static final Pattern SIZED = Pattern.compile("(.+)_[A-Z]_\\d+_\\d+(\\.\\w+)$");
    private static final Pattern UPLOAD = Pattern.compile(".*/(image|voice|file|video)/v1/api/(gettoken|upload|getoffset|proc)$");

    private final IMServer server;
    private final Map<String, SoaHandler> handlers = new ConcurrentHashMap<>();
    private final Map<String, ByteArrayOutputStream> uploads = new ConcurrentHashMap<>();
    private final Map<String, Object[]> files = new ConcurrentHashMap<>();
    private volatile int uploadStatus = 200;
    private HttpServer http;
    private ExecutorService executor;

    HttpApi(IMServer server) {
        this.server = server;
    }

    /**
     * Adds an API: {@code name} is the last path part ("getPartnerInfo"), answered under any service code, or
     * "<serviceCode>/json/<name>" for one service code only. Names are matched ignoring case.
     */
    public void register(String name, SoaHandler handler) {
        handlers.put(name.toLowerCase(Locale.ROOT), handler);
    }

    /**
     * The status the upload call answers from now on (200, the default, stores the file): 206 keeps the bytes
     * under the token, as a server that holds only part of a file; any other status refuses the call.
     */
    public void answerUploadsWith(int status) {
        uploadStatus = status;
    }

    /** Serves {@code data} at "/files/<name>" from now on; answers its URL. */
    public String putFile(String name, String contentType, byte[] data) {
        files.put(name, new Object[]{data, contentType});
        return server.url() + "files/" + name;
    }

    int start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "imserver-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::serve);
        http.start();
        return http.getAddress().getPort();
    }

    void stop() {
        if (http != null) http.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Matcher upload = UPLOAD.matcher(path);
            if (path.startsWith("/files/")) {
                Object[] file = files.get(path.substring("/files/".length()));
                Matcher sized = SIZED.matcher(path.substring("/files/".length()));
                // a size the client asks for ("<name>_W_540_0.jpg", "<name>_R_300_540.jpg"): the stored picture
                if (file == null && sized.matches()) file = files.get(sized.group(1) + sized.group(2));
                if (file == null) send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, (String) file[1], (byte[]) file[0]);
            } else if (upload.matches()) {
                upload(ex, upload.group(1), upload.group(2));
            } else {
                soa(ex, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void soa(HttpExchange ex, String path) throws IOException {
        Matcher m = SOA.matcher(path);
        SoaHandler handler = null;
        if (m.matches()) {
            String name = (m.group(2) != null ? m.group(2) : m.group(3)).toLowerCase(Locale.ROOT);
            handler = handlers.get(m.group(1) + "/json/" + name);
            if (handler == null) handler = handlers.get(name);
        }
        if (handler == null) {
            send(ex, 404, "text/plain", ("no API at " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        JSONObject body = text.trim().isEmpty() ? new JSONObject() : JSON.parseObject(text);
        JSONObject result;
        JSONObject status = new JSONObject();
        status.put("Timestamp", "/Date(" + System.currentTimeMillis() + "+0000)/");
        status.put("Extension", new JSONArray());
        try {
            result = handler.handle(new SoaHandler.Call(server, body, server.store().userByToken(token(body))));
            if (result == null) result = new JSONObject();
            status.put("Ack", "Success");
            status.put("Errors", new JSONArray());
        } catch (Exception e) {
            result = new JSONObject();
            JSONObject error = new JSONObject();
            error.put("Message", String.valueOf(e.getMessage()));
            error.put("ErrorCode", e instanceof IllegalArgumentException ? "400" : "500");
            JSONArray errors = new JSONArray();
            errors.add(error);
            status.put("Ack", "Failure");
            status.put("Errors", errors);
        }
        result.put("ResponseStatus", status);
        send(ex, 200, "application/json; charset=utf-8", result.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    /** The caller's token: head.auth, else the "openimtoken" head extension. */
    private static String token(JSONObject body) {
        JSONObject head = body.getJSONObject("head");
        if (head == null) return null;
        String auth = head.getString("auth");
        JSONArray extension = head.getJSONArray("extension");
        if ((auth == null || auth.isEmpty()) && extension != null) {
            for (int i = 0; i < extension.size(); i++) {
                JSONObject e = extension.getJSONObject(i);
                if ("openimtoken".equals(e.getString("name"))) auth = e.getString("value");
            }
        }
        return auth;
    }

    /**
     * The upload service: gettoken answers a token as plain text; upload takes the file bytes as the body
     * (after any part already sent under that token) and answers {url, file_name}, or the status set by
     * answerUploadsWith; getoffset answers how many bytes the token holds; proc (video) answers {image: {conver}}.
     */
    private void upload(HttpExchange ex, String kind, String op) throws IOException {
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String token = query.get("token");
        switch (op) {
            case "gettoken": {
                String t = UUID.randomUUID().toString().replace("-", "");
                uploads.put(t, new ByteArrayOutputStream());
                send(ex, 200, "text/plain", t.getBytes(StandardCharsets.UTF_8));
                return;
            }
            case "getoffset": {
                ByteArrayOutputStream data = null; // the SDK appends the time to the token here
                for (Map.Entry<String, ByteArrayOutputStream> e : uploads.entrySet()) {
                    if (token != null && token.startsWith(e.getKey())) data = e.getValue();
                }
                if (data == null) send(ex, 404, "text/plain", "unknown token".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "text/plain", String.valueOf(data.size()).getBytes(StandardCharsets.UTF_8));
                return;
            }
            case "upload": {
                int status = uploadStatus;
                ByteArrayOutputStream data = token == null ? null : status == 206 ? uploads.get(token) : uploads.remove(token);
                if (data == null) {
                    send(ex, 403, "text/plain", "unknown token".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                data.write(readAll(ex.getRequestBody()));
                if (status != 200) {
                    send(ex, status, "text/plain", (status == 206 ? "partial" : "refused").getBytes(StandardCharsets.UTF_8));
                    return;
                }
                String contentType = ex.getRequestHeaders().getFirst("Content-Type");
                String name = kind + "-" + UUID.randomUUID().toString().replace("-", "").substring(0, 12) + "." + extension(kind, contentType);
                files.put(name, new Object[]{data.toByteArray(), contentType != null ? contentType : "application/octet-stream"});
                JSONObject result = new JSONObject();
                result.put("url", server.url() + "files/" + name);
                result.put("file_name", name);
                send(ex, 200, "application/json; charset=utf-8", result.toJSONString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            default: { // proc: no frame can be taken from a video here, so the cover stays empty
                readAll(ex.getRequestBody());
                String video = query.get("video");
                if (video == null || !files.containsKey(video)) {
                    send(ex, 404, "text/plain", "no such video".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                JSONObject image = new JSONObject();
                image.put("conver", "");
                JSONObject result = new JSONObject();
                result.put("image", image);
                send(ex, 200, "application/json; charset=utf-8", result.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static String extension(String kind, String contentType) {
        String sub = contentType == null || contentType.indexOf('/') < 0 ? ""
                : contentType.substring(contentType.indexOf('/') + 1).split(";")[0].trim().toLowerCase(Locale.ROOT);
        if (sub.equals("jpeg")) return "jpg";
        if (sub.equals("mpeg")) return kind.equals("video") ? "mpg" : "mp3";
        if (sub.matches("[a-z0-9]{1,5}")) return sub;
        return kind.equals("image") ? "jpg" : kind.equals("voice") ? "amr" : kind.equals("video") ? "mp4" : "bin";
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
