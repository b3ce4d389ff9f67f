// Part of the back-end stand-in (stubs/backend): an in-memory replacement of the app's REST API and WebSocket, for running and testing the app here.
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

/** The nine master-data syncs: each sends one seed table under the key the app reads, with the bean's keys. */
final class SyncApi {

    private SyncApi() {}

    static void register(Map<String, Api.Handler> api) {
        sync(api, "syncallproduct", "products", "products",
                "m_product_id", "value", "description", "um", "umSecondary", "attributeuse", "islot", "isuomchange", "pickingType", "predefPickingQty");
        sync(api, "syncalllocator", "locators", "locators",
                "m_locator_id", "locator", "warehouse", "isdefault", "remappedNames");
        sync(api, "syncallwarehouse", "warehouses", "warehouse",
                "m_warehouse_id", "name", "color", "isAutomaticWarehouse");
        sync(api, "syncallbpartner", "bpartners", "bpartners",
                "c_bpartner_id", "name");
        sync(api, "syncalladdress", "addresses", "bpartnerlocations",
                "c_bpartner_location_id", "c_bpartner_id", "address");
        sync(api, "syncalllot", "lots", "lots",
                "m_lot_id", "m_product_id", "name", "dateto");
        sync(api, "syncallfastmovement", "fastMovements", "movimentifast",
                "name", "c_doctype_id", "description", "m_warehouse_id_from", "m_locator_id_from", "m_warehouse_id_to", "m_locator_id_to");
        sync(api, "syncallaspetti", "aspetti", "aspetti",
                "value", "name");
        sync(api, "syncallattribute", "attributes", "attributes",
                "m_attribute_id", "name", "values");
    }

    private static void sync(Map<String, Api.Handler> api, String endpoint, String table, String key, String... fields) {
        api.put(endpoint, call -> {
            JsonArray list = new JsonArray();
            for (JsonObject row : call.state.rows(table)) list.add(Api.pick(row, fields));
            JsonObject out = new JsonObject();
            out.add(key, list);
            return out;
        });
    }
}
