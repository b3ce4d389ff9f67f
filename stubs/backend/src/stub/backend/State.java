// Part of the back-end stand-in (stubs/backend): an in-memory replacement of the app's REST API and WebSocket, for running and testing the app here.
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonNull;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's data: the seed's tables, kept as Gson objects and changed in place by the
 * handlers, plus the open sessions and the endpoints a test has made refuse.
 * Requests are served while holding this object's lock; a test that edits rows while the app
 * runs does it inside {@code synchronized (state) { ... }}.
 */
public final class State {

    /** The whole seed: one JsonArray per table ("products", "orders", ...) and "appVersion". */
    public final JsonObject data;
    /** Open sessions: token → user row. */
    public final Map<String, JsonObject> sessions = new HashMap<>();
    /** Endpoint name (e.g. "syncallproduct") → reason phrase it answers with, as status 500. */
    public final Map<String, String> refused = new HashMap<>();
    /** The last id given per counter ("table.key"). */
    private final Map<String, Integer> lastIds = new HashMap<>();

    State(JsonObject data) {
        this.data = data;
    }

    static State load(Path seed) throws IOException {
        String text = new String(Files.readAllBytes(seed), StandardCharsets.UTF_8);
        return new State(JsonParser.parseString(text).getAsJsonObject());
    }

    public JsonArray table(String name) {
        JsonArray t = data.getAsJsonArray(name);
        if (t == null) {
            t = new JsonArray();
            data.add(name, t);
        }
        return t;
    }

    /** The rows of a table (a new list of the live row objects). */
    public List<JsonObject> rows(String table) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : table(table)) out.add(e.getAsJsonObject());
        return out;
    }

    /** Rows whose field {@code key} equals {@code value} (compared as text, so 5 matches "5"). */
    public List<JsonObject> where(String table, String key, Object value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject row : rows(table)) if (same(row.get(key), value)) out.add(row);
        return out;
    }

    /** The first row whose field {@code key} equals {@code value}, or null. */
    public JsonObject find(String table, String key, Object value) {
        List<JsonObject> found = where(table, key, value);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * A new id for the table's {@code key}: one more than the highest the table holds and than any
     * this gave before, so a removed row's id is not given again.
     */
    public int nextId(String table, String key) {
        int max = 0;
        for (JsonObject row : rows(table)) {
            JsonElement e = row.get(key);
            if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) max = Math.max(max, e.getAsInt());
        }
        return nextId(table + "." + key, max);
    }

    /** One more than {@code max} and than the last id given under this counter's name, remembered as given. */
    int nextId(String counter, int max) {
        int id = Math.max(max, lastIds.getOrDefault(counter, 0)) + 1;
        lastIds.put(counter, id);
        return id;
    }

    public JsonObject add(String table, JsonObject row) {
        table(table).add(row);
        return row;
    }

    public boolean remove(String table, JsonObject row) {
        return table(table).remove(row);
    }

    /** Makes an endpoint answer 500 with this reason phrase (the text the app shows). */
    public void refuse(String endpoint, String reason) {
        refused.put(endpoint, reason);
    }

    public void accept(String endpoint) {
        refused.remove(endpoint);
    }

    // ---- lookups and writes the areas share ----

    /** The locator with this name or one of its #remapped# names (case and surrounding blanks ignored), or null. */
    JsonObject locatorByName(String name) {
        return locatorByName(name, null);
    }

    /** As {@link #locatorByName(String)}, among the locators of the warehouse so named when it is not null. */
    JsonObject locatorByName(String name, String warehouse) {
        if (name == null || name.trim().isEmpty()) return null;
        String n = name.trim();
        for (JsonObject l : rows("locators")) {
            if (warehouse != null && !same(l.get("warehouse"), warehouse)) continue;
            if (l.get("locator").getAsString().equalsIgnoreCase(n)) return l;
            JsonElement r = l.get("remappedNames");
            if (r != null && !r.isJsonNull() && r.getAsString().toUpperCase().contains("#" + n.toUpperCase() + "#")) return l;
        }
        return null;
    }

    /** The name of the locator with this id, or null if there is none. */
    String locatorName(int locatorId) {
        JsonObject l = find("locators", "m_locator_id", locatorId);
        return l == null ? null : l.get("locator").getAsString();
    }

    /** The warehouse row a locator belongs to, or null. */
    JsonObject warehouseOf(JsonObject locator) {
        return find("warehouses", "name", locator.get("warehouse").getAsString());
    }

    /** The product with this code (case and surrounding blanks ignored), or null. */
    JsonObject productByValue(String code) {
        if (code == null) return null;
        for (JsonObject p : rows("products")) if (p.get("value").getAsString().equalsIgnoreCase(code.trim())) return p;
        return null;
    }

    /** The time now as movement rows carry it. */
    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * Adds a "movements" row with the next movementId and these fields, each a number, a string or
     * a JSON value taken as it is.
     */
    JsonObject addMovement(String date, Object userId, Object orderId, Object productId, Object lot, Object qty,
                           Object locatorFromId, Object locatorToId, Object udcId) {
        JsonObject m = new JsonObject();
        m.addProperty("movementId", nextId("movements", "movementId"));
        m.addProperty("date", date);
        m.add("userId", json(userId));
        m.add("orderId", json(orderId));
        m.add("productId", json(productId));
        m.add("lot", json(lot));
        m.add("qty", json(qty));
        m.add("locatorFromId", json(locatorFromId));
        m.add("locatorToId", json(locatorToId));
        m.add("udcId", json(udcId));
        return add("movements", m);
    }

    private static JsonElement json(Object value) {
        if (value == null) return JsonNull.INSTANCE;
        if (value instanceof JsonElement) return (JsonElement) value;
        if (value instanceof Number) return new JsonPrimitive((Number) value);
        return new JsonPrimitive((String) value);
    }

    static boolean same(JsonElement e, Object value) {
        if (e == null || e.isJsonNull()) return value == null;
        if (value == null || !e.isJsonPrimitive()) return false;
        return e.getAsString().equals(String.valueOf(value));
    }
}
