// Part of the back-end stand-in (stubs/backend): an in-memory replacement of the app's REST API and WebSocket, for running and testing the app here.
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Fast movement between two fixed locators, and the product's locators. */
final class FastMoveApi {

    private FastMoveApi() {}

    static void register(Map<String, Api.Handler> api) {
        api.put("confirmfastmovement", FastMoveApi::confirmFastMovement);
    }

    /**
     * Moves qta of the product (and lot, and the pallet a serial names in "serials") from
     * locatorfrom to locatorto. The two warehouses, by name, must be the fast movement's two ends, either way
     * round. When locatorfrom holds less than qta the answer is {isqtypresent:false} and nothing
     * changes, unless forced, which moves it anyway and leaves the start stock negative.
     */
    static Object confirmFastMovement(Api.Call call) {
        JsonObject req = call.json();
        State state = call.state;
        String name = Api.need(req, "name").getAsString();
        JsonObject fast = state.find("fastMovements", "name", name);
        if (fast == null) throw Api.fail(404, "Movimento rapido non trovato: " + name);

        JsonObject warehouseFrom = warehouse(state, Api.need(req, "warehousefrom").getAsString());
        JsonObject warehouseTo = warehouse(state, Api.need(req, "warehouseto").getAsString());
        int idFrom = warehouseFrom.get("m_warehouse_id").getAsInt();
        int idTo = warehouseTo.get("m_warehouse_id").getAsInt();
        int fastFrom = fast.get("m_warehouse_id_from").getAsInt();
        int fastTo = fast.get("m_warehouse_id_to").getAsInt();
        if (!(idFrom == fastFrom && idTo == fastTo) && !(idFrom == fastTo && idTo == fastFrom))
            throw Api.fail(400, "Magazzini non previsti dal movimento rapido " + name);

        JsonObject locatorFrom = locator(state, Api.need(req, "locatorfrom").getAsString(), warehouseFrom);
        JsonObject locatorTo = locator(state, Api.need(req, "locatorto").getAsString(), warehouseTo);
        String code = Api.need(req, "productcode").getAsString().trim();
        JsonObject product = state.find("products", "value", code);
        if (product == null) throw Api.fail(404, "Prodotto non trovato: " + code);
        String lot = Api.trimmed(req, "productlot");
        String serial = Api.trimmed(req, "attributeserial");
        BigDecimal qty = Api.need(req, "qta").getAsBigDecimal();
        if (qty.signum() <= 0) throw Api.fail(400, "Quantità non valida");
        boolean forced = req.has("forced") && req.get("forced").getAsBoolean();
        JsonObject pallet = null;
        if (!serial.isEmpty()) {
            pallet = state.find("serials", "serial", serial);
            if (pallet == null) throw Api.fail(404, "Seriale non trovato: " + serial);
        }

        int productId = product.get("m_product_id").getAsInt();
        int fromId = locatorFrom.get("m_locator_id").getAsInt();
        List<JsonObject> source = new ArrayList<>();
        BigDecimal present = BigDecimal.ZERO;
        for (JsonObject row : state.where("stock", "locatorId", fromId)) {
            if (!State.same(row.get("productId"), productId) || !State.same(row.get("lot"), lot)) continue;
            if (pallet != null && !pallet.get("key").getAsString().equals(attribute(row, pallet.get("m_attribute_id").getAsInt()))) continue;
            source.add(row);
            present = present.add(row.get("qty").getAsBigDecimal());
        }

        JsonObject out = new JsonObject();
        if (present.compareTo(qty) < 0 && !forced) {
            out.addProperty("isqtypresent", false);
            return out;
        }

        // Take from the start rows in order; a forced shortfall stays on the last row (or a new one).
        JsonObject template = source.isEmpty() ? null : source.get(0);
        BigDecimal left = qty;
        for (int i = 0; i < source.size() && left.signum() > 0; i++) {
            JsonObject row = source.get(i);
            BigDecimal have = row.get("qty").getAsBigDecimal();
            BigDecimal take = i == source.size() - 1 ? left : have.min(left);
            row.addProperty("qty", have.subtract(take));
            left = left.subtract(take);
            if (row.get("qty").getAsBigDecimal().signum() == 0) state.remove("stock", row);
        }
        if (left.signum() > 0) {
            JsonObject row = stockRow(fromId, productId, lot, template, pallet);
            row.addProperty("qty", left.negate());
            state.add("stock", row);
        }

        int toId = locatorTo.get("m_locator_id").getAsInt();
        JsonObject target = null;
        JsonObject wanted = stockRow(toId, productId, lot, template, pallet);
        for (JsonObject row : state.where("stock", "locatorId", toId)) {
            if (State.same(row.get("productId"), productId) && State.same(row.get("lot"), lot)
                    && State.same(row.get("udcId"), 0) && row.get("attributes").equals(wanted.get("attributes"))) {
                target = row;
                break;
            }
        }
        if (target == null) {
            wanted.addProperty("qty", qty);
            state.add("stock", wanted);
        } else {
            target.addProperty("qty", target.get("qty").getAsBigDecimal().add(qty));
        }

        state.addMovement(State.now(), call.userId(), 0, productId, lot, qty, fromId, toId, 0);

        out.addProperty("isqtypresent", true);
        return out;
    }

    static JsonObject warehouse(State state, String name) {
        JsonObject w = state.find("warehouses", "name", name.trim());
        if (w == null) throw Api.fail(404, "Magazzino non trovato: " + name);
        return w;
    }

    /** The locator named so (or by one of its remapped names) in this warehouse. */
    static JsonObject locator(State state, String text, JsonObject warehouse) {
        JsonObject l = state.locatorByName(text, warehouse.get("name").getAsString());
        if (l == null) throw Api.fail(404, "Ubicazione " + text + " non trovata nel magazzino " + warehouse.get("name").getAsString());
        return l;
    }

    /** The key of a stock row's attribute, or null. */
    static String attribute(JsonObject stockRow, int attributeId) {
        for (JsonElement a : stockRow.getAsJsonArray("attributes")) {
            JsonObject o = a.getAsJsonObject();
            if (o.get("m_attribute_id").getAsInt() == attributeId) return o.get("key").getAsString();
        }
        return null;
    }

    /** A new loose stock row (no UDC) with the attributes of the template row, or the pallet's alone. */
    static JsonObject stockRow(int locatorId, int productId, String lot, JsonObject template, JsonObject pallet) {
        JsonObject row = new JsonObject();
        row.addProperty("locatorId", locatorId);
        row.addProperty("productId", productId);
        row.addProperty("lot", lot);
        row.addProperty("udcId", 0);
        row.addProperty("qty", 0);
        if (template != null) {
            row.add("attributes", template.getAsJsonArray("attributes").deepCopy());
        } else {
            JsonArray attributes = new JsonArray();
            if (pallet != null) attributes.add(Api.pick(pallet, "m_attribute_id", "key"));
            row.add("attributes", attributes);
        }
        return row;
    }
}
