/*
 * Robolectric tests of the warehouse tools reached from the bottom sheets: location and product
 * lookups, the last-location query, and adding, removing and managing UDC contents. Each test runs
 * against the local back end that the rule starts and logs in, drives the screens through menu
 * clicks, scanner broadcasts and typed fields, and then waits with waitFor for the toast, dialog
 * or card that signals the answer. Where a tool changes stock, the test reads the back end's rows
 * through stock() as well as the screen. The private helpers at the end open Home, the menus and
 * the next screens in the same way for every test.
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

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toolbar;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.prireria.ipvpack.Activities.ActionActivity;
import com.prireria.ipvpack.Activities.HomepageActivity;
import com.prireria.ipvpack.Activities.ManageUdcActivity;
import com.prireria.ipvpack.Activities.OrderListActivity;
import com.prireria.ipvpack.Activities.PickingActivity;
import com.prireria.ipvpack.Classes.HttpUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    /**
     * Before each test the back end is started and PIN 1234 logged in, so the app's preferences
     * already hold a token when any screen opens.
     */
    @Rule
    public final TestSupport.StandIn backend = new TestSupport.StandIn();

    @Test
    public void verifyLocationListsWhatTheLocationHolds() {
        // The warehouse card titled 03 is chosen on a synced Home; the scanned C0101 below is then
        // expected back as 03-C-01-01.
        HomepageActivity home = home("03");
        menu(home, R.id.activity_home_bottom_app_bar, R.id.menu_verify_location);
        Dialog input = ShadowDialog.getLatestDialog();

        // An empty location is refused with a toast before any request is sent, so the assert
        // needs no waitFor.
        input.findViewById(R.id.dialog_verify_location_submit).performClick();
        assertEquals(home.getString(R.string.activity_utils_empty_location_toast_error), ShadowToast.getTextOfLatestToast());

        // The scan lands in the open dialog's location field; pressing submit sends it.
        scan("C0101");
        input.findViewById(R.id.dialog_verify_location_submit).performClick();
        // The answer opens as a new dialog, so the wait ends once the latest dialog is no longer
        // the input one.
        waitFor(() -> ShadowDialog.getLatestDialog() != input);
        ViewGroup cards = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_location_info_container);
        assertEquals(2, cards.getChildCount());
        View card = cards.getChildAt(0);
        assertEquals("MASTER-BLU", text(card, R.id.card_verify_location_productCode));
        assertEquals("Masterbatch blu", text(card, R.id.card_verify_location_description));
        assertEquals("120", text(card, R.id.card_verify_location_qta));
        assertEquals("03-C-01-01", text(card, R.id.card_verify_location_locationCode));
        // A stock row without a UDC shows the generic undefined text, not an empty field.
        assertEquals(home.getString(R.string.generic_undefined_error), text(card, R.id.card_verify_location_udc));
        assertEquals("MB0007", text(card, R.id.card_verify_location_batch));
        assertEquals("Stato:", text(card, R.id.card_product_attribute_custom_title));
        assertEquals("Conforme", text(card, R.id.card_product_attribute_custom_value));
        // The second row has no batch and shows three dashes instead.
        assertEquals("---", text(cards.getChildAt(1), R.id.card_verify_location_batch));
        // Closing the result leaves the input dialog open, so the same dialog is reused for the
        // second lookup.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_location_info_submit).performClick();

        // A location that holds nothing ends in the no-data toast and no result dialog.
        type(input, R.id.dialog_verify_location_code, "03-DEFAULT");
        input.findViewById(R.id.dialog_verify_location_submit).performClick();
        String noData = home.getString(R.string.activity_utils_value_generic_no_data);
        waitFor(() -> noData.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void verifyProductListsWhereAPickedProductLies() {
        // Warehouse 01 is chosen here, so the product is looked up among that warehouse's
        // locations.
        HomepageActivity home = home("01");
        menu(home, R.id.activity_home_bottom_app_bar, R.id.menu_verify_product);
        Dialog input = ShadowDialog.getLatestDialog();

        AutoCompleteTextView product = input.findViewById(R.id.activity_util_product_code);
        product.requestFocus();
        product.setText("gran");
        // The wait runs the looper until suggestions for "gran" arrive; each one reads as code, "
        // - ", description.
        waitFor(() -> product.getAdapter().getCount() > 0);
        assertEquals("GRAN-PP - Granulo polipropilene", product.getAdapter().getItem(0));
        product.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        // The drop-down's list is reached through AutoCompleteTextView's private mPopup field.
        // Clicking its first row picks the product and opens the result dialog without any press
        // of submit.
        ListView suggestions = ((ListPopupWindow) ReflectionHelpers.getField(product, "mPopup")).getListView();
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        waitFor(() -> ShadowDialog.getLatestDialog() != input);
        ViewGroup cards = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_verify_product_info_container);
        assertEquals(2, cards.getChildCount());
        View card = cards.getChildAt(0);
        assertEquals("01-A-01-01", text(card, R.id.card_verify_product_location));
        assertEquals(home.getString(R.string.generic_undefined_error), text(card, R.id.card_verify_product_udc));
        assertEquals("500", text(card, R.id.card_verify_product_qta));
        assertEquals("LG2401", text(card, R.id.card_verify_product_lot));
        assertEquals("31/12/2025", text(card, R.id.card_verify_product_expiration_date));
        // The attribute checked is the one in the card's last child view.
        assertEquals("Pallet EPAL", text(((ViewGroup) card).getChildAt(((ViewGroup) card).getChildCount() - 1), R.id.card_product_attribute_custom_value));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_verify_product_info_submit).performClick();

        // Text in code;description form for a product the back end lacks ends in the not-exist
        // toast.
        product.setText("VIT-M7;Vite M7");
        input.findViewById(R.id.dialog_verify_product_submit_button).performClick();
        String notExist = home.getString(R.string.activity_utils_value_product_not_exist_error);
        waitFor(() -> notExist.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void lastLocationIsWhereTheLastMovementTookTheProduct() {
        // Each call opens the last-location tool afresh. An empty lot is passed for products
        // checked without one, and a product with no recorded movement gets the not-found message
        // as the answer's body.
        HomepageActivity home = TestSupport.syncedHome();
        assertEquals("06-TOY-01-01", lastLocation(home, "GRAN-PP", "LG2401"));
        assertEquals("01-SPEDIZIONE", lastLocation(home, "FLAC-500", ""));
        assertEquals(home.getString(R.string.dialog_verify_last_product_location_notfound_message), lastLocation(home, "MASTER-BLU", ""));
    }

    @Test
    public void manageUdcShowsAddsAndRemovesItsProducts() {
        // The U# prefix is dropped, so U#5004 opens UDC 5004, as the code shown on screen proves.
        ManageUdcActivity udc = manageUdc(TestSupport.syncedHome(), "U#5004");
        assertEquals("5004", text(udc.getWindow().getDecorView(), R.id.dialog_udc_code));
        assertEquals("01-A-01-02", text(udc.getWindow().getDecorView(), R.id.dialog_udc_location));
        ViewGroup cards = udc.findViewById(R.id.linearLayoutUdcProducts);
        assertEquals(1, cards.getChildCount());
        assertEquals("ETI-A4", text(cards.getChildAt(0), R.id.card_udc_product_code));

        udc.findViewById(R.id.dialog_udc_products_add).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        // A product scan and then a location scan fill the add dialog; the asserts show which
        // parts of the product string become the code, the lot and the quantity.
        scan("GRAN-PP;Granulo polipropilene;LG2402;30/06/2026;100;4;OK;EPAL");
        scan("01-B-01-01");
        assertEquals("GRAN-PP", text(add.getWindow().getDecorView(), R.id.activity_util_product_code));
        assertEquals("LG2402", text(add.getWindow().getDecorView(), R.id.activity_util_product_lot));
        assertEquals("100", text(add.getWindow().getDecorView(), R.id.activity_util_product_qty));
        assertEquals("01-B-01-01", text(add.getWindow().getDecorView(), R.id.activity_util_product_location));
        add.findViewById(R.id.dialog_add_product_to_udc_submit_button).performClick();
        waitFor(() -> cards.getChildCount() == 2);
        View card = cards.getChildAt(1);
        assertEquals("GRAN-PP", text(card, R.id.card_udc_product_code));
        assertEquals("Granulo polipropilene", text(card, R.id.card_udc_product_name));
        assertEquals("LG2402", text(card, R.id.card_udc_product_lot));
        // The card shows the typed quantity 100 with two decimals and a unit, as 100.00 KG.
        assertEquals("100.00 KG", text(card, R.id.card_udc_product_qty));
        ViewGroup attributes = card.findViewById(R.id.card_udc_product_attr_container);
        assertEquals("Stato", text(attributes.getChildAt(0), R.id.dialog_product_attribute_label));
        assertEquals("Conforme", text(attributes.getChildAt(0), R.id.dialog_product_attribute_value));
        assertEquals("Pallet EPAL", text(attributes.getChildAt(1), R.id.dialog_product_attribute_value));
        // The back end's own rows are compared too, so a card drawn without the move being stored
        // would fail here.
        assertEquals(List.of("ETI-A4 250", "GRAN-PP LG2402 100"), stock("udcId", 5004));
        assertEquals(List.of("TAPPO-30 TP0915 8000", "GRAN-PP LG2402 650"), stock("locatorId", 1000103));

        // Removing asks for confirmation first; only the positive button of that alert sends the
        // removal.
        cards.getChildAt(0).findViewById(R.id.card_udc_product_remove_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once the first card has gone, the GRAN-PP card moves up to index 0.
        waitFor(() -> cards.getChildCount() == 1);
        assertEquals("GRAN-PP", text(cards.getChildAt(0), R.id.card_udc_product_code));
        assertEquals(List.of("GRAN-PP LG2402 100"), stock("udcId", 5004));
    }

    @Test
    public void manageUdcRemovesOnlyTheLineOfTheCard() {
        ManageUdcActivity udc = manageUdc(TestSupport.syncedHome(), "5004");
        ViewGroup cards = udc.findViewById(R.id.linearLayoutUdcProducts);
        // the same product and lot twice, Conforme and Bloccato
        String[][] adds = {{"TAPPO-30;Tappo a vite 30 mm;TP0915;31/03/2026;100;0;OK", "01-A-01-02"}, {"TAPPO-30;Tappo a vite 30 mm;TP0915;31/03/2026;50;0;BL", "01-B-01-01"}};
        // before is copied for each round because the waitFor lambda can only capture an
        // effectively final value; each add must produce exactly one more card.
        for (String[] add : adds) {
            int before = cards.getChildCount();
            udc.findViewById(R.id.dialog_udc_products_add).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            scan(add[0]);
            scan(add[1]);
            dialog.findViewById(R.id.dialog_add_product_to_udc_submit_button).performClick();
            waitFor(() -> cards.getChildCount() == before + 1);
        }
        // Both adds share product and lot yet are kept as two stock rows, 100 and 50.
        assertEquals(List.of("ETI-A4 250", "TAPPO-30 TP0915 100", "TAPPO-30 TP0915 50"), stock("udcId", 5004));

        // Cards are removed from index 2 down to 1, leaving card 0 (ETI-A4). left is the card
        // count expected after each removal: removing card 2 leaves 2 cards and the 100 row, then
        // removing card 1 leaves 1 card and only ETI-A4.
        for (int card = 2; card > 0; card--) {
            int left = card;
            cards.getChildAt(card).findViewById(R.id.card_udc_product_remove_button).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> cards.getChildCount() == left);
            assertEquals(left == 2 ? List.of("ETI-A4 250", "TAPPO-30 TP0915 100") : List.of("ETI-A4 250"), stock("udcId", 5004));
        }
    }

    @Test
    public void addAndRemoveDialogsMoveAProductIntoAndOutOfAUdc() {
        HomepageActivity home = TestSupport.syncedHome();
        menu(home, R.id.activity_home_bottom_app_bar, R.id.menu_add_product_to_udc);
        Dialog add = ShadowDialog.getLatestDialog();
        // Only code, location and UDC are typed, with no lot or quantity; the success toast names
        // the product and the UDC number without its U# prefix.
        type(add, R.id.activity_util_product_code, "ETI-A4");
        type(add, R.id.activity_util_product_location, "01-RICEVIMENTO");
        type(add, R.id.activity_util_udc, "U#5004");
        add.findViewById(R.id.dialog_add_product_to_udc_submit_button).performClick();
        waitFor(() -> "Prodotto ETI-A4 aggiunto all'UDC 5004".equals(ShadowToast.getTextOfLatestToast()));
        // The test expects UDC 5004 to end with a single ETI-A4 row of 1450 and locator 1000100
        // with no rows at all.
        assertEquals(List.of("ETI-A4 1450"), stock("udcId", 5004));
        assertEquals(List.of(), stock("locatorId", 1000100));

        menu(home, R.id.activity_home_bottom_app_bar, R.id.menu_remove_product_from_udc);
        Dialog remove = ShadowDialog.getLatestDialog();
        type(remove, R.id.activity_util_product_code, "ETI-A4");
        // The search button opens a further dialog that lists the UDCs holding the typed product;
        // clicking a row copies its UDC number back into the remove dialog.
        remove.findViewById(R.id.imageButtonSearchUdc).performClick();
        ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.container);
        waitFor(() -> rows.getChildCount() > 0);
        assertEquals(1, rows.getChildCount());
        assertEquals("1450", text(rows.getChildAt(0), R.id.textViewQty));
        assertEquals("01-A-01-02", text(rows.getChildAt(0), R.id.textViewLocation));
        rows.getChildAt(0).performClick();
        assertEquals("5004", text(remove.getWindow().getDecorView(), R.id.activity_util_udc));
        remove.findViewById(R.id.dialog_remove_product_from_udc_submit_button).performClick();
        waitFor(() -> "Prodotto ETI-A4 rimosso dall'UDC 5004".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of(), stock("udcId", 5004));
        // After removal the UDC is empty and the 1450 appears as the last stock row of locator
        // 1000102.
        assertEquals(List.of("FLAC-500 2750", "TAPPO-30 TP0915 600", "ETI-A4 1450"), stock("locatorId", 1000102));
    }

    @Test
    public void scansFillTheOpenToolOnEachScreen() {
        // The same scan check runs on four screens, Home, the action screen, the order list and
        // picking, each of which opens the add tool from its own bottom bar.
        HomepageActivity home = home("01");
        assertScansFillTheAddDialog(home, R.id.activity_home_bottom_app_bar);

        ViewGroup types = home.findViewById(R.id.activity_home_container);
        // The wait lasts until the first child is an operation card, recognized by its title view,
        // before it is clicked.
        waitFor(() -> types.getChildCount() > 0 && types.getChildAt(0).findViewById(R.id.card_menu_operation_title) != null);
        types.getChildAt(0).performClick();
        ActionActivity action = next(home, shadowOf(home).getNextStartedActivity(), ActionActivity.class);
        assertScansFillTheAddDialog(action, R.id.activity_action_bottom_app_bar);

        Context app = RuntimeEnvironment.getApplication();
        // The order list and picking screens are started from hand-built intents whose extras are
        // JSON strings for the warehouse, the action and the order, not by clicking through the
        // lists.
        String warehouse = "{\"warehouseId\":1000001,\"value\":\"01\"}";
        Intent orders = new Intent(app, OrderListActivity.class)
                .putExtra(app.getString(R.string.extra_intent_warehouse), warehouse)
                .putExtra(app.getString(R.string.extra_intent_action), "{\"name\":\"Spedizioni\",\"tot\":1,\"ismanual\":false,\"doctypeId\":1002620}")
                .putExtra("filter", false);
        OrderListActivity orderList = next(action, orders, OrderListActivity.class);
        // The order list is checked with the action screen's bottom bar id, the same id the action
        // screen uses.
        assertScansFillTheAddDialog(orderList, R.id.activity_action_bottom_app_bar);

        Intent picking = new Intent(app, PickingActivity.class)
                .putExtra(app.getString(R.string.extra_intent_order_json), "{\"orderId\":1000701,\"warehouseId\":1000001,\"warehouseValue\":\"01\",\"name\":\"OV-24-0153 Plastica Adriatica\","
                        + "\"doctypeId\":1002620,\"docstatus\":\"IP\",\"ispicking\":true,\"issotrx\":true,\"isdocinsert\":false,\"iswarehouseto\":false,\"colorWarehouse\":\"#1565C0\"}")
                .putExtra(app.getString(R.string.extra_intent_warehouse), warehouse)
                .putExtra("filter", false);
        assertScansFillTheAddDialog(next(orderList, picking, PickingActivity.class), R.id.activity_picking_bottom_app_bar);
    }

    @Test
    public void findLocationByCodeShowsTheProductFieldOnlyForALocationWithStock() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("MY_APP", Context.MODE_PRIVATE);
        String token = prefs.getString(app.getString(R.string.preferences_key_token), "");
        TextInputLayout productField = new TextInputLayout(app);
        productField.setVisibility(View.GONE);
        // findLocationByCode is called directly, with throwaway views and the token that the
        // rule's login stored. The product field starts hidden and is expected to turn visible for
        // a location that holds stock.
        HttpUtils.findLocationByCode("01-A-01-01", new AsyncHttpClient(), new RelativeLayout(app), new ProgressBar(app), new LinearLayout(app),
                token, 1000001, "ToolsTest", prefs, new TextInputEditText(app), productField, app);
        waitFor(() -> productField.getVisibility() == View.VISIBLE);

        // It is hidden again so the second case can show that an empty location leaves it hidden
        // and ends in the location-error toast.
        productField.setVisibility(View.GONE);
        HttpUtils.findLocationByCode("03-DEFAULT", new AsyncHttpClient(), new RelativeLayout(app), new ProgressBar(app), new LinearLayout(app),
                token, 1000003, "ToolsTest", prefs, new TextInputEditText(app), productField, app);
        String empty = app.getString(R.string.activity_picking_value_location_error);
        waitFor(() -> empty.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, productField.getVisibility());
    }

    @Test
    public void findProductByCodeConfirmsAKnownProductAndReportsAnUnknownOne() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("MY_APP", Context.MODE_PRIVATE);
        String token = prefs.getString(app.getString(R.string.preferences_key_token), "");
        // A known product is confirmed by the good-and-regular toast; for an unknown code the
        // toast carries the HTTP status and the reason phrase, in the form asserted below.
        HttpUtils.findProductByCode("GRAN-PP", new AsyncHttpClient(), token, new RelativeLayout(app), new ProgressBar(app), new LinearLayout(app),
                prefs, "ToolsTest", 1000001, "1000202", app);
        String good = app.getString(R.string.good_and_regular);
        waitFor(() -> good.equals(ShadowToast.getTextOfLatestToast()));

        HttpUtils.findProductByCode("NONE", new AsyncHttpClient(), token, new RelativeLayout(app), new ProgressBar(app), new LinearLayout(app),
                prefs, "ToolsTest", 1000001, "999", app);
        waitFor(() -> "status code: 404, reason phrase: Prodotto non trovato".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void manageUdcRefusesAnEmptyNonNumericOrUnknownUdc() {
        HomepageActivity home = TestSupport.syncedHome();
        menu(home, R.id.activity_home_bottom_app_bar, R.id.menu_manage_udc);
        Dialog find = ShadowDialog.getLatestDialog();
        // An empty UDC is refused with a toast and the dialog closes, so the tool is opened again
        // for the next case.
        find.findViewById(R.id.dialog_remove_product_from_udc_submit_button).performClick();
        assertEquals(home.getString(R.string.udc_mandatory), ShadowToast.getTextOfLatestToast());
        assertFalse(find.isShowing());

        menu(home, R.id.activity_home_bottom_app_bar, R.id.menu_manage_udc);
        Dialog again = ShadowDialog.getLatestDialog();
        // U#50O4 has the letter O among its digits, so it fails the number check at once and the
        // dialog stays open.
        type(again, R.id.activity_util_udc, "U#50O4");
        again.findViewById(R.id.dialog_remove_product_from_udc_submit_button).performClick();
        assertEquals(home.getString(R.string.udc_number_format_exception), ShadowToast.getTextOfLatestToast());
        assertTrue(again.isShowing());

        // A well-formed number the back end does not know ends in a not-found toast and starts no
        // screen.
        type(again, R.id.activity_util_udc, "5099");
        again.findViewById(R.id.dialog_remove_product_from_udc_submit_button).performClick();
        waitFor(() -> "UDC 5099 non trovata".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void manageUdcAddNeedsALocationAndAQuantityTheLocationHolds() {
        ManageUdcActivity udc = manageUdc(TestSupport.syncedHome(), "5004");
        udc.findViewById(R.id.dialog_udc_products_add).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        // The checks run in a fixed order: the location first, then whether a quantity is present,
        // then its format.
        type(add, R.id.activity_util_product_code, "GRAN-PP - Granulo polipropilene");
        type(add, R.id.activity_util_product_lot, "LG2402");
        add.findViewById(R.id.dialog_add_product_to_udc_submit_button).performClick();
        assertEquals(udc.getString(R.string.mandatory_location), ShadowToast.getTextOfLatestToast());
        type(add, R.id.activity_util_product_location, "01-B-01-01");
        add.findViewById(R.id.dialog_add_product_to_udc_submit_button).performClick();
        assertEquals(udc.getString(R.string.quantity_required), ShadowToast.getTextOfLatestToast());
        // 2,5 with a comma is refused as malformed before any request is sent.
        type(add, R.id.activity_util_product_qty, "2,5");
        add.findViewById(R.id.dialog_add_product_to_udc_submit_button).performClick();
        assertEquals(udc.getString(R.string.malformed_qty_input), ShadowToast.getTextOfLatestToast());

        // 800 passes the form checks but exceeds the 750 that the back end reports for 01-B-01-01,
        // so the dialog stays open and neither the cards nor the stock change.
        type(add, R.id.activity_util_product_qty, "800");
        add.findViewById(R.id.dialog_add_product_to_udc_submit_button).performClick();
        waitFor(() -> "Quantità insufficiente in 01-B-01-01: 750".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(add.isShowing());
        assertEquals(1, ((ViewGroup) udc.findViewById(R.id.linearLayoutUdcProducts)).getChildCount());
        assertEquals(List.of("ETI-A4 250"), stock("udcId", 5004));
    }

    @Test
    public void udcDialogsReportWhatTheyCannotDo() {
        HomepageActivity home = TestSupport.syncedHome();
        menu(home, R.id.activity_home_bottom_app_bar, R.id.menu_add_product_to_udc);
        Dialog add = ShadowDialog.getLatestDialog();
        type(add, R.id.activity_util_product_code, "GRAN-PP");
        type(add, R.id.activity_util_product_lot, "LG2401");
        type(add, R.id.activity_util_product_location, "01-B-01-01");
        // UDC5004 is refused by the number check, unlike U#5004 in the tests above.
        type(add, R.id.activity_util_udc, "UDC5004");
        add.findViewById(R.id.dialog_add_product_to_udc_submit_button).performClick();
        assertEquals(home.getString(R.string.udc_number_format_exception), ShadowToast.getTextOfLatestToast());
        type(add, R.id.activity_util_udc, "5004");
        add.findViewById(R.id.dialog_add_product_to_udc_submit_button).performClick();
        // With a valid UDC the request reaches the back end, which refuses lot LG2401 at
        // 01-B-01-01; UDC 5004 keeps its single row.
        waitFor(() -> "Prodotto GRAN-PP lotto LG2401 non presente in 01-B-01-01".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of("ETI-A4 250"), stock("udcId", 5004));

        menu(home, R.id.activity_home_bottom_app_bar, R.id.menu_remove_product_from_udc);
        Dialog remove = ShadowDialog.getLatestDialog();
        type(remove, R.id.activity_util_product_code, "MASTER-BLU");
        remove.findViewById(R.id.imageButtonSearchUdc).performClick();
        Dialog none = ShadowDialog.getLatestDialog();
        // For a product found in no UDC, the search dialog shows its empty-state text; cancelling
        // it returns to the remove dialog, where the UDC is then typed by hand.
        waitFor(() -> none.findViewById(R.id.textViewNoUdcFromProduct).getVisibility() == View.VISIBLE);
        none.findViewById(R.id.dialog_cancel_button).performClick();
        type(remove, R.id.activity_util_udc, "5004");
        remove.findViewById(R.id.dialog_remove_product_from_udc_submit_button).performClick();
        waitFor(() -> "Prodotto MASTER-BLU non presente nell'UDC 5004".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Home as the logged-in user, synced, with this warehouse chosen. */
    private static HomepageActivity home(String warehouse) {
        // The card whose title equals the warehouse text is clicked, and children without a title
        // view are skipped. If no card matches, the test fails instead of going on with no
        // warehouse chosen.
        HomepageActivity home = TestSupport.syncedHome();
        ViewGroup cards = home.findViewById(R.id.activity_home_container);
        waitFor(() -> cards.getChildCount() > 0);
        for (int i = 0; i < cards.getChildCount(); i++) {
            TextView title = cards.getChildAt(i).findViewById(R.id.card_menu_title);
            if (title != null && warehouse.equals(title.getText().toString())) {
                cards.getChildAt(i).performClick();
                return home;
            }
        }
        throw new AssertionError("no warehouse card " + warehouse);
    }

    /** The answer of the bottom sheet's last-location tool on Home for this product and lot. */
    private static String lastLocation(HomepageActivity home, String product, String lot) {
        // The answer is the latest AlertDialog that is showing and is not the input. Its title is
        // asserted so that another alert cannot pass, and it is dismissed before its message is
        // returned, so the next call starts with no alert left open.
        menu(home, R.id.activity_home_bottom_app_bar, R.id.menu_verify_product_last_location);
        Dialog input = ShadowDialog.getLatestDialog();
        type(input, R.id.activity_util_product_code, product);
        type(input, R.id.activity_util_product_lot, lot);
        input.findViewById(R.id.dialog_verify_last_product_location_submit_button).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != input && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.dialog_verify_last_product_location_title), shadowOf(answer).getTitle().toString());
        answer.dismiss();
        return shadowOf(answer).getMessage().toString();
    }

    /** The stand-in's stock rows whose field has this value, as "code [lot] qty". */
    private List<String> stock(String field, int value) {
        // The rows are read while holding the state's lock, as openDocument does. Each product id
        // is turned into its code through the products rows, and an empty lot is left out.
        // toPlainString prints the quantity without the exponent form that BigDecimal.toString
        // gives for some scales.
        List<String> out = new ArrayList<>();
        synchronized (backend.state()) {
            for (JsonObject row : backend.state().where("stock", field, value)) {
                String code = backend.state().find("products", "m_product_id", row.get("productId").getAsInt()).get("value").getAsString();
                String lot = row.get("lot").getAsString();
                out.add(code + (lot.isEmpty() ? "" : " " + lot) + " " + row.get("qty").getAsBigDecimal().toPlainString());
            }
        }
        return out;
    }

    /** The UDC typed into the bottom sheet's manage-UDC tool on Home, opened in ManageUdcActivity. */
    private static ManageUdcActivity manageUdc(HomepageActivity home, String udc) {
        // The manage tool's submit button has the remove dialog's id. Once Home has started an
        // activity, that intent builds the ManageUdcActivity that is returned.
        menu(home, R.id.activity_home_bottom_app_bar, R.id.menu_manage_udc);
        Dialog find = ShadowDialog.getLatestDialog();
        type(find, R.id.activity_util_udc, udc);
        find.findViewById(R.id.dialog_remove_product_from_udc_submit_button).performClick();
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        return next(home, shadowOf(home).getNextStartedActivity(), ManageUdcActivity.class);
    }

    /** Opens the add-to-UDC tool on this screen; a location, a product and a UDC scanned fill its fields. */
    private static void assertScansFillTheAddDialog(Activity screen, int barId) {
        // Three scans in a row each fill one field: A0101 becomes 01-A-01-01, the product string
        // gives code VIT-M6 and lot L24, and U#5003 gives 5003. Cancel then closes the dialog, so
        // the next screen can open its own.
        menu(screen, barId, R.id.menu_add_product_to_udc);
        View add = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        scan("A0101");
        scan("VIT-M6;Vite M6x20 zincata;L24;01/01/2026;10;0");
        scan("U#5003");
        assertEquals("01-A-01-01", text(add, R.id.activity_util_product_location));
        assertEquals("VIT-M6", text(add, R.id.activity_util_product_code));
        assertEquals("L24", text(add, R.id.activity_util_product_lot));
        assertEquals("5003", text(add, R.id.activity_util_udc));
        add.findViewById(R.id.dialog_add_product_to_udc_cancel_button).performClick();
    }

    /** The next screen started with this intent, the current one paused as Android does. */
    private static <T extends Activity> T next(Activity current, Intent intent, Class<T> screen) {
        // The current screen is only paused, not stopped, and it stays alive for the rest of the
        // test.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(current);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * The text is set in one step without key events, so a watcher on the field sees a single
     * change.
     */
    private static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    /** Opens the bottom sheet from the bottom bar's navigation button and clicks one of its items. */
    private static void menu(Activity screen, int barId, int itemId) {
        // Every ImageButton child of the bottom bar is clicked as its navigation button. The
        // looper runs once so the bottom sheet is showing before its item is clicked, and once
        // more so the item's dialog is open before the caller reads ShadowDialog.
        Toolbar bar = screen.findViewById(barId);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(itemId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

}
