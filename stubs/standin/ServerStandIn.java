/*
 * Stand-in for the SDK's servers (game operations, sign-in, payment): a plain HTTP server on
 * loopback (the JDK's com.sun.net.httpserver) that answers each call the SDK makes from what it
 * is sent, with small in-memory state. Point the SDK at it with the system property
 * "m4399.api.base" = getBaseUrl() before ApiUrls.init runs (OperateCenter.init / setTestServer).
 * Paths under "/test" are the test set of the same calls. Each area registers its calls as one
 * handler per path (see InitHandlers); answers are JSON with "code" 200 as the SDK expects.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServerStandIn {
    public static final String TEST_PREFIX = "/test";

    /**
     * Answers one path. The answer is a JSONObject or JSONArray (sent as JSON), a String (sent as
     * HTML), a byte[] (sent as a file) or null (404).
     */
    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    /**
     * What the SDK sent: the path without the test prefix, the form and query parameters, the raw
     * body.
     */
    public static class Request {
        public final String method;
        public final String path;
        public final boolean test;
        public final Map<String, String> params;
        public final String body;
        public final Map<String, List<String>> headers;

        Request(String method, String path, boolean test, Map<String, String> params, String body,
                Map<String, List<String>> headers) {
            this.method = method;
            this.path = path;
            this.test = test;
            this.params = params;
            this.body = body;
            this.headers = headers;
        }

        public String param(String name) {
            return params.get(name);
        }

        /**
         * The "device" parameter (the SDK's device JSON) as an object; empty when absent.
         */
        public JSONObject device() {
            String device = params.get("device");
            try {
                return device == null ? new JSONObject() : new JSONObject(device);
            } catch (Exception e) {
                return new JSONObject();
            }
        }

        @Override
        public String toString() {
            return method + " " + (test ? TEST_PREFIX : "") + path + " " + params;
        }
    }

    private final Map<String, Handler> handlers = Collections.synchronizedMap(new HashMap<String, Handler>());
    private final Map<String, Object> overrides = Collections.synchronizedMap(new HashMap<String, Object>());
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final InitHandlers initHandlers;
    public final LoginHandlers login = new LoginHandlers();
    public final BallHandlers ball = new BallHandlers();
    public final AccountHandlers account = new AccountHandlers();
    public final PayHandlers pay = new PayHandlers();
    public final ShareHandlers share = new ShareHandlers();
    public final UserCenterHandlers userCenter = new UserCenterHandlers();
    private HttpServer server;

    public ServerStandIn() {
        initHandlers = new InitHandlers();
        initHandlers.register(this);
        login.register(this);
        ball.register(this);
        account.register(this);
        pay.register(this);
        share.register(this);
        userCenter.register(this);
    }

    /**
     * Starts on the given loopback port; 0 picks a free one.
     */
    public ServerStandIn start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /**
     * Registers the handler of a path (without the test prefix), replacing an earlier one.
     */
    public void handle(String path, Handler handler) {
        handlers.put(path, handler);
    }

    /**
     * Answers the path with this fixed body from now on (e.g. an error code); null removes it.
     */
    public void override(String path, Object answer) {
        if (answer == null) {
            overrides.remove(path);
        } else {
            overrides.put(path, answer);
        }
    }

    public InitHandlers getInitHandlers() {
        return initHandlers;
    }

    /**
     * Every request received so far, oldest first.
     */
    public List<Request> getRequests() {
        synchronized (requests) {
            return new ArrayList<Request>(requests);
        }
    }

    /**
     * The requests received for a path (without the test prefix).
     */
    public List<Request> getRequests(String path) {
        List<Request> found = new ArrayList<Request>();
        for (Request request : getRequests()) {
            if (request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        boolean test = path.startsWith(TEST_PREFIX + "/");
        if (test) {
            path = path.substring(TEST_PREFIX.length());
        }

        String body = readBody(exchange.getRequestBody());
        Map<String, String> params = new LinkedHashMap<String, String>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            parseForm(body, params);
        }
        Request request = new Request(method, path, test, params, body, exchange.getRequestHeaders());
        requests.add(request);

        Object answer;
        int status = 200;
        try {
            if (overrides.containsKey(path)) {
                answer = overrides.get(path);
            } else {
                Handler handler = handlers.get(path);
                answer = handler == null ? null : handler.handle(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer = "error: " + e;
            status = 500;
        }

        byte[] bytes;
        if (answer == null) {
            status = 404;
            bytes = "not found".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        } else if (answer instanceof byte[]) {
            bytes = (byte[]) answer;
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        } else if (answer instanceof JSONObject || answer instanceof JSONArray) {
            bytes = answer.toString().getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        } else {
            bytes = answer.toString().getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        }
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
        exchange.close();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void parseForm(String text, Map<String, String> params) throws UnsupportedEncodingException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    /**
     * A JSON answer with the given code and message.
     */
    public static JSONObject answer(int code, String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("message", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * A JSON answer with code 200 and the given result.
     */
    public static JSONObject ok(Object result) {
        JSONObject json = answer(200, "success");
        try {
            json.put("result", result);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return json;
    }
}
