// Stand-in for the push API server (a server that can't be reached here), on the JDK's HTTP
// server, bound to 127.0.0.1. It takes the POSTs of the seven API paths, checks their OAuth 1.0
// HMAC-SHA1 signature against the app secret it was started with (401 when it doesn't match),
// answers with the path and the form fields it got, and keeps each request for tests to read.
package pushapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class PushApiServer {
    private static final String[] PATHS = {"device/regist", "device/unregist", "tag/regist",
            "message/regist", "message/counter", "notification/list", "notification/regist"};

    /** A signed request: its API path and its decoded form fields. */
    public static final class Request {
        public final String path;
        public final Map<String, String> fields;

        Request(String path, Map<String, String> fields) {
            this.path = path;
            this.fields = fields;
        }
    }

    private final HttpServer server;
    private final String secret;
    private final List<Request> requests = new ArrayList<>();

    /** Starts serving on 127.0.0.1 at port, or on a free port when port is 0. */
    public PushApiServer(int port, String secret) throws IOException {
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        for (String path : PATHS) {
            server.createContext("/" + path, exchange -> handle(path, exchange));
        }
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    private void handle(String path, HttpExchange exchange) throws IOException {
        Map<String, String> fields = parse(new String(exchange.getRequestBody().readAllBytes(),
                StandardCharsets.UTF_8), "&", false);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Map<String, String> oauth = authorization == null || !authorization.startsWith("OAuth ")
                ? new TreeMap<>() : parse(authorization.substring(6), ", ", true);
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + path;

        int status = 200;
        JSONObject answer = new JSONObject();
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                answer.put("error", "POST only");
            } else if (!signature(url, oauth, fields).equals(oauth.get("oauth_signature"))) {
                status = 401;
                answer.put("error", "invalid signature");
            } else {
                synchronized (this) {
                    requests.add(new Request(path, fields));
                }
                answer.put("path", path).put("fields", new JSONObject(fields));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Splits pairs such as a=1&b=2, or a="1", b="2" when quoted, and decodes both sides. */
    private static Map<String, String> parse(String text, String separator, boolean quoted) {
        Map<String, String> map = new TreeMap<>();
        for (String pair : text.split(separator)) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                String value = pair.substring(eq + 1);
                if (quoted && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /**
     * The OAuth 1.0 signature: HMAC-SHA1, keyed with the secret and "&", of
     * POST&url&params, params being every field and oauth parameter but the signature, sorted.
     */
    private String signature(String url, Map<String, String> oauth, Map<String, String> fields) {
        Map<String, String> params = new TreeMap<>(fields);
        params.putAll(oauth);
        params.remove("oauth_signature");
        StringBuilder joined = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            joined.append(joined.length() == 0 ? "" : "&")
                    .append(percentEncode(entry.getKey())).append('=').append(percentEncode(entry.getValue()));
        }
        String base = "POST&" + percentEncode(url) + "&" + percentEncode(joined.toString());
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((secret + "&").getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** RFC 3986 percent-encoding, as OAuth 1.0 asks. */
    private static String percentEncode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8)
                .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
