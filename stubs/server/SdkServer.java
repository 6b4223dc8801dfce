// Stand-in for the SDK's backend server, which can't be had here: a small loopback HTTP server
// (JDK com.sun.net.httpserver) that answers the paths the app posts to, keeping accounts, tokens,
// codes, orders and points in memory and computing every answer from the request and that state.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * The server: start(port) on 127.0.0.1, stop(). Routes are registered by path (without the
 * "/g/&lt;gameId&gt;" tail and the query, see {@link Request}). {@link #config} and
 * {@link #accounts} are public so a test can set the config and look at the state.
 */
public class SdkServer {
    public static final int DEFAULT_PORT = 18765;

    /** Success code of every answer: CommonStatusCode.SUCCESS on the app side. */
    public static final int CODE_SUCCESS = 0;

    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /** What /sdk/Operate/init and /sdk/DataReport/sdkConfig hand out; tests change it per case. */
    public final ServerConfig config = new ServerConfig();
    /** Accounts, tokens and codes; PayRoutes reads logins from here. */
    public final AccountStore accounts = new AccountStore();
    /** Devices seen by init/updateAdId: deviceId -> its last init body (plus adjustAdId). */
    public final Map<String, JsonObject> devices = new ConcurrentHashMap<>();
    /** Data-report events (/sdk/DataReport/report bodies), in arrival order. */
    public final List<JsonObject> reports = new CopyOnWriteArrayList<>();
    /** The pay paths' orders; only a test's own call on it pays one. */
    public final PayRoutes pay;

    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private HttpServer httpServer;

    public SdkServer() {
        CoreRoutes.register(this);
        AccountRoutes.register(this);
        VipRoutes.register(this);
        pay = PayRoutes.register(this);
        QgRoutes.register(this);
    }

    /** Adds (or replaces) the handler of one path, e.g. "/sdk/Operate/init" or "/v1/user/login". */
    public void route(String path, Route route) {
        routes.put(path, route);
    }

    public synchronized void start(int port) throws IOException {
        if (httpServer != null) {
            return;
        }
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        httpServer.createContext("/", this::handle);
        httpServer.setExecutor(Executors.newCachedThreadPool());
        httpServer.start();
        log("listening on http://127.0.0.1:" + httpServer.getAddress().getPort());
    }

    public synchronized void stop() {
        if (httpServer != null) {
            httpServer.stop(0);
            httpServer = null;
        }
    }

    /** The port it listens on (useful after start(0)), or -1 when stopped. */
    public synchronized int getPort() {
        return httpServer == null ? -1 : httpServer.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] out;
        int status = HttpURLConnection.HTTP_OK;
        try {
            Request request = Request.read(this, exchange);
            Route route = routes.get(request.path);
            if (route == null) {
                status = HttpURLConnection.HTTP_NOT_FOUND;
                out = ("no route " + request.path).getBytes(StandardCharsets.UTF_8);
                log("404 " + request.path);
            } else {
                Object answer = route.handle(request);
                if (answer instanceof byte[]) {
                    out = (byte[]) answer;
                    log(request.path + " -> " + out.length + " bytes");
                } else {
                    String text = answer instanceof String ? (String) answer : GSON.toJson(answer);
                    log(request.path + " -> " + (text.length() > 300 ? text.substring(0, 300) + "..." : text));
                    out = text.getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            status = HttpURLConnection.HTTP_INTERNAL_ERROR;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            log("500 " + exchange.getRequestURI() + " " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The server log; e-mail and SMS codes it can't send go here. */
    public static void log(String msg) {
        System.out.println("[SdkServer] " + msg);
    }

    /** A "res" object: {code, msg}. */
    public static JsonObject res(int code, String msg) {
        JsonObject res = new JsonObject();
        res.addProperty("code", code);
        res.addProperty("msg", msg);
        return res;
    }

    /** An answer carrying only res. */
    public static JsonObject answer(int code, String msg) {
        JsonObject answer = new JsonObject();
        answer.add("res", res(code, msg));
        return answer;
    }

    /** A successful answer (res code CODE_SUCCESS) to which a route adds its fields. */
    public static JsonObject ok() {
        return answer(CODE_SUCCESS, "success");
    }

    static JsonElement toTree(Object o) {
        return GSON.toJsonTree(o);
    }

    /** Runs the server alone: java server.SdkServer [port] (default 18765); Ctrl-C stops it. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        SdkServer server = new SdkServer();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        server.start(port);
    }
}
