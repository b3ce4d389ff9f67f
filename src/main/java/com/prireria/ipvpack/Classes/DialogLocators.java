/*
 * Shows a fullscreen dialog listing the locators returned for a movement, each with a select
 * button. The constructor builds the dialog, an HTTP client with the configured timeouts and the
 * stored bearer token, then at once posts the MovementBean as JSON to the getproductlocators
 * endpoint. Results reach the owner only through IDialogLocatorsCallback: the parsed
 * LocatorProductBean on success, an exception on failure, the chosen LocatorBean when a row's
 * button is pressed, and a dismiss notice on undo. addLocator appends one row per call, and show
 * makes the dialog visible.
 */
package com.prireria.ipvpack.Classes;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.prireria.ipvpack.Activities.LoginActivity;
import com.prireria.ipvpack.R;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import es.dmoral.toasty.Toasty;

import org.json.JSONObject;

public class DialogLocators {

    private static String TAG = "DialogLocators";
    private String token;
    Context context;
    LayoutInflater layoutInflater;
    LinearLayout locatorsListView;
    private Gson gson;
    AlertDialog dialog;
    private AsyncHttpClient client;
    MovementBean movementBean;

    /**
     * Set through addDialogLocatorsCallback; while it is null every event below is skipped, so it
     * must be set before the request started in the constructor returns.
     */
    IDialogLocatorsCallback dialogLocatorsCallback;

    LinearLayout dialogLayout;

    public DialogLocators(Context c, LayoutInflater l, MovementBean mb){
        try {
            movementBean = mb;
            dialogLayout = (LinearLayout) LayoutInflater.from(c).inflate(R.layout.dialog_locators, null);
            dialog = new AlertDialog.Builder(c, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen)
                    .setView(dialogLayout)
                    .create();
            // Uses the dialog's own context, so views inflated later pick up its fullscreen light
            // theme.
            context = dialog.getContext();
            layoutInflater = dialog.getLayoutInflater();
            locatorsListView = dialogLayout.findViewById(R.id.locators_list);

            Button undoButton = dialogLayout.findViewById(R.id.dialog_locators_undo);

            undoButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismissDialog();
                }

            });
            gson = new Gson();
            // false leaves the default certificate handling in place; 80 and 443 are the plain and
            // TLS ports.
            client = new AsyncHttpClient(false, 80, 443);
            client.setTimeout(context.getResources().getInteger(R.integer.timeout));
            client.setConnectTimeout(context.getResources().getInteger(R.integer.timeout));

            SharedPreferences prefs = context.getSharedPreferences("MY_APP", Context.MODE_PRIVATE);
            token = prefs.getString(context.getString(R.string.preferences_key_token), "");

            // Every exception in the constructor, including this one, is caught and only printed,
            // so a null bean yields a dialog that never loads any locators.
            if(mb == null) {
                throw  new Exception(context.getResources().getString(R.string.error_movement_bean));
            }

            getLocators();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used by the undo button; selecting a locator dismisses the dialog directly, so
     * onDismissDialog fires only on undo.
     */
    private void dismissDialog(){
        dialog.dismiss();
        if (dialogLocatorsCallback != null)
            dialogLocatorsCallback.onDismissDialog();
    }

    public void show()
    {
        dialog.show();
    }

    private void getLocators(){

        // The whole MovementBean is serialized by Gson as the request body.
        StringEntity entity = new StringEntity(gson.toJson(movementBean), "UTF-8");
        entity.setContentType("application/json");

        // Headers are added to the shared client; this method runs once, from the constructor.
        client.addHeader("Authorization", "Bearer " + token);
        client.addHeader("Content-Type", "application/json; charset=utf-8");
        client.post(context, Utils.getApiUrl(context) + "rest/service/ipvp/getproductlocators", entity, "application/json", new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String json = new String(responseBody);
                    // A parsing failure is caught and printed, and the callback is then not
                    // called.
                    LocatorProductBean response = gson.fromJson(json, LocatorProductBean.class);
                    if (dialogLocatorsCallback != null)
                        dialogLocatorsCallback.onGetLocatorsSuccess(response);
                } catch (Exception e) {
                   e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                try{
                    // The callback hears of the failure before any toast or redirect below.
                    if (dialogLocatorsCallback != null)
                        dialogLocatorsCallback.onGetLocatorsError(new Exception(error.getMessage()));
                    if (responseBody != null) {
                        String json = new String(responseBody);
                        Log.e(TAG, "onFailure status: " + statusCode + " body: " + json);
                        // An expired token sends the user back to LoginActivity in a new, cleared
                        // task; any other status with a body is read as a JSON object whose error
                        // field is shown as a toast.
                        if (statusCode == context.getResources().getInteger(R.integer.error_http_expired_token)) {
                            Toasty.error(context, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(context, LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intent);
                        } else {
                            JSONObject jo = new JSONObject(json);
                            Toasty.error(context, jo.get("error").toString()).show();
                        }
                    }else {
                        try{
                            // With no body, only the default and timeout status codes produce a
                            // message; other failures stay silent apart from the callback.
                            if (statusCode == context.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == context.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                                Toasty.error(context, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                            }
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }

                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
            }

        });
    }

    /**
     * Inflates one card for p with fixed height and top margin from dimens and appends it to the
     * list; the text reads value (qty uom), for example A-12 (5 PZ).
     */
    public void addLocator(final LocatorBean p) {
        try {
            LinearLayout locatorItem = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.card_locator_item, null);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)context.getResources().getDimension(R.dimen.card_locator_item_height));

            float marginTop = context.getResources().getDimension(R.dimen.card_locator_item_margin);
            params.setMargins(0, (int) marginTop, 0, 0);
            locatorItem.setLayoutParams(params);

            Button selectButton= locatorItem.findViewById(R.id.select_locator);

            TextView locatorValueTV = locatorItem.findViewById(R.id.locator_value);

            locatorValueTV.setText(p.getValue() + " (" + p.getQtyonhand() + " " + p.getUomsymbol() + ")");

            selectButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Reports the chosen locator, then closes without calling onDismissDialog.
                    if(dialogLocatorsCallback != null)
                        dialogLocatorsCallback.onSelectLocator(p);
                    dialog.dismiss();
                }
            });

            this.locatorsListView.addView(locatorItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces any earlier callback; only one listener is kept.
     */
    public void addDialogLocatorsCallback(IDialogLocatorsCallback sl) {
        dialogLocatorsCallback = sl;
    }
}
