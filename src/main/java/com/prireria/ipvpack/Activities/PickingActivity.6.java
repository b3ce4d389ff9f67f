package com.prireria.ipvpack.Activities;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textview.MaterialTextView;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.prireria.ipvpack.Classes.AttributeValueBean;
import com.prireria.ipvpack.Classes.IDialogLocationCallback;
import com.prireria.ipvpack.Classes.IDialogProductCallback;
import com.prireria.ipvpack.Classes.LocatorBean;
import com.prireria.ipvpack.Classes.OrderBean;
import com.prireria.ipvpack.Classes.ProductBean;
import com.prireria.ipvpack.Classes.Utils;
import com.prireria.ipvpack.Classes.WarehouseBean;
import com.prireria.ipvpack.R;

import cz.msebera.android.httpclient.entity.StringEntity;

import es.dmoral.toasty.Toasty;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the lines of one order as cards in container. A per-line dialog lets the user inspect,
 * confirm, close or cancel a line by posting to the ipvp REST service.
 */
public class PickingActivity extends AppCompatActivity implements  IDialogLocationCallback, IDialogProductCallback  {

    private static String TAG = "PickingListActivity";

    private Context _self;

    private Gson gson;

    private AsyncHttpClient client;

    private WarehouseBean warehouseBean;

    private String token;

    private LinearLayout container;

    private LinearLayout backgroundProgressLayout;

    private ProgressBar progressBar;

    private RelativeLayout relativeBackgroundLayout;

    /**
     * Movement lines of the product whose dialog was opened most recently. The submit handler
     * reads this field when clicked, and the delete and submit success paths reset it to null.
     */
    private List<ProductBean> movements;

    /**
     * Beans parsed by loadOrderLines, in arrival order. It is cleared only when a load replaces
     * everything.
     */
    private List<ProductBean> orderlines = new ArrayList<>();

    /**
     * Quality-check choices keyed by order line id, written by the dialog's submit button.
     * loadOrderLines never clears it, so a choice survives reloads and overrides the bean's own
     * flag when the dialog is reopened.
     */
    private Map<Integer, Boolean> isQualityCheckMap = new HashMap<>();

    private OrderBean orderBean;


    /**
     * Builds one card per JSON element. With append true, the container and orderlines are emptied
     * first and cards go to the end, so the array replaces the list. With append false, existing
     * cards stay and each new card goes to the top (index 0, or index 1 inside a UDC group). An
     * exception stops the loop and leaves the cards built so far in place.
     */
    private void loadOrderLines(JSONArray jsonArray, boolean append) {

        try {
            if (append) {
                container.removeAllViews();
                orderlines.clear();
            }
            Log.e(TAG, jsonArray.toString());
            for (int i=0; i<jsonArray.length(); i++) {

                // Each element is turned back into text and parsed with Gson into a ProductBean.
                final ProductBean productBean = gson.fromJson(jsonArray.get(i).toString(), ProductBean.class);

                orderlines.add(productBean);


                LinearLayout linearLayout;
                // Applied on all four sides through the layout params set further down.
                int margin = (int) getResources().getDimension(R.dimen.card_menu_item_margin);
                LayoutInflater inflater = getLayoutInflater();
                // Inflated with a null parent, so the root's XML layout params are dropped. The
                // explicit MATCH_PARENT/WRAP_CONTENT params further down take their place.
                linearLayout = (LinearLayout) inflater
                        .from(PickingActivity.this).inflate(R.layout.card_order_product, null);

                MaterialTextView code = linearLayout.findViewById(R.id.card_order_product_code);
                code.setText(productBean.getValueProduct());

                MaterialTextView name = linearLayout.findViewById(R.id.card_order_product_name);
                name.setText(productBean.getName());

                MaterialTextView quantity = linearLayout.findViewById(R.id.card_order_product_quantity);
                quantity.setText(String.valueOf(productBean.getQtyentered()));

                MaterialTextView qtymovement = linearLayout.findViewById(R.id.card_order_product_qtymovement);
                // A line with no movement yet shows "0" moved.
                if (productBean.getQtymovement() != null) {
                    qtymovement.setText(String.valueOf(productBean.getQtymovement()));
                }
                else {
                    qtymovement.setText("0");
                }

                MaterialTextView promisedDate = linearLayout.findViewById(R.id.card_order_datepromised);
                // Left untouched when absent, so the layout's own text stays.
                if (productBean.getDatepromised() != null) {
                    promisedDate.setText(productBean.getDatepromised());
                }

                // Locator rows appear only when the line has at least one locator. Outside
                // production picking orders, the from/to location labels and values on the card
                // are hidden.
                if ((productBean.getLocators() != null) && ( ! productBean.getLocators().isEmpty() )) {


                    if ( ! orderBean.isProductionPickingOrder()) {
                        linearLayout.findViewById(R.id.ubic_from_label).setVisibility(View.GONE);
                        linearLayout.findViewById(R.id.ubic_to_label).setVisibility(View.GONE);

                        linearLayout.findViewById(R.id.card_order_product_location).setVisibility(View.GONE);
                        linearLayout.findViewById(R.id.card_order_product_location_to).setVisibility(View.GONE);
                    }

                    for (LocatorBean locatorBean : productBean.getLocators()) {

                        LayoutInflater inflaterLocator = getLayoutInflater();
                        LinearLayout linearLayoutLocator = (LinearLayout) inflaterLocator.from(PickingActivity.this).inflate(R.layout.locator_picking_line, null );


                        MaterialTextView tv1 = linearLayoutLocator.findViewById(R.id.locator_picking_locator);
                        tv1.setText(locatorBean.getLocatorid());

                        MaterialTextView tv2 = linearLayoutLocator.findViewById(R.id.locator_picking_lot);
                        tv2.setText(locatorBean.getLotname());

                        MaterialTextView tv3 = linearLayoutLocator.findViewById(R.id.locator_picking_qty);
                        // Two decimals in the default locale. For example, 3.5 shows as "3.50", or
                        // "3,50" under an Italian locale.
                        tv3.setText(String.format("%.2f", locatorBean.getQtyonhand().doubleValue()));

                        int udcId = locatorBean.getUdcId();

                        MaterialTextView tv4 = linearLayoutLocator.findViewById(R.id.locator_picking_udc);
                        // An id of 0 or less means no UDC and shows as "-".
                        tv4.setText(  udcId > 0 ? Integer.toString(udcId) : "-");


                        LinearLayout list = linearLayout.findViewById(R.id.layout_order_product);
                        list.addView(linearLayoutLocator);
                    }
                }

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );

                layoutParams.setMargins(margin, margin, margin, margin);
                linearLayout.setLayoutParams(layoutParams);
                MaterialButton openAllAttributes = linearLayout.findViewById(R.id.card_order_product_open_attributes_button);
                // Card colouring rules. For an open line with some quantity moved, moved >=
                // entered gives the ok border and green button (e.g. 5 of 5), and less gives the
                // partial border and yellow (e.g. 3 of 5). Closed lines are always ok/green. Open
                // lines with nothing moved turn partial/yellow only when they have locators and
                // stock on hand covers the entered quantity; otherwise the layout's default look
                // stays. BigDecimal.compareTo ignores scale, so 5.0 and 5.00 compare equal.
                int sapi = Build.VERSION.SDK_INT;

                if ((productBean.getQtymovement() != null) && ( ! productBean.getIslineclose())){
                    if (productBean.getQtymovement().compareTo(productBean.getQtyentered()) >= 0) {
                        // setBackground exists only from API 16 (Jelly Bean), so older devices
                        // need the deprecated setBackgroundDrawable.
                        if (sapi < Build.VERSION_CODES.JELLY_BEAN) {
                            linearLayout.setBackgroundDrawable(ContextCompat.getDrawable(_self,R.drawable.design_box_borders_ok));
                        }
                        else {
                            linearLayout.setBackground(ContextCompat.getDrawable(_self, R.drawable.design_box_borders_ok));
                        }
                        openAllAttributes.setBackgroundColor(ContextCompat.getColor(_self, R.color.green));

                        // Only receiving documents get the second shade. Any entry recorded for
                        // this line in isQualityCheckMap, checked or not, turns the button darker
                        // green.
                        if (orderBean != null && orderBean.isISRecevingDocument()) {
                            if (isQualityCheckMap != null ) {
                                if (isQualityCheckMap.containsKey(productBean.getOrderlineId())){
                                    //Tutto ok (colore doppio verdea)
                                    openAllAttributes.setBackgroundColor(ContextCompat.getColor(_self, R.color.cactus_green_darker));
                                }
                            }
                        }


                    }
                    else {
                        if (sapi < Build.VERSION_CODES.JELLY_BEAN) {
                            linearLayout.setBackgroundDrawable(ContextCompat.getDrawable(_self,R.drawable.design_box_borders_partial));
                        }
                        else {
                            linearLayout.setBackground(ContextCompat.getDrawable(_self,R.drawable.design_box_borders_partial));
                        }
                        openAllAttributes.setBackgroundColor(ContextCompat.getColor(_self, R.color.yellow));
                    }
                }
                else {
                    // Reached when nothing has been moved or the line is closed. A closed line is
                    // ok/green even if its moved quantity falls short.
                    if (productBean.getIslineclose()) {
                        if (sapi < Build.VERSION_CODES.JELLY_BEAN) {
                            linearLayout.setBackgroundDrawable(ContextCompat.getDrawable(_self,R.drawable.design_box_borders_ok));
                        }
                        else {
                            linearLayout.setBackground(ContextCompat.getDrawable(_self, R.drawable.design_box_borders_ok));
                        }
                        openAllAttributes.setBackgroundColor(ContextCompat.getColor(_self, R.color.green));

                    }
                    else {
                        if (productBean.getLocators() != null) {
                            if ( ( ! productBean.getLocators().isEmpty() ) && ( productBean.getQtyonhand().compareTo(productBean.getQtyentered()) >= 0)) {
                                if (sapi < Build.VERSION_CODES.JELLY_BEAN) {
                                    linearLayout.setBackgroundDrawable(ContextCompat.getDrawable(_self,R.drawable.design_box_borders_partial));
                                }
                                else {
                                    linearLayout.setBackground(ContextCompat.getDrawable(_self,R.drawable.design_box_borders_partial));
                                }
                                openAllAttributes.setBackgroundColor(ContextCompat.getColor(_self, R.color.yellow));
                            }
                        }
                    }
                }


                // A fresh dialog is built on every click, so its views reflect the bean as it is
                // at click time.
                openAllAttributes.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {


                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());


                        LayoutInflater inflater = getLayoutInflater();

                        LinearLayout dialogLayout = (LinearLayout) inflater
                                .from(_self).inflate(R.layout.dialog_product_info, null);

                        MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(_self).setView(dialogLayout);
                        AlertDialog alertDialog = materialAlertDialogBuilder.create();

                        Button dialogProductInfoButton = dialogLayout.findViewById(R.id.dialog_product_info_submit);
                        Button buttonDialogProductCancelButton = dialogLayout.findViewById(R.id.dialog_product_cancel_button);
                        LinearLayout attributesContainer = dialogLayout.findViewById(R.id.dialog_product_info_attributes_plain_container);


                        MaterialTextView productName = dialogLayout.findViewById(R.id.dialog_product_info_title);

                        MaterialTextView productNameAttr = dialogLayout.findViewById(R.id.dialog_product_info_name);

                        MaterialTextView productBatchNumber = dialogLayout.findViewById(R.id.dialog_product_info_batch_number);
                        MaterialTextView productQuantity = dialogLayout.findViewById(R.id.dialog_product_info_quantity);
                        MaterialTextView productExpirationDate = dialogLayout.findViewById(R.id.dialog_product_info_expiration_date);
                        MaterialTextView productExpirationDateLabel = dialogLayout.findViewById(R.id.dialog_product_info_expirationWrite_date);

                        CheckBox chkProductLineclose = dialogLayout.findViewById(R.id.dialog_product_line_closex);

                        CheckBox chkIsQualityCheck = dialogLayout.findViewById(R.id.dialog_product_line_is_qualitycheck);

                        // Only lines with issotrx get the close checkbox. Its visibility later
                        // decides whether islineclose is sent.
                        if (productBean.getIssotrx()) {
                            chkProductLineclose.setVisibility(View.VISIBLE);
                            if (productBean.getIslineclose()) {
                                chkProductLineclose.setChecked(true);
                            }
                            else {
                                chkProductLineclose.setChecked(false);
                            }
                        }
                        else {
                            chkProductLineclose.setVisibility(View.GONE);
                        }
                        // Only receiving documents get the quality check box. A value already in
                        // isQualityCheckMap is copied into the bean first, so the box shows the
                        // last submitted choice.
                        if (orderBean.isISRecevingDocument()) {

                            chkIsQualityCheck.setVisibility(View.VISIBLE);
                            if (isQualityCheckMap != null) {
                                if (isQualityCheckMap.containsKey(productBean.getOrderlineId())) {
                                    productBean.setISQualityCheckPassed(isQualityCheckMap.get(productBean.getOrderlineId()) );
                                }
                            }

                            chkIsQualityCheck.setChecked(productBean.getISQualityCheckPassed());
                        }
                        else {
                            chkIsQualityCheck.setVisibility(View.GONE);
                        }


                        // The cancel button and the green styling appear only for inserted
                        // documents whose status is not "CO" (compared ignoring case).
                        if (orderBean.getIsdocinsert() && ( ! orderBean.getDocstatus().equalsIgnoreCase("CO") )) {
                            buttonDialogProductCancelButton.setVisibility(View.VISIBLE);

                            productName.setTextColor(getResources().getColor(R.color.green));
                            dialogProductInfoButton.setBackgroundColor(getResources().getColor(R.color.green));
                        }

                        attributesContainer.setVisibility(View.VISIBLE);

                        productNameAttr.setText(productBean.getName());

                        // A null or empty lot shows as "----".
                        if ((productBean.getLot() == null) || (productBean.getLot().isEmpty()) ) {
                            productBatchNumber.setText("----");
                        }
                        else {
                            productBatchNumber.setText(productBean.getLot());
                        }

                        if ((productBean.getDatefrom() == null) || (productBean.getDatefrom().isEmpty())) {
                            productExpirationDate.setVisibility(View.GONE);
                            productExpirationDateLabel.setVisibility(View.GONE);
                        }
                        else {
                            productExpirationDate.setText(productBean.getDatefrom());
                        }

                        // A null quantity shows "0"; otherwise the double form is shown, e.g. 2
                        // becomes "2.0".
                        if (productBean.getQtyentered() == null) {
                            productQuantity.setText("0");
                        }
                        else {
                            productQuantity.setText(productBean.getQtyentered().doubleValue() + "");
                        }

                        MaterialTextView productLocation = dialogLayout.findViewById(R.id.dialog_product_movement_location);
                        productLocation.setText(productBean.getLocation());


                        productExpirationDate = dialogLayout.findViewById(R.id.dialog_product_info_expiration_date);

                        if ((productBean.getDatefrom() == null) || (productBean.getDatefrom().isEmpty())) {
                            productExpirationDate.setVisibility(View.GONE);
                            productExpirationDateLabel.setVisibility(View.GONE);
                        }
                        else {
                            try {
                                String date = sdf.format(productBean.getDatefrom());
                                productExpirationDate.setText(date);
                            }
                            catch (Exception e) {
                                productExpirationDate.setText(productBean.getDatefrom());
                            }

                        }

                        if (productBean.getAttributes() != null) {
                            for (final AttributeValueBean attributeBean : productBean.getAttributes()) {

                                LayoutInflater inf = getLayoutInflater();
                                LinearLayout layout = (LinearLayout) inf
                                        .from(PickingActivity.this._self).inflate(R.layout.product_readonly_attribute, null);

                                MaterialTextView label = layout.findViewById(R.id.dialog_product_attribute_label);
                                label.setText(attributeBean.getLabel());


                                MaterialTextView value = layout.findViewById(R.id.dialog_product_attribute_value);
                                value.setText(attributeBean.getDisplayvalue());

                                attributesContainer.addView(layout);
                            }
                        }

                        // Assigned to the activity field rather than a local because the submit
                        // handler below reads movements when clicked.
                        movements = productBean.getMovementlines();

                        if (movements != null) {
                            for (final ProductBean movement : movements) {

                                LayoutInflater inflaterMovement = getLayoutInflater();
                                LinearLayout linearLayoutLocatorMovement = (LinearLayout) inflaterMovement.from(PickingActivity.this._self).inflate(R.layout.dialog_product_info_movement, null );

                                MaterialTextView tvex = linearLayoutLocatorMovement.findViewById(R.id.dialog_product_movement_qty);

                                // The entered quantity is preferred; the moved quantity is used
                                // only when it is null.
                                if (movement.getQtyentered() != null) {
                                    tvex.setText(movement.getQtyentered().doubleValue() + "");
                                }
                                else {
                                    tvex.setText(movement.getQtymovement().doubleValue() + "");
                                }

                                MaterialTextView tvex1 = linearLayoutLocatorMovement.findViewById(R.id.dialog_product_movement_location_to);
                                tvex1.setText(movement.getLocationTo());

                                MaterialTextView tvex2 = linearLayoutLocatorMovement.findViewById(R.id.dialog_product_movement_lotto);
                                tvex2.setText(movement.getLot());

                                MaterialTextView tvex3 = linearLayoutLocatorMovement.findViewById(R.id.dialog_product_movement_scadenzalotto);
                                tvex3.setText(movement.getDatefrom());

                                MaterialTextView tvex4 = linearLayoutLocatorMovement.findViewById(R.id.dialog_product_movement_location);
                                tvex4.setText(movement.getLocation());

                                MaterialTextView tvex5 = linearLayoutLocatorMovement.findViewById(R.id.dialog_product_movement_udc);
                                // Unlike the card, the dialog shows the raw id here, 0 included.
                                tvex5.setText(Integer.toString(movement.getUdcId()) );

                                if (movement.getConai() != null) {
                                    EditText tvex6 = linearLayoutLocatorMovement.findViewById(R.id.dialog_product_movement_conai);
                                    tvex6.setText(movement.getConai().doubleValue() + "");
                                }

                                // Edits are written straight back into the movement bean, which
                                // the submit handler serialises. Clearing the field stores zero
                                // rather than null.
                                EditText tvex6 = linearLayoutLocatorMovement.findViewById(R.id.dialog_product_movement_conai);
                                tvex6.addTextChangedListener(new TextWatcher() {
                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                    }

                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {
                                        if ((s != null) && (! s.toString().isEmpty())) {
                                            movement.setConai(new BigDecimal(s.toString()));
                                        }
                                        else {
                                            movement.setConai(BigDecimal.ZERO);
                                        }
                                    }
                                });

                                if (movement.getAttributes() != null) {

                                    for (final AttributeValueBean attributeBean : movement.getAttributes()) {

                                        LayoutInflater inf = getLayoutInflater();
                                        LinearLayout layout = (LinearLayout) inf
                                                .from(PickingActivity.this._self).inflate(R.layout.product_readonly_attribute, null);

                                        MaterialTextView label = layout.findViewById(R.id.dialog_product_attribute_label);
                                        label.setText(attributeBean.getLabel());


                                        MaterialTextView value = layout.findViewById(R.id.dialog_product_attribute_value);
                                        value.setText(attributeBean.getDisplayvalue());

                                        linearLayoutLocatorMovement.addView(layout);
                                    }
                                }

                                // Removes one movement line. The dialog closes first, then the
                                // server is asked to delete the line, and the line list is
                                // reloaded on success.
                                Button deleteMovement = linearLayoutLocatorMovement.findViewById(R.id.dialog_product_cancel_button_movement);

                                deleteMovement.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        alertDialog.dismiss();

                                        try {
                                            JSONObject jsonParam = new JSONObject();
                                            jsonParam.accumulate("movementlineId", movement.getMovementlineId());
                                            jsonParam.accumulate("orderlineId", productBean.getOrderlineId());

                                            StringEntity entity = new StringEntity(jsonParam.toString(),"UTF-8");
                                            entity.setContentType("application/json");

                                            // Headers are set on the shared client instance, not
                                            // on this request alone.
                                            client.addHeader("Authorization", "Bearer " + token);
                                            client.addHeader("Content-Type", "application/json; charset=utf-8");

                                            // The base URL from Utils.getApiUrl is joined with no
                                            // separator, so it has to end with a slash.
                                            client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/" + "deletemovement", entity, "application/json", new AsyncHttpResponseHandler() {


                                                @Override
                                                public void onStart() {

                                                    // The overlay is clickable and focusable only while
                                                    // the request runs. loopj calls onFinish after both
                                                    // success and failure, which releases it.
                                                    relativeBackgroundLayout.setClickable(true);
                                                    relativeBackgroundLayout.setFocusable(true);

                                                    progressBar.setVisibility(View.VISIBLE);

                                                    backgroundProgressLayout.setVisibility(View.VISIBLE);
                                                }

                                                @Override
                                                public void onFinish() {

                                                    relativeBackgroundLayout.setClickable(false);
                                                    relativeBackgroundLayout.setFocusable(false);

                                                    progressBar.setVisibility(View.GONE);

                                                    backgroundProgressLayout.setVisibility(View.GONE);
                                                }
                                                @Override
                                                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {

                                                    try {
                                                        String message = new String(responseBody);

                                                        // The body must be a JSON object; otherwise the
                                                        // catch skips the card removal and the reload.
                                                        JSONObject json = new JSONObject(message);

                                                        Log.e(TAG, json.toString());

                                                        Toasty.info(_self, R.string.product_removed).show();

                                                        alertDialog.dismiss();

                                                        movements = null;

                                                        // In inventory mode the card's parent is a UDC group
                                                        // whose child 0 is its label. A group left with one
                                                        // child or fewer is therefore empty and is removed
                                                        // as well.
                                                        ViewGroup parent = (ViewGroup) linearLayout.getParent();
                                                        parent.removeView(linearLayout);

                                                        if ((container.getChildCount() > 0) && (parent.getChildCount() <= 1)) {
                                                            container.removeView(parent);
                                                        }

                                                        loadlines();

                                                    }
                                                    catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }

                                                @Override
                                                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                                                    // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                                                    try {
                                                        // Without a body, only the default and timeout
                                                        // status codes raise a toast; any other failure is
                                                        // silent.
                                                        if (responseBody != null) {

                                                            String message = new String(responseBody);

                                                            // An expired token sends the user to LoginActivity
                                                            // with a cleared task, so back does not return here.
                                                            if (statusCode == _self.getResources().getInteger(R.integer.error_http_expired_token)) {
                                                                Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                                                                Intent intent = new Intent(_self, LoginActivity.class);
                                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                _self.startActivity(intent);
                                                            }
                                                            else {
                                                                Toasty.error(_self, error.getMessage()).show();
                                                            }
                                                        }
                                                        else {
                                                            if ( (statusCode == _self.getResources().getInteger(R.integer.error_http_default_status_code)) || (statusCode == _self.getResources().getInteger(R.integer.error_http_timeout_status_code)) ) {
                                                                Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                        }
                                        catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });

                                attributesContainer.addView(linearLayoutLocatorMovement);
                            }
                        }


                        AlertDialog dialogQTY = alertDialog;
                        // Confirms the line. The close flag and quality check are sent only when
                        // their boxes are visible, together with the conai value of every movement
                        // line in movements.
                        dialogProductInfoButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {

                                try {

                                    JSONObject jsonParam = new JSONObject();
                                    jsonParam.accumulate("orderlineId", productBean.getOrderlineId());

                                    if (chkProductLineclose.getVisibility() == View.VISIBLE) {
                                        jsonParam.accumulate("islineclose", chkProductLineclose.isChecked());
                                    }

                                    // The map is updated before the request, so the choice is kept
                                    // and shown even if the server call fails.
                                    if (chkIsQualityCheck.getVisibility() == View.VISIBLE) {
                                        if (isQualityCheckMap == null) {
                                            isQualityCheckMap = new HashMap<>();
                                        }
                                        productBean.setISQualityCheckPassed(chkIsQualityCheck.isChecked());
                                        isQualityCheckMap.put(productBean.getOrderlineId(), productBean.getISQualityCheckPassed());
                                    }

                                    if (movements != null) {

                                        JSONArray jsonArrayMovements = new JSONArray();
                                        for (final ProductBean movement : movements) {

                                            JSONObject jsonConai = new JSONObject();
                                            jsonConai.accumulate("conai", movement.getConai());
                                            jsonConai.accumulate("movementlineId", movement.getMovementlineId());

                                            jsonArrayMovements.put(jsonConai);
                                        }

                                        // Sent whenever movements is non-null; an empty list still
                                        // sends an empty array.
                                        jsonParam.accumulate("movementlines", jsonArrayMovements);
                                    }

                                    StringEntity entity = new StringEntity(jsonParam.toString(),"UTF-8");
                                    entity.setContentType("application/json");

                                    client.addHeader("Authorization", "Bearer " + token);
                                    client.addHeader("Content-Type", "application/json; charset=utf-8");

                                    client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/" + "setconai", entity, "application/json", new AsyncHttpResponseHandler() {


                                        @Override
                                        public void onStart() {

                                            relativeBackgroundLayout.setClickable(true);
                                            relativeBackgroundLayout.setFocusable(true);

                                            progressBar.setVisibility(View.VISIBLE);

                                            backgroundProgressLayout.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onFinish() {

                                            relativeBackgroundLayout.setClickable(false);
                                            relativeBackgroundLayout.setFocusable(false);

                                            progressBar.setVisibility(View.GONE);

                                            backgroundProgressLayout.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {

                                            try {

                                                String message = new String(responseBody);

                                                JSONObject json = new JSONObject(message);

                                                Log.e(TAG, json.toString());

                                                // Cleared so a later submit does not resend these
                                                // movement lines unless a dialog assigns them again.
                                                movements = null;

                                                dialogQTY.dismiss();


                                                ViewGroup parent = (ViewGroup) linearLayout.getParent();
                                                parent.removeView(linearLayout);

                                                if ((container.getChildCount() > 0) && (parent.getChildCount() <= 1)) {
                                                    container.removeView(parent);
                                                }
                                                loadlines();

                                            }
                                            catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        }

                                        @Override
                                        public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                                            // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                                            try {
                                                if (responseBody != null) {

                                                    String message = new String(responseBody);

                                                    if (statusCode == _self.getResources().getInteger(R.integer.error_http_expired_token)) {
                                                        Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                                                        Intent intent = new Intent(_self, LoginActivity.class);
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                        _self.startActivity(intent);
                                                    }
                                                    else {
                                                        Toasty.error(_self, error.getMessage()).show();
                                                    }
                                                }
                                                else {
                                                    if ( (statusCode == _self.getResources().getInteger(R.integer.error_http_default_status_code)) || (statusCode == _self.getResources().getInteger(R.integer.error_http_timeout_status_code)) ) {
                                                        Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                                catch(Exception e) {
                                    e.printStackTrace();
                                }
                                // Runs as soon as the request is queued, so the dialog closes
                                // whatever the outcome. The success handler's dismiss then has
                                // nothing left to close.
                                dialogQTY.dismiss();
                            }
                        });

                        // Cancels the line by posting one unit (qta 1) to the movement service
                        // with cancelOperation set. The dialog closes before the request is sent.
                        buttonDialogProductCancelButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                AlertDialog dialogQTY = alertDialog;
                                dialogQTY.dismiss();


                                try {

                                    JSONObject jsonParam = new JSONObject();
                                    jsonParam.accumulate("warehouseId", warehouseBean.getWarehouseId());
                                    jsonParam.accumulate("orderlineId", productBean.getOrderlineId());
                                    jsonParam.accumulate("orderId", orderBean.getOrderId());
                                    jsonParam.accumulate("productBarCode", productBean.getValueProduct());
                                    jsonParam.accumulate("locationBarCode", productBean.getLocation());
                                    jsonParam.accumulate("lotValue", productBean.getLot());
                                    jsonParam.accumulate("qta", 1);
                                    jsonParam.accumulate("cancelOperation", true);

                                    StringEntity entity = new StringEntity(jsonParam.toString(),"UTF-8");
                                    entity.setContentType("application/json");

                                    client.addHeader("Authorization", "Bearer " + token);
                                    client.addHeader("Content-Type", "application/json; charset=utf-8");

                                    client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/" + "movement", entity, "application/json", new AsyncHttpResponseHandler() {


                                        @Override
                                        public void onStart() {

                                            relativeBackgroundLayout.setClickable(true);
                                            relativeBackgroundLayout.setFocusable(true);

                                            progressBar.setVisibility(View.VISIBLE);

                                            backgroundProgressLayout.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public void onFinish() {

                                            relativeBackgroundLayout.setClickable(false);
                                            relativeBackgroundLayout.setFocusable(false);

                                            progressBar.setVisibility(View.GONE);

                                            backgroundProgressLayout.setVisibility(View.GONE);
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {

                                            try {

                                                String message = new String(responseBody);

                                                // This endpoint's success body must parse as a JSON
                                                // array. Anything else lands in the catch, and the
                                                // card stays.
                                                JSONArray json = new JSONArray(message);

                                                Log.e(TAG, json.toString());

                                                Toasty.info(_self, R.string.product_removed).show();

                                                dialogQTY.dismiss();

                                                ViewGroup parent = (ViewGroup) linearLayout.getParent();
                                                parent.removeView(linearLayout);

                                                if ((container.getChildCount() > 0) && (parent.getChildCount() <= 1)) {
                                                    container.removeView(parent);
                                                }

                                                // Only non-inventory lines carrying a UDC trigger a
                                                // reload. In every other case, removing the card is
                                                // the only change on screen.
                                                if ( ! orderBean.isInventoryOrderDocument()) {
                                                   if ( productBean.getUdcId() > 0) {
                                                       loadlines();
                                                   }
                                                }
                                            }
                                            catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        }

                                        @Override
                                        public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                                            // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                                            try {
                                                if (responseBody != null) {

                                                    String message = new String(responseBody);

                                                    // The error body is parsed before the status check,
                                                    // so a non-JSON body skips every message, including
                                                    // the expired-token redirect.
                                                    JSONObject jsonResponse = new JSONObject(message);

                                                    if (statusCode == _self.getResources().getInteger(R.integer.error_http_expired_token)) {
                                                        Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();
                                                        Intent intent = new Intent(_self, LoginActivity.class);
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                        _self.startActivity(intent);
                                                    }
                                                    else {
                                                        if (jsonResponse.has("error")) {
                                                            // A duration of 1 equals Toast.LENGTH_LONG.
                                                            Toasty.error(_self, jsonResponse.getString("error"), 1).show();
                                                        }
                                                        else {
                                                            Toasty.error(_self, error.getMessage()).show();
                                                        }
                                                    }
                                                }
                                                else {
                                                    if ( (statusCode == _self.getResources().getInteger(R.integer.error_http_default_status_code)) || (statusCode == _self.getResources().getInteger(R.integer.error_http_timeout_status_code)) ) {
                                                        Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                                catch(Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });


                        // show it
                        alertDialog.show();
                    }
                });

                MaterialTextView lp = linearLayout.findViewById(R.id.card_order_product_location);
                lp.setText(productBean.getLocation());

                MaterialTextView lpTo = linearLayout.findViewById(R.id.card_order_product_location_to);
                lpTo.setText(productBean.getLocationTo());

                View udcContainer = linearLayout.findViewById(R.id.udc_container);
                // The UDC row shows only for ids above 0.
                udcContainer.setVisibility(productBean.getUdcId() > 0 ? View.VISIBLE : View.GONE);

                MaterialTextView textViewUCP = linearLayout.findViewById(R.id.textViewUdC);
                textViewUCP.setText(Integer.toString(productBean.getUdcId()) );

                //////////////////////////////////////IS_Deliveting_document
                linearLayout.findViewById(R.id.is_progressivecode_container).setVisibility( orderBean.isISDeliveringDocument() ? View.VISIBLE : View.GONE);


                // The progressive code row is visible only for delivering documents; a null code
                // shows as empty text.
                MaterialTextView textViewISProgressiveCode = linearLayout.findViewById(R.id.textViewISProgressiveCode);
                String progressiveCode = productBean.getProgressiveCode();
                textViewISProgressiveCode.setText( progressiveCode == null ? "" : progressiveCode );

                ////////////////////////////////// Inventory_Document


                if (orderBean.isInventoryOrderDocument()) {


                    // Inventory documents group cards by UDC, with one group per id and a label as
                    // the group's first child.
                    int udcId = productBean.getUdcId();

                    Log.d(TAG, "CONTIENE UDC ID? -> " + productBean.getUdcId());
                    LinearLayout udcCardContainer = null;

                    // Finds the group by reading back its label, so this match must stay in step
                    // with the label text built below. With L as the udc string, id 0 is "No L"
                    // (case ignored). Id 42 is "L: 42", which compares as "42" once the prefix is
                    // stripped. Every child of container is assumed to be a LinearLayout with a
                    // MaterialTextView at index 0.
                    for (int k = 0; k < container.getChildCount(); k++) {

                        udcCardContainer = (LinearLayout) container.getChildAt(k);

                        MaterialTextView labelView = (MaterialTextView) ((LinearLayout) udcCardContainer).getChildAt(0);

                        String udcId_ = labelView.getText().toString().trim();

                        String labelViewText = getResources().getString(R.string.udc);

                        if (    (udcId == 0 && udcId_.equalsIgnoreCase("No " + labelViewText))
                             || (udcId_.replace(labelViewText + ": ","").equals(Integer.toString(udcId)))
                           ) {
                            break;
                        }
                        else {
                            // Reset on each miss, so a null after the loop means no group matched.
                            udcCardContainer = null;
                        }
                    }

                    if (udcCardContainer == null) {

                        LayoutInflater inflaterUDC = getLayoutInflater();
                        LinearLayout udcCardContainer_ = (LinearLayout) inflaterUDC.from(PickingActivity.this).inflate(R.layout.udc_products_card_container, null);


                        MaterialTextView labelView = udcCardContainer_.findViewById(R.id.udc_products_card_container_label);
                        String labelViewText = getResources().getString(R.string.udc);

                        // Must match the format parsed in the search loop above.
                        String udcLabelText = udcId == 0 ? "No " + labelViewText  : labelViewText + ": "  + udcId;
                        labelView.setText(udcLabelText);

                        container.addView(udcCardContainer_);
                        udcCardContainer = udcCardContainer_;
                    }

                    // The cast relies on the group already being in container. A group added
                    // without params gets container's default LinearLayout params, which are
                    // MarginLayoutParams. The margins are raw pixels, not dp.
                    ViewGroup.MarginLayoutParams paramsUDC = (ViewGroup.MarginLayoutParams) udcCardContainer.getLayoutParams();
                    paramsUDC.setMargins(10,5,10,5);


                    // Index 1 keeps the label at index 0 and puts the new card right under it.
                    if (append) {
                        ((ViewGroup) udcCardContainer).addView(linearLayout);
                    }
                    else {
                        ((ViewGroup) udcCardContainer).addView(linearLayout, 1);
                    }
                }
                else {
                    ///////////normale
                    if (append) {
                        // Append adds cards in arrival order. Otherwise each card goes on top, so
                        // a batch ends up reversed: lines A then B with append false show B above
                        // A.
                        container.addView(linearLayout);
                    } else {
                        container.addView(linearLayout, 0);
                    }
                }
            }
        }
        catch (Exception e) {
            // Parsing or layout errors are only printed, and the remaining elements of the array
            // are not shown.
            e.printStackTrace();
        }
    }
}
