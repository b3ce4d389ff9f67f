package com.prireria.ipvpack.Activities;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.prireria.ipvpack.Classes.AttributeSyncBean;
import com.prireria.ipvpack.Classes.AttributeValueSyncBean;
import com.prireria.ipvpack.Classes.DBManager;
import com.prireria.ipvpack.Classes.HttpCallback;
import com.prireria.ipvpack.Classes.HttpUtils;
import com.prireria.ipvpack.Classes.IDialogLocationCallback;
import com.prireria.ipvpack.Classes.IDialogProductCallback;
import com.prireria.ipvpack.Classes.LotSyncBean;
import com.prireria.ipvpack.Classes.OrderBean;
import com.prireria.ipvpack.Classes.ProductBean;
import com.prireria.ipvpack.Classes.ProductScanBean;
import com.prireria.ipvpack.Classes.ProductSyncBean;
import com.prireria.ipvpack.Classes.Utils;
import com.prireria.ipvpack.Classes.WarehouseBean;
import com.prireria.ipvpack.R;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import es.dmoral.toasty.Toasty;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import studio.carbonylgroup.textfieldboxes.ExtendedEditText;

public class PickingActivity extends AppCompatActivity implements IDialogLocationCallback, IDialogProductCallback {
    private Context _self;
    private static String TAG = "PickingListActivity";
    private OrderBean orderBean;
    private Gson gson;
    private DBManager myDb;
    private AsyncHttpClient client;
    private LinearLayout backgroundProgressLayout;
    private RelativeLayout relativeBackgroundLayout;
    private String token;
    private WarehouseBean warehouseBean;
    private ProductScanBean actualproductscan;
    private String actualUdcScan;
    private String actuallocatorscan;
    private BigDecimal countQta;
    private BigDecimal countQtaSecondary;
    private Boolean ispopupopen;
    private ArrayList<LotSyncBean> lotSyncList;
    private String lotdate = null;
    private String lotvalue = null;
    private HashMap<String, AutoCompleteTextView> attributes_map;
    private AutoCompleteTextView locationCodeTo;
    private AutoCompleteTextView productCode;
    private AutoCompleteTextView locationCode;
    private AlertDialog palletInfosErrorDialog;
    private ProgressBar progressBar;
    private Double conaid;
    private Double qty1;
    private Double qty2;

    /**
     * Builds and shows the add-product dialog for actualproductscan, which must be non-null along
     * with orderBean, warehouseBean, locationCode, productCode, client and lotSyncList. It may
     * fire up to three kinds of request: getpreferredlocator, getattributesetinstance for each
     * qualifying attribute, and getlocatorproductqty.
     */
    public void openpopup()
    {
        // Per-dialog values are reset so that nothing from a previous popup reaches movement.
        ispopupopen=true;

        lotdate = null;
        lotvalue = null;
        qty1 = null;
        qty2 = null;
        conaid = null;

        // A fresh map is created for every popup; it holds one input per product attribute, keyed
        // by attribute id as a string.
        attributes_map = new HashMap<>();

        getLayoutInflater();
        LinearLayout popView = (LinearLayout) LayoutInflater.from(this._self).inflate(R.layout.dialog_add_product, null);

        AlertDialog dialog = new AlertDialog.Builder(this._self, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen)
                .setView(popView)
                .create();

        ((MaterialTextView) popView.findViewById(R.id.dialog_add_product_code)).setText(this.actualproductscan.getCode());
        ((MaterialTextView) popView.findViewById(R.id.dialog_add_product_description)).setText(this.actualproductscan.getDesc());

        MaterialTextView dialogProductqtapicking = (MaterialTextView) popView.findViewById(R.id.dialog_add_product_qtapicking);

        MaterialTextView qtasettinglocator = (MaterialTextView) popView.findViewById(R.id.dialog_add_product_qty);

        String um = "";
        String umSec = "";
        Cursor umdata = this.myDb.getUmData(this.actualproductscan.getCode());
        // Without unit-of-measure data, the method returns before the dialog is ever shown.
        if (umdata.getCount() == 0) {
            Toasty.error(_self, _self.getString(R.string.update_system_data_alert), Toast.LENGTH_LONG).show();
            return;
        }

        // If several rows come back, the last row's units win.
        while (umdata.moveToNext()) {
            um = umdata.getString(0);
            umSec = umdata.getString(1);
        }


        final ExtendedEditText quantity = (ExtendedEditText) popView.findViewById(R.id.dialog_add_product_quantity);
        quantity.setSuffix(" " + um);

        final ExtendedEditText quantitysecum = (ExtendedEditText) popView.findViewById(R.id.dialog_add_product_quantity_secondary_um);
        quantitysecum.setSuffix(" " + umSec);

        final ExtendedEditText conai = (ExtendedEditText) popView.findViewById(R.id.dialog_add_product_quantity_conai);
        conai.setSuffix(" KG");


        countQta = BigDecimal.ZERO;


        // The secondary quantity is offered only when the product has a secondary unit, and its
        // counter is reset only in that case.
        if (umSec == null || umSec.isEmpty()) {
            popView.findViewById(R.id.dialog_add_product_quantity_container_secondary_um).setVisibility(View.GONE);
        } else {
            popView.findViewById(R.id.dialog_add_product_quantity_container_secondary_um).setVisibility(View.VISIBLE);
            countQtaSecondary = BigDecimal.ZERO;
        }


        // Copies the available-at-locator text into the quantity field, to ship everything.
        popView.findViewById(R.id.button_shipall_quantity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                quantity.setText(qtasettinglocator.getText());
            }
        });

        // The Boolean is unboxed here, so the flag must not be null.
        if (orderBean.getIswarehouseto() == true) {
            (popView.findViewById(R.id.dialog_add_product_layout_locatorto)).setVisibility(View.VISIBLE);

            // Without a destination warehouse, the destination locator list falls back to the
            // source warehouse.
            String warehouseCodeTo = orderBean.getWarehouseValueTo();

            if (warehouseCodeTo == null) {
                warehouseCodeTo = orderBean.getWarehouseValue();
            }

            List<String> locatorListTo = this.myDb.listlocatorByWarehouse(warehouseCodeTo);

            final ArrayAdapter<String> adapterTo = new ArrayAdapter<String>(_self, android.R.layout.simple_dropdown_item_1line, locatorListTo);
            locationCodeTo = (AutoCompleteTextView) popView.findViewById(R.id.dialog_add_product_input_locatorto);
            locationCodeTo.setAdapter(adapterTo);

            // A preferred destination locator is requested only for locator-changing documents
            // whose scan has both a product code and a lot.
            if (orderBean.isLocatorChangingDocument()) {
                if (actualproductscan.getCode() != null && !actualproductscan.getCode().trim().isEmpty() &&
                    actualproductscan.getLot() != null && !actualproductscan.getLot().trim().isEmpty())
                {
                    ProductBean productBean = new ProductBean();
                    productBean.setName(actualproductscan.getCode());
                    productBean.setLot(actualproductscan.getLot());
                    productBean.setWarehouseId(orderBean.getWarehouseIdTo());
                    productBean.setLocation(actuallocatorscan);  // locatore from

                    Gson gson1 = new Gson();
                    String jsonBean = gson1.toJson(productBean);

                    StringEntity entity = new StringEntity(jsonBean, "UTF-8");
                    entity.setContentType("application/json");

                    // Headers are stored on the shared client, so they also apply to every later
                    // request made through it.
                    client.addHeader("Authorization", "Bearer " + token);
                    client.addHeader("Content-Type", "application/json; charset=utf-8");
                    client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/getpreferredlocator", entity, "application/json", new AsyncHttpResponseHandler() {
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
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            try {
                                String preferredLocatorName = new String(responseBody);
                                Log.e(TAG, preferredLocatorName);
                                // An empty body means the server has no preference, and the field
                                // keeps its current value.
                                if (preferredLocatorName.trim().isEmpty())
                                    Log.i(TAG, "No preferred locator found..");
                                else
                                    locationCodeTo.setText(preferredLocatorName);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            try {
                                if (responseBody != null) {
                                    String responseString = new String(responseBody);
                                    JSONObject myJson = new JSONObject(responseString);
                                    // An expired token sends the user to LoginActivity and clears
                                    // the whole task stack, so no earlier screen can be returned
                                    // to.
                                    if (statusCode == _self.getResources().getInteger(R.integer.error_http_expired_token)) {
                                        Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();

                                        Intent intent = new Intent(_self, LoginActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        _self.startActivity(intent);
                                    } else if (myJson.has("error")) {
                                        Toasty.error(_self, myJson.getString("error"), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toasty.error(_self, error.getMessage()).show();
                                    }
                                } else {
                                    // With no response body, only the default and timeout status
                                    // codes produce a message. Any other status fails silently.
                                    if ((statusCode == _self.getResources().getInteger(R.integer.error_http_default_status_code)) ||
                                            (statusCode == _self.getResources().getInteger(R.integer.error_http_timeout_status_code))) {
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

            // Fills the destination warehouse's default locator, using the same warehouse
            // fallback. When there is no default, the field is left as it is.
            popView.findViewById(R.id.button_ground_location_to).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String whcode = orderBean.getWarehouseValueTo();

                    if (whcode == null) {
                        whcode = orderBean.getWarehouseValue();
                    }

                    String defaultlocator = myDb.getDefaultLocatorByWarehouse(whcode);
                    if (defaultlocator != null) {
                        locationCodeTo.setText(defaultlocator);
                    }
                }
            });

            // The order's default destination locator is written synchronously. The
            // getpreferredlocator reply arrives later and overwrites it whenever the reply body is
            // not blank.
            String defaultlocatorto = orderBean.getLocatordefaultto();
            if (defaultlocatorto != null) {
                locationCodeTo.setText(defaultlocatorto);
            }
        } else {
            (popView.findViewById(R.id.dialog_add_product_layout_locatorto)).setVisibility(View.GONE);
        }

        ProductSyncBean productbean = this.myDb.getProduct(this.actualproductscan.getCode());
        // An unknown product aborts before the dialog is shown.
        if (productbean == null) {
            Toasty.error(this._self, R.string.error_product_not_present, Toast.LENGTH_LONG).show();
            return;
        }

        // Lots from the database are appended to lotSyncList. Their names are then read back by
        // serializing the list to JSON and reading each entry's "name" key.
        Cursor lotlist = this.myDb.getLotByProduct(productbean.getM_product_id());

        List<String> lotis = new ArrayList<String>();
        while (lotlist.moveToNext()) {
            LotSyncBean tempbean = new LotSyncBean();
            tempbean.setM_lot_id(lotlist.getInt(0));
            tempbean.setName(lotlist.getString(1));
            lotSyncList.add(tempbean);
        }

        try {
            String lotListJson = gson.toJson(lotSyncList);
            JSONArray lotListJsonArray = new JSONArray(lotListJson);
            for (int i = 0; i < lotListJsonArray.length(); i++) {
                JSONObject lot = lotListJsonArray.getJSONObject(i);
                lotis.add(lot.getString("name"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        final AutoCompleteTextView inputlot = (AutoCompleteTextView) popView.findViewById(R.id.dialog_add_product_input_lot);

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this._self, android.R.layout.simple_list_item_1, lotis);
        // Lot suggestions appear after a single typed character.
        inputlot.setThreshold(1);
        inputlot.setAdapter(adapter);

        // A lot present in the scan is pre-filled but can still be edited.
        if (this.actualproductscan.getLot() != null && !this.actualproductscan.getLot().isEmpty()) {
            inputlot.setText(this.actualproductscan.getLot());
        }

        TextInputEditText mDisplayDate = (TextInputEditText) popView.findViewById(R.id.dialog_add_product_input_date);

        Utils.setDatePicker(mDisplayDate, this._self);


        // Lot and lot date stay hidden unless the product's islot flag is "Y", compared
        // case-insensitively.
        popView.findViewById(R.id.layout_add_produt_lot).setVisibility(View.GONE);
        popView.findViewById(R.id.layout_add_produt_lotdate).setVisibility(View.GONE);

        if (productbean != null && productbean.getIslot() != null && productbean.getIslot().equalsIgnoreCase("Y")) {
            popView.findViewById(R.id.layout_add_produt_lot).setVisibility(View.VISIBLE);
            popView.findViewById(R.id.layout_add_produt_lotdate).setVisibility(View.VISIBLE);
        }


        final LinearLayout layout = (LinearLayout) popView.findViewById(R.id.dialog_add_product_minimize_keyboard);

        MaterialButton cancelbut = (MaterialButton) popView.findViewById(R.id.dialog_add_product_cancel_button);
        cancelbut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                ispopupopen = false;

                // The destination field reference is dropped so that the next popup creates its
                // own.
                locationCodeTo = null;

                // The source locator is cleared when the order has no default source locator, is a
                // sales transaction, or is a document insert. Otherwise it is kept for the next
                // scan.
                if (orderBean.getLocatordefaultfrom() == null || orderBean.getIssotrx() == true) {
                    locationCode.setText("");
                    actuallocatorscan = null;
                }

                if (orderBean.getIsdocinsert() == true) {
                    locationCode.setText("");
                    actuallocatorscan = null;
                }

                productCode.setText("");
                actualproductscan = null;
                actualUdcScan = null;
            }
        });

        MaterialButton submitbut = (MaterialButton) popView.findViewById(R.id.dialog_add_product_submit_button);
        submitbut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean dopost = true;

                if (orderBean.getIswarehouseto() == true) {
                    // A destination locator is mandatory whenever the order moves goods to a
                    // warehouse.
                    if (locationCodeTo.getText() == null || locationCodeTo.getText().toString().trim().equals("")) {
                        Toasty.error(_self, R.string.mandatory_location).show();
                        return;
                    }
                }


                // The quantity must parse as a number greater than zero. "0" or blank text is
                // rejected here.
                if (quantity.getText() == null || quantity.getText().toString().trim().isEmpty() || Double.parseDouble(quantity.getText().toString().trim()) <= 0) {
                    Toasty.error(_self, R.string.quantity_required).show();
                    dopost = false;
                } else {
                    qty1 = Double.parseDouble(quantity.getText().toString());
                }


                if (dopost)
                {
                    // A lot is demanded only for lot-managed products.
                    if (productbean.getIslot() != null && productbean.getIslot().equalsIgnoreCase("Y") && inputlot.getText() != null && inputlot.getText().toString().isEmpty()) {
                        Toasty.error(_self, R.string.lot_required).show();
                        dopost = false;
                    }
                }


                if (dopost) {
                    if (mDisplayDate.getText() != null) {
                        lotdate = mDisplayDate.getText().toString();
                    }

                    if (inputlot.getText() != null) {
                        lotvalue = inputlot.getText().toString();
                    }

                    // qty2 and conaid change only for positive inputs. Otherwise they keep the
                    // null set when the popup opened, so movement receives null rather than 0.
                    if (quantitysecum.getText() != null && Double.parseDouble(quantitysecum.getText().toString()) > 0) {
                        qty2 = Double.parseDouble(quantitysecum.getText().toString());
                    }

                    if (conai.getText() != null && Double.parseDouble(conai.getText().toString()) > 0) {
                        conaid = Double.parseDouble(conai.getText().toString());
                    }

                    Double qta;
                    // The amount at the locator is read from the dialog's display. Missing or
                    // non-positive values count as 0.
                    if (qtasettinglocator.getText() != null && Double.parseDouble(qtasettinglocator.getText().toString()) > 0) {
                        qta = Double.parseDouble(qtasettinglocator.getText().toString());
                    } else {
                        qta = 0.0;
                    }

                    String showMe = "";

                    // Lists each attribute whose field has text, so the user can confirm the
                    // choices.
                    if (!attributes_map.isEmpty()) {
                        new JSONObject();

                        for (String key : attributes_map.keySet()) {
                            AutoCompleteTextView autoCompleteTextView = attributes_map.get(key);

                            if ((autoCompleteTextView != null) && (autoCompleteTextView.getText() != null) && (!autoCompleteTextView.getText().toString().equals(""))) {
                                showMe += "Attributo " + myDb.getAttributeTitle(key) + " settato a " + autoCompleteTextView.getText() + "\n";
                            }
                        }
                    }

                    // Picking more than the locator holds only adds a warning and does not block
                    // submission. For example, 12 requested against 10 available triggers it, and
                    // with 0 available any positive quantity does.
                    if (qty1 > qta) {
                        String ShowMeGrandale = _self.getString(R.string.handling_will_reported);
                        showMe += ShowMeGrandale;
                    }

                    // Any text in showMe, whether attribute choices or an over-quantity warning,
                    // requires confirmation first. In that case movement receives true as its
                    // sixth argument; the direct path passes false.
                    if (!showMe.isEmpty()) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(_self);
                        alert.setTitle(R.string.attention_caps);

                        alert.setMessage(showMe);

                        alert.setCancelable(true);
                        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int whichButton) {
                                // The same flow as the direct call, but flagged as having gone
                                // through the confirmation.
                                movement(qty1, qty2, conaid, lotvalue, lotdate, true, dialog);
                            }
                        });

                        alert.setNegativeButton(R.string.dialog_generic_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int whichButton) {
                                dialogInterface.dismiss();

                                dialog.dismiss();

                                if (orderBean.getLocatordefaultfrom() == null || orderBean.getIssotrx() == true) {
                                    locationCode.setText("");
                                    actuallocatorscan = null;
                                }

                                if (orderBean.getIsdocinsert() == true) {
                                    locationCode.setText("");
                                    actuallocatorscan = null;
                                }

                                productCode.setText("");
                                actualproductscan = null;
                                ispopupopen = false;
                            }
                        });
                        alert.show();
                    } else {
                        movement(qty1, qty2, conaid, lotvalue, lotdate, false, dialog);
                    }
                }
            }
        });


        if (productbean != null) {
            List<AttributeSyncBean> listatr = this.myDb.getAttributeProductUse(productbean.getAttributeuse());

            for (AttributeSyncBean tempatr : listatr) {
                Log.d(TAG, "ATTRIBUTE: " + tempatr.toString());

                getLayoutInflater();
                LinearLayout attributeLayout = (LinearLayout) LayoutInflater.from(this._self).inflate(R.layout.product_attribute, null);
                ((MaterialTextView) attributeLayout.findViewById(R.id.attribute_name_id)).setText(tempatr.getName());

                final AutoCompleteTextView dialogspinner = (AutoCompleteTextView) attributeLayout.findViewById(R.id.attribute_value_id);
                // Input type 0 stops the keyboard, so values can only be picked from the
                // drop-down, which opens on click or focus.
                dialogspinner.setInputType(0);
                dialogspinner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((AutoCompleteTextView) v).showDropDown();
                    }
                });
                dialogspinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            ((AutoCompleteTextView) v).showDropDown();
                        }
                    }
                });

                List<String> values = new ArrayList<>();
                // The leading blank entry gives the user a way to leave the attribute without a
                // value.
                values.add(" ");

                for (AttributeValueSyncBean att : tempatr.getValues()) {
                    values.add(att.getValue());
                }

                final ArrayAdapter<String> adapterspin = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, values);

                dialogspinner.setAdapter(adapterspin);

                // Fields are registered in attributes_map only when the container exists. The
                // id-string key is what getAttributeTitle and the stato lookup rely on.
                if (layout != null) {
                    layout.addView(attributeLayout);
                    attributes_map.put(tempatr.getM_attribute_id() + "", dialogspinner);
                }

                // The scan's stato is expected as "<attribute id>@<value key>". At build time it
                // still holds the scan's own value, because the server reply that overwrites it
                // comes later.
                if (actualproductscan.getStato() != null && actualproductscan.getStato().contains("@")) {
                    if (tempatr.getM_attribute_id() == 1000012) {
                        String attributeId = actualproductscan.getStato().split("@")[0];
                        String attributeKey = actualproductscan.getStato().split("@")[1];

                        if ((tempatr.getM_attribute_id() + "").equalsIgnoreCase(attributeId)) {
                            Log.d(TAG, "STATO: " + actualproductscan.getStato());
                            if (actualproductscan.getStato() != null) {
                                for (AttributeValueSyncBean value : tempatr.getValues()) {

                                    Log.d(TAG, "Value: " + value + " --> AttrValue: " + attributeKey);

                                    // Value keys are compared case-insensitively, and the first
                                    // match wins.
                                    if (value.getKey().equalsIgnoreCase(attributeKey)) {
                                        Log.d(TAG, "STATO BANCALE TROVATO: " + value.getValue());
                                        dialogspinner.setText(value.getValue());
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }


                try {

                    // A server lookup runs only for attribute 1000016 and only when the serial
                    // contains '@'.
                    if (actualproductscan.getSerial() != null && actualproductscan.getSerial().contains("@") && tempatr.getM_attribute_id() == 1000016) {

                        String serial = actualproductscan.getSerial();

                        JSONObject params2 = new JSONObject();
                        params2.accumulate("serial", serial);

                        StringEntity entity2 = new StringEntity(params2.toString(), "UTF-8");
                        entity2.setContentType("application/json");

                        client.addHeader("Authorization", "Bearer " + this.token);
                        client.addHeader("Content-Type", "application/json; charset=utf-8");
                        client.post(_self, Utils.getApiUrl(_self) + "rest/service/ipvp/getattributesetinstance", entity2, "application/json", new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {

                                // Submit stays disabled while the serial lookup runs. onFinish
                                // does not restore it; only the matched paths below re-enable it,
                                // and the failure path closes the dialog instead.
                                submitbut.setClickable(false);
                                submitbut.setText("Attendi..");

                            }

                            @Override
                            public void onFinish() {

                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                try {
                                    new Gson();

                                    String responseBodyString = new String(responseBody);
                                    System.out.println("RISPOSTA->" + responseBodyString);

                                    JSONObject jsonObj = new JSONObject(responseBodyString);

                                    String serialread = jsonObj.getString("serial");
                                    System.out.println("SERIALE-->" + serialread);

                                    actualproductscan.setSerial(serialread);

                                    // A serial may carry a prefix before '#'. Only the part after
                                    // the first '#' is parsed, so "A#1000016@K" becomes
                                    // "1000016@K". The full server string has already been stored
                                    // on the scan above.
                                    if (serialread.contains("#")) {
                                        String[] check2 = serialread.split("#");
                                        serialread = check2[1];
                                    }


                                    // The serial must look like "<id>@<key>". Without an '@',
                                    // split yields a single element, indexing [1] throws, and the
                                    // catch below shows the product-not-present toast while the
                                    // submit button stays disabled.
                                    String attributeId = serialread.split("@")[0];
                                    String attributeKey = serialread.split("@")[1];

                                    if ((tempatr.getM_attribute_id() + "").equalsIgnoreCase(attributeId)) {

                                        AttributeSyncBean attribute = null;
                                        if (actualproductscan.getSerial() != null) {
                                            for (AttributeValueSyncBean value : tempatr.getValues()) {
                                                if (value.getKey().equalsIgnoreCase(attributeKey)) {
                                                    attribute = tempatr;

                                                    Log.d(TAG, "Serial value: " + value.getValue());

                                                    dialogspinner.setText(value.getValue());
                                                    // A matched serial also fills the quantity and conai
                                                    // fields from the scan's qta1 and qta2.
                                                    quantity.setText("" + actualproductscan.getQta1());
                                                    conai.setText("" + actualproductscan.getQta2());
                                                    break;
                                                }
                                            }

                                            // When no local value matches the key, attributes are
                                            // synced from the server and the same search is
                                            // repeated once against the refreshed database. If
                                            // there is still no match, the popup closes and the
                                            // scan state is cleared.
                                            if (attribute == null) {
                                                // REFRESH ATTRIBUTE LIST //

                                                submitbut.setClickable(false);
                                                submitbut.setText("Attendi..");

                                                HttpUtils.syncattribute(client, token, getApplicationContext(), new HttpCallback() {
                                                    @Override
                                                    public void finish() {
                                                        AttributeSyncBean attribute2 = null;

                                                        List<AttributeSyncBean> listatr2 = myDb.getAttributeProductUse(productbean.getAttributeuse());
                                                        for (AttributeSyncBean tempatr2 : listatr2) {
                                                            if ((tempatr2.getM_attribute_id() + "").equalsIgnoreCase(attributeId)) {
                                                                for (AttributeValueSyncBean value : tempatr2.getValues()) {
                                                                    if (value.getKey().equalsIgnoreCase(attributeKey)) {
                                                                        attribute2 = tempatr2;

                                                                        Log.d(TAG, "Serial value after sync: " + value.getValue());

                                                                        dialogspinner.setText(value.getValue());
                                                                        quantity.setText("" + actualproductscan.getQta1());
                                                                        conai.setText("" + actualproductscan.getQta2());
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                        }

                                                        if (attribute2 != null) {
                                                            submitbut.setClickable(true);
                                                            submitbut.setText(R.string.dialog_generic_ok);
                                                        } else {
                                                            dialog.dismiss();

                                                            productCode.setText("");

                                                            actualproductscan = null;
                                                            actualUdcScan = null;
                                                            ispopupopen = false;

                                                            Toasty.error(_self, R.string.error_retrieving_pallet_infos_message, Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                });
                                            } else {
                                                submitbut.setClickable(true);
                                                submitbut.setText(R.string.dialog_generic_ok);
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    Toasty.error(_self, R.string.error_product_not_present, Toast.LENGTH_LONG).show();
                                    ex.printStackTrace();
                                }
                            }

                            // Any failure closes the popup and clears the scan state before
                            // reporting.
                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                try {
                                    dialog.dismiss();

                                    productCode.setText("");

                                    actualproductscan = null;
                                    actualUdcScan = null;
                                    ispopupopen = false;

                                    if (responseBody != null) {
                                        String responseString = new String(responseBody);
                                        if (statusCode == _self.getResources().getInteger(R.integer.error_http_expired_token)) {
                                            Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();

                                            Intent intent = new Intent(_self, LoginActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            _self.startActivity(intent);
                                        } else {
                                            if (error.getMessage() == null || error.getMessage().trim().isEmpty()) {
                                                // With an empty error message, a single
                                                // non-cancelable dialog is shown. The guard stops
                                                // duplicates, and the field is reset on confirm so
                                                // the next failure can show it again.
                                                if (palletInfosErrorDialog == null || !palletInfosErrorDialog.isShowing()) {
                                                    palletInfosErrorDialog =
                                                            new MaterialAlertDialogBuilder(_self)
                                                            .setTitle(R.string.error_retrieving_pallet_infos_title)
                                                            .setMessage(R.string.error_retrieving_pallet_infos_message)
                                                            .setCancelable(false)
                                                            .setPositiveButton(R.string.dialog_generic_confirm, (dialogInterface, which) -> {
                                                                dialogInterface.dismiss();
                                                                palletInfosErrorDialog = null;
                                                            })
                                                            .create();

                                                    palletInfosErrorDialog.show();
                                                }
                                            } else {
                                                Toasty.error(_self, error.getMessage()).show();
                                            }
                                        }
                                    } else {
                                        try {
                                            if ((statusCode == _self.getResources().getInteger(R.integer.error_http_default_status_code)) ||
                                                    (statusCode == _self.getResources().getInteger(R.integer.error_http_timeout_status_code))) {
                                                Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }

        try {
            JSONObject params = new JSONObject();
            params.accumulate("warehouseId", warehouseBean.getWarehouseId());
            params.accumulate("orderId", orderBean.getOrderId());
            params.accumulate("productBarCode", actualproductscan.getCode());
            // The locator sent is the on-screen text, not actuallocatorscan.
            params.accumulate("locationBarCode", locationCode.getText().toString());
            params.accumulate("lotValue", actualproductscan.getLot());
            params.accumulate("serial", actualproductscan.getSerial());

            StringEntity entity = new StringEntity(params.toString(), "UTF-8");
            entity.setContentType("application/json");

            client.addHeader("Authorization", "Bearer " + this.token);
            client.addHeader("Content-Type", "application/json; charset=utf-8");

            String wrkrest = Utils.getApiUrl(_self);
            System.out.println(wrkrest);

            client.post(
                this._self,
                Utils.getApiUrl(_self) + "rest/service/ipvp/getlocatorproductqty",
                entity,
                "application/json",
                new AsyncHttpResponseHandler() {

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
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            // The locator counts as valid if the local database returns at least
                            // one row for it.
                            Cursor locatordata = myDb.getIdLocator(locationCode.getText().toString());

                            boolean locatorOk = false;
                            while (locatordata.moveToNext()) {
                                locatorOk = true;
                            }

                            if (locatorOk) {
                                String title = _self.getString(R.string.attention_caps);
                                String messageError = "";
                                String responseBodyString = new String(responseBody);

                                JSONObject jsonObj = new JSONObject(responseBodyString);

                                boolean show = false;

                                // The server's stato replaces the scan's value. When the key is
                                // absent it becomes "", so the '@' parsing below is skipped.
                                if (jsonObj.has("stato")) {
                                    Log.d(TAG, "ActProdScanStato: " + jsonObj.getString("stato"));
                                    actualproductscan.setStato(jsonObj.getString("stato"));
                                } else {
                                    actualproductscan.setStato("");
                                }

                                String attributeKey = null;
                                String attributeValue = null;

                                if (actualproductscan.getStato() != null && actualproductscan.getStato().contains("@")) {
                                    attributeKey = actualproductscan.getStato().split("@")[0];
                                    attributeValue = actualproductscan.getStato().split("@")[1];

                                    if (attributeValue != null && attributeValue != "") {
                                        // The key is an attribute id, looked up among the fields
                                        // registered while building the attribute rows. If no
                                        // field exists for that id, get returns null and the catch
                                        // below ends the handler.
                                        attributes_map.get(attributeKey).setText(attributeValue);

                                        messageError += _self.getString(R.string.pallet_reported_as);
                                        messageError += " " + attributeValue;

                                        show = true;
                                    }
                                }

                                // Both "qta" and "qt2" must be present; getDouble throws
                                // otherwise, and the catch below ends the handler.
                                Double qta = jsonObj.getDouble("qta");
                                Double qta2 = jsonObj.getDouble("qt2");

                                // No stock at the locator adds a warning but still allows
                                // proceeding.
                                if (qta <= 0) {
                                    messageError += "\n" + _self.getString(R.string.quantity_not_existing_in_location);
                                    show = true;
                                }

                                if (show) {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(_self);
                                    alert.setTitle(title);

                                    // Trimming drops the leading newline left when only the
                                    // quantity warning was added. For example, "\n<no qty>"
                                    // becomes "<no qty>\n<proceed?>".
                                    messageError = messageError.trim() + "\n" + _self.getString(R.string.proceed_withdrawal);

                                    alert.setMessage(messageError);

                                    alert.setCancelable(true);
                                    alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                                            // OK re-shows the popup. Cancel closes it and resets
                                            // state the same way the dialog's cancel button does.
                                            dialog.show();
                                        }
                                    });

                                    alert.setNegativeButton(R.string.dialog_generic_cancel, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                                            dialogInterface.dismiss();
                                            dialog.dismiss();

                                            if (orderBean.getLocatordefaultfrom() == null || orderBean.getIssotrx() == true) {
                                                locationCode.setText("");
                                                actuallocatorscan = null;
                                            }

                                            if (orderBean.getIsdocinsert() == true) {
                                                locationCode.setText("");
                                                actuallocatorscan = null;
                                            }

                                            productCode.setText("");
                                            actualproductscan = null;
                                            ispopupopen = false;
                                        }
                                    });

                                    alert.show();
                                } else {
                                    dialog.show();
                                }


                                // These fields are filled whatever the user chooses in the warning
                                // alert. They must be set before the picking-type block, because
                                // ENTIRE_LOT copies qtasettinglocator's text into quantity.
                                qtasettinglocator.setText("" + qta);

                                dialogProductqtapicking.setText("" + qta2);

                                // Picking-type defaults apply only to locator-changing or picking
                                // documents. With no row for the product, the defaults FREE_QTY
                                // and "0.0" are used.
                                if (orderBean.isLocatorChangingDocument() || orderBean.getIspicking()) {
                                    Log.d(TAG, orderBean.toString());

                                    Cursor pickingdata = myDb.getPickingTypeData(actualproductscan.getCode());

                                    String pickingType = "FREE_QTY";
                                    String defaultQty = "0.0";

                                    if (pickingdata.moveToNext()) {
                                        pickingType = pickingdata.getString(0);
                                        defaultQty = pickingdata.getString(1);
                                    }
                                    pickingdata.close();

                                    // ENTIRE_LOT forces the quantity to the full amount at the
                                    // locator and locks the inputs. PREDEF_QTY uses the product's
                                    // configured quantity. Any other type, including the FREE_QTY
                                    // default used when the product has no row, takes qta1 from
                                    // the scan.
                                    if (pickingType.equals("ENTIRE_LOT")) {
                                        popView.findViewById(R.id.dialog_add_product_quantity_container_secondary_um).setEnabled(false);
                                        quantity.setText(qtasettinglocator.getText());
                                        Log.d(TAG, "Qty locator: " + qtasettinglocator.getText());
                                        conai.setEnabled(false);
                                        quantity.setEnabled(false);
                                    } else if (pickingType.equals("PREDEF_QTY")) {
                                        quantity.setText(defaultQty);
                                    } else {
                                        quantity.setText("" + actualproductscan.getQta1());
                                    }
                                }

                            } else {
                                // An unknown locator closes the popup and clears the product scan,
                                // but leaves the locator field as it was.
                                dialog.dismiss();

                                Toasty.error(_self, R.string.locator_not_found).show();

                                productCode.setText("");

                                actualproductscan = null;
                                actualUdcScan = null;
                                ispopupopen = false;

                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        try {
                            dialog.dismiss();

                            productCode.setText("");

                            actualproductscan = null;
                            actualUdcScan = null;
                            ispopupopen = false;

                            if (responseBody != null) {
                                String responseString = new String(responseBody);
                                Log.e(TAG, "onFailure status: " + statusCode + " body: " + responseString);

                                if (statusCode == _self.getResources().getInteger(R.integer.error_http_expired_token)) {
                                    Toasty.error(_self, R.string.activity_homescreen_http_expired_token_toast_error, Toast.LENGTH_LONG).show();

                                    Intent intent = new Intent(_self, LoginActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    _self.startActivity(intent);
                                } else {
                                    // Apart from an expired token, an error body is expected as
                                    // JSON with an "error" key. Anything else throws and is caught
                                    // below.
                                    JSONObject errorJson = new JSONObject(responseString);
                                    Toasty.error(_self, errorJson.get("error").toString()).show();
                                }

                            } else {
                                try {
                                    if ((statusCode == _self.getResources().getInteger(R.integer.error_http_default_status_code)) ||
                                            (statusCode == _self.getResources().getInteger(R.integer.error_http_timeout_status_code))) {
                                        Toasty.error(_self, R.string.activity_homescreen_http_timeout_toast_error, Toast.LENGTH_LONG).show();
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The dialog is shown at once, before the getlocatorproductqty reply arrives. That handler
        // later calls show() again, either directly or through the warning alert, or dismisses the
        // dialog when the locator is unknown or the request fails.
        dialog.show();
    }
}
