/*
 * Drives the fast-movement screen under Robolectric. open goes through a synced Home, taps
 * warehouse 01 and then a fast-movement card, and builds FastMoveActivity from the started intent.
 * The tests check both ends' warehouses, locators and colours, the switch and default buttons, how
 * scans fill the locator and product fields, and what confirm does to the stock rows in the
 * back-end state, including the locator chooser, the missing-quantity question and the refusals.
 * Every helper reads the fm field that open sets, so open must run first in each test.
 */
package com.prireria.ipvpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.prireria.ipvpack.Activities.FastMoveActivity;
import com.prireria.ipvpack.Activities.HomepageActivity;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FastMoveTest {

    @Rule
    public final TestSupport.StandIn backend = new TestSupport.StandIn();
    private FastMoveActivity fm;

    /** After a sync, Home: warehouse 01's card, then the fast-movement card with this title. */
    private FastMoveActivity open(String cardTitle) {
        HomepageActivity home = TestSupport.syncedHome();
        ViewGroup container = home.findViewById(R.id.activity_home_container);
        TestSupport.waitFor(() -> card(container, "01") != null);
        card(container, "01").performClick();
        TestSupport.waitFor(() -> card(container, cardTitle) != null);
        card(container, cardTitle).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(FastMoveActivity.class.getName(), next.getComponent().getClassName());
        fm = Robolectric.buildActivity(FastMoveActivity.class, next).setup().get();
        return fm;
    }

    /**
     * Checks the operation title first and falls back to the warehouse title, so one helper finds
     * both warehouse cards and fast-movement cards; contentEquals compares against the
     * CharSequence without converting it.
     */
    private static View card(ViewGroup container, String title) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            TextView t = child.findViewById(R.id.card_menu_operation_title);
            if (t == null) t = child.findViewById(R.id.card_menu_title);
            if (t != null && title.contentEquals(t.getText())) return child;
        }
        return null;
    }

    private TextView field(int id) {
        return fm.findViewById(id);
    }

    private String text(int id) {
        return field(id).getText().toString();
    }

    private int colour(int id) {
        // Backgrounds are expected to be ColorDrawable; any other kind of drawable makes the cast
        // throw.
        return ((ColorDrawable) field(id).getBackground()).getColor();
    }

    private void assertToast(int string) {
        assertEquals(fm.getString(string), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openShowsBothWarehousesInTheirColoursAndTheLocators() {
        // The TRASF01-03 card starts at 01-RICEVIMENTO in warehouse 01 and ends at 03-DEFAULT in
        // 03. Each end takes its warehouse's colour, #1565C0 for 01 and #2E7D32 for 03, the same
        // COLOR values HomeTest reads from the synced warehouses.
        open("TRASF01-03 01<-->03");
        assertEquals("01", text(R.id.activity_fastmove_warehouse_start));
        assertEquals("01-RICEVIMENTO", text(R.id.activity_fastmove_location_code_start));
        assertEquals("03", text(R.id.activity_fastmove_warehouse_end));
        assertEquals("03-DEFAULT", text(R.id.activity_fastmove_location_code_end));
        assertEquals(Color.parseColor("#1565C0"), colour(R.id.activity_fastmove_warehouse_start));
        assertEquals(Color.parseColor("#1565C0"), colour(R.id.activity_fastmove_location_code_start));
        assertEquals(Color.parseColor("#2E7D32"), colour(R.id.activity_fastmove_warehouse_end));
        assertEquals(Color.parseColor("#2E7D32"), colour(R.id.activity_fastmove_location_code_end));
    }

    @Test
    public void switchSwapsTheTwoEndsAndSwitchingAgainRestoresThem() {
        open("TRASF01-03 01<-->03");
        // Switch swaps the texts and the colours of both ends together, and a second press
        // restores the first layout.
        fm.findViewById(R.id.button_switch).performClick();
        assertEquals("03", text(R.id.activity_fastmove_warehouse_start));
        assertEquals("03-DEFAULT", text(R.id.activity_fastmove_location_code_start));
        assertEquals("01", text(R.id.activity_fastmove_warehouse_end));
        assertEquals("01-RICEVIMENTO", text(R.id.activity_fastmove_location_code_end));
        assertEquals(Color.parseColor("#2E7D32"), colour(R.id.activity_fastmove_warehouse_start));
        assertEquals(Color.parseColor("#2E7D32"), colour(R.id.activity_fastmove_location_code_start));
        assertEquals(Color.parseColor("#1565C0"), colour(R.id.activity_fastmove_warehouse_end));
        assertEquals(Color.parseColor("#1565C0"), colour(R.id.activity_fastmove_location_code_end));

        fm.findViewById(R.id.button_switch).performClick();
        assertEquals("01", text(R.id.activity_fastmove_warehouse_start));
        assertEquals("01-RICEVIMENTO", text(R.id.activity_fastmove_location_code_start));
        assertEquals(Color.parseColor("#1565C0"), colour(R.id.activity_fastmove_warehouse_start));
        assertEquals(Color.parseColor("#2E7D32"), colour(R.id.activity_fastmove_location_code_end));
    }

    @Test
    public void defaultButtonsFillEachWarehousesDefaultLocator() {
        open("CARICO06 01<-->06");
        // CARICO06 opens with 01-SPEDIZIONE at the start. The start button overwrites it with
        // warehouse 01's default locator, 01-RICEVIMENTO, and the end button fills the cleared end
        // with 06-BAIA-IN.
        assertEquals("01-SPEDIZIONE", text(R.id.activity_fastmove_location_code_start));
        field(R.id.activity_fastmove_location_code_end).setText("");
        fm.findViewById(R.id.activity_picking_button_location_start).performClick();
        fm.findViewById(R.id.activity_picking_button_location_end).performClick();
        assertEquals("01-RICEVIMENTO", text(R.id.activity_fastmove_location_code_start));
        assertEquals("06-BAIA-IN", text(R.id.activity_fastmove_location_code_end));
    }

    @Test
    public void scansFillTheEmptyEndOfTheirWarehouseAndTheProduct() {
        open("TRASF01-03 01<-->03");
        // With both ends empty, a locator scan is meant for the start end. C0101 resolves to
        // 03-C-01-01, which is not in warehouse 01, so it is refused and nothing is filled; A0101
        // fills 01-A-01-01.
        field(R.id.activity_fastmove_location_code_start).setText("");
        field(R.id.activity_fastmove_location_code_end).setText("");

        TestSupport.scan("C0101");
        assertToast(R.string.wrong_locator);
        assertEquals("", text(R.id.activity_fastmove_location_code_start));
        TestSupport.scan("A0101");
        assertEquals("01-A-01-01", text(R.id.activity_fastmove_location_code_start));
        // Once the start is filled, the next scan is meant for the end, which is in warehouse 03:
        // 01-B-01-01 is refused and C0101 is accepted.
        TestSupport.scan("01-B-01-01");
        assertToast(R.string.wrong_locator);
        assertEquals("", text(R.id.activity_fastmove_location_code_end));
        TestSupport.scan("C0101");
        assertEquals("03-C-01-01", text(R.id.activity_fastmove_location_code_end));

        // A scan with semicolons fills the product fields: the code, the lot, and the eighth part
        // as the pallet; for this code the quantity field shows the fifth part, 200.
        TestSupport.scan("GRAN-PP;Granulo polipropilene;LG2401;31/12/2025;200;8;OK;PAL@000127");
        assertEquals("GRAN-PP", text(R.id.activity_fastmove_product_code));
        assertEquals("LG2401", text(R.id.activity_fastmove_product_lot));
        assertEquals("200", text(R.id.activity_fastmove_product_qta));
        assertEquals("PAL@000127", text(R.id.activity_fastmove_product_pallet));
        // For these two codes the quantity field shows the sixth part, 2 and then 3; in the second
        // code the fifth part is '-'.
        TestSupport.scan("SACCO-B1;Sacco;L7;01/01/2026;10;2");
        assertEquals("2", text(R.id.activity_fastmove_product_qta));
        TestSupport.scan("SACCO;Sacco;L7;01/01/2026;-;3");
        assertEquals("3", text(R.id.activity_fastmove_product_qta));

        // Text that is neither a known locator nor a product code is refused with invalid_qrcode.
        TestSupport.scan("NIENTE-DI-NOTO");
        assertToast(R.string.invalid_qrcode);
    }

    /** The stand-in's stock of a product and lot at a locator. */
    private double stock(int locatorId, int productId, String lot) {
        // Adds up every stock row at the locator for the product and lot, reading under the
        // state's lock, and gives 0 when there is none; the tests compare with a delta of 0, so
        // quantities must be exact.
        double qty = 0;
        synchronized (backend.state()) {
            for (JsonObject row : backend.state().where("stock", "locatorId", locatorId)) {
                if (row.get("productId").getAsInt() == productId && row.get("lot").getAsString().equals(lot)) qty += row.get("qty").getAsDouble();
            }
        }
        return qty;
    }

    private void confirmAndWaitForTheEnd() {
        fm.findViewById(R.id.button_confirm).performClick();
        // A successful move finishes the activity, so waiting for isFinishing marks the end of the
        // back-end call.
        TestSupport.waitFor(() -> fm.isFinishing());
        assertToast(R.string.movement_completed);
    }

    @Test
    public void confirmSwitchesInTheOnlyOtherStartLocatorAndMovesItsStock() {
        open("TRASF01-03 01<-->03");
        // The only other warehouse-01 place holding GRAN-PP lot LG2401 is 01-A-01-01, with 500.
        // Confirm therefore switches the start there, sets the quantity to 500 and moves it all:
        // 1000101 drops to 0 and 1000300 gets 500.
        TestSupport.scan("GRAN-PP;Granulo polipropilene;LG2401;31/12/2025;200;8");
        confirmAndWaitForTheEnd();
        // showedToast checks every toast shown, since movement_completed came later and is now the
        // latest one.
        assertTrue(ShadowToast.showedToast(fm.getString(R.string.product_found_in_other_locator)));
        assertEquals("01-A-01-01", text(R.id.activity_fastmove_location_code_start));
        assertEquals("500", text(R.id.activity_fastmove_product_qta));
        assertEquals(0, stock(1000101, 1000202, "LG2401"), 0);
        assertEquals(500, stock(1000300, 1000202, "LG2401"), 0);
    }

    @Test
    public void severalStartLocatorsOpenTheChooserAndThePickedOneIsMoved() {
        open("TRASF01-03 01<-->03");
        // TAPPO-30 lot TP0915 lies in two warehouse-01 locators, so confirm toasts
        // product_not_found_in_locators and opens a chooser listing both.
        TestSupport.scan("TAPPO-30;Tappo a vite 30 mm;TP0915;31/03/2026;100;0");
        fm.findViewById(R.id.button_confirm).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertToast(R.string.product_not_found_in_locators);
        ViewGroup list = ShadowDialog.getLatestDialog().findViewById(R.id.locators_list);
        assertEquals(2, list.getChildCount());
        View picked = list.getChildAt(1);
        // Each row shows the locator and its stock with the unit, here 01-A-01-02 holding 600 PZ.
        assertEquals("01-A-01-02 (600 PZ)", ((TextView) picked.findViewById(R.id.locator_value)).getText().toString());

        // Picking that row moves its whole 600, not the scanned 100: 1000102 drops to 0, 1000103
        // keeps 8000, and 1000300 gets 600.
        picked.findViewById(R.id.select_locator).performClick();
        TestSupport.waitFor(() -> fm.isFinishing());
        assertToast(R.string.movement_completed);
        assertEquals(0, stock(1000102, 1000203, "TP0915"), 0);
        assertEquals(8000, stock(1000103, 1000203, "TP0915"), 0);
        assertEquals(600, stock(1000300, 1000203, "TP0915"), 0);
    }

    @Test
    public void aMissingQuantityIsAskedAboutAndOkForcesTheMovement() {
        open("TRASF01-03 01<-->03");
        field(R.id.activity_fastmove_location_code_start).setText("");
        TestSupport.scan("01-B-01-01");
        // 01-B-01-01 (1000103) holds only 8000, so asking for 9000 raises the
        // quantity_not_existing question, and nothing moves until it is answered.
        TestSupport.scan("TAPPO-30;Tappo a vite 30 mm;TP0915;31/03/2026;9000;0");
        fm.findViewById(R.id.button_confirm).performClick();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(fm.getString(R.string.quantity_not_existing), shadowOf(asked).getMessage().toString());
        assertEquals(8000, stock(1000103, 1000203, "TP0915"), 0);

        // OK forces the move: 8000 minus 9000 leaves -1000 at the start, and 9000 arrives at the
        // end.
        asked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> fm.isFinishing());
        assertToast(R.string.movement_completed);
        assertEquals(-1000, stock(1000103, 1000203, "TP0915"), 0);
        assertEquals(9000, stock(1000300, 1000203, "TP0915"), 0);
    }

    @Test
    public void confirmStopsOnMissingFieldsUnknownStartLocatorAndTheStandInsRefusal() {
        open("TRASF01-03 01<-->03");
        // With no product and no quantity, the click is refused at once with
        // insert_data_product_handled.
        fm.findViewById(R.id.button_confirm).performClick();
        assertToast(R.string.insert_data_product_handled);

        // 01-Z-99 names no locator; the locator_not_found toast comes only after a wait, and the
        // refusal also clears the scanned product.
        field(R.id.activity_fastmove_location_code_start).setText("01-Z-99");
        TestSupport.scan("GRAN-PP;Granulo polipropilene;LG2401;31/12/2025;200;8");
        fm.findViewById(R.id.button_confirm).performClick();
        String notFound = fm.getString(R.string.locator_not_found);
        TestSupport.waitFor(() -> notFound.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text(R.id.activity_fastmove_product_code));

        // Here the back end itself refuses, because 01-B-01-01 is not in destination warehouse 03.
        // Its message is shown as it is, the screen stays open, and 1000101 still holds 500.
        field(R.id.activity_fastmove_location_code_start).setText("01-A-01-01");
        field(R.id.activity_fastmove_location_code_end).setText("01-B-01-01");
        TestSupport.scan("GRAN-PP;Granulo polipropilene;LG2401;31/12/2025;200;8");
        fm.findViewById(R.id.button_confirm).performClick();
        String refused = "Ubicazione 01-B-01-01 non trovata nel magazzino 03";
        TestSupport.waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(fm.isFinishing());
        assertEquals(500, stock(1000101, 1000202, "LG2401"), 0);
    }
}
