/*
 * Shows the orders of one document type as tappable cards, lets the user narrow them to one or
 * several warehouses, search them, and open one in PickingActivity. onCreate reads the action and
 * warehouse passed in as JSON extras. Each onResume claims the scanner and reloads the list
 * through restApiCall, whose response is kept in documentList and drawn by loadOrders, or by
 * loadOrdersFilter for a multi-warehouse selection. The warehouse dialog and the open buttons both
 * change shared selection state (showAllOrders, warehouseIdSelected, warehouseBean), which the
 * next onResume reads to decide what to fetch. Scanned barcodes and bottom-menu broadcasts go to
 * whichever utility dialog the menu opened, through the *_util view fields.
 */
package com.prireria.ipvpack.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;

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
import com.prireria.ipvpack.Classes.IDialogLocationCallback;
import com.prireria.ipvpack.Classes.IDialogProductCallback;
import com.prireria.ipvpack.Classes.OrderBean;
import com.prireria.ipvpack.Classes.ProductScanBean;
import com.prireria.ipvpack.Classes.Utils;
import com.prireria.ipvpack.Classes.WarehouseBean;
import com.prireria.ipvpack.Fragments.BottomSheetNavigationFragment;
import com.prireria.ipvpack.R;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderListActivity extends AppCompatActivity implements IDialogLocationCallback, IDialogProductCallback {
    private static String TAG = "OrderListActivity";
    /**
     * Intent actions and extra keys of the device's data-collection service; ACTION_BARCODE_DATA
     * is the action the service is asked to use when it delivers a scan to barcodeDataReceiver.
     */
    private static final String ACTION_BARCODE_DATA = "com.honeywell.sample.action.BARCODE_DATA";
    private static final String ACTION_CLAIM_SCANNER = "com.honeywell.aidc.action.ACTION_CLAIM_SCANNER";
    private static final String ACTION_RELEASE_SCANNER = "com.honeywell.aidc.action.ACTION_RELEASE_SCANNER";
    private static final String EXTRA_PROFILE = "com.honeywell.aidc.extra.EXTRA_PROFILE";
    private static final String EXTRA_PROPERTIES = "com.honeywell.aidc.extra.EXTRA_PROPERTIES";
    private static final String EXTRA_SCANNER = "com.honeywell.aidc.extra.EXTRA_SCANNER";
    //Autocomplete barcode
    private TextInputEditText locator_util = null;
    /**
     * Input views of the utility dialog currently opened from the bottom menu, together with
     * locator_util above. initMenuListener sets them from the Utils helpers, and
     * barcodeDataReceiver writes scan results into whichever are non-null. The two dismiss
     * callbacks set locator_util and product_util back to null.
     */
    private AutoCompleteTextView product_util = null;
    private AutoCompleteTextView productlot_util = null;
    private AutoCompleteTextView udc_util = null;
    private AutoCompleteTextView productlocator_util = null;
    //UI
    private Context _self;
    /**
     * Parent of the order cards; both renderers empty it before each redraw.
     */
    private LinearLayout container;
    private MaterialTextView warehouse;
    private MaterialTextView type;
    private SearchView search;
    private ProgressBar progressBar;
    private LinearLayout backgroundProgressLayout;
    private RelativeLayout relativeBackgroundLayout;
    /**
     * True after the user picks the show-all card in the warehouse dialog, and onResume then
     * fetches every order unfiltered. Confirming a selection in the dialog sets it back to false.
     */
    private Boolean showAllOrders;
    /**
     * Opens the warehouse dialog and shows the current selection as its text.
     */
    private MaterialButton filterWarehouseButton;
    private LinearLayout layoutEmptyFilter;
    //Tools
    private SharedPreferences preferences;
    private Gson gson;
    /**
     * One client is shared by every request in this activity, so headers added to it also apply to
     * the requests that follow.
     */
    private AsyncHttpClient client;
    /**
     * Bearer token read once in onCreate; an empty string when none is stored.
     */
    private String token;
    //Info
    private ActionBean actionBean;
    /**
     * Warehouse the screen is tied to. onResume fetches by its id when neither show-all nor a
     * multi-selection is active, and opening an order overwrites its id and value with that
     * order's warehouse.
     */
    private WarehouseBean warehouseBean;
    /**
     * Read from the "filter" extra and handed on to PickingActivity. When true, restApiCall sends
     * a null warehouseId whatever id it was given.
     */
    private Boolean filterCheck;
    private MaterialTextView errorEmptyContainer;
    /**
     * Ids of the warehouses confirmed in the dialog; loadOrdersFilter shows only orders whose
     * warehouse id is in this list. In onResume, a size above one means fetch every order and
     * filter on the device.
     */
    private ArrayList<Integer> warehouseIdSelected;
    /**
     * Names of the same warehouses. Only this list is sorted on confirm, so the two lists are not
     * index-aligned; it is used to build the button title.
     */
    private ArrayList<String> warehouseValueSelected;
    /**
     * Last order array returned by the server; the search filters it, and an emptied query redraws
     * it in full.
     */
    private JSONArray documentList;
    /**
     * Which renderer draws documentList: true for loadOrdersFilter, false for loadOrders. It is
     * set only when a response arrives, so the search redraws with the same view as the list on
     * screen.
     */
    private boolean flagFilter;
    /**
     * Built in initMenuListener and registered only while the activity is resumed.
     */
    private BroadcastReceiver menuReceiver;

    //Receiver
    private BroadcastReceiver barcodeDataReceiver = new BroadcastReceiver() {
        // Fills the open dialog's fields from a scan. Intents without a version extra read as
        // version 0 and are dropped. Utils.getScanType classifies the barcode, and a null type is
        // ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_BARCODE_DATA.equals(intent.getAction())) {
                int version = intent.getIntExtra("version", 0);
                if (version >= 1) {
                    String barcode = intent.getStringExtra("data");
                    String scanType = Utils.getScanType(barcode);

                    if (scanType == null)
                        return;

                    // A product barcode carries both a code and a lot, so one scan fills the
                    // product and lot fields together.
                    if (scanType.equalsIgnoreCase(Utils.PRODOTTO_SCAN)) {
                        ProductScanBean productScanBean = Utils.getProductScanBean(barcode);
                        if (product_util != null)
                            product_util.setText(productScanBean.getCode());
                        if (productlot_util != null)
                            productlot_util.setText(productScanBean.getLot());
                    } else if (scanType.equalsIgnoreCase(Utils.UBICAZIONE_SCAN)) {
                        // The converted location name goes to whichever location field exists: the
                        // verify-location dialog's or the add-to-UDC dialog's.
                        String ubicazione = Utils.getFinalLocatorName(barcode);

                        if (locator_util != null)
                            locator_util.setText(ubicazione);
                        if (productlocator_util != null)
                            productlocator_util.setText(ubicazione);
                    } else if (scanType.equalsIgnoreCase(Utils.UDC_SCAN)) {
                        // Only the id extracted by Utils.getUdcIdFromScan is written, not the raw
                        // barcode.
                        if (udc_util != null) {
                            udc_util.setText(Utils.getUdcIdFromScan(barcode));
                        }
                    }
                }
            }
        }
    };

    /**
     * Asks the data-collection service for the imager and, through the properties bundle, asks it
     * to send scans as ACTION_BARCODE_DATA broadcasts. onResume calls this right after registering
     * barcodeDataReceiver, so the receiver is listening before the scanner is claimed.
     */
    private void claimScanner() {
        Bundle properties = new Bundle();
        properties.putBoolean("DPR_DATA_INTENT", true);
        properties.putString("DPR_DATA_INTENT_ACTION", ACTION_BARCODE_DATA);
        sendBroadcast(new Intent(ACTION_CLAIM_SCANNER).
                setPackage("com.intermec.datacollectionservice").
                putExtra(EXTRA_SCANNER, "dcs.scanner.imager").
                putExtra(EXTRA_PROFILE, "MyProfile1").
                putExtra(EXTRA_PROPERTIES, properties));
    }

    /**
     * Hands the scanner back to the service; called from onPause as the counterpart of
     * claimScanner.
     */
    private void releaseScanner() {
        sendBroadcast(new Intent(ACTION_RELEASE_SCANNER).
                setPackage("com.intermec.datacollectionservice"));
    }


    /**
     * Sets up the tools and the UI, then requires both the action and the warehouse extras;
     * without them it shows an error toast and finishes. setUpInterface initialises the selection
     * state before onResume first reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action);

        //Tools
        preferences = getSharedPreferences("MY_APP", Context.MODE_PRIVATE);
        gson = new Gson();
        // Arguments: no workaround for missing HTTP responses, port 80 for http and port 443 for
        // https. The response and connect timeouts both come from the same integer resource.
        client = new AsyncHttpClient(false, 80, 443);
        client.setTimeout(getResources().getInteger(R.integer.timeout));
        client.setConnectTimeout(getResources().getInteger(R.integer.timeout));

        //Get params
        SharedPreferences prefs = getSharedPreferences("MY_APP", Context.MODE_PRIVATE);
        token = prefs.getString(getString(R.string.preferences_key_token), "");
        // Used only in the bottom bar title below.
        String username = prefs.getString(getString(R.string.preferences_key_userName), "");

        //Load UI
        setUpInterface();
        setUpBottomAppBar();
        initMenuListener();

        //Logic Checks
        if (getIntent().getExtras() != null
                && getIntent().getExtras().get(getString(R.string.extra_intent_action)) != null
                && getIntent().getExtras().get(getString(R.string.extra_intent_warehouse)) != null) {

            // Both extras hold JSON that Gson parses back into beans, the same format the open
            // buttons write for PickingActivity.
            actionBean = gson.fromJson(getIntent().getExtras().getString(getString(R.string.extra_intent_action)), ActionBean.class);
            warehouseBean = gson.fromJson(getIntent().getExtras().getString(getString(R.string.extra_intent_warehouse)), WarehouseBean.class);
            warehouse.setText(
                    getResources().getString(
                            R.string.activity_order_string_check_selected,
                            warehouseBean.getValue(),
                            username));
            type.setText(actionBean.getName());
            // A missing extra reads as false.
            filterCheck = getIntent().getExtras().getBoolean("filter");
            // The dialog fetches a fresh warehouse list from the server on each tap.
            filterWarehouseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSelectWarehouseDialog();
                }
            });
        } else {
            // Reached when either extra is missing; the activity closes before any UI depends on
            // the beans.
            Toasty.error(this, R.string.activity_login_unknown_toast_error, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Undoes onResume: both receivers are unregistered and the scanner is released, so another
     * screen can claim it.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (menuReceiver != null)
            unregisterReceiver(menuReceiver);

        //Scanner
        unregisterReceiver(barcodeDataReceiver);

        releaseScanner();
    }

    /**
     * Re-registers both receivers and claims the scanner, then reloads the orders each time the
     * screen returns, which picks up selection changes made while an order was open. For example,
     * after an order from warehouse 7 is opened from loadOrders, the selection is cleared and
     * warehouseBean holds 7, so the next resume calls restApiCall(7, false).
     */
    @Override
    public void onResume() {
        super.onResume();

        //Scanner
        registerReceiver(barcodeDataReceiver, new IntentFilter(ACTION_BARCODE_DATA));
        claimScanner();

        if (menuReceiver != null) {
            registerReceiver(menuReceiver, new IntentFilter(getString(R.string.broadcast_intent_menu_click)));
        }

        if (showAllOrders) {
            restApiCall(null, false);
        } else if (warehouseIdSelected.size() > 1) {
            // Two or more selected warehouses: fetch every order, then keep only the selected ones
            // on the device.
            restApiCall(null, true);
        } else {
            restApiCall(warehouseBean.getWarehouseId(), false);
        }
    }

    /**
     * This function override the default behaviour of the "back" button.
     * (Set the color of selected card to the primary color)
     */
    @Override
    public void onBackPressed() {
        // Drawables loaded from one resource share their state unless mutate() is called, so
        // recoloring this fresh copy resets the shared card border that the renderers tint. The
        // method finishes without calling super.
        LayerDrawable shape_rectangle = (LayerDrawable) getResources().getDrawable(R.drawable.design_box_borders);
        GradientDrawable shape_rectangle_color = (GradientDrawable) shape_rectangle.findDrawableByLayerId(R.id.your_shape);
        shape_rectangle_color.setColor(getResources().getColor(R.color.colorPrimary));

        finish();
    }

    /**
     * Function for init UI elements.
     */
    private void setUpInterface() {
        //Class Variable
        _self = this;

        //Toolbar view
        container = findViewById(R.id.activity_action_container);
        // Views are looked up once and kept in fields for the request handlers and renderers.
        warehouse = findViewById(R.id.activity_action_bottom_app_bar_title);
        type = findViewById(R.id.activity_action_type);
        search = findViewById(R.id.search_document);
        progressBar = findViewById(R.id.activity_action_progress_bar);
        backgroundProgressLayout = findViewById(R.id.activity_action_background_progress_bar);
        relativeBackgroundLayout = findViewById(R.id.activity_action_background_relative_panel);
        filterWarehouseButton = findViewById(R.id.activity_action_filter_warehouse);
        layoutEmptyFilter = findViewById(R.id.activity_action_layout_empty);
        errorEmptyContainer = findViewById(R.id.activity_action_error_empty_container);
        // These defaults are what the first onResume reads: show-all off and an empty selection,
        // so the first load fetches warehouseBean's id.
        showAllOrders = false;
        warehouseIdSelected = new ArrayList<>();
        warehouseValueSelected = new ArrayList<>();

        //Action Specific UI
        LinearLayout show_order_action = findViewById(R.id.activity_action_layout_show_order_button);
        // The layout has both controls; this screen shows the show-order row and hides the add
        // button.
        show_order_action.setVisibility(View.VISIBLE);
        FloatingActionButton add_action = findViewById(R.id.add_document_floating_button);
        add_action.setVisibility(View.GONE);

        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Keeps the orders whose name or document number contains the trimmed query,
                // ignoring case, and redraws them with the renderer that drew the current list.
                // For example, the query " ab " matches the name "Abc" or the number "0AB1".
                // Returning false lets the SearchView also run its default submit handling.
                try {
                    JSONArray filter_document_list = new JSONArray();
                    for (int i = 0; i < documentList.length(); i++) {
                        JSONObject tmp_document = documentList.getJSONObject(i);
                        // The else-if keeps an order that matches on both fields from being added
                        // twice.
                        if (tmp_document.getString("name").toLowerCase().contains(query.toLowerCase().trim())) {
                            filter_document_list.put(tmp_document);
                        } else if (tmp_document.getString("documentno").toLowerCase().contains(query.toLowerCase().trim())) {
                            filter_document_list.put(tmp_document);
                        }
                    }
                    if (flagFilter)
                        loadOrdersFilter(filter_document_list);
                    else
                        loadOrders(filter_document_list);
                } catch (JSONException je) {
                    // A record without "name" or "documentno" throws from getString and stops the
                    // search, leaving the previous cards on screen.
                    je.printStackTrace();
                }

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Only an emptied query restores the full list; typed text filters nothing until
                // the query is submitted.
                if (newText == null || newText.equalsIgnoreCase("")) {

                    if (flagFilter)
                        loadOrdersFilter(documentList);
                    else
                        loadOrders(documentList);
                }

                return false;
            }
        });
    }

    /**
     * Uses the bottom bar as the action bar. Its navigation icon opens the bottom-sheet menu, and
     * menuReceiver handles the menu-click broadcasts that carry the chosen item id.
     */
    private void setUpBottomAppBar() {
        final BottomAppBar bottomAppBar = findViewById(R.id.activity_action_bottom_app_bar);
        setSupportActionBar(bottomAppBar);
        bottomAppBar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.e(TAG, "navigation");
                        BottomSheetNavigationFragment.newInstance().show(getSupportFragmentManager(), "Bottom Sheet Dialog Fragment");
                    }
                });

        // Same border reset and finish as onBackPressed; the button is hidden right after this
        // listener is set.
        findViewById(R.id.activity_action_bottom_app_bar_fab).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LayerDrawable shape_rectangle = (LayerDrawable) getResources().getDrawable(R.drawable.design_box_borders);
                        GradientDrawable shape_rectangle_color = (GradientDrawable) shape_rectangle.findDrawableByLayerId(R.id.your_shape);
                        shape_rectangle_color.setColor(getResources().getColor(R.color.colorPrimary));

                        finish();
                    }
                });
        findViewById(R.id.activity_action_bottom_app_bar_fab).setVisibility(View.GONE);
    }

    /**
     * Fetches the warehouse list and builds a selection dialog from it: a show-all card, a
     * divider, then one checkable card per warehouse. Ticks are staged in local lists and copied
     * into warehouseIdSelected and warehouseValueSelected only on confirm, so cancelling keeps the
     * previous selection.
     */
    private void openSelectWarehouseDialog() {
        client.addHeader("Authorization", "Bearer " + token);
        client.addHeader("Content-Type", "application/json; charset=utf-8");

        client.get(this._self, Utils.getApiUrl(this._self) + "rest/service/ipvp/warehouselist", new AsyncHttpResponseHandler() {
            // Shows the progress overlay and makes the background panel clickable and focusable
            // while the request runs; onFinish reverses the same four settings.
            @Override
            public void onStart() {
                // called before request is started
                relativeBackgroundLayout.setClickable(true);
                relativeBackgroundLayout.setFocusable(true);
                progressBar.setVisibility(View.VISIBLE);
                backgroundProgressLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinish() {
                // called when request is finished
                relativeBackgroundLayout.setClickable(false);
                relativeBackgroundLayout.setFocusable(false);
                progressBar.setVisibility(View.GONE);
                backgroundProgressLayout.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    Gson gson = new Gson();
                    String json = new String(responseBody);
                    // The body must be a JSON array of warehouse objects; anything else falls into
                    // the catch below and shows the empty-response toast.
                    JSONArray jsonArray = new JSONArray(json);
                    // Staging lists that belong to this dialog alone: the card and box listeners
                    // toggle them, and confirm copies them out.
                    final ArrayList<Integer> idWare = new ArrayList<>();
                    final ArrayList<String> valueWare = new ArrayList<>();

                    //Start Dialog
                    getLayoutInflater();
                    LinearLayout dialogLayout = (LinearLayout) LayoutInflater.from(_self).inflate(R.layout.dialog_select_warehouse, null);

                    LinearLayout container = dialogLayout.findViewById(R.id.dialog_select_warehouse_container);

                    final AlertDialog dialog = new MaterialAlertDialogBuilder(_self)
                            .setView(dialogLayout)
                            .create();

                    final Button cancel = dialogLayout.findViewById(R.id.dialog_select_warehouse_cancel_button);
                    final Button confirm = dialogLayout.findViewById(R.id.dialog_select_warehouse_confirm_button);

                    LayerDrawable shape_rectangle = (LayerDrawable) getResources().getDrawable(R.drawable.design_box_borders);
                    GradientDrawable shape_rectangle_color = (GradientDrawable) shape_rectangle.findDrawableByLayerId(R.id.your_shape);
                    shape_rectangle_color.setColor(getResources().getColor(R.color.colorPrimary));

                    //Add elem to select all orders
                    getLayoutInflater();
                    LinearLayout show_orders_card = (LinearLayout) LayoutInflater.from(_self).inflate(R.layout.card_menu_item, null);
                    LinearLayout.LayoutParams open_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.card_menu_home_item_height));
                    int margin_show = (int) getResources().getDimension(R.dimen.card_menu_item_margin);
                    open_params.setMargins(margin_show, margin_show, margin_show, margin_show);
                    show_orders_card.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    show_orders_card.setLayoutParams(open_params);
                    // Loads every order at once without waiting for onResume, and sets show-all so
                    // later resumes do the same. The stored selection lists are left as they were.
                    show_orders_card.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            restApiCall(null, false);
                            filterWarehouseButton.setText(getResources().getString(R.string.activity_action_all_orders_title));
                            showAllOrders = true;
                            dialog.dismiss();
                        }
                    });
                    MaterialTextView show_orders_title = show_orders_card.findViewById(R.id.card_menu_title);
                    show_orders_title.setTextColor(getResources().getColor(R.color.backgroundWhite));
                    show_orders_title.setText(getResources().getString(R.string.activity_action_show_orders));

                    container.addView(show_orders_card);
                    //Add divider
                    LinearLayout divider = new LinearLayout(_self);
                    // A 3-pixel primary-colored line between the show-all card and the warehouse
                    // cards.
                    LinearLayout.LayoutParams layout_divider_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3);
                    layout_divider_params.setMargins(10, 0, 10, 0);
                    divider.setLayoutParams(layout_divider_params);
                    divider.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                    container.addView(divider);

                    //Show warehouse to user
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Each array item is re-serialized and mapped by Gson onto WarehouseBean.
                        final WarehouseBean current_warehouse = gson.fromJson(jsonArray.get(i).toString(), WarehouseBean.class);
                        getLayoutInflater();
                        LinearLayout new_warehouse_card = (LinearLayout) LayoutInflater.from(_self).inflate(R.layout.card_menu_item, null);

                        LinearLayout.LayoutParams open_params_warehouse = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.card_menu_home_item_height));

                        final AppCompatCheckBox checkBox = new AppCompatCheckBox(_self);
                        // Ids are the array positions 0, 1, 2 and so on, unique within this
                        // dialog.
                        checkBox.setId(i);
                        // A tap on the box itself flips its checked state by default, so this
                        // listener only mirrors that flip in the staging lists.
                        checkBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // remove receives an Integer object, so it removes by value; a
                                // primitive int here would remove by index instead.
                                if (idWare.contains(current_warehouse.getWarehouseId())) {
                                    idWare.remove(current_warehouse.getWarehouseId());
                                } else {
                                    idWare.add(current_warehouse.getWarehouseId());
                                }
                                if (valueWare.contains(current_warehouse.getValue())) {
                                    valueWare.remove(current_warehouse.getValue());
                                } else {
                                    valueWare.add(current_warehouse.getValue());
                                }
                            }
                        });
                        Utils.setCheckBoxColor(checkBox, getResources().getColor(R.color.colorPrimary), getResources().getColor(R.color.colorPrimary));
                        // Pre-checks the warehouses from the last confirmed selection and seeds
                        // the staging lists with them, so confirming without changes keeps the
                        // same selection. setChecked does not run the click listener, so nothing
                        // is toggled twice.
                        if (warehouseIdSelected.contains(current_warehouse.getWarehouseId())) {
                            checkBox.setChecked(true);
                            idWare.add(current_warehouse.getWarehouseId());
                            valueWare.add(current_warehouse.getValue());
                        }
                        new_warehouse_card.addView(checkBox);

                        int margin = (int) getResources().getDimension(R.dimen.card_menu_item_margin);
                        open_params_warehouse.setMargins(margin, margin, margin, margin);
                        new_warehouse_card.setLayoutParams(open_params_warehouse);
                        // A tap on the card, not on the box, flips the box in code and toggles the
                        // staging lists once; setChecked does not run the box's own click
                        // listener.
                        new_warehouse_card.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (checkBox.isChecked()) {
                                    checkBox.setChecked(false);
                                } else {
                                    checkBox.setChecked(true);
                                }
                                if (idWare.contains(current_warehouse.getWarehouseId())) {
                                    idWare.remove(current_warehouse.getWarehouseId());
                                } else {
                                    idWare.add(current_warehouse.getWarehouseId());
                                }
                                if (valueWare.contains(current_warehouse.getValue())) {
                                    valueWare.remove(current_warehouse.getValue());
                                } else {
                                    valueWare.add(current_warehouse.getValue());
                                }
                            }
                        });
                        //Add text to button
                        MaterialTextView title = new_warehouse_card.findViewById(R.id.card_menu_title);
                        title.setText(current_warehouse.getValue());
                        container.addView(new_warehouse_card);
                    }

                    /**
                     * cancel
                     */
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //Dismiss Dialog
                            dialog.dismiss();
                        }
                    });

                    /**
                     * Dialog confirm warehouse selection
                     */
                    confirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            warehouseIdSelected.clear();
                            warehouseValueSelected.clear();
                            // Only the names are sorted, for the title. For example, ticking
                            // "North" and then "East" gives the title "East - North".
                            Collections.sort(valueWare);
                            Log.e(TAG, Arrays.toString(valueWare.toArray()));
                            warehouseIdSelected.addAll(idWare);
                            warehouseValueSelected.addAll(valueWare);
                            // Confirm leaves show-all mode even when it goes on to reject an empty
                            // selection.
                            showAllOrders = false;
                            String value_title = TextUtils.join(" - ", warehouseValueSelected);

                            // With nothing ticked, the dialog stays open after the error toast.
                            // The stored lists are already cleared, so a later resume falls back
                            // to warehouseBean's id.
                            if (warehouseIdSelected.size() <= 0 && warehouseValueSelected.size() <= 0) {
                                Toasty.error(_self, getResources().getString(R.string.activity_order_string_needed_select_warehouse), Toast.LENGTH_LONG).show();
                            } else {
                                filterWarehouseButton.setText(value_title);

                                // A single warehouse is fetched by id and becomes warehouseBean's
                                // id, which the menu tools use. Two or more fetch every order, and
                                // loadOrdersFilter keeps the selected ones.
                                if (warehouseIdSelected.size() == 1) {
                                    restApiCall(warehouseIdSelected.get(0), false);
                                    warehouseBean.setWarehouseId(warehouseIdSelected.get(0));
                                } else {
                                    restApiCall(null, true);
                                }

                                //Dismiss Dialog
                                dialog.dismiss();
                            }
                        }
                    });
                    dialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any parsing or layout error while building the dialog ends here, so no
                    // dialog is shown.
                    Toasty.error(_self, R.string.activity_login_empty_response_toast_error, Toast.LENGTH_LONG).show();
                }
            }

            // An error body with the expired-token status drops the stored token and restarts at
            // LoginActivity in a new task with the back stack cleared. Other error bodies show the
            // exception message, or a generic toast when it has none. Without a body, only the
            // default and timeout status codes produce a toast.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // called when the request fails
                try {
                    if (errorResponse != null) {
                        String error = new String(errorResponse);
                        Log.e(TAG, "onFailure status: " + statusCode + " body: " + error);

                        if (statusCode == getResources().getInteger(R.integer.error_http_expired_token)) {
                            Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                            preferences.edit().remove(getString(R.string.preferences_key_token)).apply();
                            Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(loginIntent);
                        } else {
                            if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                                Toasty.error(_self, e.getMessage()).show();
                            } else {
                                Toasty.info(_self, R.string.activity_login_unknown_toast_error, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        if (statusCode == getResources().getInteger(R.integer.error_http_default_status_code)
                                || statusCode == getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                            Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Get all orders connected to 'warehouseId'.
     * If 'warehouseId' is null, get all orders for logged user from server.
     *
     * @param warehouseId Use warehouseId for api call
     * @param flagFilter  Show only the orders of the selected warehouses
     */
    private void restApiCall(Integer warehouseId, final Boolean flagFilter) {
        // Posts the action's doctypeId and a warehouseId to the order-list endpoint and draws the
        // JSON array it returns. The flagFilter parameter shadows the field of the same name and
        // is copied into it only on success, together with documentList.
        try {
            JSONObject post = new JSONObject();
            post.accumulate("doctypeId", actionBean.getDoctypeId());
            Log.e(TAG, actionBean.getDoctypeId() + " <-- DocType");

            // When filterCheck is set, the warehouse argument is ignored and null is sent.
            if (!filterCheck) {
                post.accumulate("warehouseId", warehouseId);
            } else {
                post.accumulate("warehouseId", null);
            }

            // The body is sent as UTF-8 text with a JSON content type.
            StringEntity se = new StringEntity(post.toString(), "UTF-8");
            se.setContentType("application/json");

            client.addHeader("Authorization", "Bearer " + token);
            client.addHeader("Content-Type", "application/json; charset=utf-8");

            client.post(this._self, Utils.getApiUrl(this._self) + "rest/service/ipvp/orderList", se, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    // called before request is started
                    relativeBackgroundLayout.setClickable(true);
                    relativeBackgroundLayout.setFocusable(true);
                    progressBar.setVisibility(View.VISIBLE);
                    backgroundProgressLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFinish() {
                    // called when request is finished
                    relativeBackgroundLayout.setClickable(false);
                    relativeBackgroundLayout.setFocusable(false);
                    progressBar.setVisibility(View.GONE);
                    backgroundProgressLayout.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // A null body on success shows the empty-response toast. A body that is not a
                    // JSON array is only logged, and the previous cards stay.
                    if (responseBody != null) {
                        try {
                            // The search is shown only once there is a list to filter.
                            search.setVisibility(View.VISIBLE);
                            String json = new String(responseBody);
                            JSONArray jsonArray = new JSONArray(json);

                            documentList = jsonArray;
                            // Qualified with the outer instance because the parameter hides the
                            // field; this keeps later searches on the same renderer as this
                            // response.
                            OrderListActivity.this.flagFilter = flagFilter;
                            if (flagFilter)
                                loadOrdersFilter(jsonArray);
                            else
                                loadOrders(jsonArray);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toasty.error(_self, R.string.activity_login_empty_response_toast_error, Toast.LENGTH_LONG).show();
                    }
                }

                // Same status handling as the warehouse dialog's failure handler.
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // called when the request fails
                    try {

                        if (errorResponse != null) {
                            String error = new String(errorResponse);
                            Log.e(TAG, "onFailure status: " + statusCode + " body: " + error);

                            if (statusCode == getResources().getInteger(R.integer.error_http_expired_token)) {
                                Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                                preferences.edit().remove(getString(R.string.preferences_key_token)).apply();
                                Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                                loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(loginIntent);
                            } else {
                                Toasty.error(_self, e.getMessage()).show();
                            }
                        } else {
                            if (statusCode == getResources().getInteger(R.integer.error_http_default_status_code)
                                    || statusCode == getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                                Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            // If building the request fails, the error is only logged, no request starts, and the
            // screen keeps its cards.
            e.printStackTrace();
        }
    }

    /**
     * Dynamic UI creation.
     * Create a card for each order.
     *
     * @param jsonArray JsonArray with a list of orders.
     */
    private void loadOrders(final JSONArray jsonArray) {
        // Replaces all cards with one per order, in the order the server sent them. Each card is
        // tinted with its warehouse color and has an open button that starts PickingActivity. An
        // empty array shows the empty-state layout instead.
        try {
            int margin = (int) getResources().getDimension(R.dimen.card_menu_item_margin);

            // Cleared first so that redraws from search or resume don't stack cards on top of the
            // old ones.
            container.removeAllViews();
            if (jsonArray.length() > 0) {
                layoutEmptyFilter.setVisibility(View.GONE);
                for (int i = 0; i < jsonArray.length(); i++) {
                    final OrderBean current_order = gson.fromJson(jsonArray.get(i).toString(), OrderBean.class);

                    // The loop recolors the shared border drawable once per order, so the last
                    // order's color is the one left set until an open or back resets it.
                    final LayerDrawable shape_rectangle = (LayerDrawable) getResources().getDrawable(R.drawable.design_box_borders);
                    // Orders without a color fall back to a fixed default. Color.parseColor throws
                    // on a string it can't parse, which ends the loop in the catch below with the
                    // earlier cards already added.
                    if (current_order.getColorWarehouse() == null || current_order.getColorWarehouse().isEmpty()) {
                        current_order.setColorWarehouse("#636161");
                    }
                    final GradientDrawable shape_rectangle_color = (GradientDrawable) shape_rectangle.findDrawableByLayerId(R.id.your_shape);
                    shape_rectangle_color.setColor(Color.parseColor(current_order.getColorWarehouse().trim()));

                    getLayoutInflater();
                    LinearLayout new_order = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.card_order_item, null);
                    MaterialButton open_button = new_order.findViewById(R.id.card_order_item_open_button);
                    open_button.setBackgroundColor(Color.parseColor(current_order.getColorWarehouse().trim()));
                    open_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //reset color
                            shape_rectangle_color.setColor(getResources().getColor(R.color.colorPrimary));

                            Intent picking_intent = new Intent(getApplicationContext(), PickingActivity.class);
                            // warehouseBean takes the opened order's warehouse. It is passed to
                            // PickingActivity and then read by onResume and the menu tools when
                            // the user comes back.
                            warehouseBean.setWarehouseId(current_order.getWarehouseId());
                            warehouseBean.setValue(current_order.getWarehouseValue());
                            // Order and warehouse are passed as JSON strings, the same format
                            // onCreate reads.
                            picking_intent.putExtra(getString(R.string.extra_intent_order_json), new Gson().toJson(current_order, OrderBean.class));
                            picking_intent.putExtra(getString(R.string.extra_intent_warehouse), new Gson().toJson(warehouseBean, WarehouseBean.class));
                            picking_intent.putExtra("filter", filterCheck);
                            startActivity(picking_intent);
                            // Clearing the selection makes the next onResume fetch only this
                            // order's warehouse, unless show-all is on.
                            warehouseIdSelected.clear();
                            warehouseValueSelected.clear();
                            // In show-all mode the button keeps its show-all title.
                            if (!showAllOrders)
                                filterWarehouseButton.setText(current_order.getWarehouseValue());
                        }
                    });

                    LinearLayout.LayoutParams open_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.card_menu_order_item_height));
                    open_params.setMargins(margin, margin, margin, margin);
                    new_order.setLayoutParams(open_params);

                    //Add text to button
                    MaterialTextView documentname = new_order.findViewById(R.id.card_order_item_title);
                    documentname.setText(current_order.getName());

                    MaterialTextView document_id = new_order.findViewById(R.id.card_order_item_document);
                    document_id.setText(current_order.getDocumentno().toString());

                    MaterialTextView dateOrdered = new_order.findViewById(R.id.card_order_item_date);
                    dateOrdered.setText(current_order.getDateOrdered());

                    MaterialTextView warehouseValue = new_order.findViewById(R.id.card_order_item_warehouse);
                    warehouseValue.setText(current_order.getWarehouseValue());

                    //Order note, hidden when empty
                    if (current_order.getNote() == null || current_order.getNote().equalsIgnoreCase("")) {
                        // A null or empty note hides the note row.
                        LinearLayout linearLayoutItemNote = new_order.findViewById(R.id.item_oder_note);
                        linearLayoutItemNote.setVisibility(View.GONE);
                    } else {
                        MaterialTextView note = new_order.findViewById(R.id.card_order_item_note);
                        note.setText(current_order.getNote());
                    }

                    MaterialTextView percentage = new_order.findViewById(R.id.card_order_item_progress);
                    // intValue drops any fractional part, so a value of 42.5 would show as "42.5
                    // %" while the bar fills to 42.
                    percentage.setText(current_order.getPercentage().toString() + " %");

                    ProgressBar percentage_progress = new_order.findViewById(R.id.card_order_item_progress_bar);
                    percentage_progress.setProgress(current_order.getPercentage().intValue());

                    container.addView(new_order);
                }
            } else {
                //Empty container
                layoutEmptyFilter.setVisibility(View.VISIBLE);
                // Message for the single-warehouse or show-all case; loadOrdersFilter uses its
                // own.
                errorEmptyContainer.setText(getResources().getString(R.string.activity_action_empty_container_for_one_order));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dynamic UI creation.
     * Create a card for each order of the selected warehouses.
     *
     * @param jsonArray JsonArray with a list of orders.
     */
    private void loadOrdersFilter(final JSONArray jsonArray) {
        // Like loadOrders, but skips orders whose warehouse id is not in warehouseIdSelected and
        // counts the cards it adds to decide on the empty state. The open button here leaves the
        // selection unchanged, so returning from PickingActivity reloads the same multi-warehouse
        // view.
        try {
            int margin = (int) getResources().getDimension(R.dimen.card_menu_item_margin);

            container.removeAllViews();
            // Counts the cards actually shown; the array length can't be used because orders
            // outside the selection are skipped.
            int track_count_filter = 0;
            for (int i = 0; i < jsonArray.length(); i++) {
                final OrderBean current_order = gson.fromJson(jsonArray.get(i).toString(), OrderBean.class);

                // Only orders from the selected warehouses get a card.
                if (warehouseIdSelected.contains(current_order.getWarehouseId())) {

                    final LayerDrawable shape_rectangle = (LayerDrawable) getResources().getDrawable(R.drawable.design_box_borders);
                    if (current_order.getColorWarehouse() == null || current_order.getColorWarehouse().isEmpty()) {
                        current_order.setColorWarehouse("#636161");
                    }
                    final GradientDrawable shape_rectangle_color = (GradientDrawable) shape_rectangle.findDrawableByLayerId(R.id.your_shape);
                    shape_rectangle_color.setColor(Color.parseColor(current_order.getColorWarehouse()));

                    getLayoutInflater();
                    LinearLayout new_order = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.card_order_item, null);
                    MaterialButton open_button = new_order.findViewById(R.id.card_order_item_open_button);
                    open_button.setBackgroundColor(Color.parseColor(current_order.getColorWarehouse()));
                    open_button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //reset color
                            shape_rectangle_color.setColor(getResources().getColor(R.color.colorPrimary));

                            Intent picking_intent = new Intent(getApplicationContext(), PickingActivity.class);
                            // Same hand-off to PickingActivity as loadOrders, without clearing the
                            // selection or changing the button title.
                            warehouseBean.setWarehouseId(current_order.getWarehouseId());
                            warehouseBean.setValue(current_order.getWarehouseValue());
                            picking_intent.putExtra(getString(R.string.extra_intent_order_json), new Gson().toJson(current_order, OrderBean.class));
                            picking_intent.putExtra(getString(R.string.extra_intent_warehouse), new Gson().toJson(warehouseBean, WarehouseBean.class));
                            picking_intent.putExtra("filter", filterCheck);
                            startActivity(picking_intent);
                        }
                    });

                    LinearLayout.LayoutParams open_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.card_menu_order_item_height));
                    open_params.setMargins(margin, margin, margin, margin);
                    new_order.setLayoutParams(open_params);
                    //Add text to button

                    //check if warehouse filter is active
                    if (warehouseIdSelected.contains(current_order.getWarehouseId())) {
                        MaterialTextView documentname = new_order.findViewById(R.id.card_order_item_title);
                        documentname.setText(current_order.getName());

                        MaterialTextView document_id = new_order.findViewById(R.id.card_order_item_document);
                        document_id.setText(current_order.getDocumentno());

                        MaterialTextView dateOrdered = new_order.findViewById(R.id.card_order_item_date);
                        dateOrdered.setText(current_order.getDateOrdered());

                        MaterialTextView warehouseValue = new_order.findViewById(R.id.card_order_item_warehouse);
                        warehouseValue.setText(current_order.getWarehouseValue());

                        MaterialTextView percentage = new_order.findViewById(R.id.card_order_item_progress);
                        percentage.setText(current_order.getPercentage().toString() + " %");

                        ProgressBar percentage_progress = new_order.findViewById(R.id.card_order_item_progress_bar);
                        percentage_progress.setProgress(current_order.getPercentage().intValue());

                        // One count per card added to the container.
                        track_count_filter++;
                    }

                    container.addView(new_order);
                }
            }

            // When no order matched the selection, the multi-warehouse empty message replaces the
            // list.
            if (track_count_filter <= 0) {
                //Empty container
                layoutEmptyFilter.setVisibility(View.VISIBLE);
                errorEmptyContainer.setText(getResources().getString(R.string.activity_action_empty_container_for_orders));
            } else
                layoutEmptyFilter.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * IDialogLocationCallback hook: clearing the reference stops later location scans from writing
     * into the closed dialog's field.
     */
    @Override
    public void dismissDialogLocation() {
        locator_util = null;
    }


    /**
     * IDialogProductCallback hook: clears only the product field; the lot and other *_util fields
     * keep their last views.
     */
    @Override
    public void dismissDialogProduct() {
        product_util = null;
    }

    /**
     * Builds the receiver for bottom-menu clicks but does not register it; onResume does that. The
     * int "extra" carries the chosen menu item id. Each tool opens a Utils dialog, and the
     * returned input views are kept so that scans reach them.
     */
    private void initMenuListener() {
        menuReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // matches treats the resource string as a regular expression and compares it
                // against the whole action.
                if (intent.getAction().matches(getString(R.string.broadcast_intent_menu_click))) {
                    try {
                        // If the intent has no extras, getExtras() returns null; the
                        // NullPointerException is caught below and the click is ignored.
                        switch (Integer.valueOf(intent.getExtras().getInt("extra"))) {
                            case R.id.menu_verify_location: {
                                // The location and product tools need a positive warehouse id, so
                                // a null or non-positive id only shows an error toast.
                                if (warehouseBean.getWarehouseId() == null || warehouseBean.getWarehouseId() <= 0) {
                                    Toasty.error(_self, R.string.activity_homescreen_empy_warehouseId_toast_error, Toast.LENGTH_LONG).show();
                                } else {
                                    locator_util = Utils.loadProducts(warehouseBean.getWarehouseId(), token, client, preferences, relativeBackgroundLayout, progressBar, backgroundProgressLayout, _self);
                                }
                                break;
                            }
                            case R.id.menu_verify_product: {
                                if (warehouseBean.getWarehouseId() == null || warehouseBean.getWarehouseId() <= 0) {
                                    Toasty.error(_self, R.string.activity_homescreen_empy_warehouseId_toast_error, Toast.LENGTH_LONG).show();
                                } else {
                                    product_util = Utils.loadInfo(warehouseBean.getWarehouseId(), token, client, preferences, relativeBackgroundLayout, progressBar, backgroundProgressLayout, _self);
                                }
                                break;
                            }
                            case R.id.menu_verify_product_last_location: {
                                // The returned list is positional: index 0 is the product field
                                // and index 1 the lot field.
                                List<AutoCompleteTextView> products = Utils.checkLastProductLocation(token, client, preferences, relativeBackgroundLayout, progressBar, backgroundProgressLayout, _self);
                                product_util = products.get(0);
                                productlot_util = products.get(1);
                                break;
                            }
                            case R.id.menu_manage_udc: {
                                // Only the UDC field, at index 0, is used.
                                List<AutoCompleteTextView> products = Utils.manageUdc(token, client, preferences, relativeBackgroundLayout, progressBar, backgroundProgressLayout, _self);
                                udc_util = products.get(0);
                                break;
                            }
                            case R.id.menu_add_product_to_udc: {
                                // Positions 0 to 3 are the product, lot, location and UDC fields.
                                List<AutoCompleteTextView> products = Utils.addProductToUdc(token, client, preferences, relativeBackgroundLayout, progressBar, backgroundProgressLayout, _self);
                                product_util = products.get(0);
                                productlot_util = products.get(1);
                                productlocator_util = products.get(2);
                                udc_util = products.get(3);
                                break;
                            }
                            case R.id.menu_remove_product_from_udc: {
                                // Positions 0 to 2 are the product, lot and UDC fields.
                                List<AutoCompleteTextView> products = Utils.removeProductFromUdc(token, client, preferences, relativeBackgroundLayout, progressBar, backgroundProgressLayout, _self);
                                product_util = products.get(0);
                                productlot_util = products.get(1);
                                udc_util = products.get(2);
                                break;
                            }
                            // Posts an empty JSON object to the logout endpoint. Success and
                            // failure both drop the token and restart at LoginActivity, so the
                            // user is logged out locally whatever the server answers.
                            case R.id.menu_logout: {
                                try {
                                    client.addHeader("Authorization", "Bearer " + token);
                                    client.addHeader("Content-Type", "application/json; charset=utf-8");

                                    JSONObject post = new JSONObject();
                                    StringEntity se = new StringEntity(post.toString(), "UTF-8");
                                    se.setContentType("application/json");

                                    client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/authentication/logout", se, "application/json", new AsyncHttpResponseHandler() {

                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                            preferences.edit().remove(getString(R.string.preferences_key_token)).apply();
                                            Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                                            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(loginIntent);
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                            preferences.edit().remove(getString(R.string.preferences_key_token)).apply();
                                            Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                                            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(loginIntent);
                                        }
                                    });

                                    // When we logout set color selected to default
                                    LayerDrawable shape_rectangle = (LayerDrawable) getResources().getDrawable(R.drawable.design_box_borders);
                                    // Runs as soon as the request is queued, before any response,
                                    // and resets the shared border color to the primary color.
                                    GradientDrawable shape_rectangle_color = (GradientDrawable) shape_rectangle.findDrawableByLayerId(R.id.your_shape);
                                    shape_rectangle_color.setColor(getResources().getColor(R.color.colorPrimary));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // If building the request fails, logout still happens locally.
                                    preferences.edit().remove(getString(R.string.preferences_key_token)).apply();
                                    Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(loginIntent);
                                }

                                break;
                            }
                        }
                    } catch (NullPointerException e) {
                        // A click whose intent has no extras, or whose warehouseBean is missing,
                        // ends here and does nothing else.
                        e.printStackTrace();
                    }
                }
            }
        };
    }
}
