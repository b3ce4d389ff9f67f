// Part of the back-end stand-in (stubs/backend): an in-memory replacement of the app's REST API and WebSocket, for running and testing the app here.
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Micromissions of the automatic warehouse, and their WebSocket messages.
 * <ul>
 * <li>A mission is a pair of rows in "missions": a withdraw (mim_mission_type 9) whose
 *     next_ipv_micromission_id names its deposit (10). States: N idle, I running, T done, E error.</li>
 * <li>Every change is pushed to the open sockets as {"new"|"change"|"delete": bean}.</li>
 * <li>A launched mission is carried on by the machine, one step every {@link #STEP_MS} ms: the
 *     withdraw runs and ends (the UDC's barcode read), then the deposit runs and ends, or fails
 *     when its locator holds another UDC or is marked temporarily unavailable. At the end the UDC
 *     and its stock are at the deposit locator, with one movement per stock row.</li>
 * <li>"automaticWarehouse" names the warehouse and its inbound and outbound bays: a withdraw
 *     mission takes a UDC from its rack to the outbound bay, a deposit mission from the inbound bay
 *     to the first free rack.</li>
 * </ul>
 */
public final class MissionsApi {

    static final int WITHDRAW = 9;
    static final int DEPOSIT = 10;
    /** How long the machine takes for each step of a launched mission. */
    static final long STEP_MS = 300;

    private static final Map<State, MissionSocket> SOCKETS = Collections.synchronizedMap(new WeakHashMap<>());
    private static final ScheduledExecutorService MACHINE = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stub-machine");
        t.setDaemon(true);
        return t;
    });

    private MissionsApi() {}

    static void register(Map<String, Api.Handler> api) {
        api.put("unassignedmicromissions", MissionsApi::unassigned);
        api.put("loadproductsinudc", MissionsApi::productsInUdc);
        api.put("newmissiontoyota", MissionsApi::newMission);
        api.put("assignmissions", MissionsApi::assign);
        api.put("unassignmissions", MissionsApi::unassign);
        api.put("launchmission", MissionsApi::launch);
        api.put("relaunchmission", MissionsApi::relaunch);
        api.put("forcecompletemission", MissionsApi::forceComplete);
        api.put("changedepositmissionlocator", MissionsApi::changeDepositLocator);
    }

    /** The socket that the missions of this state are pushed to. */
    static void attach(State state, MissionSocket socket) {
        SOCKETS.put(state, socket);
    }

    /** The back office cancels a mission: both halves leave the state and "delete" is pushed for each. */
    public static void cancel(State state, int withdrawId) {
        synchronized (state) {
            JsonObject w = state.find("missions", "ipv_micromission_id", withdrawId);
            if (w == null) return;
            JsonObject d = depositOf(state, w);
            state.remove("missions", w);
            push(state, "delete", w);
            if (d != null) {
                state.remove("missions", d);
                push(state, "delete", d);
            }
        }
    }

    // region endpoints

    /** Every pair not yet completed (the app hides those of other users and opens the caller's). */
    static Object unassigned(Api.Call call) {
        JsonArray out = new JsonArray();
        for (JsonObject w : call.state.where("missions", "mim_mission_type", WITHDRAW)) {
            JsonObject d = depositOf(call.state, w);
            if (d == null || done(w, d)) continue;
            out.add(bean(call.state, w));
            out.add(bean(call.state, d));
        }
        return out;
    }

    /** The products in every UDC, for the new-mission form's UDC search. */
    static Object productsInUdc(Api.Call call) {
        JsonArray out = new JsonArray();
        for (JsonObject s : call.state.rows("stock")) {
            int udcId = s.get("udcId").getAsInt();
            if (udcId <= 0) continue;
            JsonObject product = call.state.find("products", "m_product_id", s.get("productId").getAsInt());
            JsonObject p = new JsonObject();
            p.addProperty("udcId", udcId);
            p.add("productId", s.get("productId"));
            p.add("valueProduct", product.get("value"));
            p.add("description", product.get("description"));
            p.addProperty("attributeSetInstanceId", 0);
            p.add("lot", s.get("lot"));
            p.add("locatorId", s.get("locatorId"));
            p.add("location", call.state.find("locators", "m_locator_id", s.get("locatorId").getAsInt()).get("locator"));
            p.add("qtyonhand", s.get("qty"));
            out.add(p);
        }
        return out;
    }

    static Object newMission(Api.Call call) {
        State state = call.state;
        JsonObject req = call.json();
        int udcId = Api.need(req, "udcId").getAsInt();
        boolean withdrawType = Api.need(req, "withdrawType").getAsBoolean();
        int priority = req.has("priority") ? req.get("priority").getAsInt() : 600;
        String machine = Api.need(req, "machine").getAsString();

        JsonObject udc = UdcApi.udc(state, udcId);
        for (JsonObject w : state.where("missions", "m_udc_id", udcId)) {
            if (w.get("mim_mission_type").getAsInt() != WITHDRAW) continue;
            JsonObject d = depositOf(state, w);
            if (d != null && !done(w, d)) throw Api.fail(409, "La UDC " + udcId + " è già in una missione");
        }
        JsonObject auto = state.rows("automaticWarehouse").get(0);
        int warehouseId = auto.get("m_warehouse_id").getAsInt();
        int inBay = auto.get("inLocatorId").getAsInt();
        int outBay = auto.get("outLocatorId").getAsInt();
        boolean inWarehouse = udc.get("warehouseId").getAsInt() == warehouseId;
        int from;
        int to;
        if (withdrawType) {
            if (!inWarehouse) throw Api.fail(409, "La UDC " + udcId + " non è nel magazzino automatico");
            from = udc.get("locatorId").getAsInt();
            to = outBay;
        } else {
            if (inWarehouse && udc.get("locatorId").getAsInt() != inBay) throw Api.fail(409, "La UDC " + udcId + " è già nel magazzino automatico");
            from = inBay;
            to = freeRack(state, auto);
        }

        int id = state.nextId("missions", "ipv_micromission_id");
        int depositId = state.nextId("missions", "ipv_micromission_id");
        JsonObject w = half(id, WITHDRAW, depositId, udcId, from, priority, machine);
        JsonObject d = half(depositId, DEPOSIT, 0, udcId, to, priority, machine);
        state.add("missions", w);
        state.add("missions", d);
        push(state, "new", w);
        push(state, "new", d);
        return Api.message("Missione creata: UDC " + udcId + " da " + locatorName(state, from) + " a " + locatorName(state, to));
    }

    static Object assign(Api.Call call) {
        State state = call.state;
        JsonObject req = call.json();
        JsonObject w = withdrawOf(state, req);
        JsonObject d = depositOf(state, w);
        if (done(w, d)) throw Api.fail(409, "Missione già completata");
        int owner = w.get("ad_user_id").getAsInt();
        if (owner > 0 && owner != call.userId()) {
            throw Api.fail(409, "Missione già assegnata a " + state.find("users", "userId", owner).get("user").getAsString());
        }
        String machine = Api.need(req, "mim_machine").getAsString();
        for (JsonObject half : new JsonObject[]{d, w}) {
            half.addProperty("ad_user_id", call.userId());
            half.addProperty("mim_machine", machine);
        }
        // the deposit first: the list opens the details on the withdraw's change
        push(state, "change", d);
        push(state, "change", w);
        return Api.message("Missione assegnata a " + call.user.get("user").getAsString() + " (" + machine + ")");
    }

    static Object unassign(Api.Call call) {
        State state = call.state;
        JsonObject w = mine(call, call.json());
        JsonObject d = depositOf(state, w);
        for (JsonObject half : new JsonObject[]{w, d}) {
            half.addProperty("ad_user_id", 0);
            push(state, "change", half);
        }
        return Api.message("Missione dissociata");
    }

    static Object launch(Api.Call call) {
        State state = call.state;
        JsonObject w = mine(call, call.json());
        JsonObject d = depositOf(state, w);
        if (!is(w, "N")) throw Api.fail(409, "Missione già avviata");
        if ("MANUAL".equals(w.get("mim_machine").getAsString())) throw Api.fail(409, "Missione manuale: non si avvia sulla macchina");
        int mimId = Math.max(4100, maxMimId(state)) + 1;
        w.addProperty("mim_micromission_id", mimId);
        d.addProperty("mim_micromission_id", mimId + 1);
        w.addProperty("mim_mission_state", "I");
        w.addProperty("processing", true);
        d.addProperty("processing", true);
        push(state, "change", w);
        push(state, "change", d);
        schedule(state, w);
        return Api.message("Missione " + mimId + " inviata alla macchina " + w.get("mim_machine").getAsString());
    }

    static Object relaunch(Api.Call call) {
        State state = call.state;
        JsonObject w = mine(call, call.json());
        JsonObject d = depositOf(state, w);
        if (!is(w, "E") && !is(d, "E")) throw Api.fail(409, "Nessuna micromissione in errore");
        for (JsonObject half : new JsonObject[]{w, d}) {
            if (is(half, "E")) {
                half.addProperty("mim_mission_state", "I");
                half.addProperty("mim_error_desc", "");
            }
            half.addProperty("processing", true);
            push(state, "change", half);
        }
        schedule(state, w);
        return Api.message("Missione rilanciata");
    }

    /** Needs the PIN of a supervisor; completes both halves at once and moves the UDC. */
    static Object forceComplete(Api.Call call) {
        State state = call.state;
        JsonObject req = call.json();
        JsonObject w = mine(call, req);
        JsonObject d = depositOf(state, w);
        String pin = Api.need(req, "forceCompletePinCode").getAsString();
        JsonObject supervisor = state.find("users", "pin", pin);
        if (supervisor == null || !supervisor.get("supervisor").getAsBoolean()) throw Api.fail(403, "PIN non valido: serve il PIN di un responsabile");
        if (done(w, d)) throw Api.fail(409, "Missione già completata");
        complete(state, w, d);
        return Api.message("Missione completata forzatamente (" + supervisor.get("user").getAsString() + ")");
    }

    /**
     * {"istmpunavailable", "newlocation", "micromissionBean": the withdraw bean as a JSON string}.
     * The deposit goes to the new locator; the flag marks the one it leaves as temporarily
     * unavailable. A deposit in error is carried on by the machine to the new locator.
     */
    static Object changeDepositLocator(Api.Call call) {
        State state = call.state;
        JsonObject req = call.json();
        JsonObject bean;
        try {
            bean = JsonParser.parseString(Api.need(req, "micromissionBean").getAsString()).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            throw Api.fail(400, "Richiesta non valida");
        }
        JsonObject w = mine(call, bean);
        JsonObject d = depositOf(state, w);
        String name = Api.need(req, "newlocation").getAsString().trim();
        JsonObject locator = state.find("locators", "locator", name);
        if (locator == null) throw Api.fail(404, "Ubicazione " + name + " non trovata");
        JsonObject auto = state.rows("automaticWarehouse").get(0);
        JsonObject warehouse = state.find("warehouses", "m_warehouse_id", auto.get("m_warehouse_id").getAsInt());
        if (!locator.get("warehouse").getAsString().equals(warehouse.get("name").getAsString())) {
            throw Api.fail(409, "L'ubicazione " + name + " non è nel magazzino automatico");
        }
        if (is(d, "T")) throw Api.fail(409, "Missione già completata");

        int old = d.get("m_locator_id").getAsInt();
        if (req.has("istmpunavailable") && req.get("istmpunavailable").getAsBoolean() && state.find("unavailableLocators", "m_locator_id", old) == null) {
            JsonObject row = new JsonObject();
            row.addProperty("m_locator_id", old);
            state.add("unavailableLocators", row);
        }
        d.add("m_locator_id", locator.get("m_locator_id"));
        if (is(d, "E")) {
            d.addProperty("mim_mission_state", "I");
            d.addProperty("mim_error_desc", "");
            schedule(state, w);
        }
        push(state, "change", d);
        return Api.message("Ubicazione di deposito cambiata in " + name);
    }

    // endregion

    // region the machine

    private static void schedule(State state, JsonObject withdraw) {
        int id = withdraw.get("ipv_micromission_id").getAsInt();
        MACHINE.schedule(() -> step(state, id), STEP_MS, TimeUnit.MILLISECONDS);
    }

    /** One step of a launched mission: the running half ends (or fails), the next one starts. */
    private static void step(State state, int withdrawId) {
        synchronized (state) {
            JsonObject w = state.find("missions", "ipv_micromission_id", withdrawId);
            JsonObject d = w == null ? null : depositOf(state, w);
            if (d == null || !w.get("processing").getAsBoolean()) return;
            if (is(w, "I")) {
                w.addProperty("mim_mission_state", "T");
                w.addProperty("m_udc_readed_code", "U#" + w.get("m_udc_id").getAsInt());
                d.addProperty("mim_mission_state", "I");
                push(state, "change", w);
                push(state, "change", d);
                schedule(state, w);
            } else if (is(d, "I")) {
                String error = depositError(state, d);
                if (error == null) {
                    complete(state, w, d);
                } else {
                    d.addProperty("mim_mission_state", "E");
                    d.addProperty("mim_error_desc", error);
                    push(state, "change", d);
                }
            }
        }
    }

    private static String depositError(State state, JsonObject d) {
        int locatorId = d.get("m_locator_id").getAsInt();
        if (state.find("unavailableLocators", "m_locator_id", locatorId) != null) {
            return "Ubicazione " + locatorName(state, locatorId) + " non disponibile";
        }
        for (JsonObject udc : state.where("udcs", "locatorId", locatorId)) {
            if (udc.get("id").getAsInt() != d.get("m_udc_id").getAsInt()) {
                return "Ubicazione " + locatorName(state, locatorId) + " occupata dalla UDC " + udc.get("id").getAsInt();
            }
        }
        return null;
    }

    /** Both halves done; the UDC and its stock go to the deposit locator, one movement per stock row. */
    private static void complete(State state, JsonObject w, JsonObject d) {
        int udcId = w.get("m_udc_id").getAsInt();
        int from = w.get("m_locator_id").getAsInt();
        int to = d.get("m_locator_id").getAsInt();
        JsonObject locator = state.find("locators", "m_locator_id", to);
        JsonObject warehouse = state.warehouseOf(locator);
        JsonObject udc = state.find("udcs", "id", udcId);
        udc.addProperty("locatorId", to);
        udc.add("warehouseId", warehouse.get("m_warehouse_id"));
        String date = State.now();
        int movementId = 0;
        for (JsonObject s : state.where("stock", "udcId", udcId)) {
            s.addProperty("locatorId", to);
            JsonObject m = state.addMovement(date, w.get("ad_user_id"), w.get("c_order_id"), s.get("productId"), s.get("lot"), s.get("qty"), from, to, udcId);
            if (movementId == 0) movementId = m.get("movementId").getAsInt();
        }
        for (JsonObject half : new JsonObject[]{w, d}) {
            half.addProperty("mim_mission_state", "T");
            half.addProperty("mim_error_desc", "");
            half.addProperty("processing", false);
            half.addProperty("m_movement_id", movementId);
            push(state, "change", half);
        }
    }

    // endregion

    // region helpers

    private static void push(State state, String action, JsonObject row) {
        MissionSocket socket = SOCKETS.get(state);
        if (socket == null) return;
        JsonObject message = new JsonObject();
        message.add(action, bean(state, row));
        socket.broadcast(message.toString());
    }

    /** The IpvMicromissionBean of a row: its fields, the partner's and order's names, the UDC's products. */
    static JsonObject bean(State state, JsonObject row) {
        JsonObject b = row.deepCopy();
        JsonObject partner = state.find("bpartners", "c_bpartner_id", row.get("c_bpartner_id").getAsInt());
        if (partner != null) b.add("bPartnerName", partner.get("name"));
        JsonObject order = state.find("orders", "orderId", row.get("c_order_id").getAsInt());
        if (order != null) b.add("orderName", order.get("name"));
        JsonArray products = new JsonArray();
        for (JsonObject s : state.where("stock", "udcId", row.get("m_udc_id").getAsInt())) {
            JsonObject product = state.find("products", "m_product_id", s.get("productId").getAsInt());
            JsonObject p = new JsonObject();
            p.add("valueProduct", product.get("value"));
            p.add("name", product.get("description"));
            p.add("lot", s.get("lot"));
            p.add("qtyonhand", s.get("qty"));
            JsonArray attributes = new JsonArray();
            for (JsonElement e : s.getAsJsonArray("attributes")) {
                JsonObject a = e.getAsJsonObject();
                JsonObject attribute = state.find("attributes", "m_attribute_id", a.get("m_attribute_id").getAsInt());
                JsonObject v = new JsonObject();
                v.add("m_attribute_id", a.get("m_attribute_id"));
                v.add("label", attribute.get("name"));
                v.add("displayvalue", a.get("key"));
                for (JsonElement value : attribute.getAsJsonArray("values")) {
                    if (value.getAsJsonObject().get("key").equals(a.get("key"))) v.add("displayvalue", value.getAsJsonObject().get("value"));
                }
                attributes.add(v);
            }
            p.add("attributes", attributes);
            products.add(p);
        }
        b.add("udcProducts", products);
        return b;
    }

    private static JsonObject half(int id, int type, int next, int udcId, int locatorId, int priority, String machine) {
        JsonObject m = new JsonObject();
        m.addProperty("ipv_micromission_id", id);
        m.addProperty("mim_mission_type", type);
        m.addProperty("next_ipv_micromission_id", next);
        m.addProperty("m_udc_id", udcId);
        m.addProperty("m_locator_id", locatorId);
        m.addProperty("mim_micromission_id", 0);
        m.addProperty("priority", priority);
        m.addProperty("m_movement_id", 0);
        m.addProperty("ad_user_id", 0);
        m.addProperty("m_udc_readed_code", "");
        m.addProperty("mim_machine", machine);
        m.addProperty("mim_mission_state", "N");
        m.addProperty("mim_error_desc", "");
        m.addProperty("processing", false);
        m.addProperty("c_bpartner_id", 0);
        m.addProperty("c_order_id", 0);
        return m;
    }

    /** The withdraw named by a bean's ipv_micromission_id; 404 otherwise. */
    private static JsonObject withdrawOf(State state, JsonObject bean) {
        JsonObject w = state.find("missions", "ipv_micromission_id", Api.need(bean, "ipv_micromission_id").getAsInt());
        if (w == null || w.get("mim_mission_type").getAsInt() != WITHDRAW || depositOf(state, w) == null) {
            throw Api.fail(404, "Missione non trovata");
        }
        return w;
    }

    /** The withdraw named by the bean, assigned to the caller; 409 otherwise. */
    private static JsonObject mine(Api.Call call, JsonObject bean) {
        JsonObject w = withdrawOf(call.state, bean);
        if (w.get("ad_user_id").getAsInt() != call.userId()) throw Api.fail(409, "La missione non è assegnata a te");
        return w;
    }

    private static JsonObject depositOf(State state, JsonObject w) {
        return state.find("missions", "ipv_micromission_id", w.get("next_ipv_micromission_id").getAsInt());
    }

    private static boolean is(JsonObject half, String missionState) {
        return missionState.equals(half.get("mim_mission_state").getAsString());
    }

    private static boolean done(JsonObject w, JsonObject d) {
        return is(w, "T") && is(d, "T");
    }

    private static int maxMimId(State state) {
        int max = 0;
        for (JsonObject m : state.rows("missions")) max = Math.max(max, m.get("mim_micromission_id").getAsInt());
        return max;
    }

    /** The first rack (by name) of the automatic warehouse holding no UDC, available, and no open mission's target. */
    private static int freeRack(State state, JsonObject auto) {
        JsonObject warehouse = state.find("warehouses", "m_warehouse_id", auto.get("m_warehouse_id").getAsInt());
        List<JsonObject> racks = new ArrayList<>(state.where("locators", "warehouse", warehouse.get("name").getAsString()));
        racks.sort(Comparator.comparing(l -> l.get("locator").getAsString()));
        for (JsonObject l : racks) {
            int id = l.get("m_locator_id").getAsInt();
            if (id == auto.get("inLocatorId").getAsInt() || id == auto.get("outLocatorId").getAsInt()) continue;
            if (!state.where("udcs", "locatorId", id).isEmpty() || state.find("unavailableLocators", "m_locator_id", id) != null) continue;
            boolean target = false;
            for (JsonObject d : state.where("missions", "m_locator_id", id)) {
                if (d.get("mim_mission_type").getAsInt() == DEPOSIT && !is(d, "T")) target = true;
            }
            if (!target) return id;
        }
        throw Api.fail(409, "Nessuna ubicazione libera nel magazzino automatico");
    }

    /** The locator's name, or its id when there is no such locator. */
    private static String locatorName(State state, int locatorId) {
        String name = state.locatorName(locatorId);
        return name == null ? String.valueOf(locatorId) : name;
    }

    // endregion
}
