// Part of the back-end stand-in (stubs/backend): an in-memory replacement of the app's REST API and WebSocket, for running and testing the app here.
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Operations and documents: actions, document types, new documents, order lists. */
final class OrdersApi {

    private OrdersApi() {}

    static void register(Map<String, Api.Handler> api) {
        api.put("actionList", OrdersApi::actionList);
        api.put("alldocumentype", OrdersApi::allDocumentType);
        api.put("newdocumenttype", OrdersApi::newDocumentType);
        api.put("orderList", OrdersApi::orderList);
    }

    /**
     * The document types of the operation type {@code value} (in the warehouse, or in every
     * warehouse when no warehouseId is sent) as ActionBean: {name, doctypeId, ismanual, tot}, where
     * tot counts the listed documents of that type (in the warehouse when given).
     */
    static Object actionList(Api.Call call) {
        JsonObject req = call.json();
        String value = Api.need(req, "value").getAsString();
        JsonElement warehouseId = req.get("warehouseId");
        boolean all = warehouseId == null || warehouseId.isJsonNull();

        Set<Integer> doctypeIds = new LinkedHashSet<>();
        for (JsonObject type : call.state.where("operationTypes", "value", value)) {
            if (!all && !State.same(type.get("warehouseId"), warehouseId.getAsInt())) continue;
            for (JsonElement d : type.getAsJsonArray("doctypes")) doctypeIds.add(d.getAsInt());
        }

        JsonArray out = new JsonArray();
        for (int doctypeId : doctypeIds) {
            JsonObject doctype = call.state.find("doctypes", "doctypeId", doctypeId);
            if (doctype == null) continue;
            int tot = 0;
            for (JsonObject order : call.state.where("orders", "doctypeId", doctypeId)) {
                if (!HomeApi.listed(call.state, order)) continue;
                if (!all && !State.same(order.get("warehouseId"), warehouseId.getAsInt())) continue;
                tot++;
            }
            JsonObject bean = new JsonObject();
            bean.add("name", doctype.get("name"));
            bean.addProperty("doctypeId", doctypeId);
            bean.add("ismanual", doctype.get("ismanual"));
            bean.addProperty("tot", tot);
            out.add(bean);
        }
        return out;
    }

    /** Every document type as DoctypeBean: {doctypeId, name, adTableId, isbpartner, iswarehouseto}. */
    static Object allDocumentType(Api.Call call) {
        JsonArray out = new JsonArray();
        for (JsonObject doctype : call.state.rows("doctypes")) {
            out.add(Api.pick(doctype, "doctypeId", "name", "adTableId", "isbpartner", "iswarehouseto"));
        }
        return out;
    }

    /**
     * Creates a draft document without lines from
     * {doctypeId, warehouseId, movementdate "yyyy-MM-dd HH:mm:ss.f", note, bpartnerId, addressId, warehouseIdTo}
     * (ids 0 when not chosen); answers {message}.
     */
    static Object newDocumentType(Api.Call call) {
        State s = call.state;
        JsonObject req = call.json();
        JsonObject doctype = s.find("doctypes", "doctypeId", Api.need(req, "doctypeId").getAsInt());
        if (doctype == null) throw Api.fail(404, "Tipo documento non trovato");
        int warehouseId = Api.need(req, "warehouseId").getAsInt();
        if (s.find("warehouses", "m_warehouse_id", warehouseId) == null) throw Api.fail(400, "Magazzino non valido");
        String date = Api.need(req, "movementdate").getAsString();
        if (!date.matches("\\d{4}-\\d{2}-\\d{2}.*")) throw Api.fail(400, "Data non valida");
        int bpartnerId = intOf(req, "bpartnerId");
        int addressId = intOf(req, "addressId");
        int warehouseIdTo = intOf(req, "warehouseIdTo");

        JsonObject bpartner = null;
        if ("Y".equals(doctype.get("isbpartner").getAsString())) {
            bpartner = s.find("bpartners", "c_bpartner_id", bpartnerId);
            if (bpartner == null) throw Api.fail(400, "Cliente/fornitore non valido");
            JsonObject address = s.find("addresses", "c_bpartner_location_id", addressId);
            if (addressId != 0 && (address == null || !State.same(address.get("c_bpartner_id"), bpartnerId))) {
                throw Api.fail(400, "Indirizzo non valido per il cliente/fornitore");
            }
        } else {
            bpartnerId = 0;
            addressId = 0;
        }
        if ("Y".equals(doctype.get("iswarehouseto").getAsString())) {
            if (s.find("warehouses", "m_warehouse_id", warehouseIdTo) == null) throw Api.fail(400, "Magazzino di arrivo non valido");
        } else {
            warehouseIdTo = 0;
        }

        int orderId = s.nextId("orders", "orderId");
        String documentno = "DOC-" + date.substring(2, 4) + "-" + orderId;
        JsonObject order = new JsonObject();
        order.addProperty("orderId", orderId);
        order.addProperty("documentno", documentno);
        order.add("name", bpartner != null ? bpartner.get("name") : doctype.get("name"));
        order.add("description", doctype.get("name"));
        order.add("doctypeId", doctype.get("doctypeId"));
        order.addProperty("warehouseId", warehouseId);
        order.addProperty("warehouseIdTo", warehouseIdTo);
        order.addProperty("bpartnerId", bpartnerId);
        order.addProperty("addressId", addressId);
        order.addProperty("dateOrdered", date.substring(8, 10) + "/" + date.substring(5, 7) + "/" + date.substring(0, 4));
        order.addProperty("docstatus", "DR");
        order.addProperty("locked", false);
        order.addProperty("note", req.has("note") && !req.get("note").isJsonNull() ? req.get("note").getAsString() : "");
        order.addProperty("colli", 0);
        order.addProperty("aspetti", "");
        order.addProperty("netweight", 0);
        order.addProperty("grossweight", 0);
        order.add("lines", new JsonArray());
        s.add("orders", order);
        return Api.message("Documento " + documentno + " creato");
    }

    /** The listed documents of doctypeId, in warehouseId or in all warehouses when it is not sent, as OrderBean. */
    static Object orderList(Api.Call call) {
        State s = call.state;
        JsonObject req = call.json();
        int doctypeId = Api.need(req, "doctypeId").getAsInt();
        JsonElement warehouseId = req.get("warehouseId");
        boolean all = warehouseId == null || warehouseId.isJsonNull();
        JsonObject doctype = s.find("doctypes", "doctypeId", doctypeId);
        if (doctype == null) throw Api.fail(404, "Tipo documento non trovato");

        JsonArray out = new JsonArray();
        for (JsonObject order : s.where("orders", "doctypeId", doctypeId)) {
            if (!HomeApi.listed(s, order)) continue;
            if (!all && !State.same(order.get("warehouseId"), warehouseId.getAsInt())) continue;
            out.add(orderBean(s, order, doctype));
        }
        return out;
    }

    /** OrderBean of an order row: the row's fields, its warehouses' names and colour, its type's flags and its progress. */
    static JsonObject orderBean(State s, JsonObject order, JsonObject doctype) {
        JsonObject o = Api.pick(order, "orderId", "documentno", "name", "description", "doctypeId", "warehouseId", "warehouseIdTo",
                "dateOrdered", "docstatus", "note", "colli", "aspetti", "netweight", "grossweight", "locatordefaultfrom", "locatordefaultto");
        JsonObject warehouse = s.find("warehouses", "m_warehouse_id", order.get("warehouseId").getAsInt());
        o.add("warehouseValue", warehouse.get("name"));
        o.add("colorWarehouse", warehouse.get("color"));
        JsonObject warehouseTo = s.find("warehouses", "m_warehouse_id", intOf(order, "warehouseIdTo"));
        if (warehouseTo != null) {
            o.add("warehouseValueTo", warehouseTo.get("name"));
            if (!o.has("locatordefaultto")) {
                for (JsonObject l : s.where("locators", "warehouse", warehouseTo.get("name").getAsString())) {
                    if ("Y".equals(l.get("isdefault").getAsString())) o.add("locatordefaultto", l.get("locator"));
                }
            }
        }
        o.addProperty("iswarehouseto", "Y".equals(doctype.get("iswarehouseto").getAsString()));
        o.add("isdocinsert", doctype.get("isdocinsert"));
        o.add("issotrx", doctype.get("issotrx"));
        o.add("ispicking", doctype.get("ispicking"));
        if (doctype.has("customdoctype")) o.add("customdoctype", doctype.get("customdoctype"));
        o.addProperty("percentage", percentage(order));
        return o;
    }

    /** Moved quantity over entered quantity of the lines, in whole percent (a line counts at most its entered quantity). */
    static int percentage(JsonObject order) {
        double entered = 0;
        double moved = 0;
        for (JsonElement e : order.getAsJsonArray("lines")) {
            JsonObject line = e.getAsJsonObject();
            double qty = line.get("qtyentered").getAsDouble();
            double lineMoved = 0;
            for (JsonElement m : line.getAsJsonArray("movementlines")) lineMoved += m.getAsJsonObject().get("qtymovement").getAsDouble();
            entered += qty;
            moved += Math.min(lineMoved, qty);
        }
        return entered <= 0 ? 0 : (int) Math.floor(moved * 100 / entered);
    }

    private static int intOf(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }
}
