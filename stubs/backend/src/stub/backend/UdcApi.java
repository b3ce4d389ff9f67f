// Part of the back-end stand-in (stubs/backend): an in-memory replacement of the app's REST API and WebSocket, for running and testing the app here.
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * UDC movement and UDC inventory on the picking screen. A UDC is a row of "udcs" (id, locatorId,
 * warehouseId); its contents are the "stock" rows with its udcId. A document's lines are the
 * order's "lines", each with its "movementlines".
 */
final class UdcApi {

    private UdcApi() {}

    static void register(Map<String, Api.Handler> api) {
        api.put("checkudcismorethanrequest", UdcApi::checkMoreThanRequest);
        api.put("checkudcinventorymanaged", UdcApi::checkInventoryManaged);
        api.put("getudcinfos", call -> udcInfos(call, false));
        api.put("getudcinfosinventory", call -> udcInfos(call, true));
        api.put("movementudc", UdcApi::movementUdc);
        api.put("addudcinventorylines", UdcApi::addInventoryLines);
    }

    /** {orderId, udc: "<UdcBean JSON>", doctypeId} → {qtyDivergence}: the UDC holds more of a product than the open lines still ask for. */
    static Object checkMoreThanRequest(Api.Call call) {
        JsonObject req = call.json();
        JsonObject order = PickingApi.order(call.state, req);
        JsonObject udc = udc(call.state, udcIdOf(req));
        boolean divergence = false;
        for (JsonObject row : call.state.where("stock", "udcId", udc.get("id").getAsInt())) {
            BigDecimal asked = BigDecimal.ZERO;
            for (JsonElement e : order.getAsJsonArray("lines")) {
                JsonObject line = e.getAsJsonObject();
                if (!sameProductAndLot(line, row) || line.get("islineclose").getAsBoolean()) continue;
                BigDecimal left = line.get("qtyentered").getAsBigDecimal().subtract(moved(line));
                if (left.signum() > 0) asked = asked.add(left);
            }
            if (row.get("qty").getAsBigDecimal().compareTo(asked) > 0) divergence = true;
        }
        JsonObject out = new JsonObject();
        out.addProperty("qtyDivergence", divergence);
        return out;
    }

    /** {orderId, udc} → {} or, when the document already has lines of that UDC, {"error": ...} with status 200. */
    static Object checkInventoryManaged(Api.Call call) {
        JsonObject req = call.json();
        JsonObject order = PickingApi.order(call.state, req);
        int udcId = udc(call.state, udcIdOf(req)).get("id").getAsInt();
        JsonObject out = new JsonObject();
        for (JsonElement e : order.getAsJsonArray("lines")) {
            if (State.same(e.getAsJsonObject().get("udcId"), udcId)) {
                out.addProperty("error", "UDC " + udcId + " già inventariata in " + order.get("documentno").getAsString());
                break;
            }
        }
        return out;
    }

    /**
     * UdcBean {id, location} → UdcBean {id, location, warehouseId, warehouseName, products}. The
     * location is where the UDC lies; for an inventory it is the scanned one, where it is counted.
     */
    static Object udcInfos(Api.Call call, boolean inventory) {
        JsonObject req = call.json();
        JsonObject udc = udc(call.state, Api.need(req, "id").getAsInt());
        JsonObject locator = inventory && req.has("location")
                ? locator(call.state, req.get("location").getAsString())
                : call.state.find("locators", "m_locator_id", udc.get("locatorId").getAsInt());
        JsonObject warehouse = call.state.find("warehouses", "m_warehouse_id", udc.get("warehouseId").getAsInt());
        JsonObject out = new JsonObject();
        out.add("id", udc.get("id"));
        out.add("location", locator.get("locator"));
        out.add("warehouseId", warehouse.get("m_warehouse_id"));
        out.add("warehouseName", warehouse.get("name"));
        JsonArray products = new JsonArray();
        for (JsonObject row : call.state.where("stock", "udcId", udc.get("id").getAsInt())) {
            JsonObject product = call.state.find("products", "m_product_id", row.get("productId").getAsInt());
            JsonObject bean = new JsonObject();
            bean.add("productId", product.get("m_product_id"));
            bean.add("valueProduct", product.get("value"));
            bean.add("name", product.get("description"));
            bean.add("lot", row.get("lot"));
            bean.add("qtyonhand", row.get("qty"));
            bean.add("udcId", udc.get("id"));
            bean.add("location", locator.get("locator"));
            bean.add("attributes", PickingApi.attributeValues(call.state, row.get("attributes")));
            products.add(bean);
        }
        out.add("products", products);
        return out;
    }

    /**
     * {m_udc_id, dataMovement: {warehouseId, orderId, locationBarCode, cancelOperation, locationBarCodeTo?}}:
     * the UDC and all its stock go from where they lie to locationBarCodeTo (or, without one, to
     * locationBarCode), and each product becomes a movement line of the document's line for it
     * (a new line on documents made on the handheld; elsewhere a product the document lacks
     * refuses the whole move).
     */
    static Object movementUdc(Api.Call call) {
        JsonObject req = call.json();
        JsonObject udc = udc(call.state, Api.need(req, "m_udc_id").getAsInt());
        JsonObject data = Api.need(req, "dataMovement").getAsJsonObject();
        JsonObject order = PickingApi.order(call.state, data);
        JsonObject scanned = locator(call.state, Api.need(data, "locationBarCode").getAsString());
        JsonObject to = data.has("locationBarCodeTo") ? locator(call.state, data.get("locationBarCodeTo").getAsString()) : scanned;
        int udcId = udc.get("id").getAsInt();
        int fromId = udc.get("locatorId").getAsInt();
        int toId = to.get("m_locator_id").getAsInt();
        JsonObject toWarehouse = call.state.warehouseOf(to);
        if (PickingApi.isClosed(order)) throw Api.fail(409, "Documento completato: non è possibile modificarlo");
        boolean docInsert = PickingApi.isDocInsert(PickingApi.doctype(call.state, order));

        List<JsonObject> rows = call.state.where("stock", "udcId", udcId);
        List<JsonObject> rowLines = new ArrayList<>();
        for (JsonObject row : rows) {
            JsonObject line = null;
            for (JsonElement e : order.getAsJsonArray("lines")) {
                JsonObject l = e.getAsJsonObject();
                if (sameProductAndLot(l, row) && !l.get("islineclose").getAsBoolean()) {
                    line = l;
                    break;
                }
            }
            if (line == null && !docInsert) {
                JsonObject product = call.state.find("products", "m_product_id", row.get("productId").getAsInt());
                throw Api.fail(404, "Prodotto " + product.get("value").getAsString() + " non presente nel documento");
            }
            rowLines.add(line);
        }
        for (int i = 0; i < rows.size(); i++) {
            JsonObject row = rows.get(i);
            JsonObject line = rowLines.get(i);
            if (line == null) {
                line = new JsonObject();
                line.addProperty("orderlineId", PickingApi.nextLineId(call.state, "orderlineId"));
                line.add("productId", row.get("productId"));
                if (!row.get("lot").getAsString().isEmpty()) line.add("lot", row.get("lot"));
                line.add("qtyentered", row.get("qty"));
                line.addProperty("islineclose", false);
                line.addProperty("locatorId", fromId);
                line.addProperty("locatorToId", toId);
                line.add("movementlines", new JsonArray());
                order.getAsJsonArray("lines").add(line);
            }
            JsonObject ml = new JsonObject();
            ml.addProperty("movementlineId", PickingApi.nextLineId(call.state, "movementlineId"));
            ml.addProperty("locatorId", fromId);
            ml.addProperty("locatorToId", toId);
            ml.add("qtymovement", row.get("qty"));
            ml.add("lot", row.get("lot"));
            ml.add("attributes", row.get("attributes").deepCopy());
            ml.addProperty("udcId", udcId);
            ml.addProperty("conai", 0);
            line.getAsJsonArray("movementlines").add(ml);

            call.state.addMovement(State.now(), call.userId(), order.get("orderId"), row.get("productId"), row.get("lot"), row.get("qty"), fromId, toId, udcId);

            row.addProperty("locatorId", toId);
        }
        udc.addProperty("locatorId", toId);
        udc.add("warehouseId", toWarehouse.get("m_warehouse_id"));
        if (order.get("docstatus").getAsString().equals("DR")) order.addProperty("docstatus", "IP");
        return Api.message("UDC " + udcId + " spostata in " + to.get("locator").getAsString());
    }

    /**
     * UdcBean with the counted products, plus orderId: the document's lines of that UDC are
     * replaced by one line per counted product (qtyentered = the counted quantity, udcId and the
     * counted location set).
     */
    static Object addInventoryLines(Api.Call call) {
        JsonObject req = call.json();
        JsonObject order = PickingApi.order(call.state, req);
        int udcId = udc(call.state, Api.need(req, "id").getAsInt()).get("id").getAsInt();
        JsonObject locator = locator(call.state, Api.need(req, "location").getAsString());
        JsonArray lines = order.getAsJsonArray("lines");
        for (int i = lines.size() - 1; i >= 0; i--) {
            if (State.same(lines.get(i).getAsJsonObject().get("udcId"), udcId)) lines.remove(i);
        }
        int count = 0;
        for (JsonElement e : Api.need(req, "products").getAsJsonArray()) {
            JsonObject p = e.getAsJsonObject();
            JsonObject product = p.has("productId")
                    ? call.state.find("products", "m_product_id", p.get("productId").getAsInt())
                    : call.state.find("products", "value", Api.need(p, "valueProduct").getAsString());
            if (product == null) throw Api.fail(404, "Prodotto non trovato: " + p.get("valueProduct"));
            JsonObject line = new JsonObject();
            line.addProperty("orderlineId", PickingApi.nextLineId(call.state, "orderlineId"));
            line.add("productId", product.get("m_product_id"));
            String lot = p.has("lot") ? p.get("lot").getAsString() : "";
            if (!lot.isEmpty()) line.addProperty("lot", lot);
            line.add("qtyentered", Api.need(p, "qtyonhand"));
            line.addProperty("islineclose", false);
            line.addProperty("udcId", udcId);
            line.add("locatorId", locator.get("m_locator_id"));
            line.add("attributes", stockAttributes(call.state, p.getAsJsonArray("attributes")));
            line.add("movementlines", new JsonArray());
            lines.add(line);
            count++;
        }
        return Api.message("UDC " + udcId + " inventariata: " + count + " righe");
    }

    // ---- helpers

    static JsonObject udc(State state, int id) {
        JsonObject udc = state.find("udcs", "id", id);
        if (udc == null) throw Api.fail(404, "UDC " + id + " non trovata");
        return udc;
    }

    /** The id inside the request's "udc", a UdcBean sent as a JSON string. */
    private static int udcIdOf(JsonObject req) {
        JsonElement udc = Api.need(req, "udc");
        JsonObject bean = udc.isJsonObject() ? udc.getAsJsonObject() : JsonParser.parseString(udc.getAsString()).getAsJsonObject();
        return Api.need(bean, "id").getAsInt();
    }

    /** A locator by its name or one of its remapped names. */
    private static JsonObject locator(State state, String code) {
        JsonObject l = state.locatorByName(code);
        if (l == null) throw Api.fail(404, "Ubicazione non trovata: " + code.trim());
        return l;
    }

    /** A document line asks for this stock row: same product, and same lot when the line names one. */
    private static boolean sameProductAndLot(JsonObject line, JsonObject row) {
        if (!State.same(line.get("productId"), row.get("productId").getAsInt())) return false;
        return !line.has("lot") || line.get("lot").getAsString().isEmpty() || line.get("lot").getAsString().equals(row.get("lot").getAsString());
    }

    private static BigDecimal moved(JsonObject line) {
        BigDecimal sum = BigDecimal.ZERO;
        if (line.has("movementlines")) {
            for (JsonElement m : line.getAsJsonArray("movementlines")) sum = sum.add(m.getAsJsonObject().get("qtymovement").getAsBigDecimal());
        }
        return sum;
    }

    /** The app's AttributeValueBean list back as stock attributes {m_attribute_id, key}. */
    private static JsonArray stockAttributes(State state, JsonArray beans) {
        JsonArray out = new JsonArray();
        if (beans == null) return out;
        for (JsonElement e : beans) {
            JsonObject b = e.getAsJsonObject();
            JsonObject attribute = state.find("attributes", "m_attribute_id", Api.need(b, "m_attribute_id").getAsInt());
            JsonObject a = new JsonObject();
            a.add("m_attribute_id", b.get("m_attribute_id"));
            a.addProperty("key", ToolsApi.keyOf(attribute, b.has("displayvalue") ? b.get("displayvalue").getAsString() : ""));
            out.add(a);
        }
        return out;
    }

}
