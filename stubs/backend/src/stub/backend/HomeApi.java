// Part of the back-end stand-in (stubs/backend): an in-memory replacement of the app's REST API and WebSocket, for running and testing the app here.
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Set;

/** The home screen's calls: warehouse list, operation types with their open documents, app version. */
final class HomeApi {

    /** Document statuses that no longer count as open work. */
    static final Set<String> CLOSED = Set.of("CO", "CL", "VO");

    private HomeApi() {}

    static void register(Map<String, Api.Handler> api) {
        api.put("warehouselist", HomeApi::warehouseList);
        api.put("typeList", HomeApi::typeList);
        api.put("checkupdatewmsapp", HomeApi::checkUpdate);
    }

    /** WarehouseBean of a warehouse row: {warehouseId, value}. */
    static JsonObject warehouseBean(JsonObject warehouse) {
        JsonObject o = new JsonObject();
        o.add("warehouseId", warehouse.get("m_warehouse_id"));
        o.add("value", warehouse.get("name"));
        return o;
    }

    static Object warehouseList(Api.Call call) {
        JsonArray out = new JsonArray();
        for (JsonObject w : call.state.rows("warehouses")) out.add(warehouseBean(w));
        return out;
    }

    static Object typeList(Api.Call call) {
        int warehouseId = Api.need(call.json(), "warehouseId").getAsInt();
        JsonObject warehouse = call.state.find("warehouses", "m_warehouse_id", warehouseId);
        if (warehouse == null) throw Api.fail(404, "Magazzino non trovato");

        JsonArray out = new JsonArray();
        for (JsonObject type : call.state.where("operationTypes", "warehouseId", warehouseId)) {
            JsonObject bean = new JsonObject();
            bean.add("name", type.get("name"));
            bean.add("value", type.get("value"));
            bean.addProperty("numberOperation", openDocuments(call.state, warehouseId, type.getAsJsonArray("doctypes")));
            bean.add("warehouse", warehouseBean(warehouse));
            out.add(bean);
        }
        return out;
    }

    /**
     * Whether a document shows in the lists and counts: one not closed, or one locked (CO) of a type
     * made on the handheld, which the handheld can still reopen.
     */
    static boolean listed(State state, JsonObject order) {
        String status = order.get("docstatus").getAsString();
        if (!CLOSED.contains(status)) return true;
        return "CO".equals(status) && state.find("doctypes", "doctypeId", order.get("doctypeId").getAsInt()).get("isdocinsert").getAsBoolean();
    }

    /** Orders of the warehouse, of one of these document types, listed as open work. */
    static int openDocuments(State state, int warehouseId, JsonArray doctypes) {
        int n = 0;
        for (JsonObject order : state.where("orders", "warehouseId", warehouseId)) {
            if (!listed(state, order)) continue;
            for (JsonElement d : doctypes) {
                if (State.same(order.get("doctypeId"), d.getAsInt())) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }

    static Object checkUpdate(Api.Call call) {
        JsonObject req = call.json();
        int clientCode = Api.need(req, "versionCode").getAsInt();
        JsonObject latest = call.state.data.getAsJsonObject("appVersion");
        int latestCode = latest.get("versionCode").getAsInt();

        JsonObject out = new JsonObject();
        out.addProperty("actualVersionName", latest.get("versionName").getAsString());
        out.addProperty("actualVersioneCode", String.valueOf(latestCode));
        if (req.has("versionName")) out.add("versionName", req.get("versionName"));
        out.addProperty("versioneCode", String.valueOf(clientCode));
        boolean updated = clientCode >= latestCode;
        out.addProperty("updated", updated);
        if (!updated) {
            String fileName = latest.get("fileName").getAsString();
            out.addProperty("fileName", fileName);
            out.addProperty("updateUrl", call.baseUrl + "download/" + fileName);
        }
        return out;
    }
}
