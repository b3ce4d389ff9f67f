/*
 * Static helpers shared by the app's activities: they classify and split scanned strings, attach a
 * date picker to a text field, and build the lookup and UDC dialogs whose input is POSTed as JSON
 * to paths under the configured API url. Each dialog method inflates a layout, wires its buttons,
 * shows the dialog and returns its input fields to the caller. A submit goes to a call or retrieve
 * method that puts a Bearer header on the caller's AsyncHttpClient and shows the caller's progress
 * overlay while the request runs. The result appears as a second dialog, a toast, or a new
 * activity. The static myDB is created only by getApiUrl, so getScanType and getFinalLocatorName
 * need getApiUrl to have run at least once. Closing most dialogs notifies the context when it
 * implements IDialogLocationCallback or IDialogProductCallback.
 */
package com.prireria.ipvpack.Classes;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageButton;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.prireria.ipvpack.Activities.LoginActivity;
import com.prireria.ipvpack.Activities.ManageUdcActivity;
import com.prireria.ipvpack.R;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import es.dmoral.toasty.Toasty;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility class which contains various methods useful for all activities.
 */
public class Utils {

    /**
     * Log tag used when failure bodies, responses and result objects are written to the log.
     */
    public static String TAG = "Utils";

    /**
     * String values for the picking types; these three are final, unlike the scan-type values
     * below.
     */
    public final static String PICKING_TYPE_PREDEF_QTY = "PREDEF_QTY";
    public final static String PICKING_TYPE_ENTIRE_LOT = "ENTIRE_LOT";
    public final static String PICKING_TYPE_FREE_QTY = "FREE_QTY";

    /**
     * Values returned by getScanType. They are non-final statics, so assigning a new value here
     * would change what getScanType returns and what callers compare against.
     */
    public static String UBICAZIONE_SCAN = "UBICAZIONE_SCAN";
    public static String PRODOTTO_SCAN = "PRODOTTO_SCAN";
    public static String UDC_SCAN = "UDC_SCAN";


    /**
     * Local database handle shared by all the static methods. It stays null until getApiUrl first
     * runs. getScanType and getFinalLocatorName dereference it directly.
     */
    private static DBManager myDB;

    /**
     * Returns the web service url, initialising the local database on first call.
     *
     * @param ctx current activivty context.
     * @return a static url defined in strings.xml file.
     */
    public static String getApiUrl(Context ctx) {

        // Lazy setup: the context of the first caller builds the DBManager, and later calls reuse
        // that instance whatever context they pass.
        if (myDB == null) {
            myDB = new DBManager(ctx);
        }
        // Callers append paths such as "rest/service/ipvp/verifyLocation" directly to this string,
        // so the resource value must end with a slash to form a valid url.
        return ctx.getString(R.string.api_url);
    }

    /**
     * Static method used for inflating a calendar dialog to set a date for a textinputeditext field.
     *
     * @param textInputDatePicker textinputedittext holding a date.
     * @param ctx                 current activity context.
     */
    public static void setDatePicker(final TextInputEditText textInputDatePicker, final Context ctx) {
        // Receives the chosen date and writes it to the field as text. The month arrives
        // zero-based from the picker, which is the convention Calendar.set expects, so it is
        // passed through without adjustment.
        DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {

                Calendar c = Calendar.getInstance();
                c.set(year, month, day);
                String myFormat = "dd/MM/yyyy";
                // The pattern produces two-digit day and month and a four-digit year separated by
                // slashes. checkDateFormat can validate this same pattern later.
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
                String finalDate = sdf.format(c.getTime());
                textInputDatePicker.setText(finalDate);
            }
        };

        // Opens the picker only when a touch is released over the field's right-hand compound
        // drawable. Every other touch returns false, so the field still handles focus and typing
        // normally.
        textInputDatePicker.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // getCompoundDrawables returns left, top, right, bottom, so index 2 is the right
                // drawable. The field needs one set for the hit test below to work.
                final int DRAWABLE_RIGHT = 2;

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The tap counts when it lands within the icon's width of the field's right
                    // edge. For example, with a right edge of 800 and an icon 48 wide, a release
                    // at x 752 or more opens the picker.
                    if (event.getRawX() >= (textInputDatePicker.getRight() - textInputDatePicker.getCompoundDrawables()[DRAWABLE_RIGHT].getBounds().width())) {

                        // Sets the process-wide default locale to the app configuration's locale
                        // before the dialog is built. The picker's month and day names follow that
                        // locale, and so does every later SimpleDateFormat built without a locale.
                        Locale.setDefault(ctx.getResources().getConfiguration().locale);
                        // The picker always opens on the current date, not on any date already
                        // typed into the field.
                        final Calendar c = Calendar.getInstance();
                        int year = c.get(Calendar.YEAR);
                        int month = c.get(Calendar.MONTH);
                        int day = c.get(Calendar.DAY_OF_MONTH);

                        DatePickerDialog datePickerDialog = new DatePickerDialog(ctx, android.R.style.Theme_Holo_Light_Dialog_MinWidth, mDateSetListener, year, month, day);
                        // A transparent window background lets the Holo dialog theme draw without
                        // the default framed background.
                        datePickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                        // AlertDialog creates its buttons only when shown, so getButton returns
                        // them after show(). All the button styling below has to come after this
                        // call.
                        datePickerDialog.show();
                        datePickerDialog.getWindow().setFormat(PixelFormat.RGBA_8888);
                        datePickerDialog.getButton(DatePickerDialog.BUTTON_NEGATIVE).setBackgroundColor(Color.TRANSPARENT);
                        datePickerDialog.getButton(DatePickerDialog.BUTTON_NEGATIVE).setText(ctx.getResources().getString(R.string.dialog_generic_cancel_caps));
                        datePickerDialog.getButton(DatePickerDialog.BUTTON_NEGATIVE).setTextColor(ctx.getResources().getColor(R.color.colorAccent));
                        datePickerDialog.getButton(DatePickerDialog.BUTTON_NEGATIVE).setBackground(ctx.getResources().getDrawable(R.drawable.blank_background));

                        datePickerDialog.getButton(DatePickerDialog.BUTTON_POSITIVE).setBackgroundColor(Color.TRANSPARENT);
                        datePickerDialog.getButton(DatePickerDialog.BUTTON_POSITIVE).setText(ctx.getResources().getString(R.string.dialog_generic_ok_caps));
                        datePickerDialog.getButton(DatePickerDialog.BUTTON_POSITIVE).setTextColor(ctx.getResources().getColor(R.color.colorAccent));
                        datePickerDialog.getButton(DatePickerDialog.BUTTON_POSITIVE).setBackground(ctx.getResources().getDrawable(R.drawable.blank_background));

                        // Consuming the release keeps the icon tap from also being handled as an
                        // ordinary touch on the text.
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Check if in input string is well-formatted as a date.
     *
     * @param dateToValidate digit'd representation of the date.
     * @param dateFromat     pattern of the date format.
     * @return true if the date is well-formatted, else returns false.
     */
    public static boolean checkDateFormat(String dateToValidate, String dateFromat) {
        // A null input is reported as not a date instead of reaching the parser.
        if (dateToValidate == null) {
            return false;
        }
        // The formatter is built without a locale, so it uses the default locale, which
        // setDatePicker may have changed.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFromat);
        // With lenient parsing off, out-of-range fields are rejected: a day of 32 or a month of 13
        // fails instead of rolling over. parse(String) reads from the start, so characters after a
        // complete match are not checked.
        sdf.setLenient(false);
        try {
            Date date = sdf.parse(dateToValidate);
            System.out.println(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Method used to convert a ; separated string to a @link{ProductScanBean} object.
     *
     * @param data string to be exctracted.
     * @return productScanBean object containing its real content.
     */
    public static ProductScanBean getProductScanBean(String data) {
        // Splits a scan on ';' and maps the fields by position: code, desc, lot, date, qta1, qta2,
        // stato, serial. The first four are read without protection, so a scan with fewer than
        // four fields throws to the caller.
        ProductScanBean productScanBean = new ProductScanBean();
        // String.split drops trailing empty fields, so "P1;Bolt;L7;D;;;" yields only four
        // elements. In that case every optional field below fails and is logged.
        String[] scannedDataArraySeparator = data.split(";");
        productScanBean.setCode(scannedDataArraySeparator[0]);
        productScanBean.setDesc(scannedDataArraySeparator[1]);
        productScanBean.setLot(scannedDataArraySeparator[2]);
        productScanBean.setDate(scannedDataArraySeparator[3]);
        try {
            // Each optional field has its own try, so a missing or bad value leaves only that
            // property unset. For example, in "P1;Bolt;L7;D;10;x" qta1 becomes 10. qta2 fails on
            // "x", and stato and serial fail because their indexes are out of range.
            productScanBean.setQta1(new BigDecimal(scannedDataArraySeparator[4]));

        } catch (Exception e) {
            Log.e("ERRORE", e.getMessage());
            e.printStackTrace();
        }
        try {
            productScanBean.setQta2(new BigDecimal(scannedDataArraySeparator[5]));

        } catch (Exception e) {
            Log.e("ERRORE", e.getMessage());
            e.printStackTrace();
        }
        try {
            productScanBean.setStato(scannedDataArraySeparator[6]);
        } catch (Exception e) {
            Log.e("ERRORE", e.getMessage());
            e.printStackTrace();
        }
        try {
            productScanBean.setSerial(scannedDataArraySeparator[7]);
        } catch (Exception e) {
            Log.e("ERRORE", e.getMessage());
            e.printStackTrace();
        }
        return productScanBean;

    }

    /**
     * Checks in a fixed order. The prefix "U#" wins first. Next, six or more ';' fields make a
     * product scan. Next comes a locator lookup in the local database. Otherwise the result is
     * null. For example, "U#15" gives UDC_SCAN, and "A;B;C;D;E;F" gives PRODOTTO_SCAN.
     */
    public static String getScanType(String scannedData) {
        if (scannedData.startsWith("U#")) {
            return UDC_SCAN;


        } else {
            // Trailing empty fields are dropped by split, so "A;B;C;D;;" counts as four fields and
            // goes on to the locator test.
            String[] scannedDataArraySeparator = scannedData.split(";");
            if (scannedDataArraySeparator.length >= 6) {
                return PRODOTTO_SCAN;
            } else if (myDB.islocator(scannedData)) {
                return UBICAZIONE_SCAN;
            } else {
                return null;
            }
        }
    }

    /**
     * Custom tinted checkbox color.
     *
     * @param checkbox               checkbox to tint.
     * @param colorWhenUncheck       color for uncheck state of the view.
     * @param colorWhenCheck         color for check state of the view.
     */
    public static void setCheckBoxColor(AppCompatCheckBox checkbox, int colorWhenUncheck, int colorWhenCheck) {
        // A ColorStateList picks the first state set that matches the view. The negated checked
        // attribute matches the unchecked state, so the two rows must stay in the same order as
        // the two colors.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked}, //When uncheck
                        new int[]{android.R.attr.state_checked}   //When check
                },
                new int[]{
                        colorWhenUncheck,
                        colorWhenCheck
                }
        );
        // The AppCompat support tint is used so the tint also applies on platform versions without
        // native button tint lists.
        checkbox.setSupportButtonTintList(colorStateList);
    }

    /**
     * Method used to manage location search in dialog.
     *
     * @param relativeBackgroundLayout background layout to be blocked while the dialog is loading.
     * @param progressBar             general progres bar object that is loading.
     * @param backgroundProgressLayout background layout of progress bar.
     */
    public static TextInputEditText loadProducts(Integer warehouseId, String apiToken, AsyncHttpClient apiClient, SharedPreferences preferences, RelativeLayout relativeBackgroundLayout, ProgressBar progressBar, LinearLayout backgroundProgressLayout, Context ctx) {

        // Each call inflates a fresh dialog, so repeated calls create independent dialogs with
        // their own listeners.
        LayoutInflater inflater = LayoutInflater.from(ctx);
        // Inflating with a null parent means the layout root's own layout params are not applied;
        // the dialog sizes its content view.
        LinearLayout layoutDialog = (LinearLayout) inflater.inflate(R.layout.dialog_verify_location, null);

        // The dialog is built here but shown only after every listener is attached.
        AlertDialog alertDialog = new MaterialAlertDialogBuilder(ctx).setView(layoutDialog).create();

        TextInputEditText locationEditText = layoutDialog.findViewById(R.id.dialog_verify_location_code);

        // Focus starts on the code field, so typed or scanned input goes straight into it.
        locationEditText.requestFocus();

        locationEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                // The first test catches a hardware Enter, such as a scanner's terminating key,
                // where actionId is IME_NULL and the event is not null. keyEvent is read only in that
                // case, so the soft keyboard's Done action (which may carry a null event) falls
                // through to the second test. Only the key-down half of Enter triggers a lookup,
                // so one Enter sends one request.
                if ((actionId == EditorInfo.IME_NULL && keyEvent.getAction() == KeyEvent.ACTION_DOWN) || actionId == EditorInfo.IME_ACTION_DONE) {
                    // Empty input gets a toast here and never reaches callRetrieveProd.
                    String locationCode = locationEditText.getText().toString();
                    if (!locationCode.isEmpty()) {
                        Utils.callRetrieveProd(alertDialog, warehouseId, locationCode, apiToken, apiClient, preferences, relativeBackgroundLayout, progressBar, backgroundProgressLayout, ctx, locationEditText);
                        // Clearing the field right after the request starts is harmless for the
                        // result. The request body and the response handler both use the
                        // locationCode value captured at call time, so the result title still
                        // shows the scanned code.
                        locationEditText.setText("");
                        // Focus goes back to the field, so the next scan can follow without a tap
                        // while the lookup dialog stays open.
                        locationEditText.requestFocus();
                    } else {
                        Toasty.error(ctx, R.string.activity_utils_empty_location_toast_error, Toast.LENGTH_LONG).show();
                        locationEditText.setText("");
                        locationEditText.requestFocus();
                    }
                }
                // Returning true for every action marks it handled, so the editor's default
                // behavior, such as moving focus, does not run.
                return true;
            }
        });

        // Unlike the Enter path, the submit button passes the text without checking it or clearing
        // the field. callRetrieveProd handles empty input, and the result dialog's button clears
        // the field.
        Button submitButton = layoutDialog.findViewById(R.id.dialog_verify_location_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String locationCode = locationEditText.getText().toString();
                Utils.callRetrieveProd(alertDialog, warehouseId, locationCode, apiToken, apiClient, preferences, relativeBackgroundLayout, progressBar, backgroundProgressLayout, ctx, locationEditText);
            }
        });

        Button cancelButton = layoutDialog.findViewById(R.id.dialog_verify_location_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing fires the dismiss listener set below, which notifies the activity.
                alertDialog.dismiss();
            }
        });

        // Showing before attaching the dismiss listener is fine, because a dismissal can only be
        // processed on a later turn of the UI thread.
        alertDialog.show();

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The callback is optional: a context that does not implement
                // IDialogLocationCallback just gets no notification.
                if (ctx instanceof IDialogLocationCallback) {
                    ((IDialogLocationCallback) ctx).dismissDialogLocation();
                }
            }
        });
        // Returns the code field so the caller can reach it while the dialog stays open.
        return locationEditText;
    }

    /**
     * POSTs the location code and warehouse to verifyLocation and shows one card per product
     * found. The lookup dialog passed as customDialog stays open, so several locations can be
     * checked in a row. Empty codes get a toast and never produce a request.
     */
    public static void callRetrieveProd(AlertDialog customDialog, Integer warehouseId, final String locationCode, String apiToken, AsyncHttpClient apiClient, SharedPreferences preferences, RelativeLayout relativeBackgroundLayout, ProgressBar progressBar, LinearLayout backgroundProgressLayout, Context ctx, TextInputEditText locationEditText) {
        if (!locationCode.isEmpty()) {

            try {
                JSONObject requestObject = new JSONObject();
                // The body looks like {"valueLocation":"A-01","warehouseId":3}. On a fresh object,
                // accumulate stores each key once, the same as put.
                requestObject.accumulate("valueLocation", locationCode);
                requestObject.accumulate("warehouseId", warehouseId);

                // The entity is UTF-8 encoded, so non-ASCII location codes reach the server
                // unchanged.
                StringEntity stringEntity = new StringEntity(requestObject.toString(), "UTF-8");
                stringEntity.setContentType("application/json");

                // Headers are stored on the shared client, so this token is also sent with the
                // client's later requests from the rest of the app.
                apiClient.addHeader("Authorization", "Bearer " + apiToken);
                apiClient.addHeader("Content-Type", "application/json; charset=utf-8");
                apiClient.post(ctx, getApiUrl(ctx) + "rest/service/ipvp/verifyLocation", stringEntity, "application/json", new AsyncHttpResponseHandler() {

                    //when the request starts
                    @Override
                    public void onStart() {
                        // Making the background layout clickable and focusable lets it take
                        // touches while the overlay is visible, so the screen below cannot be used
                        // during the request.
                        relativeBackgroundLayout.setClickable(true);
                        relativeBackgroundLayout.setFocusable(true);
                        progressBar.setVisibility(View.VISIBLE);
                        backgroundProgressLayout.setVisibility(View.VISIBLE);
                    }

                    //when the request finishes
                    @Override
                    public void onFinish() {
                        // onFinish runs after onSuccess or onFailure, so the overlay is removed
                        // whichever way the request ends.
                        relativeBackgroundLayout.setClickable(false);
                        relativeBackgroundLayout.setFocusable(false);
                        progressBar.setVisibility(View.GONE);
                        backgroundProgressLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onSuccess(int status, Header[] headers, byte[] responseBody) {
                        try {
                            // A null body on success throws here and lands in the catch below,
                            // which shows the empty-response toast.
                            String str = new String(responseBody);
                            JSONObject mainObject = new JSONObject(str);
                            // The response must be an object holding a "productInLocationList"
                            // array. A missing key throws and is reported with the same
                            // empty-response toast.
                            JSONArray array = mainObject.getJSONArray("productInLocationList");

                            LayoutInflater inflater = LayoutInflater.from(ctx);
                            LinearLayout layoutDialog = (LinearLayout) inflater.inflate(R.layout.dialog_location_info, null);

                            LinearLayout container = layoutDialog.findViewById(R.id.dialog_location_info_container);

                            MaterialTextView infoTitle = layoutDialog.findViewById(R.id.dialog_location_info_title);
                            infoTitle.setText(locationCode);

                            AlertDialog potvrdaPrijemDialog = new MaterialAlertDialogBuilder(ctx).setView(layoutDialog).create();

                            for (int i = 0; i < array.length(); i++) {
                                // Each array element is turned back into a JSON string and mapped
                                // by Gson onto ProductBean by field name.
                                Gson googleJson = new Gson();
                                ProductBean bean = googleJson.fromJson(array.get(i).toString(), ProductBean.class);

                                // getDimension returns pixels, truncated to int here and applied
                                // as an equal margin on all four sides of each card.
                                int margin = (int) ctx.getResources().getDimension(R.dimen.card_menu_item_margin);

                                // Cards are inflated without a parent, so their layout params are
                                // set explicitly before they are added to the container.
                                LinearLayout cardContainer = (LinearLayout) inflater.inflate(R.layout.card_verify_location, null);
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT, // width
                                        ViewGroup.LayoutParams.WRAP_CONTENT // height
                                );

                                lp.setMargins(margin, margin, margin, margin);
                                cardContainer.setLayoutParams(lp);

                                MaterialTextView productCode = cardContainer.findViewById(R.id.card_verify_location_productCode);
                                productCode.setText(bean.getValueProduct());

                                MaterialTextView productDesc = cardContainer.findViewById(R.id.card_verify_location_description);
                                productDesc.setText(bean.getName());

                                MaterialTextView productQta = cardContainer.findViewById(R.id.card_verify_location_qta);
                                // Quantity has no null check here, unlike callRetrieveInfo. A
                                // product without a quantity throws, and the catch below ends the
                                // whole rendering with a toast and no result dialog.
                                productQta.setText(bean.getQtyonhand().toString());

                                MaterialTextView locatosDesc = cardContainer.findViewById(R.id.card_verify_location_locationCode);
                                locatosDesc.setText(locationCode);

                                MaterialTextView productUdc = cardContainer.findViewById(R.id.card_verify_location_udc);
                                // A UDC id of zero or less counts as "no UDC" and shows the
                                // undefined text in italics. Positive ids show as plain numbers,
                                // for example 42 shows as "42".
                                if (bean.getUdcId() <= 0) {
                                    // Apply italic style
                                    productUdc.setTypeface(null, Typeface.ITALIC);
                                    productUdc.setText(ctx.getResources().getString(R.string.generic_undefined_error));
                                } else {
                                    productUdc.setText(Integer.toString(bean.getUdcId()));
                                }
                                MaterialTextView productLot = cardContainer.findViewById(R.id.card_verify_location_batch);
                                // A missing or empty lot shows "---" instead of the undefined text
                                // the other fields use.
                                if (bean.getLot() != null && !bean.getLot().isEmpty()) {
                                    productLot.setText(bean.getLot());
                                } else {
                                    productLot.setText("---");
                                }

                                // Attribute rows are appended to the card after the fixed fields,
                                // in list order.
                                retrieveAttributes(ctx, bean.getAttributes(), cardContainer);

                                container.addView(cardContainer);
                            }
                            // Closing the result also clears the scan field and gives it focus, so
                            // the lookup dialog underneath is ready for the next location.
                            Button potvrda = layoutDialog.findViewById(R.id.dialog_location_info_submit);
                            potvrda.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    locationEditText.setText("");
                                    locationEditText.requestFocus();
                                    potvrdaPrijemDialog.dismiss();
                                }
                            });
                            // The result dialog is shown before the empty check. With no products
                            // it is dismissed straight away, so the user sees only the no-data
                            // toast.
                            potvrdaPrijemDialog.show();

                            if (array.length() <= 0) {
                                Toasty.error(ctx, ctx.getResources().getString(R.string.activity_utils_value_generic_no_data), Toast.LENGTH_LONG).show();
                                locationEditText.setText("");
                                locationEditText.requestFocus();
                                potvrdaPrijemDialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Any parse or rendering error produces the same toast as an empty
                            // response, and the stack trace goes to the log.
                            Toasty.error(ctx, R.string.activity_login_empty_response_toast_error, Toast.LENGTH_LONG).show();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        try {
                            // A failure with a body means the server answered. Without a body,
                            // only connection-level status codes are reported further down.
                            if (responseBody != null) {
                                try {
                                    String str = new String(responseBody);
                                    Log.e(TAG, "onFailure status: " + statusCode + " body: " + str);
                                    // The expired-token status comes from an integer resource and
                                    // is compared with the HTTP status of the failed response.
                                    if (statusCode == ctx.getResources().getInteger(R.integer.error_http_expired_token)) {

                                        Toasty.error(ctx, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();

                                        // Removing the stored token before going to login means
                                        // later screens have to authenticate again. apply writes
                                        // asynchronously.
                                        preferences.edit()
                                                .remove(ctx.getString(R.string.preferences_key_token))
                                                .apply();

                                        // CHANGE ACTIVITY TO LOGIN PAGE
                                        Intent intent = new Intent(ctx, LoginActivity.class);
                                        // NEW_TASK allows starting from a non-Activity context,
                                        // and CLEAR_TASK empties the existing task, so Back cannot
                                        // return to screens behind the login.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        ctx.startActivity(intent);

                                    } else if (error.getMessage() != null && !error.getMessage().isEmpty()) {
                                        Toasty.error(ctx, error.getMessage()).show();
                                    } else {
                                        Toasty.error(ctx, R.string.activity_login_unknown_toast_error).show();
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                try {
                                    // Without a body, only the default and timeout status codes
                                    // from resources show a toast. Any other body-less failure is
                                    // only cleared by onFinish, with no message.
                                    if ((statusCode == ctx.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == ctx.getResources().getInteger(R.integer.error_http_timeout_status_code))) {
                                        Toasty.error(ctx, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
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
        } else {
            Toasty.error(ctx, ctx.getResources().getString(R.string.activity_utils_empty_location_toast_error), Toast.LENGTH_LONG).show();
            locationEditText.setText("");
            locationEditText.requestFocus();
        }
    }


    /**
     * Builds the product-verification dialog. Choosing a suggestion or pressing submit sends the
     * code to callRetrieveInfo. The method returns the autocomplete field so the caller can reach
     * it.
     */
    public static AutoCompleteTextView loadInfo(Integer warehouseId, String apiToken, AsyncHttpClient apiClient, SharedPreferences preferences, RelativeLayout relativeBackgroundLayout, ProgressBar progressBar, LinearLayout backgroundProgressLayout, Context ctx) {

        LayoutInflater inflater = LayoutInflater.from(ctx);
        LinearLayout layoutDialog = (LinearLayout) inflater.inflate(R.layout.dialog_verify_product, null);

        AlertDialog alertDialog = new MaterialAlertDialogBuilder(ctx).setView(layoutDialog).create();


        AutoCompleteTextView productAutocompleteTextView = layoutDialog.findViewById(R.id.activity_util_product_code);
        // The adapter supplies the dropdown suggestions, and the item click handler below expects
        // each one to read "code - description".
        ProductAdapterArray productAdapterArray = new ProductAdapterArray(ctx, android.R.layout.simple_dropdown_item_1line);
        productAutocompleteTextView.setAdapter(productAdapterArray);
        productAutocompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object selectedObject = parent.getItemAtPosition(position);
                if (selectedObject != null) {
                    // Product code and description will be separated by a hyphen (-).
                    int idx = selectedObject.toString().indexOf(" - ");
                    ProductScanBean prodScanBean = new ProductScanBean();
                    // For a suggestion "P100 - Steel bolt", the code is "P100" and the description
                    // "Steel bolt". A suggestion without " - " gives an index of -1, and substring
                    // throws.
                    prodScanBean.setCode(selectedObject.toString().substring(0, idx).trim());
                    prodScanBean.setDesc(selectedObject.toString().substring(idx + 3).trim());

                    // Selecting a suggestion queries straight away and leaves this dialog open.
                    // The response handler closes it if the product does not exist or the request
                    // fails.
                    Utils.callRetrieveInfo(alertDialog, warehouseId, prodScanBean.getCode(), apiToken, apiClient, preferences, relativeBackgroundLayout, progressBar, backgroundProgressLayout, ctx);

                }
            }
        });
        Button submitButton = layoutDialog.findViewById(R.id.dialog_verify_product_submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String productCode = productAutocompleteTextView.getText().toString();
                // The text is checked untrimmed, so input made only of spaces is still sent.
                if (!productCode.isEmpty()) {
                    // A full scan string is cut down to its first field, the code: "A1;Bolt;L7;X"
                    // sends "A1".
                    if (productCode.contains(";")) {
                        String[] scannedDataArraySeparator = productAutocompleteTextView.getText().toString().split(";");
                        productCode = scannedDataArraySeparator[0];
                    }
                    Utils.callRetrieveInfo(alertDialog, warehouseId, productCode, apiToken, apiClient, preferences, relativeBackgroundLayout, progressBar, backgroundProgressLayout, ctx);
                    // The input dialog closes as soon as the request starts. Later dismiss calls
                    // from the response handler act on a dialog that is already closed.
                    alertDialog.dismiss();
                } else {
                    Toasty.error(ctx, R.string.activity_utils_empty_product_toast_error, Toast.LENGTH_LONG).show();
                    // Submitting with nothing typed closes the dialog as well as showing the
                    // toast.
                    alertDialog.dismiss();
                }
            }
        });

        Button cancelButton = layoutDialog.findViewById(R.id.dialog_verify_product_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The dismiss notification goes through IDialogProductCallback, the same interface
                // the other product and UDC dialogs use.
                if (ctx instanceof IDialogProductCallback) {
                    ((IDialogProductCallback) ctx).dismissDialogProduct();
                }
            }
        });
        return productAutocompleteTextView;
    }

    /**
     * POSTs {"valueProduct": code, "warehouseId": id} to verifyProduct. It renders one card per
     * stock row, with location, UDC, quantity, lot, date and attributes. customDialog is the input
     * dialog, and it is closed on failure, on parse errors, and when no rows come back.
     */
    public static void callRetrieveInfo(final AlertDialog customDialog, Integer warehouseId, final String productCode, String apiToken, AsyncHttpClient apiClient, SharedPreferences preferences, RelativeLayout relativeBackgroundLayout, ProgressBar progressBar, LinearLayout backgroundProgressLayout, Context ctx) {

        try {
            JSONObject requestObject = new JSONObject();
            requestObject.accumulate("valueProduct", productCode);
            requestObject.accumulate("warehouseId", warehouseId);

            StringEntity stringEntity = new StringEntity(requestObject.toString(), "UTF-8");
            stringEntity.setContentType("application/json");

            apiClient.addHeader("Authorization", "Bearer " + apiToken);
            apiClient.addHeader("Content-Type", "application/json; charset=utf-8");
            apiClient.post(ctx, getApiUrl(ctx) + "rest/service/ipvp/verifyProduct", stringEntity, "application/json", new AsyncHttpResponseHandler() {

                //when the request starts
                @Override
                public void onStart() {
                    relativeBackgroundLayout.setClickable(true);
                    relativeBackgroundLayout.setFocusable(true);
                    progressBar.setVisibility(View.VISIBLE);
                    backgroundProgressLayout.setVisibility(View.VISIBLE);
                }

                //when the request finishes
                @Override
                public void onFinish() {
                    relativeBackgroundLayout.setClickable(false);
                    relativeBackgroundLayout.setFocusable(false);
                    progressBar.setVisibility(View.GONE);
                    backgroundProgressLayout.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(int status, Header[] headers, byte[] responseBody) {
                    try {
                        String str = new String(responseBody);
                        // Unlike verifyLocation, this response is a bare JSON array, not an object
                        // wrapping a list.
                        JSONArray array = new JSONArray(str);

                        LayoutInflater inflater = LayoutInflater.from(ctx);
                        LinearLayout layoutDialog = (LinearLayout) inflater.inflate(R.layout.dialog_verify_product_info, null);
                        LinearLayout container = layoutDialog.findViewById(R.id.dialog_verify_product_info_container);

                        MaterialTextView infoTitle = layoutDialog.findViewById(R.id.dialog_verify_product_info_title);
                        infoTitle.setText(productCode);


                        AlertDialog potvrdaPrijemDialog = new MaterialAlertDialogBuilder(ctx).setView(layoutDialog).create();

                        for (int i = 0; i < array.length(); i++) {
                            Gson googleJson = new Gson();
                            ProductBean bean = googleJson.fromJson(array.get(i).toString(), ProductBean.class);


                            int margin = (int) ctx.getResources().getDimension(R.dimen.card_menu_item_margin);

                            LinearLayout cardContainer = (LinearLayout) inflater.inflate(R.layout.card_verify_product, null);
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, // width
                                    ViewGroup.LayoutParams.WRAP_CONTENT // height
                            );

                            lp.setMargins(margin, margin, margin, margin);
                            cardContainer.setLayoutParams(lp);

                            MaterialTextView productLocation = cardContainer.findViewById(R.id.card_verify_product_location);
                            // Each optional value falls back to the italic undefined text when it
                            // is null or empty, so a card always has something in every row.
                            if (bean.getLocation() != null && !bean.getLocation().isEmpty()) {
                                productLocation.setText(bean.getLocation());
                            } else {
                                // Apply italic style
                                productLocation.setTypeface(null, Typeface.ITALIC);
                                productLocation.setText(ctx.getResources().getString(R.string.generic_undefined_error));
                            }

                            MaterialTextView productUdc = cardContainer.findViewById(R.id.card_verify_product_udc);
                            if (bean.getUdcId() <= 0) {
                                // Apply italic style
                                productUdc.setTypeface(null, Typeface.ITALIC);
                                productUdc.setText(ctx.getResources().getString(R.string.generic_undefined_error));
                            } else {
                                productUdc.setText(Integer.toString(bean.getUdcId()));
                            }

                            MaterialTextView productQta = cardContainer.findViewById(R.id.card_verify_product_qta);
                            // Quantity is checked for null here, so a row without stock figures
                            // still renders instead of aborting the list.
                            if (bean.getQtyonhand() == null) {
                                // Apply italic style
                                productQta.setTypeface(null, Typeface.ITALIC);
                                productQta.setText(ctx.getResources().getString(R.string.generic_undefined_error));
                            } else {
                                productQta.setText(bean.getQtyonhand().toString());
                            }

                            MaterialTextView productLot = cardContainer.findViewById(R.id.card_verify_product_lot);
                            if (bean.getLot() != null && !bean.getLot().isEmpty()) {
                                productLot.setText(bean.getLot());
                            } else {
                                // Apply italic style
                                productLot.setTypeface(null, Typeface.ITALIC);
                                productLot.setText(ctx.getResources().getString(R.string.generic_undefined_error));
                            }

                            MaterialTextView productDateFrom = cardContainer.findViewById(R.id.card_verify_product_expiration_date);
                            if (bean.getDatefrom() != null && !bean.getDatefrom().isEmpty()) {
                                productDateFrom.setText(bean.getDatefrom());
                            } else {
                                // Apply italic style
                                productDateFrom.setTypeface(null, Typeface.ITALIC);
                                productDateFrom.setText(ctx.getResources().getString(R.string.generic_undefined_error));
                            }

                            retrieveAttributes(ctx, bean.getAttributes(), cardContainer);

                            container.addView(cardContainer);


                            // The button lookup and listener sit inside the loop, so they are set
                            // again for each product with the same effect. With an empty array no
                            // listener is set, but that dialog is dismissed below anyway.
                            Button potvrda = layoutDialog.findViewById(R.id.dialog_verify_product_info_submit);
                            potvrda.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    potvrdaPrijemDialog.dismiss();
                                }
                            });
                        }
                        potvrdaPrijemDialog.show();

                        // An empty array means the product is unknown. Both the result dialog and
                        // the input dialog close, and only the not-exist toast stays.
                        if (array.length() <= 0) {
                            Toasty.error(ctx, ctx.getResources().getString(R.string.activity_utils_value_product_not_exist_error), Toast.LENGTH_LONG).show();
                            potvrdaPrijemDialog.dismiss();
                            customDialog.dismiss();
                        }


                    } catch (Exception e) {
                        // A malformed response closes the input dialog without a toast; the trace
                        // goes only to the log.
                        e.printStackTrace();
                        customDialog.dismiss();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // The input dialog closes before the failure is examined, so every failure
                    // path leaves it closed.
                    customDialog.dismiss();
                    try {
                        if (responseBody != null) {
                            try {
                                String str = new String(responseBody);
                                Log.e(TAG, "onFailure status: " + statusCode + " body: " + str);

                                if (statusCode == ctx.getResources().getInteger(R.integer.error_http_expired_token)) {

                                    Toasty.error(ctx, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();

                                    preferences.edit()
                                            .remove(ctx.getString(R.string.preferences_key_token))
                                            .apply();

                                    // CHANGE ACTIVITY TO LOGIN PAGE
                                    Intent intent = new Intent(ctx, LoginActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    ctx.startActivity(intent);

                                } else if (error.getMessage() != null && !error.getMessage().isEmpty()) {
                                    Toasty.error(ctx, error.getMessage()).show();
                                } else {
                                    Toasty.error(ctx, R.string.activity_login_unknown_toast_error).show();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            try {
                                if ((statusCode == ctx.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == ctx.getResources().getInteger(R.integer.error_http_timeout_status_code))) {
                                    Toasty.error(ctx, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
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
     * Adds one row per attribute to the card, showing the label with a colon and then the display
     * value. A null list adds nothing. A null container still inflates the rows but never attaches
     * them.
     */
    public static void retrieveAttributes(Context ctx, List<AttributeValueBean> attributes, LinearLayout cardContainer) {
        LayoutInflater inflater = LayoutInflater.from(ctx);
        if (attributes != null) {
            for (AttributeValueBean bean : attributes) {
                LinearLayout attributeContainerSingle = (LinearLayout) inflater.inflate(R.layout.dynamic_attribute_product, null);
                MaterialTextView titleAttribute = attributeContainerSingle.findViewById(R.id.card_product_attribute_custom_title);
                // The colon is added here, so a label "Color" shows as "Color:".
                titleAttribute.setText(bean.getLabel() + ":");

                MaterialTextView valueAttribute = attributeContainerSingle.findViewById(R.id.card_product_attribute_custom_value);
                valueAttribute.setText(bean.getDisplayvalue());

                if (cardContainer != null) {
                    cardContainer.addView(attributeContainerSingle);
                }
            }
        }
    }

    /**
     * Builds the last-location dialog and returns its product and lot fields, in that order.
     * Submit is handled by onCheckLastProductLocationClick through the listener class.
     */
    public static List<AutoCompleteTextView> checkLastProductLocation(String apiToken, AsyncHttpClient apiClient, SharedPreferences preferences, RelativeLayout relativeBackgroundLayout, ProgressBar progressBar, LinearLayout backgroundProgressLayout, Context ctx) {
        List autocompletetextlist = new ArrayList<AutoCompleteTextView>();
        LayoutInflater inflater = LayoutInflater.from(ctx);
        LinearLayout layoutDialog = (LinearLayout) inflater.inflate(R.layout.dialog_verify_product_last_location, null);

        AlertDialog alertDialog = new MaterialAlertDialogBuilder(ctx).setView(layoutDialog).create();


        AutoCompleteTextView productAutocompleteTextView = layoutDialog.findViewById(R.id.activity_util_product_code);
        ProductAdapterArray productAdapterArray = new ProductAdapterArray(ctx, android.R.layout.simple_dropdown_item_1line);
        productAutocompleteTextView.setAdapter(productAdapterArray);

        AutoCompleteTextView productLotAutocompleteTextView = layoutDialog.findViewById(R.id.activity_util_product_lot);

        autocompletetextlist.add(productAutocompleteTextView);
        autocompletetextlist.add(productLotAutocompleteTextView);

        // Picking a suggestion only replaces the text with its code part, for example "P100 -
        // Steel bolt" becomes "P100". No request is sent until submit.
        productAutocompleteTextView.setOnItemClickListener((parent, view, position, id) -> {
            Object selectedObject = parent.getItemAtPosition(position);
            if (selectedObject != null) {
                // Product code and description will be separated by a hyphen (-).
                int idx = selectedObject.toString().indexOf(" - ");
                productAutocompleteTextView.setText(selectedObject.toString().substring(0, idx).trim());
            }
        });
        Button submitButton = layoutDialog.findViewById(R.id.dialog_verify_last_product_location_submit_button);
        // The listener is built with the fields, the dialog and the request objects it needs to
        // call onCheckLastProductLocationClick when submit is pressed.
        submitButton.setOnClickListener(new CheckLastProductLocationClickListener(productAutocompleteTextView, productLotAutocompleteTextView, alertDialog, apiToken, apiClient, preferences, relativeBackgroundLayout, progressBar, backgroundProgressLayout, ctx, alertDialog));

        Button cancelButton = layoutDialog.findViewById(R.id.dialog_verify_last_product_location_cancel_button);
        cancelButton.setOnClickListener(v -> alertDialog.dismiss());

        alertDialog.show();

        // The dismiss callback fires for cancel, for submit (which dismisses), and for failures
        // that close the dialog.
        alertDialog.setOnDismissListener(dialog -> {
            if (ctx instanceof IDialogProductCallback) {
                ((IDialogProductCallback) ctx).dismissDialogProduct();
            }
        });
        return autocompletetextlist;
    }

    /**
     * Submit of the last-location dialog, run through CheckLastProductLocationClickListener.
     * alertDialog2 is the listener's second dialog; checkLastProductLocation passes the same dialog
     * twice.
     */
    public static void onCheckLastProductLocationClick(AutoCompleteTextView productAutocompleteTextView, AutoCompleteTextView productLotAutocompleteTextView, AlertDialog alertDialog, String apiToken, AsyncHttpClient apiClient, SharedPreferences preferences, RelativeLayout relativeBackgroundLayout, ProgressBar progressBar, LinearLayout backgroundProgressLayout, Context ctx, AlertDialog alertDialog2, View v) {
            // The product text is not trimmed here; only the lot is trimmed. An input with
            // surrounding spaces and no ';' is sent with those spaces.
            String productCode = productAutocompleteTextView.getText().toString();
            if (!productCode.isEmpty()) {
                String productLot = productLotAutocompleteTextView.getText().toString().trim();
                // A full scan is cut down to its first field, so "P100;Bolt;L7" sends "P100". The
                // lot still comes only from the lot field.
                if (productCode.contains(";")) {
                    String[] scannedDataArraySeparator = productAutocompleteTextView.getText().toString().split(";");
                    productCode = scannedDataArraySeparator[0];
                }
                Utils.retrieveLastLocation(alertDialog, productCode, productLot, apiToken, apiClient, preferences, relativeBackgroundLayout, progressBar, backgroundProgressLayout, ctx);
                // The dialog closes as soon as the request starts. The result arrives later in a
                // separate AlertDialog.
                alertDialog.dismiss();
            } else {
                Toasty.error(ctx, R.string.activity_utils_empty_product_toast_error, Toast.LENGTH_LONG).show();
                alertDialog.dismiss();
            }
    }


    /**
     * Asks getproductlastlocator for the last location of a product, optionally narrowed by lot.
     * The plain-text answer is shown in a simple dialog, with a fixed not-found message when the
     * answer is blank.
     */
    public static void retrieveLastLocation(final AlertDialog customDialog, final String productCode, final String productLot, String apiToken, AsyncHttpClient apiClient, SharedPreferences preferences, RelativeLayout relativeBackgroundLayout, ProgressBar progressBar, LinearLayout backgroundProgressLayout, Context ctx) {

        ProductBean productBean = new ProductBean();
        // The product code goes into the bean's name property, unlike the other requests, which
        // use valueProduct.
        productBean.setName(productCode);
        // A blank lot is left unset. Gson skips null fields by default, so the JSON then has no
        // lot key at all.
        if (productLot != null && !productLot.trim().isEmpty()) {
            productBean.setLot(productLot.trim());
        }
        try {
            Gson googleJson = new Gson();
            String input = googleJson.toJson(productBean);

            StringEntity stringEntity = new StringEntity(input, "UTF-8");
            stringEntity.setContentType("application/json");

            apiClient.addHeader("Authorization", "Bearer " + apiToken);
            apiClient.addHeader("Content-Type", "application/json; charset=utf-8");
            apiClient.post(ctx, getApiUrl(ctx) + "rest/service/ipvp/getproductlastlocator", stringEntity, "application/json", new AsyncHttpResponseHandler() {

                //when the request starts
                @Override
                public void onStart() {
                    relativeBackgroundLayout.setClickable(true);
                    relativeBackgroundLayout.setFocusable(true);
                    progressBar.setVisibility(View.VISIBLE);
                    backgroundProgressLayout.setVisibility(View.VISIBLE);
                }

                //when the request finishes
                @Override
                public void onFinish() {
                    relativeBackgroundLayout.setClickable(false);
                    relativeBackgroundLayout.setFocusable(false);
                    progressBar.setVisibility(View.GONE);
                    backgroundProgressLayout.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(int status, Header[] headers, byte[] responseBody) {
                    try {
                        // The response body is read as plain text, the locator name itself, not as
                        // JSON.
                        String locatorValue = new String(responseBody);
                        // A blank answer is replaced with the not-found message, so the dialog
                        // never shows empty.
                        if (locatorValue.trim().isEmpty())
                            locatorValue = ctx.getString(R.string.dialog_verify_last_product_location_notfound_message);
                        // The OK button does nothing beyond closing, which AlertDialog already
                        // does for its buttons.
                        new AlertDialog.Builder(ctx)
                                .setTitle(R.string.dialog_verify_last_product_location_title)
                                .setMessage(locatorValue)
                                .setPositiveButton(R.string.dialog_generic_ok_caps, (dialog, which) -> {
                                })
                                .setCancelable(true)
                                .create().show();

                    } catch (Exception e) {
                        e.printStackTrace();
                        customDialog.dismiss();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Cancel the dialog
                    customDialog.dismiss();

                    try {
                        if (responseBody != null) {
                            try {
                                String str = new String(responseBody);
                                // Error bodies must be JSON. A body that is not JSON throws into
                                // the inner catch, and no message is shown.
                                JSONObject errorObj = new JSONObject(str);

                                // The redirect to login here does not remove the stored token from
                                // preferences.
                                if (statusCode == ctx.getResources().getInteger(R.integer.error_http_expired_token)) {

                                    Toasty.error(ctx, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();

                                    // CHANGE ACTIVITY TO LOGIN PAGE
                                    Intent intent = new Intent(ctx, LoginActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    ctx.startActivity(intent);

                                } else {
                                    // A server "error" field is preferred; otherwise the
                                    // throwable's message is shown, which may be null.
                                    if (errorObj.has("error")) {
                                        String myError = errorObj.getString("error");
                                        if (myError != null) {
                                            Toasty.error(ctx, myError, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toasty.error(ctx, error.getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            try {
                                if ((statusCode == ctx.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == ctx.getResources().getInteger(R.integer.error_http_timeout_status_code))) {
                                    Toasty.error(ctx, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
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
     * Builds the add-to-UDC dialog and returns its product, lot, location and UDC fields, in that
     * order. Submit goes through AddProductToUdcClickListener to onAddProductToUdcClick.
     */
    public static List<AutoCompleteTextView> addProductToUdc(String apiToken, AsyncHttpClient apiClient, SharedPreferences preferences, RelativeLayout relativeBackgroundLayout, ProgressBar progressBar, LinearLayout backgroundProgressLayout, Context ctx) {
        List autocompletetextlist = new ArrayList<AutoCompleteTextView>();
        LayoutInflater inflater = LayoutInflater.from(ctx);
        LinearLayout layoutDialog = (LinearLayout) inflater.inflate(R.layout.dialog_add_product_to_udc, null);

        AlertDialog alertDialog = new MaterialAlertDialogBuilder(ctx).setView(layoutDialog).create();
        // Not cancelable, so Back and outside touches do not close it; only cancel, submit or an
        // empty-product submit do.
        alertDialog.setCancelable(false);

        AutoCompleteTextView productAutocompleteTextView = layoutDialog.findViewById(R.id.activity_util_product_code);
        ProductAdapterArray productAdapterArray = new ProductAdapterArray(ctx, android.R.layout.simple_dropdown_item_1line);
        productAutocompleteTextView.setAdapter(productAdapterArray);

        AutoCompleteTextView productLotAutocompleteTextView = layoutDialog.findViewById(R.id.activity_util_product_lot);
        AutoCompleteTextView productLocationAutocompleteTextView = layoutDialog.findViewById(R.id.activity_util_product_location);
        LocatorAdapterArray locatorAdapterArray = new LocatorAdapterArray(ctx, android.R.layout.simple_dropdown_item_1line, "");
        // The location field gets its own suggestion adapter, separate from the product adapter
        // above.
        productLocationAutocompleteTextView.setAdapter(locatorAdapterArray);

        AutoCompleteTextView udcAutocompleteTextView = layoutDialog.findViewById(R.id.activity_util_udc);

        autocompletetextlist.add(productAutocompleteTextView);
        autocompletetextlist.add(productLotAutocompleteTextView);
        autocompletetextlist.add(productLocationAutocompleteTextView);
        autocompletetextlist.add(udcAutocompleteTextView);

        // A chosen suggestion is cut to its code before the " - ", the same way as in the other
        // product dialogs.
        productAutocompleteTextView.setOnItemClickListener((parent, view, position, id) -> {
            Object selectedObject = parent.getItemAtPosition(position);
            if (selectedObject != null) {
                // Product code and description will be separated by a hyphen (-).
                int idx = selectedObject.toString().indexOf(" - ");
                productAutocompleteTextView.setText(selectedObject.toString().substring(0, idx).trim());
            }
        });
        Button submitButton = layoutDialog.findViewById(R.id.dialog_add_product_to_udc_submit_button);
        submitButton.setOnClickListener(new AddProductToUdcClickListener(productAutocompleteTextView, productLotAutocompleteTextView, udcAutocompleteTextView, productLocationAutocompleteTextView, alertDialog, apiToken, apiClient, preferences, relativeBackgroundLayout, progressBar, backgroundProgressLayout, ctx));

        Button cancelButton = layoutDialog.findViewById(R.id.dialog_add_product_to_udc_cancel_button);
        cancelButton.setOnClickListener(v -> alertDialog.dismiss());

        alertDialog.show();

        alertDialog.setOnDismissListener(dialog -> {
            if (ctx instanceof IDialogProductCallback) {
                ((IDialogProductCallback) ctx).dismissDialogProduct();
            }
        });
        return autocompletetextlist;
    }

    /**
     * Submit of the add-to-UDC dialog, run through AddProductToUdcClickListener.
     */
    public static void onAddProductToUdcClick(AutoCompleteTextView productAutocompleteTextView, AutoCompleteTextView productLotAutocompleteTextView, AutoCompleteTextView udcAutocompleteTextView, AutoCompleteTextView productLocationAutocompleteTextView, AlertDialog alertDialog, String apiToken, AsyncHttpClient apiClient, SharedPreferences preferences, RelativeLayout relativeBackgroundLayout, ProgressBar progressBar, LinearLayout backgroundProgressLayout, Context ctx, View v) {
            // The product must be non-blank after trimming. Lot, UDC and location are trimmed
            // before use.
            String productCode = productAutocompleteTextView.getText().toString();
            if (!productCode.trim().isEmpty()) {
                String productLot = productLotAutocompleteTextView.getText().toString().trim();
                // The UDC text loses its "U#" marker before parsing, so "U#15" and "15" both give
                // 15.
                String productUdc = getUdcIdFromScan(udcAutocompleteTextView.getText().toString().trim());
                String productLocation = productLocationAutocompleteTextView.getText().toString().trim();

                if (productCode.contains(";")) {
                    String[] scannedDataArraySeparator = productAutocompleteTextView.getText().toString().split(";");
                    productCode = scannedDataArraySeparator[0];
                }
                // A UDC that is not an integer, including an empty field, shows a toast and leaves
                // the dialog open for correction without any request.
                try {
                    int udcId = Integer.parseInt(productUdc);
                    Utils.callAddProductToUdc(alertDialog, productCode, productLot, udcId, productLocation, apiToken, apiClient, preferences, relativeBackgroundLayout, progressBar, backgroundProgressLayout, ctx);
                } catch (NumberFormatException nfe) {
                    Toasty.error(ctx, R.string.udc_number_format_exception, Toast.LENGTH_LONG).show();
                }
            } else {
                Toasty.error(ctx, R.string.activity_utils_empty_product_toast_error, Toast.LENGTH_LONG).show();
                // An empty product closes the dialog, unlike a bad UDC, which keeps it open.
                alertDialog.dismiss();
            }
    }

    /**
     * Sends valueProduct, lot, location and udcId to addproducttoudc. The server's "message" is
     * shown as an info toast on success.
     */
    private static void callAddProductToUdc(final AlertDialog customDialog, String productCode, String productLot, int productUdcId, String productLocation, String apiToken, AsyncHttpClient apiClient, SharedPreferences preferences, RelativeLayout relativeBackgroundLayout, ProgressBar progressBar, LinearLayout backgroundProgressLayout, Context ctx) {

        ProductBean productBean = new ProductBean();
        productBean.setValueProduct(productCode);
        // The lot is never null here, because it comes from an EditText. An empty lot is sent as
        // "", while retrieveLastLocation omits a blank lot.
        productBean.setLot(productLot.trim());
        productBean.setLocation(productLocation);
        productBean.setUdcId(productUdcId);
        // The input dialog closes before the request starts, so success and failure both leave it
        // closed.
        customDialog.dismiss();
        try {
            Gson googleJson = new Gson();
            String input = googleJson.toJson(productBean);

            StringEntity stringEntity = new StringEntity(input, "UTF-8");
            stringEntity.setContentType("application/json");

            apiClient.addHeader("Authorization", "Bearer " + apiToken);
            apiClient.addHeader("Content-Type", "application/json; charset=utf-8");
            apiClient.post(ctx, getApiUrl(ctx) + "rest/service/ipvp/addproducttoudc", stringEntity, "application/json", new AsyncHttpResponseHandler() {

                //when the request starts
                @Override
                public void onStart() {
                    relativeBackgroundLayout.setClickable(true);
                    relativeBackgroundLayout.setFocusable(true);
                    progressBar.setVisibility(View.VISIBLE);
                    backgroundProgressLayout.setVisibility(View.VISIBLE);
                }

                //when the request finishes
                @Override
                public void onFinish() {
                    relativeBackgroundLayout.setClickable(false);
                    relativeBackgroundLayout.setFocusable(false);
                    progressBar.setVisibility(View.GONE);
                    backgroundProgressLayout.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(int status, Header[] headers, byte[] responseBody) {
                    try {
                        String str = new String(responseBody);
                        JSONObject result = new JSONObject(str);
                        Log.e(TAG, result.toString());
                        // The success body must be an object with a "message" field. Without it
                        // the catch only logs, and no toast appears.
                        Toasty.info(ctx, result.getString("message"), Toast.LENGTH_SHORT).show();

                    } catch (Exception e) {
                        e.printStackTrace();
                        customDialog.dismiss();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Cancel the dialog
                    customDialog.dismiss();

                    try {
                        if (responseBody != null) {
                            try {
                                String str = new String(responseBody);
                                // A body that is not JSON throws before the status check, so even
                                // an expired-token response with such a body shows nothing.
                                JSONObject errorObj = new JSONObject(str);

                                if (statusCode == ctx.getResources().getInteger(R.integer.error_http_expired_token)) {

                                    Toasty.error(ctx, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();

                                    // CHANGE ACTIVITY TO LOGIN PAGE
                                    Intent intent = new Intent(ctx, LoginActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    ctx.startActivity(intent);

                                } else {
                                    if (errorObj.has("error")) {
                                        String myError = errorObj.getString("error");
                                        if (myError != null) {
                                            Toasty.error(ctx, myError, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toasty.error(ctx, error.getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            try {
                                if ((statusCode == ctx.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == ctx.getResources().getInteger(R.integer.error_http_timeout_status_code))) {
                                    Toasty.error(ctx, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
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
     * Builds the remove-from-UDC dialog with product, lot and UDC fields, returned in that order.
     * A search button next to the UDC field lists the UDCs that hold the product.
     */
    public static List<AutoCompleteTextView> removeProductFromUdc(String apiToken, AsyncHttpClient apiClient, SharedPreferences preferences, RelativeLayout relativeBackgroundLayout, ProgressBar progressBar, LinearLayout backgroundProgressLayout, Context ctx) {
        List autocompletetextlist = new ArrayList<AutoCompleteTextView>();
        LayoutInflater inflater = LayoutInflater.from(ctx);
        LinearLayout layoutDialog = (LinearLayout) inflater.inflate(R.layout.dialog_remove_product_from_udc, null);

        AlertDialog alertDialog = new MaterialAlertDialogBuilder(ctx).setView(layoutDialog).create();
        alertDialog.setCancelable(false);

        AutoCompleteTextView productAutocompleteTextView = layoutDialog.findViewById(R.id.activity_util_product_code);
        ProductAdapterArray productAdapterArray = new ProductAdapterArray(ctx, android.R.layout.simple_dropdown_item_1line);
        productAutocompleteTextView.setAdapter(productAdapterArray);

        AutoCompleteTextView productLotAutocompleteTextView = layoutDialog.findViewById(R.id.activity_util_product_lot);

        AppCompatImageButton findUdcImageButton = layoutDialog.findViewById(R.id.imageButtonSearchUdc);

        AutoCompleteTextView udcAutocompleteTextView = layoutDialog.findViewById(R.id.activity_util_udc);

        autocompletetextlist.add(productAutocompleteTextView);
        autocompletetextlist.add(productLotAutocompleteTextView);
        autocompletetextlist.add(udcAutocompleteTextView);

        productAutocompleteTextView.setOnItemClickListener((parent, view, position, id) -> {
            Object selectedObject = parent.getItemAtPosition(position);
            if (selectedObject != null) {
                // Product code and description will be separated by a hyphen (-).
                int idx = selectedObject.toString().indexOf(" - ");
                productAutocompleteTextView.setText(selectedObject.toString().substring(0, idx).trim());
            }
        });

        // The search reads the product and lot fields at the moment it is pressed, without
        // trimming and without cutting a full scan at ';'.
        findUdcImageButton.setOnClickListener(v -> {
            LayoutInflater inflaterDialog = LayoutInflater.from(ctx);
            View myDialogView = inflaterDialog.inflate(R.layout.dialog_select_product_udc, null);

            // The UDC list opens full screen and is not cancelable, so it closes only through a
            // row tap, its cancel button or a failure.
            AlertDialog alertDialogUdcList = new AlertDialog.Builder(ctx, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen)
                    .setView(myDialogView)
                    .setCancelable(false)
                    .create();
            final LinearLayout container = myDialogView.findViewById(R.id.container);
            final ProgressBar progress = myDialogView.findViewById(R.id.progressBar);
            final MaterialTextView noUdcFromproductFound = myDialogView.findViewById(R.id.textViewNoUdcFromProduct);
            ProductBean udcProductBean = new ProductBean();
            final String productCode = productAutocompleteTextView.getText().toString();
            final String productLot = productLotAutocompleteTextView.getText().toString();
            udcProductBean.setValueProduct(productCode);
            udcProductBean.setLot(productLot);

            Gson googleJson = new Gson();
            String input = googleJson.toJson(udcProductBean);

            StringEntity stringEntity = new StringEntity(input, "UTF-8");
            stringEntity.setContentType("application/json");
            apiClient.addHeader("Authorization", "Bearer " + apiToken);
            apiClient.addHeader("Content-Type", "application/json; charset=utf-8");
            // This request drives only the list dialog's own progress bar and container, not the
            // activity overlay the other requests use.
            apiClient.post(ctx, getApiUrl(ctx) + "rest/service/ipvp/loadudcfromproduct", stringEntity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    progress.setVisibility(View.VISIBLE);
                    container.setVisibility(View.GONE);
                }

                @Override
                public void onFinish() {
                    progress.setVisibility(View.GONE);
                    container.setVisibility(View.VISIBLE);
                }

                @Override
                public void onSuccess(int status, Header[] headers, byte[] responseBody) {
                    try {
                        Gson googleJson = new Gson();
                        ProductBean udcProduct;
                        String responseText = new String(responseBody);
                        Log.d(TAG, "Response: " + responseText);
                        // The response is a bare array of product rows, each carrying a UDC id,
                        // quantity and location.
                        JSONArray productsJsonArray = new JSONArray(responseText);
                        int udcSize = productsJsonArray.length();
                        final List<ProductBean> udcFromProductLotList = new ArrayList<>();
                        // Clearing the container first keeps child index i equal to list index i,
                        // which the row click handler depends on.
                        container.removeAllViews();
                        for (int i = 0; i < udcSize; i++) {
                            udcProduct = googleJson.fromJson(productsJsonArray.get(i).toString(), ProductBean.class);
                            udcFromProductLotList.add(udcProduct);
                            LayoutInflater inflater = LayoutInflater.from(ctx);
                            View rowTemp = inflater.inflate(R.layout.row_udc_locator_from_productlot, null);

                            MaterialTextView udcNumberTextView = rowTemp.findViewById(R.id.textViewUdC);
                            MaterialTextView qtaTextView = rowTemp.findViewById(R.id.textViewQty);
                            MaterialTextView locationTextView = rowTemp.findViewById(R.id.textViewLocation);

                            udcNumberTextView.setText(Integer.toString(udcProduct.getUdcId()));
                            // A row without a quantity throws. The catch keeps the rows already
                            // added, and the empty label is not updated.
                            qtaTextView.setText(udcProduct.getQtyonhand().toString());
                            locationTextView.setText(udcProduct.getLocation());

                            // The tapped row's position in the container selects the matching
                            // bean. Its UDC number is written as a plain number, without "U#", and
                            // the list closes.
                            rowTemp.setOnClickListener(v -> {
                                int idx = container.indexOfChild(v);
                                udcAutocompleteTextView.setText(Integer.toString(udcFromProductLotList.get(idx).getUdcId()));
                                alertDialogUdcList.dismiss();
                            });
                            container.addView(rowTemp);
                        }

                        // The "no UDC" label shows only when the response array is empty.
                        noUdcFromproductFound.setVisibility((udcFromProductLotList.size() > 0) ? View.GONE : View.VISIBLE);


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    try {
                        // The list dialog closes first on every failure; the remove dialog behind
                        // it stays open.
                        alertDialogUdcList.dismiss();
                        if (responseBody != null) {

                            String str = new String(responseBody);
                            // A failure body that is not JSON throws to the outer catch, so no
                            // message is shown for it.
                            JSONObject errorObj = new JSONObject(str);

                            if (statusCode == ctx.getResources().getInteger(R.integer.error_http_expired_token)) {

                                Toasty.error(ctx, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();

                                // CHANGE ACTIVITY TO LOGIN PAGE
                                Intent intent = new Intent(ctx, LoginActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                ctx.startActivity(intent);

                            } else {
                                if (errorObj.has("error")) {
                                    Toasty.error(ctx, errorObj.getString("error"), Toast.LENGTH_LONG).show();
                                } else if (error.getMessage() != null && !error.getMessage().isEmpty()) {
                                    Toasty.error(ctx, error.getMessage()).show();
                                } else {
                                    Toasty.info(ctx, R.string.activity_login_unknown_toast_error, Toast.LENGTH_LONG).show();
                                }
                            }
                        } else {
                            try {
                                if ((statusCode == ctx.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == ctx.getResources().getInteger(R.integer.error_http_timeout_status_code))) {
                                    Toasty.error(ctx, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            final View dialogCancelButton = myDialogView.findViewById(R.id.dialog_cancel_button);
            dialogCancelButton.setOnClickListener(v1 -> alertDialogUdcList.dismiss());
            // The dialog is shown after the request is queued. The callbacks arrive on a later
            // UI-thread turn, when its views are already on screen.
            alertDialogUdcList.show();
        });

        Button submitButton = layoutDialog.findViewById(R.id.dialog_remove_product_from_udc_submit_button);
        submitButton.setOnClickListener(new RemoveProductFromUdcClickListener(productAutocompleteTextView, productLotAutocompleteTextView, udcAutocompleteTextView, alertDialog, apiToken, apiClient, preferences, relativeBackgroundLayout, progressBar, backgroundProgressLayout, ctx));

        Button cancelButton = layoutDialog.findViewById(R.id.dialog_remove_product_from_udc_cancel_button);
        cancelButton.setOnClickListener(v -> alertDialog.dismiss());

        alertDialog.show();

        alertDialog.setOnDismissListener(dialog -> {
            if (ctx instanceof IDialogProductCallback) {
                ((IDialogProductCallback) ctx).dismissDialogProduct();
            }
        });
        return autocompletetextlist;
    }

    /**
     * Submit of the remove-from-UDC dialog, run through RemoveProductFromUdcClickListener.
     */
    public static void onRemoveProductFromUdcClick(AutoCompleteTextView productAutocompleteTextView, AutoCompleteTextView productLotAutocompleteTextView, AutoCompleteTextView udcAutocompleteTextView, AlertDialog alertDialog, String apiToken, AsyncHttpClient apiClient, SharedPreferences preferences, RelativeLayout relativeBackgroundLayout, ProgressBar progressBar, LinearLayout backgroundProgressLayout, Context ctx, View v) {
            // Same checks as the add path: the product is non-blank after trim, a full scan is cut
            // to its code, and the lot is trimmed.
            String productCode = productAutocompleteTextView.getText().toString();
            if (!productCode.trim().isEmpty()) {
                String productLot = productLotAutocompleteTextView.getText().toString().trim();
                String productUdc = udcAutocompleteTextView.getText().toString().trim();

                if (productCode.contains(";")) {
                    String[] scannedDataArraySeparator = productAutocompleteTextView.getText().toString().split(";");
                    productCode = scannedDataArraySeparator[0];
                }
                // "U#" is stripped before parsing, so a scanned UDC label and a typed number give
                // the same id.
                productUdc = Utils.getUdcIdFromScan(productUdc);
                try {
                    int udcId = Integer.parseInt(productUdc);
                    // A parse failure keeps the dialog open with a toast. A valid id hands the
                    // dialog to callRemoveProductFromUdc, which closes it.
                    Utils.callRemoveProductFromUdc(alertDialog, productCode, productLot, udcId, apiToken, apiClient, preferences, relativeBackgroundLayout, progressBar, backgroundProgressLayout, ctx);
                } catch (NumberFormatException nfe) {
                    Toasty.error(ctx, R.string.udc_number_format_exception, Toast.LENGTH_LONG).show();
                }
            } else {
                Toasty.error(ctx, R.string.activity_utils_empty_product_toast_error, Toast.LENGTH_LONG).show();
                alertDialog.dismiss();
            }
    }
    /**
     * Builds a dialog with one UDC field and returns it in a one-element list. Submit looks the
     * UDC up and opens ManageUdcActivity with the result.
     */
    public static List<AutoCompleteTextView> manageUdc(String apiToken, AsyncHttpClient apiClient, SharedPreferences preferences, RelativeLayout relativeBackgroundLayout, ProgressBar progressBar, LinearLayout backgroundProgressLayout, Context ctx) {
        List autocompletetextlist = new ArrayList<AutoCompleteTextView>();
        LayoutInflater inflater = LayoutInflater.from(ctx);
        LinearLayout layoutDialog = (LinearLayout) inflater.inflate(R.layout.dialog_find_manage_udc, null);

        AlertDialog alertDialog = new MaterialAlertDialogBuilder(ctx).setView(layoutDialog).create();
        alertDialog.setCancelable(false);

        AutoCompleteTextView udcAutocompleteTextView = layoutDialog.findViewById(R.id.activity_util_udc);

        autocompletetextlist.add(udcAutocompleteTextView);


        // This layout reuses the remove-dialog button ids.
        Button submitButton = layoutDialog.findViewById(R.id.dialog_remove_product_from_udc_submit_button);
        submitButton.setOnClickListener(v -> {
            String productUdc = udcAutocompleteTextView.getText().toString().trim();
            // For example, "U#42" becomes 42 and is looked up. Text that is still not an integer
            // after stripping gives a toast and keeps the dialog open.
            if (!productUdc.trim().isEmpty()) {
                productUdc = Utils.getUdcIdFromScan(productUdc);
                try {
                    int udcId = Integer.parseInt(productUdc);
                    Utils.callRetrieveUdcInfos(alertDialog, udcId, apiToken, apiClient, preferences, relativeBackgroundLayout, progressBar, backgroundProgressLayout, ctx);
                } catch (NumberFormatException nfe) {
                    Toasty.error(ctx, R.string.udc_number_format_exception, Toast.LENGTH_LONG).show();
                }
            } else {
                Toasty.error(ctx, R.string.udc_mandatory, Toast.LENGTH_LONG).show();
                // An empty UDC closes the dialog with a "UDC mandatory" toast.
                alertDialog.dismiss();
            }
        });

        Button cancelButton = layoutDialog.findViewById(R.id.dialog_remove_product_from_udc_cancel_button);
        cancelButton.setOnClickListener(v -> alertDialog.dismiss());

        alertDialog.show();

        alertDialog.setOnDismissListener(dialog -> {
            if (ctx instanceof IDialogProductCallback) {
                ((IDialogProductCallback) ctx).dismissDialogProduct();
            }
        });
        return autocompletetextlist;
    }
    /**
     * Sends valueProduct, lot and udcId to removefromudc, with no location. It closes the input
     * dialog before the request and shows the server's "message" on success.
     */
    private static void callRemoveProductFromUdc(final AlertDialog customDialog, String productCode, String productLot, int productUdcId, String apiToken, AsyncHttpClient apiClient, SharedPreferences preferences, RelativeLayout relativeBackgroundLayout, ProgressBar progressBar, LinearLayout backgroundProgressLayout, Context ctx) {

        ProductBean productBean = new ProductBean();
        productBean.setValueProduct(productCode);
        // The lot is trimmed again here; an empty lot is serialised as "".
        productBean.setLot(productLot.trim());
        productBean.setUdcId(productUdcId);
        customDialog.dismiss();
        try {
            Gson googleJson = new Gson();
            String input = googleJson.toJson(productBean);

            StringEntity stringEntity = new StringEntity(input, "UTF-8");
            stringEntity.setContentType("application/json");

            apiClient.addHeader("Authorization", "Bearer " + apiToken);
            apiClient.addHeader("Content-Type", "application/json; charset=utf-8");
            apiClient.post(ctx, getApiUrl(ctx) + "rest/service/ipvp/removefromudc", stringEntity, "application/json", new AsyncHttpResponseHandler() {

                //when the request starts
                @Override
                public void onStart() {
                    relativeBackgroundLayout.setClickable(true);
                    relativeBackgroundLayout.setFocusable(true);
                    progressBar.setVisibility(View.VISIBLE);
                    backgroundProgressLayout.setVisibility(View.VISIBLE);
                }

                //when the request finishes
                @Override
                public void onFinish() {
                    relativeBackgroundLayout.setClickable(false);
                    relativeBackgroundLayout.setFocusable(false);
                    progressBar.setVisibility(View.GONE);
                    backgroundProgressLayout.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(int status, Header[] headers, byte[] responseBody) {
                    try {
                        String str = new String(responseBody);
                        JSONObject result = new JSONObject(str);
                        Log.e(TAG, result.toString());
                        // The success body must be an object with "message". Without it the catch
                        // only logs.
                        Toasty.info(ctx, result.getString("message"), Toast.LENGTH_SHORT).show();

                    } catch (Exception e) {
                        e.printStackTrace();
                        customDialog.dismiss();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Cancel the dialog
                    customDialog.dismiss();

                    try {
                        if (responseBody != null) {
                            try {
                                String str = new String(responseBody);
                                JSONObject errorObj = new JSONObject(str);

                                if (statusCode == ctx.getResources().getInteger(R.integer.error_http_expired_token)) {

                                    Toasty.error(ctx, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();

                                    // CHANGE ACTIVITY TO LOGIN PAGE
                                    Intent intent = new Intent(ctx, LoginActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    ctx.startActivity(intent);

                                } else {
                                    if (errorObj.has("error")) {
                                        String myError = errorObj.getString("error");
                                        if (myError != null) {
                                            Toasty.error(ctx, myError, Toast.LENGTH_LONG).show();
                                        } 
                                    } else {
                                        Toasty.error(ctx, error.getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            try {
                                if ((statusCode == ctx.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == ctx.getResources().getInteger(R.integer.error_http_timeout_status_code))) {
                                    Toasty.error(ctx, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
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
     * Sends a bean holding only the UDC id to getproductsfromudc. The raw response is handed to
     * ManageUdcActivity without being parsed here.
     */
    private static void callRetrieveUdcInfos(final AlertDialog customDialog, int productUdcId, String apiToken, AsyncHttpClient apiClient, SharedPreferences preferences, RelativeLayout relativeBackgroundLayout, ProgressBar progressBar, LinearLayout backgroundProgressLayout, Context ctx) {

        ProductBean productBean = new ProductBean();
        productBean.setUdcId(productUdcId);
        // The find dialog closes before the request, so a failure leaves the user on the calling
        // screen with a toast.
        customDialog.dismiss();
        try {
            Gson googleJson = new Gson();
            String input = googleJson.toJson(productBean);

            StringEntity stringEntity = new StringEntity(input, "UTF-8");
            stringEntity.setContentType("application/json");

            apiClient.addHeader("Authorization", "Bearer " + apiToken);
            apiClient.addHeader("Content-Type", "application/json; charset=utf-8");
            apiClient.post(ctx, getApiUrl(ctx) + "rest/service/ipvp/getproductsfromudc", stringEntity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    relativeBackgroundLayout.setClickable(true);
                    relativeBackgroundLayout.setFocusable(true);
                    progressBar.setVisibility(View.VISIBLE);
                    backgroundProgressLayout.setVisibility(View.VISIBLE);
                }

                //when the request finishes
                @Override
                public void onFinish() {
                    relativeBackgroundLayout.setClickable(false);
                    relativeBackgroundLayout.setFocusable(false);
                    progressBar.setVisibility(View.GONE);
                    backgroundProgressLayout.setVisibility(View.GONE);
                }

                @Override
                public void onSuccess(int status, Header[] headers, byte[] responseBody) {
                    try {
                        String responseText = new String(responseBody);
                        Log.d(TAG, "Response: " + responseText);
                        // No NEW_TASK flag is set here, unlike the login redirect, so ctx has to
                        // be an Activity for this start to work.
                        Intent intentManageUdc = new Intent(ctx, ManageUdcActivity.class);
                        // The whole response text travels as the "json" extra, and parsing it is
                        // left to ManageUdcActivity.
                        intentManageUdc.putExtra("json", responseText);
                        ctx.startActivity(intentManageUdc);

                    } catch (Exception e) {
                        e.printStackTrace();
                        customDialog.dismiss();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Cancel the dialog
                    customDialog.dismiss();

                    try {
                        if (responseBody != null) {
                            try {
                                String str = new String(responseBody);
                                // A failure body that is not JSON throws into the inner catch, and
                                // no message is shown.
                                JSONObject errorObj = new JSONObject(str);

                                if (statusCode == ctx.getResources().getInteger(R.integer.error_http_expired_token)) {

                                    Toasty.error(ctx, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();

                                    // CHANGE ACTIVITY TO LOGIN PAGE
                                    Intent intent = new Intent(ctx, LoginActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    ctx.startActivity(intent);

                                } else {
                                    if (errorObj.has("error")) {
                                        String myError = errorObj.getString("error");
                                        if (myError != null) {
                                            Toasty.error(ctx, myError, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toasty.error(ctx, error.getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            try {
                                if ((statusCode == ctx.getResources().getInteger(R.integer.error_http_default_status_code) || statusCode == ctx.getResources().getInteger(R.integer.error_http_timeout_status_code))) {
                                    Toasty.error(ctx, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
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
     * Removes every "U#" in the string, not only a leading one: "U#12" gives "12", and "12" is
     * returned unchanged. A null argument throws.
     */
    public static String getUdcIdFromScan(String scanUdcValue) {
        return scanUdcValue.replace("U#", "");
    }
     /**
      * Maps a locator code to its stored name through myDB. The input comes back unchanged when it
      * is not a known locator, its id is not positive, or the stored name is null or blank.
      * getApiUrl must have created myDB first.
      */
     public static String getFinalLocatorName(String locator) {

        if (myDB.islocator(locator)) {
            int locatorIdInt = myDB.getIdLocatorAsInt(locator);
            // Only a positive id is used to read the name; zero or less keeps the original code.
            if (locatorIdInt > 0) {
                String locatorValued = myDB.getLocatorName(locatorIdInt);
                if (locatorValued != null && !locatorValued.trim().isEmpty()) {
                    locator = locatorValued;
                }
            }
        }
        return locator;
    }

}
