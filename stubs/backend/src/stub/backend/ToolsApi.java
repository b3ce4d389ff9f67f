// Part of the back-end stand-in (stubs/backend): an in-memory replacement of the app's REST API and WebSocket, for running and testing the app here.
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The bottom-sheet tools and UDC management: verify location and product, last location, UDC contents.
 * <ul>
 * <li>A stock row is {locatorId, productId, lot, udcId (0 = loose), qty, attributes [{m_attribute_id, key}]};
 *     the app sees it as a ProductBean line (see {@link #line}).</li>
 * <li>Adding to a UDC takes the product and lot from the loose stock of the location named in the request
 *     (all of it when no quantity is sent) into the UDC, at the UDC's locator; removing dissociates the
 *     product's lines from the UDC, leaving them loose where the UDC stands. Each writes a movement.</li>
 * <li>The last locator of a product is the destination of its latest movement.</li>
 * </ul>
 */
final class ToolsApi {

    private ToolsApi() {}

    static void register(Map<String, Api.Handler> api) {
        api.put("verifyLocation", ToolsApi::verifyLocation);
        api.put("verifyProduct", ToolsApi::verifyProduct);
        api.put("infoProduct", ToolsApi::infoProduct);
        api.put("getproductlastlocator", ToolsApi::lastLocator);
        api.put("getproductsfromudc", ToolsApi::productsFromUdc);
        api.put("addproducttoudc", ToolsApi::addToUdc);
        api.put("removefromudc", ToolsApi::removeFromUdc);
        api.put("loadudcfromproduct", ToolsApi::udcsOfProduct);
    }

    /** {valueLocation, warehouseId}: {productInLocationList: [line]}, what the location of that warehouse holds. */
    static Object verifyLocation(Api.Call call) {
        JsonObject req = call.json();
        JsonObject locator = call.state.locatorByName(Api.need(req, "valueLocation").getAsString());
        int warehouseId = Api.need(req, "warehouseId").getAsInt();
        if (locator == null || warehouseId(call.state, locator) != warehouseId) throw Api.fail(404, "Ubicazione non trovata nel magazzino");
        JsonArray list = new JsonArray();
        for (JsonObject s : call.state.where("stock", "locatorId", locator.get("m_locator_id").getAsInt())) list.add(line(call.state, s));
        JsonObject out = new JsonObject();
        out.add("productInLocationList", list);
        return out;
    }

    /** {valueProduct, warehouseId}: [line] where the product lies in that warehouse ([] for an unknown product). */
    static Object verifyProduct(Api.Call call) {
        JsonObject req = call.json();
        JsonObject product = call.state.productByValue(Api.need(req, "valueProduct").getAsString());
        int warehouseId = Api.need(req, "warehouseId").getAsInt();
        JsonArray out = new JsonArray();
        if (product == null) return out;
        for (JsonObject s : call.state.where("stock", "productId", product.get("m_product_id").getAsInt())) {
            if (warehouseId(call.state, locatorOf(call.state, s)) == warehouseId) out.add(line(call.state, s));
        }
        return out;
    }

    /** {productId (id or code), warehouseId}: [InfoProductBean] of the product's stock in that warehouse. */
    static Object infoProduct(Api.Call call) {
        JsonObject req = call.json();
        String id = Api.trimmed(req, "productId");
        JsonObject product = call.state.find("products", "m_product_id", id);
        if (product == null) product = call.state.productByValue(id);
        if (product == null) throw Api.fail(404, "Prodotto non trovato");
        int warehouseId = Api.need(req, "warehouseId").getAsInt();
        JsonArray out = new JsonArray();
        for (JsonObject s : call.state.where("stock", "productId", product.get("m_product_id").getAsInt())) {
            if (warehouseId(call.state, locatorOf(call.state, s)) != warehouseId) continue;
            JsonObject line = line(call.state, s);
            JsonObject info = new JsonObject();
            info.add("name", line.get("valueProduct"));
            info.add("lot", line.get("lot"));
            info.add("ubic", line.get("location"));
            if (line.has("datefrom")) info.add("datefrom", line.get("datefrom"));
            info.add("qtyonhand", line.get("qtyonhand"));
            out.add(info);
        }
        return out;
    }

    /** ProductBean {name: product code, lot?}: plain text, the locator of its latest movement, or "" if none. */
    static Object lastLocator(Api.Call call) {
        JsonObject req = call.json();
        JsonObject product = call.state.productByValue(Api.trimmed(req, "name"));
        String lot = Api.trimmed(req, "lot");
        JsonObject last = null;
        if (product != null) {
            for (JsonObject m : call.state.where("movements", "productId", product.get("m_product_id").getAsInt())) {
                if (!lot.isEmpty() && !lot.equalsIgnoreCase(Api.trimmed(m, "lot"))) continue;
                if (last == null || later(m, last)) last = m;
            }
        }
        if (last == null) return "";
        String name = call.state.locatorName(last.get("locatorToId").getAsInt());
        return name == null ? "" : name;
    }

    /** {udcId}: UdcBean {id, location, warehouseId, warehouseName, products: [line]}. */
    static Object productsFromUdc(Api.Call call) {
        JsonObject udc = UdcApi.udc(call.state, Api.need(call.json(), "udcId").getAsInt());
        JsonObject locator = call.state.find("locators", "m_locator_id", udc.get("locatorId").getAsInt());
        JsonObject warehouse = call.state.find("warehouses", "m_warehouse_id", udc.get("warehouseId").getAsInt());
        JsonArray products = new JsonArray();
        for (JsonObject s : call.state.where("stock", "udcId", udc.get("id").getAsInt())) products.add(line(call.state, s));
        JsonObject out = new JsonObject();
        out.add("id", udc.get("id"));
        out.add("location", locator.get("locator"));
        out.add("warehouseId", udc.get("warehouseId"));
        out.add("warehouseName", warehouse.get("name"));
        out.add("products", products);
        return out;
    }

    /**
     * {valueProduct, lot, location, udcId, qtymovement?, attributes? [{m_attribute_id, label}]}: moves the quantity
     * (or all) of the loose product and lot at the location into the UDC; answers the UDC's line with a message.
     */
    static Object addToUdc(Api.Call call) {
        JsonObject req = call.json();
        JsonObject udc = UdcApi.udc(call.state, Api.need(req, "udcId").getAsInt());
        String code = Api.trimmed(req, "valueProduct");
        JsonObject product = call.state.productByValue(code);
        if (product == null) throw Api.fail(404, "Prodotto " + code + " non trovato");
        String where = Api.trimmed(req, "location");
        JsonObject from = call.state.locatorByName(where);
        if (from == null) throw Api.fail(404, "Ubicazione " + where + " non trovata");
        int productId = product.get("m_product_id").getAsInt();
        String lot = Api.trimmed(req, "lot");

        JsonObject source = null;
        for (JsonObject s : call.state.where("stock", "locatorId", from.get("m_locator_id").getAsInt())) {
            if (s.get("productId").getAsInt() == productId && s.get("udcId").getAsInt() == 0 && lot.equalsIgnoreCase(Api.trimmed(s, "lot"))) {
                source = s;
                break;
            }
        }
        String fromName = from.get("locator").getAsString();
        if (source == null) throw Api.fail(404, "Prodotto " + code + (lot.isEmpty() ? "" : " lotto " + lot) + " non presente in " + fromName);
        BigDecimal available = source.get("qty").getAsBigDecimal();
        BigDecimal qty = req.has("qtymovement") && !req.get("qtymovement").isJsonNull() ? req.get("qtymovement").getAsBigDecimal() : available;
        if (qty.signum() <= 0) throw Api.fail(400, "Quantità non valida");
        if (qty.compareTo(available) > 0) throw Api.fail(409, "Quantità insufficiente in " + fromName + ": " + available.toPlainString());

        // The line keeps the source's attributes, changed by those sent (the label is a value's key or text).
        TreeMap<Integer, String> attributes = keys(source.getAsJsonArray("attributes"));
        if (req.has("attributes") && req.get("attributes").isJsonArray()) {
            for (JsonElement e : req.getAsJsonArray("attributes")) {
                JsonObject a = e.getAsJsonObject();
                int attributeId = a.get("m_attribute_id").getAsInt();
                attributes.put(attributeId, keyOf(call.state.find("attributes", "m_attribute_id", attributeId), Api.trimmed(a, "label")));
            }
        }

        setQty(call.state, source, available.subtract(qty));
        int udcId = udc.get("id").getAsInt();
        int udcLocatorId = udc.get("locatorId").getAsInt();
        JsonObject line = stockLine(call.state, udcLocatorId, productId, lot, udcId, attributes);
        setQty(call.state, line, line.get("qty").getAsBigDecimal().add(qty));
        call.state.addMovement(State.now(), call.userId(), 0, productId, lot, qty, from.get("m_locator_id").getAsInt(), udcLocatorId, udcId);

        JsonObject out = line(call.state, line);
        out.addProperty("message", "Prodotto " + product.get("value").getAsString() + " aggiunto all'UDC " + udcId);
        return out;
    }

    /**
     * {valueProduct, lot, udcId, attributes? [{m_attribute_id, displayvalue}]}: the product's lines of that lot (any lot
     * if blank), and of these attributes when sent, leave the UDC, loose where they stand.
     */
    static Object removeFromUdc(Api.Call call) {
        JsonObject req = call.json();
        JsonObject udc = UdcApi.udc(call.state, Api.need(req, "udcId").getAsInt());
        int udcId = udc.get("id").getAsInt();
        String code = Api.trimmed(req, "valueProduct");
        JsonObject product = call.state.productByValue(code);
        if (product == null) throw Api.fail(404, "Prodotto " + code + " non trovato");
        int productId = product.get("m_product_id").getAsInt();
        String lot = Api.trimmed(req, "lot");
        // A card's bean names its line by its attributes too (their displayvalue is a value's text).
        TreeMap<Integer, String> attributes = null;
        if (req.has("attributes") && req.get("attributes").isJsonArray()) {
            attributes = new TreeMap<>();
            for (JsonElement e : req.getAsJsonArray("attributes")) {
                int attributeId = e.getAsJsonObject().get("m_attribute_id").getAsInt();
                attributes.put(attributeId, keyOf(call.state.find("attributes", "m_attribute_id", attributeId), Api.trimmed(e.getAsJsonObject(), "displayvalue")));
            }
        }

        List<JsonObject> lines = new ArrayList<>();
        for (JsonObject s : call.state.where("stock", "udcId", udcId)) {
            if (s.get("productId").getAsInt() == productId && (lot.isEmpty() || lot.equalsIgnoreCase(Api.trimmed(s, "lot")))
                    && (attributes == null || attributes.equals(keys(s.getAsJsonArray("attributes"))))) lines.add(s);
        }
        if (lines.isEmpty()) throw Api.fail(404, "Prodotto " + code + " non presente nell'UDC " + udcId);
        for (JsonObject s : lines) {
            call.state.remove("stock", s);
            int locatorId = s.get("locatorId").getAsInt();
            JsonObject loose = stockLine(call.state, locatorId, productId, Api.trimmed(s, "lot"), 0, keys(s.getAsJsonArray("attributes")));
            setQty(call.state, loose, loose.get("qty").getAsBigDecimal().add(s.get("qty").getAsBigDecimal()));
            call.state.addMovement(State.now(), call.userId(), 0, productId, Api.trimmed(s, "lot"), s.get("qty").getAsBigDecimal(), locatorId, locatorId, udcId);
        }
        return Api.message("Prodotto " + product.get("value").getAsString() + " rimosso dall'UDC " + udcId);
    }

    /** {valueProduct, lot}: [line] of the UDCs holding the product (of that lot, any if blank). */
    static Object udcsOfProduct(Api.Call call) {
        JsonObject req = call.json();
        JsonObject product = call.state.productByValue(Api.trimmed(req, "valueProduct"));
        String lot = Api.trimmed(req, "lot");
        JsonArray out = new JsonArray();
        if (product == null) return out;
        for (JsonObject s : call.state.where("stock", "productId", product.get("m_product_id").getAsInt())) {
            if (s.get("udcId").getAsInt() > 0 && (lot.isEmpty() || lot.equalsIgnoreCase(Api.trimmed(s, "lot")))) out.add(line(call.state, s));
        }
        return out;
    }

    /** A stock row as the app's ProductBean. */
    static JsonObject line(State state, JsonObject stock) {
        JsonObject product = state.find("products", "m_product_id", stock.get("productId").getAsInt());
        JsonObject locator = locatorOf(state, stock);
        String lot = Api.trimmed(stock, "lot");
        JsonObject o = new JsonObject();
        o.add("productId", product.get("m_product_id"));
        o.add("valueProduct", product.get("value"));
        o.add("name", product.get("description"));
        o.add("uom", product.get("um"));
        o.addProperty("lot", lot);
        o.add("qtyonhand", stock.get("qty"));
        o.add("udcId", stock.get("udcId"));
        o.add("locatorId", locator.get("m_locator_id"));
        o.add("location", locator.get("locator"));
        for (JsonObject l : state.where("lots", "m_product_id", product.get("m_product_id").getAsInt())) {
            if (!lot.isEmpty() && lot.equalsIgnoreCase(Api.trimmed(l, "name"))) o.add("datefrom", l.get("dateto"));
        }
        JsonArray attributes = new JsonArray();
        for (Map.Entry<Integer, String> a : keys(stock.getAsJsonArray("attributes")).entrySet()) {
            JsonObject attribute = state.find("attributes", "m_attribute_id", a.getKey());
            JsonObject out = new JsonObject();
            out.addProperty("m_attribute_id", a.getKey());
            out.addProperty("label", attribute == null ? "" : attribute.get("name").getAsString());
            out.addProperty("displayvalue", valueOf(attribute, a.getValue()));
            attributes.add(out);
        }
        o.add("attributes", attributes);
        return o;
    }

    static JsonObject locatorOf(State state, JsonObject stock) {
        return state.find("locators", "m_locator_id", stock.get("locatorId").getAsInt());
    }

    static int warehouseId(State state, JsonObject locator) {
        JsonObject w = state.warehouseOf(locator);
        return w == null ? 0 : w.get("m_warehouse_id").getAsInt();
    }

    /** The stock row of this locator, product, lot, UDC and attributes, added with qty 0 if there is none. */
    static JsonObject stockLine(State state, int locatorId, int productId, String lot, int udcId, TreeMap<Integer, String> attributes) {
        for (JsonObject s : state.where("stock", "locatorId", locatorId)) {
            if (s.get("productId").getAsInt() == productId && s.get("udcId").getAsInt() == udcId
                    && lot.equalsIgnoreCase(Api.trimmed(s, "lot")) && keys(s.getAsJsonArray("attributes")).equals(attributes)) return s;
        }
        JsonObject s = new JsonObject();
        s.addProperty("locatorId", locatorId);
        s.addProperty("productId", productId);
        s.addProperty("lot", lot);
        s.addProperty("udcId", udcId);
        s.addProperty("qty", 0);
        JsonArray a = new JsonArray();
        for (Map.Entry<Integer, String> e : attributes.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("m_attribute_id", e.getKey());
            o.addProperty("key", e.getValue());
            a.add(o);
        }
        s.add("attributes", a);
        return state.add("stock", s);
    }

    /** Sets a stock row's quantity; a row left with nothing is dropped. */
    static void setQty(State state, JsonObject stock, BigDecimal qty) {
        if (qty.signum() <= 0) state.remove("stock", stock);
        else stock.add("qty", new JsonPrimitive(qty));
    }

    /** Whether movement a is later than b: by date, then by id. */
    static boolean later(JsonObject a, JsonObject b) {
        int byDate = Api.trimmed(a, "date").compareTo(Api.trimmed(b, "date"));
        return byDate != 0 ? byDate > 0 : a.get("movementId").getAsInt() > b.get("movementId").getAsInt();
    }

    /** Attribute id → value key of a stock row's attributes. */
    static TreeMap<Integer, String> keys(JsonArray attributes) {
        TreeMap<Integer, String> out = new TreeMap<>();
        if (attributes != null) for (JsonElement e : attributes) out.put(e.getAsJsonObject().get("m_attribute_id").getAsInt(), Api.trimmed(e.getAsJsonObject(), "key"));
        return out;
    }

    /** The key of the attribute's value whose key or text is this label, else the label itself. */
    static String keyOf(JsonObject attribute, String label) {
        if (attribute != null) {
            for (JsonElement e : attribute.getAsJsonArray("values")) {
                JsonObject v = e.getAsJsonObject();
                if (Api.trimmed(v, "key").equalsIgnoreCase(label) || Api.trimmed(v, "value").equalsIgnoreCase(label)) return Api.trimmed(v, "key");
            }
        }
        return label;
    }

    /** The text of the attribute's value with this key, else the key itself. */
    static String valueOf(JsonObject attribute, String key) {
        if (attribute != null) {
            for (JsonElement e : attribute.getAsJsonArray("values")) {
                JsonObject v = e.getAsJsonObject();
                if (Api.trimmed(v, "key").equalsIgnoreCase(key)) return Api.trimmed(v, "value");
            }
        }
        return key;
    }
}
