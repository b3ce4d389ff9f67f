// Part of the back-end stand-in (stubs/backend): an in-memory replacement of the app's REST API and WebSocket, for running and testing the app here.
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** The picking screen: order lines, movements, locators, document actions. */
final class PickingApi {

    private PickingApi() {}

    static void register(Map<String, Api.Handler> api) {
        api.put("orderdetails", PickingApi::orderDetails);
        api.put("getproductlocators", PickingApi::productLocators);
        api.put("checkproductisinudc", PickingApi::checkProductIsInUdc);
        api.put("getlocatorproductqty", PickingApi::locatorProductQty);
        api.put("getpreferredlocator", PickingApi::preferredLocator);
        api.put("getattributesetinstance", PickingApi::attributeSetInstance);
        api.put("movement", PickingApi::movement);
        api.put("deletemovement", PickingApi::deleteMovement);
        api.put("setconai", PickingApi::setConai);
        api.put("lockdocument", PickingApi::lockDocument);
        api.put("unlockdocument", PickingApi::unlockDocument);
        api.put("shipdocument", PickingApi::shipDocument);
        api.put("deletedocument", PickingApi::deleteDocument);
        api.put("infodocument", PickingApi::infoDocument);
        api.put("updateorder", PickingApi::updateOrder);
        api.put("movementtodefaultlocator", PickingApi::movementToDefaultLocator);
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

    static String locatorName(State s, JsonElement locatorId) {
        return locatorId == null || locatorId.isJsonNull() ? null : s.locatorName(locatorId.getAsInt());
    }

    /** The expiry of a product's lot (the lot's dateto), or null. */
    static String lotDate(State s, int productId, String lot) {
        if (lot == null || lot.isEmpty()) return null;
        for (JsonObject l : s.where("lots", "m_product_id", productId)) {
            if (l.get("name").getAsString().equals(lot)) return Api.text(l, "dateto");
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
            JsonObject o = new JsonObject();
            o.add("m_attribute_id", a.get("m_attribute_id"));
            o.add("label", attr.get("name"));
            o.addProperty("displayvalue", ToolsApi.valueOf(attr, Api.text(a, "key")));
            out.add(o);
        }
        return out;
    }

    /** The stock of a product in a warehouse (rows with quantity), of one lot if given: LocatorBean rows. */
    static JsonArray locators(State s, JsonObject product, JsonObject warehouse, String lot) {
        JsonArray out = new JsonArray();
        for (JsonObject st : s.where("stock", "productId", product.get("m_product_id").getAsInt())) {
            if (st.get("qty").getAsDouble() <= 0) continue;
            if (lot != null && !lot.isEmpty() && !lot.equals(Api.text(st, "lot"))) continue;
            JsonObject l = s.find("locators", "m_locator_id", st.get("locatorId").getAsInt());
            if (l == null || !l.get("warehouse").getAsString().equals(warehouse.get("name").getAsString())) continue;
            JsonObject o = new JsonObject();
            o.add("warehouseid", warehouse.get("m_warehouse_id"));
            o.add("locatorid", l.get("locator"));
            o.add("value", l.get("locator"));
            o.add("qtyonhand", st.get("qty"));
            o.add("uomsymbol", product.get("um"));
            o.add("udcId", st.get("udcId"));
            o.addProperty("lotname", Api.text(st, "lot"));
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
        String lot = Api.text(line, "lot");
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
        if (line.has("isISQualityCheckPassed")) o.add("isISQualityCheckPassed", line.get("isISQualityCheckPassed"));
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
            String mlot = Api.text(m, "lot");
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
        JsonObject product = s.productByValue(Api.need(req, "productBarCode").getAsString());
        if (product == null) throw Api.fail(404, "Prodotto non trovato");
        JsonObject warehouse = warehouse(s, Api.need(req, "warehouseId").getAsInt());
        if (warehouse == null) throw Api.fail(404, "Magazzino non trovato");
        JsonObject out = new JsonObject();
        out.add("locators", locators(s, product, warehouse, Api.text(req, "lotValue")));
        out.addProperty("checkNegativeTransaction", Api.need(req, "doctypeId").getAsInt() != 1002626);
        return out;
    }

    // ---- stock and document state ----

    /** Document types whose lines are made by the picks themselves (inventory, locator change). */
    static boolean isDocInsert(JsonObject doctype) {
        return doctype.get("isdocinsert").getAsBoolean();
    }

    static boolean isClosed(JsonObject order) {
        return HomeApi.CLOSED.contains(order.get("docstatus").getAsString());
    }

    static String lotOf(String lot) {
        return lot == null ? "" : lot.trim();
    }

    /** The stock rows of a product at a locator (of the lot, when given). */
    static List<JsonObject> stockAt(State s, int locatorId, int productId, String lot) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject st : s.where("stock", "locatorId", locatorId)) {
            if (st.get("productId").getAsInt() != productId) continue;
            if (!lotOf(lot).isEmpty() && !lotOf(lot).equals(Api.text(st, "lot"))) continue;
            out.add(st);
        }
        return out;
    }

    static double sum(List<JsonObject> stock) {
        double q = 0;
        for (JsonObject st : stock) q += st.get("qty").getAsDouble();
        return q;
    }

    /** Takes a quantity out of a locator: loose stock first, then stock in UDCs (which it leaves); what lacks goes negative on the loose row. */
    static void takeStock(State s, int locatorId, int productId, String lot, double qty) {
        List<JsonObject> rows = stockAt(s, locatorId, productId, lot);
        rows.sort((a, b) -> Integer.compare(a.get("udcId").getAsInt() == 0 ? 0 : 1, b.get("udcId").getAsInt() == 0 ? 0 : 1));
        for (JsonObject st : rows) {
            if (qty <= 0) break;
            double have = st.get("qty").getAsDouble();
            double take = Math.min(have, qty);
            if (take <= 0) continue;
            st.addProperty("qty", have - take);
            qty -= take;
        }
        if (qty > 0) {
            JsonObject loose = looseRow(s, locatorId, productId, lot, null);
            loose.addProperty("qty", loose.get("qty").getAsDouble() - qty);
        }
    }

    /** Puts a quantity at a locator, as loose stock. */
    static void putStock(State s, int locatorId, int productId, String lot, double qty, JsonArray attributes) {
        JsonObject loose = looseRow(s, locatorId, productId, lot, attributes);
        loose.addProperty("qty", loose.get("qty").getAsDouble() + qty);
    }

    static JsonObject looseRow(State s, int locatorId, int productId, String lot, JsonArray attributes) {
        for (JsonObject st : s.where("stock", "locatorId", locatorId)) {
            if (st.get("productId").getAsInt() == productId && lotOf(lot).equals(Api.text(st, "lot")) && st.get("udcId").getAsInt() == 0) return st;
        }
        JsonObject st = new JsonObject();
        st.addProperty("locatorId", locatorId);
        st.addProperty("productId", productId);
        st.addProperty("lot", lotOf(lot));
        st.addProperty("udcId", 0);
        st.addProperty("qty", 0);
        st.add("attributes", attributes == null ? new JsonArray() : attributes.deepCopy());
        return s.add("stock", st);
    }

    /** Puts back the stock a movement line moved. */
    static void reverse(State s, int productId, JsonObject movementLine) {
        double qty = movementLine.get("qtymovement").getAsDouble();
        String lot = Api.text(movementLine, "lot");
        JsonElement from = movementLine.get("locatorId");
        JsonElement to = movementLine.get("locatorToId");
        if (from != null && !from.isJsonNull() && from.getAsInt() > 0) putStock(s, from.getAsInt(), productId, lot, qty, movementLine.getAsJsonArray("attributes"));
        if (to != null && !to.isJsonNull() && to.getAsInt() > 0) takeStock(s, to.getAsInt(), productId, lot, qty);
    }

    static List<JsonObject> lines(JsonObject order) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : order.getAsJsonArray("lines")) out.add(e.getAsJsonObject());
        return out;
    }

    static JsonObject line(JsonObject order, int orderlineId) {
        for (JsonObject l : lines(order)) if (l.get("orderlineId").getAsInt() == orderlineId) return l;
        throw Api.fail(404, "Riga del documento non trovata");
    }

    static int nextLineId(State s, String key) {
        int max = 0;
        for (JsonObject o : s.rows("orders")) {
            for (JsonObject l : lines(o)) {
                if (key.equals("orderlineId")) max = Math.max(max, l.get("orderlineId").getAsInt());
                else for (JsonElement m : l.getAsJsonArray("movementlines")) max = Math.max(max, m.getAsJsonObject().get(key).getAsInt());
            }
        }
        return s.nextId("orders." + key, max);
    }

    static double moved(JsonObject line) {
        double q = 0;
        for (JsonElement m : line.getAsJsonArray("movementlines")) q += m.getAsJsonObject().get("qtymovement").getAsDouble();
        return q;
    }

    static JsonObject product(State s, JsonObject req, String key) {
        JsonObject product = s.productByValue(Api.need(req, key).getAsString());
        if (product == null) throw Api.fail(404, "Prodotto non trovato");
        return product;
    }

    static JsonObject locator(State s, JsonObject req, String key) {
        JsonObject l = s.locatorByName(Api.text(req, key));
        if (l == null) throw Api.fail(404, "Ubicazione non trovata");
        return l;
    }

    /** The app's attributes {"<id>": key, "<id>_display": text} as stored [{m_attribute_id, key}]. */
    static JsonArray storedAttributes(JsonObject req) {
        JsonArray out = new JsonArray();
        if (!req.has("attributes") || !req.get("attributes").isJsonObject()) return out;
        for (Map.Entry<String, JsonElement> e : req.getAsJsonObject("attributes").entrySet()) {
            if (e.getKey().endsWith("_display")) continue;
            JsonObject a = new JsonObject();
            a.addProperty("m_attribute_id", Integer.parseInt(e.getKey()));
            a.addProperty("key", e.getValue().getAsString());
            out.add(a);
        }
        return out;
    }

    // ---- the pick ----

    /** Whether the product lies in a UDC at the locator, and whether that UDC is in the automatic store. */
    static Object checkProductIsInUdc(Api.Call call) {
        State s = call.state;
        JsonObject req = call.json();
        JsonObject product = product(s, req, "product");
        JsonObject locator = s.locatorByName(Api.text(req, "locator"));
        JsonObject out = new JsonObject();
        JsonObject udc = null;
        if (locator != null) {
            for (JsonObject st : stockAt(s, locator.get("m_locator_id").getAsInt(), product.get("m_product_id").getAsInt(), Api.text(req, "lot"))) {
                if (st.get("udcId").getAsInt() > 0 && st.get("qty").getAsDouble() > 0) udc = s.find("udcs", "id", st.get("udcId").getAsInt());
            }
        }
        out.addProperty("isInUdC", udc != null);
        if (udc != null) out.add("isUdCinStorageToyota", warehouse(s, udc.get("warehouseId").getAsInt()).get("isAutomaticWarehouse"));
        return out;
    }

    /**
     * The quantity of the product at the locator (qta), what the document still has to pick of it
     * (qt2), and the pallet's stato when its Stato attribute is other than OK.
     */
    static Object locatorProductQty(Api.Call call) {
        State s = call.state;
        JsonObject req = call.json();
        JsonObject order = order(s, req);
        JsonObject product = product(s, req, "productBarCode");
        JsonObject locator = locator(s, req, "locationBarCode");
        int productId = product.get("m_product_id").getAsInt();
        List<JsonObject> stock = stockAt(s, locator.get("m_locator_id").getAsInt(), productId, Api.text(req, "lotValue"));
        double toPick = 0;
        for (JsonObject l : lines(order)) {
            if (l.get("productId").getAsInt() == productId && !l.get("islineclose").getAsBoolean()) toPick += Math.max(0, l.get("qtyentered").getAsDouble() - moved(l));
        }
        JsonObject out = new JsonObject();
        out.addProperty("qta", sum(stock));
        out.addProperty("qt2", toPick);
        if (!(";" + Api.text(product, "attributeuse") + ";").contains(";1000012;")) return out;
        for (JsonObject st : stock) {
            for (JsonElement e : st.getAsJsonArray("attributes")) {
                JsonObject stored = e.getAsJsonObject();
                if (stored.get("m_attribute_id").getAsInt() != 1000012 || stored.get("key").getAsString().equals("OK")) continue;
                JsonArray one = new JsonArray();
                one.add(stored);
                out.addProperty("stato", "1000012@" + attributeValues(s, one).get(0).getAsJsonObject().get("displayvalue").getAsString());
            }
        }
        return out;
    }

    /** Plain text: the destination warehouse's locator (not the source) already holding most of this product and lot, or blank. */
    static Object preferredLocator(Api.Call call) {
        State s = call.state;
        JsonObject req = call.json();
        JsonObject product = product(s, req, "name");
        JsonObject warehouse = warehouse(s, req.has("warehouseId") ? req.get("warehouseId").getAsInt() : 0);
        if (warehouse == null) return "";
        String best = "";
        double most = 0;
        for (JsonElement e : locators(s, product, warehouse, Api.text(req, "lot"))) {
            JsonObject l = e.getAsJsonObject();
            if (l.get("value").getAsString().equalsIgnoreCase(Api.trimmed(req, "location"))) continue;
            if (l.get("qtyonhand").getAsDouble() > most) {
                most = l.get("qtyonhand").getAsDouble();
                best = l.get("value").getAsString();
            }
        }
        return best;
    }

    /** The attribute value a pallet serial carries: {serial: "<serial>#<attribute id>@<value key>"}. */
    static Object attributeSetInstance(Api.Call call) {
        String serial = Api.need(call.json(), "serial").getAsString();
        JsonObject row = call.state.find("serials", "serial", serial);
        if (row == null) throw Api.fail(404, "Seriale non trovato: " + serial);
        JsonObject out = new JsonObject();
        out.addProperty("serial", serial + "#" + row.get("m_attribute_id").getAsString() + "@" + row.get("key").getAsString());
        return out;
    }

    /**
     * A pick (cancelOperation false): moves the stock from the locator (to the destination locator
     * when given) and adds a movement line to the document's line for the product, or, on
     * documents made of picks, a new line. Answers the lines it made or changed.
     * A line's cancel (cancelOperation true): puts back what the line moved and removes it;
     * answers the remaining lines.
     */
    static Object movement(Api.Call call) {
        State s = call.state;
        JsonObject req = call.json();
        JsonObject order = order(s, req);
        JsonObject doctype = doctype(s, order);
        JsonObject warehouse = warehouse(s, order.get("warehouseId").getAsInt());
        if (isClosed(order)) throw Api.fail(409, "Documento completato: non è possibile modificarlo");
        if (req.has("cancelOperation") && req.get("cancelOperation").getAsBoolean()) {
            JsonObject line = line(order, Api.need(req, "orderlineId").getAsInt());
            for (JsonElement m : line.getAsJsonArray("movementlines")) reverse(s, line.get("productId").getAsInt(), m.getAsJsonObject());
            order.getAsJsonArray("lines").remove(line);
            JsonArray out = new JsonArray();
            for (JsonObject l : lines(order)) out.add(lineBean(s, l, doctype, warehouse));
            return out;
        }
        JsonObject product = product(s, req, "productBarCode");
        int productId = product.get("m_product_id").getAsInt();
        JsonObject from = locator(s, req, "locationBarCode");
        if (!from.get("warehouse").getAsString().equals(warehouse.get("name").getAsString())) throw Api.fail(400, "L'ubicazione non è del magazzino del documento");
        JsonObject to = null;
        if (Api.text(req, "locationBarCodeTo") != null) to = locator(s, req, "locationBarCodeTo");
        double qta = Api.need(req, "qta").getAsDouble();
        if (qta <= 0) throw Api.fail(400, "Quantità non valida");
        String lot = Api.trimmed(req, "lotValue");
        int fromId = from.get("m_locator_id").getAsInt();
        boolean negative = req.has("negativePicking") && req.get("negativePicking").getAsBoolean();
        if (!negative && sum(stockAt(s, fromId, productId, lot)) < qta) throw Api.fail(409, "Quantità non disponibile nell'ubicazione");

        JsonObject line = null;
        if (!isDocInsert(doctype)) {
            for (JsonObject l : lines(order)) {
                String lineLot = Api.trimmed(l, "lot");
                if (l.get("productId").getAsInt() == productId && !l.get("islineclose").getAsBoolean() && (lineLot.isEmpty() || lineLot.equals(lot))) {
                    line = l;
                    break;
                }
            }
            if (line == null) throw Api.fail(404, "Prodotto non presente nel documento");
        }
        if (!lot.isEmpty() && "Y".equals(Api.text(product, "islot"))) {
            boolean known = false;
            for (JsonObject l : s.where("lots", "m_product_id", productId)) known |= l.get("name").getAsString().equals(lot);
            if (!known) {
                JsonObject l = new JsonObject();
                l.addProperty("m_lot_id", s.nextId("lots", "m_lot_id"));
                l.addProperty("m_product_id", productId);
                l.addProperty("name", lot);
                l.addProperty("dateto", Api.text(req, "lotDate"));
                s.add("lots", l);
            }
        }

        JsonArray attributes = storedAttributes(req);
        takeStock(s, fromId, productId, lot, qta);
        if (to != null) putStock(s, to.get("m_locator_id").getAsInt(), productId, lot, qta, attributes);
        s.addMovement(State.now(), call.userId(), order.get("orderId").getAsInt(), productId, lot, qta, from.get("m_locator_id"), to == null ? 0 : to.get("m_locator_id"), 0);

        JsonObject ml = new JsonObject();
        ml.addProperty("movementlineId", nextLineId(s, "movementlineId"));
        ml.add("locatorId", from.get("m_locator_id"));
        if (to != null) ml.add("locatorToId", to.get("m_locator_id"));
        ml.addProperty("qtymovement", qta);
        if (req.has("qt2")) ml.add("qt2", req.get("qt2"));
        ml.addProperty("lot", lot);
        ml.addProperty("udcId", 0);
        ml.addProperty("conai", req.has("conai") ? req.get("conai").getAsDouble() : 0);
        ml.add("attributes", attributes);
        if (line == null) {
            line = new JsonObject();
            line.addProperty("orderlineId", nextLineId(s, "orderlineId"));
            line.addProperty("productId", productId);
            if (!lot.isEmpty()) line.addProperty("lot", lot);
            line.addProperty("qtyentered", qta);
            line.addProperty("datepromised", new SimpleDateFormat("dd/MM/yyyy").format(new Date()));
            line.addProperty("islineclose", false);
            line.add("locatorId", from.get("m_locator_id"));
            if (to != null) line.add("locatorToId", to.get("m_locator_id"));
            line.add("attributes", attributes.deepCopy());
            line.add("movementlines", new JsonArray());
            order.getAsJsonArray("lines").add(line);
        }
        line.getAsJsonArray("movementlines").add(ml);
        if (order.get("docstatus").getAsString().equals("DR")) order.addProperty("docstatus", "IP");
        JsonArray out = new JsonArray();
        out.add(lineBean(s, line, doctype, warehouse));
        return out;
    }

    /** Removes one movement line of a line and puts back its stock; answers the line. */
    static Object deleteMovement(Api.Call call) {
        State s = call.state;
        JsonObject req = call.json();
        int orderlineId = Api.need(req, "orderlineId").getAsInt();
        int movementlineId = Api.need(req, "movementlineId").getAsInt();
        for (JsonObject order : s.rows("orders")) {
            for (JsonObject line : lines(order)) {
                if (line.get("orderlineId").getAsInt() != orderlineId) continue;
                if (isClosed(order)) throw Api.fail(409, "Documento completato: non è possibile modificarlo");
                for (JsonElement m : line.getAsJsonArray("movementlines")) {
                    if (m.getAsJsonObject().get("movementlineId").getAsInt() != movementlineId) continue;
                    reverse(s, line.get("productId").getAsInt(), m.getAsJsonObject());
                    line.getAsJsonArray("movementlines").remove(m);
                    return lineBean(s, line, doctype(s, order), warehouse(s, order.get("warehouseId").getAsInt()));
                }
                throw Api.fail(404, "Movimento non trovato");
            }
        }
        throw Api.fail(404, "Riga del documento non trovata");
    }

    /** Confirms a line: its closing (when sent) and the conai of its movement lines; answers the line. */
    static Object setConai(Api.Call call) {
        State s = call.state;
        JsonObject req = call.json();
        int orderlineId = Api.need(req, "orderlineId").getAsInt();
        for (JsonObject order : s.rows("orders")) {
            for (JsonObject line : lines(order)) {
                if (line.get("orderlineId").getAsInt() != orderlineId) continue;
                if (req.has("islineclose")) line.addProperty("islineclose", req.get("islineclose").getAsBoolean());
                if (req.has("movementlines")) {
                    for (JsonElement e : req.getAsJsonArray("movementlines")) {
                        JsonObject sent = e.getAsJsonObject();
                        for (JsonElement m : line.getAsJsonArray("movementlines")) {
                            JsonObject ml = m.getAsJsonObject();
                            if (ml.get("movementlineId").getAsInt() == Api.need(sent, "movementlineId").getAsInt() && sent.has("conai")) ml.add("conai", sent.get("conai"));
                        }
                    }
                }
                return lineBean(s, line, doctype(s, order), warehouse(s, order.get("warehouseId").getAsInt()));
            }
        }
        throw Api.fail(404, "Riga del documento non trovata");
    }

    // ---- the document's actions ----

    static String docName(JsonObject order) {
        return order.get("documentno").getAsString();
    }

    /**
     * Completes the document. A receiving document must bring the quality check of every line,
     * stored on the line.
     */
    static Object lockDocument(Api.Call call) {
        State s = call.state;
        JsonObject req = call.json();
        JsonObject order = order(s, req);
        if (isClosed(order)) throw Api.fail(409, "Documento già completato");
        JsonObject doctype = doctype(s, order);
        JsonArray checks = req.has("isQualityCheckList") ? req.getAsJsonArray("isQualityCheckList") : new JsonArray();
        if ("RECEVING".equalsIgnoreCase(Api.trimmed(doctype, "customdoctype"))) {
            for (JsonObject line : lines(order)) {
                boolean checked = false;
                for (JsonElement c : checks) checked |= c.getAsJsonObject().get("orderLineId").getAsInt() == line.get("orderlineId").getAsInt();
                if (!checked) throw Api.fail(409, "Riga " + line.get("orderlineId").getAsInt() + ": è necessario inviare anche l'IS pilota");
            }
        }
        for (JsonElement c : checks) {
            JsonObject check = c.getAsJsonObject();
            line(order, check.get("orderLineId").getAsInt()).add("isISQualityCheckPassed", check.get("passed"));
        }
        order.addProperty("docstatus", "CO");
        return Api.message("Documento " + docName(order) + " completato");
    }

    /** Reopens a completed document. */
    static Object unlockDocument(Api.Call call) {
        JsonObject order = order(call.state, call.json());
        if (!order.get("docstatus").getAsString().equals("CO")) throw Api.fail(409, "Il documento non è completato");
        order.addProperty("docstatus", "IP");
        return Api.message("Documento " + docName(order) + " riaperto");
    }

    /**
     * Ships what the document picked and completes it; closeline "true" closes every line. With
     * nothing picked it answers 200 with an error, as the app reads it. A production picking with a
     * line moved below its quantity ships only with forcedPickingClose true.
     */
    static Object shipDocument(Api.Call call) {
        State s = call.state;
        JsonObject req = call.json();
        JsonObject order = order(s, req);
        if (isClosed(order)) throw Api.fail(409, "Documento già spedito");
        double picked = 0;
        for (JsonObject line : lines(order)) picked += moved(line);
        if (picked <= 0) {
            JsonObject out = new JsonObject();
            out.addProperty("error", "Nessun articolo prelevato: niente da spedire");
            return out;
        }
        boolean closeLines = "true".equals(Api.text(req, "closeline"));
        boolean forced = req.has("forcedPickingClose") && req.get("forcedPickingClose").getAsBoolean();
        if (order.get("doctypeId").getAsInt() == 1002670 && !forced) {
            for (JsonObject line : lines(order)) {
                if (moved(line) < line.get("qtyentered").getAsDouble()) throw Api.fail(409, "Prelievo per produzione incompleto: chiusura da forzare");
            }
        }
        for (JsonObject line : lines(order)) if (closeLines || moved(line) >= line.get("qtyentered").getAsDouble()) line.addProperty("islineclose", true);
        order.addProperty("docstatus", "CO");
        return Api.message("Spedizione del documento " + docName(order) + " creata");
    }

    /** Deletes a document not completed, putting back the stock its lines moved. */
    static Object deleteDocument(Api.Call call) {
        State s = call.state;
        JsonObject order = order(s, call.json());
        if (isClosed(order)) throw Api.fail(409, "Documento completato: non è possibile eliminarlo");
        for (JsonObject line : lines(order)) {
            for (JsonElement m : line.getAsJsonArray("movementlines")) reverse(s, line.get("productId").getAsInt(), m.getAsJsonObject());
        }
        s.remove("orders", order);
        return Api.message("Documento " + docName(order) + " eliminato");
    }

    static Object infoDocument(Api.Call call) {
        JsonObject order = order(call.state, call.json());
        return Api.pick(order, "orderId", "doctypeId", "netweight", "grossweight", "colli", "note", "aspetti");
    }

    static Object updateOrder(Api.Call call) {
        JsonObject req = call.json();
        JsonObject order = order(call.state, req);
        for (String k : new String[]{"note", "colli", "aspetti", "netweight", "grossweight"}) order.add(k, Api.need(req, k));
        return Api.pick(order, "orderId", "doctypeId", "netweight", "grossweight", "colli", "note", "aspetti");
    }

    /**
     * Takes the document in: what each open line still lacks goes to the default locator of the
     * destination warehouse (the document's own when it has none), taken from the document
     * warehouse's stock on picking documents, arriving from outside on the others.
     */
    static Object movementToDefaultLocator(Api.Call call) {
        State s = call.state;
        JsonObject order = order(s, call.json());
        if (isClosed(order)) throw Api.fail(409, "Documento completato: non è possibile modificarlo");
        JsonObject doctype = doctype(s, order);
        JsonObject warehouse = warehouse(s, order.get("warehouseId").getAsInt());
        int toWarehouseId = order.get("warehouseIdTo").getAsInt() > 0 ? order.get("warehouseIdTo").getAsInt() : order.get("warehouseId").getAsInt();
        JsonObject defaultLocator = null;
        for (JsonObject l : s.where("locators", "warehouse", warehouse(s, toWarehouseId).get("name").getAsString())) {
            if ("Y".equals(Api.text(l, "isdefault"))) defaultLocator = l;
        }
        if (defaultLocator == null) throw Api.fail(409, "Il magazzino non ha un'ubicazione predefinita");
        boolean picking = doctype.get("ispicking").getAsBoolean();
        int moves = 0;
        for (JsonObject line : lines(order)) {
            double missing = line.get("qtyentered").getAsDouble() - moved(line);
            if (line.get("islineclose").getAsBoolean() || missing <= 0) continue;
            JsonObject product = s.find("products", "m_product_id", line.get("productId").getAsInt());
            String lot = Api.text(line, "lot");
            JsonElement fromId = null;
            if (picking) {
                JsonArray where = locators(s, product, warehouse, lot);
                if (where.size() == 0) continue;
                JsonObject from = s.locatorByName(where.get(0).getAsJsonObject().get("value").getAsString());
                missing = Math.min(missing, where.get(0).getAsJsonObject().get("qtyonhand").getAsDouble());
                fromId = from.get("m_locator_id");
                takeStock(s, fromId.getAsInt(), product.get("m_product_id").getAsInt(), lot, missing);
            }
            putStock(s, defaultLocator.get("m_locator_id").getAsInt(), product.get("m_product_id").getAsInt(), lot, missing, null);
            s.addMovement(State.now(), call.userId(), order.get("orderId").getAsInt(), product.get("m_product_id").getAsInt(), lotOf(lot), missing,
                    fromId == null ? 0 : fromId, defaultLocator.get("m_locator_id"), 0);
            JsonObject ml = new JsonObject();
            ml.addProperty("movementlineId", nextLineId(s, "movementlineId"));
            if (fromId != null) ml.add("locatorId", fromId);
            ml.add("locatorToId", defaultLocator.get("m_locator_id"));
            ml.addProperty("qtymovement", missing);
            ml.addProperty("lot", lotOf(lot));
            ml.addProperty("udcId", 0);
            ml.addProperty("conai", 0);
            ml.add("attributes", new JsonArray());
            line.getAsJsonArray("movementlines").add(ml);
            moves++;
        }
        if (moves == 0) throw Api.fail(409, "Nessuna merce da spostare");
        if (order.get("docstatus").getAsString().equals("DR")) order.addProperty("docstatus", "IP");
        return Api.message("Merce del documento " + docName(order) + " spostata in " + defaultLocator.get("locator").getAsString());
    }
}
