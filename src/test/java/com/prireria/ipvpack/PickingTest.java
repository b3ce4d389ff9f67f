/*
 * Robolectric tests for the picking screen, grouped by job. Each test opens a document with open,
 * which destroys any screen already open, builds the new one through TestSupport.openDocument and
 * waits until there is one card per back-end line and the progress bar is hidden. Barcodes are fed
 * in through TestSupport.scan; popups, alerts and toasts are awaited with waitFor, and answering
 * an alert idles the main looper so its click handlers run. Results are checked both on screen and
 * in the rule's State, which stock, movementLines, lineIds and docstatus read under the state's
 * lock.
 */
package com.prireria.ipvpack;

import static com.prireria.ipvpack.TestSupport.text;
import static com.prireria.ipvpack.TestSupport.scan;
import static com.prireria.ipvpack.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prireria.ipvpack.Activities.PickingActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stub.backend.State;

@RunWith(RobolectricTestRunner.class)
public class PickingTest {

    @Rule
    public final TestSupport.StandIn backend = new TestSupport.StandIn();
    /**
     * The same State object the backend rule serves from. All reads and writes in this class
     * synchronize on it.
     */
    private State state;
    /** The picking screen on top; opening another one closes it, as going back to the list does. */
    private ActivityController<PickingActivity> screen;

    @Before
    public void setUp() {
        // JUnit runs the rule around @Before, so the state already exists here.
        state = backend.state();
        TestSupport.syncedHome();
    }

    // ---- job 1 ----

    @Test
    public void linesShowCodeQuantitiesLocatorsAndPickedColour() {
        // The shipment 1000701 has three lines.
        PickingActivity a = open(1000701);
        View vite = card(a, "VIT-M6");
        assertEquals("Vite M6x20 zincata", text(vite, R.id.card_order_product_name));
        assertEquals("200", text(vite, R.id.card_order_product_quantity));
        // VIT-M6 has 200 ordered and nothing moved yet.
        assertEquals("0", text(vite, R.id.card_order_product_qtymovement));
        assertEquals("08/11/2024", text(vite, R.id.card_order_datepromised));
        assertEquals("01-A-01-01", text(vite, R.id.locator_picking_locator));
        View flacone = card(a, "FLAC-500");
        // FLAC-500 already has 250 moved and its button is yellow. After the line is closed in the
        // detail test, the same button turns green.
        assertEquals("250", text(flacone, R.id.card_order_product_qtymovement));
        assertEquals(color(R.color.yellow), buttonColor(flacone));
        assertEquals(3, cards(a).size());
    }

    @Test
    public void inventoryLinesAreGroupedByUdcAndSendingLinesShowTheirProgressiveCode() {
        // Lines are added under the state lock before the screen opens, so the first load already
        // sees them.
        synchronized (state) {
            // Lines as a UDC inventory leaves them (the seed's inventory has none yet), and a
            // progressive code on the line sent to the press.
            JsonArray lines = state.find("orders", "orderId", 1000704).getAsJsonArray("lines");
            // udcId 5004 puts ETI-A4 under a "UDC: 5004" group. The next line, with udcId 0, falls
            // under "No UDC".
            lines.add(JsonParser.parseString("{orderlineId: 1000741, productId: 1000205, qtyentered: 250, islineclose: false, udcId: 5004, movementlines: []}"));
            lines.add(JsonParser.parseString("{orderlineId: 1000742, productId: 1000201, qtyentered: 40, islineclose: false, udcId: 0, movementlines: []}"));
            // Only the GRAN-PP line of 1000702 gets a progressive code, which makes its container
            // visible.
            state.find("orders", "orderId", 1000702).getAsJsonArray("lines").get(0).getAsJsonObject().addProperty("progressiveCode", "IS-24-0041/1");
        }
        PickingActivity inventory = open(1000704);
        ViewGroup groups = inventory.findViewById(R.id.activity_picking_container);
        assertEquals("UDC: 5004", text(groups.getChildAt(0), R.id.udc_products_card_container_label));
        // Child 0 of a group is its label, so the first card of the group is child 1.
        assertEquals("ETI-A4", text(((ViewGroup) groups.getChildAt(0)).getChildAt(1), R.id.card_order_product_code));
        assertEquals("No UDC", text(groups.getChildAt(1), R.id.udc_products_card_container_label));
        assertEquals("5004", text(card(inventory, "ETI-A4"), R.id.textViewUdC));
        // A line with udcId 0 hides its UDC container.
        assertEquals(View.GONE, card(inventory, "VIT-M6").findViewById(R.id.udc_container).getVisibility());

        PickingActivity sending = open(1000702);
        View granulo = card(sending, "GRAN-PP");
        assertEquals(View.VISIBLE, granulo.findViewById(R.id.is_progressivecode_container).getVisibility());
        assertEquals("IS-24-0041/1", text(granulo, R.id.textViewISProgressiveCode));
    }

    // ---- job 2 ----

    @Test
    public void scannedLocationAndProductArePickedIntoTheLine() {
        PickingActivity a = open(1000701);
        // The locator is scanned first, then the product. The barcode fields are separated by
        // semicolons, and 150 is the quantity that ends up in the popup's quantity field.
        scan("01-A-01-01");
        scan("VIT-M6;Vite M6x20 zincata;;;150;0");
        Dialog popup = popup();
        // The popup shows 1500 available at this locator, 200 ordered on the line, and the
        // barcode's 150 as the pick quantity.
        waitFor(() -> "1500.0".equals(text(popup, R.id.dialog_add_product_qty)));
        assertEquals("200.0", text(popup, R.id.dialog_add_product_qtapicking));
        assertEquals("150", text(popup, R.id.dialog_add_product_quantity));
        // For this line the popup hides both the lot and the destination fields.
        assertEquals(View.GONE, popup.findViewById(R.id.layout_add_produt_lot).getVisibility());
        assertEquals(View.GONE, popup.findViewById(R.id.dialog_add_product_layout_locatorto).getVisibility());
        ((EditText) popup.findViewById(R.id.dialog_add_product_quantity_conai)).setText("");

        // The conai input was emptied just before, and the pick still goes through.
        popup.findViewById(R.id.dialog_add_product_submit_button).performClick();
        waitFor(() -> shows(a, "VIT-M6", R.id.card_order_product_qtymovement, "150"));
        assertEquals(a.getString(R.string.product_inserted), ShadowToast.getTextOfLatestToast());
        waitFor(() -> a.findViewById(R.id.activity_picking_background_progress_bar).getVisibility() == View.GONE);
        assertFalse(popup.isShowing());
        // The popup must be dismissed and also detached from its window, not just hidden.
        assertFalse(popup.getWindow().getDecorView().isAttachedToWindow());
        // Stock at the scanned locator goes from 1500 to 1500 - 150 = 1350.
        assertEquals(1350.0, stock(1000101, 1000201), 0);
    }


    @Test
    public void chosenLocationAndProductNeedDestinationQuantityAndLotBeforeThePick() {
        PickingActivity a = open(1000708);
        // Both fields are filled from their autocomplete lists instead of by scanning.
        choose(a.findViewById(R.id.activity_picking_location_code), "03-C", "03-C-01-01");
        choose(a.findViewById(R.id.activity_picking_product_code), "MASTER", "MASTER-BLU - Masterbatch blu");
        Dialog popup = popup();
        // 120 is available at 03-C-01-01. This line asks for a lot, a lot date and a destination,
        // and MB0007 is the first lot offered.
        waitFor(() -> "120.0".equals(text(popup, R.id.dialog_add_product_qty)));
        assertEquals(View.VISIBLE, popup.findViewById(R.id.layout_add_produt_lot).getVisibility());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.layout_add_produt_lotdate).getVisibility());
        AutoCompleteTextView lot = (AutoCompleteTextView) popup.findViewById(R.id.dialog_add_product_input_lot);
        assertEquals("MB0007", lot.getAdapter().getItem(0));
        assertEquals(View.VISIBLE, popup.findViewById(R.id.dialog_add_product_layout_locatorto).getVisibility());
        View submit = popup.findViewById(R.id.dialog_add_product_submit_button);
        TextView quantity = (TextView) popup.findViewById(R.id.dialog_add_product_quantity);

        // The destination starts at 01-RICEVIMENTO. Emptying it makes submit fail with the
        // mandatory-location toast, and the ground button puts it back.
        assertEquals("01-RICEVIMENTO", text(popup, R.id.dialog_add_product_input_locatorto));
        ((TextView) popup.findViewById(R.id.dialog_add_product_input_locatorto)).setText("");
        submit.performClick();
        assertEquals(a.getString(R.string.mandatory_location), ShadowToast.getTextOfLatestToast());
        popup.findViewById(R.id.button_ground_location_to).performClick();
        assertEquals("01-RICEVIMENTO", text(popup, R.id.dialog_add_product_input_locatorto));
        // The three refusals come in order: empty destination, then zero quantity, then missing
        // lot. Each fix reveals the next check.
        quantity.setText("0");
        submit.performClick();
        assertEquals(a.getString(R.string.quantity_required), ShadowToast.getTextOfLatestToast());
        quantity.setText("8");
        submit.performClick();
        assertEquals(a.getString(R.string.lot_required), ShadowToast.getTextOfLatestToast());
        // None of the refused submits wrote a movement line.
        assertEquals(0, movementLines(1000781).size());

        lot.setText("MB0007");
        ((TextView) popup.findViewById(R.id.dialog_add_product_input_date)).setText("31/01/2027");
        // With the lot and its date set, submit succeeds.
        submit.performClick();
        waitFor(() -> shows(a, "MASTER-BLU", R.id.card_order_product_qtymovement, "8"));
        // 8 leave the source (120 - 8 = 112) and appear at the destination locator.
        assertEquals(112.0, stock(1000301, 1000206), 0);
        assertEquals(8.0, stock(1000100, 1000206), 0);
    }

    @Test
    public void pickingTypesFillTheQuantityAndAttributesAreConfirmed() {
        PickingActivity a = open(1000701);
        scan("01-A-01-01");
        scan("GRAN-PP;Granulo polipropilene;LG2401;;10;0");
        Dialog whole = popup();
        TextView quantity = (TextView) whole.findViewById(R.id.dialog_add_product_quantity);
        // For this picking type the quantity is filled with the whole 500 and locked, ignoring the
        // barcode's 10.
        waitFor(() -> "500.0".equals(quantity.getText().toString()));
        assertFalse(quantity.isEnabled());
        whole.findViewById(R.id.dialog_add_product_cancel_button).performClick();

        scan("01-B-01-01");
        // The trailing field carries an attribute in the form id@key. The popup fills in a
        // predefined 500 and shows the attribute as "Conforme".
        scan("TAPPO-30;Tappo a vite 30 mm;TP0915;;1;0;1000012@OK");
        Dialog predefined = popup();
        waitFor(() -> "500".equals(text(predefined, R.id.dialog_add_product_quantity)));
        assertEquals("Conforme", text(predefined, R.id.attribute_value_id));
        AutoCompleteTextView lot = (AutoCompleteTextView) predefined.findViewById(R.id.dialog_add_product_input_lot);
        // The lot suggestions are filtered to this product, so "LG" offers nothing.
        lot.setText("LG");
        waitFor(() -> lot.getAdapter().getCount() == 0);
        lot.setText("TP0915");
        predefined.findViewById(R.id.dialog_add_product_submit_button).performClick();
        // Before the pick, submit asks for confirmation of the attribute's state.
        AlertDialog confirm = alert();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("Stato settato a Conforme"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shows(a, "TAPPO-30", R.id.card_order_product_qtymovement, "500"));
        // The stored movement line keeps the attribute's key, OK, not its shown label.
        JsonObject stored = movementLines(1000712).get(0).getAsJsonObject().getAsJsonArray("attributes").get(0).getAsJsonObject();
        assertEquals("OK", stored.get("key").getAsString());
    }

    @Test
    public void productLyingElsewhereIsSwitchedInOrChosen() {
        PickingActivity a = open(1000701);
        // VIT-M6 does not lie at 01-A-01-02. The screen warns and switches the locator to
        // 01-A-01-01, where it does.
        scan("01-A-01-02");
        scan("VIT-M6;Vite M6x20 zincata;;;10;0");
        Dialog popup = popup();
        assertEquals(a.getString(R.string.product_found_in_other_locator), ShadowToast.getTextOfLatestToast());
        assertEquals("01-A-01-01", text(a.findViewById(android.R.id.content), R.id.activity_picking_location_code));
        popup.findViewById(R.id.dialog_add_product_cancel_button).performClick();

        // The ground button sets the locator to 01-RICEVIMENTO, where FLAC-500 is not stocked.
        a.findViewById(R.id.button_ground_location).performClick();
        assertEquals("01-RICEVIMENTO", text(a.findViewById(android.R.id.content), R.id.activity_picking_location_code));
        scan("FLAC-500;Flacone PET 500 ml;;;10;0");
        // Instead of the popup, a dialog lists the locators that hold the product, each with its
        // quantity and unit.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.locators_list) != null);
        assertEquals(a.getString(R.string.product_not_found_in_locators), ShadowToast.getTextOfLatestToast());
        ViewGroup choices = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.locators_list);
        assertEquals(2, choices.getChildCount());
        assertEquals("01-A-01-02 (2750 PZ)", text(choices.getChildAt(0), R.id.locator_value));
        // Choosing the first locator opens the popup with its 2750 available and moves the screen
        // to that locator.
        choices.getChildAt(0).findViewById(R.id.select_locator).performClick();
        Dialog chosen = popup();
        waitFor(() -> "2750.0".equals(text(chosen, R.id.dialog_add_product_qty)));
        assertEquals("01-A-01-02", text(a.findViewById(android.R.id.content), R.id.activity_picking_location_code));
    }

    @Test
    public void palletSerialFillsItsAttributeAndConai() {
        open(1000701);
        scan("01-A-01-02");
        // The pallet field fills the attribute with "Pallet CHEP", and the 3 before it lands in
        // the conai field.
        scan("FLAC-500;Flacone PET 500 ml;;;12;3;;PAL@000127");
        Dialog popup = popup();
        waitFor(() -> "Pallet CHEP".equals(text(popup, R.id.attribute_value_id)));
        assertEquals("3", text(popup, R.id.dialog_add_product_quantity_conai));
    }

    @Test
    public void palletReportedByTheBackEndIsConfirmedBeforeThePick() {
        PickingActivity a = open(1000701);
        scan("01-B-01-01");
        scan("GRAN-PP;Granulo polipropilene;LG2402;;10;0");
        // The question is built from two strings with the status the back end reports between
        // them. Answering no must close every dialog and clear the product field.
        answerWhenAsked(a.getString(R.string.pallet_reported_as) + " In controllo qualità\n" + a.getString(R.string.proceed_withdrawal), DialogInterface.BUTTON_NEGATIVE);
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing());
        assertEquals("", text(a.findViewById(android.R.id.content), R.id.activity_picking_product_code));
    }

    @Test
    public void popupRecoversFromWhatItCannotUse() {
        // Copies an existing product under a new id and value, with one stock row at 1000100, so
        // the back end knows a product that the handheld has never synced.
        synchronized (state) {
            // A product the back end has and this handheld has not synced yet.
            JsonObject p = state.find("products", "m_product_id", 1000205).deepCopy();
            p.addProperty("m_product_id", 1000299);
            p.addProperty("value", "ETI-A5");
            state.add("products", p);
            JsonObject st = state.find("stock", "locatorId", 1000100).deepCopy();
            st.addProperty("productId", 1000299);
            state.add("stock", st);
        }
        PickingActivity a = open(1000701);
        scan("01-RICEVIMENTO");
        scan("ETI-A5;Etichetta A5;;;10;0");
        // A scanned product the handheld does not know shows the update-data toast and no popup.
        waitFor(() -> a.getString(R.string.update_system_data_alert).equals(ShadowToast.getTextOfLatestToast()));

        scan("01-RICEVIMENTO");
        // ETI-A4 is known and stocked but is not on document 1000701, so the back end refuses the
        // pick.
        scan("ETI-A4;Etichetta adesiva A4;;;10;0");
        Dialog popup = popup();
        waitFor(() -> "1200.0".equals(text(popup, R.id.dialog_add_product_qty)));
        popup.findViewById(R.id.dialog_add_product_submit_button).performClick();
        waitFor(() -> "Prodotto non presente nel documento".equals(ShadowToast.getTextOfLatestToast()));
        // After that refusal the popup stays open, and stock is still 1200.
        assertTrue(popup.isShowing());
        assertEquals(1200.0, stock(1000100, 1000205), 0);
    }

    // ---- job 3 ----

    @Test
    public void productInAUdcIsDissociatedOnConfirmOrBlockedInTheAutomaticStore() {
        PickingActivity a = open(1000701);
        scan("01-A-01-02");
        // ETI-A4 at 01-A-01-02 sits in a UDC, so the pick first asks to take it out. Confirming
        // leads to the popup with 250 available.
        scan("ETI-A4;Etichetta adesiva A4;;;10;0");
        AlertDialog dissociate = alert();
        assertEquals(a.getString(R.string.dialog_dissociation_udc_product_dissociation_message), shadowOf(dissociate).getMessage().toString());
        dissociate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dialog popup = popup();
        waitFor(() -> "250.0".equals(text(popup, R.id.dialog_add_product_qty)));
        popup.findViewById(R.id.dialog_add_product_cancel_button).performClick();

        // A locator in the automatic store blocks the pick: the alert has no positive button.
        scan("06-TOY-01-01");
        scan("GRAN-PP;Granulo polipropilene;LG2401;;10;0");
        AlertDialog blocked = alert();
        assertEquals(a.getString(R.string.dialog_check_product_automatic_locator_message), shadowOf(blocked).getMessage().toString());
        assertEquals(View.GONE, blocked.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        blocked.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the looper lets the negative button's handler clear both fields before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(a.findViewById(android.R.id.content), R.id.activity_picking_location_code));
        assertEquals("", text(a.findViewById(android.R.id.content), R.id.activity_picking_product_code));
    }

    // ---- job 4 ----

    @Test
    public void lineDetailConfirmsCloseAndConaiAndDeletesAMovementLine() {
        PickingActivity a = open(1000701);
        // Opens the line detail of FLAC-500, which shows its movement of 250 from 01-A-01-02 to
        // 01-SPEDIZIONE.
        card(a, "FLAC-500").findViewById(R.id.card_order_product_open_attributes_button).performClick();
        Dialog detail = ShadowDialog.getLatestDialog();
        assertEquals("Flacone PET 500 ml", text(detail, R.id.dialog_product_info_name));
        assertEquals("250.0", text(detail, R.id.dialog_product_movement_qty));
        assertEquals("01-A-01-02", text(detail, R.id.dialog_product_movement_location));
        assertEquals("01-SPEDIZIONE", text(detail, R.id.dialog_product_movement_location_to));
        assertEquals(View.GONE, detail.findViewById(R.id.dialog_product_line_is_qualitycheck).getVisibility());
        // On this document the detail hides the quality check and the cancel-line button.
        assertEquals(View.GONE, detail.findViewById(R.id.dialog_product_cancel_button).getVisibility());
        ((EditText) detail.findViewById(R.id.dialog_product_movement_conai)).setText(".");
        ((EditText) detail.findViewById(R.id.dialog_product_movement_conai)).setText("1.5");
        ((CheckBox) detail.findViewById(R.id.dialog_product_line_closex)).setChecked(true);
        // The conai input first receives a lone "." before 1.5. The closed line reloads green and
        // its movement line stores conai 1.5.
        detail.findViewById(R.id.dialog_product_info_submit).performClick();
        waitFor(() -> shows(a, "FLAC-500", R.id.card_order_product_qtymovement, "250") && cards(a).size() == 3 && buttonColor(card(a, "FLAC-500")) == color(R.color.green));
        assertEquals(1.5, movementLines(1000713).get(0).getAsJsonObject().get("conai").getAsDouble(), 0);

        card(a, "FLAC-500").findViewById(R.id.card_order_product_open_attributes_button).performClick();
        // Deleting the movement line brings the picked quantity back to 0 and moves the stock
        // back: 3000 at one locator and 0 at the other.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_product_cancel_button_movement).performClick();
        waitFor(() -> shows(a, "FLAC-500", R.id.card_order_product_qtymovement, "0"));
        assertEquals(a.getString(R.string.product_removed), ShadowToast.getTextOfLatestToast());
        assertEquals(3000.0, stock(1000102, 1000204), 0);
        assertEquals(0.0, stock(1000104, 1000204), 0);
    }

    @Test
    public void insertedDocumentPickMakesALineThatCanBeCancelled() {
        // The inserted document starts with no lines, so the first pick creates one.
        PickingActivity a = open(1000705);
        scan("03-C-01-01");
        scan("ETI-A4;Etichetta adesiva A4;;;40;0");
        Dialog popup = popup();
        waitFor(() -> "40".equals(text(popup, R.id.dialog_add_product_quantity)));
        popup.findViewById(R.id.dialog_add_product_submit_button).performClick();
        waitFor(() -> cards(a).size() == 1);
        assertEquals("40", text(card(a, "ETI-A4"), R.id.card_order_product_quantity));
        // The pick of 40 takes stock at 03-C-01-01 from 5000 down to 4960.
        assertEquals(4960.0, stock(1000301, 1000205), 0);
        // Keeps the new line's id so the later pick can be shown to create a different line.
        int cancelled = lineIds(1000705).get(0);

        card(a, "ETI-A4").findViewById(R.id.card_order_product_open_attributes_button).performClick();
        // Cancelling the line removes it from the screen and from the document, and puts back 40
        // to reach 5000 again.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_product_cancel_button).performClick();
        waitFor(() -> cards(a).isEmpty());
        assertEquals(a.getString(R.string.product_removed), ShadowToast.getTextOfLatestToast());
        assertEquals(5000.0, stock(1000301, 1000205), 0);
        assertTrue(lineIds(1000705).isEmpty());

        // a lot of a product that lies elsewhere in the warehouse too: its locator is proposed as destination
        scan("03-C-01-01");
        scan("MASTER-BLU;Masterbatch blu;MB0007;31/01/2027;5;0");
        Dialog preferred = popup();
        // Because the lot lies elsewhere, that locator (03-PRESSA) is proposed as the destination.
        waitFor(() -> "03-PRESSA".equals(text(preferred, R.id.dialog_add_product_input_locatorto)));
        preferred.findViewById(R.id.dialog_add_product_submit_button).performClick();
        waitFor(() -> cards(a).size() == 1);
        assertEquals(35.0, stock(1000302, 1000206), 0);
        // The new pick makes a fresh line instead of reviving the cancelled one.
        assertTrue(lineIds(1000705).get(0) != cancelled);
    }

    // ---- job 5 ----

    @Test
    public void insertedDocumentIsLockedThenReopened() {
        PickingActivity a = open(1000705);
        a.findViewById(R.id.activity_picking_bottom_app_bar_fab).performClick();
        // On an open inserted document the menu offers delete and hides unlock.
        assertEquals(View.VISIBLE, a.findViewById(R.id.button_delete_document).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.button_unlock_document).getVisibility());
        a.findViewById(R.id.button_lock_document).performClick();
        answer(a.getString(R.string.complete_document), DialogInterface.BUTTON_POSITIVE);
        // Completing closes the screen and sets the document status to CO.
        waitFor(a::isFinishing);
        assertEquals("Documento CU-24-0010 completato", ShadowToast.getTextOfLatestToast());
        assertEquals("CO", docstatus(1000705));

        PickingActivity again = open(1000705);
        scan("03-C-01-01");
        // On the completed document a locator scan is refused and the field stays empty.
        assertEquals(a.getString(R.string.document_blocked), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(again.findViewById(android.R.id.content), R.id.activity_picking_location_code));
        again.findViewById(R.id.activity_picking_bottom_app_bar_fab).performClick();
        // The lock button is hidden on the completed document, and reopening it sets the status
        // back to IP.
        assertEquals(View.GONE, again.findViewById(R.id.button_lock_document).getVisibility());
        again.findViewById(R.id.button_unlock_document).performClick();
        answer(a.getString(R.string.reopen_document), DialogInterface.BUTTON_POSITIVE);
        waitFor(again::isFinishing);
        assertEquals("Documento CU-24-0010 riaperto", ShadowToast.getTextOfLatestToast());
        assertEquals("IP", docstatus(1000705));
    }

    @Test
    public void receivingDocumentLocksOnlyWithTheQualityCheckOfItsLines() {
        PickingActivity a = open(1000703);
        a.findViewById(R.id.activity_picking_bottom_app_bar_fab).performClick();
        a.findViewById(R.id.button_lock_document).performClick();
        answer(a.getString(R.string.complete_document), DialogInterface.BUTTON_POSITIVE);
        // A receiving document asks a second, quality-check question. Even after a yes, the screen
        // stays open because its line has not passed the check.
        answer("Controllo IS Pilota", DialogInterface.BUTTON_POSITIVE);
        assertFalse(a.isFinishing());

        card(a, "FLAC-500").findViewById(R.id.card_order_product_open_attributes_button).performClick();
        Dialog detail = ShadowDialog.getLatestDialog();
        ((CheckBox) detail.findViewById(R.id.dialog_product_line_is_qualitycheck)).setChecked(true);
        detail.findViewById(R.id.dialog_product_info_submit).performClick();
        waitFor(() -> a.findViewById(R.id.activity_picking_background_progress_bar).getVisibility() != View.VISIBLE && cards(a).size() == 1);
        a.findViewById(R.id.activity_picking_bottom_app_bar_fab).performClick();
        a.findViewById(R.id.button_lock_document).performClick();
        answer(a.getString(R.string.complete_document), DialogInterface.BUTTON_POSITIVE);
        waitFor(a::isFinishing);
        // After the quality check the lock completes the document, and the flag is stored on the
        // line.
        assertEquals("CO", docstatus(1000703));
        synchronized (state) {
            assertTrue(state.find("orders", "orderId", 1000703).getAsJsonArray("lines").get(0).getAsJsonObject().get("isISQualityCheckPassed").getAsBoolean());
        }
        PickingActivity again = open(1000703);
        card(again, "FLAC-500").findViewById(R.id.card_order_product_open_attributes_button).performClick();
        // Reopening the document shows the stored flag checked.
        assertTrue(((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_product_line_is_qualitycheck)).isChecked());
    }

    @Test
    public void insertedDocumentIsDeleted() {
        PickingActivity a = open(1000705);
        a.findViewById(R.id.activity_picking_bottom_app_bar_fab).performClick();
        a.findViewById(R.id.button_delete_document).performClick();
        answer(a.getString(R.string.delete_docuemnt), DialogInterface.BUTTON_POSITIVE);
        waitFor(a::isFinishing);
        // Deletion removes the whole order from the back-end state.
        assertEquals("Documento CU-24-0010 eliminato", ShadowToast.getTextOfLatestToast());
        synchronized (state) {
            assertNull(state.find("orders", "orderId", 1000705));
        }
    }

    @Test
    public void shipAsksWhetherToCloseTheLinesNotFullyPicked() {
        PickingActivity a = open(1000701);
        a.findViewById(R.id.activity_picking_bottom_app_bar_fab).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.button_info_order).getVisibility());
        a.findViewById(R.id.button_ship_document).performClick();
        // Answering yes to the pending-items question leads to the closing-shipment question. The
        // shipment then closes every line, including those not fully picked.
        answer(a.getString(R.string.items_in_order), DialogInterface.BUTTON_POSITIVE);
        answer(a.getString(R.string.create_shipment_closing_order), DialogInterface.BUTTON_POSITIVE);
        waitFor(a::isFinishing);
        assertEquals("Spedizione del documento OV-24-0153 creata", ShadowToast.getTextOfLatestToast());
        assertEquals("CO", docstatus(1000701));
        synchronized (state) {
            for (JsonElement l : state.find("orders", "orderId", 1000701).getAsJsonArray("lines")) assertTrue(l.getAsJsonObject().get("islineclose").getAsBoolean());
        }

        // With nothing picked on 1000702, shipping only the picked items fails: the screen stays
        // open and the status stays DR.
        PickingActivity nothing = open(1000702);
        nothing.findViewById(R.id.activity_picking_bottom_app_bar_fab).performClick();
        nothing.findViewById(R.id.button_ship_document).performClick();
        answer(a.getString(R.string.items_in_order), DialogInterface.BUTTON_NEGATIVE);
        answer(a.getString(R.string.create_shipment_picked_items), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Nessun articolo prelevato: niente da spedire".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(nothing.isFinishing());
        assertEquals("DR", docstatus(1000702));
    }

    @Test
    public void productionPickingShortOfAProductAsksToForceTheClose() {
        PickingActivity a = open(1000708);
        scan("03-C-01-01");
        scan("MASTER-BLU;Masterbatch blu;MB0007;31/01/2027;8;0");
        // Picks 8 of MASTER-BLU, less than the line needs, so shipping asks to force the close.
        popup().findViewById(R.id.dialog_add_product_submit_button).performClick();
        waitFor(() -> shows(a, "MASTER-BLU", R.id.card_order_product_qtymovement, "8"));
        String force = a.getString(R.string.dialog_force_close_production_picking_title);

        a.findViewById(R.id.activity_picking_bottom_app_bar_fab).performClick();
        a.findViewById(R.id.button_ship_document).performClick();
        // The force-close message names the short product.
        assertEquals(a.getString(R.string.dialog_force_close_production_picking_product_message, "MASTER-BLU"), String.valueOf(shadowOf(alert()).getMessage()));
        // Answering no leaves the document in IP.
        answer(force, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("IP", docstatus(1000708));

        a.findViewById(R.id.activity_picking_bottom_app_bar_fab).performClick();
        a.findViewById(R.id.button_ship_document).performClick();
        // Forcing the close and then confirming the closing shipment completes the document.
        answer(force, DialogInterface.BUTTON_POSITIVE);
        answer(a.getString(R.string.create_shipment_closing_order), DialogInterface.BUTTON_POSITIVE);
        waitFor(a::isFinishing);
        assertEquals("CO", docstatus(1000708));
    }

    @Test
    public void infoFormShowsAndSendsTheOrdersWeightsPackagesNoteAndAspetto() {
        PickingActivity a = open(1000702);
        a.findViewById(R.id.activity_picking_bottom_app_bar_fab).performClick();
        a.findViewById(R.id.button_info_order).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        // The form loads asynchronously, so the wait is on its aspetto field before the other
        // fields are read.
        waitFor(() -> "Pallet".equals(text(form, R.id.dialog_order_aspetto)));
        assertEquals("50", text(form, R.id.dialog_order_peso_netto));
        assertEquals("2", text(form, R.id.dialog_order_bancali));
        ((TextView) form.findViewById(R.id.dialog_order_bancali)).setText("3");
        ((TextView) form.findViewById(R.id.dialog_order_aspetto)).setText("Scatole");
        ((TextView) form.findViewById(R.id.dialog_order_note)).setText("Due bancali e una scatola");
        // The typed aspetto "Scatole" is stored as its code SC. The wait is on the state because
        // the submit is asynchronous.
        form.findViewById(R.id.dialog_order_info_submit_button).performClick();
        waitFor(() -> {
            synchronized (state) {
                return "SC".equals(state.find("orders", "orderId", 1000702).get("aspetti").getAsString());
            }
        });
        waitFor(() -> a.findViewById(R.id.activity_picking_background_progress_bar).getVisibility() == View.GONE);
        // Once saved, the form is dismissed and detached.
        assertFalse(form.isShowing());
        assertFalse(form.getWindow().getDecorView().isAttachedToWindow());
        synchronized (state) {
            JsonObject order = state.find("orders", "orderId", 1000702);
            assertEquals(3, order.get("colli").getAsInt());
            assertEquals("Due bancali e una scatola", order.get("note").getAsString());
        }
    }

    @Test
    public void groundMovesTheDocumentsGoodsToTheDefaultLocator() {
        PickingActivity a = open(1000707);
        a.findViewById(R.id.activity_picking_bottom_app_bar_fab).performClick();
        // On this internal movement the ship button is hidden and the ground button is offered.
        assertEquals(View.GONE, a.findViewById(R.id.button_ship_document).getVisibility());
        a.findViewById(R.id.button_ground_document).performClick();
        answer(a.getString(R.string.take_order_question), DialogInterface.BUTTON_POSITIVE);
        waitFor(a::isFinishing);
        assertEquals("Merce del documento MM-24-0031 spostata in 03-DEFAULT", ShadowToast.getTextOfLatestToast());
        // After the ground move, the product's stock is 1100 at 1000100 and 100 at 1000300.
        assertEquals(1100.0, stock(1000100, 1000205), 0);
        assertEquals(100.0, stock(1000300, 1000205), 0);
    }

    // ---- job 6 ----

    @Test
    public void scansAreRefusedOnDocumentsNotInPicking() {
        PickingActivity receiving = open(1000703);
        scan("01-A-01-01");
        // The receiving document is not in picking, so even a locator scan is refused and the
        // field stays empty.
        assertEquals(receiving.getString(R.string.withdraw_products), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(receiving.findViewById(android.R.id.content), R.id.activity_picking_location_code));
    }

    // ---- helpers ----

    /** The latest alert dialog, once shown. */
    private static AlertDialog alert() {
        // Only a showing alert counts, so an alert already dismissed is not taken.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Answers the question with this title. */
    private static void answer(String title, int button) {
        // Matching on the title keeps the click from landing on a previous alert that is still the
        // latest.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs the work posted by the click, such as the next dialog or the request that
        // follows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the question with this message. */
    private static void answerWhenAsked(String message, int button) {
        // Same as answer, but matched on the message, for alerts whose title is not distinctive.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an entry of an autocomplete list as the platform does: its text, then the item click. */
    private static void choose(AutoCompleteTextView field, String typed, String item) {
        // Typing the fragment makes the adapter filter. The wait lasts until the wanted item is
        // among its entries.
        field.setText(typed);
        ListAdapter adapter = field.getAdapter();
        waitFor(() -> indexOf(adapter, item) >= 0);
        int i = indexOf(adapter, item);
        field.setText(item);
        // The item-click listener expects an AdapterView, so a throwaway ListView over the same
        // adapter stands in for the dropdown. The item's id is passed as its position.
        ListView list = new ListView(field.getContext());
        list.setAdapter(adapter);
        field.getOnItemClickListener().onItemClick(list, null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int indexOf(ListAdapter adapter, String item) {
        // Returns -1 when the item is not in the adapter, which keeps the wait in choose polling.
        for (int i = 0; i < adapter.getCount(); i++) if (item.equals(adapter.getItem(i))) return i;
        return -1;
    }

    private JsonArray movementLines(int orderlineId) {
        synchronized (state) {
            for (JsonObject o : state.rows("orders")) {
                for (JsonElement l : o.getAsJsonArray("lines")) {
                    // A deep copy is returned so callers can inspect it without holding the
                    // state's lock.
                    if (l.getAsJsonObject().get("orderlineId").getAsInt() == orderlineId) return l.getAsJsonObject().getAsJsonArray("movementlines").deepCopy();
                }
            }
        }
        // Reached only when no document in the state has this line.
        throw new AssertionError("no line " + orderlineId);
    }

    /** The ids of the document's lines in the stand-in. */
    private List<Integer> lineIds(int orderId) {
        List<Integer> out = new ArrayList<>();
        synchronized (state) {
            // The ids come in the document's line order, which the inserted-document test relies
            // on when it takes index 0.
            for (JsonElement l : state.find("orders", "orderId", orderId).getAsJsonArray("lines")) out.add(l.getAsJsonObject().get("orderlineId").getAsInt());
        }
        return out;
    }

    private String docstatus(int orderId) {
        synchronized (state) {
            // Throws a NullPointerException if the order no longer exists, as after a deletion.
            return state.find("orders", "orderId", orderId).get("docstatus").getAsString();
        }
    }

    /** The add-product popup, once shown. */
    private static Dialog popup() {
        // The popup is told apart from other dialogs by the presence of its submit button.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_add_product_submit_button) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Loose and UDC stock of a product at a locator in the stand-in. */
    private double stock(int locatorId, int productId) {
        synchronized (state) {
            double q = 0;
            // Adds up every stock row of the product at the locator, loose or in a UDC. A product
            // with no rows gives 0.
            for (JsonObject st : state.where("stock", "locatorId", locatorId)) if (st.get("productId").getAsInt() == productId) q += st.get("qty").getAsDouble();
            return q;
        }
    }


    /** The document opened as a user opens it, its lines loaded; opening another one closes it, as going back does. */
    private PickingActivity open(int orderId) {
        int lines;
        synchronized (state) {
            // The line count is read before opening, so the wait below knows how many cards a full
            // load shows.
            lines = state.find("orders", "orderId", orderId).getAsJsonArray("lines").size();
        }
        // Destroying the previous screen first keeps two picking screens from reacting to the same
        // scan.
        if (screen != null) screen.pause().stop().destroy();
        screen = TestSupport.openDocument(state, orderId);
        PickingActivity a = screen.get();
        // A loaded screen has one card per line and a progress bar that is no longer visible. With
        // zero lines, only the progress-bar part of the wait matters.
        waitFor(() -> cards(a).size() == lines && a.findViewById(R.id.activity_picking_background_progress_bar).getVisibility() != View.VISIBLE);
        return a;
    }

    /** The line cards on the screen (inside the UDC groups on inventory documents). */
    private static List<View> cards(PickingActivity a) {
        List<View> out = new ArrayList<>();
        collect(a.findViewById(R.id.activity_picking_container), out);
        return out;
    }

    private static void collect(View v, List<View> out) {
        // Subtrees without any product-code view hold no card and are skipped.
        if (v.findViewById(R.id.card_order_product_code) == null) return;
        // The container, a group label and a UDC group (whose first child is its label) are
        // descended into. Any other view holding a product code is taken as a card.
        if (v.getId() != R.id.activity_picking_container && v.getId() != R.id.udc_products_card_container_label && !(v instanceof ViewGroup && ((ViewGroup) v).getChildAt(0).getId() == R.id.udc_products_card_container_label)) {
            out.add(v);
            return;
        }
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
    }

    private static View card(PickingActivity a, String code) {
        for (View c : cards(a)) if (code.equals(text(c, R.id.card_order_product_code))) return c;
        // Fails the test when no card shows this code.
        throw new AssertionError("no card " + code);
    }

    /** Whether the product's card is there and shows this text in that view (the cards are rebuilt on every reload). */
    private static boolean shows(PickingActivity a, String code, int id, String expected) {
        // Returns false while the card is missing, since the cards are rebuilt on every reload and
        // may be absent between loads.
        for (View c : cards(a)) if (code.equals(text(c, R.id.card_order_product_code))) return expected.equals(text(c, id));
        return false;
    }

    private static int color(int id) {
        // Resolves the colour resource against the application, for comparing with button
        // backgrounds.
        return ContextCompat.getColor(RuntimeEnvironment.getApplication(), id);
    }

    private static int buttonColor(View card) {
        // Assumes the open-attributes button's background is a plain ColorDrawable.
        return ((ColorDrawable) card.findViewById(R.id.card_order_product_open_attributes_button).getBackground()).getColor();
    }
}
