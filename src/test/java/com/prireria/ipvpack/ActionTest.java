/*
 * Drives the action screen under Robolectric. Each test opens Home after a sync, taps a warehouse
 * card and then an operation card, and builds ActionActivity from the intent Home started. The
 * tests check the action cards and their counts, when the add button and the empty message show,
 * and the new-document dialog from the doctype choice through partner, address, date and notes to
 * the order it creates. Back-end rows are changed under the state's lock between pause and resume
 * to make the screen reload, and created orders are read back from that same state.
 */
package com.prireria.ipvpack;

import static com.prireria.ipvpack.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.prireria.ipvpack.Activities.ActionActivity;
import com.prireria.ipvpack.Activities.HomepageActivity;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActionTest {

    /**
     * JUnit builds a new test instance for each method, so every test gets a fresh rule; the
     * orders, doctypes and operation types in its state are what the screen loads.
     */
    @Rule
    public final TestSupport.StandIn backend = new TestSupport.StandIn();

    /** The child of container whose view titleId reads text, or null. */
    static View card(ViewGroup container, int titleId, String text) {
        // Looks only at direct children and returns the first whose title matches the text
        // exactly; a child without titleId is skipped, and the null result lets callers keep
        // polling until the card appears.
        for (int i = 0; i < container.getChildCount(); i++) {
            TextView title = container.getChildAt(i).findViewById(titleId);
            if (title != null && text.equals(title.getText().toString())) return container.getChildAt(i);
        }
        return null;
    }

    /** Home, synced; taps the warehouse and then the operation type, and opens the screen Home starts. */
    static ActivityController<ActionActivity> openAction(String warehouse, String type) {
        return openAction(TestSupport.syncedHome(), warehouse, type);
    }

    /** On this Home, taps the warehouse and then the operation type, and opens the screen Home starts. */
    static ActivityController<ActionActivity> openAction(HomepageActivity home, String warehouse, String type) {
        ViewGroup menu = home.findViewById(R.id.activity_home_container);
        // The menu fills after loading, so the card is polled for; tapping the warehouse replaces
        // the list with its operation cards, which use a different title id, hence the second
        // wait.
        waitFor(() -> card(menu, R.id.card_menu_title, warehouse) != null);
        card(menu, R.id.card_menu_title, warehouse).performClick();
        waitFor(() -> card(menu, R.id.card_menu_operation_title, type) != null);
        card(menu, R.id.card_menu_operation_title, type).performClick();
        // getNextStartedActivity removes the intent from the queue, so it is checked to target
        // ActionActivity and then reused to build that screen through create, start and resume.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ActionActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ActionActivity.class, intent).setup();
    }

    /** Lets the main looper's clock run a few frames, so shown dialogs are laid out. */
    static void layOut() {
        // Advances the main looper's clock by 100 ms and runs every task due by then, including
        // layout passes and posted callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static String count(ViewGroup actions, String name) {
        // Returns the number text on the named card, or null when no such card exists, which is
        // why callers write "1".equals(...) to stay null-safe while polling.
        View card = card(actions, R.id.card_menu_operation_title, name);
        return card == null ? null : ((TextView) card.findViewById(R.id.card_menu_operation_number)).getText().toString();
    }

    /** Opens add-document and picks the document type; returns the new-document form. */
    private Dialog newDocumentForm(ActionActivity action, String doctype) {
        action.findViewById(R.id.add_document_floating_button).performClick();
        // Requiring the doctype container keeps an older dialog that is still the latest one from
        // being taken for the chooser.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_doctype_container) != null);
        Dialog types = ShadowDialog.getLatestDialog();
        ViewGroup list = types.findViewById(R.id.dialog_select_doctype_container);
        // The chooser must list one card for each doctypes row in the back-end state.
        assertEquals(backend.state().rows("doctypes").size(), list.getChildCount());
        card(list, R.id.card_menu_title, doctype).performClick();
        // Tapping a doctype makes the form the newest dialog and closes the chooser; layOut runs
        // the pending layout before the title is read.
        Dialog form = ShadowDialog.getLatestDialog();
        layOut();
        assertEquals(doctype, ((TextView) form.findViewById(R.id.dialog_new_document_title)).getText().toString());
        assertFalse(types.isShowing());
        return form;
    }

    private int orders() {
        // Counts orders while holding the state's monitor, the same lock the tests take when they
        // change rows.
        synchronized (backend.state()) {
            return backend.state().rows("orders").size();
        }
    }

    @Test
    public void operationOpensItsActionsWithTheirCounts() {
        ActionActivity action = openAction("01", "Spedizioni").get();
        ViewGroup actions = action.findViewById(R.id.activity_action_container);
        // Spedizioni has two actions; waiting for both cards avoids reading counts before the list
        // is built.
        waitFor(() -> actions.getChildCount() == 2);

        // The bar title combines the chosen warehouse and the logged-in user, here 01 and mario.
        assertEquals("Magazzino: 01 - Utente: mario", ((TextView) action.findViewById(R.id.activity_action_bottom_app_bar_title)).getText().toString());
        assertEquals("Spedizioni", ((TextView) action.findViewById(R.id.activity_action_type)).getText().toString());
        assertEquals("1", count(actions, "Ordine di prelievo"));
        assertEquals("1", count(actions, "Invio a stampaggio"));
        assertEquals(View.VISIBLE, action.findViewById(R.id.add_document_floating_button).getVisibility());
        assertEquals(View.GONE, action.findViewById(R.id.activity_action_layout_empty).getVisibility());
    }

    @Test
    public void withoutManualActionsTheAddButtonHidesAndWithoutActionsTheEmptyMessageShows() {
        synchronized (backend.state()) {
            // Turning off ismanual for doctype 1002626 before opening leaves Inventario with no
            // manual action, so the add button must be hidden.
            backend.state().find("doctypes", "doctypeId", 1002626).addProperty("ismanual", false);
        }
        ActivityController<ActionActivity> controller = openAction("01", "Inventario");
        ActionActivity action = controller.get();
        ViewGroup actions = action.findViewById(R.id.activity_action_container);
        waitFor(() -> "1".equals(count(actions, "Inventario")));
        assertEquals(View.GONE, action.findViewById(R.id.add_document_floating_button).getVisibility());

        synchronized (backend.state()) {
            // Every INVENTARIO operation type loses all its doctypes, and pause followed by resume
            // makes the screen reload; with no actions left, the empty layout shows.
            for (JsonObject type : backend.state().where("operationTypes", "value", "INVENTARIO")) type.add("doctypes", new com.google.gson.JsonArray());
        }
        controller.pause().resume();
        waitFor(() -> actions.getChildCount() == 0);
        assertEquals(View.VISIBLE, action.findViewById(R.id.activity_action_layout_empty).getVisibility());

        synchronized (backend.state()) {
            // Adding doctype 1002670 back gives one action with no documents; its card still
            // shows, with count 0, and the empty layout hides again.
            for (JsonObject type : backend.state().where("operationTypes", "value", "INVENTARIO")) type.getAsJsonArray("doctypes").add(1002670);
        }
        controller.pause().resume();
        waitFor(() -> "0".equals(count(actions, "Prelievo per produzione")));
        assertEquals(View.GONE, action.findViewById(R.id.activity_action_layout_empty).getVisibility());
    }

    @Test
    public void newPartnerDocumentIsCreatedAndTheCountReloads() {
        ActionActivity action = openAction("01", "Spedizioni").get();
        ViewGroup actions = action.findViewById(R.id.activity_action_container);
        waitFor(() -> "1".equals(count(actions, "Invio a stampaggio")));

        Dialog form = newDocumentForm(action, "Invio a stampaggio");
        // The warehouse spinner starts on the warehouse chosen on Home.
        assertEquals("01", ((Spinner) form.findViewById(R.id.dialog_new_document_spinner_warehouse)).getSelectedItem());
        assertEquals(View.VISIBLE, form.findViewById(R.id.dialog_new_document_layout_customer_supplier).getVisibility());
        // This doctype asks for a customer or supplier and not for a document number.
        assertEquals(View.GONE, form.findViewById(R.id.dialog_new_document_layout_nDocument).getVisibility());

        AutoCompleteTextView partner = form.findViewById(R.id.dialog_new_document_autocomplete_customer_supplier);
        AutoCompleteTextView address = form.findViewById(R.id.dialog_new_document_autocomplete_address);
        // Before a partner is chosen the address list offers four entries; entering the full
        // partner name narrows it to one and fills the address field with it.
        assertEquals(4, address.getAdapter().getCount());
        partner.setText("Stampaggio Lombardo S.n.c.");
        assertEquals(1, address.getAdapter().getCount());
        assertEquals("Via Roma 8, Stezzano (BG)", address.getText().toString());

        EditText date = form.findViewById(R.id.dialog_new_document_editText_date);
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP touch at the field's right edge opens the date picker, which then becomes
        // the latest dialog.
        date.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, date.getRight(), 0, 0));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so (2024, 2, 5) is 5 March 2024, which the field shows
        // as 05/03/2024 in day/month/year order.
        picker.updateDate(2024, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        layOut();
        assertEquals("05/03/2024", date.getText().toString());

        form.findViewById(R.id.dialog_new_document_confirm_button).performClick();
        // Creation finishes later, so the test waits for a toast starting with Documento before it
        // reads the order.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Documento"));
        JsonObject created;
        synchronized (backend.state()) {
            // The new order is looked up by id 1000709 and must carry the doctype, warehouse 01's
            // id, the chosen partner and address, and the picked date.
            created = backend.state().find("orders", "orderId", 1000709);
        }
        assertEquals("Documento " + created.get("documentno").getAsString() + " creato", ShadowToast.getTextOfLatestToast());
        assertEquals(1002664, created.get("doctypeId").getAsInt());
        assertEquals(1000001, created.get("warehouseId").getAsInt());
        assertEquals(1000402, created.get("bpartnerId").getAsInt());
        assertEquals(1000503, created.get("addressId").getAsInt());
        assertEquals("05/03/2024", created.get("dateOrdered").getAsString());
        // After creation the actions reload and the count goes from 1 to 2.
        waitFor(() -> "2".equals(count(actions, "Invio a stampaggio")));
    }

    @Test
    public void transferDocumentAsksTheDestinationAndRefusesMissingNotesOrABadDate() {
        ActionActivity action = openAction("01", "Movimenti interni").get();
        ViewGroup actions = action.findViewById(R.id.activity_action_container);
        waitFor(() -> "1".equals(count(actions, "Movimento tra magazzini")));
        // The order count is taken before any attempt, so the refused confirms can be shown to add
        // nothing.
        int before = orders();

        Dialog form = newDocumentForm(action, "Movimento tra magazzini");
        // For a transfer the warehouse label reads warehouse_from, and a destination spinner
        // appears in place of the partner fields.
        assertEquals(action.getString(R.string.warehouse_from), ((TextView) form.findViewById(R.id.dialog_new_document_title_warehouse)).getText().toString());
        assertEquals(View.VISIBLE, form.findViewById(R.id.dialog_new_document_layout_warehouseTo).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.dialog_new_document_layout_customer_supplier).getVisibility());
        View confirm = form.findViewById(R.id.dialog_new_document_confirm_button);

        // Validation runs on the click itself, so the toast is checked at once; empty notes are
        // refused first.
        confirm.performClick();
        assertEquals(action.getString(R.string.insert_document_notes), ShadowToast.getTextOfLatestToast());
        EditText date = form.findViewById(R.id.dialog_new_document_editText_date);
        ((EditText) form.findViewById(R.id.dialog_new_document_editText_note)).setText("Scorta reparto 03");
        // 31/02/2024 fits the day/month/year pattern but names a day that February does not have,
        // and it is still refused with invalid_date_format.
        date.setText("31/02/2024");
        confirm.performClick();
        assertEquals(action.getString(R.string.invalid_date_format), ShadowToast.getTextOfLatestToast());
        layOut();
        // Neither refused attempt adds an order, and the form stays open for correction.
        assertEquals(before, orders());
        assertEquals(true, form.isShowing());

        // 06/11/2024 is a real date, 6 November, so this confirm gets past the date check.
        date.setText("06/11/2024");
        ((Spinner) form.findViewById(R.id.dialog_new_document_spinner_warehouseTo)).setSelection(1);
        // layOut lets the destination spinner's selection, which Android posts, take effect before
        // the confirm; item 1 gives warehouseIdTo 1000003.
        layOut();
        confirm.performClick();
        // Success shows as the count going from 1 to 2, and the order carries source 1000001,
        // destination 1000003 and the typed note.
        waitFor(() -> "2".equals(count(actions, "Movimento tra magazzini")));
        JsonObject created;
        synchronized (backend.state()) {
            created = backend.state().find("orders", "orderId", 1000709);
        }
        assertEquals(1000001, created.get("warehouseId").getAsInt());
        assertEquals(1000003, created.get("warehouseIdTo").getAsInt());
        assertEquals("Scorta reparto 03", created.get("note").getAsString());
    }

    @Test
    public void documentTheBackEndRefusesShowsItsErrorAndChangesNothing() {
        ActionActivity action = openAction("01", "Spedizioni").get();
        ViewGroup actions = action.findViewById(R.id.activity_action_container);
        waitFor(() -> "1".equals(count(actions, "Invio a stampaggio")));

        Dialog form = newDocumentForm(action, "Invio a stampaggio");
        AutoCompleteTextView partner = form.findViewById(R.id.dialog_new_document_autocomplete_customer_supplier);
        // The full name first selects a partner; the shorter text that replaces it matches no
        // partner name, and the back end refuses the document.
        partner.setText("Stampaggio Lombardo S.n.c.");
        partner.setText("Stampaggio");
        form.findViewById(R.id.dialog_new_document_confirm_button).performClick();
        // The back end's own message is shown as the toast, no order 1000709 appears, and the
        // count stays at 1.
        waitFor(() -> "Cliente/fornitore non valido".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(backend.state().find("orders", "orderId", 1000709));
        assertEquals("1", count(actions, "Invio a stampaggio"));
    }
}
