/*
 * Screen that shows one withdraw/deposit micromission pair and lets the user act on it through the
 * server. The pair arrives as two JSON intent extras, is parsed with Gson and handed to the
 * ViewMicromissionsDetails fragment, which from then on is where every action reads its beans. A
 * toggle button reveals a set of floating buttons whose visibility depends on the pair's combined
 * status and machine. Each button leads to a POST on one shared static AsyncHttpClient carrying
 * the stored bearer token; a blocking loading overlay shows while the request runs, and the
 * server's message or error appears in a toast. Public methods let other code refresh the buttons,
 * show the overlay and show once-only dialogs that close the screen and reopen the missions list.
 */
package com.prireria.ipvpack.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.prireria.ipvpack.Classes.DBManager;
import com.prireria.ipvpack.Classes.IpvMicromissionBean;
import com.prireria.ipvpack.Classes.MicromissionUtils;
import com.prireria.ipvpack.Classes.Utils;
import com.prireria.ipvpack.Fragments.ViewMicromissionsDetails;
import com.prireria.ipvpack.R;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import es.dmoral.toasty.Toasty;

import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Keeps no copy of the mission pair; the beans live in the fragment and are fetched again on each
 * action, so whatever the fragment holds at click time is what the next request sends.
 */
public class MicromissionsDetailsActivity extends AppCompatActivity {

    private final String TAG = MicromissionsDetailsActivity.class.getSimpleName();

    /**
     * Static, so one client, with its headers and timeouts, is shared by every instance of this
     * activity; the two numbers are the HTTP and HTTPS ports given to the library constructor.
     */
    private static AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

    /**
     * The activity itself, kept so the anonymous response handlers can reach a Context without
     * qualifying this.
     */
    private Context _self;

    /**
     * Opened on the "MY_APP" file in onCreate and read only there, for the user name, token and
     * id.
     */
    private SharedPreferences preferences;

    /**
     * Layout dell'activity
     */
    private LinearLayout backgroundProgressLayout;
    /**
     * Made clickable while loading so that taps on the screen under the overlay are consumed; see
     * showLoadingScreen.
     */
    private RelativeLayout relativeBackgroundLayout;
    private ProgressBar progressBar;

    /** Variabili custom */
    private BottomAppBar bottomAppBar;

    /**
     * All five start hidden in setupBottomAppBar and are opened or closed as one set by
     * toggleFabs; dissociateFab's visibility doubles as the record of whether the set is currently
     * open.
     */
    private FloatingActionButton dissociateFab, launchFab, relaunchFab, forceCompleteFab, changeLocatorFab;

    private DBManager dbManager;

    /**
     * Kept in fields rather than locals because code outside the builder dismisses them later:
     * changeMissionLocator closes the locator dialog and the force-complete request closes the PIN
     * dialog in onStart. Each is rebuilt every time its popup opens.
     */
    private AlertDialog forceCompleteMissionDialog,
            changeDepositLocatorDialog;

    /**
     * Read once in onCreate; an absent key becomes an empty string, so with no stored token the
     * header sent is "Bearer " with nothing after it.
     */
    private String userName, token;
    /**
     * -1 when no id was stored; returned unchanged by getAdUserId.
     */
    private int userId;

    /**
     * Each is set to true by its matching show method and never reset in this class, so each
     * dialog can appear at most once per activity instance.
     */
    private boolean isShowingDialogRevokeMission, isShowingDialogCompleteMission;

    static {
        // A single-thread executor makes the shared client run its requests one after another, so
        // a second button press queues behind the first instead of running in parallel.
        client.setThreadPool(Executors.newSingleThreadExecutor());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied to the static client on every onCreate, so each new instance reapplies the same
        // resource value, used for both the socket timeout and the connect timeout.
        client.setTimeout(getResources().getInteger(R.integer.timeout));
        client.setConnectTimeout(getResources().getInteger(R.integer.timeout));
        setContentView(R.layout.activity_micromissions_details);

        preferences = getSharedPreferences("MY_APP", Context.MODE_PRIVATE);

        // Defaults when a key is absent: empty string for name and token, -1 for the id.
        userName = preferences.getString(getString(R.string.preferences_key_userName), "");
        token = preferences.getString(getString(R.string.preferences_key_token), "");
        userId = preferences.getInt(getString(R.string.preferences_key_userId), -1);

        this._self = this;

        // Created per activity with this context and exposed through getDbManager; the locator
        // popup reads its suggestions from it.
        dbManager = new DBManager(_self);

        // The buttons are wired before the beans reach the fragment; their listeners read the
        // beans only when clicked, which is after setupMicromissionBeans below has run.
        setupBottomAppBar();
        setupInterface();

        Gson gson = new Gson();

        // Each extra is a JSON string of an IpvMicromissionBean; Gson returns null for a null
        // string, so a missing extra hands the fragment a null bean.
        IpvMicromissionBean IpvMicromissionBeanWithdraw = gson.fromJson(getIntent().getStringExtra("withdraw"), IpvMicromissionBean.class);
        IpvMicromissionBean IpvMicromissionBeanDeposit = gson.fromJson(getIntent().getStringExtra("deposit"), IpvMicromissionBean.class);

        // From here on the fragment owns the pair; every action below reads the beans back through
        // getViewMicromissionsDetails.
        getViewMicromissionsDetails().setupMicromissionBeans(IpvMicromissionBeanWithdraw, IpvMicromissionBeanDeposit);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Looks up the three views of the loading overlay used by showLoadingScreen and
     * hideLoadingScreen; they must be found before any request starts, which onCreate ensures.
     */
    private void setupInterface() {
        progressBar = findViewById(R.id.activity_home_progress_bar);
        backgroundProgressLayout = findViewById(R.id.activity_home_background_progress_bar);
        relativeBackgroundLayout = findViewById(R.id.activity_home_background_relative_panel);
    }

    private void setupBottomAppBar() {

        bottomAppBar = findViewById(R.id.activity_micriomissions_list_bottom_app_bar);

        // The bottom bar serves as the support action bar, and its navigation icon simply finishes
        // the activity.
        setSupportActionBar(bottomAppBar);

        bottomAppBar.setNavigationOnClickListener(view -> {
            finish();
        });

        // The title shows the stored user name; with the empty default it shows nothing.
        if (userName != null)
            ((MaterialTextView) findViewById(R.id.activity_micriomissions_list_bottom_app_bar_title)).setText(userName);

        // Every action button starts hidden and is wired to its handler here; which of them become
        // visible is decided later by toggleFabs and updateFabs.
        dissociateFab = findViewById(R.id.dissociate_button);
        dissociateFab.setVisibility(View.GONE);
        dissociateFab.setOnClickListener(view -> {
            this.unassignMissions();
        });

        launchFab = findViewById(R.id.launch_button);
        launchFab.setVisibility(View.GONE);
        launchFab.setOnClickListener(view -> {
            this.launchMission();
        });

        relaunchFab = findViewById(R.id.relaunch_button);
        relaunchFab.setVisibility(View.GONE);
        relaunchFab.setOnClickListener(((view) -> {
            this.relaunchMission();
        }));

        forceCompleteFab = findViewById(R.id.force_complete_button);
        forceCompleteFab.setVisibility(View.GONE);
        forceCompleteFab.setOnClickListener(((view) -> {
            this.showForceCompleteMissionDialog();
        }));

        changeLocatorFab = findViewById(R.id.change_locator_button);
        changeLocatorFab.setVisibility(View.GONE);
        changeLocatorFab.setOnClickListener(((view) -> {
            this.showChangeLocatorPopup();
        }));

        // The toggle button opens or closes the whole set of action buttons at once.
        findViewById(R.id.toggle_fab).setOnClickListener(view -> {
            toggleFabs();
        });
    }

    /**
     * Builds a locator field that suggests entries from the local database plus a checkbox;
     * confirm passes the typed text and the checkbox state to changeMissionLocator, cancel only
     * dismisses.
     */
    private void showChangeLocatorPopup() {
        LayoutInflater inflater = getLayoutInflater();

        View dialogLayout = inflater.inflate(R.layout.dialog_change_mission_locator_toyota, null);

        changeDepositLocatorDialog = new MaterialAlertDialogBuilder(_self)
                .setView(dialogLayout)
                .create();

        // Not cancelable, so back or an outside tap cannot close it; only the cancel button, or
        // changeMissionLocator once its parameters are built, does.
        changeDepositLocatorDialog.setCancelable(false);

        AppCompatAutoCompleteTextView editText = dialogLayout.findViewById(R.id.dialog_change_locator_edittext);

        AppCompatCheckBox checkbox = dialogLayout.findViewById(R.id.checkbox_tmp_not_available);

        // Suggestions are the locators DBManager lists for the warehouse code "06"; the field is
        // free text, so a value not in this list can still be sent.
        List<String> itemList = dbManager.listlocatorByWarehouse("06");

        ArrayAdapter<String> listLocatorAdapter = new ArrayAdapter<>(_self,  android.R.layout.simple_dropdown_item_1line, itemList);

        editText.setAdapter(listLocatorAdapter);

        final Button confirmButton = dialogLayout.findViewById(R.id.dialog_confirm_button);

        confirmButton.setOnClickListener(v -> {

            boolean markActualLocationAsUnavailable = checkbox.isChecked();

            // A null Editable becomes an empty string, so changeMissionLocator always receives a
            // non-null location.
            String newLocation = editText.getText() == null ? "" : editText.getText().toString();

            changeMissionLocator(newLocation, markActualLocationAsUnavailable);
        });

        final Button cancelButton = dialogLayout.findViewById(R.id.dialog_cancel_button);

        cancelButton.setOnClickListener(v -> changeDepositLocatorDialog.dismiss());

        changeDepositLocatorDialog.show();

    }

    /**
     * Sends the withdraw bean with a new locator and the checkbox flag; the dialog closes only
     * after the parameters are built, so a JSON failure leaves it open behind an error toast.
     */
    private void changeMissionLocator(String newLocation, boolean isTmp) {
        JSONObject jsonParams = new JSONObject();

        // Normalised before sending, e.g. " a12 " becomes "A12"; an empty input stays empty and is
        // still sent.
        newLocation = newLocation.trim().toUpperCase();

        IpvMicromissionBean IpvMicromissionBeanWithdraw = getViewMicromissionsDetails().getWithdrawBean();

        try {
            jsonParams.accumulate("istmpunavailable", isTmp);
            jsonParams.accumulate("newlocation", newLocation);
            // Gson.toJson yields a String, so micromissionBean reaches the server as a string
            // field holding JSON, not as a nested object.
            jsonParams.accumulate("micromissionBean", new Gson().toJson(IpvMicromissionBeanWithdraw));
        } catch (Exception e) {
            Toasty.error(_self, "Errore durante la chiamata", Toast.LENGTH_LONG).show();
            Log.e(TAG, "ERROR: " + e.getMessage());
            return;
        }

        changeDepositLocatorDialog.dismiss();

        final StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
        entity.setContentType("application/json");

        // The headers are set on the shared static client right before each post so the request
        // carries the current token; every action method repeats this step.
        client.addHeader("Authorization", "Bearer " + token);
        client.addHeader("Content-Type", "application/json; charset=utf-8");

        String endpoint = Utils.getApiUrl(_self) + "rest/service/ipvp/changedepositmissionlocator";

        // The callbacks frame the request: onStart shows the loading overlay and onFinish hides it
        // whether the call succeeded or failed.
        client.post(_self, endpoint, entity, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                showLoadingScreen();
            }

            @Override
            public void onFinish() {
                hideLoadingScreen();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // The body is decoded with the platform default charset and must be a JSON
                    // object with a "message" field; a null body, non-JSON text or a missing field
                    // ends in the catch and no toast is shown.
                    String stringResponse = new String(responseBody);

                    JSONObject jObject = new JSONObject(stringResponse);
                    Log.e(TAG, jObject.toString());

                    Toasty.info(_self, jObject.getString("message"), Toasty.LENGTH_SHORT).show();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                // Failures split on whether the server sent a body: with one, the server's JSON
                // decides the message; without one, only the default and timeout status codes from
                // resources produce a toast and any other code stays silent.
                if (responseBody != null) {

                    try {
                        final String stringResponse = new String(responseBody);

                        // The body is parsed before the status code is checked, so a non-JSON body
                        // skips every branch below, including the expired-token redirect.
                        JSONObject jObject = new JSONObject(stringResponse);

                        // An expired-token status sends the user to LoginActivity, with flags that
                        // clear the current task so back cannot return here. Otherwise the message
                        // is picked in order: the server's "error" field, then the Throwable's
                        // message if non-empty, then a generic string; e.g. a body {"error":"X"}
                        // with any other status shows X.
                        if (statusCode == _self.getResources().getInteger(R.integer.error_http_expired_token)) {
                            Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                            Intent i = new Intent(_self, LoginActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            _self.startActivity(i);
                        } else if (jObject.has("error")) {
                            Toasty.error(_self, jObject.getString("error"), Toast.LENGTH_LONG).show();
                        } else if (error.getMessage() != null && !error.getMessage().isEmpty())
                            Toasty.error(_self, error.getMessage()).show();
                        else
                            Toasty.info(_self, R.string.activity_login_unknown_toast_error, Toast.LENGTH_LONG).show();


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    try {
                        if (statusCode == _self.getResources().getInteger(R.integer.error_http_default_status_code) ||
                                statusCode == _self.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                            Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Posts the withdraw bean alone as the request body to the unassign endpoint; unlike launch
     * and relaunch, no state check is made here before sending.
     */
    private void unassignMissions() {
        Log.d(TAG, "Unassigning Missions..");

        IpvMicromissionBean IpvMicromissionBeanWithdraw = getViewMicromissionsDetails().getWithdrawBean();

        final StringEntity entity = new StringEntity(new Gson().toJson(IpvMicromissionBeanWithdraw), "UTF-8");
        entity.setContentType("application/json");

        client.addHeader("Authorization", "Bearer " + token);
        client.addHeader("Content-Type", "application/json; charset=utf-8");

        String endpoint = Utils.getApiUrl(_self) + "rest/service/ipvp/unassignmissions";

        // Overlay, toasts and error handling are the same as in changeMissionLocator; nothing on
        // this screen is refreshed from the response, so the buttons change only through
        // updateFabs or toggleFabs.
        client.post(_self, endpoint, entity, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                showLoadingScreen();
            }

            @Override
            public void onFinish() {
                hideLoadingScreen();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String stringResponse = new String(responseBody);

                    JSONObject jObject = new JSONObject(stringResponse);
                    Log.e(TAG, jObject.toString());

                    Toasty.info(_self, jObject.getString("message"), Toasty.LENGTH_SHORT).show();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                if (responseBody != null) {

                    try {
                        final String stringResponse = new String(responseBody);

                        JSONObject jObject = new JSONObject(stringResponse);

                        if (statusCode == _self.getResources().getInteger(R.integer.error_http_expired_token)) {
                            Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                            Intent i = new Intent(_self, LoginActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            _self.startActivity(i);
                        } else if (jObject.has("error")) {
                            Toasty.error(_self, jObject.getString("error"), Toast.LENGTH_LONG).show();
                        } else if (error.getMessage() != null && !error.getMessage().isEmpty())
                            Toasty.error(_self, error.getMessage()).show();
                        else
                            Toasty.info(_self, R.string.activity_login_unknown_toast_error, Toast.LENGTH_LONG).show();


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    try {
                        if (statusCode == _self.getResources().getInteger(R.integer.error_http_default_status_code) ||
                                statusCode == _self.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                            Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Launches only when the withdraw bean is in state "N"; otherwise it logs and returns with no
     * request and no message to the user. The body is the withdraw bean alone.
     */
    private void launchMission() {

        IpvMicromissionBean IpvMicromissionBeanWithdraw = getViewMicromissionsDetails().getWithdrawBean();
        IpvMicromissionBean IpvMicromissionBeanDeposit  = getViewMicromissionsDetails().getDepositBean();

        // equals is called on the state itself, so the withdraw bean's state must be non-null when
        // this runs.
        if (!IpvMicromissionBeanWithdraw.getMim_mission_state().equals("N")) {
            Log.e(TAG, "Missione già avviata! ABORT");
            return;
        }

        final StringEntity entity = new StringEntity(new Gson().toJson(IpvMicromissionBeanWithdraw), "UTF-8");
        entity.setContentType("application/json");

        client.addHeader("Authorization", "Bearer " + token);
        client.addHeader("Content-Type", "application/json; charset=utf-8");

        String endpoint = Utils.getApiUrl(_self) + "rest/service/ipvp/launchmission";

        // chiamata POST al webservice
        client.post(_self, endpoint, entity, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                showLoadingScreen();
            }

            @Override
            public void onFinish() {
                hideLoadingScreen();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String stringResponse = new String(responseBody);

                    JSONObject jObject = new JSONObject(stringResponse);
                    Log.e(TAG, jObject.toString());

                    Toasty.info(_self, jObject.getString("message"), Toasty.LENGTH_SHORT).show();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                if (responseBody != null) {

                    try {
                        final String stringResponse = new String(responseBody);

                        JSONObject jObject = new JSONObject(stringResponse);

                        if (statusCode == _self.getResources().getInteger(R.integer.error_http_expired_token)) {
                            Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                            Intent i = new Intent(_self, LoginActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            _self.startActivity(i);
                        } else if (jObject.has("error")) {
                            Toasty.error(_self, jObject.getString("error"), Toast.LENGTH_LONG).show();
                        } else if (error.getMessage() != null && !error.getMessage().isEmpty())
                            Toasty.error(_self, error.getMessage()).show();
                        else
                            Toasty.info(_self, R.string.activity_login_unknown_toast_error, Toast.LENGTH_LONG).show();


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    try {
                        if (statusCode == _self.getResources().getInteger(R.integer.error_http_default_status_code) ||
                                statusCode == _self.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                            Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Proceeds when at least one of the two beans is in state "E": withdraw "N" with deposit "E"
     * passes, while neither being "E" returns after a log. Even when only the deposit is in state
     * "E", the body sent is the withdraw bean.
     */
    private void relaunchMission() {

        IpvMicromissionBean IpvMicromissionBeanWithdraw = getViewMicromissionsDetails().getWithdrawBean();
        IpvMicromissionBean IpvMicromissionBeanDeposit  = getViewMicromissionsDetails().getDepositBean();

        if (!IpvMicromissionBeanWithdraw.getMim_mission_state().equals("E") && !IpvMicromissionBeanDeposit.getMim_mission_state().equals("E")) {
            Log.e(TAG, "Nessuna micromissione in errore! ABORT");
            return;
        }

        final StringEntity entity = new StringEntity(new Gson().toJson(IpvMicromissionBeanWithdraw), "UTF-8");
        entity.setContentType("application/json");

        client.addHeader("Authorization", "Bearer " + token);
        client.addHeader("Content-Type", "application/json; charset=utf-8");

        String endpoint = Utils.getApiUrl(_self) + "rest/service/ipvp/relaunchmission";

        // Same overlay, toast and error handling as in changeMissionLocator.
        client.post(_self, endpoint, entity, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                showLoadingScreen();
            }

            @Override
            public void onFinish() {
                hideLoadingScreen();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String stringResponse = new String(responseBody);

                    JSONObject jObject = new JSONObject(stringResponse);
                    Log.e(TAG, jObject.toString());

                    Toasty.info(_self, jObject.getString("message"), Toasty.LENGTH_SHORT).show();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                if (responseBody != null) {

                    try {
                        final String stringResponse = new String(responseBody);

                        JSONObject jObject = new JSONObject(stringResponse);

                        if (statusCode == _self.getResources().getInteger(R.integer.error_http_expired_token)) {
                            Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                            Intent i = new Intent(_self, LoginActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            _self.startActivity(i);
                        } else if (jObject.has("error")) {
                            Toasty.error(_self, jObject.getString("error"), Toast.LENGTH_LONG).show();
                        } else if (error.getMessage() != null && !error.getMessage().isEmpty())
                            Toasty.error(_self, error.getMessage()).show();
                        else
                            Toasty.info(_self, R.string.activity_login_unknown_toast_error, Toast.LENGTH_LONG).show();


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    try {
                        if (statusCode == _self.getResources().getInteger(R.integer.error_http_default_status_code) ||
                                statusCode == _self.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                            Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * Asks for a PIN in a non-cancelable dialog that the confirm button leaves open; it closes
     * only on cancel or when the force-complete request starts, so an invalid PIN can be corrected
     * in place.
     */
    private void showForceCompleteMissionDialog() {

        LayoutInflater inflater = getLayoutInflater();

        View dialogLayout = inflater.inflate(R.layout.dialog_force_complete_mission_toyota, null);

        forceCompleteMissionDialog = new MaterialAlertDialogBuilder(_self)
                .setView(dialogLayout)
                .create();

        forceCompleteMissionDialog.setCancelable(false);

        TextInputEditText pinTextInput = dialogLayout.findViewById(R.id.dialog_force_complete_mission_editText);

        final Button confirmButton = dialogLayout.findViewById(R.id.dialog_confirm_button);

        confirmButton.setOnClickListener(v -> {

            // getText is dereferenced directly; checking what was typed is left to
            // forceCompleteMissions.
            String pin = pinTextInput.getText().toString();

            forceCompleteMissions(pin);

        });

        final Button cancelButton = dialogLayout.findViewById(R.id.dialog_cancel_button);

        cancelButton.setOnClickListener(v -> {
            forceCompleteMissionDialog.dismiss();
        });

        forceCompleteMissionDialog.show();
    }

    /**
     * Validates the PIN locally, writes it into the withdraw bean and posts the bean to the
     * force-complete endpoint.
     */
    private void forceCompleteMissions(String pin) {

        if (pin == null || pin.isEmpty()) {
            Toasty.error(this, R.string.dialog_force_complete_mission_empty_pin_error, Toasty.LENGTH_LONG).show();
            return;
        }

        // parseInt serves only as a digits check and its result is discarded; the PIN goes out as
        // the original string, so "0042" passes and is sent as "0042", while "12a" or a value past
        // the int range such as "9999999999" shows the format error. A leading sign such as "-5"
        // also passes.
        try {
            int pinInt = Integer.parseInt(pin);
        } catch (NumberFormatException nfe) {
            Toasty.error(this, R.string.dialog_force_complete_mission_nfe_pin_error, Toasty.LENGTH_LONG).show();
            return;
        }

        IpvMicromissionBean IpvMicromissionBeanWithdraw = getViewMicromissionsDetails().getWithdrawBean();

        // The PIN is set on the bean object the fragment returns, before serialising, so it
        // travels inside the bean JSON rather than as a separate parameter.
        IpvMicromissionBeanWithdraw.setForceCompletePinCode(pin);

        final StringEntity entity = new StringEntity(new Gson().toJson(IpvMicromissionBeanWithdraw), "UTF-8");
        entity.setContentType("application/json");

        client.addHeader("Authorization", "Bearer " + token);
        client.addHeader("Content-Type", "application/json; charset=utf-8");

        String endpoint = Utils.getApiUrl(_self) + "rest/service/ipvp/forcecompletemission";

        // chiamata POST al webservice
        client.post(_self, endpoint, entity, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // The PIN dialog closes only once the request actually starts; isShowing avoids
                // dismissing a dialog that is already closed.
                if (forceCompleteMissionDialog.isShowing())
                    forceCompleteMissionDialog.dismiss();

                showLoadingScreen();
            }

            @Override
            public void onFinish() {
                hideLoadingScreen();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String stringResponse = new String(responseBody);

                    JSONObject jObject = new JSONObject(stringResponse);
                    Log.e(TAG, jObject.toString());

                    Toasty.info(_self, jObject.getString("message"), Toasty.LENGTH_SHORT).show();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Same failure handling as in changeMissionLocator, including the redirect to
            // LoginActivity on an expired token.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                if (responseBody != null) {

                    try {
                        final String stringResponse = new String(responseBody);

                        JSONObject jObject = new JSONObject(stringResponse);

                        if (statusCode == _self.getResources().getInteger(R.integer.error_http_expired_token)) {
                            Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                            Intent i = new Intent(_self, LoginActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            _self.startActivity(i);
                        } else if (jObject.has("error")) {
                            Toasty.error(_self, jObject.getString("error"), Toast.LENGTH_LONG).show();
                        } else if (error.getMessage() != null && !error.getMessage().isEmpty())
                            Toasty.error(_self, error.getMessage()).show();
                        else
                            Toasty.info(_self, R.string.activity_login_unknown_toast_error, Toast.LENGTH_LONG).show();


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    try {
                        if (statusCode == _self.getResources().getInteger(R.integer.error_http_default_status_code) ||
                                statusCode == _self.getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                            Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Opens or closes the action buttons as one set, using dissociateFab's visibility as the
     * current state: closing hides all five, opening shows all five and then narrows three of them
     * by status.
     */
    private void toggleFabs() {

        boolean isShowed = dissociateFab.getVisibility() == View.VISIBLE;

        int visibility = isShowed ? View.GONE : View.VISIBLE;

        dissociateFab.setVisibility(visibility);
        launchFab.setVisibility(visibility);
        relaunchFab.setVisibility(visibility);
        forceCompleteFab.setVisibility(visibility);
        changeLocatorFab.setVisibility(visibility);

        if (!isShowed) {
            // Example: final status "E" on machine "MANUAL" gives launch hidden, relaunch hidden
            // and change-locator shown; status "N" on any other machine shows launch and hides
            // relaunch and change-locator. Dissociate and force-complete stay visible whenever the
            // set is open.
            String finalStatus = MicromissionUtils.getFinalStatus(getViewMicromissionsDetails().getWithdrawBean(), getViewMicromissionsDetails().getDepositBean());

            launchFab.setVisibility(finalStatus.equals("N") && !isManualMachine() ? View.VISIBLE : View.GONE);
            relaunchFab.setVisibility(finalStatus.equals("E") && !isManualMachine() ? View.VISIBLE : View.GONE);
            changeLocatorFab.setVisibility(finalStatus.equals("E") || isManualMachine() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reads the machine from the withdraw bean only; the match is exact and case-sensitive, and a
     * null machine counts as not manual.
     */
    private boolean isManualMachine() {
        String machine = getViewMicromissionsDetails().getWithdrawBean().getMim_machine();
        return machine != null && machine.equals("MANUAL");
    }

    /**
     * Public refresh for when the beans change while the set is open; it does nothing when the set
     * is closed, since the next toggle recomputes visibility from scratch.
     */
    public void updateFabs() {
        boolean isShowed = dissociateFab.getVisibility() == View.VISIBLE;

        if (!isShowed)
            return;

        // The status is computed on the calling thread and only the visibility changes are posted
        // to the UI thread, so this can be called from a background callback. forceCompleteFab is
        // not touched and keeps its current visibility.
        String finalStatus = MicromissionUtils.getFinalStatus(getViewMicromissionsDetails().getWithdrawBean(), getViewMicromissionsDetails().getDepositBean());

        runOnUiThread(() -> {
            dissociateFab.setVisibility(View.VISIBLE);
            launchFab.setVisibility(finalStatus.equals("N") && !isManualMachine() ? View.VISIBLE : View.GONE);
            relaunchFab.setVisibility(finalStatus.equals("E") && !isManualMachine() ? View.VISIBLE : View.GONE);
            changeLocatorFab.setVisibility(finalStatus.equals("E") || isManualMachine() ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Looks the fragment up by id on every call instead of caching it; findFragmentById returns
     * null when no fragment with that id is attached, and every caller here uses the result
     * directly.
     */
    public ViewMicromissionsDetails getViewMicromissionsDetails() {
        return (ViewMicromissionsDetails) getSupportFragmentManager().findFragmentById(R.id.viewMicromissionsDetails);
    }

    /**
     * Making the background panel clickable and focusable lets it absorb touches, so the controls
     * beneath the overlay do not react while a request runs; hideLoadingScreen undoes each step.
     */
    public void showLoadingScreen() {
        relativeBackgroundLayout.setClickable(true);
        relativeBackgroundLayout.setFocusable(true);
        progressBar.setVisibility(View.VISIBLE);
        backgroundProgressLayout.setVisibility(View.VISIBLE);
    }

    public void hideLoadingScreen() {
        relativeBackgroundLayout.setClickable(false);
        relativeBackgroundLayout.setFocusable(false);
        progressBar.setVisibility(View.GONE);
        backgroundProgressLayout.setVisibility(View.GONE);
    }

    /**
     * The id read in onCreate, or -1 when none was stored.
     */
    public int getAdUserId() {
        return userId;
    }

    /**
     * The flag is set before the dialog is posted to the UI thread, so a second call that arrives
     * before the dialog appears still returns early.
     */
    public void showRevokeMissionDialog() {

        if (isShowingDialogRevokeMission) {
            return;
        }

        isShowingDialogRevokeMission = true;

        runOnUiThread(() -> {
            new MaterialAlertDialogBuilder(this)
                    .setTitle("Assegnazione Rimossa!")
                    .setMessage("La missione è stata revocata.\nTornerai alla schermata precedente")
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_generic_confirm, (dialog, which) -> {
                        // Confirming finishes this activity and starts a new
                        // MicromissionsListActivity; the dialog has no other button and cannot be
                        // cancelled, so this is the only way out of it.
                        dialog.dismiss();
                        finish();

                        startActivity(new Intent(this, MicromissionsListActivity.class));
                    })
                    .create()
                    .show();
        });

    }

    /**
     * Same once-only guard and exit path as showRevokeMissionDialog, with its own flag and the
     * completion message.
     */
    public void showCompleteMissionDialog() {
        if (isShowingDialogCompleteMission) {
            return;
        }

        isShowingDialogCompleteMission = true;

        runOnUiThread(() -> {
            new MaterialAlertDialogBuilder(this)
                    .setTitle("Missione Completata!")
                    .setMessage("La missione è stata completata con successo.\nTornerai alla schermata precedente")
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_generic_confirm, (dialog, which) -> {
                        dialog.dismiss();
                        finish();

                        startActivity(new Intent(this, MicromissionsListActivity.class));
                    })
                    .create()
                    .show();
        });

    }

    /**
     * Gives other components the DBManager created in onCreate; it is null before onCreate runs.
     */
    public DBManager getDbManager() {
        return dbManager;
    }
}
