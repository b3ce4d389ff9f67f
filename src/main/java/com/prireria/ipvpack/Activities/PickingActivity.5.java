package com.prireria.ipvpack.Activities;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.prireria.ipvpack.Classes.DBManager;
import com.prireria.ipvpack.Classes.IDialogLocationCallback;
import com.prireria.ipvpack.Classes.IDialogProductCallback;
import com.prireria.ipvpack.Classes.OrderBean;
import com.prireria.ipvpack.Classes.Utils;
import com.prireria.ipvpack.R;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import es.dmoral.toasty.Toasty;

import java.math.BigDecimal;
import java.util.List;
import org.json.JSONObject;

import studio.carbonylgroup.textfieldboxes.ExtendedEditText;

/**
 * Screen actions for one order. Each sends the order id as JSON to a REST endpoint with the bearer
 * token, and blocks the UI from onStart until onFinish.
 */
public class PickingActivity extends AppCompatActivity implements IDialogLocationCallback, IDialogProductCallback {

    private RelativeLayout relativeBackgroundLayout;
    private ProgressBar progressBar;
    private Gson gson;
    private OrderBean orderBean;
    private AsyncHttpClient client;
    private String token;
    private DBManager myDb;
    private Context _self;
    private LinearLayout backgroundProgressLayout;

    private static String TAG = "PickingListActivity";

    /**
     * Asks for confirmation, then posts the order id to deletedocument. When the server answers
     * with a message, the activity closes.
     */
    public void delete_document() {
        //Create dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.delete_docuemnt);
        // The dialog cannot be cancelled by Back or an outside touch, so it closes only through
        // Yes or No.
        builder.setMessage(R.string.yes_to_delete).setCancelable(false).setPositiveButton(R.string.dialog_generic_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    JSONObject jsonParams = new JSONObject();
                    jsonParams.accumulate("orderId", orderBean.getOrderId());
                    StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
                    entity.setContentType("application/json");

                    // Headers are added to the shared client, not to this one request, so they
                    // also go out with every later call made through it. The token is read from
                    // the field each time.
                    client.addHeader("Authorization", "Bearer " + token);
                    client.addHeader("Content-Type", "application/json; charset=utf-8");
                    client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/deletedocument", entity, "application/json", new AsyncHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            // called before request is started
                            //Disable all the widgets
                            relativeBackgroundLayout.setClickable(true);
                            relativeBackgroundLayout.setFocusable(true);
                            progressBar.setVisibility(View.VISIBLE);
                            backgroundProgressLayout.setVisibility(View.VISIBLE);
                        }

                        public void onFinish() {
                            //Enable all the widgets
                            relativeBackgroundLayout.setClickable(false);
                            relativeBackgroundLayout.setFocusable(false);
                            progressBar.setVisibility(View.GONE);
                            backgroundProgressLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            try {
                                String s = new String(response);

                                JSONObject jsonObject = new JSONObject(s);
                                Log.e(TAG, jsonObject.toString());

                                // If the reply has no "message" key, getString throws, finish() is
                                // skipped and the activity stays open with no message shown.
                                Toasty.info(_self, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                finish();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                            try {
                                if (errorResponse != null) {
                                    String s = new String(errorResponse);

                                    // An expired token sends the user to login. CLEAR_TASK with
                                    // NEW_TASK empties the back stack, so Back cannot return to
                                    // this screen with the old token.
                                    if (statusCode == _self.getResources().getInteger(R.integer.error_http_expired_token)) {
                                        Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();

                                        Intent intent = new Intent(_self, LoginActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        _self.startActivity(intent);

                                        return;
                                    }

                                    Toasty.error(_self, e.getMessage()).show();
                                } else {
                                    // With no response body, only the default and timeout status
                                    // codes show a message. Any other body-less failure ends
                                    // silently.
                                    if (statusCode == _self.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == _self.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                                        Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                }
                            } catch (Exception Ex) {
                                Ex.printStackTrace();
                            }
                        }
                    });
                } catch (Exception Ex) {
                }
            }
        }).setNegativeButton(R.string.dialog_generic_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        //Show dialog
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * Opens a full-screen form with the order's weights, colli, note and aspetto loaded from
     * infodocument, and posts the edited values to updateorder.
     */
    public void info_document() {
        this.getLayoutInflater();
        LayoutInflater mInflater = LayoutInflater.from(_self);
        LinearLayout infoLayout = (LinearLayout) mInflater.inflate(R.layout.dialog_update_order, null);

        // The full-screen theme makes the form cover the whole activity instead of a small centred
        // box.
        AlertDialog builder = new AlertDialog.Builder(_self, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen)
                .setView(infoLayout)
                .create();

        AutoCompleteTextView tvEditText = (AutoCompleteTextView) infoLayout.findViewById(R.id.dialog_order_aspetto);
        List<String> countryList = myDb.listAspetti();
        ArrayAdapter<String> countryArrayAdapter = new ArrayAdapter <String> (_self, android.R.layout.simple_list_item_1, countryList);
        // Suggestions appear after the first typed character.
        tvEditText.setThreshold(1);
        tvEditText.setAdapter(countryArrayAdapter);

        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.accumulate("orderId", orderBean.getOrderId());
            jsonParams.accumulate("doctypeId", orderBean.getDoctypeId());
            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
            entity.setContentType("application/json");

            client.addHeader("Authorization", "Bearer " + token);
            client.addHeader("Content-Type", "application/json; charset=utf-8");
            client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/infodocument", entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    // called before request is started
                    //Disable all the widgets
                    relativeBackgroundLayout.setClickable(true);
                    relativeBackgroundLayout.setFocusable(true);
                    progressBar.setVisibility(View.VISIBLE);
                    backgroundProgressLayout.setVisibility(View.VISIBLE);
                }

                public void onFinish() {
                    //Enable all the widgets
                    relativeBackgroundLayout.setClickable(false);
                    relativeBackgroundLayout.setFocusable(false);
                    progressBar.setVisibility(View.GONE);
                    backgroundProgressLayout.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    try {
                        String s = new String(response);

                        JSONObject jsonObject = new JSONObject(s);
                        Log.e(TAG, jsonObject.toString());

                        OrderBean tmpOrder = gson.fromJson(jsonObject.toString(), OrderBean.class);

                        //Set default values
                        ((ExtendedEditText)infoLayout.findViewById(R.id.dialog_order_peso_netto)).setText(tmpOrder.getNetweight() + "");
                        ((ExtendedEditText)infoLayout.findViewById(R.id.dialog_order_peso_lordo)).setText(tmpOrder.getGrossweight() + "");
                        ((ExtendedEditText)infoLayout.findViewById(R.id.dialog_order_bancali)).setText(tmpOrder.getColli() + "");
                        ((EditText)infoLayout.findViewById(R.id.dialog_order_note)).setText(tmpOrder.getNote());
                        // A null aspetti clears the field, so nothing is left from a previous
                        // load.
                        if (tmpOrder.getAspetti() != null) {
                            // The order stores the aspetto value. The local database maps it back
                            // to the display name the autocomplete list uses.
                            String aspetto = myDb.getAspettoByValue(tmpOrder.getAspetti());
                            ((AutoCompleteTextView)infoLayout.findViewById(R.id.dialog_order_aspetto)).setText(aspetto);
                        } else {
                            ((AutoCompleteTextView)infoLayout.findViewById(R.id.dialog_order_aspetto)).setText("");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    try {
                        if (errorResponse != null) {
                            String s = new String(errorResponse);

                            if (statusCode == _self.getResources().getInteger(R.integer.error_http_expired_token)) {
                                Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();

                                Intent intent = new Intent(_self, LoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                _self.startActivity(intent);

                                return;
                            }

                            Toasty.error(_self, e.getMessage()).show();
                        } else {
                            if (statusCode == _self.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == _self.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                                Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                    } catch (Exception Ex) {
                        Ex.printStackTrace();
                    }
                }
            });
        } catch (Exception Ex) {
        }

        infoLayout.findViewById(R.id.dialog_order_info_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                builder.dismiss();
            }
        });

        infoLayout.findViewById(R.id.dialog_order_info_submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is hidden rather than dismissed, so the values entered stay in place
                // and the same instance can be shown again when the request ends or the input
                // fails to parse.
                builder.hide();

                final String netweight = ((ExtendedEditText) infoLayout.findViewById(R.id.dialog_order_peso_netto)).getText().toString();
                final String grossweight = ((ExtendedEditText) infoLayout.findViewById(R.id.dialog_order_peso_lordo)).getText().toString();
                final String banc = ((ExtendedEditText) infoLayout.findViewById(R.id.dialog_order_bancali)).getText().toString();
                final String note = ((EditText) infoLayout.findViewById(R.id.dialog_order_note)).getText().toString();
                final String aspetto = ((AutoCompleteTextView) infoLayout.findViewById(R.id.dialog_order_aspetto)).getText().toString();

                String aspettoLine = "";
                if (aspetto != null && !aspetto.equals("")) {
                    // The reverse of the load step: the typed name is mapped to its stored value.
                    // A blank field sends an empty string without a lookup.
                    aspettoLine = myDb.getAspettoByName(aspetto);
                }

                try {
                    JSONObject jsonParams = new JSONObject();
                    jsonParams.accumulate("orderId", orderBean.getOrderId());
                    jsonParams.accumulate("doctypeId", orderBean.getDoctypeId());
                    jsonParams.accumulate("note", note);
                    // new Integer and new BigDecimal throw NumberFormatException on an empty or
                    // non-numeric field, for example "" or "12,5" (only "12.5" parses). The catch
                    // below then shows the hidden dialog again, and no request is sent.
                    jsonParams.accumulate("colli", new Integer(banc));
                    jsonParams.accumulate("aspetti", aspettoLine);
                    jsonParams.accumulate("netweight", new BigDecimal(netweight));
                    jsonParams.accumulate("grossweight", new BigDecimal(grossweight));
                    StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
                    entity.setContentType("application/json");

                    client.addHeader("Authorization", "Bearer " + token);
                    client.addHeader("Content-Type", "application/json; charset=utf-8");
                    client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/updateorder", entity, "application/json", new AsyncHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            // called before request is started
                            //Disable all the widgets
                            relativeBackgroundLayout.setClickable(true);
                            relativeBackgroundLayout.setFocusable(true);
                            progressBar.setVisibility(View.VISIBLE);
                            backgroundProgressLayout.setVisibility(View.VISIBLE);
                        }

                        public void onFinish() {
                            // Brings back the dialog hidden at submit. This runs whether the
                            // request succeeded or failed.
                            builder.show();

                            //Enable all the widgets
                            relativeBackgroundLayout.setClickable(false);
                            relativeBackgroundLayout.setFocusable(false);
                            progressBar.setVisibility(View.GONE);
                            backgroundProgressLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            try {
                                String s = new String(response);

                                JSONObject jsonObject = new JSONObject(s);
                                Log.e(TAG, jsonObject.toString());

                                // After a successful update the dialog is closed. No values are
                                // written back to orderBean.
                                builder.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                            try {
                                if (errorResponse != null) {
                                    String s = new String(errorResponse);

                                    if (statusCode == _self.getResources().getInteger(R.integer.error_http_expired_token)) {
                                        Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();

                                        Intent intent = new Intent(_self, LoginActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        _self.startActivity(intent);

                                        return;
                                    }

                                    Toasty.error(_self, e.getMessage()).show();
                                } else {
                                    if (statusCode == _self.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == _self.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                                        Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                }
                            } catch (Exception Ex) {
                                Ex.printStackTrace();
                            }
                        }
                    });
                } catch (Exception Ex) {
                    // Invalid input: bring the hidden dialog back
                    builder.show();
                }
            }
        });

        // The dialog opens before the infodocument reply arrives. Its fields are filled only in
        // onSuccess, so anything typed before then is overwritten with the server values.
        builder.show();
    }

    /**
     * Asks for confirmation, then posts the order id to movementtodefaultlocator. When the server
     * answers with a message, the activity closes.
     */
    public void ground_document() {
        //Create dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.take_order_question);
        builder.setMessage(R.string.alert_dialog_confirm_movement).setCancelable(false).setPositiveButton(R.string.dialog_generic_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    JSONObject jsonParams = new JSONObject();
                    jsonParams.accumulate("orderId", orderBean.getOrderId());
                    StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
                    entity.setContentType("application/json");

                    client.addHeader("Authorization", "Bearer " + token);
                    client.addHeader("Content-Type", "application/json; charset=utf-8");
                    client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/movementtodefaultlocator", entity, "application/json", new AsyncHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            // called before request is started
                            //Disable all the widgets
                            relativeBackgroundLayout.setClickable(true);
                            relativeBackgroundLayout.setFocusable(true);
                            progressBar.setVisibility(View.VISIBLE);
                            backgroundProgressLayout.setVisibility(View.VISIBLE);
                        }

                        public void onFinish() {
                            //Enable all the widgets
                            relativeBackgroundLayout.setClickable(false);
                            relativeBackgroundLayout.setFocusable(false);
                            progressBar.setVisibility(View.GONE);
                            backgroundProgressLayout.setVisibility(View.GONE);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            try {
                                String s = new String(response);

                                JSONObject jsonObject = new JSONObject(s);
                                Log.e(TAG, jsonObject.toString());

                                // A reply without a "message" key throws before finish(), so the
                                // activity stays open.
                                Toasty.info(_self, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                                finish();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                            try {
                                if (errorResponse != null) {
                                    String s = new String(errorResponse);

                                    // The body is parsed before the status checks. If it is not
                                    // JSON, the JSONException jumps to the catch, so neither the
                                    // expired-token redirect nor any message runs and the error is
                                    // only printed.
                                    JSONObject details = new JSONObject(s);

                                    if (statusCode == _self.getResources().getInteger(R.integer.error_http_expired_token)) {
                                        Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();

                                        Intent intent = new Intent(_self, LoginActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        _self.startActivity(intent);

                                        return;
                                    }

                                    // The server's "error" text is preferred. The throwable's
                                    // message is the fallback.
                                    if (details.has("error")) {
                                        Toasty.error(_self, details.getString("error"), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toasty.error(_self, e.getMessage()).show();
                                    }
                                } else {
                                    if (statusCode == _self.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == _self.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                                        Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                }
                            } catch (Exception Ex) {
                                Ex.printStackTrace();
                            }
                        }
                    });
                } catch (Exception Ex) {
                }
            }
        }).setNegativeButton(R.string.dialog_generic_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        //Show dialog
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

}
