/*
 * Moves a quantity of one product lot from a source warehouse and locator to a destination
 * warehouse and locator. onCreate decodes a FastMovementSyncBean from the launching intent and
 * fills the warehouse names, colors and locators, or closes the screen if that extra is absent.
 * Between onResume and onPause, barcode broadcasts from the scanner service fill the locator
 * fields (source first, then destination) or the product fields. The confirm button checks the
 * form, checkProductLocators asks DialogLocators for the locators holding the product, and
 * confirmMovement posts the movement as JSON. A reply that the quantity is not present lets the
 * user resend it with forced set to true.
 */
package com.prireria.ipvpack.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.prireria.ipvpack.Classes.DBManager;
import com.prireria.ipvpack.Classes.DialogLocators;
import com.prireria.ipvpack.Classes.FastMovementSyncBean;
import com.prireria.ipvpack.Classes.IDialogLocatorsCallback;
import com.prireria.ipvpack.Classes.LocatorBean;
import com.prireria.ipvpack.Classes.LocatorProductBean;
import com.prireria.ipvpack.Classes.MovementBean;
import com.prireria.ipvpack.Classes.ProductBean;
import com.prireria.ipvpack.Classes.ProductScanBean;
import com.prireria.ipvpack.Classes.Utils;
import com.prireria.ipvpack.R;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import es.dmoral.toasty.Toasty;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class FastMoveActivity extends AppCompatActivity {

    /**
     * Log tag, used only for the failed-request log line in confirmMovement.
     */
    private static String TAG = "FastMoveActivity";

    /**
     * Action that claimScanner broadcasts to take the scanner; the scanner, profile and properties
     * extras below travel with it.
     */
    private static final String ACTION_CLAIM_SCANNER = "com.honeywell.aidc.action.ACTION_CLAIM_SCANNER";

    /**
     * Scan action: claimScanner asks the scanner service to deliver scans under this action, and
     * barcodeDataReceiver filters on the same string, so the two uses must stay equal.
     */
    private static final String ACTION_BARCODE_DATA = "com.honeywell.sample.action.BARCODE_DATA";

    private static final String ACTION_RELEASE_SCANNER = "com.honeywell.aidc.action.ACTION_RELEASE_SCANNER";

    private static final String EXTRA_SCANNER = "com.honeywell.aidc.extra.EXTRA_SCANNER";

    private static final String EXTRA_PROFILE = "com.honeywell.aidc.extra.EXTRA_PROFILE";

    private static final String EXTRA_PROPERTIES = "com.honeywell.aidc.extra.EXTRA_PROPERTIES";

    private String actuallocatorscan;

    private ProductScanBean actualproductscan;

    private BottomAppBar bottomAppBar;

    private TextInputEditText locator_util = null;
    private AutoCompleteTextView product_util = null;

    private Button confirmbutton;
    private Button switchbutton;
    /**
     * True while the start fields show the intent's from side; the switch button flips it and uses
     * it to decide which stored color goes to which side.
     */
    private boolean isdirect = true;

    /**
     * Set in setUpInterface and used by toasts, dialogs and DBManager inside the anonymous
     * listeners, where this would refer to the listener.
     */
    private Context _self;

    /**
     * Registered in onResume and unregistered in onPause only when non-null.
     */
    private BroadcastReceiver menuReceiver;
    /**
     * Set to true just before the locator dialog is shown, and back to false when it is dismissed
     * or the locator lookup fails.
     */
    private Boolean ispopupopen = false;
    private Gson gson;

    private String lotdate = null;
    private AutoCompleteTextView warehouse_start;
    private AutoCompleteTextView locator_start;
    private FloatingActionButton default_locator_start;
    private AutoCompleteTextView warehouse_end;
    private AutoCompleteTextView locator_end;
    private FloatingActionButton default_locator_end;
    private AutoCompleteTextView productCode;
    private AutoCompleteTextView productLot;
    private AutoCompleteTextView productQta;
    private AutoCompleteTextView productPallet;
    private BigDecimal countQtaSecondary;
    private Double qty2;
    private Double qty1;
    private Double conaid;
    private Boolean filterCheck;
    private String lotvalue = null;
    private BigDecimal countQta;
    private LinearLayout container;
    private HashMap<String, AutoCompleteTextView> attributes_map;
    private List<ProductBean> movements;
    /**
     * Movement header decoded in onCreate; its name, doctype and warehouse ids go into the
     * requests, and the switch button rewrites its from and to warehouse ids.
     */
    private FastMovementSyncBean fastmovement;

    /**
     * Local database used to check that a locator belongs to a warehouse, to look up default
     * locators and to confirm that the source locator exists.
     */
    private DBManager myDb;

    //region usage of progress bar dialog
    private ProgressBar progressBar;
    private LinearLayout backgroundProgressLayout;
    private RelativeLayout relativeBackgroundLayout;
    //endregion

    //region usage of remote
    private AsyncHttpClient client;
    private String token;
    private String userName;

    /**
     * Same preferences file that onCreate reads the token from; onFailure uses it to remove an
     * expired token.
     */
    private SharedPreferences preferences;
    //endregion

    //region Intents
    private BroadcastReceiver barcodeDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts with the scan action and a version extra of at least 1 are handled;
            // a missing version reads as 0, so such a broadcast is ignored.
            if (ACTION_BARCODE_DATA.equals(intent.getAction())) {
                int version = intent.getIntExtra("version", 0);
                if (version >= 1) {
                    String data = intent.getStringExtra("data");
                    // Utils sorts the raw scan into locator, product or neither; a null type or
                    // any other type ends in the invalid-code toast.
                    String datatype = Utils.getScanType(data);

                    if (datatype != null && datatype.equalsIgnoreCase(Utils.UBICAZIONE_SCAN)) {

                        String locator = Utils.getFinalLocatorName(data);

                        // Locator scans fill the source when it is empty; once the source is
                        // filled they fill the destination, and when both are filled the scan is
                        // dropped. Each side accepts the locator only if the local database places
                        // it in the warehouse named by that side's text.
                        if (locator_start.getText() != null && !"".equalsIgnoreCase(locator_start.getText().toString())) {
                            if (locator_end.getText() != null && !"".equalsIgnoreCase(locator_end.getText().toString())) {
                                //se entrambe le ubicazioni sono già piene non faccio nulla
                            } else {
                                if (myDb.islocatorinwarehouse(locator, warehouse_end.getText().toString().trim())) {
                                    locator_end.setText(locator);
                                } else {
                                    Toasty.error(_self, R.string.wrong_locator).show();
                                }

                            }
                        } else {
                            if (myDb.islocatorinwarehouse(locator, warehouse_start.getText().toString().trim())) {
                                locator_start.setText(locator);
                            } else {
                                Toasty.error(_self, R.string.wrong_locator).show();
                            }

                        }
                    } else if (datatype != null && datatype.equalsIgnoreCase(Utils.PRODOTTO_SCAN)) {

                        ProductScanBean pBean = Utils.getProductScanBean(data);

                        productCode.setText(pBean.getCode());

                        // Lot, quantity and serial overwrite their fields only when the scan
                        // carries them, so a scan without a lot keeps the lot that was already
                        // typed.
                        if (pBean.getLot() != null) {
                            productLot.setText(pBean.getLot());
                        }

                        if (pBean.getQta1() != null) {
                            // With a first quantity present, codes ending in B1 or B2 show the
                            // second quantity and other codes show the first. For example, code
                            // X-B2 with quantities 10 and 2 fills 2. With no first quantity, the
                            // second quantity is used if present.
                            if (pBean.getCode().endsWith("B1") || pBean.getCode().endsWith("B2")) {
                                productQta.setText("" + pBean.getQta2());
                            } else productQta.setText("" + pBean.getQta1());
                        } else {
                            if (pBean.getQta2() != null) {
                                productQta.setText("" + pBean.getQta2());
                            }
                        }

                         // The serial goes into the pallet field, which setUpInterface hides, yet
                         // confirmMovement still sends it as attributeserial.
                         if (pBean.getSerial() != null) {
                            productPallet.setText(pBean.getSerial());
                        }

                    } else {
                        Toasty.error(_self, R.string.invalid_qrcode).show();
                    }
                }
            }
        }
    };
    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fastmove);

        preferences = getSharedPreferences("MY_APP", Context.MODE_PRIVATE);

        gson = new Gson();

        //region remote Server
        client = new AsyncHttpClient(false, 80, 443);
        // Connect and response timeouts both take the same integer resource.
        client.setTimeout(getResources().getInteger(R.integer.timeout));
        client.setConnectTimeout(getResources().getInteger(R.integer.timeout));
        SharedPreferences sharedPref = getSharedPreferences("MY_APP", Context.MODE_PRIVATE);
        // The token is read once at creation, with an empty string as the default, and
        // confirmMovement sends it as the bearer value on every request.
        token = sharedPref.getString(getString(R.string.preferences_key_token), "");
        userName = sharedPref.getString(getString(R.string.preferences_key_userName), "");
        //endregion

        setUpInterface();

        //Ricevo l'oggetto
        if (getIntent().getExtras() != null && getIntent().getExtras().getString(getString(R.string.extra_intent_fastmovement)) != null) {

            // The movement arrives as a JSON string under the extra key, and Gson maps it onto
            // FastMovementSyncBean.
            fastmovement = gson.fromJson(getIntent().getExtras().getString(getString(R.string.extra_intent_fastmovement)), FastMovementSyncBean.class);

            warehouse_start.setText(fastmovement.getWarehouse_name_from());
            warehouse_end.setText(fastmovement.getWarehouse_name_to());
            // Spaces are stripped before Color.parseColor; a value it cannot parse throws, is
            // caught, and leaves the default background.
            if (fastmovement.getWarehouse_color_from() != null) {
                try {
                    warehouse_start.setBackgroundColor(Color.parseColor(fastmovement.getWarehouse_color_from().replace(" ", "")));
                    locator_start.setBackgroundColor(Color.parseColor(fastmovement.getWarehouse_color_from().replace(" ", "")));
                } catch (Exception e) {
                }
            }
            if (fastmovement.getWarehouse_color_to() != null) {
                try {
                    warehouse_end.setBackgroundColor(Color.parseColor(fastmovement.getWarehouse_color_to().replace(" ", "")));
                    locator_end.setBackgroundColor(Color.parseColor(fastmovement.getWarehouse_color_to().replace(" ", "")));
                } catch (Exception e) {
                }
            }
            // Locators are optional in the movement; when absent, the user scans them or picks the
            // defaults.
            if (fastmovement.getLocator_name_from() != null)
                locator_start.setText(fastmovement.getLocator_name_from());
            if (fastmovement.getLocator_name_to() != null)
                locator_end.setText(fastmovement.getLocator_name_to());
        } else {
            // Without the movement there is nothing to move, so an error toast is shown and the
            // activity finishes.
            Toasty.error(this, R.string.activity_login_unknown_toast_error, Toast.LENGTH_LONG).show();
            finish();
        }

    }

    /**
     * Asks the scanner service to give this app the imager with the named profile, and to deliver
     * each scan as a broadcast with ACTION_BARCODE_DATA, which barcodeDataReceiver listens for.
     */
    private void claimScanner() {
        Bundle properties = new Bundle();
        properties.putBoolean("DPR_DATA_INTENT", true);
        properties.putString("DPR_DATA_INTENT_ACTION", ACTION_BARCODE_DATA);

        sendBroadcast(new Intent(ACTION_CLAIM_SCANNER)
                .setPackage("com.intermec.datacollectionservice")
                .putExtra(EXTRA_SCANNER, "dcs.scanner.imager")
                .putExtra(EXTRA_PROFILE, "MyProfile1")
                .putExtra(EXTRA_PROPERTIES, properties));
    }

    /**
     * Hands the scanner back to the service; onPause calls this so the claim lasts only while the
     * screen is in the foreground.
     */
    private void releaseScanner() {
        sendBroadcast(new Intent(ACTION_RELEASE_SCANNER)
                .setPackage("com.intermec.datacollectionservice"));
    }

    /**
     * Mirrors onResume: barcodeDataReceiver is registered there every time, so it is unregistered
     * here every time. The two must stay paired, since unregisterReceiver throws for a receiver
     * that is not registered.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (menuReceiver != null)
            unregisterReceiver(menuReceiver);
        unregisterReceiver(barcodeDataReceiver);
        releaseScanner();

    }

    @Override
    public void onResume() {
        // The receiver is registered before the scanner is claimed, so scans delivered right after
        // the claim are caught.
        super.onResume();

        IntentFilter intentFilter = new IntentFilter(ACTION_BARCODE_DATA);
        // register to receive barcode broadcasts from the scanner service
        registerReceiver(barcodeDataReceiver, intentFilter);

        claimScanner();

        if (menuReceiver != null)
            registerReceiver(menuReceiver,
                    new IntentFilter(getString(R.string.broadcast_intent_menu_click)));

    }

    /**
     * On each touch-down outside the focused text field's on-screen bounds, focus is cleared and
     * the soft keyboard hidden. The event is then passed on as usual, so the tap still reaches its
     * target.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Binds the views, opens DBManager and wires the switch, default-locator and confirm buttons.
     * _self is set first because every listener uses it. The listeners read fastmovement only when
     * clicked, after onCreate has filled it.
     */
    private void setUpInterface() {
        _self = this;

        warehouse_start = findViewById(R.id.activity_fastmove_warehouse_start);
        locator_start = findViewById(R.id.activity_fastmove_location_code_start);
        warehouse_end = findViewById(R.id.activity_fastmove_warehouse_end);
        locator_end = findViewById(R.id.activity_fastmove_location_code_end);
        productCode = findViewById(R.id.activity_fastmove_product_code);
        productLot = findViewById(R.id.activity_fastmove_product_lot);
        productQta = findViewById(R.id.activity_fastmove_product_qta);
        productPallet = findViewById(R.id.activity_fastmove_product_pallet);
        // The pallet field and its label are hidden, but the field's text is still sent with the
        // movement.
        productPallet.setVisibility(View.GONE);
        findViewById(R.id.fast_codpallet).setVisibility(View.GONE);

        // Progress overlay that confirmMovement's request callbacks show and hide.
        progressBar = findViewById(R.id.activity_picking_progress_bar);
        backgroundProgressLayout = findViewById(R.id.activity_picking_background_progress_bar);
        relativeBackgroundLayout = findViewById(R.id.activity_picking_background_relative_panel);

        myDb = new DBManager(_self);

        switchbutton = findViewById(R.id.button_switch);

        switchbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Swaps source and destination: warehouse names, locator texts, the warehouse ids
                // in fastmovement and the background colors. The start values are saved first
                // because they are overwritten before being written to the end side.
                String temp_name_warehouse = warehouse_start.getText().toString();
                Integer temp_id_warehouse = fastmovement.getM_warehouse_id_from();
                String temp_name_locator = null;
                if (locator_start.getText() != null && locator_start.getText().toString() != null) {
                    temp_name_locator = locator_start.getText().toString();
                }
                String color_one = null;
                String color_two = null;
                // The color pair is read in the order of the current direction. When isdirect is
                // true, start gets the to color and end gets the from color; after a flip the
                // order is reversed. color_two is set only together with color_one, so if the
                // leading color is null, neither background changes.
                if (isdirect) {
                    //faccio lo switch secco
                    if (fastmovement.getWarehouse_color_from() == null) {
                        color_one = null;
                    } else {
                        color_one = fastmovement.getWarehouse_color_from();
                        color_two = fastmovement.getWarehouse_color_to();
                    }
                } else {
                    //switch invertito

                    if (fastmovement.getWarehouse_color_to() == null) {
                        color_one = null;
                    } else {
                        color_one = fastmovement.getWarehouse_color_to();
                        color_two = fastmovement.getWarehouse_color_from();
                    }
                }

                // For example, with from A and to B and isdirect true, one tap shows B on the
                // start side in B's color and A on the end side in A's color, and isdirect becomes
                // false.
                locator_start.setText(locator_end.getText());
                warehouse_start.setText(warehouse_end.getText());
                fastmovement.setM_warehouse_id_from(fastmovement.getM_warehouse_id_to());
                if (color_two != null) {
                    warehouse_start.setBackgroundColor(Color.parseColor(color_two));
                    locator_start.setBackgroundColor(Color.parseColor(color_two));
                }
                locator_end.setText(temp_name_locator);
                warehouse_end.setText(temp_name_warehouse);
                fastmovement.setM_warehouse_id_to(temp_id_warehouse);
                if (color_one != null) {
                    warehouse_end.setBackgroundColor(Color.parseColor(color_one));
                    locator_end.setBackgroundColor(Color.parseColor(color_one));
                }

                isdirect = !isdirect;

            }
        });
        default_locator_start = findViewById(R.id.activity_picking_button_location_start);
        default_locator_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looks up the default locator by the warehouse text shown now, so after a switch
                // it follows the swapped name.
                locator_start.setText(myDb.getDefaultLocatorByWarehouse(warehouse_start.getText().toString()));
            }
        });
        default_locator_end = findViewById(R.id.activity_picking_button_location_end);
        default_locator_end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                locator_end.setText(myDb.getDefaultLocatorByWarehouse(warehouse_end.getText().toString()));
            }
        });

        confirmbutton = findViewById(R.id.button_confirm);
        confirmbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All three checks run even after one fails, so each incomplete group shows its
                // own toast. checkProductLocators is called only when all three pass. The serial
                // is not checked.
                boolean ischeckcomplete = true;


                //Fai i quattro controlli <locator_start, warehouse_start> <locator_end, warehuose_end> <productcode, productlot> <productqta> <serial che è opzionale>
                if (warehouse_start.getText().toString() == null || locator_start.getText().toString() == null || warehouse_start.getText().toString().equalsIgnoreCase("") || locator_start.getText().toString().equalsIgnoreCase("")) {
                    ischeckcomplete = false;
                    Toasty.error(_self, _self.getString(R.string.insert_waredata_departure)).show();
                }
                if (warehouse_end.getText().toString() == null || locator_end.getText().toString() == null || warehouse_end.getText().toString().equalsIgnoreCase("") || locator_end.getText().toString().equalsIgnoreCase("")) {
                    ischeckcomplete = false;
                    Toasty.error(_self, _self.getString(R.string.insert_waredata_arrival)).show();
                }
                if (productCode.getText().toString() == null || productLot.getText().toString() == null || productQta.getText().toString() == null || productCode.getText().toString().equalsIgnoreCase("") || productLot.getText().toString().equalsIgnoreCase("") || productQta.getText().toString().equalsIgnoreCase("")) {
                    ischeckcomplete = false;
                    Toasty.error(_self, _self.getString(R.string.insert_data_product_handled)).show();
                }

                if (ischeckcomplete) {
                    checkProductLocators();
                }
            }
        });
    }

    /**
     * Accepts null; the only call here passes null, so it only resets ispopupopen.
     */
    private void dismissDialog(AlertDialog mAlertDialog) {
        if (mAlertDialog != null)
            mAlertDialog.dismiss();

        ispopupopen = false;
    }

    /**
     * Hides the keyboard of whichever view has focus, and does nothing when no view has focus; it
     * is called before the locator dialog is shown.
     */
    private void closeKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Builds a MovementBean from the source locator, product, lot, serial, source warehouse id and
     * doctype, and gives it to DialogLocators. Whether the movement is sent is decided in the
     * callbacks below.
     */
    private void checkProductLocators() {
        try {
            MovementBean movementBean = new MovementBean();
            movementBean.setLocationBarCode(locator_start.getText().toString());
            movementBean.setProductBarCode(productCode.getText().toString());
            movementBean.setDoctypeId(fastmovement.getC_doctype_id());
            movementBean.setLotValue(productLot.getText().toString());
            movementBean.setSerial(productPallet.getText().toString());
            movementBean.setWarehouseId(fastmovement.getM_warehouse_id_from());
            // Non-numeric quantity text makes new Double throw here; the outer catch only prints
            // it, so no dialog is built and nothing is sent.
            movementBean.setQta(new Double(productQta.getText().toString()));

            final DialogLocators dial = new DialogLocators(_self, getLayoutInflater(), movementBean);

            dial.addDialogLocatorsCallback(new IDialogLocatorsCallback() {

                // Runs when the user picks a locator in the dialog. The pick is accepted only if
                // its warehouse id equals the current source warehouse id. Then it becomes the
                // source locator, and the movement is sent unforced.
                @Override
                public void onSelectLocator(LocatorBean l) {
                    if (l != null && l.getWarehouseid() != null && l.getWarehouseid().equals(fastmovement.getM_warehouse_id_from())) {
                        final String locatorValue = l.getValue();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                locator_start.setText(locatorValue);
                            }
                        });
                        //recupero la qty
                        productQta.setText(l.getQtyonhand().toString());
                        confirmMovement(false);
                    } else {
                        Toasty.error(_self, R.string.error_wrong_warehouse, 6000).show();
                    }
                }

                @Override
                public void onDismissDialog() {
                    dismissDialog(null);
                }

                @Override
                public void onGetLocatorsSuccess(LocatorProductBean loc) {
                    // The source locator must exist in the local database by name. Otherwise the
                    // product field is cleared and nothing is sent. The cursor is closed as soon
                    // as the result has been read.
                    Cursor startLocator = myDb.getIdLocator(locator_start.getText().toString());
                    boolean startLocatorFound = startLocator.moveToNext();
                    startLocator.close();
                    if (startLocatorFound) {
                        boolean isCheckNegativeTransaction = loc.isCheckNegativeTransaction();
                        List<LocatorBean> locbeanlistfiltered = loc.getLocators();
                        boolean isPresentInCurrentLocator = false;
                        // Splits the returned locators: a match on the source locator name only
                        // sets the flag, and every other locator with a value becomes a choice in
                        // the dialog.
                        for (LocatorBean locB : locbeanlistfiltered) {
                            if (locB.getValue() != null && locB.getValue().equals(locator_start.getText().toString())) {
                                isPresentInCurrentLocator = true;
                            } else {
                                if (locB.getValue() != null) {
                                    dial.addLocator(locB);
                                }

                            }
                        }

                        // The user is asked only when the product is absent from the source
                        // locator, the list is non-empty and the reply asks for the
                        // negative-transaction check; otherwise the movement is sent unforced.
                        // With one candidate it is used automatically if it is in the source
                        // warehouse. With two or more candidates the dialog is shown.
                        if (!isPresentInCurrentLocator && locbeanlistfiltered.size() != 0 && isCheckNegativeTransaction) {
                            if (locbeanlistfiltered.size() == 1) {
                                // For example, with source L1, reply [L2] and the check on, L2 in
                                // the source warehouse becomes the source, and its on-hand
                                // quantity is sent.
                                LocatorBean l = locbeanlistfiltered.get(0);
                                final String locatorValue = l.getValue();
                                if (l.getWarehouseid() != null && l.getWarehouseid().equals(fastmovement.getM_warehouse_id_from())) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            locator_start.setText(locatorValue);
                                        }
                                    });
                                    Toasty.warning(_self, R.string.product_found_in_other_locator, 6000).show();
                                    productQta.setText(l.getQtyonhand().toString());
                                    confirmMovement(false);
                                } else {
                                    Toasty.error(_self, R.string.error_wrong_warehouse, 6000).show();
                                }
                            } else {

                                Toasty.warning(_self, R.string.product_not_found_in_locators, 10000).show();

                                // The flag is set before the dialog opens; onDismissDialog clears
                                // it through dismissDialog.
                                ispopupopen = true;
                                closeKeyboard();
                                dial.show();
                            }
                        } else {
                            confirmMovement(false);
                        }

                    } else {
                        // Unknown source locator: the product field and scan state are cleared so
                        // the user starts the product again.
                        Toasty.error(_self, R.string.locator_not_found).show();

                        productCode.setText("");
                        actualproductscan = null;
                        ispopupopen = false;
                    }
                }

                @Override
                public void onGetLocatorsError(Exception ex) {
                    productCode.setText("");
                    actualproductscan = null;
                    ispopupopen = false;
                }

            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Posts the movement with the forced flag. An unforced call may get a reply that the quantity
     * is absent, and the dialog's OK button then calls this again with true. The fields are read
     * again on each call, so a resend carries whatever the form holds at that moment.
     */
    private void confirmMovement(final boolean forceMovement) {
        try {

            JSONObject jsonDataToSend = new JSONObject();
            // On a fresh object, accumulate simply stores each key once, like put.
            jsonDataToSend.accumulate("forced", forceMovement);
            jsonDataToSend.accumulate("name",fastmovement.getName());
            jsonDataToSend.accumulate("warehousefrom",warehouse_start.getText().toString());
            jsonDataToSend.accumulate("locatorfrom",locator_start.getText().toString());
            jsonDataToSend.accumulate("warehouseto",warehouse_end.getText().toString());
            jsonDataToSend.accumulate("locatorto",locator_end.getText().toString());
            jsonDataToSend.accumulate("productcode",productCode.getText().toString());
            jsonDataToSend.accumulate("productlot",productLot.getText().toString());
            // Sent as BigDecimal so the typed digits are kept, e.g. "2.50" stays 2.50. Text that
            // is not a number throws here, and the catch below shows an error and sends nothing.
            jsonDataToSend.accumulate("qta",new BigDecimal(productQta.getText().toString()));
            jsonDataToSend.accumulate("attributeserial",productPallet.getText().toString());

            StringEntity entity = new StringEntity(jsonDataToSend.toString(), "UTF-8");
            entity.setContentType("application/json");
            client.addHeader("Authorization", "Bearer " + token);
            client.addHeader("Content-Type", "application/json; charset=utf-8");

            // The endpoint path is added to the base address that Utils reads for this context.
            client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/confirmfastmovement", entity, "application/json", new AsyncHttpResponseHandler() {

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
                    relativeBackgroundLayout.setClickable(false);
                    relativeBackgroundLayout.setFocusable(false);
                    progressBar.setVisibility(View.GONE);
                    backgroundProgressLayout.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    // Only status 200 with a body is acted on. isqtypresent true means the
                    // movement is done and the screen closes; false asks whether to force it. A
                    // body without that key throws JSONException, which the catch only prints.
                    if (responseBody != null) {
                        try {
                            String resp = new String(responseBody);
                            JSONObject jsonResp = new JSONObject(resp);
                            if (statusCode == 200) {
                                if (jsonResp.getBoolean("isqtypresent")) {

                                    Toasty.success(_self, R.string.movement_completed).show();
                                    finish();
                                }else {
                                    // OK resends the same movement with forced set to true; Cancel
                                    // only closes the dialog and leaves the form filled for
                                    // editing.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(_self);
                                    builder.setTitle(R.string.attention_caps);
                                    builder.setMessage(R.string.quantity_not_existing);
                                    builder.setCancelable(true);

                                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            confirmMovement(true);
                                        }
                                    });

                                    builder.setNegativeButton(R.string.dialog_generic_cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });

                                    builder.show();
                                }
                            } else {
                                Toasty.error(_self, R.string.handling_error).show();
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

                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                    if (responseBody != null) {
                        try {
                            String resp = new String(responseBody);
                            JSONObject jsonError = new JSONObject(resp);
                            Log.e(TAG, "onFailure status: " + statusCode + " body: " + resp);
                            // A body that parses as JSON is sorted by status. The expired-token
                            // status drops the stored token and opens login with a cleared task
                            // stack. Otherwise the server's error text is shown if present, else
                            // the library's error message. A body that is not JSON throws in the
                            // constructor, and the catch only prints it.
                            if (statusCode == getResources().getInteger(R.integer.error_http_expired_token)) {
                                Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                                preferences.edit().remove(getString(R.string.preferences_key_token)).apply();
                                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } else if (jsonError.has("error")) {

                                Toasty.error(_self, jsonError.getString("error"), Toast.LENGTH_LONG).show();
                            } else {
                                Toasty.error(_self, error.getMessage()).show();
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        try {
                            // With no body, only the default and timeout status codes from
                            // resources show a toast; any other code shows nothing.
                            if (statusCode == getResources().getInteger(R.integer.error_http_default_status_code)
                                    || statusCode == getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                                Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });

        } catch (NumberFormatException nfe) {
            Toasty.error(_self, R.string.malformed_qty_input, Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            // Any other failure while building the request, such as a JSON error, is only printed,
            // and no request is sent.
            ex.printStackTrace();
        }
    }
}
