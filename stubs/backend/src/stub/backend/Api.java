// Part of the back-end stand-in (stubs/backend): an in-memory replacement of the app's REST API and WebSocket, for running and testing the app here.
package stub.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

/**
 * What the endpoint handlers are made of. Each area class has a
 * {@code static void register(Map<String, Api.Handler> api)} that puts its handlers under the
 * endpoint name (the path after "rest/service/ipvp/"); {@link #routes()} is the one place that
 * calls them.
 */
public final class Api {

    private Api() {}

    /** Every endpoint the stand-in answers. A new area adds its register call here. */
    static Map<String, Handler> routes() {
        Map<String, Handler> api = new HashMap<>();
        AuthApi.register(api);
        HomeApi.register(api);
        SyncApi.register(api);
        ToolsApi.register(api);
        OrdersApi.register(api);
        PickingApi.register(api);
        UdcApi.register(api);
        FastMoveApi.register(api);
        MissionsApi.register(api);
        return api;
    }

    /** Endpoints answered without a session token. */
    static boolean isOpen(String endpoint) {
        return endpoint.equals("authentication/login");
    }

    /**
     * One endpoint. It returns a JsonElement (sent as JSON), a String (sent as plain text) or
     * null (sent as {}); it throws {@link Failure} for a non-2xx answer.
     */
    @FunctionalInterface
    public interface Handler {
        Object handle(Call call);
    }

    /** One request as the handler sees it. */
    public static final class Call {
        public final State state;
        public final String endpoint;
        public final String method;
        public final String body;
        /** The session's user row (null only on open endpoints). */
        public final JsonObject user;
        public final String token;
        /** "http://host:port/" as the client addressed this server. */
        public final String baseUrl;

        Call(State state, String endpoint, String method, String body, JsonObject user, String token, String baseUrl) {
            this.state = state;
            this.endpoint = endpoint;
            this.method = method;
            this.body = body;
            this.user = user;
            this.token = token;
            this.baseUrl = baseUrl;
        }

        /** The body as a JSON object ({} when empty); 400 when it is something else. */
        public JsonObject json() {
            if (body == null || body.isBlank()) return new JsonObject();
            try {
                JsonElement e = JsonParser.parseString(body);
                if (e.isJsonObject()) return e.getAsJsonObject();
            } catch (JsonParseException ignored) {
            }
            throw fail(400, "Richiesta non valida");
        }

        public int userId() {
            return user == null ? 0 : user.get("userId").getAsInt();
        }
    }

    /** A non-2xx answer: the status, its reason phrase, and the body {"error": reason}. */
    public static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final int status;

        public Failure(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }

    public static Failure fail(int status, String reason) {
        return new Failure(status, reason);
    }

    /** A request field that must be there; 400 naming it otherwise. */
    public static JsonElement need(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) throw fail(400, "Campo mancante: " + key);
        return e;
    }

    /** A field as text, or null when it is missing or JSON null. */
    public static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** A field as trimmed text, "" when it is missing or JSON null. */
    public static String trimmed(JsonObject o, String key) {
        String t = text(o, key);
        return t == null ? "" : t.trim();
    }

    /** A copy of the row with only these keys (those it has). */
    public static JsonObject pick(JsonObject row, String... keys) {
        JsonObject out = new JsonObject();
        for (String k : keys) if (row.has(k)) out.add(k, row.get(k).deepCopy());
        return out;
    }

    public static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }
}
