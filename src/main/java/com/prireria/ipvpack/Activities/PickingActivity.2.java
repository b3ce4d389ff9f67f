package com.prireria.ipvpack.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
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
import com.prireria.ipvpack.Classes.UdcBean;
import com.prireria.ipvpack.Classes.Utils;
import com.prireria.ipvpack.Classes.WarehouseBean;
import com.prireria.ipvpack.R;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import es.dmoral.toasty.Toasty;
import java.util.List;
import org.json.JSONObject;

public class PickingActivity extends AppCompatActivity implements IDialogLocationCallback, IDialogProductCallback {
    private static String TAG = "PickingListActivity";

    private OrderBean orderBean;
    private Gson gson;
    private DBManager myDb;
    private SharedPreferences preferences;
    private AsyncHttpClient client;
    private AutoCompleteTextView locationCode;
    private String token;
    private String userName;
    private MaterialTextView warehouse;
    private WarehouseBean warehouseBean;
    private Context _self;
    private BroadcastReceiver menuReceiver;
    private String actuallocatorscan;
    private String actualUdcScan;
    private Boolean filterCheck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picking);
        preferences = getSharedPreferences("MY_APP", Context.MODE_PRIVATE);
        gson = new Gson();
        client = new AsyncHttpClient(80, 443);
        client.setTimeout(getResources().getInteger(R.integer.timeout));
        client.setConnectTimeout(getResources().getInteger(R.integer.timeout));
        SharedPreferences sharedPreferences = getSharedPreferences("MY_APP", Context.MODE_PRIVATE);
        token = sharedPreferences.getString(getString(R.string.preferences_key_token), "");
        userName = sharedPreferences.getString(getString(R.string.preferences_key_userName), "");
        setUpInterface();

        if (getIntent().getExtras() != null && getIntent().getExtras().getString(getString(R.string.extra_intent_order_json)) != null && getIntent().getExtras().getString(getString(R.string.extra_intent_warehouse)) != null) {
            orderBean = gson.fromJson(getIntent().getExtras().getString(getString(R.string.extra_intent_order_json)), OrderBean.class);
            warehouseBean = gson.fromJson(getIntent().getExtras().getString(getString(R.string.extra_intent_warehouse)), WarehouseBean.class);
            warehouse.setText(warehouseBean.getValue() + " - " + userName);
            filterCheck = getIntent().getExtras().getBoolean("filter");
            List locator = myDb.listlocatorByWarehouse(orderBean.getWarehouseValue());
            ArrayAdapter<String> warehouse = new ArrayAdapter<String>(_self, android.R.layout.simple_dropdown_item_1line, locator);
            locationCode.setAdapter(warehouse);

        } else {
            Toasty.error(this, R.string.activity_login_unknown_toast_error, Toasty.LENGTH_LONG).show();
            finish();
            return;
        }
        if (orderBean.getLocatordefaultfrom() != null && !orderBean.getIssotrx()) {
            locationCode.setText(orderBean.getLocatordefaultfrom());
            actuallocatorscan = orderBean.getLocatordefaultfrom();
        }
        if (!orderBean.getIspicking()) {
            findViewById(R.id.layout_barcode_id).setVisibility(View.GONE);
            findViewById(R.id.button_ground_location).setVisibility(View.GONE);
        } else {
            findViewById(R.id.layout_barcode_id).setVisibility(View.VISIBLE);
            findViewById(R.id.button_ground_location).setVisibility(View.VISIBLE);
        }
        setUpBottomAppBar();
        initMenuListener();

    }

    // Claims the Honeywell scanner and has its barcode data delivered as a broadcast
    private void claimScanner() {

        Bundle properties = new Bundle();
        properties.putBoolean("DPR_DATA_INTENT", true);
        properties.putString("DPR_DATA_INTENT_ACTION",
                "com.honeywell.sample.action.BARCODE_DATA");

        sendBroadcast(new Intent("com.honeywell.aidc.action.ACTION_CLAIM_SCANNER")
                .setPackage("com.intermec.datacollectionservice")
                .putExtra("com.honeywell.aidc.extra.EXTRA_SCANNER", "dcs.scanner.imager")
                .putExtra("com.honeywell.aidc.extra.EXTRA_PROFILE", "MyProfile1")
                .putExtra("com.honeywell.aidc.extra.EXTRA_PROPERTIES", properties));
    }

    private void releaseScanner() {

        sendBroadcast(new Intent("com.honeywell.aidc.action.ACTION_RELEASE_SCANNER")
                .setPackage("com.intermec.datacollectionservice"));
    }

    @Override
    public void onPause() {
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
        registerReceiver(barcodeDataReceiver, new IntentFilter("com.honeywell.sample.action.BARCODE_DATA"));
        claimScanner();
        if (menuReceiver != null) {

            registerReceiver(menuReceiver, new IntentFilter(getString(R.string.broadcast_intent_menu_click)));
        }
        if (orderBean.getLocatordefaultfrom() != null && !orderBean.getIssotrx()) {
            locationCode.setText(orderBean.getLocatordefaultfrom());
        }
        if (orderBean.getLocatordefaultfrom() != null && !orderBean.getIssotrx()) {
            locationCode.setText(orderBean.getLocatordefaultfrom());
            actuallocatorscan = orderBean.getLocatordefaultfrom();
        }
        loadlines();
    }

    // Hides the keyboard when touching outside the focused text field
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (view instanceof EditText) {
                Rect outRect = new Rect();
                view.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                    view.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }


    private void isQtyPickingLessThanUdc() {
        String udcId = Utils.getUdcIdFromScan(this.actualUdcScan);
        int validId = 0;

        try {
            validId = Integer.parseInt(udcId);
        } catch (NumberFormatException nfe) {
            Toasty.error(_self, R.string.udc_number_format_exception, Toasty.LENGTH_LONG).show();
        }

        Gson gson = new Gson();
        UdcBean udcBean = new UdcBean();
        udcBean.setId(validId);


        try {
            JSONObject json = new JSONObject();
            json.accumulate("orderId", orderBean.getOrderId());
            json.accumulate("udc", gson.toJson(udcBean));
            json.accumulate("doctypeId", orderBean.getDoctypeId());


            StringEntity entity = new StringEntity(json.toString(), "UTF-8");
            entity.setContentType("application/json");

            client.addHeader("Authorization", "Bearer " + token);
            client.addHeader("Content-Type", "application/json; charset=utf-8");

            client.post(this._self, Utils.getApiUrl(this._self) + "rest/service/ipvp/checkudcismorethanrequest", entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    lockInterface();
                }

                @Override
                public void onFinish() {
                    unlockInterface();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    try {
                        String jsonRespuesta = new String(response);
                        JSONObject jsonObj = new JSONObject(jsonRespuesta);
                        Log.e(TAG, jsonObj.toString());
                        if (jsonObj.has("qtyDivergence")) {
                            boolean qtyDivergence = jsonObj.getBoolean("qtyDivergence");
                            if (qtyDivergence) {
                                new MaterialAlertDialogBuilder(PickingActivity.this._self)
                                        .setTitle(R.string.dialog_check_udc_picking_divergence_title)
                                        .setMessage(R.string.dialog_check_udc_picking_divergence_message)
                                        .setPositiveButton(R.string.dialog_generic_confirm, (dialog, which) -> {
                                            dialog.dismiss();
                                            showMovementUdcInfos();
                                        }).setNegativeButton(R.string.dialog_generic_cancel, (dialog, which) -> {
                                    dialog.dismiss();
                                }).setCancelable(false)
                                        .create().show();
                            } else {
                                showMovementUdcInfos();

                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        if (responseBody != null) {
                            String respuesta = new String(responseBody);
                            JSONObject json = new JSONObject(respuesta);
                            if (statusCode == PickingActivity.this._self.getResources().getInteger(R.integer.error_http_expired_token)) {
                                Toasty.error(PickingActivity.this._self, R.string.activity_homescreen_http_expired_token_toast_error, Toasty.LENGTH_LONG).show();
                                Intent intent;
                                intent = new Intent(PickingActivity.this._self, LoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                PickingActivity.this._self.startActivity(intent);
                            } else {
                                if (json.has("error")) {
                                    String e = json.getString("error");

                                    Toasty.error(PickingActivity.this._self, e, Toasty.LENGTH_LONG).show();
                                } else {
                                    Toasty.error(PickingActivity.this._self, error.getMessage(), Toasty.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            if (statusCode == PickingActivity.this._self.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == PickingActivity.this._self.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                                Toasty.error(PickingActivity.this._self, R.string.activity_homescreen_http_timeout_toast_error, Toasty.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });
        } catch (Exception e) {
        }
    }

    private void checkUdcAlreadyManaged() {
        if (this.actualUdcScan == null || this.actualUdcScan.trim().isEmpty()) {
            return;
        }
        String udcId = Utils.getUdcIdFromScan(this.actualUdcScan);
        int validId = 0;
        try {
            validId = Integer.parseInt(udcId);
        } catch (NumberFormatException nfe) {
            Toasty.error(_self, R.string.udc_number_format_exception, Toasty.LENGTH_LONG).show();
            return;
        }
        Gson gson = new Gson();
        UdcBean udcBean = new UdcBean();
        udcBean.setId(validId);


        try {
            JSONObject json = new JSONObject();
            json.accumulate("orderId", orderBean.getOrderId());
            json.accumulate("udc", gson.toJson(udcBean));

            StringEntity entity = new StringEntity(json.toString(), "UTF-8");
            entity.setContentType("application/json");

            client.addHeader("Authorization", "Bearer " + token);
            client.addHeader("Content-Type", "application/json; charset=utf-8");

            client.post(this._self, Utils.getApiUrl(this._self) + "rest/service/ipvp/checkudcinventorymanaged", entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    lockInterface();
                }

                @Override
                public void onFinish() {
                    unlockInterface();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    try {
                        String jsonRespuesta = new String(response);
                        JSONObject jsonObj = new JSONObject(jsonRespuesta);
                        Log.e(TAG, jsonObj.toString());
                        if (PickingActivity.this.actuallocatorscan != null) {
                            if (jsonObj.has("error")) {

                                new MaterialAlertDialogBuilder(PickingActivity.this._self)
                                        .setTitle(R.string.inventory_udc_already_managed_title)
                                        .setMessage(R.string.inventory_udc_already_managed_message)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.dialog_generic_confirm, (dialog, which) -> showInventoryUdcInfos())
                                        .setNegativeButton(R.string.dialog_generic_cancel, (dialog, which) -> dialog.dismiss())
                                        .create().show();

                            } else {
                                showInventoryUdcInfos();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        if (responseBody != null) {
                            String respuesta = new String(responseBody);
                            JSONObject json = new JSONObject(respuesta);
                            if (statusCode == PickingActivity.this._self.getResources().getInteger(R.integer.error_http_expired_token)) {
                                Toasty.error(PickingActivity.this._self, R.string.activity_homescreen_http_expired_token_toast_error, Toasty.LENGTH_LONG).show();
                                Intent intent;
                                intent = new Intent(PickingActivity.this._self, LoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                PickingActivity.this._self.startActivity(intent);
                            } else {
                                if (json.has("error")) {
                                    String e = json.getString("error");

                                    Toasty.error(PickingActivity.this._self, e, Toasty.LENGTH_LONG).show();
                                } else {
                                    Toasty.error(PickingActivity.this._self, error.getMessage(), Toasty.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            if (statusCode == PickingActivity.this._self.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == PickingActivity.this._self.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                                Toasty.error(PickingActivity.this._self, R.string.activity_homescreen_http_timeout_toast_error, Toasty.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            });
        } catch (Exception e) {
        }
    }
}
