/*
 * Robolectric tests for the document list screen, reached from the action screen the way a user
 * gets there. openOrders taps an operation card, checks that the started intent targets
 * OrderListActivity and builds that activity from the same intent. The backend rule supplies the
 * token and the state the app talks to. documentElsewhere posts a new document before the list is
 * opened, so it is already there when the list loads. Because loading is asynchronous, every check
 * on cards or dialogs goes through waitFor.
 */
package com.prireria.ipvpack;

import static com.prireria.ipvpack.TestSupport.text;
import static com.prireria.ipvpack.ActionTest.card;
import static com.prireria.ipvpack.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prireria.ipvpack.Activities.ActionActivity;
import com.prireria.ipvpack.Activities.LoginActivity;
import com.prireria.ipvpack.Activities.OrderListActivity;
import com.prireria.ipvpack.Activities.PickingActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrderListTest {

    @Rule
    public final TestSupport.StandIn backend = new TestSupport.StandIn();

    /** From Home through the operation type, taps the action and opens the screen ActionActivity starts. */
    static ActivityController<OrderListActivity> openOrders(ActionActivity action, String name) {
        ViewGroup actions = action.findViewById(R.id.activity_action_container);
        // Operation cards come from an asynchronous load, and card returns null until one with
        // this title exists, so clicking before the wait would throw.
        waitFor(() -> card(actions, R.id.card_menu_operation_title, name) != null);
        card(actions, R.id.card_menu_operation_title, name).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so a second call would
        // return the next started activity rather than this one.
        Intent intent = shadowOf(action).getNextStartedActivity();
        assertEquals(OrderListActivity.class.getName(), intent.getComponent().getClassName());
        // setup drives the new activity through create, start and resume, so its list load is
        // already running when the controller is returned.
        return Robolectric.buildActivity(OrderListActivity.class, intent).setup();
    }

    private static ActivityController<OrderListActivity> openOrders(String warehouse, String type, String name) {
        // Builds a fresh action screen for this warehouse and operation type before tapping the
        // named operation.
        return openOrders(ActionTest.openAction(warehouse, type).get(), name);
    }

    /** The document numbers the list shows, in order. */
    private static List<String> documents(OrderListActivity orders) {
        ViewGroup list = orders.findViewById(R.id.activity_action_container);
        List<String> out = new ArrayList<>();
        // Every child of the container is read as an order card. An empty list yields an empty
        // result, which is what the empty-message checks rely on.
        for (int i = 0; i < list.getChildCount(); i++) out.add(text(list.getChildAt(i), R.id.card_order_item_document));
        return out;
    }

    /** Another handheld creates a document of this type in this warehouse (with no lines). */
    private void documentElsewhere(int doctypeId, int warehouseId, int bpartnerId) throws Exception {
        // Only the document type, warehouse and business partner vary. The note is empty and the
        // address and destination warehouse are zero, so the new document has no lines and shows
        // at 0 %.
        TestSupport.post("newdocumenttype", "{\"doctypeId\":" + doctypeId + ",\"warehouseId\":" + warehouseId
                + ",\"movementdate\":\"2024-11-07 00:00:00.0\",\"note\":\"\",\"bpartnerId\":" + bpartnerId
                + ",\"addressId\":0,\"warehouseIdTo\":0}", backend.token());
    }

    /** Taps the filter button and waits for the warehouse dialog. */
    private static Dialog filter(OrderListActivity orders) {
        // The dialog shown before the click is remembered, so the wait ends only on a newly shown
        // dialog and not on one left over from an earlier filter.
        Dialog before = ShadowDialog.getLatestDialog();
        orders.findViewById(R.id.activity_action_filter_warehouse).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    private static void tap(Dialog dialog, String title) {
        // Warehouse entries are matched by the text of their title view, so the same call taps
        // either a warehouse value or the show-all entry.
        card(dialog.findViewById(R.id.dialog_select_warehouse_container), R.id.card_menu_title, title).performClick();
    }

    @Test
    public void actionOpensItsDocumentsOrTheEmptyMessage() {
        ActionActivity action = ActionTest.openAction("01", "Movimenti interni").get();
        OrderListActivity orders = openOrders(action, "Movimento tra magazzini").get();
        // Warehouse 01 has exactly one internal movement, so waiting for one card also proves that
        // no other warehouse's documents are listed.
        waitFor(() -> documents(orders).size() == 1);

        assertEquals("Magazzino: 01 - Utente: mario", text(orders.getWindow().getDecorView(), R.id.activity_action_bottom_app_bar_title));
        assertEquals("Movimento tra magazzini", text(orders.getWindow().getDecorView(), R.id.activity_action_type));
        View card = ((ViewGroup) orders.findViewById(R.id.activity_action_container)).getChildAt(0);
        assertEquals("MM-24-0031 Trasferimento 01-03", text(card, R.id.card_order_item_title));
        assertEquals("MM-24-0031", text(card, R.id.card_order_item_document));
        assertEquals("05/11/2024", text(card, R.id.card_order_item_date));
        assertEquals("01", text(card, R.id.card_order_item_warehouse));
        assertEquals("Etichette per reparto 03", text(card, R.id.card_order_item_note));
        assertEquals("0 %", text(card, R.id.card_order_item_progress));
        // With 0 % progress, the open button keeps this blue background.
        assertEquals(Color.parseColor("#1565C0"), ((ColorDrawable) card.findViewById(R.id.card_order_item_open_button).getBackground()).getColor());
        assertEquals(View.GONE, orders.findViewById(R.id.activity_action_layout_empty).getVisibility());

        // Goes back and reuses the same action screen to open an operation that has no documents.
        orders.onBackPressed();
        OrderListActivity none = openOrders(action, "Cambio ubicazione").get();
        // The empty layout appears only after the load finishes, so the wait is on its visibility
        // and not on the card count.
        waitFor(() -> none.findViewById(R.id.activity_action_layout_empty).getVisibility() == View.VISIBLE);
        assertEquals(none.getString(R.string.activity_action_empty_container_for_one_order), text(none.getWindow().getDecorView(), R.id.activity_action_error_empty_container));
        assertTrue(documents(none).isEmpty());
    }

    @Test
    public void searchKeepsTheDocumentsWhoseNameOrNumberHoldsTheText() throws Exception {
        // Creates a second shipment so that two documents are listed: the existing SP-24-0041 and
        // the new one, which the list shows as DOC-24-1000709.
        documentElsewhere(1002664, 1000001, 1000400);
        OrderListActivity orders = openOrders("01", "Spedizioni", "Invio a stampaggio").get();
        waitFor(() -> documents(orders).size() == 2);
        SearchView search = orders.findViewById(R.id.search_document);
        assertEquals(View.VISIBLE, search.getVisibility());

        // Submitting a text that appears only in one document's name keeps just that card. A
        // fragment of a number keeps just the document whose number holds it.
        search.setQuery("lombardo", true);
        assertEquals(List.of("SP-24-0041"), documents(orders));
        search.setQuery("24-1000709", true);
        assertEquals(List.of("DOC-24-1000709"), documents(orders));
        // Clearing the text without submitting still restores both cards, in their original order.
        search.setQuery("", false);
        assertEquals(List.of("SP-24-0041", "DOC-24-1000709"), documents(orders));
    }

    @Test
    public void warehouseFilterShowsAllOneOrSeveralWarehouses() throws Exception {
        // The new documents go to two other warehouses, so the default list for warehouse 01 still
        // shows a single card.
        documentElsewhere(1002664, 1000003, 1000400);
        documentElsewhere(1002664, 1000006, 1000401);
        OrderListActivity orders = openOrders("01", "Spedizioni", "Invio a stampaggio").get();
        waitFor(() -> documents(orders).size() == 1);
        TextView button = orders.findViewById(R.id.activity_action_filter_warehouse);

        // Tapping the show-all entry applies at once, with no confirm click: the list grows from 1
        // to 3 and the button shows the all-orders title.
        tap(filter(orders), orders.getString(R.string.activity_action_show_orders));
        waitFor(() -> documents(orders).size() == 3);
        assertEquals(orders.getString(R.string.activity_action_all_orders_title), button.getText().toString());

        Dialog dialog = filter(orders);
        // Selecting a warehouse takes effect only on confirm. The button label becomes the
        // selected warehouse values.
        tap(dialog, "03");
        dialog.findViewById(R.id.dialog_select_warehouse_confirm_button).performClick();
        waitFor(() -> documents(orders).equals(List.of("DOC-24-1000709")));
        assertEquals("03", button.getText().toString());
        assertFalse(dialog.isShowing());

        dialog = filter(orders);
        // Tapping 01 adds it to 03, so both warehouses' documents are listed and the label joins
        // the values with " - ".
        tap(dialog, "01");
        dialog.findViewById(R.id.dialog_select_warehouse_confirm_button).performClick();
        waitFor(() -> documents(orders).equals(List.of("SP-24-0041", "DOC-24-1000709")));
        assertEquals("01 - 03", button.getText().toString());

        dialog = filter(orders);
        // Tapping both selected warehouses again clears them. Confirming with nothing selected
        // shows a toast and leaves the dialog open.
        tap(dialog, "01");
        tap(dialog, "03");
        dialog.findViewById(R.id.dialog_select_warehouse_confirm_button).performClick();
        assertEquals(orders.getString(R.string.activity_order_string_needed_select_warehouse), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void openButtonStartsPickingWithTheDocumentAndItsWarehouse() {
        OrderListActivity orders = openOrders("01", "Movimenti interni", "Prelievo per produzione").get();
        // Warehouse 01 has no production picking, so the list first shows the empty layout.
        // Show-all then reveals PP-24-0012 from another warehouse.
        waitFor(() -> orders.findViewById(R.id.activity_action_layout_empty).getVisibility() == View.VISIBLE);
        tap(filter(orders), orders.getString(R.string.activity_action_show_orders));
        waitFor(() -> documents(orders).equals(List.of("PP-24-0012")));

        ((ViewGroup) orders.findViewById(R.id.activity_action_container)).getChildAt(0).findViewById(R.id.card_order_item_open_button).performClick();
        // The order and its warehouse travel as JSON strings under extras whose keys are string
        // resources. The warehouse is the document's (03), not the screen's 01.
        Intent intent = shadowOf(orders).getNextStartedActivity();
        assertEquals(PickingActivity.class.getName(), intent.getComponent().getClassName());
        JsonObject order = JsonParser.parseString(intent.getStringExtra(orders.getString(R.string.extra_intent_order_json))).getAsJsonObject();
        JsonObject warehouse = JsonParser.parseString(intent.getStringExtra(orders.getString(R.string.extra_intent_warehouse))).getAsJsonObject();
        assertEquals(1000708, order.get("orderId").getAsInt());
        assertEquals(1000003, warehouse.get("warehouseId").getAsInt());
        assertEquals("03", warehouse.get("value").getAsString());

        // Building the picking screen from this intent alone and seeing its line proves that the
        // extras are enough to load the document.
        PickingActivity picking = Robolectric.buildActivity(PickingActivity.class, intent).setup().get();
        ViewGroup lines = picking.findViewById(R.id.activity_picking_container);
        waitFor(() -> card(lines, R.id.card_order_product_code, "MASTER-BLU") != null);
    }

    @Test
    public void listReloadsWhenTheScreenComesBack() {
        ActivityController<OrderListActivity> controller = openOrders("01", "Movimenti interni", "Movimento tra magazzini");
        OrderListActivity orders = controller.get();
        waitFor(() -> documents(orders).size() == 1);
        ((ViewGroup) orders.findViewById(R.id.activity_action_container)).getChildAt(0).findViewById(R.id.card_order_item_open_button).performClick();
        // Tapping open and then pausing and stopping the list mimics leaving it for the picking
        // screen.
        controller.pause().stop();

        // The back-end state is edited under its own lock, as every read and write of it in these
        // tests is.
        synchronized (backend.state()) {
            JsonObject line = backend.state().find("orders", "orderId", 1000707).getAsJsonArray("lines").get(0).getAsJsonObject();
            // Adds a movement of 40 to the first line of the listed document, changing its
            // progress without going through the app.
            line.getAsJsonArray("movementlines").add(JsonParser.parseString(
                    "{\"movementlineId\":1000990,\"locatorId\":1000101,\"locatorToId\":1000300,\"qtymovement\":40,\"udcId\":0,\"conai\":0}"));
        }
        // restart and resume run the list's return path. The new percentage can only appear if the
        // list reloads at that point.
        controller.restart().resume();
        // The card may be missing while the list is rebuilt, so the poll checks for null before
        // reading its progress text.
        waitFor(() -> {
            View card = ((ViewGroup) orders.findViewById(R.id.activity_action_container)).getChildAt(0);
            return card != null && "40 %".equals(text(card, R.id.card_order_item_progress));
        });
        View card = ((ViewGroup) orders.findViewById(R.id.activity_action_container)).getChildAt(0);
        // The progress bar carries the same value as the text: 40.
        assertEquals(40, ((ProgressBar) card.findViewById(R.id.card_order_item_progress_bar)).getProgress());
    }

    @Test
    public void anEndedSessionBringsBackTheLogin() throws Exception {
        ActivityController<OrderListActivity> controller = openOrders("01", "Movimenti interni", "Movimento tra magazzini");
        OrderListActivity orders = controller.get();
        waitFor(() -> documents(orders).size() == 1);
        // Logging out on the back end makes the app's stored token invalid without the app
        // knowing.
        TestSupport.post("authentication/logout", "{}", backend.token());

        // The pause and resume trigger a reload. The expired-token answer must raise the toast,
        // start the login screen and remove the stored token from the MY_APP preferences.
        controller.pause().resume();
        waitFor(() -> orders.getString(R.string.activity_homescreen_http_expired_token_toast_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(LoginActivity.class.getName(), shadowOf(orders).getNextStartedActivity().getComponent().getClassName());
        Context ctx = RuntimeEnvironment.getApplication();
        assertNull(ctx.getSharedPreferences("MY_APP", Context.MODE_PRIVATE).getString(ctx.getString(R.string.preferences_key_token), null));
    }
}
