package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/** The picking screen: order lines, movements, locators, document actions. */
final class PickingApi {

    private PickingApi() {}

    static void register(Map<String, Api.Handler> api) {
        api.put("orderdetails", PickingApi::orderDetails);
        api.put("getproductlocators", PickingApi::productLocators);
    }

    // ---- lookups over the state ----

    static JsonObject order(State s, JsonObject req) {
        JsonObject order = s.find("orders", "orderId", Api.need(req, "orderId").getAsInt());
        if (order == null) throw Api.fail(404, "Documento non trovato");
        return order;
    }

    static JsonObject doctype(State s, JsonObject order) {
        return s.find("doctypes", "doctypeId", order.get("doctypeId").getAsInt());
    }

    static JsonObject warehouse(State s, int warehouseId) {
        return s.find("warehouses", "m_warehouse_id", warehouseId);
    }

    /** The locator named so (its name or one of its #remapped# names), or null. */
    static JsonObject locatorByName(State s, String name) {
        if (name == null || name.trim().isEmpty()) return null;
        String n = name.trim();
        for (JsonObject l : s.rows("locators")) {
            if (l.get("locator").getAsString().equalsIgnoreCase(n)) return l;
            JsonElement r = l.get("remappedNames");
            if (r != null && !r.isJsonNull() && r.getAsString().toUpperCase().contains("#" + n.toUpperCase() + "#")) return l;
        }
        return null;
    }

    static String locatorName(State s, JsonElement locatorId) {
        if (locatorId == null || locatorId.isJsonNull()) return null;
        JsonObject l = s.find("locators", "m_locator_id", locatorId.getAsInt());
        return l == null ? null : l.get("locator").getAsString();
    }

    /** The warehouse row a locator belongs to. */
    static JsonObject warehouseOf(State s, JsonObject locator) {
        return s.find("warehouses", "name", locator.get("warehouse").getAsString());
    }

    static JsonObject productByValue(State s, String value) {
        if (value == null) return null;
        for (JsonObject p : s.rows("products")) if (p.get("value").getAsString().equalsIgnoreCase(value.trim())) return p;
        return null;
    }

    static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** The expiry of a product's lot (the lot's dateto), or null. */
    static String lotDate(State s, int productId, String lot) {
        if (lot == null || lot.isEmpty()) return null;
        for (JsonObject l : s.where("lots", "m_product_id", productId)) {
            if (l.get("name").getAsString().equals(lot)) return text(l, "dateto");
        }
        return null;
    }

    /** Stored attributes [{m_attribute_id, key}] as the app reads them: [{m_attribute_id, label, displayvalue}]. */
    static JsonArray attributeValues(State s, JsonElement stored) {
        JsonArray out = new JsonArray();
        if (stored == null || !stored.isJsonArray()) return out;
        for (JsonElement e : stored.getAsJsonArray()) {
            JsonObject a = e.getAsJsonObject();
            JsonObject attr = s.find("attributes", "m_attribute_id", a.get("m_attribute_id").getAsInt());
            if (attr == null) continue;
            String display = text(a, "key");
            for (JsonElement v : attr.getAsJsonArray("values")) {
                if (v.getAsJsonObject().get("key").getAsString().equals(display)) display = v.getAsJsonObject().get("value").getAsString();
            }
            JsonObject o = new JsonObject();
            o.add("m_attribute_id", a.get("m_attribute_id"));
            o.add("label", attr.get("name"));
            o.addProperty("displayvalue", display);
            out.add(o);
        }
        return out;
    }

    /** The stock of a product in a warehouse (rows with quantity), of one lot if given: LocatorBean rows. */
    static JsonArray locators(State s, JsonObject product, JsonObject warehouse, String lot) {
        JsonArray out = new JsonArray();
        for (JsonObject st : s.where("stock", "productId", product.get("m_product_id").getAsInt())) {
            if (st.get("qty").getAsDouble() <= 0) continue;
            if (lot != null && !lot.isEmpty() && !lot.equals(text(st, "lot"))) continue;
            JsonObject l = s.find("locators", "m_locator_id", st.get("locatorId").getAsInt());
            if (l == null || !l.get("warehouse").getAsString().equals(warehouse.get("name").getAsString())) continue;
            JsonObject o = new JsonObject();
            o.add("warehouseid", warehouse.get("m_warehouse_id"));
            o.add("locatorid", l.get("locator"));
            o.add("value", l.get("locator"));
            o.add("qtyonhand", st.get("qty"));
            o.add("uomsymbol", product.get("um"));
            o.add("udcId", st.get("udcId"));
            o.addProperty("lotname", text(st, "lot"));
            out.add(o);
        }
        return out;
    }

    // ---- endpoints ----

    /** The document's lines as ProductBean rows, with their stock and movement lines. */
    static Object orderDetails(Api.Call call) {
        State s = call.state;
        JsonObject order = order(s, call.json());
        JsonObject doctype = doctype(s, order);
        JsonObject warehouse = warehouse(s, order.get("warehouseId").getAsInt());
        JsonArray out = new JsonArray();
        for (JsonElement e : order.getAsJsonArray("lines")) out.add(lineBean(s, e.getAsJsonObject(), doctype, warehouse));
        return out;
    }

    static JsonObject lineBean(State s, JsonObject line, JsonObject doctype, JsonObject warehouse) {
        JsonObject product = s.find("products", "m_product_id", line.get("productId").getAsInt());
        int productId = product.get("m_product_id").getAsInt();
        String lot = text(line, "lot");
        JsonObject o = new JsonObject();
        o.add("orderlineId", line.get("orderlineId"));
        o.add("productId", product.get("m_product_id"));
        o.add("valueProduct", product.get("value"));
        o.add("name", product.get("description"));
        o.add("uom", product.get("um"));
        o.add("qtyentered", line.get("qtyentered"));
        o.add("datepromised", line.get("datepromised"));
        o.add("islineclose", line.get("islineclose"));
        o.add("issotrx", doctype.get("issotrx"));
        if (lot != null) {
            o.addProperty("lot", lot);
            String date = lotDate(s, productId, lot);
            if (date != null) o.addProperty("datefrom", date);
        }
        JsonArray movementLines = new JsonArray();
        double moved = 0;
        String location = locatorName(s, line.get("locatorId"));
        String locationTo = locatorName(s, line.get("locatorToId"));
        JsonArray stored = line.getAsJsonArray("movementlines");
        for (JsonElement me : stored) {
            JsonObject m = me.getAsJsonObject();
            moved += m.get("qtymovement").getAsDouble();
            JsonObject mo = new JsonObject();
            mo.add("movementlineId", m.get("movementlineId"));
            mo.add("qtymovement", m.get("qtymovement"));
            mo.addProperty("location", locatorName(s, m.get("locatorId")));
            mo.addProperty("locationTo", locatorName(s, m.get("locatorToId")));
            String mlot = text(m, "lot");
            if (mlot != null && !mlot.isEmpty()) {
                mo.addProperty("lot", mlot);
                mo.addProperty("datefrom", lotDate(s, productId, mlot));
            }
            mo.add("udcId", m.get("udcId"));
            mo.add("conai", m.get("conai"));
            mo.add("attributes", attributeValues(s, m.get("attributes")));
            movementLines.add(mo);
            if (location == null) location = locatorName(s, m.get("locatorId"));
            if (locationTo == null) locationTo = locatorName(s, m.get("locatorToId"));
        }
        if (stored.size() > 0) o.addProperty("qtymovement", moved);
        if (location != null) o.addProperty("location", location);
        if (locationTo != null) o.addProperty("locationTo", locationTo);
        o.addProperty("udcId", line.has("udcId") ? line.get("udcId").getAsInt() : 0);
        if (line.has("progressiveCode")) o.add("progressiveCode", line.get("progressiveCode"));
        o.add("attributes", attributeValues(s, line.get("attributes")));
        JsonArray locators = locators(s, product, warehouse, lot);
        double onHand = 0;
        for (JsonElement l : locators) onHand += l.getAsJsonObject().get("qtyonhand").getAsDouble();
        o.add("locators", locators);
        o.addProperty("qtyonhand", onHand);
        o.add("movementlines", movementLines);
        return o;
    }

    /**
     * Where a product lies in the request's warehouse (of the lot, if given). Negative stock is
     * checked on every document but the inventory, which counts what is there.
     */
    static Object productLocators(Api.Call call) {
        State s = call.state;
        JsonObject req = call.json();
        JsonObject product = productByValue(s, Api.need(req, "productBarCode").getAsString());
        if (product == null) throw Api.fail(404, "Prodotto non trovato");
        JsonObject warehouse = warehouse(s, Api.need(req, "warehouseId").getAsInt());
        if (warehouse == null) throw Api.fail(404, "Magazzino non trovato");
        JsonObject out = new JsonObject();
        out.add("locators", locators(s, product, warehouse, text(req, "lotValue")));
        out.addProperty("checkNegativeTransaction", Api.need(req, "doctypeId").getAsInt() != 1002626);
        return out;
    }
}
