/*
 * Shows one UDC, with its code, its location and a card per product, in a full-width dialog-styled
 * activity built from the "json" intent extra, and lets the user add or remove products through
 * REST calls. The add form is an AlertDialog whose text fields are kept in fields that are null
 * while the form is closed. A broadcast receiver fills those fields from hardware scans while the
 * activity is resumed and the scanner is claimed. Add and remove both post a product as JSON
 * through the shared static client. On success they change udc's in-memory product list and
 * rebuild the cards with updateProductsList. Removal depends on card index i matching list index
 * i.
 */
package com.prireria.ipvpack.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textview.MaterialTextView;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.prireria.ipvpack.Classes.AttributeValueBean;
import com.prireria.ipvpack.Classes.DBManager;
import com.prireria.ipvpack.Classes.LocatorAdapterArray;
import com.prireria.ipvpack.Classes.ProductAdapterArray;
import com.prireria.ipvpack.Classes.ProductBean;
import com.prireria.ipvpack.Classes.ProductScanBean;
import com.prireria.ipvpack.Classes.UdcBean;
import com.prireria.ipvpack.Classes.Utils;
import com.prireria.ipvpack.R;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import es.dmoral.toasty.Toasty;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class ManageUdcActivity extends AppCompatActivity {

    private static String TAG = "ManageUdcActivity";
    /**
     * Serves both as the action the scanner service is told to broadcast decoded data with and as
     * the receiver's filter in onResume, so the two must stay equal or scans never arrive.
     */
    private static final String ACTION_BARCODE_DATA = "com.honeywell.sample.action.BARCODE_DATA";
    /**
     * Action and extra keys used by claimScanner and releaseScanner to talk to the external data
     * collection service by broadcast.
     */
    private static final String ACTION_CLAIM_SCANNER = "com.honeywell.aidc.action.ACTION_CLAIM_SCANNER";
    private static final String EXTRA_SCANNER = "com.honeywell.aidc.extra.EXTRA_SCANNER";
    private static final String EXTRA_PROFILE = "com.honeywell.aidc.extra.EXTRA_PROFILE";
    private static final String EXTRA_PROPERTIES = "com.honeywell.aidc.extra.EXTRA_PROPERTIES";
    private static final String ACTION_RELEASE_SCANNER = "com.honeywell.aidc.action.ACTION_RELEASE_SCANNER";

    // Menu receiver
    private BroadcastReceiver menuReceiver;

    /**
     * Created in setUpInterface and used only to look up attribute titles while building cards, so
     * it must exist before the first updateProductsList call.
     */
    private DBManager myDb;
    private SharedPreferences preferences;
    /**
     * Read once in onCreate (empty string if absent) and sent as the Bearer header on every add or
     * remove request.
     */
    private String token;
    private String userName;

    private LinearLayout backgroundProgressLayout;
    private RelativeLayout relativeBackgroundLayout;
    private ProgressBar progressBar;
    private Context _self;

    /**
     * Static, so one client and its headers, timeouts and thread pool are shared by every instance
     * of this activity; the integer arguments are the HTTP and HTTPS ports.
     */
    private final static AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

    /**
     * Parsed from the intent extra; its product list is the model behind the card list and is
     * changed in place after each successful add or remove.
     */
    private UdcBean udc;

    static {
        // Runs once when the class loads; with a single-thread executor, queued requests run one
        // at a time in submission order.
        client.setThreadPool(Executors.newSingleThreadExecutor());
    }

    /**
     * Asks the scanner service to deliver each decoded barcode as a broadcast with
     * ACTION_BARCODE_DATA under the named profile and imager; paired with releaseScanner in
     * onPause.
     */
    private void claimScanner() {

        Bundle properties = new Bundle();
        // These properties switch on intent delivery and set its action, which is what
        // barcodeDataReceiver listens for.
        properties.putBoolean("DPR_DATA_INTENT", true);
        properties.putString("DPR_DATA_INTENT_ACTION", ACTION_BARCODE_DATA);

        Intent i = new Intent(ACTION_CLAIM_SCANNER)
            .setPackage("com.intermec.datacollectionservice")
            .putExtra(EXTRA_SCANNER, "dcs.scanner.imager")
            .putExtra(EXTRA_PROFILE, "MyProfile1")
            .putExtra(EXTRA_PROPERTIES, properties);
        sendBroadcast(i);
    }

    /**
     * Returns the scanner to the service when this activity leaves the foreground, so other
     * activities can claim it.
     */
    private void releaseScanner() {
        Intent i = new Intent(ACTION_RELEASE_SCANNER).setPackage("com.intermec.datacollectionservice");
        sendBroadcast(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Timeouts are set on the static client, so the latest created instance's values apply to
        // all requests.
        client.setTimeout(getResources().getInteger(R.integer.timeout));
        client.setConnectTimeout(getResources().getInteger(R.integer.timeout));

        // Remove the title bar
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        // supportRequestWindowFeature just above must run before setContentView, since the
        // platform rejects window feature requests after content is set.
        setContentView(R.layout.dialog_udc_info);

        // If the extra is missing, Gson returns null for a null string, udc stays null and
        // setupDialog fails inside its try, so only the error is logged.
        String json = getIntent().getStringExtra("json");

        // Get token from preferences
        preferences = getSharedPreferences("MY_APP", Context.MODE_PRIVATE);
        token = preferences.getString(getString(R.string.preferences_key_token), "");
        userName = preferences.getString(getString(R.string.preferences_key_userName), "");

        // Must run before setupDialog, because updateProductsList reads myDb while drawing
        // attribute rows.
        setUpInterface();

        // Transform JSON into bean
        Gson gson = new Gson();
        udc = gson.fromJson(json, UdcBean.class);

        setupDialog();

        // Sizes the activity like a dialog: the background is dimmed by half and the window spans
        // the full display width with wrapped height, e.g. a 1080 px wide display gives a 1080 x
        // WRAP_CONTENT window.
        Window window = this.getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.5f);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels * (1);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT );
        }
    }

    /**
     * Fills the header from udc, draws the product cards, then wires the buttons; cancel and the
     * submit button (relabelled close) both just finish the activity. Any exception ends setup at
     * that point, so buttons after the failing step stay unwired.
     */
    private void setupDialog() {
        try {
            MaterialTextView udcCode = findViewById(R.id.dialog_udc_code);
            MaterialTextView udcLocation = findViewById(R.id.dialog_udc_location);

            // Set UDC Information
            udcCode.setText(Integer.toString(udc.getId()));
            udcLocation.setText(udc.getLocation());

            // Add UDC products
            updateProductsList();

            Button addButton = findViewById(R.id.dialog_udc_products_add);
            addButton.setVisibility(View.VISIBLE);
            addButton.setOnClickListener(v -> {
                showAddToUdcDialog();
            });

            Button cancelButton = findViewById(R.id.dialog_udc_cancel_button);
            cancelButton.setOnClickListener(v -> {
                this.finish();
            });

            Button udcButton = findViewById(R.id.dialog_udc_products_submit);
            udcButton.setText(R.string.dialog_generic_close);
            udcButton.setOnClickListener(v -> {
                this.finish();
            });

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, "Error in JSON convert:\n" + ex.getMessage());
        }
    }

    /**
     * References to the open add dialog's inputs; dismissAddToUdcDialog sets them to null, and the
     * scan receiver and addProductToUdc check for null before writing or reading.
     */
    private AutoCompleteTextView product_util, productlot_util, productlocator_util, productqty_util, productstate_util, productpallet_util;
    private AlertDialog dialogAddToUdc;
    /**
     * Last product barcode parsed by the receiver; cleared whenever the form is cleared or closed.
     */
    private ProductScanBean actualProductScanBean;

    /**
     * Opens a popup to add products to UDC
     */
    private void showAddToUdcDialog() {

        // Closes any earlier add dialog first; that also nulls the field references, which are
        // then reassigned to the new dialog's views below.
        dismissAddToUdcDialog();

        LinearLayout myLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.dialog_add_product_to_udc, null);

        // Products UDC autocomplete
        AutoCompleteTextView udc_util = myLayout.findViewById(R.id.activity_util_udc);
        // The target UDC is fixed by this activity, so its selector in the shared layout is
        // hidden.
        udc_util.setVisibility(View.GONE);

        // Product autocomplete
        product_util = myLayout.findViewById(R.id.activity_util_product_code);
        productlot_util = myLayout.findViewById(R.id.activity_util_product_lot);
        productlocator_util = myLayout.findViewById(R.id.activity_util_product_location);
        productqty_util = myLayout.findViewById(R.id.activity_util_product_qty);
        productstate_util = myLayout.findViewById(R.id.activity_util_product_state);
        productpallet_util = myLayout.findViewById(R.id.activity_util_product_pallet);

        ProductAdapterArray adapter_product;
        // Supplies product suggestions to the code field; a picked suggestion can carry a " - "
        // suffix that addProductToUdc strips.
        adapter_product = new ProductAdapterArray(ManageUdcActivity.this, android.R.layout.simple_dropdown_item_1line);
        product_util.setAdapter(adapter_product);

        LocatorAdapterArray adapter_locator;
        adapter_locator = new LocatorAdapterArray(ManageUdcActivity.this, android.R.layout.simple_dropdown_item_1line, "");
        productlocator_util.setAdapter(adapter_locator);

        Button cancel_button = myLayout.findViewById(R.id.dialog_add_product_to_udc_cancel_button);
        Button clear_button = myLayout.findViewById(R.id.dialog_add_product_to_udc_clear_button);
        Button submit_button = myLayout.findViewById(R.id.dialog_add_product_to_udc_submit_button);

        // Not cancellable, so a back press or an outside tap does not close it; only the cancel
        // button or a successful add does.
        MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(this, R.style.AppTheme_full_screen_dialog)
            .setCancelable(false)
            .setView(myLayout);
        dialogAddToUdc = alertDialog.create();

        cancel_button.setOnClickListener((param) -> {

            // Close dialog
            dismissAddToUdcDialog();
        });

        clear_button.setOnClickListener((param) -> {
            // Clear fields
            clearAddToUdcDialog();
        });

        // Validation failures and server errors leave the dialog open so the user can correct the
        // input.
        submit_button.setOnClickListener((param) -> {

            addProductToUdc();

        });

        dialogAddToUdc.show();
    }

    /**
     * Empties the entry fields and forgets the last scan while keeping the dialog and its view
     * references, so the form stays usable.
     */
    private void clearAddToUdcDialog() {
        product_util.getText().clear();
        productlot_util.getText().clear();
        productstate_util.getText().clear();
        productpallet_util.getText().clear();
        productlocator_util.getText().clear();
        actualProductScanBean = null;
    }

    /**
     * Reads the form, validates code, then location, then quantity, stopping at the first failure
     * with an error toast, and builds a ProductBean for the open UDC with optional attributes
     * before posting it.
     */
    private void addProductToUdc() {
        // Product information
        AutoCompleteTextView productCodeupc, productLot, productLocator, productQty;

        // Guards against a submit after dismissAddToUdcDialog has nulled the references.
        if (product_util == null || productlot_util == null || productlocator_util == null) {
            Log.e(TAG, "The add to udc popup is not initialized! ABORT!");
            return;
        }
        productCodeupc = product_util;
        productLot = productlot_util;
        productLocator = productlocator_util;
        productQty = productqty_util;

        String productCode = productCodeupc.getText().toString();

        String productLotFinal = productLot.getText().toString();
        String productLocatorFinal = productLocator.getText().toString();

        String productQtyFinal = productQty.getText().toString();

        // Verify product code
        if (productCode.trim().isEmpty()) {
            Toasty.error(this, R.string.product_mandatory).show();
            return;
        } else if (productCode.contains(" - ")) {
            // Keeps only the part before the first " - ", e.g. "ABC123 - Widget" becomes "ABC123";
            // an empty-only code was already rejected by the trim check above.
            String[] tmpArray = productCode.split(" - ");
            productCode = tmpArray[0];
        }

        // Verify product location
        if (productLocatorFinal.trim().isEmpty()) {
            Toasty.error(this, R.string.mandatory_location).show();
            return;
        }

        // Verify quantity
        if (productQtyFinal.trim().isEmpty()) {
            Toasty.error(this, R.string.quantity_required).show();
            return;
        }

        // Only plain decimal text such as "2.50" parses. Other text shows an error and nothing is
        // added.
        BigDecimal quantity;
        try {
            quantity = new BigDecimal(productQtyFinal);
        } catch (NumberFormatException e) {
            Toasty.error(this, R.string.malformed_qty_input).show();
            return;
        }

        // Lot may be an empty string; code, location and quantity are known non-empty here.
        ProductBean movementToInsert = new ProductBean();
        movementToInsert.setUdcId(this.udc.getId());
        movementToInsert.setValueProduct(productCode);
        movementToInsert.setLot(productLotFinal);
        movementToInsert.setLocation(productLocatorFinal);
        movementToInsert.setQtymovement(quantity);

        // Fetch all attributes
        List<AttributeValueBean> tmpAttributes = new ArrayList<>();
        // State and pallet are optional: each non-blank trimmed value adds one attribute, and when
        // both are blank an empty list, not null, is sent.
        String tmpAttributeState = productstate_util.getText().toString().trim();
        String tmpAttributePallet = productpallet_util.getText().toString().trim();
        if (!tmpAttributeState.isEmpty()) {
            AttributeValueBean attribute = new AttributeValueBean();
            // Fixed attribute id that this code pairs with the state field; the pallet value gets
            // its own fixed id below.
            attribute.setM_attribute_id(1000012);
            attribute.setLabel(tmpAttributeState);
            tmpAttributes.add(attribute);
        }
        if (!tmpAttributePallet.isEmpty()) {
            AttributeValueBean attribute = new AttributeValueBean();
            attribute.setM_attribute_id(1000016);
            attribute.setLabel(tmpAttributePallet);
            tmpAttributes.add(attribute);
        }

        movementToInsert.setAttributes(tmpAttributes);

        // Add to API
        callAddProductToUdc(movementToInsert);
    }

    /**
     * Shows a non-cancellable progress dialog, serializes the bean to JSON and posts it; the
     * response handler updates the UDC and the list on success or reports the error.
     */
    private void callAddProductToUdc(ProductBean movementToInsert) {
        Log.d(TAG, "Adding product from UdC: " + movementToInsert.getValueProduct());

        try {
            View viewProgress = getLayoutInflater().inflate(R.layout.dialog_generic_progress, null);

            MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(ManageUdcActivity.this)
                    .setView(viewProgress)
                    .setCancelable(false);
            AlertDialog progressDialog = dialogBuilder.create();
            progressDialog.show();

            Gson gson = new Gson();
            String json = gson.toJson(movementToInsert, ProductBean.class);

            StringEntity strBody;
            // The body is encoded as UTF-8 to match the charset stated in the Content-Type header.
            strBody = new StringEntity(json, "UTF-8");
            strBody.setContentType("application/json");

            // Headers are set on the shared client, so they also go with any later request it
            // sends.
            client.addHeader("Authorization", "Bearer " + token);
            client.addHeader("Content-Type", "application/json; charset=utf-8");

            // Inner instance
            ManageUdcActivity _self = this;

            client.post(
                this,
                Utils.getApiUrl(this) + "rest/service/ipvp/addproducttoudc",
                strBody,
                "application/json",
                new AsyncHttpResponseHandler()
                {
                    @Override
                    public void onStart() {
                        lockInterface();
                    }

                    @Override
                    public void onFinish() {
                        // onFinish follows both onSuccess and onFailure, so the progress dialog
                        // closes whatever the outcome.
                        unlockInterface();
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // A successful status can still carry an "error" key; then the message is
                        // shown and the add dialog stays open. Otherwise the body is read as the
                        // stored product.
                        try {
                            String response = new String(responseBody);
                            JSONObject jsonObj = new JSONObject(response);
                            String threatedResponse = "";
                            if (jsonObj.has("error")) {
                                threatedResponse = jsonObj.getString("error");
                                Toasty.error(_self, threatedResponse, Toast.LENGTH_LONG).show();
                                return;
                            }
                            // Convert and save as bean
                            Gson gson = new Gson();
                            // The server's bean, not the one sent, is appended, so the card shows
                            // the server's name, quantity on hand and unit, and it appears last.
                            ProductBean tmpBean = gson.fromJson(response, ProductBean.class);

                            Log.e(TAG, response);

                            // Close dialog
                            dismissAddToUdcDialog();

                            // Add product to UdC products list
                            udc.getProducts().add(tmpBean);

                            // Update list
                            updateProductsList();
                        } catch (Exception ex) {
                            // Parse errors only print the trace: no toast, and the add dialog
                            // stays open.
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        // Checks run in this order: an expired-token status sends the user to
                        // login; otherwise the body's "error" text, or failing that the exception
                        // message, is toasted. With no body, only the default and timeout statuses
                        // produce a toast.
                        String threatedResponse = "";
                        try {
                            if (errorResponse != null) {
                                String response = new String(errorResponse);
                                // Checked before the body is parsed, so this status redirects even
                                // when the body is not JSON.
                                if (statusCode == _self.getResources().getInteger(R.integer.error_http_expired_token)) {
                                    Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                                    // Token has expired, return to login
                                    Intent loginIntent = new Intent(_self, LoginActivity.class);
                                    // NEW_TASK with CLEAR_TASK starts login as the root of a fresh
                                    // task, removing this activity and its back stack so back does
                                    // not return here.
                                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    _self.startActivity(loginIntent);
                                    return;
                                }
                                JSONObject jsonObj = new JSONObject(response);
                                if (jsonObj.has("error")) {
                                    threatedResponse = jsonObj.getString("error");
                                    if (threatedResponse != null) {
                                        Toasty.error(_self, threatedResponse, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toasty.error(_self, e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            } else if (statusCode == _self.getResources().getInteger(R.integer.error_http_default_status_code)
                                    || statusCode == _self.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                                Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // Any parse or lookup error falls back to a generic error toast.
                            Toasty.error(_self, R.string.activity_login_unknown_toast_error, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            );
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Nulling the references makes the scan receiver stop writing to the closed dialog's views and
     * makes addProductToUdc's guard stop a late submit.
     */
    private void dismissAddToUdcDialog() {
        // Close dialog
        if (dialogAddToUdc != null) dialogAddToUdc.dismiss();

        // Clear references
        product_util = null;
        productlocator_util = null;
        productlot_util = null;
        productstate_util = null;
        productpallet_util = null;
        actualProductScanBean = null;
    }

    /**
     * Reads all products in UdC and populates list
     */
    private void updateProductsList() {
        // Rebuilds the list from scratch: all cards are removed and one is inflated per product in
        // list order, so child i always matches products.get(i), which the remove flow relies on.
        LinearLayout udcProductsList = findViewById(R.id.linearLayoutUdcProducts);
        MaterialTextView emptyUdcText = findViewById(R.id.no_products_text);

        // An empty product list shows the placeholder text instead.
        emptyUdcText.setVisibility(this.udc.getProducts().size() > 0 ? View.GONE : View.VISIBLE);

        udcProductsList.removeAllViews();

        for (ProductBean currentProduct : this.udc.getProducts()) {
            // Retrieve card layout
            LinearLayout currentProductCard = ((LinearLayout) getLayoutInflater().inflate(R.layout.card_udc_product, null));

            MaterialTextView productCodeTxt = currentProductCard.findViewById(R.id.card_udc_product_code);
            MaterialTextView productNameTxt = currentProductCard.findViewById(R.id.card_udc_product_name);
            MaterialTextView productLotTxt = currentProductCard.findViewById(R.id.card_udc_product_lot);
            MaterialTextView productQtyTxt = currentProductCard.findViewById(R.id.card_udc_product_qty);
            Button removeButton = currentProductCard.findViewById(R.id.card_udc_product_remove_button);

            // Products with a null or empty attribute list keep the container as the card layout
            // inflates it.
            if (currentProduct.getAttributes() != null && currentProduct.getAttributes().size() > 0) {
                LinearLayout attributesContainer = currentProductCard.findViewById(R.id.card_udc_product_attr_container);

                if (currentProduct.getAttributes() != null) {
                    attributesContainer.setVisibility(View.VISIBLE);
                    for (AttributeValueBean itrAttrs : currentProduct.getAttributes()) {
                        LinearLayout currentAttribute = (LinearLayout) getLayoutInflater().inflate(R.layout.product_readonly_attribute, null);
                        // Titles come from the local database keyed by the attribute id as text;
                        // the value shown is the bean's display value, not its label.
                        String attrTitle = myDb.getAttributeTitle(Integer.toString(itrAttrs.getM_attribute_id()));
                        MaterialTextView labelText = currentAttribute.findViewById(R.id.dialog_product_attribute_label);
                        labelText.setText(attrTitle);
                        MaterialTextView valueText = currentAttribute.findViewById(R.id.dialog_product_attribute_value);
                        valueText.setText(itrAttrs.getDisplayvalue());
                        attributesContainer.addView(currentAttribute);
                    }
                }
            }

            productCodeTxt.setText(currentProduct.getValueProduct());
            productNameTxt.setText(currentProduct.getName());
            productLotTxt.setText(currentProduct.getLot());
            // Uses the default locale, e.g. 2.5 with unit "KG" gives "2.50 KG", or "2,50 KG" where
            // a comma is the decimal separator.
            productQtyTxt.setText(String.format("%.2f %s", currentProduct.getQtyonhand(), currentProduct.getUom()));


            // Set remove button listener
            removeButton.setOnClickListener(removeBtn -> {
                showRemoveProductFromUdcDialog(removeBtn);
            });

            // Add card to list
            udcProductsList.addView(currentProductCard);
        }
    }

    private void showRemoveProductFromUdcDialog(View removeButton) {
        // Needs the remove button to sit directly in the card's root layout, and the card directly
        // in the product list, so indexOfChild gives the product's list index.
        LinearLayout tmpLayout = ((LinearLayout) removeButton.getParent());

        int position = ((LinearLayout) tmpLayout.getParent()).indexOfChild(tmpLayout);

        Log.d(TAG, "Selected item at: " + position);

        new MaterialAlertDialogBuilder(ManageUdcActivity.this)
            .setTitle(R.string.dialog_remove_product_from_udc_confirm_title)
            .setMessage(R.string.dialog_remove_product_from_udc_confirm_message)
            .setNegativeButton(R.string.dialog_generic_cancel, (mdialog, which) -> {
                mdialog.dismiss();
            })
            .setPositiveButton(R.string.dialog_generic_confirm, (mdialog, which) -> {
                // The index captured when the dialog opened is used; nothing is sent unless the
                // user confirms.
                removeProductFromUdc(position);
            })
            .create()
            .show();
    }

    /**
     * Remove the product from selected position
     * @param position Int
     */
    private void removeProductFromUdc(int position) {
        Log.d(TAG, "Removing product from UdC in position: " + position);

        // The whole stored bean, as received from the server or the intent, is sent to the removal
        // endpoint.
        ProductBean movementToDelete = this.udc.getProducts().get(position);

        try {
            View viewProgress = getLayoutInflater().inflate(R.layout.dialog_generic_progress, null);

            MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(ManageUdcActivity.this)
                    .setView(viewProgress)
                    .setCancelable(false);
            AlertDialog progressDialog = dialogBuilder.create();
            progressDialog.show();

            Gson gson = new Gson();
            String json = gson.toJson(movementToDelete, ProductBean.class);

            StringEntity strBody;
            strBody = new StringEntity(json, "UTF-8");
            strBody.setContentType("application/json");

            client.addHeader("Authorization", "Bearer " + token);
            client.addHeader("Content-Type", "application/json; charset=utf-8");

            // Inner instance
            ManageUdcActivity _self = this;

            client.post(
                this,
                Utils.getApiUrl(this) + "rest/service/ipvp/removefromudc",
                strBody,
                "application/json",
                new AsyncHttpResponseHandler()
                {
                    @Override
                    public void onStart() {
                        lockInterface();
                    }

                    @Override
                    public void onFinish() {
                        unlockInterface();
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            String response = new String(responseBody);
                            JSONObject jsonObj = new JSONObject(response);
                            Log.e(TAG, jsonObj.toString());

                            String threatedResponse = "";
                            // A success body must contain "message"; if it does not, getString
                            // throws, the catch prints the trace, and the product stays in the
                            // list.
                            threatedResponse = jsonObj.getString("message");
                            Toasty.info(_self, threatedResponse, Toast.LENGTH_SHORT).show();

                            // Remove product from udc
                            udc.getProducts().remove(position);

                            // Update udc products list
                            updateProductsList();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        String threatedResponse = "";
                        try {
                            if (errorResponse != null) {
                                String response = new String(errorResponse);
                                // Here the body is parsed before the token check, so the login
                                // redirect needs a JSON failure body; a non-JSON body only prints
                                // the trace.
                                JSONObject jsonObj = new JSONObject(response);
                                if (statusCode == _self.getResources().getInteger(R.integer.error_http_expired_token)) {
                                    Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                                    // Token has expired, return to login
                                    Intent loginIntent = new Intent(_self, LoginActivity.class);
                                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    _self.startActivity(loginIntent);
                                    return;
                                }
                                if (jsonObj.has("error")) {
                                    threatedResponse = jsonObj.getString("error");
                                    if (threatedResponse != null) {
                                        Toasty.error(_self, threatedResponse, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toasty.error(_self, e.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            } else if (statusCode == _self.getResources().getInteger(R.integer.error_http_default_status_code)
                                    || statusCode == _self.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                                Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            );
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Mirrors onResume: receivers are unregistered and the scanner is released while the
        // activity is not in the foreground.
        if (menuReceiver != null) unregisterReceiver(menuReceiver);

        unregisterReceiver(barcodeDataReceiver);
        releaseScanner();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver is registered before the scanner is claimed, so no data broadcast arrives
        // before something is listening.
        registerReceiver(barcodeDataReceiver, new IntentFilter(ACTION_BARCODE_DATA));
        claimScanner();

        // The menu receiver is registered only when it has been set.
        if (menuReceiver != null) registerReceiver(menuReceiver, new IntentFilter(getString(R.string.broadcast_intent_menu_click)));
    }

    private BroadcastReceiver barcodeDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_BARCODE_DATA.equals(intent.getAction())) {
                // A missing version defaults to 0, so such broadcasts are ignored; only version 1
                // or later is read.
                int version = intent.getIntExtra("version", 0);
                // check the intent's data structure version
                if (version >= 1) {
                    String rawValue = intent.getStringExtra("data");
                    // Utils classifies the raw text; null means an unknown format, which is
                    // dropped.
                    String scanType = Utils.getScanType(rawValue);

                    if (scanType == null) {
                        return;
                    } else if (scanType.equalsIgnoreCase(Utils.PRODOTTO_SCAN)) {
                        // Actual product scan bean
                        actualProductScanBean = Utils.getProductScanBean(rawValue);
                        // The scan bean is stored even when the form is closed, but a field is
                        // filled only while its dialog view reference is set.
                        if (product_util != null) product_util.setText(actualProductScanBean.getCode());
                        if (productlot_util != null) productlot_util.setText(actualProductScanBean.getLot());
                        if (productqty_util != null) productqty_util.setText(actualProductScanBean.getQta1().toString());
                        if (productstate_util != null) productstate_util.setText(actualProductScanBean.getStato());
                        if (productpallet_util != null) productpallet_util.setText(actualProductScanBean.getSerial());
                    } else if (scanType.equalsIgnoreCase(Utils.UBICAZIONE_SCAN)) {
                        // A location scan is reduced to the locator name and placed in the
                        // location field of the open form.
                        String locatorTmp = Utils.getFinalLocatorName(rawValue);
                        if (productlocator_util != null)
                            productlocator_util.setText(locatorTmp);
                    }
                }
            }
        }
    };

    /**
     * Hooks run at request start and finish; they do nothing, and the non-cancellable progress
     * dialog is what blocks input meanwhile.
     */
    private void lockInterface() {
    }

    private void unlockInterface() {
    }

    /**
     * Sets the activity context and opens the database helper that updateProductsList depends on.
     */
    private void setUpInterface() {
        // Context assignment
        _self = this;
        myDb = new DBManager(_self);
    }

}
