/*
 * Shows the actions available for one warehouse and document type, fetched from a REST service,
 * and lets the user create a new document from a server-supplied list of document types. onCreate
 * reads the token and user name from preferences, builds warehouse, partner and address suggestion
 * lists from the local database, and decodes the type and warehouse passed as JSON extras.
 * onResume then claims the barcode scanner, registers the scan and menu receivers and requests the
 * action list; onPause undoes the registrations and releases the scanner. Action cards lead to
 * OrderListActivity, while the add button opens two dialogs in turn whose form fills the shared id
 * fields before newDocumentRestAPI posts them and the list is reloaded. Menu broadcasts open
 * helper dialogs from Utils whose input fields then receive scanned barcodes.
 */
package com.prireria.ipvpack.Activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.prireria.ipvpack.Classes.ActionBean;
import com.prireria.ipvpack.Classes.BPartnerLocationSyncBean;
import com.prireria.ipvpack.Classes.BPartnerSyncBean;
import com.prireria.ipvpack.Classes.DBManager;
import com.prireria.ipvpack.Classes.DoctypeBean;
import com.prireria.ipvpack.Classes.IDialogLocationCallback;
import com.prireria.ipvpack.Classes.IDialogProductCallback;
import com.prireria.ipvpack.Classes.OrderBean;
import com.prireria.ipvpack.Classes.ProductScanBean;
import com.prireria.ipvpack.Classes.TypeBean;
import com.prireria.ipvpack.Classes.Utils;
import com.prireria.ipvpack.Classes.WarehouseBean;
import com.prireria.ipvpack.Classes.WarehouseSyncBean;
import com.prireria.ipvpack.Fragments.BottomSheetNavigationFragment;
import com.prireria.ipvpack.R;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.protocol.HTTP;

import es.dmoral.toasty.Toasty;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements both dialog callbacks so that closing the locator or product dialog drops the field
 * that scans were being written into.
 */
public class ActionActivity extends AppCompatActivity implements IDialogLocationCallback, IDialogProductCallback {

    /**
     * Log tag used by every Log call in this activity.
     */
    private static String TAG = "ActionListActivity";
    /**
     * Honeywell AIDC constants
     */
    private static final String ACTION_BARCODE_DATA = "com.honeywell.sample.action.BARCODE_DATA";
    /**
     * Broadcast action that asks the data collection service to hand its scanner to this app;
     * claimScanner sends it with the scanner, profile and properties extras below.
     */
    private static final String ACTION_CLAIM_SCANNER = "com.honeywell.aidc.action.ACTION_CLAIM_SCANNER";
    /**
     * Broadcast action that gives the scanner back; releaseScanner sends it on each pause.
     */
    private static final String ACTION_RELEASE_SCANNER = "com.honeywell.aidc.action.ACTION_RELEASE_SCANNER";
    /**
     * Extra naming which scanner to claim.
     */
    private static final String EXTRA_SCANNER = "com.honeywell.aidc.extra.EXTRA_SCANNER";
    /**
     * Extra naming the scanner profile to apply while the scanner is claimed.
     */
    private static final String EXTRA_PROFILE = "com.honeywell.aidc.extra.EXTRA_PROFILE";
    /**
     * Extra carrying a Bundle of scanner properties; claimScanner uses it to redirect decoded data
     * to ACTION_BARCODE_DATA.
     */
    private static final String EXTRA_PROPERTIES = "com.honeywell.aidc.extra.EXTRA_PROPERTIES";
    /**
     * Input field of the open locator-check dialog, or null; scanned locator names are written
     * here. The verify-location menu case sets it and dismissDialogLocation clears it.
     */
    private TextInputEditText locator_util = null;
    /**
     * Product code field of the dialog last opened from a product menu case, or null; product
     * scans write their code here. dismissDialogProduct sets it back to null.
     */
    private AutoCompleteTextView product_util = null;
    /**
     * Lot field that receives the lot part of a product scan while a product or UDC dialog has set
     * it.
     */
    private AutoCompleteTextView productlot_util = null;
    /**
     * Locator field of the add-to-UDC dialog; locator scans are copied into it as well as into
     * locator_util.
     */
    private AutoCompleteTextView productlocator_util = null;
    /**
     * Field that receives the id taken from a UDC scan; set by the three UDC menu cases.
     */
    private AutoCompleteTextView udc_util = null;
    /**
     * DBManager
     */
    private DBManager myDb;

    /**
     * Receiver for menu-click broadcasts, created once by initMenuListener in onCreate and
     * registered only between onResume and onPause.
     */
    private BroadcastReceiver menuReceiver;

    /**
     * Bearer token read from preferences in onCreate, or empty if none is stored; sent in the
     * Authorization header of each request made here and passed to the Utils dialogs.
     */
    private String token;
    /**
     * User name shown next to the warehouse name in the bottom bar title.
     */
    private String userName;

    /**
     * Network
     */
    private AsyncHttpClient client;
    /**
     * Gson
     */
    private Gson gson;

    /**
     * SharedPreferences
     */
    private SharedPreferences preferences;
    /**
     * Context
     */
    private Context _self;
    /**
     * Json Object
     */
    private JSONObject jsonObject;

    /**
     * Components
     */
    private MaterialTextView spacer;
    /**
     * Button for creating a new document; hidden until the loaded action list contains at least
     * one manual action.
     */
    private FloatingActionButton addDoctypeCustom;
    /**
     * Bottom bar title holding the warehouse and user text; the new-document confirm button
     * requires it to be non-empty.
     */
    private MaterialTextView warehouse;
    /**
     * Holds one inflated card per action and is emptied before each redraw.
     */
    private LinearLayout container;
    private MaterialTextView type;
    /**
     * Shown instead of the cards when the server returns an empty action list.
     */
    private LinearLayout msgEmptyOperation;
    private ProgressBar progressBar;
    private LinearLayout backgroundProgressLayout;
    /**
     * Background panel made clickable and focusable while a request runs, then released in
     * onFinish.
     */
    private RelativeLayout relativeBackgroundLayout;
    /**
     * Warehouse decoded from the intent extra; its name preselects both dialog spinners and its id
     * filters the action list.
     */
    private WarehouseBean warehouseBean;
    /**
     * Document type decoded from the intent extra; its value is sent with the action list request.
     */
    private TypeBean typeBean;
    private BottomAppBar bottomAppBar;
    /**
     * Warehouse rows from the local database; spinner selections are checked against this list in
     * serialized form.
     */
    private ArrayList<WarehouseSyncBean> warehouseSyncList;
    private ArrayList<BPartnerSyncBean> bPartnerSyncList;
    /**
     * Address rows currently offered; replaced whenever the partner filter is applied or removed.
     */
    private ArrayList<BPartnerLocationSyncBean> addressSyncList;
    /**
     * Warehouse names shown in both spinners of the new-document dialog.
     */
    private List<String> responseListWarehouse;
    private List<String> responseListBPartner;
    /**
     * Address suggestions; cleared and refilled in place when the partner text selects a partner
     * or stops matching after a filter.
     */
    private List<String> responseListAddress;
    /**
     * Adapter of the address field in the open dialog; a new one is built each time the address
     * suggestions are rebuilt.
     */
    private ArrayAdapter<String> adapterAddress;
    /**
     * Id of the selected source warehouse, 0 until a spinner selection resolves it through the
     * database.
     */
    private Integer warehouseId;
    /**
     * Id of the selected destination warehouse, resolved like warehouseId but from the second
     * spinner.
     */
    private Integer warehouseToId;
    /**
     * Partner id resolved from the typed partner name, or 0 when the text matches no partner.
     */
    private Integer supplierCustomerId;
    /**
     * Address id resolved from the typed address, or 0 when the text matches no address.
     */
    private Integer customerAddressId;
    private Double grossWeight;
    /**
     * True when the caller asked for actions across all warehouses; loadActionList then sends no
     * warehouse id, and the flag is passed on to OrderListActivity.
     */
    private Boolean filterCheck;
    /**
     * True while the address suggestions are narrowed to one partner; the partner watcher reads it
     * to decide when the full list must be restored.
     */
    private Boolean filteredByBpartner;
    /**
     * DataCollection Mobility plugin
     */
    private BroadcastReceiver barcodeDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Handles only the action that claimScanner asked the scanner service to use; an
            // intent without a version extra reads as -1 and is ignored.
            if (ACTION_BARCODE_DATA.equals(action)) {
                int version = intent.getIntExtra("version", -1);
                if (version >= 1) {

                    String data = intent.getStringExtra("data");
                    // Utils.getScanType classifies the raw barcode, and an unrecognised one
                    // returns null and is dropped. Each kind is written only into fields that a
                    // menu dialog has set, since the others are null.
                    String scanType = Utils.getScanType(data);
                    if (scanType == null) return;
                    if (scanType.equalsIgnoreCase(Utils.PRODOTTO_SCAN)) {
                        // A product scan carries both a code and a lot, split apart by
                        // Utils.getProductScanBean.
                        ProductScanBean productScanBean = Utils.getProductScanBean(data);
                        if (product_util != null) {
                            product_util.setText(productScanBean.getCode());
                        }
                        if (productlot_util != null) {
                            productlot_util.setText(productScanBean.getLot());
                        }
                    } else if (scanType.equalsIgnoreCase(Utils.UBICAZIONE_SCAN)) {
                        // A locator scan is normalised once and copied into both locator fields
                        // that may be on screen.
                        String locatorScan = Utils.getFinalLocatorName(data);
                        if (locator_util != null) {
                            locator_util.setText(locatorScan);
                        }
                        if (productlocator_util != null) {
                            productlocator_util.setText(locatorScan);
                        }
                    } else if (scanType.equalsIgnoreCase(Utils.UDC_SCAN)) {
                        if (udc_util != null) {
                            udc_util.setText(Utils.getUdcIdFromScan(data));
                        }
                    }
                }
            }
        }
    };

    /**
     * Asks the scanner service to reserve the imager for this app under the named profile, with
     * properties that make it deliver each read as an ACTION_BARCODE_DATA broadcast for
     * barcodeDataReceiver. Paired with releaseScanner in onPause.
     */
    private void claimScanner() {
        Bundle properties = new Bundle();
        properties.putBoolean("DPR_DATA_INTENT", true);
        properties.putString("DPR_DATA_INTENT_ACTION", ACTION_BARCODE_DATA);
        // The property pair turns on intent delivery and names ACTION_BARCODE_DATA as the action
        // to broadcast.
        sendBroadcast(new Intent(ACTION_CLAIM_SCANNER).setPackage("com.intermec.datacollectionservice").putExtra(EXTRA_SCANNER, "dcs.scanner.imager").putExtra(EXTRA_PROFILE, "MyProfile1").putExtra(EXTRA_PROPERTIES, properties));
    }

    /**
     * Undoes claimScanner by sending the release action to the same service package; called on
     * every pause.
     */
    private void releaseScanner() {
        Intent intent = new Intent(ACTION_RELEASE_SCANNER).setPackage("com.intermec.datacollectionservice");
        sendBroadcast(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action);
        preferences = getSharedPreferences("MY_APP", MODE_PRIVATE);
        gson = new Gson();
        // The arguments turn fixNoHttpResponseException off and set HTTP port 80 and HTTPS port
        // 443; read and connect timeouts both come from the same integer resource.
        client = new AsyncHttpClient(false, 80, 443);
        client.setTimeout(getResources().getInteger(R.integer.timeout));
        client.setConnectTimeout(getResources().getInteger(R.integer.timeout));

        SharedPreferences sharedPref = getSharedPreferences("MY_APP", Context.MODE_PRIVATE);
        // A missing token yields the empty string, which is still sent after the Bearer prefix.
        token = sharedPref.getString(getString(R.string.preferences_key_token), "");
        userName = sharedPref.getString(getString(R.string.preferences_key_userName), "");

        // setUpInterface must run first: it assigns _self and the views that the toast below, the
        // title text and the request callbacks use.
        setUpInterface();
        setUpBottomAppBar();
        // Only creates the menu receiver; onResume registers it.
        initMenuListener();

        // Both the type and the warehouse extra are required; without either the activity shows an
        // error and closes.
        if (getIntent().getExtras() != null && getIntent().getExtras().get(getString(R.string.extra_intent_type)) != null && getIntent().getExtras().get(getString(R.string.extra_intent_warehouse)) != null) {
            // The extras are JSON strings, decoded with Gson into the beans.
            typeBean = gson.fromJson(getIntent().getExtras().getString(getString(R.string.extra_intent_type)), TypeBean.class);
            warehouseBean = gson.fromJson(getIntent().getExtras().getString(getString(R.string.extra_intent_warehouse)), WarehouseBean.class);
            // The title combines the warehouse name and the user name through a format string
            // resource.
            warehouse.setText(getResources().getString(R.string.activity_order_string_check_selected, warehouseBean.getValue(), userName));
            type.setText(typeBean.getName());
            // A missing filter extra reads as false, so actions are filtered by warehouse by
            // default.
            filterCheck= getIntent().getExtras().getBoolean("filter");
        } else {
            Toasty.error(_self, R.string.activity_login_unknown_toast_error, Toast.LENGTH_LONG).show();
            finish();
        }


    }

    @Override
    public void onPause() {
        // Mirrors onResume: both receivers are unregistered and the scanner released, so scans are
        // not delivered while the screen is paused.
        super.onPause();
        if (menuReceiver != null) {
            unregisterReceiver(menuReceiver);
        }
        unregisterReceiver(barcodeDataReceiver);
        releaseScanner();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration, scanner claim and list refresh all run on every resume, so returning from
        // OrderListActivity reloads the action counts.
        IntentFilter intentFilter = new IntentFilter(ACTION_BARCODE_DATA);
        registerReceiver(barcodeDataReceiver, intentFilter);
        claimScanner();
        // menuReceiver is registered only once initMenuListener has created it, which onCreate
        // does.
        if (menuReceiver != null) {
            registerReceiver(menuReceiver, new IntentFilter(getString(R.string.broadcast_intent_menu_click)));
        }

        loadActionList();
    }

    /**
     * Binds views and loads three local tables into suggestion lists: warehouses (id in column 0,
     * name in 1), partners (id 0, name 1) and addresses (id 0, text in column 2). Each table
     * becomes beans that are serialized with Gson and parsed back, and each name or address key is
     * copied into the string list the dialogs use. An empty table only shows a toast asking to
     * update system data and leaves its list empty. Also wires the add button to fetch document
     * types.
     */
    private void setUpInterface() {
        _self = this;
        jsonObject = new JSONObject();
        // No partner filter is active when the screen opens.
        filteredByBpartner=false;
        container = findViewById(R.id.activity_action_container);
        warehouse = findViewById(R.id.activity_action_bottom_app_bar_title);
        msgEmptyOperation = findViewById(R.id.activity_action_layout_empty);
        type = findViewById(R.id.activity_action_type);
        progressBar = findViewById(R.id.activity_action_progress_bar);
        backgroundProgressLayout = findViewById(R.id.activity_action_background_progress_bar);
        relativeBackgroundLayout = findViewById(R.id.activity_action_background_relative_panel);
        spacer = findViewById(R.id.activity_action_spacer);
        spacer.setVisibility(View.VISIBLE);
        addDoctypeCustom = findViewById(R.id.add_document_floating_button);

        myDb = new DBManager(_self);
        warehouseSyncList = new ArrayList<>();
        bPartnerSyncList = new ArrayList<>();
        addressSyncList = new ArrayList<>();
        responseListWarehouse = new ArrayList<>();
        responseListBPartner = new ArrayList<>();
        responseListAddress = new ArrayList<>();
        // Ids start at 0, meaning nothing selected; each new-document dialog resets them again
        // before it is shown.
        warehouseId = 0;
        warehouseToId = 0;
        supplierCustomerId = 0;
        customerAddressId = 0;
        // Stays hidden until loadActionList finds a manual action.
        addDoctypeCustom.setVisibility(View.GONE);
        // Cursor rows are read by column index, so the order of the query's columns matters.
        Cursor warehouseDataSync = myDb.getAllWarehouse();
        if (warehouseDataSync.getCount() == 0) {
            Toasty.error(_self, getApplicationContext().getString(R.string.update_system_data_alert), Toast.LENGTH_LONG).show();
        } else {
            while (warehouseDataSync.moveToNext()) {
                WarehouseSyncBean bean = new WarehouseSyncBean();
                bean.setM_warehouse_id(warehouseDataSync.getInt(0));
                bean.setName(warehouseDataSync.getString(1));
                warehouseSyncList.add(bean);
            }
            warehouseDataSync.close();
            // The round trip through JSON reads each bean's name back; a parse error is only
            // printed, keeping the names added before it.
            try {
                String response = gson.toJson(warehouseSyncList);
                JSONArray jsonArray = new JSONArray(response);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    String name = object.getString("name");
                    responseListWarehouse.add(name);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Cursor bPartnerDataSync = myDb.getAllBpartner();
        if (bPartnerDataSync.getCount() == 0) {
            Toasty.error(_self, getApplicationContext().getString(R.string.update_system_data_alert), Toast.LENGTH_LONG).show();
        } else {
            while (bPartnerDataSync.moveToNext()) {
                BPartnerSyncBean bean = new BPartnerSyncBean();
                bean.setC_bpartner_id(bPartnerDataSync.getInt(0));
                bean.setName(bPartnerDataSync.getString(1));
                bPartnerSyncList.add(bean);
            }
            bPartnerDataSync.close();
            try {
                String response = gson.toJson(bPartnerSyncList);
                JSONArray jsonArray = new JSONArray(response);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    String name = object.getString("name");
                    responseListBPartner.add(name);

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Column 2 holds the address text; column 1 is not read.
        Cursor addrDataSync = myDb.getAllAddress();
        if (addrDataSync.getCount() == 0) {
            Toasty.error(_self, getApplicationContext().getString(R.string.update_system_data_alert), Toast.LENGTH_SHORT).show();
        } else {
            while (addrDataSync.moveToNext()) {
                BPartnerLocationSyncBean bean = new BPartnerLocationSyncBean();
                bean.setC_bpartner_location_id(addrDataSync.getInt(0));
                bean.setAddress(addrDataSync.getString(2));
                addressSyncList.add(bean);
            }
            addrDataSync.close();
            try {
                String response = gson.toJson(addressSyncList);
                JSONArray jsonArray = new JSONArray(response);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    String address = object.getString("address");
                    responseListAddress.add(address);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        // Fetches every document type with an empty POST body and, on success, opens the selection
        // dialog through loadDocType.
        addDoctypeCustom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Headers are stored on the shared client, so each request sets them again with
                // the current token.
                client.addHeader("Authorization", "Bearer " + token);
                client.addHeader("Content-Type", "application/json; charset=utf-8");
                // A null entity means the request carries no body, only the content type.
                client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/alldocumentype", null, "application/json", new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        // While the request runs the background panel is made clickable and
                        // focusable and the progress views shown; onFinish reverses all four
                        // whatever the outcome.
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
                        // The body must be a JSON array of document types; anything else throws
                        // and is only printed.
                        if (responseBody != null) {
                            try {
                                String response = new String(responseBody);
                                JSONArray jsonArray = new JSONArray(response);
                                loadDocType(jsonArray);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            Toasty.error(_self, R.string.activity_login_empty_response_toast_error, Toast.LENGTH_LONG).show();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        try {
                            if (responseBody != null) {
                                String responseStr = new String(responseBody);
                                Log.e(TAG, "onFailure status: " + statusCode + " body: " + responseStr);

                                // The expired-token status drops the stored token and restarts at
                                // LoginActivity with the back stack cleared.
                                if (statusCode == getResources().getInteger(R.integer.error_http_expired_token)) {
                                    Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                                    preferences.edit().remove(getString(R.string.preferences_key_token)).apply();
                                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                } else {
                                    // Other failures with a body show the exception message, or a
                                    // generic notice when it has none.
                                    if (error.getMessage() != null && !error.getMessage().isEmpty()) {
                                        Toasty.error(_self, error.getMessage()).show();
                                    } else {
                                        Toasty.info(_self, R.string.activity_login_unknown_toast_error, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } else {
                                // Without a body, only the default and timeout status codes
                                // produce a toast; other codes end without feedback.
                                if (statusCode == getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                                    Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

    }

    /**
     * Makes the bottom app bar the action bar; its navigation icon opens
     * BottomSheetNavigationFragment as a bottom sheet.
     */
    private void setUpBottomAppBar() {
        setSupportActionBar(bottomAppBar = findViewById(R.id.activity_action_bottom_app_bar));
        bottomAppBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e(TAG, "navigation");
                BottomSheetNavigationFragment bottomSheetNavigationFragment = BottomSheetNavigationFragment.newInstance();
                bottomSheetNavigationFragment.show(getSupportFragmentManager(), "Bottom Sheet Dialog Fragment");
            }
        });

        // Closing on tap is wired to the bar's floating button, which is then hidden, so it acts
        // only if something shows it again.
        findViewById(R.id.activity_action_bottom_app_bar_fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.activity_action_bottom_app_bar_fab).setVisibility(View.GONE);

    }

    /**
     * Rebuilds the action cards from the server array: the container is emptied and the add button
     * hidden, then one card per ActionBean shows its name and total. The add button becomes
     * visible if any bean is manual, and an empty array shows the empty-state layout instead.
     * Tapping a card opens OrderListActivity with the warehouse, that action as JSON and the
     * filter flag.
     */
    private void loadActionList(JSONArray jsonArray) {
        try {
            container.removeAllViews();
            addDoctypeCustom.setVisibility(View.GONE);
            // Example: two actions, one of them manual, give two cards and a visible add button;
            // zero actions give the empty message with the button still hidden.
            if (jsonArray.length() > 0) {
                msgEmptyOperation.setVisibility(View.GONE);
                for (int i = 0; i < jsonArray.length(); i++) {
                    ActionBean bean = gson.fromJson(jsonArray.get(i).toString(), ActionBean.class);
                    if(bean.getIsmanual()){
                        addDoctypeCustom.setVisibility(View.VISIBLE);
                    }
                    // Card height and margins come from dimension resources and are applied as
                    // LinearLayout params because the container is a LinearLayout.
                    int margin = (int) getResources().getDimension(R.dimen.card_menu_item_margin);
                    getLayoutInflater();
                    // Inflated with a null parent, so the layout params are set by hand below.
                    @SuppressLint("InflateParams") ConstraintLayout constraintLayout = (ConstraintLayout) LayoutInflater.from(this).inflate(R.layout.card_menu_operation, null);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.card_menu_action_item_height));
                    params.setMargins(margin, margin, margin, margin);
                    constraintLayout.setLayoutParams(params);
                    MaterialTextView title = constraintLayout.findViewById(R.id.card_menu_operation_title);
                    title.setText(bean.getName());
                    MaterialTextView num = constraintLayout.findViewById(R.id.card_menu_operation_number);
                    num.setText(bean.getTot().toString());

                    constraintLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The bean is captured per card, so each card sends its own action.
                            Intent intent = new Intent(getApplicationContext(), OrderListActivity.class);
                            intent.putExtra(getString(R.string.extra_intent_warehouse),
                                    new Gson().toJson(warehouseBean, WarehouseBean.class));
                            intent.putExtra(getString(R.string.extra_intent_action),
                                    new Gson().toJson(bean, ActionBean.class));
                            // The filter flag is passed on unchanged.
                            intent.putExtra("filter",filterCheck);
                            startActivity(intent);
                        }
                    });
                    container.addView(constraintLayout);
                }
            } else {
                msgEmptyOperation.setVisibility(View.VISIBLE);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows a dialog that lists each document type from the server array as a tappable card, with
     * only a cancel button. Tapping a type builds the new-document form for it, resets the shared
     * ids, shows the form and closes the list. The form's confirm handler validates the inputs and
     * hands a JSON body to newDocumentRestAPI.
     */
    private void loadDocType(final JSONArray jsonArray) {
        try {
            getLayoutInflater();
            @SuppressLint("InflateParams") LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(_self).inflate(R.layout.dialog_select_doctype, null);
            LinearLayout containerMenu = linearLayout.findViewById(R.id.dialog_select_doctype_container);

            final AlertDialog dialog = new MaterialAlertDialogBuilder(_self)
                    .setView(linearLayout)
                    .create();

            Button negativeButton = linearLayout.findViewById(R.id.dialog_select_doctype_cancel_button);
            Button positiveButton = linearLayout.findViewById(R.id.dialog_select_doctype_confirm_button);

            // Selection happens by tapping a card, so the confirm button is hidden in this dialog.
            positiveButton.setVisibility(View.GONE);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });


            for (int i = 0; i < jsonArray.length(); i++) {

                // Each element is decoded into its own final bean so that item's click handler
                // keeps its type.
                final DoctypeBean bean = gson.fromJson(jsonArray.get(i).toString(), DoctypeBean.class);

                getLayoutInflater();
                @SuppressLint("InflateParams") LinearLayout linearLayoutItem = (LinearLayout) LayoutInflater.from(_self).inflate(R.layout.card_menu_item, null);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.card_menu_home_item_height));
                int margin = (int) getResources().getDimension(R.dimen.card_menu_item_margin);
                params.setMargins(margin, margin, margin, margin);
                linearLayoutItem.setLayoutParams(params);

                linearLayoutItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Log.e(TAG,bean.getAdTableId()+" - "+bean.getDoctypeId()+" - "+warehouseId+" - "+warehouseToId);
                        getLayoutInflater();
                        @SuppressLint("InflateParams") LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(_self).inflate(R.layout.dialog_new_document, null);
                        final AlertDialog dialogInit = new MaterialAlertDialogBuilder(_self)
                                .setView(linearLayout)
                                .create();

                        MaterialTextView title = linearLayout.findViewById(R.id.dialog_new_document_title);
                        title.setText(bean.getName());

                        Spinner spinnerWarehouse = linearLayout.findViewById(R.id.dialog_new_document_spinner_warehouse);
                        // Both spinners show every local warehouse name; the selection listener
                        // maps the chosen name back to an id through the database.
                        final ArrayAdapter<String> adapter = new ArrayAdapter<>(_self, R.layout.spinner_item, responseListWarehouse);
                        spinnerWarehouse.setAdapter(adapter);
                        spinnerWarehouse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // The name is first checked against the serialized warehouse list,
                                // then looked up by name; if several rows match, the last one's id
                                // is kept.
                                if (gson.toJson(warehouseSyncList).contains(spinnerWarehouse.getSelectedItem().toString())) {
                                    Cursor warehouseIdSync = myDb.getIdWarehouse((spinnerWarehouse.getSelectedItem().toString()));
                                    while (warehouseIdSync.moveToNext()) {
                                        warehouseId = warehouseIdSync.getInt(0);
                                    }
                                    warehouseIdSync.close();
                                }
                            }
                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                                Toasty.error(_self, _self.getString(R.string.warehouse_mandatory), Toast.LENGTH_SHORT).show();
                            }
                        });
                        // Preselects the current warehouse by name; the listener resolves
                        // warehouseId when that selection is reported.
                        spinnerWarehouse.setSelection(adapter.getPosition(warehouseBean.getValue()));


                        // Destination spinner, shown only for warehouse-to types; it also starts
                        // on the current warehouse.
                        Spinner spinnerWarehouseTo = linearLayout.findViewById(R.id.dialog_new_document_spinner_warehouseTo);
                        final ArrayAdapter<String> adapterTo = new ArrayAdapter<>(_self, R.layout.spinner_item, responseListWarehouse);
                        spinnerWarehouseTo.setAdapter(adapterTo);
                        spinnerWarehouseTo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // Same lookup as the source spinner, but writing warehouseToId.
                                if (gson.toJson(warehouseSyncList).contains(spinnerWarehouseTo.getSelectedItem().toString())) {
                                    Cursor warehouseIdSync = myDb.getIdWarehouse((spinnerWarehouseTo.getSelectedItem().toString()));
                                    while (warehouseIdSync.moveToNext()) {
                                        warehouseToId = warehouseIdSync.getInt(0);
                                    }
                                    warehouseIdSync.close();
                                }
                            }
                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                                Toasty.error(_self, _self.getString(R.string.warehouse_mandatory), Toast.LENGTH_SHORT).show();
                            }
                        });
                        spinnerWarehouseTo.setSelection(adapterTo.getPosition(warehouseBean.getValue()));


                        // The date starts as today in dd/MM/yyyy with the default locale, and
                        // Utils attaches a picker for changing it.
                        TextInputEditText editTextDate = linearLayout.findViewById(R.id.dialog_new_document_editText_date);
                        Date currentTime = Calendar.getInstance().getTime();
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                        String date = dateFormat.format(currentTime);
                        editTextDate.setText(date);
                        Utils.setDatePicker(editTextDate, _self);

                        TextInputEditText editTextdocumentNumber = linearLayout.findViewById(R.id.dialog_new_document_editText_nDocument);

                        TextInputEditText editTextNotes = linearLayout.findViewById(R.id.dialog_new_document_editText_note);



                        // Address suggestions appear after one typed character.
                        final AutoCompleteTextView autocompleteAddress=linearLayout.findViewById(R.id.dialog_new_document_autocomplete_address);
                        adapterAddress = new ArrayAdapter<>(_self, android.R.layout.simple_list_item_1, responseListAddress);
                        autocompleteAddress.setThreshold(1);
                        autocompleteAddress.setAdapter(adapterAddress);
                        autocompleteAddress.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                // Each change looks up the whole text as an address; no row sets
                                // customerAddressId to 0, otherwise the last row's id is kept.
                                Cursor addrSync = myDb.getIdAddress(autocompleteAddress.getText().toString());
                                if(addrSync.getCount()==0){
                                    customerAddressId=0;
                                }else{
                                    while (addrSync.moveToNext()) {
                                        customerAddressId = addrSync.getInt(0);
                                    }
                                }
                                addrSync.close();
                            }

                            @Override
                            public void afterTextChanged(Editable editable) {

                            }
                        });


                        final AutoCompleteTextView autocompleteCusSup=linearLayout.findViewById(R.id.dialog_new_document_autocomplete_customer_supplier);
                        // Partner names are suggested after one character, and choosing one
                        // triggers the watcher below.
                        final ArrayAdapter<String> adapterBpartner = new ArrayAdapter<>(_self, android.R.layout.simple_list_item_1, responseListBPartner);
                        autocompleteCusSup.setThreshold(1);
                        autocompleteCusSup.setAdapter(adapterBpartner);
                        autocompleteCusSup.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                            }
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // Every keystroke queries the partner table with the whole text.
                                // When a row is found, its id becomes supplierCustomerId (the last
                                // row wins) and the address suggestions are narrowed to that
                                // partner. Text that stops matching sets supplierCustomerId back
                                // to 0.
                                Cursor bpartnerIdSync = myDb.getIdBpartner(autocompleteCusSup.getText().toString());
                                if(bpartnerIdSync.getCount()!=0){
                                    while (bpartnerIdSync.moveToNext()) {
                                        supplierCustomerId = bpartnerIdSync.getInt(0);
                                    }

                                    // With a partner found, its addresses replace the suggestions;
                                    // if it has none, only a toast is shown and the previous
                                    // suggestions and filter state stay as they were.
                                    Cursor bPartnerAddrDataSync = myDb.getAddressByBpartner(supplierCustomerId);

                                    if (bPartnerAddrDataSync.getCount() == 0) {
                                        Toasty.error(_self, _self.getString(R.string.update_system_data_alert), Toast.LENGTH_SHORT).show();
                                    } else {
                                        // The list, the bean cache and the adapter are emptied
                                        // before the partner's rows are read in.
                                        responseListAddress.clear();
                                        addressSyncList.clear();
                                        adapterAddress.clear();
                                        while (bPartnerAddrDataSync.moveToNext()) {
                                            BPartnerLocationSyncBean bean = new BPartnerLocationSyncBean();
                                            bean.setC_bpartner_location_id(bPartnerAddrDataSync.getInt(0));
                                            bean.setAddress(bPartnerAddrDataSync.getString(2));
                                            addressSyncList.add(bean);
                                        }
                                        bPartnerAddrDataSync.close();
                                        try {
                                            String response = gson.toJson(addressSyncList);
                                            JSONArray jsonArray = new JSONArray(response);
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                JSONObject object = jsonArray.getJSONObject(i);
                                                String address = object.getString("address");
                                                responseListAddress.add(address);
                                            }
                                            // Marks the suggestions as partner-filtered so that a
                                            // later unmatched partner text can restore all
                                            // addresses.
                                            filteredByBpartner=true;
                                            adapterAddress = new ArrayAdapter<>(_self, android.R.layout.simple_list_item_1, responseListAddress);
                                            autocompleteAddress.setAdapter(adapterAddress);
                                            // For receiving and sending document types the first
                                            // of the partner's addresses is filled in, and that
                                            // text change runs the address watcher, which resolves
                                            // customerAddressId.
                                            if(bean.isISReceivingDocument() || bean.isISSendingDocument()) {
                                                autocompleteAddress.setText(adapterAddress.getItem(0));
                                            }


                                        } catch (Exception e) {
                                            Toasty.error(_self, getResources().getString(R.string.activity_action_parse_list_filter), Toast.LENGTH_SHORT).show();
                                            e.printStackTrace();
                                        }

                                    }
                                }else{
                                    // Unmatched text clears the partner id.
                                    supplierCustomerId=0;
                                    // The full list comes back only when the filter left exactly
                                    // one address. Example: a partner with one address narrows the
                                    // list to size 1, and the next keystroke that matches no
                                    // partner reloads every address.
                                    if(responseListAddress.size()==1 && filteredByBpartner) {
                                        //if use the backspace to clear the field we reset the address values
                                        Cursor addrDataSync = myDb.getAllAddress();
                                        if (addrDataSync.getCount() == 0) {
                                            Toasty.error(_self, _self.getString(R.string.update_system_data_alert), Toast.LENGTH_SHORT).show();
                                        } else {
                                            responseListAddress.clear();
                                            addressSyncList.clear();
                                            adapterAddress.clear();
                                            while (addrDataSync.moveToNext()) {
                                                BPartnerLocationSyncBean bean = new BPartnerLocationSyncBean();
                                                bean.setC_bpartner_location_id(addrDataSync.getInt(0));
                                                bean.setAddress(addrDataSync.getString(2));
                                                addressSyncList.add(bean);
                                            }
                                            addrDataSync.close();
                                            try {
                                                String response = gson.toJson(addressSyncList);
                                                JSONArray jsonArray = new JSONArray(response);
                                                for (int i = 0; i < jsonArray.length(); i++) {
                                                    JSONObject object = jsonArray.getJSONObject(i);
                                                    String address = object.getString("address");
                                                    responseListAddress.add(address);
                                                }
                                                // The filter is cleared, so later unmatched
                                                // keystrokes skip the reload.
                                                filteredByBpartner=false;
                                                adapterAddress = new ArrayAdapter<>(_self, android.R.layout.simple_list_item_1, responseListAddress);
                                                autocompleteAddress.setAdapter(adapterAddress);
                                                if(bean.isISReceivingDocument() || bean.isISSendingDocument()) {
                                                    autocompleteAddress.setText(adapterAddress.getItem(0));
                                                }

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                                bpartnerIdSync.close();
                            }
                            @Override
                            public void afterTextChanged(Editable s) {
                            }
                        });


                        TextInputEditText editTextGrossWeight = linearLayout.findViewById(R.id.dialog_new_document_editText_gross_weight);

                        // Type flags shape the form: a partner type hides the document number and
                        // shows partner, address and gross weight; otherwise a warehouse-to type
                        // relabels the first spinner as the source and shows the destination
                        // spinner. The partner flag wins when both are Y.
                        if(bean.getIsbpartner().equals("Y")){
                            LinearLayout documentNumberLayout = linearLayout.findViewById(R.id.dialog_new_document_layout_nDocument);
                            documentNumberLayout.setVisibility(View.GONE);
                            LinearLayout bPartnerLayout = linearLayout.findViewById(R.id.dialog_new_document_layout_customer_supplier);
                            bPartnerLayout.setVisibility(View.VISIBLE);
                            LinearLayout addressLayout = linearLayout.findViewById(R.id.dialog_new_document_layout_address);
                            addressLayout.setVisibility(View.VISIBLE);
                            LinearLayout grossWeightLayout = linearLayout.findViewById(R.id.dialog_new_document_layout_gross_weight);
                            grossWeightLayout.setVisibility(View.VISIBLE);
                        }else if(bean.getIswarehouseto().equals("Y")){
                            MaterialTextView warehouseTitle = linearLayout.findViewById(R.id.dialog_new_document_title_warehouse);
                            warehouseTitle.setText(getString(R.string.warehouse_from));

                            LinearLayout layoutWarehouseTo = linearLayout.findViewById(R.id.dialog_new_document_layout_warehouseTo);
                            layoutWarehouseTo.setVisibility(View.VISIBLE);
                        }



                        MaterialButton materialButtonConfirm = linearLayout.findViewById(R.id.dialog_new_document_confirm_button);
                        materialButtonConfirm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Checks run in order: title text present, date present, notes
                                // present unless the type is exempt, then date format. Each
                                // failure shows its own toast and leaves the form open.
                                if (warehouse.getText().length() > 0) {

                                    if(editTextDate.getText().length()>0){
                                        // Notes are optional only for the two doctype ids named in
                                        // OrderBean; every other type needs text.
                                        if(editTextNotes.getText().length()<=0 && ( bean.getDoctypeId() != OrderBean.DOCTYPEID_SENDIND_PRESS && bean.getDoctypeId() != OrderBean.DOCTYPEID_RECEVING_PRESS ) ){
                                            Toasty.error(_self, _self.getString(R.string.insert_document_notes), Toast.LENGTH_SHORT).show();
                                        }else{
                                        // Utils.checkDateFormat tests the typed text against
                                        // dd/MM/yyyy before it is parsed.
                                        if (Utils.checkDateFormat(editTextDate.getText().toString(),"dd/MM/yyyy")){

                                            try {

                                                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                                                //You will get date object relative to server/client timezone wherever it is parsed
                                                Date date = formatter.parse(editTextDate.getText().toString());
                                                // The Timestamp keeps the millisecond value of the
                                                // parsed day, and its text form goes into the
                                                // request.
                                                Timestamp movementDate = new Timestamp(date.getTime());

                                                // Keys sent to the newdocumenttype service. These
                                                // are accumulate calls on the shared object, so it
                                                // must start empty or a repeated key would become an
                                                // array.
                                                jsonObject.accumulate("doctypeId", bean.getDoctypeId());
                                                jsonObject.accumulate("warehouseId", warehouseId);
                                                jsonObject.accumulate("movementdate", movementDate);
                                                jsonObject.accumulate("note", editTextNotes.getText());
                                                // An id that was never resolved is sent as 0.
                                                if(supplierCustomerId!=null){jsonObject.accumulate("bpartnerId", supplierCustomerId);}
                                                if(customerAddressId!=null){jsonObject.accumulate("addressId",customerAddressId);}
                                                if(warehouseToId!=null){jsonObject.accumulate("warehouseIdTo", warehouseToId);}
                                                // The form closes before the request is sent; the
                                                // outcome arrives as a toast.
                                                dialogInit.dismiss();
                                                newDocumentRestAPI(jsonObject,dialogInit);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                Toasty.error(_self, "Error occurred JSONObject init", Toast.LENGTH_SHORT).show();
                                            }
                                            // Reset after every confirm, on success or exception,
                                            // so the next document starts from an empty object.
                                            jsonObject = new JSONObject();
                                        }else{
                                            Toasty.error(_self, _self.getString(R.string.invalid_date_format), Toast.LENGTH_SHORT).show();
                                        }
                                        }


                                    }else{
                                        Toasty.error(_self, _self.getString(R.string.insert_document_date), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toasty.error(_self, _self.getString(R.string.warehouse_mandatory), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        MaterialButton materialButtonDismiss = linearLayout.findViewById(R.id.dialog_new_document_cancel_button);
                        materialButtonDismiss.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialogInit.dismiss();
                            }
                        });

                        // Ids from any earlier form are cleared before this one is shown; the
                        // spinner and text listeners fill them in again.
                        warehouseId = 0;
                        warehouseToId = 0;
                        supplierCustomerId = 0;
                        customerAddressId = 0;
                        dialogInit.show();

                        // The type list closes once the form is open.
                        dialog.dismiss();
                    }
                });
                MaterialTextView name = linearLayoutItem.findViewById(R.id.card_menu_title);
                name.setText(bean.getName());
                containerMenu.addView(linearLayoutItem);

            }

            dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the form's JSON to the newdocumenttype service. A success body whose error key holds a
     * value shows that error; otherwise its message is shown and loadActionList refreshes the
     * cards.
     */
    private void newDocumentRestAPI(final JSONObject jsonObject, final AlertDialog dialogInit) {
        try {
            // The body is encoded as UTF-8 with an application/json content type.
            StringEntity jsonString = new StringEntity(jsonObject.toString(), HTTP.UTF_8);
            jsonString.setContentType("application/json");

            client.addHeader("Authorization", "Bearer " + token);
            client.addHeader("Content-Type", "application/json; charset=utf-8");
            client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/newdocumenttype", jsonString, "application/json", new AsyncHttpResponseHandler() {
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
                    if (responseBody != null) {
                        try {
                            String response = new String(responseBody);
                            JSONObject jsonObject = new JSONObject(response);
                            // isNull is true for a missing key as well as an explicit null, so
                            // both count as success.
                            if (!jsonObject.isNull("error")) {
                                Toasty.error(_self, jsonObject.getString("error"), Toast.LENGTH_SHORT).show();
                            } else {
                                Toasty.info(_self, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                // Success reloads the cards, so new totals appear without leaving
                                // the screen.
                                loadActionList();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toasty.error(_self, R.string.activity_login_empty_response_toast_error, Toast.LENGTH_LONG).show();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        if (responseBody != null) {
                            String responseStr = new String(responseBody);
                            // The failure body is parsed before the status check; a body that is
                            // not a JSON object throws into the catch and no toast is shown.
                            JSONObject jsonObject = new JSONObject(responseStr);
                            Log.e(TAG, "onFailure status: " + statusCode + " body: " + responseStr);

                            if (statusCode == getResources().getInteger(R.integer.error_http_expired_token)) {
                                Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                                preferences.edit().remove(getString(R.string.preferences_key_token)).apply();
                                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } else {
                                // A JSON error field from the server takes priority over the
                                // exception message.
                                if (jsonObject.has("error")) {
                                    Toasty.error(_self, jsonObject.getString("error"), Toast.LENGTH_LONG).show();
                                } else {

                                    if (error.getMessage() != null && !error.getMessage().isEmpty()) {
                                        Toasty.error(_self, error.getMessage()).show();
                                    } else {
                                        Toasty.error(_self, R.string.activity_login_empty_response_toast_error).show();
                                    }
                                }
                            }
                        } else {
                            if (statusCode == getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                                Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Called when the locator dialog closes, so later locator scans no longer reach its field;
     * only locator_util is cleared.
     */
    @Override
    public void dismissDialogLocation() {
        locator_util = null;
    }

    @Override
    public void dismissDialogProduct() {
        product_util = null;
    }

    /**
     * Builds the receiver for menu-click broadcasts. The menu item id arrives in the int extra
     * named extra and selects the branch; the verify and UDC branches open helper dialogs through
     * Utils and keep the returned input fields so barcodeDataReceiver can fill them. A
     * NullPointerException, such as from an intent without extras, is printed and ignored.
     */
    private void initMenuListener() {
        menuReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action string comes from the same resource that onResume registers, so only
                // menu clicks reach this branch.
                if (intent.getAction().matches(getString(R.string.broadcast_intent_menu_click))) {
                    try {
                        switch (Integer.valueOf(intent.getExtras().getInt("extra"))) {

                            // Logout posts an empty JSON object; success, failure and a thrown
                            // exception all drop the token and open LoginActivity with the back
                            // stack cleared, so the local session ends even if the server call
                            // fails.
                            case R.id.menu_logout:
                                try {
                                    client.addHeader("Authorization", "Bearer " + token);
                                    client.addHeader("Content-Type", "application/json; charset=utf-8");
                                    JSONObject jsonObject = new JSONObject();
                                    StringEntity jsonString = new StringEntity(jsonObject.toString(), HTTP.UTF_8);
                                    jsonString.setContentType("application/json");

                                    client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/authentication/logout", jsonString, "application/json", new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                            preferences.edit().remove(getString(R.string.preferences_key_token)).apply();
                                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                            preferences.edit().remove(getString(R.string.preferences_key_token)).apply();
                                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    preferences.edit().remove(getString(R.string.preferences_key_token)).apply();
                                    Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(loginIntent);
                                }
                                break;

                            // Needs a positive warehouse id; the field returned by
                            // Utils.loadProducts becomes the target for locator scans.
                            case R.id.menu_verify_location:
                                if (warehouseBean.getWarehouseId() != null && warehouseBean.getWarehouseId() > 0) {
                                    locator_util = Utils.loadProducts(warehouseBean.getWarehouseId(), token, client, preferences, relativeBackgroundLayout, progressBar, backgroundProgressLayout, _self);
                                } else {
                                    Toasty.error(_self, R.string.activity_homescreen_empy_warehouseId_toast_error, Toast.LENGTH_LONG).show();
                                }
                                break;

                            // Same warehouse check; the field returned by Utils.loadInfo receives
                            // product scans.
                            case R.id.menu_verify_product:
                                if (warehouseBean.getWarehouseId() != null && warehouseBean.getWarehouseId() > 0) {
                                    product_util = Utils.loadInfo(warehouseBean.getWarehouseId(), token, client, preferences, relativeBackgroundLayout, progressBar, backgroundProgressLayout, _self);
                                } else {
                                    Toasty.error(_self, R.string.activity_homescreen_empy_warehouseId_toast_error, Toast.LENGTH_LONG).show();
                                }
                                break;

                            case R.id.menu_verify_product_last_location:
                                // The returned list is read by position: 0 is the product field
                                // and 1 the lot field.
                                List<AutoCompleteTextView> list = Utils.checkLastProductLocation(token, client, preferences, relativeBackgroundLayout, progressBar, backgroundProgressLayout, _self);
                                product_util = list.get(0);
                                productlot_util = list.get(1);

                                break;

                            case R.id.menu_manage_udc:
                                // Position 0 of the returned list receives UDC scans.
                                List<AutoCompleteTextView> list_udc = Utils.manageUdc(token, client, preferences, relativeBackgroundLayout, progressBar, backgroundProgressLayout, _self);
                                udc_util = list_udc.get(0);


                                break;

                            case R.id.menu_add_product_to_udc:
                                // Positions 0 to 3 are the product, lot, locator and UDC fields,
                                // so all scan kinds have a target while this dialog is open.
                                List<AutoCompleteTextView> list_add = Utils.addProductToUdc(token, client, preferences, relativeBackgroundLayout, progressBar, backgroundProgressLayout, _self);
                                product_util = list_add.get(0);
                                productlot_util = list_add.get(1);
                                productlocator_util = list_add.get(2);
                                udc_util = list_add.get(3);
                                break;

                            case R.id.menu_remove_product_from_udc:
                                // Positions 0 to 2 are the product, lot and UDC fields.
                                List<AutoCompleteTextView> list_remove = Utils.removeProductFromUdc(token, client, preferences, relativeBackgroundLayout, progressBar, backgroundProgressLayout, _self);
                                product_util = list_remove.get(0);
                                productlot_util = list_remove.get(1);
                                udc_util = list_remove.get(2);
                                break;

                        }
                    } catch (NullPointerException NE) {
                        NE.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * Requests the actions for the current type, filtered by warehouse unless filterCheck is set,
     * and passes the returned array to loadActionList(JSONArray). Runs on every resume and after a
     * document is created.
     */
    private void loadActionList() {
        try {
            JSONObject jsonObject = new JSONObject();
            // Example: with filterCheck false and a warehouse id of 5 the body carries warehouseId
            // 5 and the type value; with filterCheck true, accumulating null leaves the
            // warehouseId key out of the body.
            if(!filterCheck) {
                jsonObject.accumulate("warehouseId", warehouseBean.getWarehouseId());
            }else{
                jsonObject.accumulate("warehouseId", null);
            }
            jsonObject.accumulate("value", typeBean.getValue());
            StringEntity jsonString = new StringEntity(jsonObject.toString(), HTTP.UTF_8);
            jsonString.setContentType("application/json");

            client.addHeader("Authorization", "Bearer " + token);
            client.addHeader("Content-Type", "application/json; charset=utf-8");
            // Same overlay pattern as the other requests: shown in onStart and hidden in onFinish.
            client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/actionList", jsonString, "application/json", new AsyncHttpResponseHandler() {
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
                    if (responseBody != null) {
                        try {
                            String response = new String(responseBody);

                            // The response must be a JSON array; anything else throws and is only
                            // printed, leaving the old cards on screen.
                            JSONArray jsonArray = new JSONArray(response);
                            loadActionList(jsonArray);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toasty.error(_self, R.string.activity_login_empty_response_toast_error, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        if (responseBody != null) {
                            String responseStr = new String(responseBody);
                            Log.e(TAG, "onFailure status: " + statusCode + " body: " + responseStr);

                            if (statusCode == getResources().getInteger(R.integer.error_http_expired_token)) {
                                Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                                preferences.edit().remove(getString(R.string.preferences_key_token)).apply();
                                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } else {
                                // A failure with a body and any other status shows the exception
                                // message directly.
                                Toasty.error(_self, error.getMessage()).show();
                            }
                        } else {
                            // Without a body, only the default and timeout status codes show the
                            // timeout toast.
                            if (statusCode == getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                                Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
