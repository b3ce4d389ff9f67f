/*
 * Sends JSON POST requests to the backend's rest/service/ipvp endpoints with a bearer token, then
 * reacts to each reply in the asynchronous callbacks of the loopj client. Two lookups serve a
 * scanning screen: one checks a scanned location and, if it holds products, reveals the
 * product-code field and moves focus to it; the other asks about a product and shows a toast. The
 * sync methods download whole lists, turn each JSON element into a bean with Gson and pass the
 * list to the shared static DBManager, so initDBManager must run before any sync reply arrives.
 * Failures all branch the same way: token expiry opens login, configured timeout codes show a
 * toast, and other statuses with a body show the error message.
 */
package com.prireria.ipvpack.Classes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.prireria.ipvpack.Activities.LoginActivity;
import com.prireria.ipvpack.R;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpUtils {

    /**
     * Log tag for the class. findLocationByCode and findProductByCode each take their own TAG
     * parameter, which hides this field inside them, so their log lines carry the caller's tag
     * instead.
     */
    private static String TAG = "HttpUtils";

    /**
     * One DBManager shared by all static calls. It stays null until initDBManager runs, and the
     * sync success handlers call it without checking, so a null here sends them into their catch
     * blocks.
     */
    private static DBManager dbmanager;


    /**
     * Creates the shared DBManager on the first call only. Later calls are ignored, so the manager
     * is always built from the first context ever passed in.
     */
    public static void initDBManager(Context context) {

        if (dbmanager == null) {

            dbmanager = new DBManager(context);

        }
    }

    /**
     * Returns the shared manager, or null when initDBManager has not yet been called.
     */
    public static DBManager getDBmanager() {
        return dbmanager;
    }

//**************************************************************** VERIFICA SE L' UBICAZIONE I' ESISTE ***********************************************************//

    public static void findLocationByCode(final String valueLocation, AsyncHttpClient client, final RelativeLayout bgkLayout, final ProgressBar progressBar,  final LinearLayout bgkProgressLay, final String token, final Integer idWarehouse, final String TAG, final SharedPreferences preferences, final TextInputEditText productCode,  final TextInputLayout productionCodeContainer, final Context context) {
        // Errors while building the body or starting the request land in the outer catch and are
        // only printed. In that case no callback runs and the spinner never appears.
        try {
            // The body holds the scanned location and the warehouse id, e.g.
            // {"valueLocation":"A-01","warehouseId":3}. On a fresh object accumulate acts like
            // put, so a null idWarehouse leaves the key out of the body entirely.
            JSONObject jsonParams = new JSONObject();
            jsonParams.accumulate("valueLocation",valueLocation);
            jsonParams.accumulate("warehouseId",idWarehouse);

            // The entity is encoded as UTF-8 and labelled as JSON. The same content type is passed
            // again to post below.
            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
            entity.setContentType("application/json");
            // addHeader stores headers on the shared client itself. The token and content type
            // therefore go with every later request that client sends, and a second call with the
            // same name replaces the earlier value.
            client.addHeader("Authorization", "Bearer " + token);
            client.addHeader("Content-Type", "application/json; charset=utf-8");
            // The URL is the configured base plus the path with nothing in between, so the base
            // must end with a slash. Passing the context ties the request to it inside the client.
            client.post(context, Utils.getApiUrl(context) + "rest/service/ipvp/verifyLocation", entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    // Before the request goes out, the background layout becomes clickable and
                    // focusable and the spinner and its backdrop are shown. onFinish undoes all
                    // four settings.
                    bgkLayout.setClickable(true);
                    bgkLayout.setFocusable(true);
                    progressBar.setVisibility(View.VISIBLE);
                    bgkProgressLay.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFinish() {
                    // onFinish runs after onSuccess or onFailure, so the overlay is removed
                    // however the request ends, even when the success handler throws.
                    bgkLayout.setClickable(false);
                    bgkLayout.setFocusable(false);
                    progressBar.setVisibility(View.GONE);
                    bgkProgressLay.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
                    try {
                        // The reply is decoded with the platform default charset and parsed as a
                        // JSON object. If productInLocationList is missing or not an array,
                        // optJSONArray yields null, the log call then throws, and the catch below
                        // handles it.
                        String body = new String(responseBody);
                        JSONObject obj = new JSONObject(body);
                        JSONArray productArray = obj.optJSONArray("productInLocationList");
                        Log.d(TAG,productArray.toString());
                        // A non-empty list means the location holds products, so the product-code
                        // field is shown. An empty list, e.g. {"productInLocationList":[]}, only
                        // shows an error toast and leaves the field as it was.
                        if(productArray.length()>0){
                            productionCodeContainer.setVisibility(View.VISIBLE);
                            // aspetto 50 millisecondi prima di spostare il focus
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    productCode.requestFocus();
                                }
                            }, 50);
                        }else{
                            Toasty.error(context,context.getString(R.string.activity_picking_value_location_error)).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, context.getString(R.string.activity_utils_empty_location_toast_error));
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        // A body is present when the server sent one. With a body, the status
                        // picks between re-login and the error's message. Without one, only the
                        // two configured codes produce a toast, and any other status passes
                        // silently.
                        if (responseBody != null) {
                            final String body = new String(responseBody);
                            Log.e(TAG, "onFailure status: " + statusCode + " body: " + body);
                            // Token expiry: a long toast, the stored token removed from
                            // preferences, then LoginActivity started.
                            if (statusCode == context.getResources().getInteger(R.integer.error_http_expired_token)) {
                                Toasty.error(context, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                                // apply writes to disk in the background, but the in-memory
                                // preferences change at once, so a read right after this already
                                // finds no token.
                                preferences.edit().remove(context.getString(R.string.preferences_key_token)).apply();
                                Intent intentLogin = new Intent(context, LoginActivity.class);
                                // NEW_TASK lets startActivity work from a context that is not an
                                // Activity. With it, CLEAR_TASK empties the current task so Back
                                // cannot return to this screen.
                                intentLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                context.startActivity(intentLogin);
                            } else {
                                // Any other status with a body shows the throwable's message as it
                                // is. The body itself only goes to the log above.
                                Toasty.error(context, error.getMessage()).show();
                            }
                        } else {
                            // Without a body, a toast appears only when the status equals the
                            // configured default code or the configured timeout code. Every other
                            // status ends silently.
                            if (statusCode == context.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == context.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                                Toasty.error(context, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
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
    //********************************************************************************************************************************************************
//**************************************************************** VERIFICA SE IL PRODOTTO E' PRESENTE NELL UBICAIZIONE CORRETTA ***********************************************************//
    public static void findProductByCode(String valueCode, AsyncHttpClient client, String token, final RelativeLayout bgkLayout, final ProgressBar progressBar,  final LinearLayout bgkProgressLay, final SharedPreferences preferences,final String TAG, final Integer idWarehouse,final String idProduct, final Context context) {
        // Sends idProduct and idWarehouse to infoProduct. The token only reaches the Authorization
        // header, and the shared overlay is driven by the same onStart/onFinish pair as the
        // location lookup.
        try {
            JSONObject jsonParams = new JSONObject();
            // Example body: {"productId":"P1","warehouseId":3}. productId goes out as a JSON
            // string because idProduct is a String, and a null idProduct leaves the key out.
            jsonParams.accumulate("productId",idProduct);
            jsonParams.accumulate("warehouseId",idWarehouse);
            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

            entity.setContentType("application/json");
            // These headers stay on the shared client, just as in findLocationByCode.
            client.addHeader("Authorization", "Bearer " + token);
            client.addHeader("Content-Type", "application/json; charset=utf-8");
            client.post(context, Utils.getApiUrl(context) + "rest/service/ipvp/infoProduct", entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    // Blocks the background layout and shows the spinner until onFinish reverses
                    // it.
                    bgkLayout.setClickable(true);
                    bgkLayout.setFocusable(true);
                    progressBar.setVisibility(View.VISIBLE);
                    bgkProgressLay.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFinish() {
                    bgkLayout.setClickable(false);
                    bgkLayout.setFocusable(false);
                    progressBar.setVisibility(View.GONE);
                    bgkProgressLay.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
                    try {
                        // Success only shows a warning-style toast with a fixed message. The body
                        // is never read, so every reply the client treats as success (status below
                        // 300) looks the same to the user.
                        Toasty.warning(context, R.string.good_and_regular ,Toast.LENGTH_LONG).show();

                    } catch (Exception e) {
                        // Reached only if building or showing the first toast throws. It then
                        // shows a different fixed warning.
                        Toasty.warning(context, R.string.everything_is_bad ,Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        if (responseBody != null) {
                            final String body = new String(responseBody);
                            // The failure body is logged with its status before the branch on
                            // status code.
                            Log.e(TAG, "onFailure status: " + statusCode + " body: " + body);
                            // Same expiry handling as the location lookup: clear the stored token
                            // and go to LoginActivity with a fresh task.
                            if (statusCode == context.getResources().getInteger(R.integer.error_http_expired_token)) {
                                Toasty.error(context, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                                preferences.edit().remove(context.getString(R.string.preferences_key_token)).apply();
                                Intent intentLogin = new Intent(context, LoginActivity.class);
                                intentLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                context.startActivity(intentLogin);
                            } else {
                                Toasty.error(context, error.getMessage()).show();
                            }
                        } else {
                            // Without a body, only the two configured status codes give a timeout
                            // toast.
                            if (statusCode == context.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == context.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                                Toasty.error(context, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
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


//**************************************************************** SINCRONIZZA I PRODOTTI  ***********************************************************//

    public static void syncproduct(AsyncHttpClient client, String token, final Context context, final HttpCallback httpCallback) {
        // Downloads the full product list and stores it through DBManager.syncallproducts. Unlike
        // the lookups it shows no spinner, and the caller learns that it is done only through
        // httpCallback.finish().
        try {
            // The body is an empty JSON object, {}. The request carries nothing besides the bearer
            // token.
            JSONObject jsonParams = new JSONObject();

            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
            entity.setContentType("application/json");
            // Headers are added to the shared client here too, so a later call with a new token
            // replaces the value set here.
            client.addHeader("Authorization", "Bearer " + token);
            client.addHeader("Content-Type", "application/json; charset=utf-8");
            client.post(context, Utils.getApiUrl(context) + "rest/service/ipvp/syncallproduct", entity, "application/json", new AsyncHttpResponseHandler() {
                // No UI work before the request starts. Any progress display is up to the caller.
                @Override
                public void onStart() {}

                @Override
                public void onFinish() {
                    // finish() takes no arguments and runs after success and failure alike, so it
                    // says only that the request is over. A null callback is allowed and skipped.
                    if(httpCallback!=null){
                        httpCallback.finish();
                    }
                }

                @Override
                public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
                    try {
                        // Each array element is turned back into a string and read by Gson into a
                        // ProductSyncBean using Gson's field-name mapping. A reply
                        // {"products":[{...},{...}]} gives a list of two beans.
                        Gson gson= new Gson();
                        String body = new String(responseBody);
                        JSONObject obj = new JSONObject(body);
                        // If products is missing, optJSONArray yields null. The length() call in
                        // the loop then throws into the catch, which shows the product sync error
                        // toast.
                        JSONArray productList = obj.optJSONArray("products");
                        ArrayList<ProductSyncBean> pdsb = new ArrayList<>();
                        for(int i = 0; i < productList.length(); i++){
                            ProductSyncBean product = gson.fromJson(productList.get(i).toString(), ProductSyncBean.class);
                            pdsb.add(product);
                        }
                        // A false result from DBManager becomes an exception so it reaches the
                        // same catch and toast as a parse failure. A null dbmanager, when
                        // initDBManager never ran, ends there too.
                        if(!dbmanager.syncallproducts(pdsb))
                            throw new Exception("Errore sincronizzazione prodotti!");
                    } catch (Exception e) {
                        // The toast is the only sign to the user. The exception text goes only to
                        // the stack trace.
                        Toasty.error(context, R.string.product_sync_error,Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        // Same branches as the lookups, except that no body is logged here.
                        if (responseBody != null) {
                            // Expiry shows the toast and opens LoginActivity. Preferences are not
                            // a parameter here, so the stored token is left as it is.
                            if (statusCode == context.getResources().getInteger(R.integer.error_http_expired_token)) {
                                Toasty.error(context, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                                Intent intentLogin = new Intent(context, LoginActivity.class);
                                intentLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                context.startActivity(intentLogin);
                            } else {
                                Toasty.error(context, error.getMessage()).show();
                            }
                        } else {
                            // Without a body, only the configured default and timeout codes
                            // produce a toast.
                            if (statusCode == context.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == context.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                                Toasty.error(context, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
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



//**************************************************************** SINCRONIZZA LE UBICAZIONI  ***********************************************************//
    public static void synclocator(AsyncHttpClient client, String token, final Context context, final HttpCallback httpCallback) {
        // Same flow as syncproduct, for locators: the locators array becomes LocatorSyncBean
        // objects, which syncalllocators stores.
        try {
            JSONObject jsonParams = new JSONObject();

            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
            entity.setContentType("application/json");
            client.addHeader("Authorization", "Bearer " + token);
            client.addHeader("Content-Type", "application/json; charset=utf-8");
            client.post(context, Utils.getApiUrl(context) + "rest/service/ipvp/syncalllocator", entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {}

                @Override
                public void onFinish() {
                    // Tells the caller the request is over, whatever the outcome.
                    if(httpCallback!=null){
                        httpCallback.finish();
                    }
                }

                @Override
                public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
                    try {
                        Gson gson= new Gson();
                        String body = new String(responseBody);
                        JSONObject obj = new JSONObject(body);
                        // A missing locators key gives null, and the loop then throws into the
                        // catch, showing the location sync error.
                        JSONArray locatorList = obj.optJSONArray("locators");
                        ArrayList<LocatorSyncBean> loc = new ArrayList<>();
                        for(int i = 0; i < locatorList.length(); i++){
                            LocatorSyncBean locators = gson.fromJson(locatorList.get(i).toString(), LocatorSyncBean.class);
                            loc.add(locators);
                        }
                        // A false result from the database step is turned into an exception so it
                        // shows the same toast as a parse error.
                        if(!dbmanager.syncalllocators(loc))
                            throw new Exception("Errore sincronizzazione Ubicazioni!");
                    } catch (Exception e) {
                        Toasty.error(context, R.string.location_sync_error,Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        if (responseBody != null) {
                            // Expiry opens LoginActivity without touching stored preferences.
                            if (statusCode == context.getResources().getInteger(R.integer.error_http_expired_token)) {
                                Toasty.error(context, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                                Intent intentLogin = new Intent(context, LoginActivity.class);
                                intentLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                context.startActivity(intentLogin);
                            } else {
                                Toasty.error(context, error.getMessage()).show();
                            }
                        } else {
                            if (statusCode == context.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == context.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                                Toasty.error(context, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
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
     * Same flow as syncproduct for warehouses. The reply array is read from the singular key
     * warehouse, and each element becomes a WarehouseSyncBean for syncallwarehouse.
     */
    public static void syncwarehouse(AsyncHttpClient client, String token, final Context context, final HttpCallback httpCallback) {
        try {
            JSONObject jsonParams = new JSONObject();

            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
            entity.setContentType("application/json");
            client.addHeader("Authorization", "Bearer " + token);
            client.addHeader("Content-Type", "application/json; charset=utf-8");
            client.post(context, Utils.getApiUrl(context) + "rest/service/ipvp/syncallwarehouse", entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {}

                @Override
                public void onFinish() {
                    // Runs after success or failure, if a callback was given.
                    if(httpCallback!=null){
                        httpCallback.finish();
                    }
                }

                @Override
                public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
                    try {
                        Gson gson= new Gson();
                        String body = new String(responseBody);
                        JSONObject obj = new JSONObject(body);
                        // Key is warehouse, not warehouses. An absent key gives null, and the loop
                        // then ends in the catch.
                        JSONArray warehouseList = obj.optJSONArray("warehouse");
                        ArrayList<WarehouseSyncBean> war = new ArrayList<>();
                        for(int i = 0; i < warehouseList.length(); i++){
                            WarehouseSyncBean warehouse = gson.fromJson(warehouseList.get(i).toString(), WarehouseSyncBean.class);
                            war.add(warehouse);
                        }
                        // false from syncallwarehouse is turned into an exception so it reaches
                        // the toast below.
                        if(!dbmanager.syncallwarehouse(war))
                            throw new Exception("Errore sincronizzazione magazzini!");
                    } catch (Exception e) {
                        // Shows the warehouse sync error toast. This catch writes no stack trace,
                        // so parse and database failures leave no log entry.
                        Toasty.error(context, R.string.warehouse_sync_error,Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        if (responseBody != null) {
                            // Expiry shows the toast and opens LoginActivity with a cleared task.
                            if (statusCode == context.getResources().getInteger(R.integer.error_http_expired_token)) {
                                Toasty.error(context, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                                Intent intentLogin = new Intent(context, LoginActivity.class);
                                intentLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                context.startActivity(intentLogin);
                            } else {
                                Toasty.error(context, error.getMessage()).show();
                            }
                        } else {
                            if (statusCode == context.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == context.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                                Toasty.error(context, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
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
     * Same flow for business partners: the bpartners array becomes BPartnerSyncBean objects, and
     * syncallbpartner stores them.
     */
    public static void syncbpartner(AsyncHttpClient client, String token, final Context context, final HttpCallback httpCallback) {
        try {
            JSONObject jsonParams = new JSONObject();

            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
            entity.setContentType("application/json");
            client.addHeader("Authorization", "Bearer " + token);
            client.addHeader("Content-Type", "application/json; charset=utf-8");
            client.post(context, Utils.getApiUrl(context) + "rest/service/ipvp/syncallbpartner", entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {}

                @Override
                public void onFinish() {
                    // Called once the request has ended, with no sign of success.
                    if(httpCallback!=null){
                        httpCallback.finish();
                    }
                }

                @Override
                public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
                    try {
                        Gson gson= new Gson();
                        String body = new String(responseBody);
                        JSONObject obj = new JSONObject(body);
                        // A missing bpartners key gives null, and the loop then throws into the
                        // catch with the bpartner sync error toast.
                        JSONArray bpartnerList = obj.optJSONArray("bpartners");
                        ArrayList<BPartnerSyncBean> par = new ArrayList<>();
                        for(int i = 0; i < bpartnerList.length(); i++){
                            BPartnerSyncBean bpartners = gson.fromJson(bpartnerList.get(i).toString(), BPartnerSyncBean.class);
                            par.add(bpartners);
                        }
                        // A false result from the database is turned into an exception so it
                        // shares the toast path.
                        if(!dbmanager.syncallbpartner(par))
                            throw new Exception("Errore sincronizzazione bpartner!");
                    } catch (Exception e) {
                        Toasty.error(context, R.string.bpartner_sync_error,Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        if (responseBody != null) {
                             // Expiry: toast plus LoginActivity in a fresh task. The stored token
                             // is untouched.
                             if (statusCode == context.getResources().getInteger(R.integer.error_http_expired_token)) {
                                Toasty.error(context, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                                Intent intentLogin = new Intent(context, LoginActivity.class);
                                intentLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                context.startActivity(intentLogin);
                            } else {
                                Toasty.error(context, error.getMessage()).show();
                            }
                        } else {
                            if (statusCode == context.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == context.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                                Toasty.error(context, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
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
     * Same flow for partner addresses: posts to syncalladdress, reads the bpartnerlocations array
     * into BPartnerLocationSyncBean objects and stores them with syncalladdress.
     */
    public static void syncbpartnerlocation(AsyncHttpClient client, String token, final Context context, final HttpCallback httpCallback) {
        try {
            JSONObject jsonParams = new JSONObject();

            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
            entity.setContentType("application/json");
            client.addHeader("Authorization", "Bearer " + token);
            client.addHeader("Content-Type", "application/json; charset=utf-8");
            client.post(context, Utils.getApiUrl(context) + "rest/service/ipvp/syncalladdress", entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {}

                @Override
                public void onFinish() {
                    // Runs after success or failure, if a callback was given.
                    if(httpCallback!=null){
                        httpCallback.finish();
                    }
                }

                @Override
                public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
                    try {
                        Gson gson= new Gson();
                        String body = new String(responseBody);
                        JSONObject obj = new JSONObject(body);
                        // The key is bpartnerlocations. If it is absent, the null array makes the
                        // loop throw, which gives the address sync error toast.
                        JSONArray bpartnerLocationList = obj.optJSONArray("bpartnerlocations");
                        ArrayList<BPartnerLocationSyncBean> parLoc = new ArrayList<>();
                        for(int i = 0; i < bpartnerLocationList.length(); i++){
                            BPartnerLocationSyncBean bpartnerLocation = gson.fromJson(bpartnerLocationList.get(i).toString(), BPartnerLocationSyncBean.class);
                            parLoc.add(bpartnerLocation);
                        }
                        // A false result from syncalladdress leads to the address sync error toast
                        // below. The exception text is only printed.
                        if(!dbmanager.syncalladdress(parLoc))
                            throw new Exception("Errore sincronizzazione prodotti!");
                    } catch (Exception e) {
                        Toasty.error(context, R.string.address_sync_error,Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        if (responseBody != null) {
                            // Expiry handling without clearing preferences, as in the other sync
                            // methods.
                            if (statusCode == context.getResources().getInteger(R.integer.error_http_expired_token)) {
                                Toasty.error(context, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                                Intent intentLogin = new Intent(context, LoginActivity.class);
                                intentLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                context.startActivity(intentLogin);
                            } else {
                                Toasty.error(context, error.getMessage()).show();
                            }
                        } else {
                            if (statusCode == context.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == context.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                                Toasty.error(context, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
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
     * Same flow for lots, except the array is read with getJSONArray. A missing or non-array lots
     * key therefore throws JSONException at once instead of giving null. Either way the catch
     * shows the batch sync error.
     */
    public static void syncLot(AsyncHttpClient client, String token, final Context context, final HttpCallback httpCallback) {
        try {
            JSONObject jsonParams = new JSONObject();

            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
            entity.setContentType("application/json");
            client.addHeader("Authorization", "Bearer " + token);
            client.addHeader("Content-Type", "application/json; charset=utf-8");
            client.post(context, Utils.getApiUrl(context) + "rest/service/ipvp/syncalllot", entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {}

                @Override
                public void onFinish() {
                    // Caller notification after the request ends, success or not.
                    if(httpCallback!=null){
                        httpCallback.finish();
                    }
                }

                @Override
                public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
                    try {
                        Gson gson= new Gson();
                        String body = new String(responseBody);
                        JSONObject obj = new JSONObject(body);
                        // getJSONArray throws when lots is absent, e.g. a reply {} fails here
                        // before any bean is built.
                        JSONArray lotList = obj.getJSONArray("lots");
                        ArrayList<LotSyncBean> lt = new ArrayList<>();
                        for(int i = 0; i < lotList.length(); i++){
                            LotSyncBean lots = gson.fromJson(lotList.get(i).toString(), LotSyncBean.class);
                            lt.add(lots);
                        }
                        // A false result from syncalllot is turned into an exception, so it shows
                        // the same batch toast as a parse failure.
                        if(!dbmanager.syncalllot(lt))
                            throw new Exception("Errore sincronizzazione lotti!");
                    } catch (Exception e) {
                        Toasty.error(context, R.string.batch_sync_error,Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        if (responseBody != null) {
                            // Expiry: toast, then LoginActivity with NEW_TASK and CLEAR_TASK.
                            if (statusCode == context.getResources().getInteger(R.integer.error_http_expired_token)) {
                                Toasty.error(context, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                                Intent intentLogin = new Intent(context, LoginActivity.class);
                                intentLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                context.startActivity(intentLogin);
                            } else {
                                Toasty.error(context, error.getMessage()).show();
                            }
                        } else {
                            if (statusCode == context.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == context.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                                Toasty.error(context, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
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
     * Same flow for aspetti. It reads the aspetti array with getJSONArray into AspettiSyncBean
     * objects and stores them through syncallaspetti.
     */
    public static void syncAspetti(AsyncHttpClient client, String token, final Context context, final HttpCallback httpCallback) {
        try {
            JSONObject jsonParams = new JSONObject();

            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
            entity.setContentType("application/json");
            client.addHeader("Authorization", "Bearer " + token);
            client.addHeader("Content-Type", "application/json; charset=utf-8");
            client.post(context, Utils.getApiUrl(context) + "rest/service/ipvp/syncallaspetti", entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {}

                @Override
                public void onFinish() {
                    // Runs after the request ends, whether or not storing worked.
                    if(httpCallback!=null){
                        httpCallback.finish();
                    }
                }

                @Override
                public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
                    try {
                        Gson gson= new Gson();
                        String body = new String(responseBody);
                        JSONObject obj = new JSONObject(body);
                        // getJSONArray throws if aspetti is missing or not an array, and the catch
                        // turns that into the appearance sync error toast.
                        JSONArray aspList = obj.getJSONArray("aspetti");
                        ArrayList<AspettiSyncBean> asp = new ArrayList<>();
                        for(int i = 0; i < aspList.length(); i++){
                            AspettiSyncBean assets = gson.fromJson(aspList.get(i).toString(), AspettiSyncBean.class);
                            asp.add(assets);
                        }
                        // A false result from the database step is turned into an exception so it
                        // reaches the shared toast.
                        if(!dbmanager.syncallaspetti(asp))
                            throw new Exception("Errore sincronizzazione Aspetto Beni!");
                    } catch (Exception e) {
                        Toasty.error(context, R.string.appearance_assets_sync_error,Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        if (responseBody != null) {
                            // Expiry opens LoginActivity. The stored token stays in preferences.
                            if (statusCode == context.getResources().getInteger(R.integer.error_http_expired_token)) {
                                Toasty.error(context, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                                Intent intentLogin = new Intent(context, LoginActivity.class);
                                intentLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                context.startActivity(intentLogin);
                            } else {
                                Toasty.error(context, error.getMessage()).show();
                            }
                        } else {
                            if (statusCode == context.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == context.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                                Toasty.error(context, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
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
     * Same flow for attributes. The attributes array is read with getJSONArray, each element
     * becomes an AttributeSyncBean, and syncallattribute stores the list.
     */
    public static void syncattribute(AsyncHttpClient client, String token, final Context context, final HttpCallback httpCallback) {
        try {
            JSONObject jsonParams = new JSONObject();

            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
            entity.setContentType("application/json");
            client.addHeader("Authorization", "Bearer " + token);
            client.addHeader("Content-Type", "application/json; charset=utf-8");
            client.post(context, Utils.getApiUrl(context) + "rest/service/ipvp/syncallattribute", entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {}

                @Override
                public void onFinish() {
                    // Runs after success or failure, if a callback was given.
                    if(httpCallback!=null){
                        httpCallback.finish();
                    }
                }

                @Override
                public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
                    try {
                        Gson gson= new Gson();
                        String body = new String(responseBody);
                        JSONObject obj = new JSONObject(body);
                        // A missing attributes key throws here right away, and the catch shows the
                        // attribute sync error.
                        JSONArray attributeList = obj.getJSONArray("attributes");
                        ArrayList<AttributeSyncBean> att = new ArrayList<>();
                        for(int i = 0; i < attributeList.length(); i++){
                            AttributeSyncBean attributes = gson.fromJson(attributeList.get(i).toString(), AttributeSyncBean.class);
                            att.add(attributes);
                        }
                        // A false result from syncallattribute is turned into an exception so it
                        // leads to the same toast.
                        if(!dbmanager.syncallattribute(att))
                            throw new Exception("Errore sincronizzazione Attributi!");
                    } catch (Exception e) {
                        Toasty.error(context, R.string.attribute_sync_error,Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        if (responseBody != null) {
                            // Expiry: toast and a fresh login task. Other statuses with a body
                            // show the error message.
                            if (statusCode == context.getResources().getInteger(R.integer.error_http_expired_token)) {
                                Toasty.error(context, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                                Intent intentLogin = new Intent(context, LoginActivity.class);
                                intentLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                context.startActivity(intentLogin);
                            } else {
                                Toasty.error(context, error.getMessage()).show();
                            }
                        } else {
                            if (statusCode == context.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == context.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                                Toasty.error(context, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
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
     * Same flow for fast movements. It posts to syncallfastmovement, reads movimentifast with
     * optJSONArray into FastMovementSyncBean objects, and stores them through syncallfastmovement.
     */
    public static void syncallfastmovement(AsyncHttpClient client, String token, final Context context, final HttpCallback httpCallback) {
        try {
            JSONObject jsonParams = new JSONObject();

            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
            entity.setContentType("application/json");
            client.addHeader("Authorization", "Bearer " + token);
            client.addHeader("Content-Type", "application/json; charset=utf-8");
            client.post(context, Utils.getApiUrl(context) + "rest/service/ipvp/syncallfastmovement", entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {}

                @Override
                public void onFinish() {
                    // Runs after the request ends, success or not.
                    if(httpCallback!=null){
                        httpCallback.finish();
                    }
                }

                @Override
                public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
                    try {
                        Gson gson= new Gson();
                        String body = new String(responseBody);
                        JSONObject obj = new JSONObject(body);
                        // If movimentifast is absent, optJSONArray gives null and the loop's
                        // length() call throws into the catch, which shows the fast-movement sync
                        // error.
                        JSONArray fastmovenentList = obj.optJSONArray("movimentifast");
                        ArrayList<FastMovementSyncBean> fst = new ArrayList<>();
                        for(int i = 0; i < fastmovenentList.length(); i++){
                            FastMovementSyncBean fastmovement = gson.fromJson(fastmovenentList.get(i).toString(), FastMovementSyncBean.class);
                            fst.add(fastmovement);
                        }
                        // A false result from the database is turned into an exception so it shows
                        // the same toast as a parse error.
                        if(!dbmanager.syncallfastmovement(fst))
                            throw new Exception("Errore sincronizzazione Movimenti Fast!");
                    } catch (Exception e) {
                        Toasty.error(context, R.string.fast_movements_sync_error,Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        if (responseBody != null) {
                            // Expiry handling as in the other sync methods: toast and
                            // LoginActivity, with preferences left untouched.
                            if (statusCode == context.getResources().getInteger(R.integer.error_http_expired_token)) {
                                Toasty.error(context, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                                Intent intentLogin = new Intent(context, LoginActivity.class);
                                intentLogin.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                context.startActivity(intentLogin);
                            } else {
                                Toasty.error(context, error.getMessage()).show();
                            }
                        } else {
                            // Without a body, only the configured default and timeout codes give a
                            // toast. Other statuses pass silently.
                            if (statusCode == context.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == context.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                                Toasty.error(context, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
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
