/*
 * Drives the picking screen under Robolectric with scans of a locator and a U#-prefixed UDC code,
 * then checks the UDC dialog, the screen and the rows held in the backend rule's state. Each test
 * opens a document with open(), which waits until the expected number of cards or UDC groups is
 * shown, scans through TestSupport, and gets the dialog from udcDialog(). The tests cover a
 * movement document, a picking document whose UDC sits in another warehouse, an inventory
 * document, and the cancel and refusal paths. Reads of backend.state() lock that object around
 * every lookup.
 */
package com.prireria.ipvpack;

import static com.prireria.ipvpack.TestSupport.text;
import static com.prireria.ipvpack.TestSupport.scan;
import static com.prireria.ipvpack.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.prireria.ipvpack.Activities.PickingActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** UDC movement and UDC inventory on the picking screen, against the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PickingUdcTest {

    /**
     * Rule holding the back-end state that the activity talks to; tests read its rows afterwards
     * to see what was really stored.
     */
    @Rule
    public final TestSupport.StandIn backend = new TestSupport.StandIn();
    /**
     * Application context, used only to resolve the string resources the toasts and dialogs are
     * compared against.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Runs before every test, so each one opens its document from the starting point that
        // TestSupport.syncedHome() prepares.
        TestSupport.syncedHome();
    }

    @Test
    public void udcMovementFillsTheDestinationAndMovesTheUdcIntoTheDocument() {
        // MM-24-0031: transfer 01 -> 03, one line of 100 ETI-A4; UDC 5004 holds 250 ETI-A4 in 01-A-01-02.
        PickingActivity picking = open(1000707, 1);
        // The locator scan comes first; the UDC scan that follows is what opens the dialog for UDC
        // 5004 in that location.
        scan("01-A-01-02");
        scan("U#5004");
        Dialog udc = udcDialog();
        assertEquals("5004", text(udc, R.id.dialog_udc_code));
        assertEquals("01-A-01-02", text(udc, R.id.dialog_udc_location));
        View card = onlyChild(udc.findViewById(R.id.linearLayoutUdcProducts));
        assertEquals("ETI-A4", text(card, R.id.card_udc_product_code));
        assertEquals("250", text(card, R.id.card_udc_product_qty));
        // In a movement document the destination row is shown, unlike the picking case, where it
        // stays GONE.
        assertEquals(View.VISIBLE, udc.findViewById(R.id.dialog_add_udc_locationto_container).getVisibility());

        // With the dialog open, a locator scan fills the dialog's destination field instead of the
        // screen's location field.
        scan("03-C-01-01");
        assertEquals("03-C-01-01", text(udc, R.id.dialog_add_udc_input_locatorto));
        udc.findViewById(R.id.dialog_udc_products_submit).performClick();
        // The waits run in this order: confirmation toast, then the moved quantity on the ETI-A4
        // card, then the progress bar hidden, so the dialog checks below run only once the send
        // has finished.
        waitFor(() -> ctx.getString(R.string.udc_products_inserted).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> "250".equals(cardText(picking, "ETI-A4", R.id.card_order_product_qtymovement)));
        waitFor(() -> picking.findViewById(R.id.activity_picking_background_progress_bar).getVisibility() == View.GONE);
        assertFalse(udc.isShowing());
        assertFalse(udc.getWindow().getDecorView().isAttachedToWindow());
        assertEquals("", text(picking, R.id.activity_picking_product_code));
        // Holds the state object's lock across all three lookups so they read it in one locked
        // section.
        synchronized (backend.state()) {
            JsonObject row = backend.state().find("udcs", "id", 5004);
            // Both the UDC row and its stock row must now point at the destination locator, and
            // the UDC at the destination warehouse.
            assertEquals(1000301, row.get("locatorId").getAsInt());
            assertEquals(1000003, row.get("warehouseId").getAsInt());
            assertEquals(1000301, backend.state().find("stock", "udcId", 5004).get("locatorId").getAsInt());
        }
    }

    @Test
    public void pickingConfirmsADivergenceAndAUdcOfAnotherWarehouseBeforeMovingIt() {
        // OV-24-0153 asks 200 VIT-M6; UDC 5003 holds 800 VIT-M6 in 06-TOY-02-01, warehouse 06.
        PickingActivity picking = open(1000701, 3);
        scan("01-SPEDIZIONE");
        scan("U#X5003");
        // A code that is not numeric after the prefix is rejected at once with a toast and no
        // request or dialog.
        assertEquals(ctx.getString(R.string.udc_number_format_exception), ShadowToast.getTextOfLatestToast());
        scan("U#5003");
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog divergence = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(ctx.getString(R.string.dialog_check_udc_picking_divergence_message), shadowMessage(divergence));
        // Refusing the divergence prompt only closes it: the latest dialog is still the prompt, so
        // no UDC dialog was opened.
        divergence.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !divergence.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == divergence);

        // Scanning again raises a second prompt, a new dialog; accepting it leads on to the UDC
        // dialog.
        scan("U#5003");
        waitFor(() -> ShadowDialog.getLatestDialog() != divergence && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Dialog udc = udcDialog();
        // For a picking document the destination row is hidden, so submit goes straight to the
        // between-warehouse check.
        assertEquals(View.GONE, udc.findViewById(R.id.dialog_add_udc_locationto_container).getVisibility());
        udc.findViewById(R.id.dialog_udc_products_submit).performClick();
        AlertDialog between = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is formatted with the UDC's current locator and warehouse code, 06-TOY-02-01
        // and 06.
        assertEquals(ctx.getString(R.string.movement_udc_between_warehouse_message, "06-TOY-02-01", "06"), shadowMessage(between));
        between.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "800".equals(cardText(picking, "VIT-M6", R.id.card_order_product_qtymovement)));
        synchronized (backend.state()) {
            // After confirming, the UDC row holds a new locator and warehouse; the card shows all
            // 800 units moved, not only the 200 asked.
            assertEquals(1000104, backend.state().find("udcs", "id", 5003).get("locatorId").getAsInt());
            assertEquals(1000001, backend.state().find("udcs", "id", 5003).get("warehouseId").getAsInt());
        }
        // Also checks that no lookup ran with a UDC id of 0 along the way.
        assertFalse(ShadowToast.showedToast("UDC 0 non trovata"));
    }

    @Test
    public void udcInventoryCountsEditsAndSendsTheUdcThenAsksBeforeCountingItAgain() {
        // INV-24-0003, no lines yet; UDC 5004 holds 250 ETI-A4 in 01-A-01-02.
        PickingActivity picking = open(1000704, 0);
        scan("01-A-01-02");
        scan("U#5004");
        Dialog udc = udcDialog();
        LinearLayout products = udc.findViewById(R.id.linearLayoutUdcProducts);
        View eti = onlyChild(products);
        assertEquals("250", text(eti, R.id.card_udc_product_qty));

        // Editing a quantity opens a small dialog; its submit writes the new value straight back
        // into the same card.
        eti.findViewById(R.id.card_udc_change_qty_product).performClick();
        Dialog qty = ShadowDialog.getLatestDialog();
        ((TextView) qty.findViewById(R.id.dialog_change_qty)).setText("240");
        qty.findViewById(R.id.dialog_change_inv_udc_product_qty_submit_button).performClick();
        assertEquals("240", text(eti, R.id.card_udc_product_qty));

        // Scanning a product already on the UDC merges into its card: there is still one child,
        // and it reads 250 again.
        scan("ETI-A4;Etichetta adesiva A4;;;10;0");
        assertEquals("250", text(onlyChild(products), R.id.card_udc_product_qty));
        // New products each add a card, so three children; removing the third card leaves ETI-A4
        // and FLAC-500.
        scan("FLAC-500;Flacone PET 500 ml;;;5;0;;1000016@CHEP");
        scan("TAPPO-30;Tappo a vite 30 mm;TP0915;;20;0");
        assertEquals(3, products.getChildCount());
        products.getChildAt(2).findViewById(R.id.card_udc_product_remove_button).performClick();
        assertEquals(2, products.getChildCount());

        udc.findViewById(R.id.dialog_udc_products_submit).performClick();
        // The toast counts the two remaining rows that were sent.
        waitFor(() -> "UDC 5004 inventariata: 2 righe".equals(ShadowToast.getTextOfLatestToast()));
        ViewGroup container = picking.findViewById(R.id.activity_picking_container);
        // The screen then holds one UDC group whose children are the label plus the two cards.
        waitFor(() -> container.getChildCount() == 1 && ((ViewGroup) container.getChildAt(0)).getChildCount() == 3);
        ViewGroup group = (ViewGroup) container.getChildAt(0);
        assertEquals("UDC: 5004", ((TextView) group.getChildAt(0)).getText().toString());
        assertEquals("250", cardText(picking, "ETI-A4", R.id.card_order_product_quantity));
        assertEquals("5", cardText(picking, "FLAC-500", R.id.card_order_product_quantity));
        waitFor(() -> picking.findViewById(R.id.activity_picking_background_progress_bar).getVisibility() == View.GONE);
        assertFalse(udc.isShowing());
        assertFalse(udc.getWindow().getDecorView().isAttachedToWindow());
        synchronized (backend.state()) {
            // The document's second line is FLAC-500; its first attribute is the pair the scan
            // ended with, split at the @ into id and key.
            JsonObject pallet = backend.state().find("orders", "orderId", 1000704).getAsJsonArray("lines").get(1).getAsJsonObject().getAsJsonArray("attributes").get(0).getAsJsonObject();
            assertEquals(1000016, pallet.get("m_attribute_id").getAsInt());
            assertEquals("CHEP", pallet.get("key").getAsString());
        }

        scan("01-A-01-02");
        scan("U#5004");
        // A second inventory of the same UDC first asks for confirmation in a new dialog;
        // accepting reopens the UDC dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != udc && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(ctx.getString(R.string.inventory_udc_already_managed_message), shadowMessage(again));
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("5004", text(udcDialog(), R.id.dialog_udc_code));
    }

    @Test
    public void cancellingTheUdcDialogLeavesTheScreenReadyForTheNextScan() {
        // Same movement document as the first test, opened with its one card.
        PickingActivity picking = open(1000707, 1);
        scan("01-A-01-02");
        scan("U#5004");
        Dialog udc = udcDialog();
        udc.findViewById(R.id.dialog_udc_cancel_button).performClick();
        assertFalse(udc.isShowing());
        // Cancel clears both the location and product fields, so a fresh locator-then-UDC scan
        // opens a new dialog.
        assertEquals("", text(picking, R.id.activity_picking_location_code));
        assertEquals("", text(picking, R.id.activity_picking_product_code));

        scan("01-A-01-02");
        scan("U#5003");
        assertEquals("5003", text(udcDialog(), R.id.dialog_udc_code));
    }

    @Test
    public void aMissingDestinationAProductNotInTheDocumentOrAnUnknownUdcMovesNothing() {
        // MM-24-0031 asks only ETI-A4; UDC 5002 holds FLAC-500 and TAPPO-30.
        open(1000707, 1);
        scan("01-A-01-02");
        scan("U#5002");
        Dialog udc = udcDialog();
        udc.findViewById(R.id.dialog_udc_products_submit).performClick();
        // Submitting with no destination is refused with a toast and nothing is sent.
        assertEquals(ctx.getString(R.string.mandatory_location), ShadowToast.getTextOfLatestToast());

        scan("03-C-01-01");
        udc.findViewById(R.id.dialog_udc_products_submit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the confirmation, a UDC holding a product the document lacks is refused by name
        // and the dialog stays open.
        waitFor(() -> "Prodotto FLAC-500 non presente nel documento".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(udc.isShowing());
        udc.findViewById(R.id.dialog_udc_cancel_button).performClick();

        scan("01-A-01-02");
        scan("U#9999");
        // An unknown UDC gives a not-found toast and no new dialog; the latest one is the
        // cancelled dialog, now closed.
        waitFor(() -> "UDC 9999 non trovata".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        synchronized (backend.state()) {
            // Nothing changed: UDC 5002 keeps its locator and the document still has its single
            // line.
            assertEquals(1000602, backend.state().find("udcs", "id", 5002).get("locatorId").getAsInt());
            assertEquals(1, backend.state().find("orders", "orderId", 1000707).getAsJsonArray("lines").size());
        }
    }

    // ---- helpers

    /** The document opened as a user opens it, with this many cards or UDC groups loaded. */
    private PickingActivity open(int orderId, int lines) {
        // TestSupport.openDocument returns a handle whose get() gives the started activity for
        // this order id.
        PickingActivity picking = TestSupport.openDocument(backend.state(), orderId).get();
        ViewGroup container = picking.findViewById(R.id.activity_picking_container);
        // Blocks until the container shows exactly this many top-level children, cards or UDC
        // groups alike.
        waitFor(() -> container.getChildCount() == lines);
        return picking;
    }

    /** The UDC dialog, once the stand-in's answer has opened it. */
    private static Dialog udcDialog() {
        // AlertDialogs also count as the latest dialog, so the wait also needs the dialog_udc_code
        // view to pick out the UDC dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_udc_code) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a field of the order line card showing this product code (cards may sit in UDC groups), or null. */
    private static String cardText(PickingActivity picking, String code, int id) {
        ViewGroup container = picking.findViewById(R.id.activity_picking_container);
        List<View> cards = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            // A child without the UDC label is a plain card; a group holds its label at index 0,
            // so its cards are read from index 1.
            if (child.findViewById(R.id.udc_products_card_container_label) == null) cards.add(child);
            else for (int j = 1; j < ((ViewGroup) child).getChildCount(); j++) cards.add(((ViewGroup) child).getChildAt(j));
        }
        // The first card whose code matches wins; null when none does, which the callers' equals
        // checks treat as not yet.
        for (View card : cards) if (code.equals(text(card, R.id.card_order_product_code))) return text(card, id);
        return null;
    }

    private static View onlyChild(ViewGroup group) {
        // Fails the test unless the group holds exactly one child.
        assertEquals(1, group.getChildCount());
        return group.getChildAt(0);
    }

    private static String shadowMessage(AlertDialog dialog) {
        // The Robolectric shadow returns the message the dialog was built with, which the dialog
        // itself does not expose.
        return org.robolectric.Shadows.shadowOf(dialog).getMessage().toString();
    }
}
