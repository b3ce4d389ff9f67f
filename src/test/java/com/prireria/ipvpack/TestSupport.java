package com.prireria.ipvpack;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.google.gson.JsonObject;
import com.prireria.ipvpack.Activities.ActionActivity;
import com.prireria.ipvpack.Activities.HomepageActivity;
import com.prireria.ipvpack.Activities.OrderListActivity;
import com.prireria.ipvpack.Activities.PickingActivity;
import com.prireria.ipvpack.Classes.HttpUtils;
import com.prireria.ipvpack.Classes.Utils;

import stub.backend.Backend;
import stub.backend.MissionSocket;
import stub.backend.State;

/** Starts the back-end stand-in for each test and drives the main looper while the app talks to it. */
public final class TestSupport {

    public static final String API = "http://localhost:8088/rest/service/ipvp/";

    private TestSupport() {}

    /**
     * The stand-in for each test of a class that holds it as
     * {@code @Rule public final TestSupport.StandIn backend = new TestSupport.StandIn();}: started
     * and logged in as PIN 1234 before the test (and its @Before methods), stopped after it.
     */
    public static final class StandIn extends ExternalResource {

        private final String pin;
        private Backend backend;
        private String token;

        public StandIn() {
            this("1234");
        }

        private StandIn(String pin) {
            this.pin = pin;
        }

        /** The stand-in with nobody logged in. */
        public static StandIn withoutLogin() {
            return new StandIn(null);
        }

        @Override
        protected void before() throws Throwable {
            // Each test has a fresh app and database, but HttpUtils and Utils keep the DBManager of the
            // first app they saw in this JVM: drop it so the app makes one for this test's app.
            ReflectionHelpers.setStaticField(HttpUtils.class, "dbmanager", null);
            ReflectionHelpers.setStaticField(Utils.class, "myDB", null);
            backend = Backend.start(8088, 8089);
            try {
                if (pin != null) token = login(pin);
            } catch (Throwable t) {
                backend.stop();
                throw t;
            }
        }

        @Override
        protected void after() {
            backend.stop();
        }

        public State state() {
            return backend.state();
        }

        public MissionSocket socket() {
            return backend.socket();
        }

        /** The session token of the login (null without one). */
        public String token() {
            return token;
        }
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met within 10 s");
    }

    /** Logs in on the stand-in and stores what LoginActivity stores; returns the token. */
    public static String login(String pin) throws Exception {
        JSONObject answer = new JSONObject(post("authentication/login", "{\"pin\":\"" + pin + "\"}", null));
        Context ctx = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = ctx.getSharedPreferences("MY_APP", Context.MODE_PRIVATE);
        prefs.edit().putString(ctx.getString(R.string.preferences_key_token), answer.getString("token"))
                .putString(ctx.getString(R.string.preferences_key_userName), answer.getString("user"))
                .putInt(ctx.getString(R.string.preferences_key_userId), answer.getInt("userId")).commit();
        return answer.getString("token");
    }

    /** Opens Home as the logged-in user and runs its master-data sync (the refresh button) to the end. */
    public static HomepageActivity syncedHome() {
        HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
        home.findViewById(R.id.refresh_button).performClick();
        String done = home.getString(R.string.activity_action_update_completed);
        waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        return home;
    }

    /**
     * PickingActivity as a user opens the document: on a new Home its warehouse and operation type,
     * then its document type, then its open button in the list. The screens left behind are
     * stopped, as Android does.
     */
    public static ActivityController<PickingActivity> openDocument(State state, int orderId) {
        String warehouse;
        String operation = null;
        String doctype;
        String documentno;
        synchronized (state) {
            JsonObject row = state.find("orders", "orderId", orderId);
            int warehouseId = row.get("warehouseId").getAsInt();
            warehouse = state.find("warehouses", "m_warehouse_id", warehouseId).get("name").getAsString();
            for (JsonObject type : state.where("operationTypes", "warehouseId", warehouseId)) {
                if (type.getAsJsonArray("doctypes").contains(row.get("doctypeId"))) operation = type.get("name").getAsString();
            }
            doctype = state.find("doctypes", "doctypeId", row.get("doctypeId").getAsInt()).get("name").getAsString();
            documentno = row.get("documentno").getAsString();
        }
        ActivityController<HomepageActivity> home = Robolectric.buildActivity(HomepageActivity.class).setup();
        ActivityController<ActionActivity> action = ActionTest.openAction(home.get(), warehouse, operation);
        home.pause().stop();
        ActivityController<OrderListActivity> list = OrderListTest.openOrders(action.get(), doctype);
        action.pause().stop();
        ViewGroup documents = list.get().findViewById(R.id.activity_action_container);
        waitFor(() -> ActionTest.card(documents, R.id.card_order_item_document, documentno) != null);
        ActionTest.card(documents, R.id.card_order_item_document, documentno).findViewById(R.id.card_order_item_open_button).performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        list.pause().stop();
        return Robolectric.buildActivity(PickingActivity.class, intent).setup();
    }

    /** The text of the TextView with this id under root, in a dialog or on a screen. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The Honeywell scanner's broadcast of one barcode. */
    public static void scan(String data) {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.sendBroadcast(new Intent("com.honeywell.sample.action.BARCODE_DATA").putExtra("version", 1).putExtra("data", data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A plain POST to the stand-in, as the app sends it. */
    public static String post(String endpoint, String json, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(API + endpoint).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getResponseCode() < 300 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
