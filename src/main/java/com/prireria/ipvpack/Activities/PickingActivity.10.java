package com.prireria.ipvpack.Activities;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textview.MaterialTextView;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.prireria.ipvpack.Classes.DBManager;
import com.prireria.ipvpack.Classes.IDialogLocationCallback;
import com.prireria.ipvpack.Classes.IDialogProductCallback;
import com.prireria.ipvpack.Classes.OrderBean;
import com.prireria.ipvpack.Classes.ProductScanBean;
import com.prireria.ipvpack.Classes.UdcBean;
import com.prireria.ipvpack.Classes.Utils;
import com.prireria.ipvpack.Classes.WarehouseBean;
import com.prireria.ipvpack.R;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import es.dmoral.toasty.Toasty;
import java.util.List;
import org.json.JSONObject;

/**
 * Screen for moving and inventorying UDCs. It also receives the location and product dialog
 * callbacks. Scan state is kept in the actual* fields and cleared when a UDC dialog flow ends.
 */
public class PickingActivity extends AppCompatActivity implements IDialogLocationCallback, IDialogProductCallback {

    /**
     * Log entries from this screen appear under this tag, not under the class name.
     */
    private static String TAG = "PickingListActivity";

    private String token;
    private Context _self;
    private DBManager myDb;

    private AsyncHttpClient client;
    private Gson gson;

    private OrderBean orderBean;
    private WarehouseBean warehouseBean;

    private AutoCompleteTextView locationCode, locationCodeTo;
    private AutoCompleteTextView productCode;

    private String actuallocatorscan;
    private ProductScanBean actualproductscan;
    private String actualUdcScan;
    private UdcBean actualUdcBean;

    private AlertDialog udcInfosDialog;
    private boolean isUdcDetailsPopupOpen = false;

    /**
     * Posts the movement of the scanned UDC. The given dialog is hidden while the request runs and
     * shown again in onFinish. On success it is also dismissed.
     */
    private void movementUdc(final AlertDialog dialog) {
        try {
            JSONObject orderBeanJson = new JSONObject();
            orderBeanJson.accumulate("warehouseId", warehouseBean.getWarehouseId());
            orderBeanJson.accumulate("orderId", orderBean.getOrderId());
            orderBeanJson.accumulate("locationBarCode", locationCode.getText().toString());
            // This request always sends cancelOperation as false.
            orderBeanJson.accumulate("cancelOperation", false);

            // The destination is sent only when the order targets a warehouse and the destination
            // field exists. That field is created by showMovementUdcInfos and is null after a
            // success or a cancel.
            if (orderBean.getIswarehouseto()) {
                if (locationCodeTo != null) {
                    orderBeanJson.accumulate("locationBarCodeTo", locationCodeTo.getText().toString());
                }
            }

            JSONObject json = new JSONObject();
            // actualUdcScan was already parsed in showMovementUdcInfos. If parsing fails here, the
            // outer catch only prints the trace and no request is sent.
            json.put("m_udc_id", Integer.parseInt(actualUdcScan));
            json.put("dataMovement", orderBeanJson);

            // Entity
            StringEntity entity = new StringEntity(json.toString(), "UTF-8");
            entity.setContentType("application/json");

            client.addHeader("Authorization", "Bearer " + token);
            client.addHeader("Content-Type", "application/json; charset=utf-8");
            client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/movementudc", entity, "application/json", new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    // called before request is started
                    dialog.hide();
                    lockInterface();
                }

                @Override
                public void onFinish() {
                    // called when the request has finished
                    dialog.show();
                    unlockInterface();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    try {
                        String content = new String(response);
                        Toasty.info(_self, R.string.udc_products_inserted, Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                        isUdcDetailsPopupOpen = false;
                        // Dropping the field means a later request cannot send a destination taken
                        // from a closed dialog.
                        locationCodeTo = null;
                        loadlines();
                        // Dopo l'inserimento resetto tutti i tasti solo se non è DEFAULT
                        if (orderBean.getLocatordefaultfrom() == null || orderBean.getIssotrx()) {
                            locationCode.setText("");
                            actuallocatorscan = null;
                        }

                        if(orderBean.getIsdocinsert()) {
                            locationCode.setText("");
                            actuallocatorscan = null;
                        }

                        productCode.setText("");

                        actualproductscan = null;
                        // The UDC scan is always cleared after a successful move, so the next scan
                        // starts a new flow.
                        actualUdcScan = null;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                    try {
                        // The error body must be JSON. A non-JSON body throws, is caught below,
                        // and shows no toast.
                        if (errorResponse != null) {
                            String content = new String(errorResponse);
                            JSONObject json = new JSONObject(content);
                            // An expired token sends the user back to login, and the flags clear
                            // the whole task. This check runs only when a body was returned.
                            if (statusCode == _self.getResources().getInteger(R.integer.error_http_expired_token)) {
                                Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(_self, LoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                _self.startActivity(intent);
                            } else if (json.has("error")) {
                                Toasty.error(_self, json.getString("error"), Toast.LENGTH_LONG).show();
                            } else {
                                Toasty.error(_self, e.getMessage()).show();
                            }

                        } else {
                            // With no body, only the default and timeout status codes show a
                            // toast. Other failures stay silent.
                            if (statusCode == _self.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == _self.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                                Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }


                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the scanned UDC and opens the full-screen movement dialog. A non-numeric code is
     * rejected before any request, and the scan is cleared so it is not reused.
     */
    private void showMovementUdcInfos() {
        UdcBean udcBeanRequest;
        udcBeanRequest = new UdcBean();
        try {
            udcBeanRequest.setId(Integer.parseInt(actualUdcScan));
        } catch (NumberFormatException e) {
            Toasty.error(this, "UDC CODE NOT VALID", Toast.LENGTH_LONG).show();
            actualUdcScan = null;
            return;
        }
        // The current source location, possibly null, is sent together with the UDC id.
        udcBeanRequest.setLocation(actuallocatorscan);

        Gson json = new Gson();
        // Entity
        StringEntity entity = new StringEntity(json.toJson(udcBeanRequest), "UTF-8");
        entity.setContentType("application/json");

        client.addHeader("Authorization", "Bearer " + token);
        client.addHeader("Content-Type", "application/json; charset=utf-8");
        client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/getudcinfos", entity, "application/json", new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // called before request is started
                lockInterface();
            }

            @Override
            public void onFinish() {
                // called when the request has finished
                unlockInterface();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                try {
                    String content = new String(response);
                    JSONObject jsonResponse = new JSONObject(content);
                    Log.e(TAG, jsonResponse.toString());
                    // This parses with the activity's gson field, not the local Gson built above
                    // for the request.
                    actualUdcBean = gson.fromJson(jsonResponse.toString(), UdcBean.class);
                    // Creo un AlertDialog con delle informazioni aggiuntive
                    LayoutInflater inflater = LayoutInflater.from(_self);
                    LinearLayout dialogLayout = (LinearLayout) inflater.inflate(R.layout.dialog_udc_info, null);
                    MaterialTextView udcCodeTextView = dialogLayout.findViewById(R.id.dialog_udc_code);
                    MaterialTextView udcLocationTextView = dialogLayout.findViewById(R.id.dialog_udc_location);
                    // The "" prefix makes setText get a String. Passing the int id alone would
                    // call the overload that treats it as a resource id.
                    udcCodeTextView.setText("" + actualUdcBean.getId());
                    udcLocationTextView.setText(actualUdcBean.getLocation());

                    // Destination locators come from the order's destination warehouse. When that
                    // value is null, they come from the order's own warehouse.
                    if(orderBean.getIswarehouseto()) {

                        String warehouseTo = orderBean.getWarehouseValueTo();

                        if(warehouseTo==null)
                            warehouseTo = orderBean.getWarehouseValue();

                        List<String> locators = myDb.listlocatorByWarehouse(warehouseTo);
                        ArrayAdapter<String> adapterLocator = new ArrayAdapter<String>(_self,
                                android.R.layout.simple_dropdown_item_1line, locators);

                        // Location To
                        locationCodeTo = (AutoCompleteTextView) dialogLayout.findViewById(R.id.dialog_add_udc_input_locatorto);
                        locationCodeTo.setAdapter(adapterLocator);

                        // Visualizzo la location to
                        dialogLayout.findViewById(R.id.dialog_add_udc_locationto_container).setVisibility(View.VISIBLE);
                    }

                    // Listo tutti i prodotti nista
                    updateUdcInfosProductsListView(dialogLayout, false);

                    // Any dialog from an earlier lookup is closed before the field is replaced, so
                    // only one UDC dialog is open.
                    if (udcInfosDialog != null) {
                        udcInfosDialog.dismiss();
                    }

                    // It is not cancelable, so it can only be closed by the buttons, which reset
                    // the scan state.
                    udcInfosDialog = new AlertDialog.Builder(_self, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen)
                            .setView(dialogLayout)
                            .setCancelable(false)
                            .create();

                    dialogLayout.findViewById(R.id.dialog_udc_products_submit).setOnClickListener(v -> {
                        if (actualUdcBean.getProducts().size() > 0) {
                            Log.d(TAG, "Ci sono prodotti!");

                            // For orders with a destination warehouse, a blank or whitespace-only
                            // destination blocks the move.
                            if(orderBean.getIswarehouseto() && (locationCodeTo.getText() == null || locationCodeTo.getText().toString().trim().isEmpty())) {
                                Toasty.error(_self, R.string.mandatory_location).show();
                                return;
                            }

                            Log.d(TAG, "WMS WH: " + warehouseBean.getWarehouseId());
                            Log.d(TAG, "UDC WH: " + actualUdcBean.getWarehouseId());

                            // A UDC stored in a warehouse other than the working one needs an
                            // explicit confirmation. Cancelling that prompt leaves the UDC dialog
                            // open.
                            if (warehouseBean.getWarehouseId() != actualUdcBean.getWarehouseId()) {
                                // CONFRONTO IL MAGAZZINO DELLA UDC CON IL MAGAZZINO PRINCIPALE

                                // Alert dialog di conferma spostamento UDC
                                String description = String.format(getString(R.string.movement_udc_between_warehouse_message), actualUdcBean.getLocation(), actualUdcBean.getWarehouseName().trim());

                                MaterialAlertDialogBuilder alertBuilder = new MaterialAlertDialogBuilder(_self)
                                        .setTitle(R.string.movement_udc_between_warehouse_title)
                                        .setMessage(description)
                                        .setPositiveButton(R.string.dialog_generic_confirm, (as, i) -> {
                                            // Chiudo il AlertDialog
                                            as.dismiss();
                                            // Chiamata API
                                            movementUdc(udcInfosDialog);
                                        })
                                        .setNegativeButton(R.string.dialog_generic_cancel, (as, i) -> {
                                            as.dismiss();
                                        });

                                alertBuilder.create().show();
                            } else {
                                movementUdc(udcInfosDialog);
                            }

                        } else {
                            Log.d(TAG, "NON Ci sono prodotti!");
                            Toasty.error(_self, "L'UDC non contiene prodotti! Aggiungerne di nuovi o chiudere la finestra!", Toast.LENGTH_LONG).show();
                        }
                    });

                    // Cancelling clears the product, UDC and location scans and drops the
                    // destination field. The next scan then starts with nothing carried over.
                    dialogLayout.findViewById(R.id.dialog_udc_cancel_button).setOnClickListener(v -> {
                        udcInfosDialog.dismiss();
                        isUdcDetailsPopupOpen = false;
                        locationCodeTo = null;

                        // Cancello il prodotto e l'etichetta
                        actualproductscan = null;
                        actualUdcScan = null;
                        actuallocatorscan = null;
                    });

                    udcInfosDialog.show();
                    // The flag is set only after the dialog is shown. A failed lookup leaves it
                    // unchanged.
                    isUdcDetailsPopupOpen = true;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                try {
                    if (errorResponse != null) {
                        String content = new String(errorResponse);
                        JSONObject json = new JSONObject(content);
                        if (statusCode == _self.getResources().getInteger(R.integer.error_http_expired_token)) {
                            Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(_self, LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            _self.startActivity(intent);
                        } else if (json.has("error")) {
                            String errorMessage = json.getString("error");
                            if (errorMessage != null) {
                                Toasty.error(_self, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toasty.error(_self, e.getMessage(), Toast.LENGTH_LONG).show();
                        }

                    } else {
                        if (statusCode == _self.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == _self.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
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
     * This is the inventory version of the lookup. It has no destination field, and on submit it
     * builds movement lines from the UDC through createMovementLineFromUdc instead of posting a
     * movement.
     */
    private void showInventoryUdcInfos() {
        UdcBean udcBeanRequest;
        udcBeanRequest = new UdcBean();
        try {
            udcBeanRequest.setId(Integer.parseInt(actualUdcScan));
        } catch (NumberFormatException e) {
            Toasty.error(this, "UDC CODE NOT VALID", Toast.LENGTH_LONG).show();
            // Unlike the movement version, an invalid code here leaves actualUdcScan as it was.
            return;
        }
        udcBeanRequest.setLocation(actuallocatorscan);

        Gson json = new Gson();
        // Entity
        StringEntity entity = new StringEntity(json.toJson(udcBeanRequest), "UTF-8");
        entity.setContentType("application/json");

        client.addHeader("Authorization", "Bearer " + token);
        client.addHeader("Content-Type", "application/json; charset=utf-8");
        client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/getudcinfosinventory", entity, "application/json", new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // called before request is started
                lockInterface();
            }

            @Override
            public void onFinish() {
                // called when the request has finished
                unlockInterface();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                try {
                    String content = new String(response);
                    JSONObject jsonResponse = new JSONObject(content);
                    Log.e(TAG, jsonResponse.toString());
                    actualUdcBean = gson.fromJson(jsonResponse.toString(), UdcBean.class);
                    // Creo un AlertDialog con delle informazioni aggiuntive
                    LayoutInflater inflater = LayoutInflater.from(_self);
                    LinearLayout dialogLayout = (LinearLayout) inflater.inflate(R.layout.dialog_udc_info, null);
                    MaterialTextView udcCodeTextView = (MaterialTextView) dialogLayout.findViewById(R.id.dialog_udc_code);
                    MaterialTextView udcLocationTextView = (MaterialTextView) dialogLayout.findViewById(R.id.dialog_udc_location);
                    udcCodeTextView.setText("" + actualUdcBean.getId());
                    udcLocationTextView.setText(actualUdcBean.getLocation());

                    // Listo tutti i prodotti nista
                    updateUdcInfosProductsListView(dialogLayout, true);

                    if (udcInfosDialog != null) {
                        udcInfosDialog.dismiss();
                    }

                    udcInfosDialog = new AlertDialog.Builder(_self, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen)
                            .setView(dialogLayout)
                            .setCancelable(false)
                            .create();

                    dialogLayout.findViewById(R.id.dialog_udc_products_submit).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (actualUdcBean.getProducts().size() > 0) {
                                Log.d(TAG, "Ci sono prodotti!");
                                createMovementLineFromUdc(actualUdcBean, udcInfosDialog);
                            } else {
                                Log.d(TAG, "NON Ci sono prodotti!");
                                Toasty.error(_self, "L'UDC non contiene prodotti! Aggiungerne di nuovi o chiudere la finestra!", Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                    dialogLayout.findViewById(R.id.dialog_udc_cancel_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancelling here only closes the dialog. The UDC and location scans
                            // are kept.
                            udcInfosDialog.dismiss();
                            isUdcDetailsPopupOpen = false;
                        }
                    });

                    udcInfosDialog.show();
                    isUdcDetailsPopupOpen = true;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                try {
                    if (errorResponse != null) {
                        String content = new String(errorResponse);
                        JSONObject json = new JSONObject(content);
                        if (statusCode == _self.getResources().getInteger(R.integer.error_http_expired_token)) {
                            Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(_self, LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            _self.startActivity(intent);
                        } else if (json.has("error")) {
                            String errorMessage = json.getString("error");
                            if (errorMessage != null) {
                                Toasty.error(_self, errorMessage, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toasty.error(_self, e.getMessage(), Toast.LENGTH_LONG).show();
                        }

                    } else {
                        if (statusCode == _self.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == _self.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                            Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        });
    }
}
