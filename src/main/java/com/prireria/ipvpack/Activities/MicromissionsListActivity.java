/*
 * Shows the unassigned micromissions fetched from the REST service and lets the operator create a
 * new mission or assign a listed one to a machine. onCreate reads the login data from shared
 * preferences, builds the bottom bar and the loading overlay, then requests the unassigned list
 * and passes it to the list fragment. The floating button first downloads the products held in
 * UDCs into the local database and only then opens the new-mission dialog. That dialog's widgets
 * write into the actual* fields, which createNewMission validates and posts. A hardware scanner is
 * claimed in onResume and released in onPause, and its scans fill the UDC field only while the
 * new-mission dialog is open. Every request goes through one static client whose single-thread
 * executor runs requests one after another, and each request shows the loading overlay until it
 * finishes.
 */
package com.prireria.ipvpack.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.prireria.ipvpack.Classes.DBManager;
import com.prireria.ipvpack.Classes.IpvMicromissionBean;
import com.prireria.ipvpack.Classes.MicromissionUtils;
import com.prireria.ipvpack.Classes.ProductBean;
import com.prireria.ipvpack.Classes.Utils;
import com.prireria.ipvpack.Fragments.ViewMicromissionsList;
import com.prireria.ipvpack.R;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MicromissionsListActivity extends AppCompatActivity {
    /**
     * Action the scanner service is asked to use for its data broadcasts; claimScanner sends it
     * and the receiver filters on it, so both must use the same string.
     */
    private static final String ACTION_BARCODE_DATA = "com.honeywell.sample.action.BARCODE_DATA";
    private static final String EXTRA_PROFILE = "com.honeywell.aidc.extra.EXTRA_PROFILE";
    private static final String EXTRA_PROPERTIES = "com.honeywell.aidc.extra.EXTRA_PROPERTIES";
    private static final String ACTION_CLAIM_SCANNER = "com.honeywell.aidc.action.ACTION_CLAIM_SCANNER";
    private static final String EXTRA_SCANNER = "com.honeywell.aidc.extra.EXTRA_SCANNER";
    private static final String ACTION_RELEASE_SCANNER = "com.honeywell.aidc.action.ACTION_RELEASE_SCANNER";
    private final String TAG = MicromissionsListActivity.class.getSimpleName();
    private Context _self;


    private DBManager myDb;


    private SharedPreferences preferences;

    private BottomAppBar bottomAppBar;
    private ProgressBar progressBar;
    private LinearLayout backgroundProgressLayout;
    private RelativeLayout relativeBackgroundLayout;

    private String token;
    private String userName;
    private int userId;

    /**
     * Static, so every instance of this activity shares one client together with its timeouts and
     * default headers; the arguments keep the library's default handling of missing responses and
     * use ports 80 and 443 for HTTP and HTTPS.
     */
    private static AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
    /**
     * Read by the barcode receiver: scans are applied to the UDC field only while this flag is
     * true.
     */
    private boolean isNewMissionPopupOpen;
    private boolean isAssignMissionPopupOpen;
    private AlertDialog newMissionDialog;
    /**
     * Fields named actual* hold the choices in the open new-mission dialog. The dialog's listeners
     * and the scanner write them, and createNewMission reads them when the user confirms.
     */
    private String actualUdcScan;
    private boolean actualIsWithdrawType;
    private String actualMachine;
    private Integer actualPriority;
    private BroadcastReceiver barcodeDataReceiver;
    /**
     * Kept as a field so the barcode receiver, which lives outside the dialog code, can write a
     * scanned UDC into the dialog's text box.
     */
    private TextInputEditText udcText;
    private AlertDialog assignMissionDialog;

    static {
        // With a single worker thread, requests started close together, such as the list load and
        // a mission post, run strictly one after the other.
        client.setThreadPool(Executors.newSingleThreadExecutor());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The timeouts are set again on the shared static client each time the activity is
        // created; the value comes from a resource.
        client.setTimeout(getResources().getInteger(R.integer.timeout));
        client.setConnectTimeout(getResources().getInteger(R.integer.timeout));
        setContentView(R.layout.activity_micromissions_list);

        // Missing keys default to an empty name and token and a user id of -1, so the later calls
        // still run but send an empty bearer token.
        preferences = getSharedPreferences("MY_APP", MODE_PRIVATE);
        userName = preferences.getString(getString(R.string.preferences_key_userName), "");
        token = preferences.getString(getString(R.string.preferences_key_token), "");
        userId = preferences.getInt(getString(R.string.preferences_key_userId), -1);

        _self = this;
        myDb = new DBManager(_self);

        // The order matters: the receiver must exist before onResume registers it, the bottom bar
        // reads userName loaded above, and setupInterface must bind the overlay views before
        // loadMicromissions shows them from its onStart callback.
        initializeBarcodeReceiver();
        setupBottomAppBar();
        setupInterface();
        loadMicromissions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps the pair balanced, so scans reach
        // the activity only while it is in the foreground.
        registerReceiver(barcodeDataReceiver, new IntentFilter(ACTION_BARCODE_DATA));
        claimScanner();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering a receiver that is not registered throws, which is why this stays paired
        // with the registration in onResume.
        unregisterReceiver(barcodeDataReceiver);
        releaseScanner();
    }

    // region Create New Mission
    private void showNewMissionDialog() {
        // The previous choices are cleared so a second dialog does not submit the UDC, priority or
        // machine from the last one. Any dialog still open is dismissed before a new one is built.
        actualUdcScan = null;
        actualPriority = null;
        actualMachine = null;

        if (newMissionDialog != null) {
            newMissionDialog.dismiss();
        }

        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_new_mission_toyota, null);
        newMissionDialog = new MaterialAlertDialogBuilder(_self).setView(dialogLayout).create();
        newMissionDialog.setCancelable(false);

        udcText = dialogLayout.findViewById(R.id.dialog_new_mission_editText_udc);
        // Every edit, whether typed, picked from the search list or set by a scan, passes through
        // this watcher, so actualUdcScan always mirrors the box's text.
        udcText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                Log.d(TAG, "Text changed: " + charSequence);
                actualUdcScan = charSequence.toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        AppCompatImageButton udcSearchButton = dialogLayout.findViewById(R.id.imageButtonSearchUdc);
        udcSearchButton.setOnClickListener(view -> {
            // The search list reads from the local database, which loadProductsInUDC has just
            // synced before opening this dialog.
            View udcSearchDialogLayout = getLayoutInflater().inflate(R.layout.dialog_find_udc, null);
            AlertDialog dialogUdc = new MaterialAlertDialogBuilder(_self).setView(udcSearchDialogLayout).create();
            dialogUdc.setCancelable(false);

            List<ProductBean> products = myDb.listProductsInUdc();

            List<String> productsNameList = new ArrayList();
            for (ProductBean product : products) {
                // Each row starts with the UDC id. For example, udcId 1234, description "Bolt",
                // lot "L7", quantity 3.5 and location "A1" give "1234 - Bolt - L7 - 3.50 - A1".
                String name = String.format("%s - %s - %s - %.2f - %s", (product.getUdcId() + ""), product.getDescription(), product.getLot(), product.getQtyonhand(), product.getLocation());
                productsNameList.add(name);
            }

            AutoCompleteTextView myDialogAutoCompleteTextView = udcSearchDialogLayout.findViewById(R.id.dialog_find_udc_autocompletetextview);
            myDialogAutoCompleteTextView.setAdapter(new ArrayAdapter(this._self, R.layout.simple_dropdown_item_multiple_lines, R.id.textview, productsNameList));
            myDialogAutoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Log.d(TAG, "Selected index: " + i);
                    String selectedNameProduct = (String) adapterView.getItemAtPosition(i);
                    Log.d(TAG, "Item: " + selectedNameProduct);
                    String udc = "";

                    // Only the first " - " separated token is used, so the example row yields
                    // "1234" even if a later field contains the separator.
                    String[] splittedString = selectedNameProduct.split(" - ");
                    if (splittedString.length > 0) {
                        udc = splittedString[0].trim();
                    }

                    // Setting the text fires the watcher above, which updates actualUdcScan; the
                    // search dialog then closes and returns to the new-mission dialog.
                    udcText.setText(udc);
                    dialogUdc.dismiss();
                }
            });

            Button myDialogCancelButton = udcSearchDialogLayout.findViewById(R.id.dialog_find_udc_cancel_button);
            myDialogCancelButton.setOnClickListener(vv -> dialogUdc.dismiss());

            dialogUdc.show();
        });

        RadioButton withdrawType = dialogLayout.findViewById(R.id.radioButtonWithdraw);
        // The withdraw radio starts checked and the flag is set to match, because the change
        // listener does not fire for this initial state.
        withdrawType.setChecked(true);
        actualIsWithdrawType = true;
        // Only this button's state is tracked: unchecking it, by picking the other option in its
        // group, sets the flag to false.
        withdrawType.setOnCheckedChangeListener((compoundButton, isChecked) -> actualIsWithdrawType = (isChecked));

        Spinner prioritySpinner = dialogLayout.findViewById(R.id.dialog_new_mission_spinner_priority);
        List<String> priorities = new ArrayList<>();
        // The spinner labels come from string resource ids in list order, so position i in the
        // spinner matches index i for getPriorityByIndex.
        for (int priorityId : MicromissionUtils.getPriorityListIds())
            priorities.add(getResources().getString(priorityId));
        ArrayAdapter<String> dataAdapter = new ArrayAdapter(_self, R.layout.spinner_item, priorities);
        prioritySpinner.setAdapter(dataAdapter);
        prioritySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int i, long lng) {
                int selectedIndex = prioritySpinner.getSelectedItemPosition();
                actualPriority = MicromissionUtils.getPriorityByIndex(selectedIndex);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                Toasty.error(_self, (_self.getString(R.string.priority_mandatory)), Toast.LENGTH_SHORT).show();
                return;
            }
        });
        // This preselects the second priority. The selection listener then stores the matching
        // value in actualPriority, so the user gets a default without touching the spinner.
        prioritySpinner.setSelection(1);

        Spinner machineSpinner = dialogLayout.findViewById(R.id.dialog_new_mission_spinner_machine);
        // The list is final so the listener can turn the selected position straight into the
        // machine string.
        final List<String> machineList = MicromissionUtils.getMachineList();
        ArrayAdapter<String> machineDataAdapter = new ArrayAdapter(_self, R.layout.spinner_item, machineList);
        machineSpinner.setAdapter(machineDataAdapter);
        machineSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int i, long lng) {
                int selectedIndex = machineSpinner.getSelectedItemPosition();
                actualMachine = machineList.get(selectedIndex);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                Toasty.error(_self, (_self.getString(R.string.machine_toyota_mandatory)), Toast.LENGTH_SHORT).show();
                return;
            }
        });
        // Preselecting the first machine makes the listener fill actualMachine, so the machine
        // check in createNewMission passes unless the machine list is empty.
        machineSpinner.setSelection(0);

        Button cancelButton = dialogLayout.findViewById(R.id.dialog_cancel_button);
        cancelButton.setOnClickListener(view -> dismissNewMissionDialog());

        Button confirmButton = dialogLayout.findViewById(R.id.dialog_confirm_button);
        // Confirming does not close the dialog by itself; createNewMission closes it only after
        // its checks pass, so a rejected input leaves the dialog open for correction.
        confirmButton.setOnClickListener(view -> createNewMission());

        newMissionDialog.show();
        // Set after show so the barcode receiver starts filling the UDC field only once the dialog
        // is visible.
        isNewMissionPopupOpen = true;
    }

    private void dismissNewMissionDialog() {
        // Clearing the flag stops later scans from being written into a dialog that is no longer
        // shown.
        newMissionDialog.dismiss();
        isNewMissionPopupOpen = false;
    }

    private void createNewMission() {

        // The checks run in order: UDC present, then machine present, then UDC numeric. Each
        // failure shows a toast and returns.
        if (actualUdcScan == null || actualUdcScan.trim().isEmpty()) {
            Toasty.error(_self, R.string.udc_mandatory, Toast.LENGTH_LONG).show();
            return ;
        }

        if (actualMachine == null || actualMachine.isEmpty()) {
            Toasty.error(_self, R.string.machine_toyota_mandatory, Toast.LENGTH_LONG).show();
            return ;
        }

        int udcId;
        try {
            // The UDC must parse as a whole int. For example, "00123" becomes 123, while "12a" or
            // a value beyond the int range shows the number-format toast.
            udcId = Integer.parseInt(actualUdcScan);
        } catch (NumberFormatException nfe) {
            Toasty.error(_self, R.string.udc_number_format_exception, Toast.LENGTH_LONG).show();
            return;
        }

        // The request body holds the numeric UDC, the withdraw flag, the priority and the machine;
        // any JSONException is rethrown unchecked.
        JSONObject micromissionJSONObject = new JSONObject();
        try {
            micromissionJSONObject.put("udcId", udcId);
            micromissionJSONObject.put("withdrawType", actualIsWithdrawType);
            micromissionJSONObject.put("priority", actualPriority);
            micromissionJSONObject.put("machine", actualMachine);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // The dialog closes before the request starts, so the loading overlay it triggers is not
        // hidden behind the dialog.
        dismissNewMissionDialog();

        StringEntity entity = new StringEntity(micromissionJSONObject.toString(), "UTF-8");
        entity.setContentType("application/json");
        // Headers are added on the shared client itself rather than on this single request, so
        // they also stay in place for the client's later calls.
        client.addHeader("Authorization", "Bearer " + token);
        client.addHeader("Content-Type", "application/json; charset=utf-8");
        client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/newmissiontoyota", entity, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                showLoadingScreen();
            }

            @Override
            public void onFinish() {
                hideLoadingScreen();
            }

            // The message field of the server's JSON reply is shown as a toast. A body that is not
            // JSON, or has no message, is only logged through the catch.
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] res) {
                try {
                    String response = new String(res);
                    JSONObject jsonObj = new JSONObject(response);
                    Log.e(TAG, jsonObj.toString());
                    Toasty.info(_self, jsonObj.getString("message"), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                try {
                    if (errorResponse != null) {
                        String response = new String(errorResponse);
                        JSONObject jsonObject = new JSONObject(response);
                        // When a body is present, an expired-token status sends the user to the
                        // login screen with a cleared task. Otherwise the server's error field,
                        // then the exception message, then a generic text is shown. A body that
                        // does not parse as JSON falls to the catch, which shows nothing.
                        if (statusCode == _self.getResources().getInteger(R.integer.error_http_expired_token)) {
                            Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(_self, LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            _self.startActivity(intent);
                        }//Errore
                        else if (jsonObject.has("error")) {
                            Toasty.error(_self, jsonObject.getString("error"), Toast.LENGTH_LONG).show();
                        } else if (e.getMessage() != null && !e.getMessage().isEmpty())
                            Toasty.error(_self, e.getMessage()).show();
                        else
                            Toasty.info(_self, R.string.activity_login_unknown_toast_error, Toast.LENGTH_LONG).show();

                    } else if (statusCode == _self.getResources().getInteger(R.integer.error_http_default_status_code) || (statusCode == _self.getResources().getInteger(R.integer.error_http_timeout_status_code))) {
                        // With no body, only the statuses configured as default or timeout produce
                        // a toast; other bodyless failures pass silently.
                        Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
    }
    // endregion

    public void showConfirmAssignMission(IpvMicromissionBean selectedMicromission) {
        // An earlier assign dialog is dismissed first so two confirm buttons can never act on
        // different missions at once.
        if (assignMissionDialog != null) {
            assignMissionDialog.dismiss();
        }

        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_assign_mission_toyota, null);
        assignMissionDialog = new MaterialAlertDialogBuilder(_self).setView(dialogLayout).create();

        // This reuses the actualMachine field that the new-mission dialog also writes, so
        // whichever spinner fired last decides the value used on confirm.
        Spinner machineSpinner = dialogLayout.findViewById(R.id.dialog_assign_mission_spinner_machine);
        final List<String> machineList = MicromissionUtils.getMachineList();
        ArrayAdapter<String> machineDataAdapter = new ArrayAdapter(_self, R.layout.spinner_item, machineList);
        machineSpinner.setAdapter(machineDataAdapter);
        machineSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int i, long lng) {
                int selectedIndex = machineSpinner.getSelectedItemPosition();
                actualMachine = machineList.get(selectedIndex);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                Toasty.error(_self, (_self.getString(R.string.machine_toyota_mandatory)), Toast.LENGTH_SHORT).show();
                return;
            }
        });
        // Selecting index 0 makes the listener fill actualMachine before the user can press
        // confirm.
        machineSpinner.setSelection(0);

        Button cancelButton = dialogLayout.findViewById(R.id.dialog_cancel_button);
        cancelButton.setOnClickListener(view -> dismissAssignMissionDialog());

        Button confirmButton = dialogLayout.findViewById(R.id.dialog_confirm_button);
        confirmButton.setOnClickListener(view -> {
            dismissAssignMissionDialog();
            // The machine is written into the bean the caller passed in, so the caller's object is
            // changed as well as sent.
            selectedMicromission.setMim_machine(actualMachine);
            assignMissions(selectedMicromission);
        });

        assignMissionDialog.show();
        isAssignMissionPopupOpen = true;
    }

    private void dismissAssignMissionDialog() {
        assignMissionDialog.dismiss();
        isAssignMissionPopupOpen = false;
    }

    private void assignMissions(IpvMicromissionBean takeMicromission) {

        // The whole bean, including the machine just set, is serialized by Gson and posted as-is,
        // so the field names on the wire follow the bean's field names.
        Log.d(TAG, "Taken Micromission: " + takeMicromission.getIpv_micromission_id());

        Gson gson = new Gson();
        String micromissionJSON = gson.toJson(takeMicromission);

        StringEntity entity = new StringEntity(micromissionJSON, "UTF-8");
        entity.setContentType("application/json");
        client.addHeader("Authorization", "Bearer " + token);
        client.addHeader("Content-Type", "application/json; charset=utf-8");
        // This reply and error handling matches createNewMission; neither path reloads the mission
        // list after a successful assignment.
        client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/assignmissions", entity, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                showLoadingScreen();
            }

            @Override
            public void onFinish() {
                hideLoadingScreen();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] res) {
                try {
                    String response = new String(res);
                    JSONObject jsonObj = new JSONObject(response);
                    Log.e(TAG, jsonObj.toString());
                    Toasty.info(_self, jsonObj.getString("message"), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                try {
                    if (errorResponse != null) {
                        String response = new String(errorResponse);
                        JSONObject jsonObject = new JSONObject(response);
                        if (statusCode == _self.getResources().getInteger(R.integer.error_http_expired_token)) {
                            Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(_self, LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            _self.startActivity(intent);
                        }//Errore
                        else if (jsonObject.has("error")) {
                            Toasty.error(_self, jsonObject.getString("error"), Toast.LENGTH_LONG).show();
                        } else if (e.getMessage() != null && !e.getMessage().isEmpty())
                            Toasty.error(_self, e.getMessage()).show();
                        else
                            Toasty.info(_self, R.string.activity_login_unknown_toast_error, Toast.LENGTH_LONG).show();

                    } else if (statusCode == _self.getResources().getInteger(R.integer.error_http_default_status_code) || (statusCode == _self.getResources().getInteger(R.integer.error_http_timeout_status_code))) {
                        Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    // region Barcode Readers
    /***
     * Claim the barcode scanning service and route scan data to ACTION_BARCODE_DATA
     */
    private void claimScanner() {
        Bundle properties = new Bundle();
        // These properties ask the scanner service to deliver each read as a broadcast intent with
        // the ACTION_BARCODE_DATA action, which the receiver registered in onResume listens for.
        properties.putBoolean("DPR_DATA_INTENT", true);
        properties.putString("DPR_DATA_INTENT_ACTION", ACTION_BARCODE_DATA);
        // The intent is sent only to the scanner service's package; the scanner name and profile
        // are passed to that service as given.
        sendBroadcast(new Intent(ACTION_CLAIM_SCANNER)
                // Intermec
                .setPackage("com.intermec.datacollectionservice")
                .putExtra(EXTRA_SCANNER, "dcs.scanner.imager")
                .putExtra(EXTRA_PROFILE, "MyProfile1")
                .putExtra(EXTRA_PROPERTIES, properties));
    }

    /***
     * Release connection to barcode scanning service
     */
    private void releaseScanner() {
        // Sent from onPause so another app can claim the scanner while this activity is in the
        // background.
        sendBroadcast(new Intent(ACTION_RELEASE_SCANNER)
                // Intermec
                .setPackage("com.intermec.datacollectionservice")
        );
    }

    /**
     * 1D/2D barcode receiver for intent
     */
    private void initializeBarcodeReceiver() {
        barcodeDataReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action is checked even though the filter only admits this action, so other
                // intents passed to onReceive are ignored.
                if (ACTION_BARCODE_DATA.equals(intent.getAction())) {
                    int version = intent.getIntExtra("version", 0);
                    // Intents with a missing version extra read as 0 and are ignored; only version
                    // 1 or higher carries the data extra read below.
                    if (version >= 1) {
                        String barcodeReceived = intent.getStringExtra("data");
                        String scanType = Utils.getScanType(barcodeReceived);

                        // Scans that arrive while the new-mission dialog is closed are dropped
                        // without any message.
                        if (isNewMissionPopupOpen) {
                            // Utils.getScanType sorts the barcode; only a UDC scan is accepted,
                            // and every other type, including a null result, shows the
                            // invalid-barcode toast.
                            if (scanType != null && scanType.equalsIgnoreCase(Utils.UDC_SCAN)) {
                                // The extracted id is stored directly, and writing it to udcText
                                // also fires the text watcher, which stores the same value again.
                                actualUdcScan = Utils.getUdcIdFromScan(barcodeReceived);
                                if (udcText != null) {
                                    udcText.setText(actualUdcScan);
                                }

                            } else {
                                Toasty.error(_self, R.string.invalid_barcode_qrcode).show();
                            }
                        }
                    }
                }
            }
        };
    }
    // endregion

    // region Interface Setup
    private void setupInterface() {
        // These three views back showLoadingScreen and hideLoadingScreen, so this must run before
        // any request starts.
        progressBar = findViewById(R.id.activity_home_progress_bar);
        backgroundProgressLayout = findViewById(R.id.activity_home_background_progress_bar);
        relativeBackgroundLayout = findViewById(R.id.activity_home_background_relative_panel);
    }

    private void setupBottomAppBar() {
        bottomAppBar = findViewById(R.id.activity_micriomissions_list_bottom_app_bar);
        // The bottom bar acts as the action bar, so its navigation button closes this activity.
        setSupportActionBar(bottomAppBar);
        bottomAppBar.setNavigationOnClickListener(view -> finish());

        View fab = findViewById(R.id.activity_micriomissions_list_bottom_app_bar_fab);
        // The button does not open the dialog at once: it first refreshes the UDC products, and
        // the dialog opens only if that request and the local sync succeed.
        fab.setOnClickListener(view -> {
            loadProductsInUDC();
        });

        // The preference default is an empty string, never null, so the title is always set,
        // possibly to empty text.
        if (userName != null) {
            MaterialTextView centerTitle = findViewById(R.id.activity_micriomissions_list_bottom_app_bar_title);
            centerTitle.setText(userName);
        }
    }

    public ViewMicromissionsList getViewMicromissionsList() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Looks up the fragment declared in the layout under this id; the cast assumes the
        // fragment there is a ViewMicromissionsList.
        return (ViewMicromissionsList) fragmentManager.findFragmentById(R.id.viewMicromissionsList);
    }
    // endregion

    // region Load Data
    public void showLoadingScreen() {
        // Disable all components in background
        relativeBackgroundLayout.setClickable(true);
        // Making the background panel clickable and focusable lets it take the touches meant for
        // the controls behind the overlay while a request runs.
        relativeBackgroundLayout.setFocusable(true);

        // Show loading screen
        progressBar.setVisibility(View.VISIBLE);
        // Each request calls this from onStart and hideLoadingScreen from onFinish, so the overlay
        // covers the whole request whether it succeeds or fails.
        backgroundProgressLayout.setVisibility(View.VISIBLE);
    }

    public void hideLoadingScreen() {
        // Enable all components in background
        relativeBackgroundLayout.setClickable(false);
        // This reverses showLoadingScreen; because there is no counter, the first finishing
        // request hides the overlay even if another is still queued.
        relativeBackgroundLayout.setFocusable(false);

        // Hide loading screen
        progressBar.setVisibility(View.GONE);
        // GONE rather than INVISIBLE, so the overlay also stops taking space in the layout.
        backgroundProgressLayout.setVisibility(View.GONE);

    }

    /**
     * Called once from onCreate; the list is not refreshed on resume or after a mission is created
     * or assigned.
     */
    private void loadMicromissions() {
        // The bearer token is the one read in onCreate; an empty string means no stored login.
        client.addHeader("Authorization", "Bearer " + token);
        client.addHeader("Content-Type", "application/json; charset=utf-8");
        client.get(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/unassignedmicromissions", new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                showLoadingScreen();
            }

            @Override
            public void onFinish() {
                hideLoadingScreen();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    Gson gson = new Gson();
                    String res = new String(response);
                    Log.d(TAG, "Response: " + res);
                    // The reply must be a top-level JSON array. Each element is turned back into
                    // text and parsed by Gson, so an empty array passes an empty list to the
                    // fragment.
                    JSONArray jsonArray = new JSONArray(res);

                    List<IpvMicromissionBean> micromissions = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        micromissions.add(gson.fromJson(jsonArray.get(i).toString(), IpvMicromissionBean.class));
                    }

                    // The fragment gets the database handle along with the list.
                    getViewMicromissionsList().setupList(micromissions, myDb);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toasty.error(_self, R.string.activity_login_empty_response_toast_error, Toast.LENGTH_LONG).show();
                }
            }

            // Unlike the mission posts, an expired token here also removes the stored token before
            // going to login, and any other failure with a body shows only the exception message.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                try {
                    if (errorResponse != null) {
                        String response = new String(errorResponse);
                        Log.e(TAG, "onFailure status: " + statusCode + " body: " + response);
                        if (statusCode == getResources().getInteger(R.integer.error_http_expired_token)) {

                            Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                            // apply() writes the removal in the background, so the login screen
                            // that opens next already sees no token in memory.
                            preferences.edit().remove(getString(R.string.preferences_key_token)).apply();
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else
                            Toasty.error(_self, e.getMessage()).show();
                    } else if (statusCode == getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                        Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * The sync into the local database must finish before the dialog opens, because the dialog's
     * UDC search reads only from that database.
     */
    private void loadProductsInUDC() {
        client.addHeader("Authorization", "Bearer " + token);
        client.addHeader("Content-Type", "application/json; charset=utf-8");
        client.get(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/loadproductsinudc", new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                showLoadingScreen();
            }

            @Override
            public void onFinish() {
                hideLoadingScreen();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    Gson gson = new Gson();
                    String res = new String(response);
                    Log.d(TAG, "Response: " + res);
                    JSONArray jsonArray = new JSONArray(res);

                    List<ProductBean> products = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        products.add(gson.fromJson(jsonArray.get(i).toString(), ProductBean.class));
                    }

                    // A false result from the database sync is turned into an exception, so the
                    // same catch handles it and shows the error toast, and the dialog does not
                    // open.
                    boolean updated = myDb.syncAllProductsInUDC(products);
                    if (!updated)
                        throw new Exception("Errore recupero informazioni prodotti nelle UdC");

                    // This runs on the thread that delivers the library's callbacks, which is the
                    // main thread here because the handler was created there.
                    showNewMissionDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toasty.error(_self, R.string.activity_login_empty_response_toast_error, Toast.LENGTH_LONG).show();
                }
            }

            // This failure handling matches loadMicromissions: an expired token clears the stored
            // token and returns to login.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                try {
                    if (errorResponse != null) {
                        String response = new String(errorResponse);
                        Log.e(TAG, "onFailure status: " + statusCode + " body: " + response);
                        if (statusCode == getResources().getInteger(R.integer.error_http_expired_token)) {

                            Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                            preferences.edit().remove(getString(R.string.preferences_key_token)).apply();
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else
                            Toasty.error(_self, e.getMessage()).show();
                    } else if (statusCode == getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == getResources().getInteger(R.integer.error_http_timeout_status_code)) {
                        Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
    }
    // endregion

    public int getAdUserId() {
        // Returns the id stored at login, or -1 when the preference was never written.
        return userId;
    }

    // region DettagliMissioniActivity
    public void startMicromissionsDetailsActivity(IpvMicromissionBean withdrawMicromission, IpvMicromissionBean depositMicromission) {
        // Both beans go to the details screen as JSON text under the "withdraw" and "deposit"
        // keys, so the receiving activity must read those exact keys and parse them back.
        Gson gson = new Gson();

        Intent intent = new Intent(this, MicromissionsDetailsActivity.class);
        intent.putExtra("withdraw", gson.toJson(withdrawMicromission));
        intent.putExtra("deposit", gson.toJson(depositMicromission));
        startActivity(intent);
        // Finishing removes this list from the back stack, so returning from the details screen
        // does not land on an old copy of the list.
        finish();
    }
    // endregion
}
