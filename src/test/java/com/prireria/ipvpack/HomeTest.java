/*
 * Checks Home under Robolectric: the warehouse list, the operation and fast-movement cards shown
 * for a chosen warehouse, and the config buttons. It also checks a refresh that fills the app's
 * local SQLite database ADESUITE, read back here with plain queries. Other tests follow a newer
 * app version from the update prompt, through the install-sources and storage permissions, to the
 * DownloadManager request and the installer intent, and cover logout, an ended token and the back
 * prompt. Back-end data is changed under the state's lock.
 */
package com.prireria.ipvpack;

import static com.prireria.ipvpack.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.prireria.ipvpack.Activities.HomepageActivity;
import com.prireria.ipvpack.Activities.LoginActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Rule
    public final TestSupport.StandIn backend = new TestSupport.StandIn();

    /** The cards on Home: a warehouse's name, or an operation's title and its count when shown. */
    private static List<String> cards(HomepageActivity home) {
        // Lists cards in child order, and a child with neither title id is skipped; tap uses an
        // index in this list as a child index, so it needs every child to have a title. The count
        // is appended after a space only when its view is visible, giving for example Spedizioni 2
        // or a bare 01.
        List<String> out = new ArrayList<>();
        ViewGroup menu = home.findViewById(R.id.activity_home_container);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View card = menu.getChildAt(i);
            TextView title = card.findViewById(R.id.card_menu_title);
            if (title == null) title = card.findViewById(R.id.card_menu_operation_title);
            if (title == null) continue;
            TextView number = card.findViewById(R.id.card_menu_operation_number);
            out.add(title.getText() + (number != null && number.getVisibility() == View.VISIBLE ? " " + number.getText() : ""));
        }
        return out;
    }

    private static void tap(HomepageActivity home, String card) {
        // Waits until the card is present, then clicks the menu child at the same index.
        waitFor(() -> cards(home).contains(card));
        ViewGroup menu = home.findViewById(R.id.activity_home_container);
        menu.getChildAt(cards(home).indexOf(card)).performClick();
    }

    private static String title(HomepageActivity home) {
        return ((TextView) home.findViewById(R.id.activity_home_bottom_app_bar_title)).getText().toString();
    }

    private static boolean shown(HomepageActivity home, int id) {
        return home.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String token(Context ctx) {
        // Reads the saved token from the MY_APP preferences; it is null once logout or an expired
        // token has cleared it.
        return ctx.getSharedPreferences("MY_APP", Context.MODE_PRIVATE).getString(ctx.getString(R.string.preferences_key_token), null);
    }

    /** One column of a query on the app's local database. */
    private static List<String> local(Context ctx, String sql) {
        // Opens ADESUITE read-only and collects the first column of each row as text;
        // try-with-resources closes the cursor and the database even when the query fails.
        List<String> out = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(ctx.getDatabasePath("ADESUITE").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    @Test
    public void choosingAWarehouseListsItsOperationsWithOpenDocumentsThenItsFastMovements() {
        HomepageActivity home = TestSupport.syncedHome();
        // A fresh sync shows no alert, so no update prompt appears while the version is unchanged.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList("01", "03", "06"), cards(home));
        assertTrue(shown(home, R.id.warehouse_text));

        tap(home, "01");
        // Tapping 01 swaps in four operations with their open-document counts, then the two fast
        // movements without counts, and the bar title becomes the warehouse and the user.
        waitFor(() -> cards(home).size() == 6);
        assertEquals("01 - mario", title(home));
        assertFalse(shown(home, R.id.warehouse_text));
        assertEquals(Arrays.asList("Spedizioni 2", "Ricevimenti 1", "Movimenti interni 1", "Inventario 1",
                "CARICO06 01<-->06", "TRASF01-03 01<-->03"), cards(home));
    }

    @Test
    public void configShowsChangeAndRefreshAndTheAutomaticButtonOnlyForAnAutomaticWarehouse() {
        HomepageActivity home = TestSupport.syncedHome();
        tap(home, "03");
        // Warehouse 03 has no documents, yet the operation still shows, with 0.
        waitFor(() -> cards(home).contains("Spedizioni 0"));
        // Config toggles the change-warehouse and refresh buttons, while the automatic-warehouse
        // button stays hidden for 03.
        home.findViewById(R.id.config_button).performClick();
        assertTrue(shown(home, R.id.warehouse_button) && shown(home, R.id.refresh_button));
        assertFalse(shown(home, R.id.toyota_button));
        home.findViewById(R.id.config_button).performClick();
        assertFalse(shown(home, R.id.warehouse_button) || shown(home, R.id.refresh_button));

        home.findViewById(R.id.config_button).performClick();
        // Change warehouse returns to the warehouse list, and the title drops back to the user
        // alone.
        home.findViewById(R.id.warehouse_button).performClick();
        waitFor(() -> cards(home).equals(Arrays.asList("01", "03", "06")));
        assertEquals("mario", title(home));
        assertTrue(shown(home, R.id.warehouse_text));

        tap(home, "06");
        waitFor(() -> cards(home).contains("Inventario 0"));
        home.findViewById(R.id.config_button).performClick();
        // 06 is the warehouse synced with IS_AUTOMATIC_WAREHOUSE 1, so its config shows
        // toyota_button.
        assertTrue(shown(home, R.id.toyota_button));
    }

    @Test
    public void refreshSyncsEveryTableAndARefusedSyncShowsItsErrorWhileTheChainGoesOn() {
        // The lot sync is refused before the first sync: its error is toasted with status and
        // reason, M_LOT stays empty and M_ATTRIBUTE still fills, so one refused call does not stop
        // the others.
        backend.state().refuse("syncalllot", "Lotti non disponibili");
        HomepageActivity home = TestSupport.syncedHome();
        assertTrue(ShadowToast.showedToast("status code: 500, reason phrase: Lotti non disponibili"));
        assertEquals(Arrays.asList(), local(home, "SELECT NAME FROM M_LOT"));
        assertEquals(Arrays.asList("Colore", "Pallet", "Stato"), local(home, "SELECT NAME FROM M_ATTRIBUTE ORDER BY NAME"));

        // After accepting again, the toasts are reset, so exactly one toast, update completed,
        // shows that the refresh raised no error.
        backend.state().accept("syncalllot");
        home.findViewById(R.id.config_button).performClick();
        ShadowToast.reset();
        home.findViewById(R.id.refresh_button).performClick();
        waitFor(() -> home.getString(R.string.activity_action_update_completed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ShadowToast.shownToastCount());

        // IFNULL turns a missing secondary unit into an empty string, which is why rows without
        // one read with two spaces, as in VIT-M6 PZ  N.
        assertEquals(Arrays.asList("1000201 VIT-M6 PZ  N FREE_QTY 1", "1000202 GRAN-PP KG SAC Y ENTIRE_LOT 25",
                        "1000203 TAPPO-30 PZ  Y PREDEF_QTY 500", "1000204 FLAC-500 PZ  N PREDEF_QTY 250",
                        "1000205 ETI-A4 PZ  N FREE_QTY 1", "1000206 MASTER-BLU KG  Y FREE_QTY 1"),
                local(home, "SELECT M_PRODUCT_ID||' '||VALUE||' '||UM||' '||IFNULL(UMSECONDARY,'')||' '||ISLOT||' '||PICKING_TYPE||' '||PREDEF_PICKING_QTY FROM M_PRODUCT ORDER BY M_PRODUCT_ID"));
        // REMAPPED_NAMES keeps aliases between # marks, and #A0101# matches the A0101 scan that
        // fills 01-A-01-01 in FastMoveTest; 01-RICEVIMENTO is warehouse 01's default locator.
        assertEquals(Arrays.asList("01-A-01-01 01 N #A0101#", "01-RICEVIMENTO 01 Y "),
                local(home, "SELECT LOCATOR||' '||WAREHOUSE||' '||ISDEFAULT||' '||IFNULL(REMAPPED_NAMES,'') FROM M_LOCATOR WHERE M_LOCATOR_ID IN (1000100, 1000101) ORDER BY LOCATOR"));
        // Every locator row in the back-end state is stored, checked by count.
        assertEquals(Arrays.asList(String.valueOf(backend.state().rows("locators").size())), local(home, "SELECT COUNT(*) FROM M_LOCATOR"));
        // Colour and automatic flag per warehouse; 06 is the only automatic one.
        assertEquals(Arrays.asList("01 #1565C0 0", "03 #2E7D32 0", "06 #EF6C00 1"),
                local(home, "SELECT NAME||' '||COLOR||' '||IS_AUTOMATIC_WAREHOUSE FROM M_WAREHOUSE ORDER BY NAME"));
        assertEquals(Arrays.asList("3 4"), local(home, "SELECT (SELECT COUNT(*) FROM C_BPARTNER)||' '||(SELECT COUNT(*) FROM C_BPARTNER_LOCATION)"));
        assertEquals(Arrays.asList("LG2401 1000202", "LG2402 1000202", "MB0007 1000206", "TP0915 1000203"),
                local(home, "SELECT NAME||' '||M_PRODUCT_ID FROM M_LOT ORDER BY NAME"));
        // Fast movements are stored under lower-case names with their from and to locator ids, for
        // example trasf01-03 from 1000100 to 1000300.
        assertEquals(Arrays.asList("carico06 1000104 1000600", "trasf01-03 1000100 1000300"),
                local(home, "SELECT NAME||' '||M_LOCATOR_ID_FROM||' '||M_LOCATOR_ID_TO FROM FAST_MOVEMENT ORDER BY NAME"));
        assertEquals(Arrays.asList("CA", "PA", "SC", "SF"), local(home, "SELECT VALUE FROM ASPETTI ORDER BY VALUE"));
        assertEquals(Arrays.asList("BL Bloccato", "OK Conforme", "QC In controllo qualità"),
                local(home, "SELECT KEYS||' '||VALUE FROM M_ATTRIBUTE_VALUE WHERE M_ATTRIBUTE_ID = 1000012 ORDER BY KEYS"));
    }

    @Test
    public void newerVersionGoesThroughBothPermissionsToTheDownloadAndTheInstaller() throws Exception {
        // Built without syncedHome; three warehouse cards show that Home has loaded, and no update
        // prompt appears while the version still matches.
        ActivityController<HomepageActivity> controller = Robolectric.buildActivity(HomepageActivity.class).setup();
        HomepageActivity home = controller.get();
        waitFor(() -> cards(home).size() == 3);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        synchronized (backend.state()) {
            // Raising the published version to 2.0.23, code 33, makes Home offer an update on its
            // next check.
            JsonObject latest = backend.state().data.getAsJsonObject("appVersion");
            latest.addProperty("versionName", "2.0.23");
            latest.addProperty("versionCode", 33);
            latest.addProperty("fileName", "ipvpack-2.0.23.apk");
        }
        // Each step leaves Home for a system screen and comes back; Home checks the version again on resume.
        controller.pause().resume();
        update(home);
        // While installs from unknown sources are not yet allowed, accepting the update first asks
        // for that permission, and its positive button opens the system setting for this package.
        Dialog install = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.installing_permission), shadowOf((AlertDialog) install).getTitle().toString());
        ((AlertDialog) install).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals("package:com.prireria.ipvpack", settings.intent.getDataString());

        // Once installs are allowed, the next accepted update asks for WRITE_EXTERNAL_STORAGE
        // instead.
        shadowOf(home.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        update(home);
        ShadowActivity.PermissionsRequest storage = shadowOf(home).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(storage.requestedPermissions));
        // Denied for good ("don't ask again"): Home does not ask again at once.
        home.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // assertSame shows that no new permission request was made after the denial.
        assertSame(storage, shadowOf(home).getLastRequestedPermission());
        shadowOf(home).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting the permission and reporting it lets the next accepted update reach the
        // download.
        home.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        controller.pause().resume();
        update(home);
        // The download is a single DownloadManager request for the file named in the version data,
        // under the /download/ path of the local back end.
        assertEquals(home.getString(R.string.downloading), ShadowToast.getTextOfLatestToast());
        DownloadManager downloads = (DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
        assertEquals("http://localhost:8088/download/ipvpack-2.0.23.apk", request.getUri().toString());

        // What the system's DownloadManager does: fetch the file to the request's destination, mark it done, then say so.
        File apk = new File(request.getDestination().getPath());
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, apk.toPath());
        }
        // Clears earlier intents so that only what the broadcasts start is seen.
        shadowOf(home).clearNextStartedActivities();
        // A completion for a different download id, the request id plus 1, starts nothing.
        home.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.getId() + 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(home).getNextStartedActivity());
        // Once the request is marked successful, the matching completion starts the installer, and
        // repeating the same broadcast starts nothing more.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        home.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.getId()));
        shadowOf(Looper.getMainLooper()).idle();
        Intent installer = shadowOf(home).getNextStartedActivity();
        home.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, request.getId()));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        Uri uri = installer.getData();
        // The installer reads the APK through the app's content provider under the download path,
        // and the bytes are the ones fetched above.
        assertEquals("content://com.prireria.ipvpack.provider/download/ipvpack-2.0.23.apk", uri.toString());
        try (InputStream file = home.getContentResolver().openInputStream(uri)) {
            assertEquals("ipvpack 2.0.23 (33)\n", new String(file.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Waits for the update dialog and presses "update". */
    private static void update(HomepageActivity home) {
        // Waits for the new_version prompt, presses its positive button, and idles the main looper
        // so that the next step is queued: a dialog, a settings screen, a permission request or
        // the download.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.new_version), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void logoutFromTheBottomSheetEndsTheSessionAndOpensLogin() {
        HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
        waitFor(() -> cards(home).size() == 3);
        ViewGroup bar = home.findViewById(R.id.activity_home_bottom_app_bar);
        // Clicking each ImageButton child of the bottom bar opens the menu sheet, which becomes
        // the latest dialog once the looper idles.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.menu_logout).performClick();

        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Logout clears the saved token and also ends the session on the back end.
        assertNull(token(home));
        assertFalse(backend.state().sessions.containsKey(backend.token()));
    }

    @Test
    public void anEndedTokenOnAHomeCallBringsTheLoginBack() throws Exception {
        // Ending the session before Home starts makes Home's first call meet an expired token, so
        // Home shows the expired-token toast, clears the token and opens Login.
        TestSupport.post("authentication/logout", "{}", backend.token());
        HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();

        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(home.getString(R.string.activity_homescreen_http_expired_token_toast_error), ShadowToast.getTextOfLatestToast());
        assertNull(token(home));
    }

    @Test
    public void backAsksBeforeGoingToTheLauncher() {
        HomepageActivity home = Robolectric.buildActivity(HomepageActivity.class).setup().get();
        // Back asks first; confirming starts the launcher's home intent and leaves Home running
        // rather than finishing.
        home.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.dialog_finish_app_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent launcher = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, launcher.getAction());
        assertTrue(launcher.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(home.isFinishing());
    }
}
