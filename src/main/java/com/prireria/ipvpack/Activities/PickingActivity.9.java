package com.prireria.ipvpack.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.textfield.TextInputEditText;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.prireria.ipvpack.Classes.DBManager;
import com.prireria.ipvpack.Classes.IDialogLocationCallback;
import com.prireria.ipvpack.Classes.IDialogProductCallback;
import com.prireria.ipvpack.Classes.OrderBean;
import com.prireria.ipvpack.Classes.ProductScanBean;
import com.prireria.ipvpack.Classes.Utils;
import com.prireria.ipvpack.Classes.WarehouseBean;
import com.prireria.ipvpack.R;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import es.dmoral.toasty.Toasty;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Picking screen for one order in one warehouse. It also holds the input fields of the utility
 * dialogs opened from the menu until their callbacks release them.
 */
public class PickingActivity extends AppCompatActivity implements IDialogLocationCallback, IDialogProductCallback {

    private static String TAG = "PickingListActivity";

    private Context _self;

    private DBManager myDb;
    private OrderBean orderBean;
    private WarehouseBean warehouseBean;

    private TextInputEditText locator_util = null;
    private AutoCompleteTextView product_util = null;
    private AutoCompleteTextView productlot_util = null;
    private AutoCompleteTextView udc_util = null;

    private AutoCompleteTextView locationCodeTo;
    private AutoCompleteTextView locationCode;
    private AutoCompleteTextView productCode;

    private String actuallocatorscan;
    private ProductScanBean actualproductscan;

    private SharedPreferences preferences;

    private RelativeLayout relativeBackgroundLayout;
    private ProgressBar progressBar;
    private LinearLayout backgroundProgressLayout;

    private BroadcastReceiver menuReceiver;

    private Boolean ispopupopen;

    private AsyncHttpClient client;
    private HashMap<String, AutoCompleteTextView> attributes_map;
    private String token;

    @Override
    public void dismissDialogLocation() {
        // Called when the location dialog closes, so the field reference does not outlive it.
        this.locator_util = null;
    }

    @Override
    public void dismissDialogProduct() {
        // Both product fields are released together, since either menu action that fills them may
        // have opened the dialog.
        this.product_util = null;
        this.productlot_util = null;
    }

    private void initMenuListener() {
        this.menuReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // matches() treats the action string as a regular expression matched against the
                // whole action.
                if (intent.getAction().matches(getString(R.string.broadcast_intent_menu_click))) {
                    try {
                        // The extra holds the id of the clicked menu item. A missing extras bundle
                        // or warehouseBean ends in the NullPointerException catch below, which
                        // only logs.
                        switch (Integer.valueOf(intent.getExtras().getInt("extra"))) {
                            case R.id.menu_logout:
                                try {
                                    client.addHeader("Authorization", "Bearer " + token);
                                    client.addHeader("Content-Type", "application/json; charset=utf-8");

                                    JSONObject jsonParams = new JSONObject();
                                    StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
                                    entity.setContentType("application/json");
                                    client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/authentication/logout", entity, "application/json", new AsyncHttpResponseHandler() {

                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                            // The token is removed on success and failure alike,
                                            // so logout always ends the local session even when
                                            // the server cannot be reached.
                                            preferences.edit().remove(getString(R.string.preferences_key_token)).apply();
                                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                            // Clearing the task leaves only the login screen, so
                                            // back cannot reach this activity.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                            preferences.edit().remove(getString(R.string.preferences_key_token)).apply();
                                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                        }
                                    });
                                } catch (Exception e) {
                                    // If the request cannot even be built, the user is still
                                    // logged out locally.
                                    e.printStackTrace();
                                    preferences.edit().remove(getString(R.string.preferences_key_token)).apply();
                                    Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
                                    loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(loginIntent);
                                }
                                break;
                            case R.id.menu_verify_location:
                                // Warehouse lookups need a non-null, positive warehouse id.
                                // Otherwise only an error toast is shown.
                                if (warehouseBean.getWarehouseId() != null && warehouseBean.getWarehouseId() > 0) {
                                    TextInputEditText locator_util = Utils.loadProducts(warehouseBean.getWarehouseId(), token, client, preferences, relativeBackgroundLayout, progressBar, backgroundProgressLayout, _self);

                                    // The returned field is kept so dismissDialogLocation can
                                    // release it when the dialog closes.
                                    PickingActivity.this.locator_util = locator_util;

                                } else {
                                    Toasty.error(_self, R.string.activity_homescreen_empy_warehouseId_toast_error, Toast.LENGTH_LONG).show();
                                }
                                break;
                            case R.id.menu_verify_product:
                                if (warehouseBean.getWarehouseId() != null && warehouseBean.getWarehouseId() > 0) {
                                    AutoCompleteTextView product = Utils.loadInfo(warehouseBean.getWarehouseId(), token, client, preferences, relativeBackgroundLayout, progressBar, backgroundProgressLayout, _self);

                                    product_util = product;
                                } else {
                                    Toasty.error(_self, R.string.activity_homescreen_empy_warehouseId_toast_error, Toast.LENGTH_LONG).show();
                                }
                                break;
                            case R.id.menu_manage_udc:
                                List<AutoCompleteTextView> ret = Utils.manageUdc(token, client, preferences, relativeBackgroundLayout, progressBar, backgroundProgressLayout, _self);

                                // Index 0 of the returned list is the field kept as udc_util.
                                udc_util = ret.get(0);
                                break;
                            case R.id.menu_verify_product_last_location:
                                List<AutoCompleteTextView> last = Utils.checkLastProductLocation(token, client, preferences, relativeBackgroundLayout, progressBar, backgroundProgressLayout, _self);

                                // Index 0 is kept as the product field and index 1 as the lot
                                // field. Both are released by dismissDialogProduct.
                                product_util = last.get(0);
                                productlot_util = last.get(1);
                                break;
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                }
            }
        };
    }

    /**
     * Fetches the lines of the current order. The interface stays locked from onStart to onFinish,
     * whatever the outcome.
     */
    private void loadlines() {
        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.accumulate("orderId", orderBean.getOrderId());
            jsonParams.accumulate("doctypeId", orderBean.getDoctypeId());
            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
            entity.setContentType("application/json");

            client.addHeader("Authorization", "Bearer " + token);
            client.addHeader("Content-Type", "application/json; charset=utf-8");
            client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/orderdetails", entity, "application/json", new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    lockInterface();
                }

                @Override
                public void onFinish() {
                    unlockInterface();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // A null body shows the empty-response toast. A body that is not a JSON array
                    // is only logged.
                    if (responseBody != null) {
                        try {
                            String chars = new String(responseBody);
                            JSONArray jsonArray = new JSONArray(chars);
                            loadOrderLines(jsonArray, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toasty.error(_self, R.string.activity_login_empty_response_toast_error, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if (responseBody != null) {
                        try {
                            String chars = new String(responseBody);
                            Log.e(TAG, "onFailure status: " + statusCode + " body: " + chars);

                            // An expired token clears the stored token and restarts at login with
                            // a fresh task, so back cannot return here.
                            if (statusCode == getResources().getInteger(R.integer.error_http_expired_token)) {
                                Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                                preferences.edit().remove(getString(R.string.preferences_key_token)).apply();
                                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                            } else {
                                Toasty.error(_self, error.getMessage()).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            // With no body, only the default and timeout status codes produce a
                            // toast. Any other status fails silently.
                            if (statusCode == getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                                Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                            }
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
     * iscancel is sent as negativePicking, while cancelOperation is always false. lotDate is sent
     * only when non-empty, and qt2 and conai only when non-null.
     */
    private void movement(Double qta, Double qt2, Double conai, String lotvalue, String lotdate, boolean iscancel, final AlertDialog popup) {
        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.accumulate("warehouseId", warehouseBean.getWarehouseId());
            jsonParams.accumulate("orderId", orderBean.getOrderId());
            jsonParams.accumulate("productBarCode", actualproductscan.getCode());
            jsonParams.accumulate("locationBarCode", locationCode.getText().toString());
            jsonParams.accumulate("negativePicking", iscancel);
            if(lotdate != null && !lotdate.equals(""))
                jsonParams.accumulate("lotDate", lotdate);
            jsonParams.accumulate("lotValue", lotvalue);
            jsonParams.accumulate("qta", qta);
            if(qt2 != null) jsonParams.accumulate("qt2", qt2);
            if(conai != null) jsonParams.accumulate("conai", conai);
            jsonParams.accumulate("cancelOperation", false);
            // Every non-empty attribute field is translated through myDb.getAttributeKey, and both
            // the key and the trimmed text are sent. For example, name "color" with text "Red"
            // gives "color" set to the looked-up key and "color_display" set to "Red". Values with
            // no key are left out.
            if (!attributes_map.isEmpty()) {
                JSONObject jsonattr = new JSONObject();
                for (String attributeName : attributes_map.keySet()) {
                    AutoCompleteTextView attr = attributes_map.get(attributeName);
                    if (attr != null && attr.getText() != null && !attr.getText().toString().equals("")) {
                        String ret_attr = myDb.getAttributeKey(attributeName, attr.getText().toString().trim());
                        if (ret_attr != null) {
                            jsonattr.put(attributeName, ret_attr);
                            jsonattr.put(attributeName + "_display", attr.getText().toString().trim());
                        }
                    }
                }
                // Added whenever the map has entries, even if every field was empty, in which case
                // an empty object is sent.
                jsonParams.accumulate("attributes", jsonattr);
            }

            // A destination location is sent only for warehouse-to orders, and only while the
            // destination field exists. It is reset to null after each successful movement.
            if (orderBean.getIswarehouseto()) {
                if (locationCodeTo != null)
                    jsonParams.accumulate("locationBarCodeTo", locationCodeTo.getText().toString());
            }


            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
            entity.setContentType("application/json");

            client.addHeader("Authorization", "Bearer " + token);
            client.addHeader("Content-Type", "application/json; charset=utf-8");
            client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/movement", entity, "application/json", new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {
                    // The popup is hidden rather than dismissed so it can be shown again when the
                    // request ends. Success dismisses it for good.
                    popup.hide();
                    relativeBackgroundLayout.setClickable(true);
                    relativeBackgroundLayout.setFocusable(true);
                    progressBar.setVisibility(View.VISIBLE);
                    backgroundProgressLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFinish() {
                    popup.show();
                    relativeBackgroundLayout.setClickable(false);
                    relativeBackgroundLayout.setFocusable(false);
                    progressBar.setVisibility(View.GONE);
                    backgroundProgressLayout.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        // The success body must parse as a JSON array. If it does not, the
                        // exception is only logged: no toast, the popup is not dismissed and every
                        // field keeps its value.
                        String chars = new String(responseBody);
                        JSONArray jsonArray = new JSONArray(chars);
                        Toasty.info(_self, R.string.product_inserted, Toast.LENGTH_SHORT).show();

                        popup.dismiss();
                        //ho chiuso il popup
                        ispopupopen = false;
                        // Dropping the destination field here keeps the next movement from reusing
                        // it.
                        locationCodeTo = null;
                        // Doc-insert orders that are not delivering documents redraw from the
                        // lines returned by the movement call. All others fetch the full line list
                        // again through loadlines.
                        if (orderBean.getIsdocinsert() && !orderBean.isISDeliveringDocument()) {
                            loadOrderLines(jsonArray, false);
                        } else {
                            loadlines();
                        }
                        // The scanned location is kept only when the order has a default source
                        // location and is not sotrx, so consecutive picks from the same location
                        // need no rescan; the next check clears it again for every doc-insert
                        // order.
                        if (orderBean.getLocatordefaultfrom() == null || orderBean.getIssotrx()) {
                            locationCode.setText("");
                            actuallocatorscan = null;
                        }
                        if(orderBean.getIsdocinsert()){
                            locationCode.setText("");
                            actuallocatorscan = null;
                        }
                        productCode.setText("");
                        actualproductscan = null;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    if (responseBody != null) {
                        try {
                            String chars = new String(responseBody);
                            // A failure body that is not a JSON object throws here, and the
                            // failure is only logged.
                            JSONObject jsonArray = new JSONObject(chars);
                            if (statusCode == _self.getResources().getInteger(R.integer.error_http_expired_token)) {
                                Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(_self, LoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                _self.startActivity(intent);
                            } else {
                                // The server's "error" text is preferred. The library's exception
                                // message is the fallback.
                                if (jsonArray.has("error")) {
                                    Toasty.error(_self, jsonArray.getString("error"), Toast.LENGTH_LONG).show();
                                } else {
                                    Toasty.error(_self, error.getMessage()).show();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            if (statusCode == _self.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == _self.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                                Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                            }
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
}
