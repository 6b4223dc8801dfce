// Stand-in for the SDK's backend server (see SdkServer): one parsed request.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * path: the request path without a "/g/&lt;gameId&gt;" tail (TaskConfig appends that tail);
 * gameId: that tail's id or null; query: the URL query (language, regions); body: the raw body;
 * json(): the body as a JSON object (empty when it isn't one); form(): the body as
 * application/x-www-form-urlencoded pairs merged over the query.
 */
public final class Request {
    public final SdkServer server;
    public final String method;
    public final String path;
    public final String gameId;
    public final Map<String, String> query;
    public final String body;
    private JsonObject json;
    private Map<String, String> form;

    private Request(SdkServer server, String method, String path, String gameId, Map<String, String> query, String body) {
        this.server = server;
        this.method = method;
        this.path = path;
        this.gameId = gameId;
        this.query = query;
        this.body = body;
    }

    static Request read(SdkServer server, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String gameId = null;
        int g = path.indexOf("/g/");
        if (g >= 0) {
            gameId = path.substring(g + 3);
            path = path.substring(0, g);
        }
        byte[] bytes;
        try (InputStream in = exchange.getRequestBody()) {
            bytes = in.readAllBytes();
        }
        return new Request(server, exchange.getRequestMethod(), path, gameId,
                parsePairs(exchange.getRequestURI().getRawQuery()), new String(bytes, StandardCharsets.UTF_8));
    }

    public JsonObject json() {
        if (json == null) {
            JsonObject parsed = null;
            try {
                JsonElement e = JsonParser.parseString(body);
                if (e.isJsonObject()) {
                    parsed = e.getAsJsonObject();
                }
            } catch (RuntimeException ignored) {
            }
            json = parsed != null ? parsed : new JsonObject();
        }
        return json;
    }

    /** A JSON body field as a string ("" when absent or null). */
    public String str(String key) {
        JsonElement e = json().get(key);
        return e == null || e.isJsonNull() ? "" : (e.isJsonPrimitive() ? e.getAsString() : e.toString());
    }

    /** A JSON body field as an int (def when absent or not a number). */
    public int integer(String key, int def) {
        try {
            String s = str(key);
            return s.isEmpty() ? def : (int) Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public Map<String, String> form() {
        if (form == null) {
            form = new LinkedHashMap<>(query);
            form.putAll(parsePairs(body));
        }
        return form;
    }

    static Map<String, String> parsePairs(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty() || raw.trim().startsWith("{")) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }
}
