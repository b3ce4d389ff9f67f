/*
 * Exercises the micromission screens end to end against the backend rule. openList walks from the
 * synced home screen through the warehouse card to the list, and openDetails goes on from a list
 * card through the assign dialog to the details screen. Each helper snapshots the rule's socket
 * connections first and waits until a new one appears, so the screen under test is connected
 * before the test acts. Asynchronous results are awaited through the latest toast text or the
 * latest alert dialog's title, then confirmed against backend rows read with state().find.
 */
package com.prireria.ipvpack;

import static com.prireria.ipvpack.TestSupport.text;
import static com.prireria.ipvpack.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.prireria.ipvpack.Activities.HomepageActivity;
import com.prireria.ipvpack.Activities.MicromissionsDetailsActivity;
import com.prireria.ipvpack.Activities.MicromissionsListActivity;
import com.prireria.ipvpack.Classes.DBManager;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import stub.backend.MissionsApi;

import java.util.HashSet;
import java.util.Set;

/** The automatic warehouse's micromissions: list, new mission, assignment, details and the actions on them. */
@RunWith(RobolectricTestRunner.class)
public class MicromissionsTest {

    /**
     * The user id that the assignment test expects in both the deposit extra and the updated
     * mission row.
     */
    private static final int MARIO = 1000010;

    /**
     * JUnit creates a fresh instance, and so a fresh rule, for every test method; tests mutate its
     * state() directly when they need a precondition.
     */
    @Rule
    public final TestSupport.StandIn backend = new TestSupport.StandIn();

    // region jobs

    @Test
    public void listShowsTheOpenMissionsNotAssignedToOthersAsCards() {
        MicromissionsListActivity list = openList();

        // Cards are direct children of this LinearLayout, which is why card() can scan them by
        // index.
        LinearLayout rows = list.findViewById(R.id.listViewMissions);
        assertEquals(3, rows.getChildCount()); // lucia's running mission and mario's completed one are not shown
        View card = card(list, "5003");
        // The text is the withdraw locator, then "-->", then the deposit locator; the details test
        // shows the same pair split into its withdraw and deposit fields.
        assertEquals("06-TOY-02-01 --> 06-BAIA-IN", text(card, R.id.textViewMissionLocators));
        assertEquals("In attesa", text(card, R.id.textViewMissionStatus));
        assertEquals("TOY_1", text(card, R.id.textViewMachine));
        assertEquals("OV-24-0153 Plastica Adriatica", text(card, R.id.textViewOrder));
        assertEquals("Plastica Adriatica S.r.l.", text(card, R.id.textViewBPartner));
        assertEquals("VIT-M6 - Vite M6x20 zincata", text(card, R.id.card_udc_product));
        // The quantity is rendered with two decimals, so 800 shows as "800.00".
        assertEquals("800.00", text(card, R.id.card_udc_product_qty));

        View withProducts = card(list, "5002");
        // A card with UDC products hides the order block and instead lists one label/value row per
        // product attribute, two here.
        assertEquals(View.GONE, withProducts.findViewById(R.id.missionOrderContainer).getVisibility());
        ViewGroup products = withProducts.findViewById(R.id.missionUdcProductsContainer);
        assertEquals(2, products.getChildCount());
        assertEquals("Pallet", text(products.getChildAt(0), R.id.dialog_product_attribute_label));
        assertEquals("Pallet EPAL", text(products.getChildAt(0), R.id.dialog_product_attribute_value));
        assertEquals("Errore", text(card(list, "5005"), R.id.textViewMissionStatus));
        // With three cards present the empty-list text stays GONE;
        // noOpenMissionShowsTheNoMissionText covers the opposite case.
        assertEquals(View.GONE, list.findViewById(R.id.textViewNoMissionAvailable).getVisibility());
    }

    @Test
    public void newMissionFormCreatesThePairWhoseCardArrivesOverTheSocket() {
        MicromissionsListActivity list = openList();
        list.findViewById(R.id.activity_micriomissions_list_bottom_app_bar_fab).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The local database must already hold six UDC products when the form opens.
        assertEquals(6, new DBManager(list).listProductsInUdc().size());
        Dialog form = ShadowDialog.getLatestDialog();
        TextView udc = form.findViewById(R.id.dialog_new_mission_editText_udc);
        View confirm = form.findViewById(R.id.dialog_confirm_button);

        // Validation happens in the form before anything is sent: an empty UDC gives the mandatory
        // toast, and "50a4" gives the number-format toast because the UDC must parse as a number.
        confirm.performClick();
        assertEquals(list.getString(R.string.udc_mandatory), ShadowToast.getTextOfLatestToast());
        udc.setText("50a4");
        confirm.performClick();
        assertEquals(list.getString(R.string.udc_number_format_exception), ShadowToast.getTextOfLatestToast());

        // A scanned "U#5002" fills the field with just "5002".
        TestSupport.scan("U#5002");
        assertEquals("5002", udc.getText().toString());
        form.findViewById(R.id.imageButtonSearchUdc).performClick();
        Dialog search = ShadowDialog.getLatestDialog();
        AutoCompleteTextView find = search.findViewById(R.id.dialog_find_udc_autocompletetextview);
        // "Etichetta" must filter the search adapter to exactly one entry; picking it replaces the
        // scanned 5002 with 5004 and closes the search dialog.
        find.setText("Etichetta");
        waitFor(() -> find.getAdapter().getCount() == 1);
        find.showDropDown();
        ListView lines = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        // performItemClick needs a row view, so one is built from the adapter for position 0.
        lines.performItemClick(lines.getAdapter().getView(0, null, lines), 0, 0);
        assertEquals("5004", udc.getText().toString());
        assertFalse(search.isShowing());

        // The radio group is reached through the parent of the withdraw button; picking its second
        // child makes the new mission run from 06-BAIA-IN to 06-TOY-03-01, as the toast below
        // shows.
        RadioGroup type = (RadioGroup) form.findViewById(R.id.radioButtonWithdraw).getParent();
        type.getChildAt(1).performClick();
        ((Spinner) form.findViewById(R.id.dialog_new_mission_spinner_priority)).setSelection(0);
        ((Spinner) form.findViewById(R.id.dialog_new_mission_spinner_machine)).setSelection(1);
        // Spinner selection callbacks are delivered on the main looper, so idling here lets the
        // chosen priority and machine be applied before confirm reads them.
        shadowOf(Looper.getMainLooper()).idle();
        confirm.performClick();

        waitFor(() -> "Missione creata: UDC 5004 da 06-BAIA-IN a 06-TOY-03-01".equals(ShadowToast.getTextOfLatestToast()));
        // The confirm toast can come before the card, so the card is awaited on its own; card()
        // returns null until it is present.
        waitFor(() -> card(list, "5004") != null);
        View card = card(list, "5004");
        assertEquals("06-BAIA-IN --> 06-TOY-03-01", text(card, R.id.textViewMissionLocators));
        assertEquals("MANUAL", text(card, R.id.textViewMachine));
        JsonObject created = backend.state().find("missions", "m_udc_id", 5004);
        // Priority spinner index 0 is stored by the backend as 300, and machine index 1 is shown
        // as MANUAL.
        assertEquals(300, created.get("priority").getAsInt());
    }

    @Test
    public void tappingACardAndConfirmingTheMachineAssignsItAndOpensTheDetails() throws Exception {
        MicromissionsListActivity list = openList();
        card(list, "5002").findViewById(R.id.cardViewMicromission).performClick();
        // Tapping a card opens the assign dialog; machine index 1 is the MANUAL entry that the
        // toast names.
        Dialog assign = ShadowDialog.getLatestDialog();
        ((Spinner) assign.findViewById(R.id.dialog_assign_mission_spinner_machine)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assign.findViewById(R.id.dialog_confirm_button).performClick();

        waitFor(() -> "Missione assegnata a mario (MANUAL)".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
        Intent details = shadowOf(list).getNextStartedActivity();
        assertEquals(MicromissionsDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details intent carries the withdraw and deposit halves as JSON strings; the withdraw
        // half holds mission id 1000951, and the deposit half holds the assigning user's id.
        JSONObject withdraw = new JSONObject(details.getStringExtra("withdraw"));
        assertEquals(1000951, withdraw.getInt("ipv_micromission_id"));
        assertEquals(MARIO, new JSONObject(details.getStringExtra("deposit")).getInt("ad_user_id"));
        // The list finishes itself after starting the details screen.
        assertTrue(list.isFinishing());
        JsonObject row = backend.state().find("missions", "ipv_micromission_id", 1000951);
        assertEquals(MARIO, row.get("ad_user_id").getAsInt());
        assertEquals("MANUAL", row.get("mim_machine").getAsString());
    }

    @Test
    public void detailsShowTheMissionAndTheActionsItsStateAllows() {
        MicromissionsDetailsActivity details = openDetails("5003");

        assertEquals("5003", text(details, R.id.textViewUdc));
        assertEquals("TOY_1", text(details, R.id.textViewMachine));
        assertEquals(details.getString(R.string.priority_max), text(details, R.id.textViewPriority));
        // A mission not yet sent to the machine shows the generic "no" string.
        assertEquals(details.getString(R.string.dialog_generic_no), text(details, R.id.textViewSentToMim));
        assertEquals("06-TOY-02-01 --> 06-BAIA-IN", text(details, R.id.textViewLocators));
        assertEquals("06-TOY-02-01", text(details, R.id.textViewWithdrawLocator));
        assertEquals("06-BAIA-IN", text(details, R.id.textViewDepositLocator));
        assertEquals("In attesa", text(details, R.id.textViewWithdrawStatus));
        assertEquals("In attesa", text(details, R.id.textViewDepositStatus));
        assertEquals(View.GONE, details.findViewById(R.id.withdrawErrorContainer).getVisibility());
        // Both the error block and the barcode block stay hidden while the mission is pending; the
        // barcode appears only after completion in the launch test.
        assertEquals(View.GONE, details.findViewById(R.id.withdrawBarcodeContainer).getVisibility());

        details.findViewById(R.id.toggle_fab).performClick();
        // For a pending mission the toggle exposes launch, dissociate and force complete, and
        // hides relaunch and change locator; a second toggle hides them all again.
        assertVisible(details, true, R.id.launch_button, R.id.dissociate_button, R.id.force_complete_button);
        assertVisible(details, false, R.id.relaunch_button, R.id.change_locator_button);
        details.findViewById(R.id.toggle_fab).performClick();
        assertVisible(details, false, R.id.launch_button, R.id.dissociate_button, R.id.force_complete_button);
    }

    @Test
    public void launchSendsTheMissionToTheMachineWhichCompletesItAndTheDialogGoesBackToTheList() {
        MicromissionsDetailsActivity details = openDetails("5002");
        details.findViewById(R.id.toggle_fab).performClick();
        // The launch button only becomes visible after the toggle click on the line above.
        details.findViewById(R.id.launch_button).performClick();

        waitFor(() -> "Missione 4107 inviata alla macchina TOY_1".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> "Missione Completata!".equals(dialogTitle()));
        assertEquals("Completata", text(details, R.id.textViewDepositStatus));
        assertEquals("U#5002", text(details, R.id.textViewWithdrawBarcode));
        assertVisible(details, false, R.id.launch_button);
        // After completion the backend has moved UDC 5002 to locator id 1000604.
        assertEquals(1000604, backend.state().find("udcs", "id", 5002).get("locatorId").getAsInt());

        assertBackToList(details);
    }

    @Test
    public void relaunchOfAMissionInErrorRunsItAgain() {
        MicromissionsDetailsActivity details = openDetails("5005");
        // UDC 5005 starts out in the error state, with the description shown in the error block.
        assertEquals("Errore", text(details, R.id.textViewWithdrawStatus));
        assertEquals(View.VISIBLE, details.findViewById(R.id.withdrawErrorContainer).getVisibility());
        assertEquals("Lettura barcode UDC fallita", text(details, R.id.textViewWithdrawErrorDesc));
        details.findViewById(R.id.toggle_fab).performClick();
        assertVisible(details, true, R.id.relaunch_button, R.id.change_locator_button);
        assertVisible(details, false, R.id.launch_button);

        details.findViewById(R.id.relaunch_button).performClick();

        waitFor(() -> "Missione rilanciata".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> "Missione Completata!".equals(dialogTitle()));
        // A successful rerun hides the error block again and moves UDC 5005 to locator 1000605.
        assertEquals(View.GONE, details.findViewById(R.id.withdrawErrorContainer).getVisibility());
        assertEquals(1000605, backend.state().find("udcs", "id", 5005).get("locatorId").getAsInt());
    }

    @Test
    public void dissociateReleasesTheMissionAndTheRemovalDialogGoesBackToTheList() {
        MicromissionsDetailsActivity details = openDetails("5002");
        details.findViewById(R.id.toggle_fab).performClick();
        details.findViewById(R.id.dissociate_button).performClick();

        waitFor(() -> "Missione dissociata".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> "Assegnazione Rimossa!".equals(dialogTitle()));
        // Dissociating clears the mission's assignee, which the backend stores as 0.
        assertEquals(0, backend.state().find("missions", "ipv_micromission_id", 1000951).get("ad_user_id").getAsInt());
        assertBackToList(details);
    }

    @Test
    public void aMissionDeletedMeanwhileShowsTheRemovalDialog() {
        MicromissionsDetailsActivity details = openDetails("5002");
        // The mission is removed directly in the backend; with no click from the test, the open
        // details screen must notice the removal and show the removal dialog.
        MissionsApi.cancel(backend.state(), 1000951);

        waitFor(() -> "Assegnazione Rimossa!".equals(dialogTitle()));
        assertNull(backend.state().find("missions", "m_udc_id", 5002));
    }

    @Test
    public void forceCompleteNeedsASupervisorPin() {
        MicromissionsDetailsActivity details = openDetails("5003");
        details.findViewById(R.id.toggle_fab).performClick();

        Dialog pin = forceCompleteDialog(details);
        pin.findViewById(R.id.dialog_confirm_button).performClick();
        // The empty check runs before the numeric check, and "12a" fails only the second.
        assertEquals(details.getString(R.string.dialog_force_complete_mission_empty_pin_error), ShadowToast.getTextOfLatestToast());
        ((TextView) pin.findViewById(R.id.dialog_force_complete_mission_editText)).setText("12a");
        pin.findViewById(R.id.dialog_confirm_button).performClick();
        assertEquals(details.getString(R.string.dialog_force_complete_mission_nfe_pin_error), ShadowToast.getTextOfLatestToast());
        ((TextView) pin.findViewById(R.id.dialog_force_complete_mission_editText)).setText("1234");
        pin.findViewById(R.id.dialog_confirm_button).performClick();
        // PIN 1234 parses as a number but is rejected by the backend as not a supervisor's, and
        // the dialog closes, so a new one is opened below.
        waitFor(() -> "PIN non valido: serve il PIN di un responsabile".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(pin.isShowing());

        pin = forceCompleteDialog(details);
        ((TextView) pin.findViewById(R.id.dialog_force_complete_mission_editText)).setText("5678");
        // PIN 5678 is accepted; the backend then stores mission state "T" for mission 1000953.
        pin.findViewById(R.id.dialog_confirm_button).performClick();

        waitFor(() -> "Missione completata forzatamente (lucia)".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> "Missione Completata!".equals(dialogTitle()));
        assertEquals("T", backend.state().find("missions", "ipv_micromission_id", 1000953).get("mim_mission_state").getAsString());
    }

    @Test
    public void changingTheDepositLocatorOfAFailedDepositLetsTheMachineFinishThere() {
        MicromissionsDetailsActivity details = openDetails("5003");
        details.findViewById(R.id.toggle_fab).performClick();
        details.findViewById(R.id.launch_button).performClick();
        waitFor(() -> "Errore".equals(text(details, R.id.textViewDepositStatus)));
        // Launching 5003 fails at the deposit step because its bay locator is occupied by UDC
        // 5005; this error state is what enables change locator and relaunch.
        assertEquals("Ubicazione 06-BAIA-IN occupata dalla UDC 5005", text(details, R.id.textViewDepositErrorDesc));
        assertVisible(details, true, R.id.change_locator_button, R.id.relaunch_button);

        details.findViewById(R.id.change_locator_button).performClick();
        Dialog change = ShadowDialog.getLatestDialog();
        ((TextView) change.findViewById(R.id.dialog_change_locator_edittext)).setText(" 06-toy-03-01 ");
        ((CheckBox) change.findViewById(R.id.checkbox_tmp_not_available)).setChecked(true);
        change.findViewById(R.id.dialog_confirm_button).performClick();

        waitFor(() -> "Ubicazione di deposito cambiata in 06-TOY-03-01".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> "Missione Completata!".equals(dialogTitle()));
        assertEquals("06-TOY-03-01", text(details, R.id.textViewDepositLocator));
        assertNotNull(backend.state().find("unavailableLocators", "m_locator_id", 1000600));
    }

    // endregion

    // region rules and error paths

    @Test
    public void noOpenMissionShowsTheNoMissionText() {
        // Every mission row is cleared under the state's monitor before the list is opened, so the
        // list's first load finds none.
        synchronized (backend.state()) {
            backend.state().table("missions").asList().clear();
        }
        MicromissionsListActivity list = openList();
        assertEquals(View.VISIBLE, list.findViewById(R.id.textViewNoMissionAvailable).getVisibility());
        assertEquals(0, ((ViewGroup) list.findViewById(R.id.listViewMissions)).getChildCount());
    }

    @Test
    public void assigningAMissionAnotherUserTookMeanwhileShowsTheReason() throws Exception {
        MicromissionsListActivity list = openList();
        // A second user logs in over HTTP with PIN 5678, and that token assigns mission 1000951
        // first, so the UI's later assignment must fail with a toast naming that user and start no
        // activity.
        String lucia = new JSONObject(TestSupport.post("authentication/login", "{\"pin\":\"5678\"}", null)).getString("token");
        TestSupport.post("assignmissions", "{\"ipv_micromission_id\":1000951,\"mim_machine\":\"TOY_1\"}", lucia);

        card(list, "5002").findViewById(R.id.cardViewMicromission).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();

        waitFor(() -> "Missione già assegnata a lucia".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(list).peekNextStartedActivity());
    }

    // endregion

    // region helpers

    /** Home, warehouse 06, the automatic-warehouse button: the list as it opens, with its socket connected. */
    private MicromissionsListActivity openList() {
        HomepageActivity home = TestSupport.syncedHome();
        // The home screen fills its warehouse cards after the sync, so the card titled "06" is
        // awaited before it is clicked.
        waitFor(() -> find(home.getWindow().getDecorView(), R.id.card_menu_title, "06") != null);
        View card = find(home.getWindow().getDecorView(), R.id.card_menu_title, "06");
        while (!card.hasOnClickListeners()) card = (View) card.getParent();
        card.performClick();
        home.findViewById(R.id.config_button).performClick();
        // The automatic-warehouse button must be visible after the config button is pressed, or
        // its click would start nothing.
        assertEquals(View.VISIBLE, home.findViewById(R.id.toyota_button).getVisibility());
        home.findViewById(R.id.toyota_button).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(MicromissionsListActivity.class.getName(), next.getComponent().getClassName());

        // The connections are snapshotted before the list is built, so the wait below ends only
        // once a connection absent from the snapshot exists and loading has finished.
        Set<Object> sockets = new HashSet<>(backend.socket().getConnections());
        MicromissionsListActivity list = Robolectric.buildActivity(MicromissionsListActivity.class, next).setup().get();
        waitFor(() -> list.findViewById(R.id.activity_home_background_progress_bar).getVisibility() == View.GONE
                && !sockets.containsAll(backend.socket().getConnections()));
        return list;
    }

    /** The list, the card of this UDC assigned to the user: the details screen it opens, with its socket connected. */
    private MicromissionsDetailsActivity openDetails(String udc) {
        MicromissionsListActivity list = openList();
        card(list, udc).findViewById(R.id.cardViewMicromission).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The assign dialog is confirmed with its default machine selection; idling first lets
        // pending main-thread work settle before the click.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_button).performClick();
        waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);

        Set<Object> sockets = new HashSet<>(backend.socket().getConnections());
        // getNextStartedActivity consumes the intent, so the list's queue is empty afterwards.
        MicromissionsDetailsActivity details = Robolectric.buildActivity(MicromissionsDetailsActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        waitFor(() -> !sockets.containsAll(backend.socket().getConnections()));
        return details;
    }

    private static Dialog forceCompleteDialog(MicromissionsDetailsActivity details) {
        // Callers must have toggled the action menu first, as forceCompleteNeedsASupervisorPin
        // does.
        details.findViewById(R.id.force_complete_button).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** OK on the dialog closes the details and opens a new list. */
    private static void assertBackToList(Activity details) {
        // Clicking the positive button of the latest alert dialog and then idling lets the details
        // screen finish and start a fresh list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(details.isFinishing());
        assertEquals(MicromissionsListActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }

    private static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert dialog exists or the latest one is hidden, so title waits
        // only match a dialog that is actually showing.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    /**
     * Returns the first row whose UDC text equals udc, or null if there is none; waitFor
     * conditions use the null result to keep waiting.
     */
    private static View card(MicromissionsListActivity list, String udc) {
        ViewGroup rows = list.findViewById(R.id.listViewMissions);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (udc.equals(text(rows.getChildAt(i), R.id.textViewMissionUdC))) return rows.getChildAt(i);
        }
        return null;
    }

    /**
     * Depth-first search in child order, returning the first TextView with both this id and
     * exactly this text.
     */
    private static View find(View view, int id, String text) {
        if (view.getId() == id && view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void assertVisible(Activity activity, boolean visible, int... ids) {
        for (int id : ids) {
            // The failure message is the view's resource entry name, so a failed check names the
            // button; hidden is checked as GONE, not INVISIBLE.
            assertEquals(activity.getResources().getResourceEntryName(id), visible ? View.VISIBLE : View.GONE, activity.findViewById(id).getVisibility());
        }
    }

    // endregion
}
