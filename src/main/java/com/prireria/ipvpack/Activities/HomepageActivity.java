/*
 * Home screen of a warehouse app. It reads the session token and user name from shared preferences
 * and loads a list of warehouses from a REST endpoint. Once a warehouse is picked, it shows the
 * server's operation types and the locally stored fast movements as cards that open other
 * activities. Every HTTP call goes through one static AsyncHttpClient whose requests run in order
 * on a single thread, and each call covers the screen with a progress overlay from onStart to
 * onFinish. onResume checks for an app update, registers the barcode and menu receivers and claims
 * the scanner, and onPause undoes these steps. Menu broadcasts open dialogs through Utils, and the
 * text fields those dialogs return are later filled from barcode scans.
 */
package com.prireria.ipvpack.Activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.prireria.ipvpack.BuildConfig;
import com.prireria.ipvpack.Classes.DBManager;
import com.prireria.ipvpack.Classes.DownloadController;
import com.prireria.ipvpack.Classes.FastMovementSyncBean;
import com.prireria.ipvpack.Classes.HttpUtils;
import com.prireria.ipvpack.Classes.IDialogLocationCallback;
import com.prireria.ipvpack.Classes.IDialogProductCallback;
import com.prireria.ipvpack.Classes.ProductScanBean;
import com.prireria.ipvpack.Classes.TypeBean;
import com.prireria.ipvpack.Classes.Utils;
import com.prireria.ipvpack.Classes.WarehouseBean;
import com.prireria.ipvpack.Classes.WmsAppBean;
import com.prireria.ipvpack.Fragments.BottomSheetNavigationFragment;
import com.prireria.ipvpack.R;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The two dialog callback interfaces tell this activity when a dialog closes. It then drops its
 * references to that dialog's input fields, so later scans stop writing into them.
 */
public class HomepageActivity extends AppCompatActivity implements IDialogLocationCallback, IDialogProductCallback {

    private static String TAG = "HomepageActivity";


    /**
     * The arguments are the library's fixNoHttpResponseException flag, set to false, and the
     * default HTTP and HTTPS ports. The client is static, so every instance of this screen and
     * every sync helper it is passed to share it. Headers and timeouts set on it apply to all
     * later requests.
     */
    private static AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

    // all requests of this screen run one after another on a single thread
    static {
        client.setThreadPool(Executors.newSingleThreadExecutor());
    }

    /**
     * Opened in onCreate on the "MY_APP" file. The token is read from it and removed from it on
     * logout or when the server reports an expired token.
     */
    private SharedPreferences preferences;
    /**
     * Actions and extras of the scanner service's intent interface. claimScanner sends the claim
     * action with a scanner, a profile and a bundle of properties, and releaseScanner sends the
     * release action.
     */
    private static final String ACTION_CLAIM_SCANNER = "com.honeywell.aidc.action.ACTION_CLAIM_SCANNER";
    private static final String ACTION_RELEASE_SCANNER = "com.honeywell.aidc.action.ACTION_RELEASE_SCANNER";
    private static final String EXTRA_SCANNER = "com.honeywell.aidc.extra.EXTRA_SCANNER";
    private static final String EXTRA_PROFILE = "com.honeywell.aidc.extra.EXTRA_PROFILE";
    private static final String EXTRA_PROPERTIES = "com.honeywell.aidc.extra.EXTRA_PROPERTIES";
    /**
     * The action the scanner service is told to use for scan broadcasts. onResume registers
     * barcodeDataReceiver for it, and the receiver checks it again before reading any data.
     */
    private static final String ACTION_BARCODE_DATA = "com.honeywell.sample.action.BARCODE_DATA";

    /**
     * Activity context for use inside anonymous callbacks, where "this" is the callback. It is set
     * at the start of setUpInterface, so no request may start before that call in onCreate.
     */
    private Context _self;
    private BottomAppBar bottomAppBar;
    /**
     * Built by initMenuListener. It is registered in onResume and unregistered in onPause, so it
     * only gets menu clicks while the screen is in the foreground.
     */
    private BroadcastReceiver menuReceiver;

    /**
     * Holds the warehouse or operation cards. It is rebuilt whenever the list changes.
     */
    private LinearLayout menuContainer;
    private LinearLayout backgroundProgressLayout;
    private ProgressBar progressBar;
    /**
     * Made clickable and focusable while a request runs, so it takes the touches meant for the
     * views under the overlay.
     */
    private RelativeLayout relativeBackgroundLayout;
    private MaterialTextView usernameText;
    private TextView warehouseText;
    private FloatingActionButton selectWarehouseButton;

    private Gson gson;
    private String token;
    private String userName;

    /**
     * Null until a warehouse card is tapped. onResume reloads that warehouse's operations, and the
     * menu and config handlers read it.
     */
    private Integer warehouseId;
    private Boolean filter;

    /**
     * Input fields of the dialogs opened from the menu. barcodeDataReceiver writes a scan into
     * whichever of these is non-null, and the dismiss callbacks set them back to null.
     */
    private TextInputEditText locator_util;
    private AutoCompleteTextView product_util;
    private AutoCompleteTextView productlot_util;
    private AutoCompleteTextView productlocator_util;
    private AutoCompleteTextView udc_util;
    private DBManager myDb;

    /**
     * Kept across calls so that the update check, which runs on every onResume, reuses one dialog
     * instead of stacking new ones.
     */
    AlertDialog alertUpdateApp;
    /**
     * Request codes that tell the results of the storage permission request and the
     * unknown-sources settings screen apart.
     */
    private final int REQUEST_CODE_WRITE_STORAGE = 1;
    private final int REQUEST_CODE_INSTALL_UNKNOWN_SOURCE = 2;
    /**
     * Defaults that a successful update check replaces with the server's values before installAPK
     * reads them.
     */
    private String updateUrl = "https://test.example/ipvpack198.apk";
    private String fileName = "ipvpack198.apk";

    // asks the Honeywell data collection service to deliver scans as broadcasts
    private void claimScanner() {
        // DPR_DATA_INTENT set to true makes the service send each scan as a broadcast with the
        // action ACTION_BARCODE_DATA, which barcodeDataReceiver listens for.
        Bundle properties = new Bundle();
        properties.putBoolean("DPR_DATA_INTENT", true);
        properties.putString("DPR_DATA_INTENT_ACTION", ACTION_BARCODE_DATA);
        sendBroadcast(new Intent(ACTION_CLAIM_SCANNER)
                .setPackage("com.intermec.datacollectionservice")
                .putExtra(EXTRA_SCANNER, "dcs.scanner.imager")
                .putExtra(EXTRA_PROFILE, "MyProfile1")
                .putExtra(EXTRA_PROPERTIES, properties));
    }

    private void releaseScanner() {

        // Paired with claimScanner in onPause, so the scanner is given back whenever this screen
        // leaves the foreground.
        sendBroadcast(new Intent(ACTION_RELEASE_SCANNER).setPackage("com.intermec.datacollectionservice"));
    }


    /**
     * The content view must be set before setUpInterface looks up views. setUpBottomAppBar writes
     * to usernameText, which setUpInterface finds first. initMenuListener must run before the
     * first onResume, or onResume's null check skips registering the menu receiver.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Timeouts are set on the shared static client, so they also apply to requests started by
        // other screens that use it.
        client.setTimeout(getResources().getInteger(R.integer.timeout));
        client.setConnectTimeout(getResources().getInteger(R.integer.timeout));
        setContentView(R.layout.activity_home);

        gson = new Gson();
        preferences = getSharedPreferences("MY_APP", MODE_PRIVATE);
        // Both values default to an empty string when missing from preferences.
        token = preferences.getString(getString(R.string.preferences_key_token), "");
        userName = preferences.getString(getString(R.string.preferences_key_userName), "");

        setUpInterface();
        setUpBottomAppBar();
        initMenuListener();

        HttpUtils.initDBManager(getApplicationContext());
    }

    @Override
    public void onPause() {
        super.onPause();
        // The menu receiver is unregistered only if it exists, matching the null check in
        // onResume. The barcode receiver is always registered in onResume, so it is always
        // unregistered here.
        if(menuReceiver != null)
            unregisterReceiver(menuReceiver);
        unregisterReceiver(barcodeDataReceiver);
        releaseScanner();
    }

    /**
     * Runs on first start and after returning from any activity this screen opened. Each time it
     * checks for an update, listens for scans and menu clicks again, and reloads the chosen
     * warehouse's operation cards so their counts are current.
     */
    @Override
    public void onResume() {
        super.onResume();
        checkAppUpdate();
        registerReceiver(barcodeDataReceiver, new IntentFilter(ACTION_BARCODE_DATA));
        claimScanner();

        if(menuReceiver != null)
            registerReceiver(menuReceiver, new IntentFilter(getString(R.string.broadcast_intent_menu_click)));

        if(warehouseId != null) {
            // selectWarehouse reads only the warehouse id from its argument, so a bean holding
            // just the id is enough to reload the cards.
            WarehouseBean warehouseBean = new WarehouseBean();
            warehouseBean.setWarehouseId(warehouseId);
            selectWarehouse(warehouseBean);
        }
        // The config-menu buttons start hidden on every resume, and the config button shows them
        // again.
        findViewById(R.id.warehouse_button).setVisibility(View.GONE);
        findViewById(R.id.refresh_button).setVisibility(View.GONE);
    }

    /**
     * Posts this build's versionName and versionCode as JSON. A WmsAppBean whose isUpdated is
     * false supplies the download URL and file name and triggers the update dialog. Errors while
     * building the request are only printed.
     */
    private void checkAppUpdate(){
        try {
            JSONObject json = new JSONObject();
            json.accumulate("versionName", BuildConfig.VERSION_NAME);
            json.accumulate("versionCode", BuildConfig.VERSION_CODE);
            StringEntity params = new StringEntity(json.toString(),"UTF-8");
            params.setContentType("application/json");
            // Headers are added to the shared client, not to this single request.
            HomepageActivity.client.addHeader("Authorization", "Bearer " + token);
            HomepageActivity.client.addHeader("Content-Type", "application/json; charset=utf-8");
            client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/checkupdatewmsapp", params, RequestParams.APPLICATION_JSON, new AsyncHttpResponseHandler(){

                @Override
                public void onStart() {
                    relativeBackgroundLayout.setClickable(true);
                    relativeBackgroundLayout.setFocusable(true);

                    progressBar.setVisibility(View.VISIBLE);
                    backgroundProgressLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFinish() {
                    relativeBackgroundLayout.setClickable(false);
                    relativeBackgroundLayout.setFocusable(false);

                    progressBar.setVisibility(View.GONE);
                    backgroundProgressLayout.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        Gson gson = new Gson();
                        String body = new String(responseBody);
                        JSONObject response = new JSONObject(body);

                        WmsAppBean wmsAppBean = gson.fromJson(body, WmsAppBean.class);

                        if(!wmsAppBean.isUpdated()){

                            // Stored in fields and not passed on, because installAPK reads them
                            // only after the user has gone through the dialogs and permission
                            // steps.
                            updateUrl = wmsAppBean.getUpdateUrl();
                            fileName = wmsAppBean.getFileName();
                            updateApp();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toasty.error(_self, R.string.activity_login_empty_response_toast_error, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // When the server sent a body, an expired-token status sends the user back to
                    // login and any other status shows the error message. Without a body, only the
                    // default and timeout status codes show a toast, and all other statuses are
                    // silently ignored.
                    if (responseBody != null) {
                        try {
                            String body = new String(responseBody);
                            Log.e(TAG, "onFailure status: " + statusCode + " body: " + body);
                            if (statusCode == getResources().getInteger(R.integer.error_http_expired_token)){
                                Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                                // The stored token is removed so the login screen starts without
                                // the expired session.
                                preferences.edit().remove(getString(R.string.preferences_key_token)).apply();
                                Intent restartMyIntent = new Intent(getApplicationContext(), LoginActivity.class);
                                // The clear-task flags wipe the back stack, so Back from the login
                                // screen cannot return to this screen.
                                restartMyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(restartMyIntent);
                            } else {
                                Toasty.error(_self, error.getMessage()).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            if (statusCode == getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == getResources().getInteger(R.integer.error_http_timeout_status_code))
                                Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


/**
 * Shows a dialog that cannot be cancelled and has only an update button, which starts the
 * permission chain. The dialog is created once and shown again only if it is not already showing,
 * so repeated calls never stack dialogs. The first dialog's listener is reused, which still works
 * because the install step reads updateUrl and fileName at the time of the click.
 */
private void updateApp(){

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        dialogBuilder.setTitle(getResources().getString(R.string.new_version));
        dialogBuilder.setMessage(getResources().getString(R.string.new_version_description));
        dialogBuilder.setCancelable(false);

        dialogBuilder.setPositiveButton(getResources().getString(R.string.update), new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {

        dialog.dismiss();
        checkUnknownSourcePermission();
        }

        });

        if(alertUpdateApp == null) {
        alertUpdateApp = dialogBuilder.create();
        alertUpdateApp.show();
        }else if(!alertUpdateApp.isShowing()) {
        alertUpdateApp.show();
        }
        }

    /**
     * From Android 8.0 (API 26), installing packages needs a per-app permission. If it is missing,
     * a dialog sends the user to this app's unknown-sources settings page. If it is granted, or on
     * older versions where it does not exist, the chain moves on to the storage permission.
     */
    private void checkUnknownSourcePermission(){

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!getPackageManager().canRequestPackageInstalls()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(getResources().getString(R.string.installing_permission));
                builder.setMessage(getResources().getString(R.string.grant_installing_permission));
                builder.setCancelable(false);
                builder.setPositiveButton(getResources().getString(R.string.s_continue), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivityForResult(
                                new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                                        .setData(Uri.parse(String.format("package:%s", getPackageName()))),
                                REQUEST_CODE_INSTALL_UNKNOWN_SOURCE);
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } else
                checkStoragePermission();
        }
        else
            checkStoragePermission();
    }

    /**
     * If write access is already granted, the download starts at once. Otherwise the system dialog
     * opens and its answer arrives in onRequestPermissionsResult.
     */
    private void checkStoragePermission(){
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_CODE_WRITE_STORAGE);
        else{
            installAPK();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request is repeated only when it was denied or cancelled (empty results) and the
        // system still allows a rationale. Once the user picks "don't ask again",
        // shouldShowRequestPermissionRationale returns false and no request is made again.
        if(requestCode == REQUEST_CODE_WRITE_STORAGE && (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                && shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            checkStoragePermission();
        if(requestCode == REQUEST_CODE_INSTALL_UNKNOWN_SOURCE && grantResults.length > 0){
            int result = grantResults[0];
        }
    }

/**
 * Starts a download only when updateUrl is non-blank. A null or whitespace-only URL from the
 * server therefore does nothing. Any exception from DownloadController is printed and swallowed.
 */
private void installAPK(){
        try{
        if(updateUrl != null && !updateUrl.trim().isEmpty()){
        DownloadController downloadController = new DownloadController(getApplicationContext(), updateUrl, fileName);
        downloadController.startDownload();
        }
        }catch (Exception e){
        e.printStackTrace();
        }
        }


    private Uri uriFromFile(Context context, File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return  FileProvider.getUriForFile(context, "com.prireria.ipvpack.provider",file);
        return Uri.fromFile(file);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back does not finish this activity. After the user confirms, the device's home screen is
     * brought to the front, so this screen stays in the task. Cancel leaves everything as it was,
     * because the default back behaviour is never called.
     */
    @Override
    public void onBackPressed(){
        new AlertDialog.Builder(_self)
                .setTitle(getResources().getString(R.string.dialog_finish_app_title))
                .setMessage(getResources().getString(R.string.dialog_finish_app_text))
                .setPositiveButton(getResources().getString(R.string.dialog_generic_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Log.e(TAG, "CLICKETE on Positive");
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startMain);
                    }
                })
                .setNegativeButton(getResources().getString(R.string.dialog_generic_cancel), null)
                .show();
    }

    /*****************************************************
     * Private methods region
     ***************************************************/
    private void setUpInterface(){
        // Must be set first, because loadWarehouse and every listener below use _self as their
        // context.
        _self = this;
        selectWarehouseButton = findViewById(R.id.warehouse_button);
        usernameText = findViewById(R.id.activity_home_bottom_app_bar_title);
        menuContainer = findViewById(R.id.activity_home_container);
        progressBar = findViewById(R.id.activity_home_progress_bar);
        backgroundProgressLayout = findViewById(R.id.activity_home_background_progress_bar);
        relativeBackgroundLayout = findViewById(R.id.activity_home_background_relative_panel);
        warehouseText = findViewById(R.id.warehouse_text);
        myDb = new DBManager(_self);
        // setUpInterface runs only from onCreate, before anything assigns warehouseId. So on a new
        // instance the warehouse list is loaded and the prompt text is shown.
        if(warehouseId == null) {
            warehouseText.setVisibility(View.VISIBLE);
            loadWarehouse();
        } else
            warehouseText.setVisibility(View.GONE);

        // Goes back to choosing a warehouse. It removes the operation cards, hides the config
        // buttons, resets the title to the user name alone and requests the list again. The
        // container is cleared here because loadWarehouse only adds cards.
        selectWarehouseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuContainer.removeAllViews();
                findViewById(R.id.warehouse_button).setVisibility(View.GONE);
                findViewById(R.id.refresh_button).setVisibility(View.GONE);
                findViewById(R.id.toyota_button).setVisibility(View.GONE);
                warehouseText.setVisibility(View.VISIBLE);
                usernameText.setText(userName);
                loadWarehouse();
            }
        });

        // Hides the config buttons so they are closed on return, then opens the micromissions
        // list.
        findViewById(R.id.toyota_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                findViewById(R.id.warehouse_button).setVisibility(View.GONE);
                findViewById(R.id.refresh_button).setVisibility(View.GONE);
                findViewById(R.id.toyota_button).setVisibility(View.GONE);

                Intent myIntent = new Intent(HomepageActivity.this, MicromissionsListActivity.class);
                startActivity(myIntent);

            }
        });

        // The config button toggles the three buttons, using the warehouse button's visibility as
        // the current state. The third button appears only when a warehouse is selected and the
        // local database marks it as automatic.
        findViewById(R.id.config_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(findViewById(R.id.warehouse_button).getVisibility() == View.GONE) {
                    findViewById(R.id.warehouse_button).setVisibility(View.VISIBLE);
                    findViewById(R.id.refresh_button).setVisibility(View.VISIBLE);
                    findViewById(R.id.toyota_button).setVisibility((warehouseId != null && myDb.isAutomaticWarehouse(warehouseId)) ? View.VISIBLE: View.GONE);
                }
                else {
                    findViewById(R.id.warehouse_button).setVisibility(View.GONE);
                    findViewById(R.id.refresh_button).setVisibility(View.GONE);
                    findViewById(R.id.toyota_button).setVisibility(View.GONE);
                }

            }
        });

        // Runs a full data sync with the overlay shown by hand, since no request handler of this
        // class controls it here.
        findViewById(R.id.refresh_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                findViewById(R.id.warehouse_button).setVisibility(View.GONE);
                findViewById(R.id.refresh_button).setVisibility(View.GONE);
                findViewById(R.id.toyota_button).setVisibility(View.GONE);

                relativeBackgroundLayout.setClickable(true);
                relativeBackgroundLayout.setFocusable(true);

                progressBar.setVisibility(View.VISIBLE);
                backgroundProgressLayout.setVisibility(View.VISIBLE);

                // Each sync step starts the next one from its completion callback, so the steps
                // run one at a time in this order: product, locator, warehouse, bpartner,
                // bpartnerlocation, lot, fastmovement, Aspetti, attribute. The innermost callback
                // hides the overlay and shows the completion toast.
                HttpUtils.syncproduct(client, token, getApplicationContext(), () -> HttpUtils.synclocator(client, token, getApplicationContext(), () -> HttpUtils.syncwarehouse(client, token, getApplicationContext(), () -> HttpUtils.syncbpartner(client, token, getApplicationContext(), () -> HttpUtils.syncbpartnerlocation(client, token, getApplicationContext(), () -> HttpUtils.syncLot(client, token, getApplicationContext(), () -> HttpUtils.syncallfastmovement(client, token, getApplicationContext(), () -> HttpUtils.syncAspetti(client, token, getApplicationContext(), () -> HttpUtils.syncattribute(client, token, getApplicationContext(), () -> {
                    relativeBackgroundLayout.setClickable(false);
                    relativeBackgroundLayout.setFocusable(false);

                    progressBar.setVisibility(View.GONE);
                    backgroundProgressLayout.setVisibility(View.GONE);
                    Toasty.info(getApplicationContext(), _self.getString(R.string.activity_action_update_completed)).show();
                })))))))));
            }
        });

        // The three config buttons start hidden, and only the config button shows them.
        findViewById(R.id.warehouse_button).setVisibility(View.GONE);
        findViewById(R.id.refresh_button).setVisibility(View.GONE);
        findViewById(R.id.toyota_button).setVisibility(View.GONE);
    }

    private void setUpBottomAppBar(){
        bottomAppBar = findViewById(R.id.activity_home_bottom_app_bar);
        // Making the bottom bar the action bar routes its menu and navigation through the
        // activity's action bar methods.
        setSupportActionBar(bottomAppBar);
        if(userName != null) usernameText.setText(userName);
        bottomAppBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "navigation");
                // The navigation icon opens the bottom-sheet navigation menu.
                BottomSheetNavigationFragment.newInstance().show(getSupportFragmentManager(), "Bottom Sheet Dialog Fragment");
            }
        });
    }

    /**
     * Gets the warehouse list for this token and turns each JSON array element into a tappable
     * card. Cards are added after whatever the container already holds, so callers must clear it
     * first when needed.
     */
    private void loadWarehouse(){
        client.addHeader("Authorization", "Bearer " + token);
        client.addHeader("Content-Type", "application/json; charset=utf-8");
        client.get(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/warehouselist", new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                relativeBackgroundLayout.setClickable(true);
                relativeBackgroundLayout.setFocusable(true);

                progressBar.setVisibility(View.VISIBLE);
                backgroundProgressLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinish() {
                relativeBackgroundLayout.setClickable(false);
                relativeBackgroundLayout.setFocusable(false);

                progressBar.setVisibility(View.GONE);
                backgroundProgressLayout.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    Gson gson = new Gson();
                    String body = new String(responseBody);
                    JSONArray response = new JSONArray(body);
                    for (int i = 0; i < response.length(); i++) {
                        // Each element is converted back to a string and mapped to a
                        // WarehouseBean. Any element that fails to map stops the loop through the
                        // catch block, leaving the cards built so far.
                        final WarehouseBean warehouseBean = new Gson().fromJson(response.get(i).toString(), WarehouseBean.class);
                        LinearLayout convertView = (LinearLayout) LayoutInflater.from(_self).inflate(R.layout.card_warehouse_item, null);

                        // The card height and the margin on all four sides come from dimension
                        // resources, which are converted to whole pixels.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.card_menu_home_item_height));

                        int margin = (int) getResources().getDimension(R.dimen.card_menu_item_margin);
                        params.setMargins(margin, margin, margin, margin);
                        convertView.setLayoutParams(params);

                        // Tapping a card hides the prompt, loads that warehouse's operations,
                        // stores its id for onResume and the menus, and sets the title to "value -
                        // user name".
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                warehouseText.setVisibility(View.GONE);
                                selectWarehouseButton.setEnabled(true);
                                selectWarehouse(warehouseBean);
                                warehouseId = warehouseBean.getWarehouseId();
                                usernameText.setText(warehouseBean.getValue() + " - " + userName);
                            }
                        });

                        MaterialTextView titleCard = convertView.findViewById(R.id.card_menu_title);
                        titleCard.setText(warehouseBean.getValue());

                        menuContainer.addView(convertView);
                    }
                    // An empty card with the same height and margins ends the list, leaving blank
                    // space below the last warehouse. Its minimum height of 65 is in pixels.
                    final LinearLayout dummyCard = new LinearLayout(_self);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.card_menu_home_item_height));

                    int margin = (int) getResources().getDimension(R.dimen.card_menu_item_margin);
                    params.setMargins(margin, margin, margin, margin);
                    dummyCard.setLayoutParams(params);
                    dummyCard.setMinimumHeight(65);
                    menuContainer.addView(dummyCard);

                } catch (Exception e) {
                    e.printStackTrace();
                    Toasty.error(_self, R.string.activity_login_empty_response_toast_error, Toast.LENGTH_LONG).show();
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (responseBody != null) {
                    try {
                        String body = new String(responseBody);
                        Log.e(TAG, "onFailure status: " + statusCode + " body: " + body);
                        if (statusCode == getResources().getInteger(R.integer.error_http_expired_token)){
                            Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                            preferences.edit().remove(getString(R.string.preferences_key_token)).apply();
                            Intent restartMyIntent = new Intent(getApplicationContext(), LoginActivity.class);
                            restartMyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(restartMyIntent);
                        }
                        else if (error.getMessage() != null && !error.getMessage().isEmpty())
                            Toasty.error(_self, error.getMessage()).show();
                        else
                            Toasty.info(_self, R.string.activity_login_unknown_toast_error, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        if (statusCode == getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == getResources().getInteger(R.integer.error_http_timeout_status_code))
                            Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });

    }

    /**
     * Clears the container at once, then posts the warehouse id to typeList. Server operation
     * cards come first, then fast-movement cards from the local database, then a spacer. The local
     * cards are added only inside onSuccess, so a failed request shows neither kind.
     */
    private void selectWarehouse(final WarehouseBean warehouse) {
        menuContainer.removeAllViews();
        int margin = (int) getResources().getDimension(R.dimen.card_menu_item_margin);
        try {
            JSONObject json = new JSONObject();
            json.accumulate("warehouseId", warehouse.getWarehouseId());
            StringEntity params = new StringEntity(json.toString(),"UTF-8");
            params.setContentType("application/json");
            HomepageActivity.client.addHeader("Authorization", "Bearer " + token);
            HomepageActivity.client.addHeader("Content-Type", "application/json; charset=utf-8");
            client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/typeList", params, RequestParams.APPLICATION_JSON, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    relativeBackgroundLayout.setClickable(true);
                    relativeBackgroundLayout.setFocusable(true);

                    progressBar.setVisibility(View.VISIBLE);
                    backgroundProgressLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFinish() {
                    relativeBackgroundLayout.setClickable(false);
                    relativeBackgroundLayout.setFocusable(false);

                    progressBar.setVisibility(View.GONE);
                    backgroundProgressLayout.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        Gson gson = new Gson();
                        String body = new String(responseBody);
                        JSONArray response = new JSONArray(body);
                        for (int i = 0; i < response.length(); i++) {
                            // Each element is mapped to a TypeBean. Its name is the card title and
                            // its operation count is the number shown on the card.
                            final TypeBean typeBean = new Gson().fromJson(response.get(i).toString(), TypeBean.class);
                            ConstraintLayout convertView = (ConstraintLayout) LayoutInflater.from(_self).inflate(R.layout.card_menu_operation, null);

                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.card_menu_home_item_height));
                            params.setMargins(margin, margin, margin, margin);
                            convertView.setLayoutParams(params);

                            convertView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(getApplicationContext(), ActionActivity.class);
                                    // ActionActivity gets item id 0, the warehouse id and the
                                    // warehouse and type as Gson JSON, so it can rebuild the beans
                                    // on its side.
                                    intent.putExtra(getString(R.string.extra_intent_item_id), 0);
                                    intent.putExtra(getString(R.string.extra_intent_warehouse_id), typeBean.getWarehouse().getWarehouseId());
                                    intent.putExtra(getString(R.string.extra_intent_warehouse), new Gson().toJson(typeBean.getWarehouse(), WarehouseBean.class));
                                    intent.putExtra(getString(R.string.extra_intent_type), new Gson().toJson(typeBean, TypeBean.class));
                                    intent.putExtra("filter", filter);
                                    startActivity(intent);
                                }
                            });

                            MaterialTextView titleCard = convertView.findViewById(R.id.card_menu_operation_title);
                            titleCard.setText(typeBean.getName());

                            MaterialTextView numberOperationTextView = convertView.findViewById(R.id.card_menu_operation_number);
                            numberOperationTextView.setText(typeBean.getNumberOperation().toString());

                            menuContainer.addView(convertView);
                        }
                        // Local fast movements are looked up by the warehouse id as a string. For
                        // example, id 12 is queried as "12".
                        for (final FastMovementSyncBean fastmovement : myDb.listfastmovement(warehouse.getWarehouseId() + "")) {
                            final WarehouseBean warehouseBeanF = new WarehouseBean();
                            final TypeBean typeBeanF = new TypeBean();
                            // The title joins the upper-cased name with both warehouse names. For
                            // example, name "move", from "A" and to "B" give "MOVE A<-->B".
                            // typeBeanF only supplies this title, and the click passes the
                            // FastMovementSyncBean itself.
                            typeBeanF.setName(fastmovement.getName().toUpperCase() + " " + fastmovement.getWarehouse_name_from() + "<-->" + fastmovement.getWarehouse_name_to());
                            typeBeanF.setValue(fastmovement.getName());
                            typeBeanF.setWarehouse(warehouseBeanF);
                            typeBeanF.setNumberOperation(0);
                            ConstraintLayout convertView = (ConstraintLayout) LayoutInflater.from(_self).inflate(R.layout.card_menu_operation, null);

                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.card_menu_home_item_height));
                            params.setMargins(margin, margin, margin, margin);
                            convertView.setLayoutParams(params);

                            convertView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(getApplicationContext(), FastMoveActivity.class);
                                    intent.putExtra(getString(R.string.extra_intent_fastmovement), new Gson().toJson(fastmovement, FastMovementSyncBean.class));
                                    startActivity(intent);
                                }
                            });

                            MaterialTextView titleCard = convertView.findViewById(R.id.card_menu_operation_title);
                            titleCard.setText(typeBeanF.getName());

                            MaterialTextView numberOperationTextView = convertView.findViewById(R.id.card_menu_operation_number);
                            // Fast-movement cards have no operation count, so the number view is
                            // hidden instead of showing the 0 set above.
                            numberOperationTextView.setVisibility(View.GONE);

                            menuContainer.addView(convertView);
                        }
                        final LinearLayout dummyCard = new LinearLayout(_self);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.card_menu_home_item_height));
                        int margin = (int) getResources().getDimension(R.dimen.card_menu_item_margin);
                        params.setMargins(margin, margin, margin, margin);
                        dummyCard.setLayoutParams(params);
                        dummyCard.setMinimumHeight(65);
                        menuContainer.addView(dummyCard);

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toasty.error(_self, R.string.activity_login_empty_response_toast_error, Toast.LENGTH_LONG).show();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if (responseBody != null) {
                        try {
                            String body = new String(responseBody);
                            Log.e(TAG, "onFailure status: " + statusCode + " body: " + body);
                            if (statusCode == getResources().getInteger(R.integer.error_http_expired_token)){
                                Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                                preferences.edit().remove(getString(R.string.preferences_key_token)).apply();
                                Intent restartMyIntent = new Intent(getApplicationContext(), LoginActivity.class);
                                restartMyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(restartMyIntent);
                            } else {
                                Toasty.error(_self, error.getMessage()).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            if (statusCode == getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == getResources().getInteger(R.integer.error_http_timeout_status_code))
                                Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dismissDialogLocation() {
        locator_util = null;
    }

    @Override
    public void dismissDialogProduct() {
        product_util = null;
        productlot_util = null;
    }

    /**
     * Builds the receiver for menu-click broadcasts. The int extra "extra" holds the id of the
     * chosen menu item, and each case opens a Utils dialog and keeps the input fields it returns.
     * The lists are read by position, for example addProductToUdc returns product, lot, locator
     * and udc in that order. A NullPointerException, such as one from a missing action or extras,
     * is caught and printed.
     */
    private void initMenuListener() {
        menuReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().matches(getString(R.string.broadcast_intent_menu_click))) {
                    try{
                        // Bundle.getInt returns 0 when the key is missing, which matches no case.
                        Integer menuItemClicked = intent.getExtras().getInt("extra");
                        switch (menuItemClicked) {
                            case R.id.menu_verify_location:
                                // Location and product checks need a chosen warehouse with a
                                // positive id and show an error toast otherwise. The other entries
                                // do not need one.
                                if(warehouseId != null && warehouseId > 0)
                                    locator_util = Utils.loadProducts(warehouseId, token, client, preferences, relativeBackgroundLayout, progressBar, backgroundProgressLayout, _self);
                                else
                                    Toasty.error(_self, R.string.activity_homescreen_empy_warehouseId_toast_error, Toast.LENGTH_LONG).show();
                                break;
                            case R.id.menu_verify_product:
                                if(warehouseId != null && warehouseId > 0)
                                    product_util = Utils.loadInfo(warehouseId, token, client, preferences, relativeBackgroundLayout, progressBar, backgroundProgressLayout, _self);
                                else
                                    Toasty.error(_self, R.string.activity_homescreen_empy_warehouseId_toast_error, Toast.LENGTH_LONG).show();

                                break;
                            case R.id.menu_verify_product_last_location:
                                List<AutoCompleteTextView> productLocationView = Utils.checkLastProductLocation(token, client, preferences, relativeBackgroundLayout, progressBar, backgroundProgressLayout, _self);
                                product_util = productLocationView.get(0);
                                productlot_util = productLocationView.get(1);
                                break;
                            case R.id.menu_manage_udc:
                                List<AutoCompleteTextView> udcProductView = Utils.manageUdc(token, client, preferences, relativeBackgroundLayout, progressBar, backgroundProgressLayout, _self);
                                udc_util = udcProductView.get(0);
                                break;
                            case R.id.menu_add_product_to_udc:
                                List<AutoCompleteTextView> addProductView = Utils.addProductToUdc(token, client, preferences, relativeBackgroundLayout, progressBar, backgroundProgressLayout, _self);
                                product_util = addProductView.get(0);
                                productlot_util = addProductView.get(1);
                                productlocator_util = addProductView.get(2);
                                udc_util = addProductView.get(3);
                                break;
                            case R.id.menu_remove_product_from_udc:
                                List<AutoCompleteTextView> removeProductView = Utils.removeProductFromUdc(token, client, preferences, relativeBackgroundLayout, progressBar, backgroundProgressLayout, _self);
                                product_util = removeProductView.get(0);
                                productlot_util = removeProductView.get(1);
                                udc_util = removeProductView.get(2);
                                break;
                            case R.id.menu_logout:

                                // Posts an empty JSON body to the logout endpoint. Success,
                                // failure and an exception while building the request all clear
                                // the token and restart at login, so the user is always logged out
                                // locally.
                                try {
                                    client.addHeader("Authorization", "Bearer " + token);
                                    client.addHeader("Content-Type", "application/json; charset=utf-8");
                                    JSONObject json = new JSONObject();
                                    StringEntity params = new StringEntity(json.toString(), "UTF-8");
                                    params.setContentType("application/json");
                                    client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/authentication/logout", params, RequestParams.APPLICATION_JSON, new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                                            preferences.edit().remove(getString(R.string.preferences_key_token)).apply();
                                            Intent restartMyIntent = new Intent(getApplicationContext(), LoginActivity.class);
                                            restartMyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(restartMyIntent);

                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                            preferences.edit().remove(getString(R.string.preferences_key_token)).apply();
                                            Intent restartMyIntent = new Intent(getApplicationContext(), LoginActivity.class);
                                            restartMyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(restartMyIntent);
                                        }
                                    });


                                } catch (Exception e) {
                                    e.printStackTrace();
                                    preferences.edit().remove(getString(R.string.preferences_key_token)).apply();
                                    Intent restartMyIntent = new Intent(getApplicationContext(), LoginActivity.class);
                                    restartMyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(restartMyIntent);
                                }

                                break;
                        }
                    }catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                }
            }
        };
    }

    /**
     * Created as a field initializer, so it already exists when onResume registers it. Scans with
     * a missing or lower "version" (the default is 0) are ignored, and so is data whose scan type
     * Utils cannot recognise.
     */
    private BroadcastReceiver barcodeDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_BARCODE_DATA.equals(intent.getAction())) {
                int version = intent.getIntExtra("version", 0);
                if (version >= 1) {
                    String data = intent.getStringExtra("data");
                    String typeScan = Utils.getScanType(data);
                    if (typeScan == null)
                        return;
                    // A product scan fills the product code and lot fields. A location scan fills
                    // both locator fields with the final locator name. A UDC scan fills the UDC
                    // field. Each field is written only if the dialog that owns it is open, so a
                    // scan with no matching dialog does nothing.
                    if (typeScan.equalsIgnoreCase(Utils.PRODOTTO_SCAN)){
                        ProductScanBean productScanBean = Utils.getProductScanBean(data);
                        if(product_util != null)
                            product_util.setText(productScanBean.getCode());
                        if(productlot_util != null)
                            productlot_util.setText(productScanBean.getLot());
                    }else if(typeScan.equalsIgnoreCase(Utils.UBICAZIONE_SCAN)){
                        String location = Utils.getFinalLocatorName(data);
                        if(locator_util != null)
                            locator_util.setText(location);
                        if(productlocator_util != null)
                            productlocator_util.setText(location);
                    }else if(typeScan.equalsIgnoreCase(Utils.UDC_SCAN) && udc_util != null)
                        udc_util.setText(Utils.getUdcIdFromScan(data));

                }
            }
        }
    };
}
